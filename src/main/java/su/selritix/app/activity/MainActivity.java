/*
 * Builds the level table on every creation, including recreation. The instructions screen is added
 * as a MainFragment only on a fresh start. After a recreation the fragment manager restores the
 * fragment it already holds, so adding another would put a second one in content_frame.
 */
package su.selritix.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.util.ArrayList;

import su.selritix.app.R;
import su.selritix.app.fragments.MainFragment;
import su.selritix.app.items.Level;

public class MainActivity extends AppCompatActivity {

    // Ordered by rising max score; the last level has no bound, so the game never runs past it.
    public ArrayList<Level> levels;
    private int currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        levels = new ArrayList<>();
        // With bounds of 10, 50 and 150, a score of 30 falls in the second level. That is the rank
        // the instructions test expects for a best score of 30.
        levels.add(new Level(R.string.level1, R.color.level1, 10, 10, R.drawable.level1));
        levels.add(new Level(R.string.level2, R.color.level2, 50, 20, R.drawable.level2));
        levels.add(new Level(R.string.level3, R.color.level3, 150, 30, R.drawable.level3));
        levels.add(new Level(R.string.level4, R.color.level4, Integer.MAX_VALUE, 40, R.drawable.level4));

        if (savedInstanceState == null) {
            MainFragment fragment = new MainFragment();
            Bundle bundle = new Bundle();
            // The view id under fragment_id picks which screen the fragment shows.
            bundle.putInt("fragment_id", R.id.fragment_instructions);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }

    public void saveCurrentFragment(int id) {
        currentFragment = id;
    }

    // The up arrow of both screens goes back, as the back key does.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
