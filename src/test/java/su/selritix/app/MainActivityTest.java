/*
 * Builds MainActivity through its whole start lifecycle, taps nothing and checks only the first
 * screen. That screen is the instructions card with its Start button, both visible.
 */
package su.selritix.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import su.selritix.app.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheInstructionsScreenWithItsStartButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.card).getVisibility());
        Button start = activity.findViewById(R.id.start);
        assertEquals("Start", start.getText().toString());
        assertEquals(View.VISIBLE, start.getVisibility());
    }
}
