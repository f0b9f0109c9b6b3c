/*
 * Resolves one redirect hop of a URL by reading the Location header of the response instead of
 * following it. getRedirectedUrl blocks on the network and falls back to the input URL on failure;
 * rxGetRedirectedUrl wraps it in a Single that runs on the io scheduler.
 */
package com.brarelia.newsappcommon.utils;

import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.instrumentation.NBCLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import rx.Single;
import rx.SingleSubscriber;
import rx.schedulers.Schedulers;

public class NetworkUtils {

    public static String getRedirectedUrl(String url) {

        URL newUrl;
        HttpURLConnection conn;
        InputStream response = null;

        try {
            newUrl = new URL(url);
            conn = (HttpURLConnection) newUrl.openConnection();
            // With redirects off, the first response and its Location header are returned
            // unchanged.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", DeviceInfoUtils.getUserAgent(D.I().getContext()));
            conn.connect();
            // For HTTP error statuses getInputStream throws an IOException, which ends in the
            // original url being returned.
            response = conn.getInputStream();
            // When the response has no Location header, building the URL fails in the
            // MalformedURLException branch and the input url is returned.
            return new URL(conn.getHeaderField("Location")).toString();
        } catch (MalformedURLException e) {
            NBCLog.e("NetworkUtils", url, e);
        } catch (IOException e) {
            NBCLog.w("DEBUG", "", e);
        } finally {
            IOUtils.closeQuietly(response);
        }
        // Every caught failure returns the input unchanged, so callers get a usable url either
        // way.
        return url;
    }

    /**
     * Subscribing runs the blocking lookup on an io thread and emits one value, either the
     * redirect target or the original url.
     */
    public static Single<String> rxGetRedirectedUrl(final String url) {
        return Single.create(new Single.OnSubscribe<String>() {
            @Override
            public void call(final SingleSubscriber<? super String> sub) {
                sub.onSuccess(getRedirectedUrl(url));
            }
        }).subscribeOn(Schedulers.io());
    }
}
