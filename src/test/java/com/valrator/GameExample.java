/*
 * Runs the permission check twice and one PermissionRequestTask tick, then runs one RateLimiter
 * check against a local HttpServer. ShadowLog sends the log lines to standard output alongside the
 * printed results. The server answers every path with 204 and no body, and the Date header that
 * HttpServer adds to the response is what prepare reads.
 */
package com.valrator;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;

/**
 * Does the game's part: the permission check, one request tick and one time check against a
 * loopback host that stands in for the time host. Run with mvn -q test -Dtest=GameExample.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        PermissionChecker checker = PermissionChecker.getInstance();
        checker.checkPermissions(context);
        // The second call shows what a repeated check writes to the log.
        checker.checkPermissions(context);
        new PermissionRequestTask(checker, context).run();
        System.out.println("requesting: " + checker.requesting.get());

        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        host.start();
        try {
            RateLimiter limiter = new RateLimiter(context,
                    "http://127.0.0.1:" + host.getAddress().getPort() + "/");
            limiter.check();
            // Polls until the background check clears busy, with no time limit, unlike awaitIdle
            // in RateLimiterTest.
            while (limiter.busy) {
                Thread.sleep(10);
            }
            System.out.println("offset: " + limiter.offset + " (now " + System.currentTimeMillis()
                    + "), fromHost: " + limiter.fromHost);
        } finally {
            // stop(0) closes the server at once, without waiting for exchanges to finish.
            host.stop(0);
        }
    }
}
