/*
 * Drives the instructions screen on views the caller has already inflated: it sets up the toolbar,
 * wires the history button and a dismissible popup, shows the stored best score with its level
 * image, and runs the start transition. Pressing start slides the card up and the history icon to
 * the right. When the card animation ends, a question screen is added on the back stack. After
 * that screen is popped, the owner calls updateToolbar and showElements to restore this screen.
 */
package su.selritix.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import su.selritix.app.OnDestroy;
import su.selritix.app.R;
import su.selritix.app.activity.HistoryActivity;
import su.selritix.app.activity.MainActivity;
import su.selritix.app.items.Level;

public class InstructionsFragment implements OnDestroy {
    private final AppCompatActivity activity;
    private final SharedPreferences prefs;
    private final View rootView;
    /**
     * Card and history are kept as fields because the animation listeners hide them and
     * showElements later shows them again.
     */
    private final CardView card;
    private final ImageView history;

    public InstructionsFragment(final AppCompatActivity activity, final View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        activity.setSupportActionBar(rootView.findViewById(R.id.toolbar));
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // An empty title leaves only the up arrow visible in the bar.
            actionBar.setTitle("");
        }
        history = rootView.findViewById(R.id.history);
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, HistoryActivity.class);
                activity.startActivity(intent);
            }
        });
        // The popup shows while show_popup is unset or true. The hide button writes false with
        // apply, which persists it asynchronously, so later instances keep the popup hidden.
        prefs = activity.getSharedPreferences("general_settings", Context.MODE_PRIVATE);
        final RelativeLayout popup = rootView.findViewById(R.id.popup);
        if (prefs.getBoolean("show_popup", true)) {
            popup.setVisibility(View.VISIBLE);
        }
        rootView.findViewById(R.id.hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.setVisibility(View.GONE);
                prefs.edit().putBoolean("show_popup", false).apply();
            }
        });
        // This needs prefs, so it must run after prefs is assigned above.
        updateToolbar();

        // The display size in pixels is read once here, and both slide distances are fixed from
        // it.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int height = size.y;
        final int width = size.x;
        card = rootView.findViewById(R.id.card);

        AppCompatButton startButton = rootView.findViewById(R.id.start);
        // Moves the card up by the full display height, for example 1920 px on a 1080x1920
        // display. The anticipate interpolator first pulls it back slightly before it accelerates
        // away.
        final Animation card_hide_animation = new TranslateAnimation(0, 0, 0, -height);
        card_hide_animation.setDuration(1000);
        card_hide_animation.setInterpolator(new AnticipateInterpolator(1.0f));
        card_hide_animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation invisibleAnim) {
            }

            public void onAnimationRepeat(Animation invisibleAnim) {
            }

            public void onAnimationEnd(Animation invisibleAnim) {
                // A TranslateAnimation only moves the drawing, so without GONE the card would
                // reappear at its old place when the animation ends.
                card.setVisibility(View.GONE);
                MainFragment fragment = new MainFragment();
                Bundle bundle;
                // Reuses the activity intent's extras so whatever they hold reaches the question
                // screen, with fragment_id set to the question id.
                if (activity.getIntent().getExtras() != null) {
                    bundle = activity.getIntent().getExtras();
                } else {
                    bundle = new Bundle();
                }
                bundle.putInt("fragment_id", R.id.fragment_question);
                fragment.setArguments(bundle);
                // The question screen is added on top rather than replacing this one, under the
                // back stack name instructions. Back then pops it, and MainFragment's listener
                // restores this screen.
                activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).addToBackStack("instructions").commit();
            }
        });

        // Slides history right by half the display width, for example 540 px on a 1080 px wide
        // display, and then hides it.
        final Animation history_animation = new TranslateAnimation(0, width / 2, 0, 0);
        history_animation.setDuration(500);
        history_animation.setInterpolator(new AccelerateInterpolator(1.0f));
        history_animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation invisibleAnim) {
            }

            public void onAnimationRepeat(Animation invisibleAnim) {
            }

            public void onAnimationEnd(Animation invisibleAnim) {
                history.setVisibility(View.GONE);
            }
        });

        startButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both animations start together. The card's 1000 ms run outlasts the 500
                        // ms history slide, so history is already hidden when the question screen
                        // is added.
                        card.startAnimation(card_hide_animation);
                        history.startAnimation(history_animation);
                    }
                });
    }

    public void updateToolbar() {
        final TableLayout container = rootView.findViewById(R.id.best_result_container);
        final TextView score = rootView.findViewById(R.id.best_result_score);
        final ImageView img = rootView.findViewById(R.id.best_result_img);

        // A value of -1 means no score has been recorded, and the container then keeps its layout
        // visibility.
        int best_score = prefs.getInt("best_score", -1);
        if (best_score >= 0) {
            // Picks the first level whose maxScore is at least the score. With max scores 10, 20
            // and 30, a best of 15 gives the second level, and a score above every max keeps the
            // last level. The list needs at least one entry because of get(0).
            ArrayList<Level> levels = ((MainActivity) activity).levels;
            Level level = levels.get(0);
            for (int i = 0; i < levels.size(); i++) {
                level = levels.get(i);
                if (best_score <= level.getMaxScore()) {
                    break;
                }
            }
            score.setText(String.valueOf(best_score));
            img.setImageResource(level.getImageID());
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes the GONE states set by the two animation listeners.
     */
    public void showElements() {
        card.setVisibility(View.VISIBLE);
        history.setVisibility(View.VISIBLE);
    }

    /**
     * There is nothing to release, but MainFragment still forwards its own onDestroy here.
     */
    public void onDestroy() {

    }
}
