/*
 * Inflates its own spinner layout and toggles its visibility, optionally fading it in or out
 * through the view's property animator.
 */
package io.github.fensalio.ninja.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import io.github.fensalio.Ninja.R;

/**
 * A progress spinner over the page, shown while a screenshot is taken and saved.
 */
public class LoadingLayout extends FrameLayout {

    public LoadingLayout(Context context) {
        this(context, null);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_loading, this, true);
    }

    public void show(boolean animate) {
        // Stops any running fade so its alpha steps do not fight the new one.
        animate().cancel();
        setVisibility(View.VISIBLE);

        if (animate) {
            // Starting from 0 makes the fade run from fully transparent even if an earlier hide
            // was cut off midway.
            setAlpha(0f);
            // Clearing the listener drops the hide callback the animator may still hold, so this
            // fade-in does not end by setting GONE.
            animate().alpha(1f).setListener(null).start();
        } else {
            setAlpha(1f);
        }
    }

    public void hide(boolean animate) {
        animate().cancel();

        if (animate) {
            // The view is set GONE only once the fade ends; its alpha stays 0 afterwards, which
            // show resets.
            animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(View.GONE);
                }
            }).start();
        } else {
            setVisibility(View.GONE);
        }
    }
}
