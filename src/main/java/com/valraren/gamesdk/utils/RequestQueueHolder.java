package com.valraren.gamesdk.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

/** The one Volley queue of the application. */
public class RequestQueueHolder {

    private static Context applicationContext;
    private static RequestQueue requestQueue;

    public static void init(Context context) {
        if (applicationContext != context.getApplicationContext()) {
            applicationContext = context.getApplicationContext();
            requestQueue = new RequestQueue(new DiskBasedCache(applicationContext.getCacheDir()), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
