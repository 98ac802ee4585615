/*
 * Drives ChatAppReyclerActi end to end under Robolectric. Before each test it stores the
 * preferences the screen reads and starts a JDK HttpServer on URLHelper's port. That server
 * records every request and passes it on to a swappable handler, ChatServer by default. Each test
 * opens the screen from the launch intent and checks the rows, toasts and recorded requests.
 * Swapping the handler lets a test delay, fail or replace answers partway through. Because the
 * helpers idle the main looper by hand, background network work runs in real time, while pollOnce
 * advances the looper's clock 3 seconds to fire the next poll.
 */
package com.drabenia.driver.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabenia.driver.Helper.SharedHelper;
import com.drabenia.driver.Helper.URLHelper;
import com.drabenia.driver.Helper.XuberApplication;
import com.drabenia.driver.R;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubs.ChatServer;

/**
 * Runs the chat screen as Robolectric launches it, against the stand-in chat server on
 * URLHelper's port (or, for the error cases, against answers of the test's own). Pictures are
 * decoded and drawn for real (NATIVE graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatAppReyclerActiTest {
    /**
     * Only the paths are kept because requests are matched on getPath, whatever host the URL
     * names.
     */
    private static final String CHAT = URI.create(URLHelper.CHAT).getPath();
    private static final String GETMESSAGE = URI.create(URLHelper.GETMESSAGE).getPath();

    /** A request that reached the server. */
    private record Received(String path, Headers headers, String body) {
    }

    /**
     * Written on the server's thread and read on the test thread, hence a copy-on-write list.
     */
    private final List<Received> received = new CopyOnWriteArrayList<>();
    /**
     * Volatile because tests replace it from the test thread while the server thread reads it for
     * each request. A new ChatServer per test means no messages carry over between tests.
     */
    private volatile HttpHandler handler = new ChatServer();
    private HttpServer server;
    private ActivityController<ChatAppReyclerActi> controller;
    private ChatAppReyclerActi activity;

    @Before
    public void startServerAndStoreWhatTheRestOfTheAppWrites() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Request 7 and the name Anna are what the screen shows and sends, so posts for request 7
        // are listed and those for request 8 are not.
        app.getSharedPreferences("MyPrefs", 0).edit().putString("requestID", "7").putString("namekey", "Anna").commit();
        // Yields the Authorization value "Bearer abc123" that the send test checks.
        app.getSharedPreferences(SharedHelper.PREFERENCES, 0).edit().putString("token_type", "Bearer").putString("access_token", "abc123").commit();
        // Bound to URLHelper.BASE's port so the app's fixed URLs reach this server. Creation fails
        // if something else, such as ChatServer's own main, already holds the port.
        this.server = HttpServer.create(new InetSocketAddress("localhost", URI.create(URLHelper.BASE).getPort()), 0);
        this.server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The body is read once here for the record, then put back as a fresh stream so the
            // handler can read it again. A null output keeps the exchange's own response stream.
            exchange.setStreams(new ByteArrayInputStream(body), null);
            // ISO-8859-1 maps each byte to one char, so multipart bodies carrying JPEG bytes can
            // still be searched with contains.
            this.received.add(new Received(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), new String(body, StandardCharsets.ISO_8859_1)));
            this.handler.handle(exchange);
        });
        this.server.start();
    }

    @After
    public void stopServer() {
        // A zero delay frees the port at once for the next test's server.
        this.server.stop(0);
    }

    private void open() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the launcher entry is this screen before building the activity from that
        // same intent.
        assertEquals(ChatAppReyclerActi.class.getName(), launch.getComponent().getClassName());
        this.controller = Robolectric.buildActivity(ChatAppReyclerActi.class, launch).setup();
        this.activity = this.controller.get();
    }

    /** Posts to the stand-in as another client would: the rider's app, say. */
    private static void post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request, and requiring 200 makes a failed seed stop the test
        // here.
        assertEquals(200, connection.getResponseCode());
    }

    /** Runs the main looper, without moving its clock, until the condition holds or time is up. */
    private static void idleUntil(BooleanSupplier condition, int milliseconds) throws InterruptedException {
        // Each round is 20 ms of real time, so 5000 ms allows up to 250 rounds. idle runs only
        // tasks already due, so the poll timer does not fire here.
        for (int i = 0; i < milliseconds / 20 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        idleUntil(condition, 5000);
        // Checked again after the loop, since the loop also ends when time runs out.
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper for a while, for what should not happen. */
    private static void settle() throws InterruptedException {
        // A condition that is never true runs all 25 rounds, about 500 ms, giving stray requests
        // or toasts time to show up.
        idleUntil(() -> false, 500);
    }

    /**
     * Sends the length up front, then closes the exchange so the client receives the complete
     * answer.
     */
    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void pollOnce() {
        // Moves the looper's clock forward 3000 ms and runs whatever falls due, which includes the
        // screen's next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    private long count(String path) {
        return this.received.stream().filter(request -> request.path().equals(path)).count();
    }

    private Received last(String path) {
        // Keeping the second of each pair leaves the newest request for the path, or null when
        // there is none.
        return this.received.stream().filter(request -> request.path().equals(path)).reduce((first, second) -> second).orElse(null);
    }

    /** The rows that the list shows, laid out as on screen. */
    private List<View> rows() {
        RecyclerView list = this.activity.findViewById(R.id.recycler_view);
        // Measured and laid out by hand at 480 by 4000 pixels so that the RecyclerView creates its
        // child rows; that height fits the few rows these tests add.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View row : rows()) {
            texts.add(((TextView) row.findViewById(R.id.message_text)).getText().toString());
        }
        return texts;
    }

    /** The picture that the view shows, or null. */
    private static Bitmap picture(ImageView view) {
        // Null for an empty view, for a drawable that is not a BitmapDrawable, and for a
        // BitmapDrawable holding no bitmap.
        return view.getDrawable() instanceof BitmapDrawable drawable ? drawable.getBitmap() : null;
    }

    /** Whether row i's message stands right of the list's middle. */
    private boolean onTheRight(int i) {
        View row = rows().get(i);
        // Text rows show message_text and picture rows show message_image, matching the adapter's
        // visibility switch.
        View shown = row.findViewById(R.id.message_text).getVisibility() == View.VISIBLE ? row.findViewById(R.id.message_text) : row.findViewById(R.id.message_image);
        // Compares the view's centre, (left+right)/2, with half the row width without dividing.
        // For example, a view from 300 to 460 in a row 480 wide sums to 760, which is more than
        // 480, so it is on the right.
        return shown.getLeft() + shown.getRight() > row.getWidth();
    }

    @Test
    public void opensFromTheLauncherWithTheRidersNameAndTheMessagesHeld() throws Exception {
        // Seeded before opening so that the first fetch returns both request-7 messages.
        // ChatServer stores the second one, which has no type, as "provider".
        post(URLHelper.CHAT, "{\"request_id\":\"7\",\"comment\":\"Where are you?\",\"type\":\"user\"}");
        post(URLHelper.CHAT, "{\"request_id\":\"7\",\"comment\":\"At the gate \\\"B\\\"\"}");
        post(URLHelper.CHAT, "{\"request_id\":\"8\",\"comment\":\"Another ride\"}");
        open();
        assertEquals(XuberApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals("Anna", ((TextView) this.activity.findViewById(R.id.drivername)).getText().toString());
        waitUntil(() -> texts().size() == 2);
        assertEquals(List.of("Where are you?", "At the gate \"B\""), texts());
        // The rider's message sits on the left and the driver's own on the right.
        assertFalse(onTheRight(0));
        assertTrue(onTheRight(1));
    }

    @Test
    public void pollsEveryThreeSecondsForNewerMessagesOnlyWhileShown() throws Exception {
        // A single rider message, so the first fetch lists exactly one row.
        post(URLHelper.CHAT, "{\"request_id\":\"7\",\"comment\":\"Hello\",\"type\":\"user\"}");
        open();
        waitUntil(() -> texts().size() == 1);
        post(URLHelper.CHAT, "{\"request_id\":\"7\",\"comment\":\"I am outside\",\"type\":\"user\"}");
        // A message posted after opening appears only when the next poll runs.
        pollOnce();
        waitUntil(() -> texts().size() == 2);
        pollOnce();
        // Three fetches so far: the one made on opening and the two polls.
        waitUntil(() -> count(GETMESSAGE) == 3);
        settle();
        assertEquals(List.of("Hello", "I am outside"), texts());
        String lastdate = this.activity.getSharedPreferences("MyPrefs", 0).getString("lastdate", null);
        // The poll sends its stored lastdate as last_message_time, and ChatServer returns only
        // messages created after it.
        assertTrue(last(GETMESSAGE).body().contains("\"last_message_time\":\"" + lastdate + "\""));

        // A poll still unanswered when the next is due: the next is skipped, nothing listed twice.
        post(URLHelper.CHAT, "{\"request_id\":\"7\",\"comment\":\"Coming\",\"type\":\"user\"}");
        // The latch holds every request until it is released, which keeps the fourth poll
        // unanswered.
        CountDownLatch slow = new CountDownLatch(1);
        HttpHandler chat = this.handler;
        this.handler = exchange -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            chat.handle(exchange);
        };
        pollOnce();
        waitUntil(() -> count(GETMESSAGE) == 4);
        pollOnce();
        settle();
        // Releasing the held request lets its single answer add "Coming", and settle then gives
        // any duplicate time to appear.
        slow.countDown();
        waitUntil(() -> texts().size() == 3);
        settle();
        assertEquals(List.of("Hello", "I am outside", "Coming"), texts());

        // Once the screen is paused, no fetch may go out, even after two poll periods have passed.
        this.controller.pause();
        long before = count(GETMESSAGE);
        pollOnce();
        pollOnce();
        settle();
        assertEquals(before, count(GETMESSAGE));
    }

    @Test
    public void sendsTypedTextWithTheTokenAndShowsItOnTheNextPoll() throws Exception {
        open();
        EditText field = this.activity.findViewById(R.id.msg_type);
        // Text made only of spaces is refused with a toast, and the count of 1 below shows no
        // request was sent for it.
        field.setText("   ");
        this.activity.findViewById(R.id.btn_chat_send).performClick();
        assertEquals("Please input some text...", ShadowToast.getTextOfLatestToast());

        field.setText("On my way");
        this.activity.findViewById(R.id.btn_chat_send).performClick();
        // The field is cleared as soon as the text is sent, before any answer comes back.
        assertEquals("", field.getText().toString());
        waitUntil(() -> count(CHAT) == 1);
        Received sent = last(CHAT);
        assertEquals("XMLHttpRequest", sent.headers().getFirst("X-Requested-With"));
        assertEquals("Bearer abc123", sent.headers().getFirst("Authorization"));
        // The body carries the stored request id and the typed text as JSON string fields.
        assertTrue(sent.body().contains("\"request_id\":\"7\"") && sent.body().contains("\"comment\":\"On my way\""));
        // Sending does not add a row itself; the message shows up on the next poll, on the right
        // as the driver's own.
        pollOnce();
        waitUntil(() -> texts().equals(List.of("On my way")));
        assertTrue(onTheRight(0));
    }

    /**
     * Stands in for the device's media provider, which Android asks to scan the file: URI that an
     * app targeting 23 hands the camera; it answers with the same URI.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers every call with a file: URI for the given path and ignores method and extras.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Taps the camera button and answers as the camera app, with a 40x30 photo unless cancelled. */
    private void takePhoto(boolean taken) throws Exception {
        // Registered under MediaStore's authority so that Android's scan call resolves under
        // Robolectric.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        this.activity.findViewById(R.id.btn_camera).performClick();
        Intent capture = shadowOf(this.activity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        // The test writes the photo itself at the path the activity's "output" extra names, acting
        // as the camera app would.
        File photo = new File(((Uri) capture.getParcelableExtra("output")).getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CameraContentDemo.jpg"), photo);
        if (taken) {
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The result carries no data Intent, so anything uploaded must come from that file.
        shadowOf(this.activity).receiveResult(capture, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    @Test
    public void uploadsATakenPhotoAndShowsItAsAPicture() throws Exception {
        open();
        takePhoto(true);
        waitUntil(() -> count(CHAT) == 1);
        Received upload = last(CHAT);
        assertTrue(upload.headers().getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
        // Text parts for request_id 7, an empty comment and is_image 1, plus the JPEG as the file
        // part named "image".
        assertTrue(upload.body().contains("name=\"request_id\"\r\n\r\n7\r\n") && upload.body().contains("name=\"comment\"\r\n\r\n\r\n")
                && upload.body().contains("name=\"is_image\"\r\n\r\n1\r\n") && upload.body().contains("name=\"image\"; filename=\"userImage.jpg\"\r\nContent-Type: image/jpeg"));
        pollOnce();
        // ChatServer stores the upload and lists a URL ending in /pictures/0 as the message, and
        // the row shows the picture once its download finishes.
        waitUntil(() -> rows().size() == 1 && picture(rows().get(0).findViewById(R.id.message_image)) != null);
        Bitmap shown = picture(rows().get(0).findViewById(R.id.message_image));
        // A 40 by 30 result matches what takePhoto wrote, so the upload came back as a decodable
        // picture of the same size.
        assertEquals(List.of(40, 30), List.of(shown.getWidth(), shown.getHeight()));
        assertTrue(onTheRight(0));
    }

    @Test
    public void sendsNothingWhenTheCaptureIsCancelled() throws Exception {
        open();
        takePhoto(false);
        settle();
        // Cancelling the capture sends no request at all.
        assertEquals(0, count(CHAT));
    }

    /**
     * Checks the toasts of the error listener of the request to path that trigger sends: for each
     * status that the server answers (or none, when nothing listens), the toast shown, if any.
     */
    private void assertErrorToasts(String path, ThrowingRunnable trigger, int noAnswer) throws Throwable {
        HttpHandler chat = this.handler;
        // Each row holds a status, a body and the expected toast. 400 shows the body's message,
        // 401 shows none, 422 and 404 show the retry text, 503 shows server down, and 500 with a
        // non-JSON body shows the generic text. Status 0 means no server at all; it runs last
        // because nothing restarts the server.
        Object[][] cases = {{400, "{\"message\":\"Bad comment\"}", "Bad comment"}, {401, "{}", null},
                {422, "{}", this.activity.getString(R.string.please_try_again)}, {503, "{}", this.activity.getString(R.string.server_down)},
                {404, "{}", this.activity.getString(R.string.please_try_again)}, {500, "Oops", this.activity.getString(R.string.something_went_wrong)},
                {0, "", this.activity.getString(noAnswer)}};
        for (Object[] answer : cases) {
            this.handler = exchange -> {
                // Only the path under test fails; other requests, such as polls made during a
                // send, still reach the chat handler.
                if (exchange.getRequestURI().getPath().equals(path)) {
                    respond(exchange, (int) answer[0], ((String) answer[1]).getBytes(StandardCharsets.UTF_8));
                } else {
                    chat.handle(exchange);
                }
            };
            if (answer[0].equals(0)) {
                this.server.stop(0);
            }
            // Clearing the toasts first means the latest toast belongs to this case, and null
            // matches the 401 row.
            ShadowToast.reset();
            long before = count(path);
            trigger.run();
            // Waits for the request to be recorded, skipping the wait when no server listens, then
            // allows up to a second for a toast.
            idleUntil(() -> count(path) > before || answer[0].equals(0), 5000);
            idleUntil(() -> ShadowToast.shownToastCount() > 0, 1000);
            assertEquals("status " + answer[0], answer[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sendingTextToastsEachServerError() throws Throwable {
        open();
        assertErrorToasts(CHAT, () -> {
            ((EditText) this.activity.findViewById(R.id.msg_type)).setText("Hi");
            this.activity.findViewById(R.id.btn_chat_send).performClick();
        }, R.string.something_went_wrong);
    }

    @Test
    public void pollingToastsEachServerError() throws Throwable {
        open();
        // The poll is fired by advancing the clock, so its errors come through the polling
        // request's own listener.
        assertErrorToasts(GETMESSAGE, ChatAppReyclerActiTest::pollOnce, R.string.something_went_wrong);
    }

    @Test
    public void uploadingAPhotoToastsEachServerError() throws Throwable {
        open();
        // With no server, a failed upload shows the internet message rather than the generic one
        // used for text and polling.
        assertErrorToasts(CHAT, () -> takePhoto(true), R.string.oops_connect_your_internet);
    }

    @Test
    public void tellsWhenReadingStorageIsRefused() {
        open();
        // All three permissions are requested together when the screen opens.
        assertEquals(List.of("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"),
                List.of(shadowOf(this.activity).getLastRequestedPermission().requestedPermissions));
        String[] read = {"android.permission.READ_EXTERNAL_STORAGE"};
        ShadowToast.reset();
        // With request code 1, a grant shows no toast, while a denial or an empty result both show
        // the refusal text.
        this.activity.onRequestPermissionsResult(1, read, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getTextOfLatestToast());
        this.activity.onRequestPermissionsResult(1, read, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied to read your External storage", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        this.activity.onRequestPermissionsResult(1, read, new int[0]);
        assertEquals("Permission denied to read your External storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadImagePutsTheFetchedPictureIntoTheView() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        open();
        // Replaces the chat handler entirely: only /picture.png is found, and every other path
        // gets 404.
        this.handler = exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/picture.png");
            respond(exchange, found ? 200 : 404, found ? png.toByteArray() : "{}".getBytes(StandardCharsets.UTF_8));
        };
        ImageView found = new ImageView(this.activity);
        ImageView missing = new ImageView(this.activity);
        // DownloadImage is an inner class, so it is created on this activity instance.
        this.activity.new DownloadImage(found).execute(URLHelper.BASE + "picture.png");
        this.activity.new DownloadImage(missing).execute(URLHelper.BASE + "missing.png");
        // Both views end up with a drawable, the failed one included, though the failed one holds
        // no bitmap.
        waitUntil(() -> found.getDrawable() != null && missing.getDrawable() != null);
        assertEquals(20, picture(found).getWidth());
        assertNull(picture(missing));
    }
}
