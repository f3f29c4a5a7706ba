package ru.ralvitor.shared.utility

import android.os.Build

/** True when the device runs at least the given SDK level. */
fun isAndroidAtLeast(sdk: Int): Boolean = Build.VERSION.SDK_INT >= sdk
