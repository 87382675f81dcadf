/*
 * Drives the library end to end under Robolectric: packs the files named in log.files, uploads the
 * archive to server.url, then posts a String and an Integer on the default RxBus while a subscribe
 * hook prints qke.cwnu and qkf.cwnv for each observer. The upload is driven by hand on the test
 * thread, in the order performRequest, parseNetworkResponse and then a post call.
 */
package com.yy.mobile;

import android.os.Looper;
import android.support.v4.util.Pair;

import com.yy.mobile.http.HurlStack;
import com.yy.mobile.http.OkHttpNetwork;
import com.yy.mobile.http.RequestError;
import com.yy.mobile.http.UploadRequest;
import com.yy.mobile.rxbus.RxBus;
import com.yy.mobile.util.log.LogManager;
import com.yy.mobile.util.log.LogZipCompress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.internal.operators.flowable.qke;
import io.reactivex.internal.operators.observable.qkf;
import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app does with the library: packs its logs, uploads the archive, and watches its bus.
 * Run by the README with -Dtest=UsageExample -Dserver.url=... -Dlog.files=a.log,b.log
 */
@RunWith(RobolectricTestRunner.class)
public class UsageExample {
    @Test
    public void run() throws Exception {
        List<File> logs = new ArrayList<File>();
        for (String path : System.getProperty("log.files", "").split(",")) {
            logs.add(new File(path));
        }
        LogManager.getConfig().logDirectory = System.getProperty("java.io.tmpdir");
        // packed.second is read below as the path of the file sent as the upload body.
        Pair<Integer, String> packed = LogZipCompress.getInstance().compressLogs(logs, 42);
        System.out.println("compressLogs: " + packed.first + " " + packed.second);

        UploadRequest<String> upload = new UploadRequest<String>(System.getProperty("server.url"), new HurlStack(),
                response -> System.out.println("server answered: " + response),
                error -> System.out.println("upload failed: " + error));
        upload.setBody(RequestBody.create(MediaType.parse("application/zip"), new File(packed.second)));
        try {
            upload.parseNetworkResponse(new OkHttpNetwork().performRequest(upload));
            upload.postResponse();
        } catch (RequestError e) {
            upload.postError(e);
        }
        // Runs the listener calls that Delivery queued on the main looper; without this, neither
        // outcome would print.
        shadowOf(Looper.getMainLooper()).idle();

        // The hook sees each Observable subscription, including the bus subscriptions made by
        // register and toObservable, and it returns the observer unchanged.
        RxJavaPlugins.setOnObservableSubscribe((observable, observer) -> {
            System.out.println("subscribe hook: qke.cwnu=" + qke.cwnu(observer) + " qkf.cwnv=" + qkf.cwnv(observer));
            return observer;
        });
        RxBus.getDefault().register(String.class).subscribe(e -> System.out.println("Flowable<String> got " + e));
        RxBus.getDefault().toObservable(Integer.class).subscribe(e -> System.out.println("Observable<Integer> got " + e));
        RxBus.getDefault().post("hello");
        RxBus.getDefault().post(7);
        // Removes the hook so that later tests in the same process run without it.
        RxJavaPlugins.reset();
    }
}
