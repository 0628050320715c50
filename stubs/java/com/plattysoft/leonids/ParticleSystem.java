// Stand-in for the Leonids ParticleSystem, for running the app under Robolectric here; not the
// real library. There is no particle motion: a one-shot shows the particle image once, centred
// on the anchor over the activity's content, and removes it when the particles' time is up.
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final int drawableResId;
    private final long timeToLive;

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableResId = drawableResId;
        this.timeToLive = timeToLive;
    }

    /** Accepted for the caller's chain; speeds are not simulated. */
    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        if (speedMin > speedMax) {
            throw new IllegalArgumentException("speedMin is above speedMax");
        }
        return this;
    }

    public void oneShot(View anchor, int numParticles) {
        if (Math.min(numParticles, maxParticles) <= 0) {
            return;
        }
        final ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        final ImageView particle = new ImageView(activity);
        particle.setImageResource(drawableResId);

        int[] anchorAt = new int[2];
        int[] contentAt = new int[2];
        anchor.getLocationInWindow(anchorAt);
        content.getLocationInWindow(contentAt);
        Drawable drawable = particle.getDrawable();
        int width = drawable != null ? Math.max(drawable.getIntrinsicWidth(), 0) : 0;
        int height = drawable != null ? Math.max(drawable.getIntrinsicHeight(), 0) : 0;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        params.leftMargin = anchorAt[0] - contentAt[0] + (anchor.getWidth() - width) / 2;
        params.topMargin = anchorAt[1] - contentAt[1] + (anchor.getHeight() - height) / 2;
        content.addView(particle, params);

        particle.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(particle);
            }
        }, timeToLive);
    }
}
