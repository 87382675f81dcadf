/*
 * Builds and lazily holds the single OkHttpClient shared by the HTTP layer. getClient creates it
 * on first use with double-checked locking, unless setClient has already installed one, and later
 * calls return that same instance.
 */
package com.yy.mobile.http;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.yy.mobile.config.AppConfig;
import com.yy.mobile.util.taskexecutor.ExecutorHolder;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * OkHttpClient 生成管理类
 */
public class OkHttpClientProvider {

    public static final int TIMEOUT_MS = 10 * 1000;
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String GZIP = "gzip";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    /**
     * Null until getClient or setClient fills it.
     */
    private static OkHttpClient client = null;

    /**
     * Uses 10-second connect, read and write timeouts, the shared executor as dispatcher, the
     * DnsProvider resolver, and the Stetho interceptor only in debuggable builds.
     */
    private static OkHttpClient createClient() {
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (AppConfig.getInstance().isDebuggable()) {
                builder.addInterceptor(new StethoInterceptor());
            }
            builder.connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            builder.readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            builder.writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            //使用共享线程池运行Okhttp的请求
            builder.dispatcher(new Dispatcher(ExecutorHolder.INSTANCE.getExecutorService()));
            builder.retryOnConnectionFailure(true);//okhttp會在Connection failed的時候重新建立链接重试
            return builder.dns(DnsProvider.getInstance()).build();
        } catch (Exception e) {
            // Any builder failure becomes unchecked, so callers of getClient see a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * A null argument is ignored and the current client is kept.
     */
    public static void setClient(OkHttpClient c) {
        if (c != null) {
            client = c;
        }
    }

    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (OkHttpClientProvider.class) {
                if (client == null) {
                    client = createClient();
                }
            }
        }
        return client;
    }
}
