/*
 * Creates the request queue lazily on first use, from the application context so it keeps no
 * activity alive, with a disk cache in a volley folder under the cache directory. The queue is
 * started once, in the constructor.
 */
package com.quarotor.branded.model;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's one Volley request queue.
 */
public class VolleySingleton {

    private static VolleySingleton mInstance;
    private final RequestQueue mRequestQueue;

    private VolleySingleton(Context context) {
        // Built by hand: Volley.newRequestQueue reaches for the legacy Apache HTTP client.
        mRequestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleySingleton(context.getApplicationContext());
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Volley runs the request on its own threads and delivers the result to the listeners on
        // the main thread.
        mRequestQueue.add(request);
    }
}
