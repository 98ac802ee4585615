package com.drabenia.driver.Activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * One chat message: its text (for an image message, the picture's URL), who sent it ("provider":
 * this driver, "user": the rider) and whether it is a picture ("1").
 */
public class Movie {
    final String message;
    final String type;
    final String isImage;
    Bitmap picture;

    public Movie(String message, String type, String isImage) {
        this.message = message;
        this.type = type;
        this.isImage = isImage;
    }

    /**
     * For an image message, fetches the picture off the main thread, keeps it and tells the
     * adapter. A text message has nothing to load.
     */
    public void loadImage(final MessageAdapterRecycler adapter) {
        if (!"1".equals(this.isImage)) {
            return;
        }
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... urls) {
                try (InputStream in = new URL(urls[0]).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.d("Error", "Could not load " + urls[0], e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                Movie.this.picture = result;
                adapter.notifyDataSetChanged();
            }
        }.execute(this.message);
    }
}
