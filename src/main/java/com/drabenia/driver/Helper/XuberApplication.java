package com.drabenia.driver.Helper;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Application: it holds the one Volley request queue that every screen sends through.
 */
public class XuberApplication extends Application {
    private static XuberApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized XuberApplication getInstance() {
        return instance;
    }

    /**
     * Adds the request to the app's queue, which is created on first use.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        this.requestQueue.add(request);
    }

    /**
     * Gives the "message" text of a JSON error body, or null where the body has none.
     */
    public static String trimMessage(String body) {
        try {
            return new JSONObject(body).getString("message");
        } catch (JSONException e) {
            return null;
        }
    }
}
