package su.selritix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import su.selritix.app.activity.MainActivity;

/**
 * Runs the app the way a user does, against a MockWebServer that answers each question request
 * only when the test hands it an answer, and every other request with a picture. Item titles end
 * in their card's number, so "q3-2" is the second card of the third answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class QuizTest {
    protected final MockWebServer server = new MockWebServer();
    /**
     * Written from MockWebServer's threads and read by the test thread, so these lists are
     * copy-on-write.
     */
    protected final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    protected final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * Each answer goes to one question request, in the order the test supplies them.
     */
    private final BlockingQueue<MockResponse> answers = new LinkedBlockingQueue<>();
    /**
     * volatile because the test thread sets it and the dispatcher thread reads it.
     */
    private volatile boolean closed;
    /**
     * Numbers the answers from 1, so the first one's titles are q1-1 to q1-4.
     */
    private int answered;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // The path is relative, so tests must run from the project root.
        final byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/level1.png"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                paths.add(request.getPath());
                // Only question requests are POSTs; image and page requests all get the picture.
                if (!request.getMethod().equals("POST")) {
                    return new MockResponse().setBody(new Buffer().write(image));
                }
                try {
                    requests.add(new JSONObject(request.getBody().readUtf8()));
                } catch (Exception e) {
                    // A body that isn't JSON fails the dispatch at once instead of waiting for an
                    // answer.
                    throw new AssertionError(e);
                }
                // The app's client gives up on a request after 10 s; stop waiting before then, so no
                // answer goes to a request that is already given up.
                long end = System.currentTimeMillis() + 9000;
                // closed ends the wait at teardown, so shutdown doesn't block on a waiting
                // request.
                while (!closed && System.currentTimeMillis() < end) {
                    MockResponse answer = answers.poll(100, TimeUnit.MILLISECONDS);
                    if (answer != null) {
                        return answer;
                    }
                }
                // 503 means no answer came in time, or the test has ended.
                return new MockResponse().setResponseCode(503);
            }
        });
        server.start();
        // API_URL is static and read when a request is made; it is set before the activity is
        // built so every request comes here.
        Static.API_URL = server.url("/").toString();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() throws Exception {
        // The app is torn down first; closed then releases any dispatch still waiting before
        // shutdown.
        controller.pause().stop().destroy();
        closed = true;
        server.shutdown();
    }

    /** Answers the next question request with four items at the given level. */
    protected void answer(int level) throws Exception {
        answered++;
        JSONArray items = new JSONArray();
        for (int i = 1; i <= 4; i++) {
            items.put(new JSONObject().put("title", "q" + answered + "-" + i)
                    .put("image", server.url("/image/" + answered + "/" + i).toString())
                    .put("url", server.url("/page/" + answered + "/" + i).toString()));
        }
        // The level sent back is the argument, not the level requested.
        answers.add(new MockResponse().setBody(new JSONObject().put("items", items).put("level", level).toString()));
    }

    protected void answerRaw(String body) {
        answers.add(new MockResponse().setBody(body));
    }

    /** Taps Start on the instructions card and lets the card slide away. */
    protected void tapStart() {
        activity.findViewById(R.id.start).performClick();
        // 1100 ms of app time covers the card's slide away.
        idle(1100);
    }

    /** Lets the main thread run for the given time of the app's clock. */
    protected void idle(long millis) {
        // Advances the paused main looper by app time only; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread, in real time too, until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // Ten seconds of real time, since network replies arrive on other threads in real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle(100);
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives those threads time to deliver before the next idle.
            Thread.sleep(20);
        }
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected int color(View view) {
        // The level circle and the rank are drawn with a GradientDrawable background.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    /** The drawable resource that an image view shows. */
    protected int image(int id) {
        // Robolectric's shadow keeps the resource id the drawable was created from.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    protected ShadowConnectivityManager network() {
        return shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    protected String question() {
        return text(R.id.question);
    }

    /** Waits for a question to show, then touches its right card or a wrong one. */
    protected void touch(boolean right) throws Exception {
        waitUntil(() -> question().startsWith("q") && view(R.id.answer1).getVisibility() == View.VISIBLE);
        String title = question();
        // The last character of the title names the right card: q2-3 means card 3.
        int pos = Integer.parseInt(title.substring(title.length() - 1));
        // A wrong touch picks the next card, and card 4 wraps to 1.
        int card = right ? pos : pos % 4 + 1;
        View view = view(new int[]{R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4}[card - 1]);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // Afterwards the question text is cleared, so the next waitUntil can't match the old
        // title.
        idle(1200);
        ((TextView) view(R.id.question)).setText("");
    }
}
