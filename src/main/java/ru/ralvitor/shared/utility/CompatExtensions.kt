/*
 * Callers get one signature across versions because each non-inline helper checks
 * isAndroidAtLeast(33) on every call. The reified Intent extension only supplies T's class object
 * to the plain function.
 */
package ru.ralvitor.shared.utility

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Parcelable
import java.io.Serializable

// Wrappers that call the API 33+ overloads and fall back to the deprecated ones on older versions.

inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(name: String): T? =
    getParcelableExtraCompat(this, name, T::class.java)

/**
 * Below API 33, clazz is not used. The deprecated call takes T from the return type, so no class
 * check happens on that path.
 */
fun <T : Parcelable> getParcelableExtraCompat(
    intent: Intent,
    name: String,
    clazz: Class<T>
): T? = if (isAndroidAtLeast(33)) intent.getParcelableExtra(name, clazz)
else @Suppress("DEPRECATION") intent.getParcelableExtra(name)

fun <T : Serializable> getSerializableExtraCompat(
    intent: Intent, name: String, clazz: Class<T>
): T? = if (isAndroidAtLeast(33)) intent.getSerializableExtra(name, clazz)
else @Suppress("DEPRECATION") intent.getSerializableExtra(name).let {
    // On the older path, a missing key gives null. The unchecked cast to T? does not compare the
    // value against clazz.
    if (it is Serializable) it else null
} as T?

fun PackageManager.getPackageInfoCompat(
    packageName: String,
    flags: Int
): PackageInfo = if (isAndroidAtLeast(33)) getPackageInfo(
    packageName,
    PackageManager.PackageInfoFlags.of(flags.toLong())
) else @Suppress("DEPRECATION") getPackageInfo(packageName, flags)

/**
 * The Int flags are widened to Long for ResolveInfoFlags.of. The result is null when no activity
 * matches the intent.
 */
fun PackageManager.resolveActivityCompat(intent: Intent, flags: Int): ResolveInfo? =
    if (isAndroidAtLeast(33)) resolveActivity(
        intent,
        PackageManager.ResolveInfoFlags.of(flags.toLong())
    )
    else @Suppress("DEPRECATION") resolveActivity(intent, flags)
