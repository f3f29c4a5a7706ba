/*
 * Checks that the CompatExtensionsKt helpers give the same answers as the platform calls they
 * wrap: typed parcelable and serializable extras by key and class, package info, and activity
 * resolution. A missing extra key and an intent that no activity matches both give null rather
 * than an exception.
 */
package ru.ralvitor.shared.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompatExtensionsTest {

    @Test
    public void testExtrasReturnWhatTheIntentHolds() {
        Intent inner = new Intent("inner");
        Intent intent = new Intent().putExtra("parcel", inner).putExtra("serial", "value");
        assertEquals(inner.getAction(),
                CompatExtensionsKt.getParcelableExtraCompat(intent, "parcel", Intent.class).getAction());
        assertEquals("value", CompatExtensionsKt.getSerializableExtraCompat(intent, "serial", String.class));
        assertNull(CompatExtensionsKt.getSerializableExtraCompat(intent, "missing", String.class));
    }

    @Test
    public void testPackageManagerHelpersReturnWhatThePlatformDoes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // The versionName of the com.e1c.edms package must equal the one the package manager
        // reports directly.
        assertEquals(pm.getPackageInfo("com.e1c.edms", 0).versionName,
                CompatExtensionsKt.getPackageInfoCompat(pm, "com.e1c.edms", 0).versionName);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.e1c.edms");
        // The launcher intent, restricted to com.e1c.edms, resolves to its MainActivity.
        assertEquals("com.e1c.edms.MainActivity",
                CompatExtensionsKt.resolveActivityCompat(pm, launcher, 0).activityInfo.name);
        assertNull(CompatExtensionsKt.resolveActivityCompat(pm, new Intent("no.such.action"), 0));
    }
}
