package com.valraren.gamesdk.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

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

    public static void init(Context context) {
        if (applicationContext != context.getApplicationContext()) {
            applicationContext = context.getApplicationContext();
            final String googleApiUrl;
            try {
                googleApiUrl = new JSONObject(AssetReader.readFile(context.getPackageName(), "config.sdk")).optString("google_api_url", GOOGLE_API_URL);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            HurlStack stack = new HurlStack(url -> url.startsWith(GOOGLE_API_URL) ? googleApiUrl + url.substring(GOOGLE_API_URL.length()) : url);
            requestQueue = new RequestQueue(new DiskBasedCache(applicationContext.getCacheDir()), new BasicNetwork(stack));
            requestQueue.start();
        }
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
