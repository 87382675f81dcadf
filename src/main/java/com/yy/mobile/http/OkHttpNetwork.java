/*
 * Sends one Request2 through the shared OkHttp client and turns the reply into a NetworkResponse
 * or a RequestError. performRequest loops over attempts: it gathers headers from the cache
 * validators and the static extra headers, executeCall builds and runs the OkHttp call, and the
 * body is read into bytes with optional progress callbacks. Timeouts, connection resets and auth
 * failures go to deliverError, which returns so the loop sends the request again, or throws once
 * the retry policy gives up. Other failures become NoConnectionError, ServerError or NetworkError
 * with debug details attached. The current call and the progress counter are instance fields,
 * reused across attempts on the same instance.
 */
package com.yy.mobile.http;

import android.os.SystemClock;

import com.yy.mobile.http.dns.DnsResolver;
import com.yy.mobile.http.dnsparser.DnsParser;
import com.yy.mobile.http.error.NetworkError;
import com.yy.mobile.http.error.NoConnectionError;
import com.yy.mobile.http.httpsparser.UrlUtils;
import com.yy.mobile.http.utils.PoolingUtils;
import com.yy.mobile.util.NetworkHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.HttpDate;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

public class OkHttpNetwork implements Network {


    /**
     * Requests taking longer than this (in milliseconds) are logged as slow
     */
    protected static int SLOW_REQUEST_MS = 3000;
    /**
     * Divisor for the progress threshold, so a callback fires after roughly one hundredth of the
     * content length has arrived since the last one.
     */
    protected static final long DEFAULT_PROGRESS_STEP = 100;
    /**
     * Bytes read since the last published progress; it lives on the instance, so it carries over
     * between reads and is not reset when a new attempt starts.
     */
    protected long bytesSinceLastProgress = 0;
    protected long progressStep = DEFAULT_PROGRESS_STEP;

    /**
     * Text that retryOnConnectionReset looks for to treat a SocketException as a retryable reset.
     */
    protected static final String CONNECTION_RESET_MSG = "Connection reset by peer";

    /**
     * Most recent OkHttp call made by executeCall; cancel() acts on it, and each new attempt
     * replaces it.
     */
    protected Call call;

    /**
     * 每个okhttpNetwork都设置此头
     */
    protected static Map<String, String> extraHeaders;

    /**
     * Returns only on a 2xx or a 304; every other outcome either loops for another attempt after
     * the retry policy accepts one, or throws. For example, a 401 reply is read, fails the 2xx
     * check and goes to the retry policy as an AuthFailureError, while a 500 reply with a body is
     * thrown at once as a ServerError.
     */
    @Override
    public NetworkResponse performRequest(Request2<?> request) throws RequestError {
        // Taken once before the loop, so the logged lifetime covers all attempts.
        long requestStart = SystemClock.elapsedRealtime();
        boolean isDebug = false;
        // Each pass is one attempt; a pass ends without returning only when deliverError or
        // retryOnConnectionReset lets the catch block finish without throwing.
        while (true) {
            Response httpResponse = null;
            byte[] responseContents = null;
            // Starts empty so the catch block can still build a NetworkResponse when the failure
            // happened before headers were parsed.
            Map<String, String> responseHeaders = new HashMap<String, String>();
            try {
                // Gather headers.
                Map<String, String> headers = new HashMap<String, String>();
                // Validators come from the cached entry, if there is one, so the server can answer
                // 304 for an unchanged copy.
                addCacheHeaders(headers, request.getCacheEntry());
                if (RequestLog.isDebugEnabled()) {
                    isDebug = true;
                }
                // Added after the cache headers, so an extra header with the same name overwrites
                // a cache validator.
                addExtraHeaders(headers);
                RequestLog.debug("HttpRequestUrl:" + request.getUrl());
                httpResponse = executeCall(request, headers);
                RequestLog.debug("response:" + httpResponse.code() + " HttpRequestUrl:" + request.getUrl());
                int statusCode = httpResponse.code();

                RequestLog.verbose(Thread.currentThread().getName() + " Network status code is %d", statusCode);

                responseHeaders = parseHeaders(httpResponse.headers());
                // Handle cache validation.
                if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
                    // A 304 carries no new body, so the cached data is returned with the
                    // not-modified flag set; this relies on the cache entry whose validators were
                    // sent.
                    NetworkResponse networkResponse = new NetworkResponse(HttpStatus.SC_NOT_MODIFIED,
                            request.getCacheEntry().data, responseHeaders, true);
                    if (isDebug) {
                        RequestLog.verbose(Thread.currentThread().getName());
                    }
                    return networkResponse;
                }

                // Some responses such as 204s do not have content.  We must check.
                if (httpResponse != null && httpResponse.body() != null) {
                    // A failure while reading lands in the IOException catch with a response but
                    // null contents, which ends as a NetworkError.
                    responseContents = readResponseBody(request, httpResponse);
                } else {
                    // Add 0 byte response as a way of honestly representing a
                    // no-content request.
                    responseContents = new byte[0];
                }

                // if the request is slow, log it.
                long requestLifetime = SystemClock.elapsedRealtime() - requestStart;
                logSlowRequest(requestLifetime, request, statusCode);

                // Any status outside 200 to 299 is turned into an IOException so it shares the
                // catch below, where the response and its bytes are already known.
                if (statusCode < 200 || statusCode > 299) {
                    throw new IOException();
                }
                if (isDebug) {
                    RequestLog.verbose(Thread.currentThread().getName());
                }
                return new NetworkResponse(statusCode, responseContents, responseHeaders, false);
            } catch (SocketTimeoutException e) {
                final String localIP = NetworkHelper.getInstance().getLocalIp();
                RequestLog.warn("haoran,localIP:" + localIP + " SocketTimeoutException " + e.getMessage() + ",url:" + request.getUrl());
                // A read timeout is charged to the retry policy; if deliverError returns, the loop
                // sends the request again.
                deliverError("Socket", request, new TimeoutError(e));
            } catch (ConnectTimeoutException e) {
                final String localIP = NetworkHelper.getInstance().getLocalIp();
                RequestLog.warn("haoran,localIP:" + localIP + " no connection error " + e.getMessage() + ",url:" + request.getUrl());
                // A connect timeout is handled like a read timeout: one retry-policy charge per
                // occurrence.
                deliverError("Connection", request, new TimeoutError(e));
            } catch (MalformedURLException e) {
                final String localIP = NetworkHelper.getInstance().getLocalIp();
                RequestLog.error(e, Thread.currentThread().getName() + " localIP:" + localIP + " Bad URL " + request.getUrl());
                // A malformed URL is never retried and leaves as an unchecked exception rather
                // than a RequestError.
                throw new RuntimeException("localIP:" + localIP + " Bad URL :" + request.getUrl(), e);
            } catch (IOException e) {
                // A connection reset by peer is retried through the policy; other socket errors
                // fall through to the general handling.
                if ((e instanceof SocketException)
                        && retryOnConnectionReset(request, (SocketException) e)) {
                    continue;
                }
                int statusCode = 0;
                if (httpResponse != null) {
                    statusCode = httpResponse.code();
                } else {
                    RequestLog.warn(Thread.currentThread().getName() + "haoran, no connection error " + e.getMessage() + ",url:" + request.getUrl());
                    // Without any response there was no reply from a server, so this is reported
                    // as NoConnectionError.
                    throw attachDebugInfo(new NoConnectionError(e), request);
                }
                RequestLog.error(e, Thread.currentThread().getName() + "haoran, Unexpected response code %d for %s", statusCode,
                        request.getUrl());
                // responseContents is set only once the body was read, so a status error with a
                // read body becomes a NetworkResponse, and a failed read goes to NetworkError.
                if (responseContents != null) {
                    NetworkResponse networkResponse = new NetworkResponse(statusCode, responseContents, responseHeaders,
                            false);
                    if (statusCode == HttpStatus.SC_UNAUTHORIZED ||
                            statusCode == HttpStatus.SC_FORBIDDEN) {
                        // 401 and 403 go to the retry policy, which may allow another pass of the
                        // loop.
                        deliverError("auth",
                                request, new AuthFailureError(networkResponse));
                    } else {
                        String data;
                        // The body goes into the log as text only when it starts with the UTF-8
                        // byte order mark; otherwise only its length is logged.
                        if (isUtf8Bom(networkResponse.data)) {
                            data = new String(networkResponse.data);
                        } else {
                            data = "not utf8 format, length=" + networkResponse.data.length;
                        }
                        final String localIP = NetworkHelper.getInstance().getLocalIp();
                        RequestLog.error(e, Thread.currentThread().getName() + " localIP:" + localIP + " Server error code:" + networkResponse.statusCode + ", url:" + request.getUrl() + ", data:" + data);

                        throw attachDebugInfo(new ServerError(networkResponse), request);
                    }
                } else {
                    throw attachDebugInfo(new NetworkError(e), request);
                }
            } finally {
                // Runs on every path, including returns and throws; on the normal read path
                // readResponseBody has already closed the body.
                if (httpResponse != null && httpResponse.body() != null) {
                    httpResponse.body().close();
                }
            }
        }
    }

    /**
     * Fills extendMsg with the local IP, the addresses resolved for the request host and the URL,
     * then returns the same exception so callers can throw it inline. serverIP stays empty when
     * DnsParser does not accept the host as a host name or the resolver returns null.
     */
    private RequestError attachDebugInfo(RequestError exception, Request2<?> request) {
        String localIP = NetworkHelper.getInstance().getLocalIp();
        String localDNS = NetworkHelper.getInstance().getLocalIp();
        String serverIP = "";
        String url = request.getUrl();
        String hostname = UrlUtils.getHost(url);
        if (hostname != null && DnsParser.isHostName(hostname)) {
            List<?> hostAddresses = DnsResolver.getInstance().getAddresses(hostname);
            if (hostAddresses != null) {
                serverIP = hostAddresses.toString();
            }
        }
        exception.extendMsg.put(RequestError.localIP, localIP);
        exception.extendMsg.put(RequestError.localDNS, localDNS);
        exception.extendMsg.put(RequestError.serverIP, serverIP);
        exception.extendMsg.put(RequestError.requestUrl, request.getUrl());
        return exception;
    }

    /**
     * Copies the shared extra headers into this request's map; null or empty adds nothing.
     */
    private void addExtraHeaders(Map<String, String> headers) {
        if (null == extraHeaders || extraHeaders.isEmpty()) {
            return;
        }
        headers.putAll(extraHeaders);
    }

    /**
     * Keeps the given map itself for every instance, so later changes to it show up in later
     * requests.
     */
    public static void setExtraHeaders(Map<String, String> headers) {
        extraHeaders = headers;
    }

    /**
     * Handles a SocketException ({@link java.net.SocketException} with the message "Connection reset by peer"
     * by handing it to the request's retry policy.
     *
     * @return true if the exception was handled (ie. retry again), false otherwise.
     * @throws RequestError if the retry policy gives up
     */
    protected boolean retryOnConnectionReset(Request2 request, SocketException socketException) throws RequestError {
        // Only a reset whose message contains CONNECTION_RESET_MSG is retried, charged to the
        // policy as a TimeoutError; deliverError throws once the policy gives up.
        if (socketException.getMessage().contains(CONNECTION_RESET_MSG)) {
            deliverError(CONNECTION_RESET_MSG, request, new TimeoutError());
            return true;
        } else {
            return false;
        }
    }

    /**
     * 记录慢链接,只有在debug的情况下.
     */
    protected void logSlowRequest(long requestLifetime, Request2<?> request, int statusCode) {
        // Logs only when debug logging is on and the request took over SLOW_REQUEST_MS, e.g. 3500
        // ms logs and 2900 ms does not.
        if (requestLifetime > SLOW_REQUEST_MS && RequestLog.isDebugEnabled()) {
            RequestLog.info("Slow request lifetime=%d, sc=%d, retryCount=%s, request=%s ", requestLifetime, statusCode, request.getRetryPolicy().getCurrentRetryCount(),
                    request);
        }
    }

    /**
     * Hands the error to the request's retry policy; throws when no retry is left.
     */
    protected void deliverError(String debugInfo, Request2<?> request, RequestError exception) throws RequestError {
        // If retry returns, this method returns and performRequest tries again; if it throws, the
        // error gets debug info before leaving.
        RetryPolicy retryPolicy = request.getRetryPolicy();
        try {
            retryPolicy.retry(request, exception);
        } catch (RequestError e) {
            throw attachDebugInfo(e, request);
        }
    }

    /**
     * Adds cache validation headers from the cache entry to the given headers map.
     */
    protected void addCacheHeaders(Map<String, String> headers, Cache.Entry entry) {
        // If there's no cache entry, we're done.
        if (entry == null) {
            return;
        }

        // The ETag becomes If-None-Match so an unchanged resource can come back as 304.
        if (entry.etag != null) {
            headers.put("If-None-Match", entry.etag);
        }

        // serverDate holds epoch milliseconds and is sent in HTTP date format; zero or negative
        // means no If-Modified-Since.
        if (entry.serverDate > 0) {
            Date refTime = new Date(entry.serverDate);
            headers.put("If-Modified-Since", HttpDate.format(refTime));
        }
    }

    /**
     * Reads the response body into a byte array.
     */
    public byte[] readResponseBody(Request2<?> request, Response httpResponse) throws IOException, ServerError {
        //gzip压缩过的数据直接读取全部字节
        if (httpResponse.header(OkHttpClientProvider.CONTENT_ENCODING) != null
                && httpResponse.header(OkHttpClientProvider.CONTENT_ENCODING).equals(OkHttpClientProvider.GZIP)) {//判断是否gzip压缩过的数据
            // A body marked gzip is read whole in one call, so no progress is posted and no pooled
            // buffer is used.
            return httpResponse.body().source().readByteArray();
        } else {
            ByteArrayPool pool = PoolingUtils.getByteArrayPool();
            // The output stream is sized from the declared content length, and reads then go
            // through a 1024-byte buffer taken from the same pool.
            PoolingByteArrayOutputStream bytes = new PoolingByteArrayOutputStream(
                    pool, (int) httpResponse.body().contentLength());
            byte[] buffer = null;
            InputStream in = null;
            try {
                in = httpResponse.body().byteStream();
                if (in == null) {
                    throw new ServerError();
                }
                buffer = pool.getBuffer(1024);
                int count;
                long transferred = 0;
                long contentLength = httpResponse.body().contentLength();
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                    transferred += count;
                    // Each chunk adds to transferred before the check, so the last chunk makes
                    // transferred equal the content length.
                    if (shouldPublishProgress(count, contentLength, request, transferred)) {
                        request.postProgress(new ProgressInfo(transferred, contentLength));
                    }
                }
                return bytes.toByteArray();
            } catch (OutOfMemoryError oomE) {
                RequestLog.error(oomE, "Bytes.toByteArray from network oom.");
                System.gc();
                throw new IOException("Bytes.toByteArray from network oom.", oomE);
            } finally {
                try {
                    // Close the InputStream and release the resources.
                    httpResponse.body().close();
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException ioE) {
                        RequestLog.error(ioE, "InputStream close error.", ioE);
                    }
                } catch (Exception e) {
                    RequestLog.verbose("entity to bytes consumingContent error");
                }

                // The buffer and stream go back to the pool on every path, including failures.
                pool.returnBuffer(buffer);
                bytes.close();
            }
        }

    }

    private InputStream openResponseStream(Response httpResponse) throws IOException {
        //gzip压缩过的数据
        if (httpResponse.header(OkHttpClientProvider.CONTENT_ENCODING) != null
                && httpResponse.header(OkHttpClientProvider.CONTENT_ENCODING).equals(OkHttpClientProvider.GZIP))//判断是否gzip压缩过的数据
        {
            new GZIPInputStream(httpResponse.body().byteStream());
        }
        return httpResponse.body().byteStream();
    }

    /**
     * No listener or an unknown (negative) length never publishes. The threshold is totalLen /
     * progressStep: for a 50,000-byte body it is 500, so every 1024-byte read publishes; for
     * 1,000,000 bytes it is 10,000, so about every tenth 1024-byte read publishes, and the final
     * read always does because transferred reaches totalLen.
     */
    protected boolean shouldPublishProgress(long readLen, long totalLen, Request2<?> request, long transferred) {
        if (request.getProgressListener() == null) {
            return false;
        }
        if (totalLen < 0) {
            return false;
        }
        bytesSinceLastProgress += readLen;
        if (bytesSinceLastProgress > (totalLen / progressStep) || transferred >= totalLen) {
            bytesSinceLastProgress = 0;
            return true;
        }
        return false;
    }

    /**
     * Converts Headers[] to Map<String, String>.
     */
    protected static Map<String, String> parseHeaders(Headers headers) {
        Map<String, String> result = new HashMap<String, String>();
        Set<String> names = headers.names();
        for (String headerName : names) {
            result.put(headerName, headers.get(headerName));
        }
        return result;
    }

    /**
     * 根据请求构建okhttp的Request
     */
    protected Request buildOkHttpRequest(Request2<?> request, Map<String, String> additionalHeaders) {
        // Method codes map 0 to GET, 1 to POST, 2 to PUT and 3 to DELETE; any other code is sent
        // as GET.
        Request.Builder builder = new Request.Builder();
        switch (request.getMethod()) {
            case 0:
                builder.get();
                break;
            case 2:
                builder.put(request.getBody());
                break;
            case 1:
                builder.post(request.getBody());
                break;
            case 3:
                builder.delete();
                break;
            default:
                RequestLog.warn("Unknown request method.");
                builder.get();
                break;
        }
        //加入请求头
        Map<String, String> newHeaders = new HashMap<String, String>();
        // Later loops overwrite earlier keys, so request headers beat additionalHeaders and HTTP
        // params beat both.
        for (String headerKey : additionalHeaders.keySet()) {
            newHeaders.put(headerKey, additionalHeaders.get(headerKey));
        }
        for (String headerKey : request.getHeaders().keySet()) {
            newHeaders.put(headerKey, request.getHeaders().get(headerKey));
        }
        for (String headerKey : request.getHttpParams().keySet()) {
            // Each HTTP param is sent as a header using its toString value.
            newHeaders.put(headerKey, request.getHttpParams().get(headerKey).toString());
        }
        builder.url(request.getUrl());
        if (request.getHttpParams().containsKey("http.virtual-host")) {
            // If present, the virtual-host param sets Host last, to the host part of its URL.
            newHeaders.put("Host", UrlUtils.getHost(request.getHttpParams().get("http.virtual-host").toString()));
        }
        for (String headerKey : newHeaders.keySet()) {
            // Names and values are escaped so only printable ASCII reaches OkHttp.
            builder.addHeader(encodeHeaderValue(headerKey), encodeHeaderValue(newHeaders.get(headerKey)));
        }
        builder.tag(request.getTag());
        return builder.build();
    }

    private String encodeHeaderValue(String s) {
        StringBuffer sbuffer = new StringBuffer();
        for (int i = 0, len = s.length(); i < len; i++) {
            char c = s.charAt(i);
            if ((c > 31 && c < 127)) {
                sbuffer.append(c);
            } else {
                sbuffer.append(String.format("\\u%04x", (int) c));
            }
        }
        return sbuffer.toString();
    }

    public Response executeCall(Request2<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError,
            IllegalStateException {
        // Every call uses the one shared client, so timeouts, DNS and dispatcher settings come
        // from OkHttpClientProvider.
        OkHttpClient client = OkHttpClientProvider.getClient();
        // Stored before execute so cancel() can stop this call while execute is blocking.
        call = client.newCall(buildOkHttpRequest(request, additionalHeaders));

        return call.execute();
    }

    /**
     * 对需要访问的url参数进行编码
     */
    public static String encodeParam(String param, String charset) {
        // Null comes back as the literal text "null".
        if (param == null) {
            return "null";
        }
        int len = param.length();
        // One char outside printable ASCII makes the whole string URL-encoded; an all-printable
        // string such as "a b&c" comes back unchanged, spaces included.
        for (int i = 0; i < len; i++) {
            char c = param.charAt(i);
            if (!(c > 31 && c < 127)) {
                try {
                    RequestLog.warn("haoran,URLEncoder.encode 中文 :" + param);
                    return URLEncoder.encode(param, charset);
                } catch (Exception e) {
                    RequestLog.warn("haoran,URLEncoder.encode error :" + param);
                    return param;
                }
            }
        }
        return param;
    }

    @Override
    public void cancel() {
        // Cancels only the latest call; before the first executeCall nothing happens.
        if (null != call) {
            call.cancel();
        }
    }

    /**
     * True only when the array starts with EF BB BF, the UTF-8 byte order mark; arrays shorter
     * than three bytes give false.
     */
    public static boolean isUtf8Bom(byte[] bytes) {
        if (bytes.length < 3) {
            return false;
        }

        if (((bytes[0] & 0xFF) == 0xEF) && ((bytes[1] & 0xFF) == 0xBB) && ((bytes[2] & 0xFF) == 0xBF)) {
            return true;
        }

        return false;
    }

}
