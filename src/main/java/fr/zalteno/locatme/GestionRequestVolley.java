package fr.zalteno.locatme;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue; each request is tagged, so that its tag cancels it.
 */
public class GestionRequestVolley {
    /**
     * Static, so every instance shares one queue and any instance can cancel another's requests by
     * tag.
     */
    private static RequestQueue sRequestQueue;

    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (null == sRequestQueue) {
            // The application context keeps the queue from holding on to an activity.
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag, Context context) {
        request.setTag(tag);
        getRequestQueue(context).add(request);
    }

    /**
     * Does nothing if no request was ever added.
     */
    public void cancelPendingRequests(String tag) {
        if (null != sRequestQueue) {
            sRequestQueue.cancelAll(tag);
        }
    }
}
