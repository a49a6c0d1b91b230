/*
 * Tests RateLimiter against four loopback cases: a server that sends a Date header, a raw socket
 * that answers without one, a closed port, and a limiter already marked busy. checkAfterAdvancing
 * moves Robolectric's elapsed clock forward by ADVANCED before each check, so a stored offset
 * should sit about that far below the system time. The system times read just before and just
 * after the check bound the result. awaitIdle waits for busy to clear, with a ten-second limit.
 */
package com.valrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Loopback hosts stand in for the time host. */
@RunWith(RobolectricTestRunner.class)
public class RateLimiterTest {
    /**
     * Milliseconds the elapsed clock is moved between construction and check, so an offset is
     * expected this far below the system time.
     */
    private static final long ADVANCED = 5000;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void checkTakesTheHostsDateAtTheBaseTime() throws Exception {
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        host.start();
        try {
            RateLimiter limiter = new RateLimiter(context, url(host.getAddress().getPort()));
            long[] window = checkAfterAdvancing(limiter);

            assertTrue(limiter.fromHost);
            // The Date header counts whole seconds.
            assertTrue(limiter.offset >= window[0] / 1000 * 1000 - ADVANCED);
            // The upper bound holds because the server shares the machine clock, so its Date can't
            // be later than the system time read after the check.
            assertTrue(limiter.offset <= window[1] - ADVANCED);
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void hostWithoutDateFallsBackOnTheSystemClock() throws Exception {
        // Reset because an earlier test's host may already have set this static flag.
        TimeSource.ready = false;
        // The answering thread accepts once, so the socket serves exactly one connection.
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket socket = host.accept(); OutputStream out = socket.getOutputStream()) {
                    // A status line with no headers, so getDate finds no Date header and returns
                    // 0.
                    out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                    // The test fails on its own assertions.
                }
            });
            answer.start();
            RateLimiter limiter = new RateLimiter(context, url(host.getLocalPort()));
            long[] window = checkAfterAdvancing(limiter);

            assertFalse(limiter.fromHost);
            // Both bounds subtract ADVANCED, because the stored value is expected to be the system
            // time rebased to baseTime just as a host date would be.
            assertTrue(limiter.offset >= window[0] - ADVANCED);
            assertTrue(limiter.offset <= window[1] - ADVANCED);
        }
    }

    @Test
    public void unreachableHostLogsAndKeepsTheOffset() throws Exception {
        int port;
        // Opening and then closing a server socket leaves a port that nothing listens on, so the
        // connection is expected to be refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        // The expected failure text, built through LibLoader's chain the same way as the notice in
        // PermissionCheckerTest.
        String failed = LibLoader.decodeSegments(1,
                LibLoader.packSegments(new Object[]{LibLoader.toBytes(new int[]{81, 118, 71, 50, 70, 117,
                74, 51, 81, 103, 99, 109, 86, 120, 100, 87, 86, 122, 100, 67, 66, 111, 98, 51, 78, 48, 76,
                103, 61, 61})}));
        RateLimiter limiter = new RateLimiter(context, url(port));
        // Sets a known offset and flag, which a failed check must leave unchanged.
        limiter.update(context, 1234L, true);

        limiter.check();
        awaitIdle(limiter);

        assertEquals(1234L, limiter.offset);
        assertTrue(limiter.fromHost);
        // The failure is expected to show up as a log line rather than as an exception reaching
        // the caller.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(failed)));
    }

    @Test
    public void checkWhileBusyStartsNothing() throws Exception {
        // This host never answers, so a started check would still be running below.
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RateLimiter limiter = new RateLimiter(context, url(host.getLocalPort()));
            // Setting busy by hand stands for a check in progress, so check must return before it
            // creates a thread.
            limiter.busy = true;

            limiter.check();

            assertTrue(limiter.busy);
            // Scans every live thread for a SafeRunThread whose owner is this limiter.
            assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(
                    thread -> thread instanceof SafeRunThread && ((SafeRunThread) thread).owner == limiter));
        }
    }

    private static String url(int port) {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Advances the elapsed clock, then runs one check; returns the system time around it. */
    private static long[] checkAfterAdvancing(RateLimiter limiter) throws InterruptedException {
        // Moved before the check, so prepare sees 5000 ms elapsed since baseTime.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ADVANCED));
        long before = System.currentTimeMillis();
        limiter.check();
        awaitIdle(limiter);
        // The two system times bound whatever wall-clock reading the check stored.
        return new long[]{before, System.currentTimeMillis()};
    }

    private static void awaitIdle(RateLimiter limiter) throws InterruptedException {
        // The ten-second cap makes a hung check fail the assertion below instead of blocking the
        // test forever.
        long deadline = System.currentTimeMillis() + 10000;
        while (limiter.busy && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Fails when the deadline passes while the check is still running.
        assertFalse(limiter.busy);
    }
}
