/*
 * Shows a chat for one ride request and keeps it in step with the server by polling. onCreate
 * reads the request id and display name from the MyPrefs preferences, builds the RecyclerView over
 * chatMessages and fires a first receivemesg. After that, onResume posts a Handler runnable every
 * delay ms until onPause removes it. receivemesg sends lastmessagtime, appends each returned
 * message to chatMessages and advances lastmessagtime, while the polling flag stops polls from
 * overlapping. Text goes out through sendmesg as JSON, and a camera photo goes from TakePic
 * through onActivityResult (which compresses it into imageBytes) to the multipart upload in
 * sendimagemessage; neither send path touches chatMessages, so only poll replies add to it.
 */
package com.drabenia.driver.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drabenia.driver.Helper.CustomDialog;
import com.drabenia.driver.Helper.SharedHelper;
import com.drabenia.driver.Helper.URLHelper;
import com.drabenia.driver.Helper.VolleyMultipartRequest;
import com.drabenia.driver.Helper.XuberApplication;
import com.drabenia.driver.R;
import com.drabenia.driver.Utilities.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatAppReyclerActi extends AppCompatActivity {
    /**
     * Request code passed with the camera intent; onActivityResult acts only on results that carry
     * it.
     */
    private static final int CONTENT_REQUEST = 1;
    /**
     * Name of the private preferences file that is read for requestID and namekey and written with
     * lastdate.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    Context ctx;
    CustomDialog customDialog;
    /**
     * Poll interval in milliseconds, set to 3000 in onCreate and read each time the runnable
     * reposts itself.
     */
    int delay;
    TextView drivername;
    private EditText editText;
    /**
     * JPEG bytes of the last captured photo, filled by onActivityResult and read by getByteData
     * when the upload body is built.
     */
    byte[] imageBytes;
    String isMine;
    public JSONObject jsonObject;
    private MessageAdapterRecycler mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    String name;
    SharedPreferences prefs;
    /**
     * Ride request id read from preferences key requestID and sent as request_id by all three
     * requests; when it is absent, the string concatenation sends the text null.
     */
    String providerrequestID;
    private RecyclerView recyclerView;
    Runnable runnable;
    String time;
    String umesg;
    String userid;
    Utilities utils;
    VolleyMultipartRequest volleyMultipartRequest;
    /**
     * Camera output file, set by TakePic before the capture intent starts, so onActivityResult can
     * find the photo only after TakePic has run.
     */
    public File output = null;
    /**
     * Backing list of the adapter; only the poll reply handler appends to it, one Movie per
     * returned message, in the order the server lists them.
     */
    private List<Movie> chatMessages = new ArrayList<>();
    String messagess;
    String is_image;
    /**
     * Cursor for polling: sent as last_message_time, and replaced by the created_at of the last
     * element of each non-empty reply, so later polls carry the newest time seen.
     */
    String lastmessagtime = "0000-00-00 00:00:00";
    Movie chatMessage;
    ImageView imageViewleft;
    /**
     * Main-thread handler that runs the poll runnable; it is created in onCreate, before onResume
     * first uses it.
     */
    Handler h;
    private View btnSend;
    /** True while a poll is unanswered, so that the next is skipped and no message is listed twice. */
    boolean polling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.ctx = this;
        setContentView(R.layout.activity_chat_recy);
        // All three permissions are asked in one request, as a second request made while one is
        // pending is cancelled. onRequestPermissionsResult reports back on the first (reading).
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
        this.recyclerView = findViewById(R.id.recycler_view);
        this.utils = new Utilities();
        this.btnSend = findViewById(R.id.btn_chat_send);
        this.editText = findViewById(R.id.msg_type);
        this.jsonObject = new JSONObject();
        this.mAdapter = new MessageAdapterRecycler(this.chatMessages);
        this.mLayoutManager = new LinearLayoutManager(getApplicationContext());
        this.recyclerView.setLayoutManager(this.mLayoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // skips re-measuring itself on each update.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setItemViewCacheSize(20);
        this.recyclerView.setDrawingCacheEnabled(true);
        this.recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        this.recyclerView.setAdapter(this.mAdapter);
        for (Movie s : this.chatMessages) {
            s.loadImage(this.mAdapter);
        }
        this.prefs = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
        this.providerrequestID = this.prefs.getString("requestID", null);
        this.drivername = findViewById(R.id.drivername);
        this.imageViewleft = findViewById(R.id.fullscreenimage);
        this.prefs = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
        this.name = this.prefs.getString("namekey", null);
        this.drivername.setText(this.name);
        // The first poll runs at once; timed polls start only when onResume posts the runnable,
        // delay ms later.
        receivemesg();
        this.h = new Handler();
        this.delay = 3000;
        this.btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blank check uses the trimmed text, but the untrimmed text is what goes out,
                // so "  hi " is sent with its spaces.
                if (ChatAppReyclerActi.this.editText.getText().toString().trim().equals("")) {
                    Toast.makeText(ChatAppReyclerActi.this, "Please input some text...", Toast.LENGTH_SHORT).show();
                    return;
                }
                ChatAppReyclerActi.this.umesg = ChatAppReyclerActi.this.editText.getText().toString();
                // sendmesg reads umesg when it builds its JSON body, so umesg must be set before
                // the call, and the input box is cleared only afterwards.
                ChatAppReyclerActi.this.sendmesg();
                ChatAppReyclerActi.this.editText.setText("");
                // The sent text is not in the list yet, so this scrolls to the latest polled
                // message.
                ChatAppReyclerActi.this.mLayoutManager.scrollToPosition(ChatAppReyclerActi.this.chatMessages.size() - 1);
            }
        });
        this.editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the input jumps to the newest message without any network call.
                ChatAppReyclerActi.this.mLayoutManager.scrollToPosition(ChatAppReyclerActi.this.chatMessages.size() - 1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Poll the server for new messages every `delay` ms while visible, skipping a poll while
        // the one before is unanswered.
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // The runnable reposts itself even when it skips a poll, so the cycle keeps going:
                // with delay 3000 and a reply that takes 5 s, the 3 s tick skips and the 6 s tick
                // polls.
                if (!ChatAppReyclerActi.this.polling) {
                    ChatAppReyclerActi.this.receivemesg();
                }
                ChatAppReyclerActi.this.h.postDelayed(ChatAppReyclerActi.this.runnable, ChatAppReyclerActi.this.delay);
            }
        };
        // Each resume makes a new runnable; onPause removes the current one, so resume and pause
        // pairs never stack cycles.
        this.h.postDelayed(this.runnable, this.delay);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the timed polls while the activity is hidden; a request already queued still
        // completes and still updates the list.
        this.h.removeCallbacks(this.runnable);
        super.onPause();
    }

    /**
     * Asks a camera app to write its photo to one fixed file in the public DCIM directory, so each
     * capture overwrites the one before.
     */
    public void TakePic(View view) {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        this.output = new File(dir, "CameraContentDemo.jpg");
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.output));
        startActivityForResult(i, CONTENT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whether a photo arrived is judged by decoding output, not by resultCode.
        if (requestCode == CONTENT_REQUEST) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(this.output));
            // A missing or undecodable file yields null, so nothing is sent.
            if (bitmap == null) {
                return;
            }
            // Re-encodes the photo as JPEG at quality 40 on a 0 to 100 scale; the bytes collected
            // in baos are what get uploaded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
            this.imageBytes = baos.toByteArray();
            // The upload reads imageBytes when Volley builds the body, so the field has to be set
            // before this call.
            sendimagemessage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first entry, the storage read permission, decides the toast; a denied
                // camera or write permission shows nothing.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void sendimagemessage() {
        // Multipart POST to the CHAT endpoint; the reply is only logged.
        this.volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, URLHelper.CHAT, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String res = new String(response.data);
                ChatAppReyclerActi.this.utils.print("ProfileUpdateRes", "" + res);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // When there is no response body, only connection failures show a toast; a timeout
                // or any other error type shows nothing.
                if (response == null || response.data == null) {
                    if (error instanceof NoConnectionError) {
                        Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.oops_connect_your_internet), Toast.LENGTH_SHORT).show();
                    } else if (error instanceof NetworkError) {
                        Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.oops_connect_your_internet), Toast.LENGTH_SHORT).show();
                    } else if (error instanceof TimeoutError) {
                    }
                } else {
                    try {
                        // The body must parse as JSON before any status is checked; a non-JSON
                        // body, such as an HTML 503 page, lands in the outer catch and shows
                        // something_went_wrong instead of server_down.
                        JSONObject errorObj = new JSONObject(new String(response.data));
                        if (response.getClass().equals(TimeoutError.class)) {
                            Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), "Time out error", Toast.LENGTH_SHORT).show();
                        } else {
                            switch (response.statusCode) {
                                case 400:
                                case 405:
                                case 500:
                                    try {
                                        // optString returns an empty string when message is
                                        // absent, so this toast can be blank.
                                        Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), errorObj.optString("message"), Toast.LENGTH_SHORT).show();
                                        break;
                                    } catch (Exception e) {
                                        Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                // A 401 is handled silently.
                                case 401:
                                    break;
                                case 422:
                                    // For 422, a toast appears only when trimMessage gives back
                                    // an empty or no message. Any other result shows nothing.
                                    String json = XuberApplication.trimMessage(new String(response.data));
                                    if ("".equals(json) || json == null) {
                                        Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                    break;
                                case 503:
                                    Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.server_down), Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    } catch (Exception e2) {
                        Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Text fields sent beside the image part: the request id, an empty comment and
                // is_image set to 1.
                params.put("request_id", "" + ChatAppReyclerActi.this.providerrequestID);
                params.put("comment", "");
                params.put("is_image", "1");
                return params;
            }

            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() throws AuthFailureError {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                // The photo goes as part image, with file name userImage.jpg and type image/jpeg.
                params.put("image", new VolleyMultipartRequest.DataPart("userImage.jpg", ChatAppReyclerActi.this.imageBytes, "image/jpeg"));
                return params;
            }
        };
        // With this policy Volley retries the upload at most once.
        this.volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        XuberApplication.getInstance().addToRequestQueue(this.volleyMultipartRequest);
    }

    /**
     * Posts the text in umesg as JSON with the request id and the saved token; the reply is only
     * logged, and the list is left unchanged here.
     */
    public void sendmesg() {
        JSONObject object = new JSONObject();
        try {
            object.put("request_id", "" + this.providerrequestID);
            object.put("comment", "" + this.umesg);
            SharedHelper.getKey(this, "id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URLHelper.CHAT, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ChatAppReyclerActi.this.utils.print("SubmitRequestResponse", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // Unlike the image upload, every error without a body, a timeout included, shows
                // something_went_wrong.
                if (response == null || response.data == null) {
                    Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // As in the upload handler, a non-JSON body skips the status switch and
                        // shows something_went_wrong.
                        JSONObject errorObj = new JSONObject(new String(response.data));
                        switch (response.statusCode) {
                            case 400:
                            case 405:
                            case 500:
                                try {
                                    Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), errorObj.optString("message"), Toast.LENGTH_SHORT).show();
                                    break;
                                } catch (Exception e2) {
                                    Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            case 401:
                                break;
                            case 422:
                                String json = XuberApplication.trimMessage(new String(response.data));
                                // Same 422 rule as the image upload: a toast appears only for an
                                // empty or no message.
                                if ("".equals(json) || json == null) {
                                    Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), R.string.please_try_again, Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                break;
                            case 503:
                                Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), R.string.server_down, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (Exception e3) {
                        Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                // Authorization is token_type and access_token from SharedHelper joined by one
                // space, and is built when Volley asks for headers, so a token saved later is
                // picked up.
                headers.put("Authorization", SharedHelper.getKey(ChatAppReyclerActi.this.getApplicationContext(), "token_type") + " " + SharedHelper.getKey(ChatAppReyclerActi.this.getApplicationContext(), "access_token"));
                return headers;
            }
        };
        XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Posts request_id and lastmessagtime to GETMESSAGE and sets polling until either listener
     * clears it; on success it appends every returned message.
     */
    public void receivemesg() {
        JSONObject object = new JSONObject();
        try {
            object.put("request_id", "" + this.providerrequestID);
            // lastmessagtime is copied into the body now, so a reply that arrives while this
            // request is in flight does not change what it asks for.
            object.put("last_message_time", this.lastmessagtime);
            SharedHelper.getKey(getApplicationContext(), "request_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URLHelper.GETMESSAGE, object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Cleared first so that a parsing failure below cannot leave polls blocked.
                ChatAppReyclerActi.this.polling = false;
                ChatAppReyclerActi.this.utils.print("SubmitRequestResponse", response.toString());
                try {
                    JSONObject responseObject = new JSONObject(String.valueOf(response));
                    try {
                        JSONArray jsonArray = responseObject.getJSONArray("data");
                        // Each element needs id, is_image, message, type and created_at; getString
                        // throws on a missing key, which ends the loop with earlier messages kept
                        // and lastmessagtime unchanged.
                        for (int b = 0; b < jsonArray.length(); b++) {
                            JSONObject messageObject = jsonArray.getJSONObject(b);
                            ChatAppReyclerActi.this.userid = messageObject.getString("id");
                            ChatAppReyclerActi.this.is_image = messageObject.getString("is_image");
                            ChatAppReyclerActi.this.messagess = messageObject.getString("message");
                            ChatAppReyclerActi.this.isMine = messageObject.getString("type");
                            ChatAppReyclerActi.this.time = messageObject.getString("created_at");
                            // type is passed to Movie as isMine and is_image as its image flag;
                            // how they are drawn is decided by Movie and the adapter.
                            ChatAppReyclerActi.this.chatMessage = new Movie(ChatAppReyclerActi.this.messagess, ChatAppReyclerActi.this.isMine, ChatAppReyclerActi.this.is_image);
                            ChatAppReyclerActi.this.chatMessages.add(ChatAppReyclerActi.this.chatMessage);
                            ChatAppReyclerActi.this.chatMessage.loadImage(ChatAppReyclerActi.this.mAdapter);
                            // The list is notified and scrolled once per message, so a reply of 5
                            // messages redraws 5 times and ends on the last one.
                            ChatAppReyclerActi.this.mAdapter.notifyDataSetChanged();
                            ChatAppReyclerActi.this.mLayoutManager.scrollToPosition(ChatAppReyclerActi.this.chatMessages.size() - 1);
                        }
                        // On an empty data array the loop adds nothing and index -1 throws
                        // JSONException, which is caught below, so lastmessagtime keeps its old
                        // value.
                        JSONObject lastMessage = jsonArray.getJSONObject(jsonArray.length() - 1);
                        // Takes created_at from the last array element, not the largest value in
                        // the reply.
                        ChatAppReyclerActi.this.lastmessagtime = lastMessage.getString("created_at");
                        SharedPreferences pref = ChatAppReyclerActi.this.getApplicationContext().getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // The value is also stored in preferences under lastdate, which this class
                        // never reads back.
                        editor.putString("lastdate", ChatAppReyclerActi.this.lastmessagtime);
                        editor.apply();
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Also cleared on every error, so the next tick can poll again.
                ChatAppReyclerActi.this.polling = false;
                NetworkResponse response = error.networkResponse;
                // Every error without a body, a timeout included, shows something_went_wrong, so
                // with a 3 s interval a lasting outage repeats the toast on each failing poll.
                if (response == null || response.data == null) {
                    Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject errorObj = new JSONObject(new String(response.data));
                        switch (response.statusCode) {
                            case 400:
                            case 405:
                            case 500:
                                try {
                                    Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), errorObj.optString("message"), Toast.LENGTH_SHORT).show();
                                    break;
                                } catch (Exception e2) {
                                    Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            case 401:
                                break;
                            case 422:
                                String json = XuberApplication.trimMessage(new String(response.data));
                                if ("".equals(json) || json == null) {
                                    Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                break;
                            case 503:
                                Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.server_down), Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (Exception e3) {
                        Toast.makeText(ChatAppReyclerActi.this.getApplicationContext(), ChatAppReyclerActi.this.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", SharedHelper.getKey(ChatAppReyclerActi.this.getApplicationContext(), "token_type") + " " + SharedHelper.getKey(ChatAppReyclerActi.this.getApplicationContext(), "access_token"));
                return headers;
            }
        };
        // Set just before the request is queued; Volley delivers both listeners on the main
        // thread, where the runnable also reads this flag, so no locking is needed.
        this.polling = true;
        XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private RecyclerView getView() {
        return null;
    }

    /**
     * Loads a bitmap from a URL off the main thread and puts it into the ImageView it was given.
     */
    public class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImage(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used.
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // try-with-resources closes the stream; any failure, whether a bad URL or a network
            // error, leaves mIcon11 null.
            try (InputStream in = new URL(urldisplay).openStream()) {
                // decodeStream returns null for data it cannot decode.
                mIcon11 = BitmapFactory.decodeStream(in);
                return mIcon11;
            } catch (Exception e) {
                Log.d("Error", e.getStackTrace().toString());
                return mIcon11;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null result clears the ImageView's image.
            this.bmImage.setImageBitmap(result);
        }
    }
}
