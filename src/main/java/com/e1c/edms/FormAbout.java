/*
 * Shows the application's about box over a given activity.
 */
package com.e1c.edms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * About dialog: the app's label and version from the package manager, and a button that closes it.
 */
public class FormAbout {

    /**
     * The package lookups run on the calling thread and can throw NameNotFoundException before any
     * dialog exists; only building and showing the dialog is posted with runOnUiThread, because
     * AlertDialog needs the UI thread.
     */
    public void showdialog(Activity activity) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo info = packageManager.getPackageInfo(activity.getPackageName(), 0);
        CharSequence label = activity.getApplicationInfo().loadLabel(packageManager);
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(label)
                .setMessage("Version " + info.versionName)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show());
    }
}
