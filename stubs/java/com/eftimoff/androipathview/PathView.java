/*
 * Stand-in for android-pathview's PathView: the only served version, 1.0.8, has no clearPaths().
 * It draws the paths it is given growing from nothing to whole over the animator's duration, with
 * only the members that the app calls.
 */
package com.eftimoff.androipathview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class PathView extends View {
    private final List<Path> paths = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path segment = new Path();
    private final AnimatorBuilder animator = new AnimatorBuilder(this);
    private float progress;

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // This stub fixes a white 4dp stroke and hands the AttributeSet only to View, so pathColor
        // and pathWidth set in a layout have no effect here, unlike the library's PathView, which
        // reads those attributes.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public void setPaths(List<Path> paths) {
        this.paths.clear();
        this.paths.addAll(paths);
        invalidate();
    }

    public void clearPaths() {
        paths.clear();
        invalidate();
    }

    // Paths given in code carry no colours of their own, so they keep the paint's colour.
    public void useNaturalColors() {
    }

    public AnimatorBuilder getPathAnimator() {
        return animator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Path path : paths) {
            PathMeasure measure = new PathMeasure(path, false);
            do {
                segment.reset();
                measure.getSegment(0, measure.getLength() * progress, segment, true);
                canvas.drawPath(segment, paint);
            } while (measure.nextContour());
        }
    }

    public static class AnimatorBuilder {
        private final PathView view;
        private final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        private ListenerEnd listenerEnd;

        AnimatorBuilder(final PathView view) {
            this.view = view;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    view.progress = (float) animation.getAnimatedValue();
                    view.invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listenerEnd != null) {
                        listenerEnd.onAnimationEnd();
                    }
                }
            });
        }

        public AnimatorBuilder duration(int duration) {
            animator.setDuration(duration);
            return this;
        }

        public AnimatorBuilder interpolator(Interpolator interpolator) {
            animator.setInterpolator(interpolator);
            return this;
        }

        public AnimatorBuilder listenerEnd(ListenerEnd listenerEnd) {
            this.listenerEnd = listenerEnd;
            return this;
        }

        public void start() {
            animator.start();
        }

        public interface ListenerEnd {
            void onAnimationEnd();
        }
    }
}
