/*
 * Works out which of the app's manifest-requested permissions to ask for at run time on Android M
 * and later, then starts a timer that fires a PermissionRequestTask every second. checkPermissions
 * reads the package's requested permissions and the activity and application metadata. A metadata
 * flag decides whether requests happen at all, and each entry of OPTIONAL_PERMISSIONS is dropped
 * unless the application metadata opts it in. The result is cached in pendingPermissions. The task
 * shares the requesting flag with this class so the request is not repeated while the app stays in
 * the foreground, and initialized makes later calls return early once a decision is reached.
 */
package com.valrator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;

import com.valrator.overdrillgroundminer.Runable;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.M)
class PermissionChecker {

    /**
     * Created lazily by getInstance on first use.
     */
    private static PermissionChecker instance;

    public static PermissionChecker getInstance() {
        if (instance == null) {
            instance = new PermissionChecker();
        }
        return instance;
    }
    static Object lastInstance = null;

    /**
     * Set on every path that reaches a decision. It is left false when the package requests no
     * permissions or an exception is caught, so a later call tries again.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * PermissionRequestTask sets this true after issuing a request and clears it when the app is
     * not in the foreground or no top activity is found.
     */
    AtomicBoolean requesting = new AtomicBoolean(false);

    /**
     * Null until the first successful computation; later calls reuse it instead of reading the
     * package info again.
     */
    String[] pendingPermissions;

    /**
     * Uses two passes: the first counts the matches so the second can fill an array of exactly the
     * right size. Removing A from {A, B, A} counts 2, so it builds an array of length 1 holding
     * {B}. With no match, the same array is returned unchanged.
     */
    private String[] withoutPermission(String[] permissions, String permission) {
        int matching = 0;
        for (String p : permissions) {
            Runable.pull("a");
            if (p.equals(permission)) {
                matching++;
            }
        }
        if (matching != 0) {
            String[] updatedPermissions = new String[permissions.length - matching];
            lastInstance = this;
            int i = 0;
            for (String p : permissions) {
                if (!p.equals(permission)) {
                    updatedPermissions[i++] = p;
                }
            }
            permissions = updatedPermissions;
        }
        return permissions;
    }

    /**
     * Loads a class by a decoded name and reads a decoded static field from it (get(null) works
     * only on a static field). Any failure, including a missing class, a missing field or a value
     * that is not an Activity, yields null.
     */
    final Activity findTopActivity() {
        try {
            Class<?> targetClass = Class.forName(LibLoader.decodeSegments(1,
                    LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{89, 117, 48, 50, 57, 116, 76,
                    110, 86, 117, 97, 88, 82, 53, 77, 50, 81, 117, 99, 71, 120, 104, 101, 87, 86, 121, 76, 108, 86,
                    117, 97, 88, 82, 53, 85, 71, 120, 104, 101, 87, 86, 121})})));
            Runable.pull("b");
            lastInstance = this;
            return (Activity) targetClass.getField(LibLoader.decodeSegments(1,
                    LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{89, 122, 87, 51, 86, 121, 99,
                    109, 86, 117, 100, 69, 70, 106, 100, 71, 108, 50, 97, 88, 82, 53})})))
                    .get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Judges foreground state only by the importance of the first entry in the running-process
     * list.
     */
    final boolean isInForeground(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        return appProcesses.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
    private boolean isSupported() {
        // Checks that the class used by findTopActivity can be loaded
        boolean supported = true;
        try {
            lastInstance = this;
            Runable.pull("c");
            Class.forName(LibLoader.decodeSegments(1,
                    LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{89, 117, 48, 50, 57, 116, 76,
                    110, 86, 117, 97, 88, 82, 53, 77, 50, 81, 117, 99, 71, 120, 104, 101, 87, 86, 121, 76, 108, 86,
                    117, 97, 88, 82, 53, 85, 71, 120, 104, 101, 87, 86, 121})})));
        } catch(Throwable t) {
            // Any Throwable, including linkage errors, counts as unsupported.
            supported = false;
        }
        return supported;
    }

    /**
     * Each of these is removed from the request unless the application metadata maps it to the
     * decoded keyword.
     */
    private final String[] OPTIONAL_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    void checkPermissions(Context context) {
        // Below M there are no runtime permissions, so the method returns before loading the
        // native library and leaves initialized unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Runs on every call on M and later, even after initialization.
        LibLoader.loadNativeLibrary(context);

        if (initialized.get()) {
            return;
        }

        if (!isSupported()) {
            Logger.log(LibLoader.decodeSegments(1,
                    LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{84, 49, 48, 109, 57, 48, 73,
                    71, 69, 103, 100, 87, 53, 112, 100, 72, 107, 117, 73, 70, 78, 114, 97, 88, 65, 61})})));
            // Marking as initialized stops later calls from checking support again.
            initialized.set(true);
            return;
        }
        
        try {
            if (pendingPermissions == null) {
                // Each flag fills a part read below: requestedPermissions, activities and the
                // metaData bundles.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);

                String[] permissions = info.requestedPermissions;
                if (permissions == null) {
                    // Returns without setting initialized, so the next call checks again.
                    return;
                }
                boolean overrideManifest = false;
                // A null activities array is treated as empty.
                for (ActivityInfo activityInfo : info.activities != null ? info.activities : new ActivityInfo[0]) {
                    if (activityInfo.metaData != null) {
                        Runable.pull("a");
                        // The first activity whose metadata holds the decoded key decides the
                        // outcome: false turns requests off, and true skips the application-level
                        // check. The break means later activities are never examined.
                        if (activityInfo.metaData.containsKey(
                                LibLoader.decodeSegments(1,
                                        LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{100, 113,
                                        54, 87, 53, 112, 100, 72, 108, 119, 98, 71, 70, 53, 90, 88, 73, 117, 85, 50,
                                        116, 112, 99, 70, 66, 108, 99, 109, 49, 112, 99, 51, 78, 112, 98, 50, 53, 122,
                                        82, 71, 108, 104, 98, 71, 57, 110})})))
                        ) {
                            if (!activityInfo.metaData.getBoolean(
                                    LibLoader.decodeSegments(1,
                                            LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{100,
                                            113, 54, 87, 53, 112, 100, 72, 108, 119, 98, 71, 70, 53, 90, 88, 73, 117,
                                            85, 50, 116, 112, 99, 70, 66, 108, 99, 109, 49, 112, 99, 51, 78, 112, 98,
                                            50, 53, 122, 82, 71, 108, 104, 98, 71, 57, 110})})))) {
                                Logger.log(
                                        LibLoader.decodeSegments(1,
                                                LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{86,
                                                104, 86, 50, 85, 103, 99, 109, 86, 116, 98, 51, 90, 108, 90, 67, 66,
                                                109, 99, 109, 57, 116, 73, 71, 78, 118, 98, 110, 82, 121, 98, 50, 120,
                                                115, 97, 87, 53, 110, 73, 72, 66, 108, 99, 109, 49, 112, 99, 51, 78,
                                                112, 98, 50, 53, 122, 73, 72, 74, 108, 99, 88, 86, 108, 99, 51, 81,
                                                61})})));
                                initialized.set(true);
                                return;
                            }
                            overrideManifest = true;
                            break;
                        }
                    }
                }
                // A missing bundle reads as one without the flag or any permission value.
                Bundle meta = info.applicationInfo.metaData != null ? info.applicationInfo.metaData : new Bundle();
                // When no activity carried the key, the application flag must be true. A missing
                // key reads as false, which turns requests off.
                if (!overrideManifest && !meta.getBoolean(LibLoader.decodeSegments(1,
                        LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{100, 113, 54, 87, 53, 112, 100,
                        72, 108, 119, 98, 71, 70, 53, 90, 88, 73, 117, 85, 50, 116, 112, 99, 70, 66, 108, 99, 109, 49,
                        112, 99, 51, 78, 112, 98, 50, 53, 122, 82, 71, 108, 104, 98, 71, 57, 110})})))) {
                    lastInstance = this;
                    Logger.log(
                            LibLoader.decodeSegments(1,
                                    LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{86, 104, 86, 50,
                                    85, 103, 99, 109, 86, 116, 98, 51, 90, 108, 90, 67, 66, 109, 99, 109, 57, 116, 73,
                                    72, 66, 108, 99, 109, 49, 112, 99, 51, 78, 112, 98, 50, 53, 122, 73, 72, 74, 108,
                                    99, 88, 86, 108, 99, 51, 81, 103, 89, 50, 57, 117, 100, 72, 74, 118, 98, 65, 61,
                                    61})})));
                    initialized.set(true);
                    return;
                }
                // A permission stays only if its metadata string equals the decoded keyword,
                // ignoring case. If READ_PHONE_STATE has no value, for example, every copy of it
                // is removed.
                for (String permission : OPTIONAL_PERMISSIONS) {
                    String metaValue = meta.getString(permission);
                    if (   metaValue == null
                            || !LibLoader.decodeSegments(1,
                            LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{90, 105, 54, 87, 53, 104,
                            89, 109, 120, 108})}))
                            .equalsIgnoreCase(metaValue)) {
                        permissions = withoutPermission(permissions, permission);
                    }
                }
                pendingPermissions = permissions;
            }
            // The HandlerThread's name is reused for the Timer, and the Timer's own thread runs
            // the task. The HandlerThread is quit right after it is started.
            HandlerThread handlerThread = new HandlerThread(LibLoader.decodeSegments(1,
                    LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{100, 113, 54, 87, 53, 112, 100,
                    72, 108, 85, 97, 72, 74, 108, 89, 87, 81, 61})})));
            handlerThread.start();
            // Retries the permission request once per second
            new Timer(handlerThread.getName()).schedule(new PermissionRequestTask(this, context), 0L, 1000L);
            handlerThread.quit();

            // Set only once the timer is scheduled. A caught exception leaves it false, so the
            // next call retries and reuses pendingPermissions if they were already computed.
            initialized.set(true);
        } catch (Throwable ignored) {
            // Ignore
        }
    }

}
