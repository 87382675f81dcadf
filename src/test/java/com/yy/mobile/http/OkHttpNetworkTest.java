/*
 * Exercises OkHttpNetwork against a local MockWebServer, along with the shared client of
 * OkHttpClientProvider, DefaultRetryPolicy, the error types, UploadRequest delivery and
 * HttpHeaderParser. Most tests build requests through request or get, which target the server's /r
 * path with a small text body. Robolectric's main looper is idled by hand wherever listener calls
 * must run. The state kept in statics (the extra headers, the debug flag and the cached client) is
 * reset after each test, so the tests do not depend on their order.
 */
package com.yy.mobile.http;

import android.os.Looper;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.yy.mobile.config.AppConfig;
import com.yy.mobile.http.error.NoConnectionError;
import com.yy.mobile.util.taskexecutor.ExecutorHolder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OkHttpNetworkTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    private final OkHttpNetwork network = new OkHttpNetwork();

    @After
    public void restore() throws Exception {
        OkHttpNetwork.setExtraHeaders(null);
        AppConfig.getInstance().setDebuggable(false);
        resetClient();
    }

    /**
     * Clears the provider's static client field by reflection; the tests expect the next getClient
     * to build a fresh client that reads the current debug flag.
     */
    private static void resetClient() throws Exception {
        Field client = OkHttpClientProvider.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
    }

    /**
     * Each request has a text/plain body of "body"; the method code is written straight into the
     * field, and a null policy is passed as given.
     */
    private UploadRequest<String> request(int method, RetryPolicy policy) {
        UploadRequest<String> request = new UploadRequest<String>(server.url("/r").toString(), null,
                null, null, null, policy);
        request.method = method;
        request.setBody(RequestBody.create(MediaType.parse("text/plain"), "body"));
        return request;
    }

    private UploadRequest<String> get() {
        // A GET whose policy allows no retry, so the first retry call rethrows.
        return request(0, new DefaultRetryPolicy(1000, 0, 1f));
    }

    @Test
    public void sharedClientIsBuiltOnceAndReplaceable() throws Exception {
        // The first getClient builds the client and later calls return the same one, with 10 s
        // connect, read and write timeouts, the shared executor, DnsProvider, and no interceptors
        // while debugging is off.
        OkHttpClient client = OkHttpClientProvider.getClient();
        assertSame(client, OkHttpClientProvider.getClient());
        assertEquals(10000, client.connectTimeoutMillis());
        assertEquals(10000, client.readTimeoutMillis());
        assertEquals(10000, client.writeTimeoutMillis());
        assertTrue(client.retryOnConnectionFailure());
        assertSame(ExecutorHolder.INSTANCE.getExecutorService(), client.dispatcher().executorService());
        assertSame(DnsProvider.getInstance(), client.dns());
        assertTrue(client.interceptors().isEmpty());

        // Passing null is expected to keep the current client rather than clear it.
        OkHttpClientProvider.setClient(null);
        assertSame(client, OkHttpClientProvider.getClient());
        OkHttpClient other = new OkHttpClient();
        OkHttpClientProvider.setClient(other);
        assertSame(other, OkHttpClientProvider.getClient());

        // With the debug flag on, a freshly built client is expected to put StethoInterceptor
        // first.
        resetClient();
        AppConfig.getInstance().setDebuggable(true);
        assertTrue(OkHttpClientProvider.getClient().interceptors().get(0) instanceof StethoInterceptor);
    }

    @Test
    public void getReturnsStatusBodyAndHeaders() throws Exception {
        server.enqueue(new MockResponse().setBody("hello").addHeader("X-Answer", "42"));
        NetworkResponse response = network.performRequest(get());
        assertEquals(200, response.statusCode);
        assertEquals("hello", new String(response.data, "UTF-8"));
        assertEquals("42", response.headers.get("X-Answer"));
        assertFalse(response.notModified);
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void methodCodesPickTheHttpMethod() throws Exception {
        // Codes 0 to 3 pick GET, POST, PUT and DELETE, and the unknown code 4 falls back to GET;
        // only POST and PUT are expected to send the body, so GET and DELETE send an empty one.
        String[] methods = {"GET", "POST", "PUT", "DELETE", "GET"};
        for (int code = 0; code < methods.length; code++) {
            server.enqueue(new MockResponse());
            network.performRequest(request(code, null));
            RecordedRequest recorded = server.takeRequest();
            assertEquals(methods[code], recorded.getMethod());
            assertEquals(code == 1 || code == 2 ? "body" : "", recorded.getBody().readUtf8());
        }
    }

    @Test
    public void headersLayerExtraThenRequestThenParams() throws Exception {
        // Three layers merge in order: extra headers, then request headers, then HTTP params, with
        // each later layer overriding. So B ends as "request" and C as "7", taken from the params.
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("A", "extra");
        extra.put("B", "extra");
        OkHttpNetwork.setExtraHeaders(extra);
        UploadRequest<String> request = get();
        request.getHeaders().put("B", "request");
        request.getHeaders().put("C", "request");
        // A non-ASCII header value is expected to arrive as its literal backslash-u escape text.
        request.getHeaders().put("D", "\u540d");
        request.getHttpParams().put("C", 7);
        // The http.virtual-host param is expected to set Host to the bare host of its URL, without
        // scheme, port or path.
        request.getHttpParams().put("http.virtual-host", "http://virtual.example:81/x");
        server.enqueue(new MockResponse());

        network.performRequest(request);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("extra", recorded.getHeader("A"));
        assertEquals("request", recorded.getHeader("B"));
        assertEquals("7", recorded.getHeader("C"));
        assertEquals("\\u540d", recorded.getHeader("D"));
        assertEquals("virtual.example", recorded.getHeader("Host"));
    }

    @Test
    public void gzipBodyIsReturnedAsRead() throws Exception {
        // When the caller sets Accept-Encoding itself, the body is expected back still compressed,
        // byte for byte as the server sent it.
        Buffer gzipped = new Buffer();
        okio.BufferedSink sink = Okio.buffer(new GzipSink(gzipped));
        sink.writeUtf8("zipped").close();
        byte[] raw = gzipped.snapshot().toByteArray();
        server.enqueue(new MockResponse().setBody(gzipped).addHeader("Content-Encoding", "gzip"));
        UploadRequest<String> request = get();
        request.getHeaders().put("Accept-Encoding", "gzip");
        assertArrayEquals(raw, network.performRequest(request).data);
    }

    @Test
    public void downloadProgressNeedsListenerAndKnownLength() throws Exception {
        final BlockingQueue<ProgressInfo> progress = new LinkedBlockingQueue<ProgressInfo>();
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(ProgressInfo info) {
                progress.add(info);
            }
        };
        byte[] body = new byte[5000];
        UploadRequest<String> request = get();
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        // No listener is set yet, so this call posts no progress.
        network.performRequest(request);

        // With the listener set but a chunked body of unknown length, no progress is expected
        // within 200 ms.
        request.setProgressListener(listener);
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(body), 1000));
        assertEquals(5000, network.performRequest(request).data.length);
        assertNull(progress.poll(200, TimeUnit.MILLISECONDS));

        // A fixed-length body of 5000 bytes must give updates with total 5000; the loop ends once
        // transferred reaches 5000, and each poll waits up to 5 s because updates come from the
        // shared pool.
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        network.performRequest(request);
        ProgressInfo info;
        do {
            info = progress.poll(5, TimeUnit.SECONDS);
            assertNotNull(info);
            assertEquals(5000, info.total);
        } while (info.transferred < 5000);
    }

    @Test
    public void cacheEntryRevalidatesAndA304ReturnsItsData() throws Exception {
        // An entry with an ETag and a server date is expected to make the request conditional,
        // with If-None-Match carrying the ETag and If-Modified-Since set. A 304 then comes back
        // with notModified set and the entry's own data array.
        Cache.Entry entry = new Cache.Entry();
        entry.data = "cached".getBytes("UTF-8");
        entry.etag = "\"v1\"";
        entry.serverDate = 1700000000000L;
        UploadRequest<String> request = get();
        request.setCacheEntry(entry);
        server.enqueue(new MockResponse().setResponseCode(304));

        NetworkResponse response = network.performRequest(request);
        assertEquals(304, response.statusCode);
        assertTrue(response.notModified);
        assertSame(entry.data, response.data);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("\"v1\"", recorded.getHeader("If-None-Match"));
        assertNotNull(recorded.getHeader("If-Modified-Since"));
    }

    @Test
    public void serverErrorCarriesResponseAndDebugInfo() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("broken"));
        UploadRequest<String> request = get();
        // A 500 is expected as a ServerError that carries the response, with the request URL and
        // no null local IP in its text.
        try {
            network.performRequest(request);
            fail();
        } catch (ServerError e) {
            assertEquals(500, e.responseData.statusCode);
            assertEquals("broken", new String(e.responseData.data, "UTF-8"));
            assertTrue(e.toString().contains("requestUrl" + request.getUrl()));
            assertFalse(e.toString().contains("localIP:null"));
        }
    }

    @Test
    public void authFailureIsSentAgainUntilThePolicyGivesUp() throws Exception {
        // Three 401 answers against a policy of two retries: the first send and two retries use
        // all three answers, and the third retry call rethrows with the count at 3.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(401).setBody("who"));
        }
        UploadRequest<String> request = request(0, new DefaultRetryPolicy(1000, 2, 1f));
        try {
            network.performRequest(request);
            fail();
        } catch (AuthFailureError e) {
            assertEquals(401, e.responseData.statusCode);
            // The error is expected to record the server address under the serverIP key.
            assertNotNull(e.extendMsg.get(RequestError.serverIP));
        }
        assertEquals(3, server.getRequestCount());
        assertEquals(3, request.getRetryPolicy().getCurrentRetryCount());
        // A null stack given to the constructor is expected to become a HurlStack.
        assertTrue(request.httpStack instanceof HurlStack);
    }

    @Test
    public void socketTimeoutIsRetriedThenThrown() throws Exception {
        // A copy of the shared client with a 200 ms read timeout makes NO_RESPONSE time out
        // quickly; restore clears this client afterwards.
        OkHttpClientProvider.setClient(OkHttpClientProvider.getClient().newBuilder()
                .readTimeout(200, TimeUnit.MILLISECONDS).build());
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        try {
            // One retry allowed, so two sends both time out and the call then throws a
            // TimeoutError.
            network.performRequest(request(0, new DefaultRetryPolicy(1000, 1, 1f)));
            fail();
        } catch (TimeoutError e) {
            assertEquals(2, server.getRequestCount());
        }
    }

    @Test
    public void noServerGivesNoConnectionError() throws Exception {
        UploadRequest<String> request = get();
        // With the server shut down the connection fails, which is expected as a NoConnectionError
        // whose text has a serverIP field.
        server.shutdown();
        try {
            network.performRequest(request);
            fail();
        } catch (NoConnectionError e) {
            assertTrue(e.toString().contains(" serverIP:"));
        }
    }

    @Test
    public void cancelEndsTheCallInFlight() throws Exception {
        // The 3 s header delay holds the call open, and takeRequest waits until the server has the
        // request, so cancel hits a call in flight; the sender is expected to end with a
        // RequestError within the 5 s join.
        server.enqueue(new MockResponse().setHeadersDelay(3, TimeUnit.SECONDS));
        final List<Throwable> outcome = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    network.performRequest(get());
                } catch (Throwable e) {
                    outcome.add(e);
                }
            }
        });
        sender.start();
        server.takeRequest();
        network.cancel();
        sender.join(5000);
        assertTrue(outcome.get(0) instanceof RequestError);
    }

    @Test
    public void encodeParamAndUtf8Bom() {
        // Reserved characters such as = and & pass through; other text is form-encoded in the
        // charset, with spaces becoming +. An unknown charset returns the input unchanged, and
        // null becomes the text "null".
        assertEquals("a=b&c", OkHttpNetwork.encodeParam("a=b&c", "UTF-8"));
        assertEquals("%E5%90%8D+x", OkHttpNetwork.encodeParam("\u540d x", "UTF-8"));
        assertEquals("\u540d", OkHttpNetwork.encodeParam("\u540d", "no-such-charset"));
        assertEquals("null", OkHttpNetwork.encodeParam(null, "UTF-8"));
        // isUtf8Bom needs all three leading marker bytes, so a two-byte prefix or plain ASCII is
        // rejected.
        assertTrue(OkHttpNetwork.isUtf8Bom(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a'}));
        assertFalse(OkHttpNetwork.isUtf8Bom(new byte[]{(byte) 0xEF, (byte) 0xBB}));
        assertFalse(OkHttpNetwork.isUtf8Bom("abc".getBytes()));
    }

    @Test
    public void uploadPostsBodyAndDeliversOnMainThread() throws Exception {
        final List<Object> delivered = new ArrayList<Object>();
        final BlockingQueue<ProgressInfo> progress = new LinkedBlockingQueue<ProgressInfo>();
        // The listener, error listener and upload progress listener go to the constructor, and the
        // body is three bytes.
        UploadRequest<String> request = new UploadRequest<String>(server.url("/up").toString(), null,
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        delivered.add(response);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(RequestError error) {
                        delivered.add(error);
                    }
                }, new ProgressListener() {
                    @Override
                    public void onProgress(ProgressInfo info) {
                        progress.add(info);
                    }
                });
        request.setBody(RequestBody.create(MediaType.parse("application/zip"), new byte[]{1, 2, 3}));
        // The charset in Content-Type is expected to decode the non-ASCII body; the ISO-8859-1
        // default would give different text.
        server.enqueue(new MockResponse().setBody("\u00fcber").addHeader("Content-Type", "text/plain; charset=UTF-8"));

        // Both posts queue on the main looper, so nothing is delivered until it is idled; then the
        // result and the error arrive in the order they were posted.
        request.parseNetworkResponse(network.performRequest(request));
        request.postResponse();
        RequestError error = new RequestError("x");
        request.postError(error);
        assertTrue(delivered.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u00fcber", delivered.get(0));
        assertSame(error, delivered.get(1));

        // An upload is expected to be a POST of the raw body bytes, with no cache entry, a default
        // DefaultRetryPolicy and HurlStack, and traffic type 1 tagged UploadTraffic.
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertArrayEquals(new byte[]{1, 2, 3}, recorded.getBody().readByteArray());
        assertNull(request.parsedResponse.cacheEntry);
        assertTrue(request.getRetryPolicy() instanceof DefaultRetryPolicy);
        assertTrue(request.httpStack instanceof HurlStack);
        assertEquals(1, request.getTrafficType());
        assertEquals("UploadTraffic", request.getTrafficTag());

        // onProgress(3, 10) is expected to reach the upload listener as one ProgressInfo off the
        // test thread, hence the poll.
        request.onProgress(3, 10);
        ProgressInfo info = progress.poll(5, TimeUnit.SECONDS);
        assertEquals(3, info.transferred);
        assertEquals(10, info.total);
    }

    @Test
    public void charsetComesFromContentTypeElseLatin1() {
        // A missing Content-Type and one without a charset both fall back to ISO-8859-1, while a
        // charset parameter is returned as written.
        Map<String, String> headers = new HashMap<String, String>();
        assertEquals("ISO-8859-1", HttpHeaderParser.parseCharset(headers));
        headers.put("Content-Type", "text/plain");
        assertEquals("ISO-8859-1", HttpHeaderParser.parseCharset(headers));
        headers.put("Content-Type", "text/plain; charset=GBK");
        assertEquals("GBK", HttpHeaderParser.parseCharset(headers));
    }
}
