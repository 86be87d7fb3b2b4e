/*
 * Drives the instructions screen through the QuizTest helpers, with the app talking to a
 * MockWebServer. Settings that one MainActivity writes to general_settings are read by another
 * built later in the same test. That is how the popup and best-result checks show the state is
 * stored, not only displayed.
 */
package su.selritix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import su.selritix.app.activity.HistoryActivity;
import su.selritix.app.activity.MainActivity;

public class InstructionsScreenTest extends QuizTest {

    @Test
    public void thePopupShowsOnTheFirstStartOnlyUntilHidden() {
        assertEquals(View.VISIBLE, view(R.id.popup).getVisibility());
        view(R.id.hide).performClick();
        assertEquals(View.GONE, view(R.id.popup).getVisibility());

        // The popup's hidden state must outlive the first activity, so a fresh one is built to
        // check it.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, next.findViewById(R.id.popup).getVisibility());
    }

    @Test
    public void theBestResultShowsWithItsLevelAndRefreshesWhenTheGameIsLeft() throws Exception {
        assertEquals(View.GONE, view(R.id.best_result_container).getVisibility());
        // commit writes synchronously, so the stored 30 is in place before the next activity reads
        // it.
        activity.getSharedPreferences("general_settings", 0).edit().putInt("best_score", 30).commit();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, next.findViewById(R.id.best_result_container).getVisibility());
        assertEquals("30", ((TextView) next.findViewById(R.id.best_result_score)).getText().toString());
        // 30 lies above the first level's bound of 10 and within the second's 50, so the second
        // level's picture shows.
        assertEquals(R.drawable.level2, shadowOf(((ImageView) next.findViewById(R.id.best_result_img)).getDrawable()).getCreatedFromResId());

        // Clearing removes the stored 30. The score checked at the end can then come only from the
        // game played here: one right level-1 answer, worth 10.
        activity.getSharedPreferences("general_settings", 0).edit().clear().commit();
        tapStart();
        answer(1);
        touch(true);
        activity.onBackPressed();
        // Back leaves the game; 100 ms of looper time lets the instructions screen return and show
        // the new best score.
        idle(100);
        assertEquals(View.VISIBLE, view(R.id.best_result_container).getVisibility());
        assertEquals("10", text(R.id.best_result_score));
        assertEquals(R.drawable.level1, image(R.id.best_result_img));
    }

    @Test
    public void startOpensTheQuestionScreenAndBackOrUpReturns() {
        // Round 0 leaves by the back key and round 1 by the toolbar's up arrow, both on the same
        // activity. So the second round also checks that a return leaves Start working.
        for (int way = 0; way < 2; way++) {
            // The card slides away before the question screen opens over it.
            view(R.id.start).performClick();
            assertNotNull(view(R.id.card).getAnimation());
            assertEquals(null, view(R.id.question));
            idle(1100);
            assertTrue(view(R.id.question).isShown());
            assertEquals(View.GONE, view(R.id.card).getVisibility());
            assertEquals(View.GONE, view(R.id.history).getVisibility());
            if (way == 0) {
                activity.onBackPressed();
            } else {
                // The toolbar shares a parent with the question view. Its up arrow is reached as
                // an ImageButton child rather than by id.
                Toolbar toolbar = ((ViewGroup) view(R.id.question).getParent()).findViewById(R.id.toolbar);
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    if (toolbar.getChildAt(i) instanceof ImageButton) {
                        toolbar.getChildAt(i).performClick();
                    }
                }
            }
            idle(100);
            assertEquals(null, view(R.id.question));
            assertEquals(View.VISIBLE, view(R.id.card).getVisibility());
            assertEquals(View.VISIBLE, view(R.id.history).getVisibility());
        }
    }

    @Test
    public void historyListsTheShownItemsAndATapOpensItsPage() throws Exception {
        tapStart();
        answer(1);
        waitUntil(() -> question().startsWith("q1-"));
        view(R.id.history).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        ListView list = history.findViewById(R.id.list);
        // There are four rows, since the one question answered carried four items.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // q1-4 was stored last, so ordering by id descending puts it first.
        assertEquals("q1-4", ((TextView) row.findViewById(R.id.title)).getText().toString());
        ImageView image = row.findViewById(R.id.image);
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);

        list.performItemClick(row, 0, 0);
        Intent page = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.url("/page/1/4").toString(), page.getDataString());
    }
}
