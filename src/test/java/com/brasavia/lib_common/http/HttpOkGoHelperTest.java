/*
 * Tests HttpOkGoHelper against a JDK HttpServer on a free loopback port. serve() answers every
 * path with one fixed body and records the raw query, and run() subscribes to a request's
 * Observable and drives the main looper until it ends. The tests cover a refused connection, a
 * body whose code is not 1, and a successful body, including the token "tok-1" that setUp stores
 * as the default query parameter. The plain Application in @Config keeps the app's own Application
 * class out of these tests.
 */
package com.brasavia.lib_common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.user.UserResponse;
import com.brasavia.lib_common.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * HttpOkGoHelper against a local JDK HTTP server: the failures callers tell apart by type, and
 * the default token parameter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpOkGoHelperTest {
    private HttpServer server;
    /**
     * Atomic because the server's handler thread writes it while the test thread reads it.
     */
    private final AtomicReference<String> lastQuery = new AtomicReference<>();

    @Before
    public void setUp() {
        Utils.init(RuntimeEnvironment.getApplication());
        UserHelper.setToken("tok-1");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** serves body to every request, remembering the query */
    private void serve(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastQuery.set(exchange.getRequestURI().getRawQuery());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        HttpPath.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** callbacks come on the main looper, which the test drives */
    private static <T> TestObserver<T> run(Observable<T> observable) throws InterruptedException {
        TestObserver<T> observer = observable.test();
        long deadline = System.currentTimeMillis() + 10000;
        // Each round waits up to 20 ms for the observer to end, then runs the main looper tasks
        // that deliver the callbacks. After 10 s it returns anyway and the caller's assertions
        // fail.
        while (!observer.awaitTerminalEvent(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return observer;
    }

    @Test
    public void refusedConnectionBecomesNetWorkThrowable() throws Exception {
        int port;
        // Binds a free port and closes it right away, so a connection to it is most likely
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HttpPath.setUrl("http://127.0.0.1:" + port);

        TestObserver<BaseResponse> observer = run(HttpOkGoHelper.post(HttpPath.getLogin())
                .addQueryParameter("account", "13800000000")
                .start(BaseResponse.class));

        // A failure to connect must reach the observer as NetWorkThrowable, not as a generic
        // IOException.
        observer.assertError(NetWorkThrowable.class);
    }

    @Test
    public void codeOtherThanOneBecomesDateduThrowable() throws Exception {
        // HTTP 200 with code 0, so the failure comes from the body alone.
        serve("{\"code\":0,\"msg\":\"账号或密码错误\"}");

        TestObserver<UserResponse> observer = run(HttpOkGoHelper.get(HttpPath.getLogin())
                .start(UserResponse.class));

        observer.assertError(DateduThrowable.class);
        DateduThrowable error = (DateduThrowable) observer.errors().get(0);
        // The error carries the body's code and uses its msg as the exception message.
        assertEquals(0, error.code);
        assertEquals("账号或密码错误", error.getMessage());
    }

    @Test
    public void codeOneGivesBodyAndTokenIsSentUnlessRemoved() throws Exception {
        serve("{\"code\":1,\"msg\":\"ok\",\"data\":{\"id\":\"7\",\"realname\":\"张三\"}}");

        TestObserver<UserResponse> observer = run(HttpOkGoHelper.get(HttpPath.getLoginUserInfo())
                .addQueryParameter("userId", "7")
                .start(UserResponse.class));
        observer.assertComplete();
        assertEquals("张三", observer.values().get(0).data.getRealname());
        // The default token comes before the added parameter, so the exact query string is
        // checked, not just that it contains both.
        assertEquals("token=tok-1&userId=7", lastQuery.get());

        run(HttpOkGoHelper.get(HttpPath.getSafeId()).removeQueryParameter("token").start(BaseResponse.class))
                .assertComplete();
        // Passes whether the request had no query at all (null) or one without the token.
        assertTrue(lastQuery.get() == null || !lastQuery.get().contains("token"));
    }
}
