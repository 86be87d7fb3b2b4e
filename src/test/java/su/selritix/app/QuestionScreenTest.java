/*
 * Plays the question screen through QuizTest. Each answer(level) queues one server reply of four
 * items, numbered so that the nth reply's titles start with qn-. touch picks the right card, or a
 * wrong one, from the digit that ends the question. Reply numbers count every answer queued so
 * far, which is why later waits look for q4- or q6-.
 */
package su.selritix.app;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.NetworkInfo;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class QuestionScreenTest extends QuizTest {

    @Test
    public void startShowsTheRightTitleOverFourImagesAndSavesTheItems() throws Exception {
        tapStart();
        answer(1);
        // Waiting on the four image paths makes sure every card's picture was requested before the
        // checks.
        waitUntil(() -> question().startsWith("q1-")
                && paths.containsAll(Arrays.asList("/image/1/1", "/image/1/2", "/image/1/3", "/image/1/4")));
        assertEquals(1, requests.get(0).getInt("lvl"));
        assertEquals(4, requests.get(0).getInt("count"));

        Cursor cursor = new DBOpen(activity).getReadableDatabase()
                .rawQuery("SELECT title, image, url FROM items ORDER BY id", null);
        // One question stores its four items. The last row is the fourth card, with full addresses
        // on the mock server.
        assertEquals(4, cursor.getCount());
        cursor.moveToLast();
        assertEquals("q1-4", cursor.getString(0));
        assertEquals(server.url("/image/1/4").toString(), cursor.getString(1));
        assertEquals(server.url("/page/1/4").toString(), cursor.getString(2));
        cursor.close();
    }

    @Test
    public void rightAnswersScoreAndMoveUpALevelAndAWrongOneTakesALife() throws Exception {
        tapStart();
        answer(1);
        touch(true);
        assertEquals("10", text(R.id.score));
        // The best score is stored at once, on the right answer, not only at game over.
        assertEquals(10, activity.getSharedPreferences("general_settings", 0).getInt("best_score", -1));

        answer(1);
        touch(true);
        assertEquals("20", text(R.id.score));
        assertEquals(20, activity.getSharedPreferences("general_settings", 0).getInt("best_score", -1));
        // A score of 20 passes level 1's bound of 10, so the circle takes level 2's colour.
        assertEquals(activity.getColor(R.color.level2), color(view(R.id.level_circle)));
        waitUntil(() -> requests.get(requests.size() - 1).getInt("lvl") == 2);

        answer(2);
        touch(false);
        assertEquals("20", text(R.id.score));
        // Lives are lost from the right: live3 empties first while live2 stays full.
        assertEquals(R.drawable.ic_favorite_border_red_24dp, image(R.id.live3));
        assertEquals(R.drawable.ic_favorite_red_24dp, image(R.id.live2));
        answer(2);
        // Four replies have been queued so far, so q4- shows that a new question still comes after
        // a wrong answer with lives left.
        waitUntil(() -> question().startsWith("q4-"));
    }

    // Scores 20, reaching level 2, then gives three wrong answers.
    private void playUntilGameOver() throws Exception {
        tapStart();
        answer(1);
        touch(true);
        answer(1);
        touch(true);
        for (int i = 0; i < 3; i++) {
            answer(2);
            touch(false);
        }
        waitUntil(() -> view(R.id.game_over_card).getVisibility() == View.VISIBLE);
        // Gives the app 2.1 s of its own clock, so delayed work after the card appears runs before
        // anything is read.
        idle(2100);
    }

    @Test
    public void theThirdWrongAnswerShowsTheScoreAndTheLevelsRank() throws Exception {
        playUntilGameOver();
        assertEquals("20", text(R.id.game_over_score));
        assertEquals(View.VISIBLE, view(R.id.rank).getVisibility());
        assertEquals(activity.getString(R.string.level2), text(R.id.rank));
        assertEquals(activity.getColor(R.color.level2), color(view(R.id.rank)));
        assertEquals(R.drawable.level2, image(R.id.rank_img));
        assertEquals(R.drawable.ic_favorite_border_red_24dp, image(R.id.live1));
    }

    @Test
    public void playAgainResetsScoreLivesAndLevelAndBringsANewQuestion() throws Exception {
        playUntilGameOver();
        // Searching inside the game-over card gets its own start button, not the one on the
        // instructions card, which is still in the view tree.
        view(R.id.game_over_card).findViewById(R.id.start).performClick();
        idle(1100);
        assertEquals(View.GONE, view(R.id.game_over_card).getVisibility());
        assertEquals("0", text(R.id.score));
        for (int live : new int[]{R.id.live1, R.id.live2, R.id.live3}) {
            assertEquals(R.drawable.ic_favorite_red_24dp, image(live));
        }
        assertEquals(activity.getColor(R.color.level1), color(view(R.id.level_circle)));
        waitUntil(() -> requests.get(requests.size() - 1).getInt("lvl") == 1);
        answer(1);
        // The first game used five replies (two right, three wrong), so the new game's reply is
        // the sixth.
        waitUntil(() -> question().startsWith("q6-"));
    }

    @Test
    public void withoutNetworkReloadTakesTheLoadersPlaceAndAsksAgain() throws Exception {
        NetworkInfo connected = activity.getSystemService(android.net.ConnectivityManager.class).getActiveNetworkInfo();
        network().setActiveNetworkInfo(null);
        tapStart();
        // With no active network, NetworkController calls onFailure at once and sends nothing. So
        // Reload shows without waiting, and the server has seen no request.
        assertEquals(View.GONE, view(R.id.loader).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.reload).getVisibility());
        assertEquals(0, requests.size());

        network().setActiveNetworkInfo(connected);
        view(R.id.reload).performClick();
        // Reload swaps back to the loader at once, before any reply arrives.
        assertEquals(View.VISIBLE, view(R.id.loader).getVisibility());
        assertEquals(View.GONE, view(R.id.reload).getVisibility());
        answer(1);
        waitUntil(() -> question().startsWith("q1-"));
    }

    @Test
    public void aDownloadThatFailsOffersReloadInsteadOfTheLoader() throws Exception {
        // With the server down, OkHttp fails the call on its own thread, so the test waits for
        // Reload to appear.
        server.shutdown();
        tapStart();
        waitUntil(() -> view(R.id.reload).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.loader).getVisibility());
    }

    @Test
    public void aBodyThatIsNotAQuestionShowsTheDownloadErrorAndReload() throws Exception {
        tapStart();
        answerRaw("<html>not a question</html>");
        String error = activity.getString(R.string.download_error);
        waitUntil(() -> {
            ArrayList<View> found = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, and isShown also
            // needs every ancestor to be visible.
            activity.getWindow().getDecorView().findViewsWithText(found, error, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty() && found.get(0).isShown();
        });
        assertEquals(View.VISIBLE, view(R.id.reload).getVisibility());
    }

    // A level-up leaves two questions of the old level buffered; both must go, or a lost network
    // never offers Reload, since questions still seem to be waiting.
    @Test
    public void aLevelUpDropsEveryBufferedQuestionOfTheOldLevel() throws Exception {
        tapStart();
        answer(1);
        touch(true);
        answer(1);
        touch(true);
        answer(1);
        answer(1);
        // Real time, not looper time, gives OkHttp's threads time to take the two level-1 replies
        // before the network is cut.
        Thread.sleep(500);
        network().setActiveNetworkInfo(null);
        waitUntil(() -> view(R.id.reload).getVisibility() == View.VISIBLE);
    }
}
