/*
 * Keeps a static reference to the running Application and one lazily created Volley request queue
 * that all requests share. Every request added through it gets the same tag, and
 * cancelPendingRequests cancels by tag.
 */
package rw.vw.communitycarsharing.application;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MyApplication extends Application {

    private static final String TAG = MyApplication.class.getSimpleName();

    private static MyApplication mInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until the platform has run this onCreate.
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        // The queue is built on the first add; cancelPendingRequests before that finds no queue
        // and does nothing.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Overwrites any tag the caller set, so cancelPendingRequests(TAG) cancels every request
        // sent through this class.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
