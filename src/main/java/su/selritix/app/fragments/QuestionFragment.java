/*
 * Runs a picture quiz game inside an activity's root view. It fetches questions of the current
 * level from a server, shows a title with four answer cards, scores the tap, then animates either
 * the next round or a game-over card. The network callback parses each response into a Question
 * and appends it to a shared queue. showQuestion takes the first queued question of the current
 * level, or sets a flag so the callback shows one once it arrives. A tap locks the cards, plays a
 * reveal and a drawn mark, and updates score, level or lives; hide_elements then schedules the
 * next showQuestion or gameOver, and onDestroy cancels pending calls and closes the database that
 * shown items are written to.
 */
package su.selritix.app.fragments;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.eftimoff.androipathview.PathView;
import com.rey.material.widget.ProgressView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.selritix.app.DBOpen;
import su.selritix.app.NetworkController;
import su.selritix.app.OnDestroy;
import su.selritix.app.R;
import su.selritix.app.Static;
import su.selritix.app.activity.MainActivity;
import su.selritix.app.items.Item;
import su.selritix.app.items.Level;
import su.selritix.app.items.Question;

/**
 * Not an Android Fragment subclass: it works on a root view handed in by the caller, and pending
 * calls are cancelled and the database closed only when its owner calls onDestroy.
 */
public class QuestionFragment implements OnDestroy {

    private final View rootView;
    private final AppCompatActivity activity;

    // SqlDb
    private DBOpen dbOpen;
    /**
     * Opened writable once in the constructor and kept open until onDestroy; bindElements checks
     * isOpen before each insert, so inserts are skipped after closing.
     */
    private SQLiteDatabase db;

    // SharedPreferences
    private final SharedPreferences prefs;

    // UI
    private final AppCompatButton reload;
    private final ProgressView loader;
    private final TextView question_tv;
    private final CardView answer1;
    private final CardView answer2;
    private final CardView answer3;
    private final CardView answer4;
    private final ImageView answer1_img;
    private final ImageView answer2_img;
    private final ImageView answer3_img;
    private final ImageView answer4_img;

    private final CardView game_over_card;
    private TextView rank;
    /**
     * The level circle's background cast to GradientDrawable, so that view's background must be a
     * shape drawable; it is recoloured on level-up in rightAnswer and reset to level 1 in
     * playAgain.
     */
    private final GradientDrawable level_circle_bg;

    private final ImageView live1;
    private final ImageView live2;
    private final ImageView live3;

    private final TextView score_tv;
    /**
     * Running sum of the points of each right answer's level; rightAnswer compares it with the
     * current level's maximum to decide a level-up.
     */
    private int score;

    /**
     * Built once with the download error text; show_error only swaps the text and shows the same
     * instance again.
     */
    private final Snackbar snackbar;

    // Network
    private ArrayList<Call> calls;
    /**
     * Queue of downloaded questions, possibly of several levels. The callback appends,
     * clearQuestions drops lower levels, hide_elements removes the answered one and playAgain
     * empties it.
     */
    private ArrayList<Question> questions;
    /**
     * True while showQuestion found no question for the current level; the next successful parse
     * clears it and runs showQuestion on the UI thread.
     */
    private boolean show_flag;
    /**
     * One instance serves every download, so it is assigned in the constructor before the first
     * downloadQuestion, which passes it on.
     */
    private Callback callback;

    // Initial values
    private int lives;
    /**
     * Starts at 1; every lookup in MainActivity's levels list uses level - 1, so level 1 maps to
     * index 0.
     */
    private int level;
    /**
     * Read from the "best_score" preference (0 on first run) and written back whenever a score
     * beats it.
     */
    private int best_score;

    // Game values
    private boolean locked;
    /**
     * Set by showQuestion; the touch listener compares the tapped card's position with its right
     * answer, and hide_elements removes it from the queue.
     */
    private Question current_question;

    // Animation paths
    private final List<Path> correct_paths;
    /**
     * Holds the same circle Path object as correct_paths plus two cross strokes; both lists are
     * built once in pixels and reused every round.
     */
    private final List<Path> incorrect_paths;

    // Animations
    private final AlphaAnimation anim_show_question;
    /**
     * Cards 1 and 3 slide in from half a screen width to the left, cards 2 and 4 from the right,
     * so the grid closes from both sides.
     */
    private final TranslateAnimation answer1_move_in;
    private final TranslateAnimation answer2_move_in;
    private final TranslateAnimation answer3_move_in;
    private final TranslateAnimation answer4_move_in;

    private final AlphaAnimation anim_hide_question;
    /**
     * Each slide-out mirrors its slide-in; its end listener also hides the card's reveal and path
     * overlays so the next round starts without the previous mark.
     */
    private final TranslateAnimation answer1_move_out;
    private final TranslateAnimation answer2_move_out;
    private final TranslateAnimation answer3_move_out;
    private final TranslateAnimation answer4_move_out;

    /**
     * Card drop, rank pop-in and card lift-out; the lift-out's end listener starts the next game.
     */
    private final TranslateAnimation game_over_animation;
    private final AnimationSet rank_animation_set;
    private final TranslateAnimation card_hide_animation;

    /**
     * Posts to the UI thread so that the network callback can call it too.
     */
    private void show_error(final int string_id) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackbar.setText(string_id);
                snackbar.show();
            }
        });
    }

    /**
     * Order matters here: views are looked up first, the callback is assigned before the first
     * download, and the final showQuestion, if no response has been parsed yet, finds the queue
     * empty and sets show_flag so the first parsed question is shown by the callback.
     */
    public QuestionFragment(AppCompatActivity activity, View rootView) {

        // Root view
        this.activity = activity;
        this.rootView = rootView;

        // UI
        this.reload = rootView.findViewById(R.id.reload);
        this.loader = rootView.findViewById(R.id.loader);
        this.question_tv = rootView.findViewById(R.id.question);
        this.answer1 = rootView.findViewById(R.id.answer1);
        this.answer2 = rootView.findViewById(R.id.answer2);
        this.answer3 = rootView.findViewById(R.id.answer3);
        this.answer4 = rootView.findViewById(R.id.answer4);
        this.answer1_img = rootView.findViewById(R.id.answer1_img);
        this.answer2_img = rootView.findViewById(R.id.answer2_img);
        this.answer3_img = rootView.findViewById(R.id.answer3_img);
        this.answer4_img = rootView.findViewById(R.id.answer4_img);
        this.game_over_card = rootView.findViewById(R.id.game_over_card);
        this.rank = rootView.findViewById(R.id.rank);

        // Set OnClickListener for reload button
        this.reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry path: the loader replaces the button, and showQuestion starts a new
                // download if the queue is short and no unsent call is left.
                loader.setVisibility(View.VISIBLE);
                reload.setVisibility(View.GONE);
                showQuestion(level);
            }
        });

        // Actionbar
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        ActionBar actionbar = activity.getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            // Empty title keeps only the up arrow visible in the toolbar.
            actionbar.setTitle("");
        }

        // SqlLite initialize
        this.dbOpen = new DBOpen(activity);
        this.db = dbOpen.getWritableDatabase();

        // SharedPreferences
        this.prefs = activity.getSharedPreferences("general_settings", Context.MODE_PRIVATE);
        this.best_score = prefs.getInt("best_score", 0);

        // LevelCircle
        this.level_circle_bg = (GradientDrawable) rootView.findViewById(R.id.level_circle).getBackground();

        // Lives
        this.live1 = rootView.findViewById(R.id.live1);
        this.live2 = rootView.findViewById(R.id.live2);
        this.live3 = rootView.findViewById(R.id.live3);

        // Score
        this.score = 0;
        this.score_tv = rootView.findViewById(R.id.score);
        score_tv.setText(String.valueOf(score));

        // Network
        this.calls = new ArrayList<>();
        this.questions = new ArrayList<>();
        this.show_flag = false;

        // Initial values
        this.level = 1;
        this.lives = 3;

        // Snackbar
        this.snackbar = Snackbar.make(rootView, R.string.download_error, Snackbar.LENGTH_LONG);

        // Network callback
        this.callback = new Callback() {
            public void onFailure(Call call, IOException e) {
                // A missing network (a null call and exception, on the UI thread), a failed call
                // (off it) and a response that holds no question all reach the reload button.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With a question still queued, the failure changes nothing on screen.
                        if (questions.size() == 0) {
                            loader.setVisibility(View.GONE);
                            reload.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {

                    // Get body of response
                    String body = response.body().string();

                    // An empty, unreadable or unsuccessful response adds no question, so it
                    // offers the reload button as a failed call does.
                    if (body.isEmpty()) {
                        Log.d(Static.LOG_TAG, "error 2");
                        onFailure(call, null);
                    } else {
                        try {
                            // Create JSONObject
                            JSONObject jsonObject = new JSONObject(body);
                            // Expected shape: an object with an "items" array of objects each
                            // holding string "title", "image" and "url", plus an int "level"; any
                            // missing key throws JSONException into the catch below.
                            JSONArray items = jsonObject.getJSONArray("items");

                            Item[] question_items;
                            String title, image, url;
                            JSONObject json_object;

                            // Sized to the item count the server sent; bindElements reads indices
                            // 0 to 3, matching the count of 4 asked for in downloadQuestion.
                            question_items = new Item[items.length()];

                            for (int i = 0; i < items.length(); i++) {
                                json_object = items.getJSONObject(i);
                                title = json_object.getString("title");
                                image = json_object.getString("image");
                                url = json_object.getString("url");
                                question_items[i] = new Item(title, image, url);
                            }
                            // The question's level comes from the response, not from the request,
                            // and getQuestion matches on this value.
                            questions.add(new Question(question_items, jsonObject.getInt("level")));

                            // The flag is cleared here before posting, so the posted showQuestion
                            // runs once for this response.
                            if (show_flag) {
                                show_flag = false;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showQuestion(level);
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            Log.d(Static.LOG_TAG, "error 1");
                            // A parse error both shows the snackbar and goes through onFailure,
                            // which offers reload only when the queue is empty.
                            show_error(R.string.download_error);
                            onFailure(call, null);
                        }
                    }
                } else {
                    Log.d(Static.LOG_TAG, "error 3");
                    // Closes the unsuccessful response; on the success path OkHttp's
                    // ResponseBody.string() closes the body after reading it.
                    response.close();
                    onFailure(call, null);
                }
            }
        };

        // Download first question
        downloadQuestion(level);

        // Splits the 128dp mark area into a 12 by 12 grid; for example 384 px across gives a 32 px
        // unit, so the circle below is centred at 192 px with a 160 px radius.
        float path_elem_size = Static.dpToPx(128) / 12;

        // Correct animation paths
        Path circle = new Path();

        // Centre (6,6) and radius 5 units leave a one-unit margin on every side of the 12-unit
        // square.
        circle.addCircle(path_elem_size * 6, path_elem_size * 6,
                path_elem_size * 5, Path.Direction.CW);

        correct_paths = new ArrayList<>();

        correct_paths.add(circle);

        Path tick = new Path();
        // Tick from (3,6) down to (5,8), then up to (9,4); screen y grows downward, so the second
        // stroke rises to the right.
        tick.moveTo(path_elem_size * 3, path_elem_size * 6);
        tick.lineTo(path_elem_size * 5, path_elem_size * 8);
        tick.lineTo(path_elem_size * 9, path_elem_size * 4);

        correct_paths.add(tick);

        // Incorrect animation paths
        incorrect_paths = new ArrayList<>();

        incorrect_paths.add(circle);

        Path line1 = new Path();
        // First diagonal of the cross, (4,4) to (8,8); with the second from (8,4) to (4,8) both
        // stay inside the circle.
        line1.moveTo(path_elem_size * 4, path_elem_size * 4);
        line1.lineTo(path_elem_size * 8, path_elem_size * 8);

        incorrect_paths.add(line1);

        Path line2 = new Path();
        line2.moveTo(path_elem_size * 8, path_elem_size * 4);
        line2.lineTo(path_elem_size * 4, path_elem_size * 8);

        incorrect_paths.add(line2);

        // Screen params
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screen_size = new Point();
        display.getSize(screen_size);

        // Screen size in pixels; the width halves are the card slide distances and the height is
        // the game-over card's travel.
        final int screen_width = screen_size.x;
        final int screen_height = screen_size.y;

        // Question and answers animation builders
        // Show QuestionView animation
        anim_show_question = new AlphaAnimation(0, 1);
        anim_show_question.setInterpolator(new DecelerateInterpolator());
        anim_show_question.setDuration(500);

        // Show Answer1View animation
        answer1_move_in = new TranslateAnimation(-screen_width / 2, 0, 0, 0);
        // Tension 0.5 makes the card pass its resting place slightly and settle back within the
        // 500 ms.
        answer1_move_in.setInterpolator(new OvershootInterpolator(0.5F));
        answer1_move_in.setDuration(500);

        // Show Answer2View animation
        answer2_move_in = new TranslateAnimation(screen_width / 2, 0, 0, 0);
        answer2_move_in.setInterpolator(new OvershootInterpolator(0.5F));
        answer2_move_in.setDuration(500);

        // Show Answer3View animation
        answer3_move_in = new TranslateAnimation(-screen_width / 2, 0, 0, 0);
        answer3_move_in.setInterpolator(new OvershootInterpolator(0.5F));
        answer3_move_in.setDuration(500);

        // Show Answer4View animation
        answer4_move_in = new TranslateAnimation(screen_width / 2, 0, 0, 0);
        answer4_move_in.setInterpolator(new OvershootInterpolator(0.5F));
        answer4_move_in.setDuration(500);

        // Hide QuestionView animation
        anim_hide_question = new AlphaAnimation(1, 0);
        anim_hide_question.setInterpolator(new DecelerateInterpolator());
        anim_hide_question.setDuration(500);
        anim_hide_question.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without GONE the title would reappear after the fade, because an Animation does
                // not change the view's visibility.
                question_tv.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Hide Answer1View animation
        answer1_move_out = new TranslateAnimation(0, -screen_width / 2, 0, 0);
        answer1_move_out.setInterpolator(new AccelerateInterpolator());
        answer1_move_out.setDuration(500);
        answer1_move_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the card and resets both overlays, so showElements later only has to show
                // the card itself.
                answer1.setVisibility(View.GONE);
                answer1.findViewById(R.id.reveal).setVisibility(View.GONE);
                answer1.findViewById(R.id.pathView).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Hide Answer2View animation
        answer2_move_out = new TranslateAnimation(0, screen_width / 2, 0, 0);
        answer2_move_out.setInterpolator(new AccelerateInterpolator());
        answer2_move_out.setDuration(500);
        answer2_move_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                answer2.setVisibility(View.GONE);
                answer2.findViewById(R.id.reveal).setVisibility(View.GONE);
                answer2.findViewById(R.id.pathView).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Hide Answer3View animation
        answer3_move_out = new TranslateAnimation(0, -screen_width / 2, 0, 0);
        answer3_move_out.setInterpolator(new AccelerateInterpolator());
        answer3_move_out.setDuration(500);
        answer3_move_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                answer3.setVisibility(View.GONE);
                answer3.findViewById(R.id.reveal).setVisibility(View.GONE);
                answer3.findViewById(R.id.pathView).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Hide Answer4View animation
        answer4_move_out = new TranslateAnimation(0, screen_width / 2, 0, 0);
        answer4_move_out.setInterpolator(new AccelerateInterpolator());
        answer4_move_out.setDuration(500);
        answer4_move_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                answer4.setVisibility(View.GONE);
                answer4.findViewById(R.id.reveal).setVisibility(View.GONE);
                answer4.findViewById(R.id.pathView).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        //
        // Game Over animations
        //

        // Show Game Over screen animation
        game_over_animation = new TranslateAnimation(0, 0, -screen_height, 0);
        // The card drops from one screen height above over 2 s, pulling back briefly first and
        // overshooting its stop.
        game_over_animation.setDuration(2000);
        game_over_animation.setInterpolator(new AnticipateOvershootInterpolator(1));
        game_over_animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The rank badge is revealed only after the card has landed.
                rank.startAnimation(rank_animation_set);
                rank.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Scales from five times size down to normal around the view's centre; with the fade in a
        // non-shared set, each keeps its own interpolator.
        ScaleAnimation scale_anim = new ScaleAnimation(
                5, 1, 5, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0.5F, TranslateAnimation.RELATIVE_TO_SELF, 0.5F);
        scale_anim.setDuration(500);
        scale_anim.setInterpolator(new AccelerateInterpolator());

        AlphaAnimation alpha_anim = new AlphaAnimation(0, 1);
        alpha_anim.setDuration(500);
        alpha_anim.setInterpolator(new AccelerateInterpolator());

        // Show Rank animation
        rank_animation_set = new AnimationSet(false);
        rank_animation_set.addAnimation(scale_anim);
        rank_animation_set.addAnimation(alpha_anim);

        // Hide Game Over screen animation
        card_hide_animation = new TranslateAnimation(0, 0, 0, -screen_height);
        // Lifts the card by one screen height over 1 s, pulling down slightly first.
        card_hide_animation.setDuration(1000);
        card_hide_animation.setInterpolator(new AnticipateInterpolator(1));
        card_hide_animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // After playAgain this is the step that starts the new round; the loader stays
                // visible until showQuestion binds a question or the callback delivers one.
                game_over_card.setVisibility(View.GONE);
                rank.setVisibility(View.GONE);
                loader.setVisibility(View.VISIBLE);
                showQuestion(level);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        //
        // OnTouch listener for answer views
        //
        View.OnTouchListener touch_listener = new View.OnTouchListener() {
            @Override
            @SuppressWarnings("deprecation")
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(final View v, MotionEvent event) {
                // Only the finger lift counts, and the lock lets one answer through per question
                // until showElements unlocks it again.
                if (event.getAction() == MotionEvent.ACTION_UP && !locked) {
                    locked = true;

                    // Each answer card's tag must parse to an integer in the same numbering as the
                    // question's right answer position.
                    final int answer_pos = Integer.valueOf(v.getTag().toString());

                    final View reveal_view = v.findViewById(R.id.reveal);
                    reveal_view.setBackgroundColor(ContextCompat.getColor(activity, R.color.green));

                    // Set background color
                    if (answer_pos == current_question.getrightAnswerPos()) {
                        reveal_view.setBackgroundColor(ContextCompat.getColor(activity, R.color.green));
                    } else {
                        reveal_view.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                    }

                    int cX = (int) event.getX();
                    int cY = (int) event.getY();

                    // The radius reaches the farthest corner from the touch point: on a 400 by 200
                    // px view touched at (100,50), it is hypot(max(100,300), max(50,150)) =
                    // hypot(300,150) ≈ 335 px.
                    SupportAnimator anim = ViewAnimationUtils.createCircularReveal(reveal_view, cX, cY, 0,
                            (float) Math.hypot(Math.max(cX, reveal_view.getWidth() - cX),
                                    Math.max(cY, reveal_view.getHeight() - cY)));
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(500);
                    anim.addListener(new SupportAnimator.SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd() {
                            super.onAnimationEnd();

                            // Runs after the reveal has covered the card: score or lives change
                            // here, then the mark is drawn and only its end triggers
                            // hide_elements.
                            final PathView path_view = v.findViewById(R.id.pathView);

                            path_view.clearPaths();

                            // The same comparison as the colour choice, so colour and mark always
                            // agree.
                            if (answer_pos == current_question.getrightAnswerPos()) {
                                rightAnswer();

                                path_view.setPaths(correct_paths);
                                path_view.getPathAnimator().duration(600);
                            } else {
                                wrongAnswer();

                                path_view.setPaths(incorrect_paths);
                                path_view.getPathAnimator().duration(600);
                            }

                            path_view.useNaturalColors();
                            path_view.getPathAnimator().listenerEnd(new PathView.AnimatorBuilder.ListenerEnd() {
                                @Override
                                public void onAnimationEnd() {
                                    hide_elements();
                                }
                            }).interpolator(new LinearInterpolator()).start();

                            // The path view becomes visible once its animator is set up, so the
                            // mark draws from empty.
                            path_view.setVisibility(View.VISIBLE);

                        }
                    });
                    anim.start();

                    // Made visible right after start, so the reveal grows from the touch point
                    // instead of the full colour showing at once.
                    reveal_view.setVisibility(View.VISIBLE);

                }
                // Consuming every event, including the initial press, keeps the gesture on this
                // card so its finger lift arrives here.
                return true;
            }

        };

        // Set onTouchListener for answer views
        this.answer1.setOnTouchListener(touch_listener);
        // All four cards share one listener; the tag tells which was tapped.
        this.answer2.setOnTouchListener(touch_listener);
        this.answer3.setOnTouchListener(touch_listener);
        this.answer4.setOnTouchListener(touch_listener);

        // Start button
        View start = rootView.findViewById(R.id.start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start button sits on the game-over card and restarts through playAgain.
                playAgain();
            }
        });

        // Show question
        showQuestion(level);

    }

    //
    // Free memory
    //
    @Override
    public void onDestroy() {
        // Cancels every call still in the list; calls already cleaned out by clearCalls are no
        // longer reached here.
        if (calls != null) {
            for (int i = 0; i < calls.size(); i++) {
                if (calls.get(i) != null) {
                    calls.get(i).cancel();
                }
            }
        }
        if (this.db != null) {
            this.db.close();
        }
        if (this.dbOpen != null) {
            this.dbOpen.close();
        }
    }

    //
    // Right answers
    //
    private void rightAnswer() {

        // Update score
        Level level_obj = ((MainActivity) activity).levels.get(level - 1);

        // Points come from the level held before this answer, so the answer that triggers a
        // level-up still scores at the old rate.
        score += level_obj.getPoints();

        if (best_score < score) {
            best_score = score;
            prefs.edit().putInt("best_score", score).apply();
        }
        // Level-up is checked once per answer: with 10 points per answer and a maximum of 50, the
        // sixth right answer makes 60 > 50 and moves to level 2, whose circle colour is applied.
        if (score > level_obj.getMaxScore()) {
            level++;
            level_obj = ((MainActivity) activity).levels.get(level - 1);
            level_circle_bg.setColor(ContextCompat.getColor(activity, level_obj.getColorID()));
        }

        score_tv.setText(String.valueOf(score));
    }

    //
    // Wrong answers
    //
    private void wrongAnswer() {
        // Empties the hearts from right to left: lives 2 empties live3, 1 empties live2 and 0
        // empties live1.
        lives--;
        switch (lives) {
            case 1:
                live2.setImageResource(R.drawable.ic_favorite_border_red_24dp);
                break;
            case 2:
                live3.setImageResource(R.drawable.ic_favorite_border_red_24dp);
                break;
            case 0:
                live1.setImageResource(R.drawable.ic_favorite_border_red_24dp);
                break;
        }
    }

    //
    // Show question
    //
    private void showQuestion(int question_level) {
        // Lower-level questions and sent calls are dropped first, so the checks below see only
        // what still counts.
        this.clearQuestions();
        this.clearCalls();

        // Keeps one question prefetched: with one question queued and no unsent call, another
        // download starts before that one is shown.
        if (questions.size() < 2 && calls.size() == 0) {
            downloadQuestion(question_level);
        }
        this.current_question = this.getQuestion(question_level);
        if (this.current_question != null) {
            this.show_flag = false;
            this.bindElements();
            this.showElements();
        } else {
            // Nothing queued for this level yet; the callback will call showQuestion again once a
            // response is parsed.
            this.show_flag = true;
        }
    }

    //
    // Remove questions below the current level
    //
    private void clearQuestions() {
        if (this.questions != null) {
            for (int i = 0; i < this.questions.size(); i++) {
                // With level 2 and queue [L1, L1, L2], slot 0 is removed twice and the L2 question
                // stays.
                if (this.questions.get(i).getLevel() < level) {
                    // The index steps back so that the element sliding into slot i is checked too.
                    this.questions.remove(i--);
                }
            }
        }
    }

    //
    // Remove empty and already executed download-question calls
    //
    private void clearCalls() {
        if (this.calls != null) {
            for (int i = 0; i < this.calls.size(); i++) {
                // OkHttp marks a call executed once it has been executed or enqueued, so only
                // calls not yet started stay in the list.
                if (this.calls.get(i) == null || this.calls.get(i).isExecuted()) {
                    // Same index step back as in clearQuestions.
                    this.calls.remove(i--);
                }
            }
        }
    }

    //
    // Fill views with question
    //
    private void bindElements() {
        this.question_tv.setText(this.current_question.getTitle());
        // NO_CACHE skips Picasso's memory cache, so each round's image is loaded again rather than
        // taken from memory.
        Picasso.with(activity)
                .load(this.current_question.getImage(0))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(this.answer1_img);
        Picasso.with(activity)
                .load(this.current_question.getImage(1))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(this.answer2_img);
        Picasso.with(activity)
                .load(this.current_question.getImage(2))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(this.answer3_img);
        Picasso.with(activity)
                .load(this.current_question.getImage(3))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(this.answer4_img);
        Item item;
        ContentValues values = new ContentValues();
        // Each shown question writes its four items as new rows; whether repeats are kept depends
        // on the table's schema.
        for (int i = 0; i < 4; i++) {
            item = this.current_question.getItem(i);
            values.clear();
            values.put("image", item.getImage());
            values.put("url", item.getUrl());
            values.put("title", item.getTitle());
            if (this.db.isOpen()) {
                this.db.insert("items", null, values);
            }
        }
    }

    //
    // Show elements
    //
    private void showElements() {
        // Animations start before the views become visible, so each card appears at its start
        // offset instead of flashing in place.
        this.question_tv.startAnimation(anim_show_question);
        this.answer1.startAnimation(answer1_move_in);
        this.answer2.startAnimation(answer2_move_in);
        this.answer3.startAnimation(answer3_move_in);
        this.answer4.startAnimation(answer4_move_in);

        this.question_tv.setVisibility(View.VISIBLE);
        this.answer1.setVisibility(View.VISIBLE);
        this.answer2.setVisibility(View.VISIBLE);
        this.answer3.setVisibility(View.VISIBLE);
        this.answer4.setVisibility(View.VISIBLE);

        this.loader.setVisibility(View.INVISIBLE);
        this.reload.setVisibility(View.GONE);
        // Answers are accepted from here on, while the cards are still sliding in.
        this.locked = false;
    }

    //
    // Game over
    //
    private void gameOver() {
        TextView game_over_score_tv = rootView.findViewById(R.id.game_over_score);
        game_over_score_tv.setText(String.valueOf(score));

        // The rank shown is that of the level reached, read with the same level - 1 index.
        Level level_obj = ((MainActivity) activity).levels.get(level - 1);
        rank.setText(level_obj.getTitleID());
        ((GradientDrawable) rank.getBackground()).setColor(ContextCompat.getColor(activity, level_obj.getColorID()));

        ImageView rank_img = rootView.findViewById(R.id.rank_img);
        rank_img.setImageResource(level_obj.getImageID());

        this.loader.setVisibility(View.GONE);
        // The loader is hidden first so only the card appears over the emptied screen.
        this.game_over_card.startAnimation(game_over_animation);
        this.game_over_card.setVisibility(View.VISIBLE);
    }

    //
    // Call API to get data
    //
    private void downloadQuestion(int level) {
        try {
            JSONObject json_object = new JSONObject();
            // Request body: module "api", 4 items, and the level asked for.
            json_object.put("module", "api").put("count", 4).put("lvl", level);
            NetworkController call = new NetworkController(activity, json_object, this.callback);
            // The returned Call is kept so onDestroy can cancel it and showQuestion can count
            // unsent ones; a null entry is tolerated by both.
            this.calls.add(call.execute());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    //
    // Get question with the current level
    //
    private Question getQuestion(int level) {
        // Returns the first match in queue order, so older downloads of the same level are used
        // first.
        if (this.questions != null) {
            for (int i = 0; i < questions.size(); i++) {
                if (questions.get(i).getLevel() == level) {
                    return questions.get(i);
                }
            }
        }
        return null;
    }

    //
    // Play again
    //
    private void playAgain() {
        // No question is shown here; the card lift-out's end listener calls showQuestion with the
        // reset level.
        lives = 3;
        level = 1;
        score = 0;
        // Pending calls stay, so a response still in flight can refill the queue; clearQuestions
        // and the level match decide whether it is used.
        questions.clear();

        // Lives
        live3.setImageResource(R.drawable.ic_favorite_red_24dp);
        live2.setImageResource(R.drawable.ic_favorite_red_24dp);
        live1.setImageResource(R.drawable.ic_favorite_red_24dp);

        // Score
        score_tv.setText(String.valueOf(score));

        // Hide card
        game_over_card.startAnimation(card_hide_animation);

        // LevelCircle
        Level level_obj = ((MainActivity) activity).levels.get(level - 1);
        level_circle_bg.setColor(ContextCompat.getColor(activity, level_obj.getColorID()));
    }

    //
    // Hide elements
    //
    private void hide_elements() {

        // Removed right away, so the next showQuestion cannot return the same question and the
        // queue size check counts it as gone.
        questions.remove(current_question);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Timing after the mark is drawn: a 500 ms pause, then 500 ms hide animations,
                    // and on a continuing game a further 2 s before the next question.
                    sleep(500);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            question_tv.startAnimation(anim_hide_question);
                            answer1.startAnimation(answer1_move_out);
                            answer2.startAnimation(answer2_move_out);
                            answer3.startAnimation(answer3_move_out);
                            answer4.startAnimation(answer4_move_out);
                            loader.setVisibility(View.VISIBLE);
                        }
                    });

                    // Lives are read here on the worker thread, after the hide animations were
                    // posted, so game over starts while the cards slide out.
                    if (lives == 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gameOver();
                            }
                        });
                    } else {
                        sleep(2000);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showQuestion(level);
                            }
                        });
                    }

                } catch (InterruptedException e) {
                    // If the thread is interrupted, neither the next round nor game over is
                    // started.
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }
}
