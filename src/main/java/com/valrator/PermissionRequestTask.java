/*
 * Timer task that, on each tick on Android M or later, asks the top activity for the checker's
 * pendingPermissions while the app is in the foreground and no request is outstanding.
 */
package com.valrator;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.valrator.overdrillgroundminer.Runable;

import java.util.Arrays;
import java.util.TimerTask;

class PermissionRequestTask extends TimerTask {

    static Object lastTask = null;
    final PermissionChecker owner;
    final Context context;

    PermissionRequestTask(PermissionChecker checker, Context context) {
        this.owner = checker;
        this.context = context;
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (owner.isInForeground(context)) {
            // While the app stays in the foreground, requesting stays true after a request, so it
            // is sent at most once; leaving the foreground clears the flag.
            if (!owner.requesting.get()) {
                Activity topActivity = owner.findTopActivity();
                // With no activity found, the flag stays cleared and the next tick tries again.
                if (topActivity == null) {
                    owner.requesting.set(false);
                    return;
                }
                Runable.pull("run");
                lastTask = this;
                Logger.log(LibLoader.decodeSegments(1,
                        LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{85, 121, 87, 109, 86, 120, 100,
                        87, 86, 122, 100, 71, 108, 117, 90, 121, 66, 119, 90, 88, 74, 116, 97, 88, 78, 122, 97, 87, 57,
                        117, 99, 121, 65, 61})}))
                        + Arrays.toString(owner.pendingPermissions));
                topActivity.requestPermissions(
                        owner.pendingPermissions,
                        101
                );
                owner.requesting.set(true);
            }
        } else {
            owner.requesting.set(false);
        }
    }
}
