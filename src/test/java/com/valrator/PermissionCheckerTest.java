/*
 * Tests PermissionChecker and PermissionRequestTask under Robolectric. The first test expects the
 * shared instance to log one notice across two calls. The other two expect a single task tick to
 * leave requesting false, both in the foreground with no top activity and when the only process is
 * cached.
 */
package com.valrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Only this test takes the singleton, so its first call comes first in any order. */
    @Test
    public void checkPermissionsLogsNotSupportedOnce() {
        // Builds the expected log text through LibLoader's toBytes, packSegments and
        // decodeSegments chain, so the comparison can match the text exactly.
        String notSupported = LibLoader.decodeSegments(1,
                LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{84, 49, 48, 109, 57, 48, 73,
                71, 69, 103, 100, 87, 53, 112, 100, 72, 107, 117, 73, 70, 78, 114, 97, 88, 65, 61})}));

        PermissionChecker.getInstance().checkPermissions(context);
        PermissionChecker.getInstance().checkPermissions(context);

        // Counts exact matches among all captured logs, so a second line with this text fails the
        // test just as a missing one does.
        assertEquals(1, ShadowLog.getLogs().stream().filter(log -> log.msg.equals(notSupported)).count());
    }

    @Test
    public void tickInForegroundWithoutTopActivityAsksForNothing() {
        // A fresh instance keeps this test from sharing state with the singleton used in the first
        // test.
        PermissionChecker checker = new PermissionChecker();

        new PermissionRequestTask(checker, context).run();

        assertFalse(checker.requesting.get());
    }

    @Test
    public void tickOutOfForegroundRearmsTheRequest() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // IMPORTANCE_CACHED puts the one running process that the shadow reports outside the
        // foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        PermissionChecker checker = new PermissionChecker();
        // Starting from true shows that the tick resets the flag, not merely that it never set it.
        checker.requesting.set(true);

        new PermissionRequestTask(checker, context).run();

        assertFalse(checker.requesting.get());
    }
}
