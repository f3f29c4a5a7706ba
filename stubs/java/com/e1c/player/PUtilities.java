/*
 * Reads the environment by parsing the class loader's text for the APK path and the first
 * native-library folder, using an empty string when a marker is missing. extractNativeLibs logs
 * and skips a missing entry or any failure instead of throwing. logPathsContent logs a path's
 * length when the path cannot be listed. isApplInstalled asks the package manager.
 */
package com.e1c.player;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the host platform's utilities (com.e1c.player, which the host ships and which
 * cannot be had here): the process environment, native libraries copied out of the APK, a log of
 * a folder's content, and whether an application is installed.
 */
public class PUtilities {

    /** APKLibraryPath, NativeLibraryDirectories and Arch of this process, read from its class loader. */
    public static Properties GetEnvironment() {
        String loader = String.valueOf(PUtilities.class.getClassLoader());
        Properties properties = new Properties();
        properties.setProperty("APKLibraryPath", between(loader, "DexPathList[[zip file \"", "\""));
        String directories = between(loader, "nativeLibraryDirectories=[", "]");
        properties.setProperty("NativeLibraryDirectories", directories.split(",")[0].trim());
        properties.setProperty("Arch", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        return properties;
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        int to = from < 0 ? -1 : text.indexOf(end, from + start.length());
        return to < 0 ? "" : text.substring(from + start.length(), to);
    }

    /** Copies lib/ARCH/NAME out of the APK into libDir for each name the APK holds; logs the others. */
    public static void extractNativeLibs(String apkPath, String libDir, String arch, String[] names) {
        try (ZipFile apk = new ZipFile(apkPath)) {
            for (String name : names) {
                ZipEntry entry = apk.getEntry("lib/" + arch + "/" + name);
                if (entry == null) {
                    PLogger.write("extractNativeLibs: " + name + " is not in " + apkPath);
                    continue;
                }
                File target = new File(libDir, name);
                try (InputStream in = apk.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    in.transferTo(out);
                }
                PLogger.write("extractNativeLibs: " + target);
            }
        } catch (Exception e) {
            PLogger.write("extractNativeLibs: skipped, " + e);
        }
    }

    /** Logs each file under path with its size, going into subfolders when recursive. */
    public static void logPathsContent(File path, boolean recursive) {
        File[] files = path.listFiles();
        if (files == null) {
            PLogger.write("logPathsContent: " + path + " " + path.length());
            return;
        }
        for (File file : files) {
            PLogger.write("logPathsContent: " + file + (file.isDirectory() ? "/" : " " + file.length()));
            if (recursive && file.isDirectory()) {
                logPathsContent(file, true);
            }
        }
    }

    public static boolean isApplInstalled(Activity activity, String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
