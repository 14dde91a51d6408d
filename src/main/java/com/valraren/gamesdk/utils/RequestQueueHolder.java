/*
 * Keeps one Volley RequestQueue and one ImageLoader in static fields for the whole app. init must
 * run first: getRequestQueue returns null before it, and getImageLoader builds its loader on that
 * queue. Every request goes through a URL rewriter that can send Google API calls to another host.
 */
package com.valraren.gamesdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one Volley queue of the application. Requests to Google's APIs go to google_api_url of
 * config.sdk when it is set.
 */
public class RequestQueueHolder {

    private static final String GOOGLE_API_URL = "https://www.googleapis.com/";

    private static Context applicationContext;
    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;

    public static void init(Context context) {
        // Rebuilds only when the application context changes, so calling init from every screen
        // keeps the same queue.
        if (applicationContext != context.getApplicationContext()) {
            applicationContext = context.getApplicationContext();
            final String googleApiUrl;
            try {
                // A missing config.sdk makes readFile throw IllegalStateException, and text that
                // is not JSON ends the same way here.
                googleApiUrl = new JSONObject(AssetReader.readFile(context.getPackageName(), "config.sdk")).optString("google_api_url", GOOGLE_API_URL);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // A URL starting with GOOGLE_API_URL keeps only what follows that prefix:
            // GOOGLE_API_URL then a/b becomes googleApiUrl then a/b, so google_api_url must itself
            // end with a slash; other URLs pass unchanged.
            HurlStack stack = new HurlStack(url -> url.startsWith(GOOGLE_API_URL) ? googleApiUrl + url.substring(GOOGLE_API_URL.length()) : url);
            requestQueue = new RequestQueue(new DiskBasedCache(applicationContext.getCacheDir()), new BasicNetwork(stack));
            requestQueue.start();
            // Cleared so getImageLoader builds a new loader on the new queue rather than keeping
            // the old one.
            imageLoader = null;
        }
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /** The loader of network images, on the queue, with the last 20 images kept in memory. */
    public static ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so the cache counts entries, not bytes.
                private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return images.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    images.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
