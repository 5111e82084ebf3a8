/*
 * Checks that HttpClient routes a response by its status code. A local HttpServer on a
 * system-chosen port answers /item with 201 and a JSON body, and every other path with 404 and
 * plain text. The test sends two requests in turn through a clone of the global client, and the
 * handlers record into one shared list. The main looper is pumped until the expected entries
 * appear, because the callbacks are delivered on that looper.
 */
package com.renvivex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.network.decoder.GsonDecoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private HttpServer server;
    private String host;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and the port actually bound is read back after
        // start to build host.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/item");
                // The JSON fields are decoded into an ErrorResponse whose getters the test expects
                // to give 7 and seven.
                byte[] body = (found ? "{\"errorno\":7,\"errormsg\":\"seven\"}" : "no such item").getBytes("UTF-8");
                // 201 rather than 200 shows that success is not tied to one code; the response
                // length is the byte count of the UTF-8 body.
                exchange.sendResponseHeaders(found ? 201 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                // Closing the response stream ends the exchange, so the client sees the full body.
                out.close();
            }
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    /** A 2xx body reaches onSuccess decoded, any other code reaches onFailure with the body; both on the main thread. */
    @Test
    public void sendDecodesSuccessAndReportsFailureOnMainThread() throws Exception {
        final List<Object> results = new ArrayList<Object>();
        HttpClient client = Global.getHttpClient().clone();
        client.send(new Request(host + "/item").setDecoder(new GsonDecoder<ErrorResponse>(ErrorResponse.class))
                .setResponseHandler(new SimpleResponseHandler<ErrorResponse>() {
                    @Override
                    public void onSuccess(ErrorResponse entity) {
                        // True only if the callback runs on the main thread; the test asserts this
                        // entry.
                        results.add(Looper.myLooper() == Looper.getMainLooper());
                        results.add(entity.getErrorNo() + " " + entity.getErrorMsg());
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        results.add("unexpected failure " + code);
                    }
                }));
        // Waiting here fixes the list order: entries 0 and 1 come from the first request, and 2
        // and 3 from the second.
        waitFor(results, 2);
        client.send(new Request(host + "/other").setDecoder(new GsonDecoder<ErrorResponse>(ErrorResponse.class))
                .setResponseHandler(new SimpleResponseHandler<ErrorResponse>() {
                    @Override
                    public void onSuccess(ErrorResponse entity) {
                        results.add("unexpected success");
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        results.add(Looper.myLooper() == Looper.getMainLooper());
                        // The message is the raw 404 body, so the entry reads "404 no such item".
                        results.add(code + " " + message);
                    }
                }));
        waitFor(results, 4);
        assertEquals(true, results.get(0));
        assertEquals("7 seven", results.get(1));
        assertEquals(true, results.get(2));
        assertEquals("404 no such item", results.get(3));
    }

    private static void waitFor(List<Object> results, int size) throws InterruptedException {
        // At most 1000 rounds of an idle plus a 10 ms sleep, roughly 10 s in all, which stops
        // early once the list is large enough.
        for (int i = 0; i < 1000 && results.size() < size; i++) {
            // Callbacks posted to the main looper run only when the test thread idles it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Uses >= so an extra entry does not fail this check; the value asserts afterwards catch
        // it.
        assertTrue("no callback", results.size() >= size);
    }
}
