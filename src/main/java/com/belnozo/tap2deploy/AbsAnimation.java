/*
 * Drives status indicators through one Handler: public calls such as setUiGood or setUiLoading
 * only post messages, and the Handler applies them in posting order on the thread whose Looper it
 * is bound to. A "what" of 1 starts or stops the repeating loading pulse on one indicator, and any
 * other value shows a color and plays a single pulse. The animations, context and the indicator
 * currently showing a color are static, shared by every instance. Subclasses map an integer id to
 * the ImageView that id stands for.
 */
package com.belnozo.tap2deploy;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * Abstract handler of the common status animations of the app's fragments
 */
public abstract class AbsAnimation implements Animation.AnimationListener {
    /**
     * Static, so each new instance reloads and replaces these animations for every instance,
     * including ones already created.
     */
    static Animation loading;
    static Animation turnLedOn;
    /**
     * The last indicator given a color; setUi clears it before coloring another, so at most one
     * indicator shows a color at a time. Setting it loading drops it, so its pulse stays.
     */
    static ImageView view;
    static Context context;

    private static final int LOADING = R.drawable.background_loading;
    private static final int GREEN = R.drawable.background_green;
    private static final int YELLOW = R.drawable.background_yellow;
    private static final int RED = R.drawable.background_red;

    /**
     * Created without an explicit Looper, so it uses the Looper of the thread that builds the
     * instance and every UI change below runs on that thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 is the indicator id in both cases; arg2 is the start flag (1 or 0) for loading
            // and the drawable resource for a color change.
            if (msg.what == 1) {
                _setUiLoading(msg.arg1, (msg.arg2 == 1));
            } else {
                setUi(msg.arg1, msg.arg2);
            }
            return true;
        }
    });

    /**
     * Constructor
     * 
     * @param c
     *            the context
     */
    public AbsAnimation(Context c) {
        context = c;
        loading = AnimationUtils.loadAnimation(context, R.anim.pulse);
        turnLedOn = AnimationUtils.loadAnimation(context, R.anim.pulse_once);
        // The single-pulse animation reports back to this instance, whose onAnimationEnd clears
        // the colored indicator.
        turnLedOn.setAnimationListener(this);
    }

    /**
     * Get ui
     * 
     * @param ui
     *            to get UI
     * @return ui
     */
    public abstract ImageView getUi(int ui);

    /**
     * Set ui loading
     * 
     * @param ui
     *            the ui
     * @param start
     *            if start animation
     */
    private void _setUiLoading(int ui, boolean start) {
        // Stopping clears the animation and sets resource 0, leaving the indicator without the
        // loading drawable.
        if (start) {
            if (view == getUi(ui))
                view = null;
            getUi(ui).setImageResource(LOADING);
            getUi(ui).startAnimation(loading);
        } else {
            getUi(ui).clearAnimation();
            getUi(ui).setImageResource(0);
        }
    }

    /**
     * Start animation
     * 
     * @param ui
     *            target
     * @param color
     *            drawable resource to show
     */
    public void setUi(int ui, int color) {
        // The previously colored indicator, which may be a different one, is cleared first.
        if (view != null) {
            view.clearAnimation();
            view.setImageResource(0);
        }
        view = getUi(ui);
        view.setImageResource(color);
        // The color stays only until the single pulse ends, when onAnimationEnd clears it again.
        view.startAnimation(turnLedOn);
    }

    /**
     * Set UI running
     * @param ui the target UI
     * @param start loading start, false to stop
     */
    public void setUiLoading(int ui, boolean start) {
        // Encodes the boolean as 1 or 0 because a Message only carries ints in arg2.
        send(1, ui, (start ? 1 : 0));
    }

    /**
     * Set UI has finished successfully
     * @param ui the target UI
     */
    public void setUiGood(int ui) {
        // The stop-loading message is posted before the color message, so the handler clears the
        // loading pulse before the color appears.
        setUiLoading(ui, false);
        send(ui, GREEN);
    }

    /**
     * Set UI has finished with warning
     * @param ui the target
     */
    public void setUiWarning(int ui) {
        setUiLoading(ui, false);
        send(ui, YELLOW);
    }

    /**
     * Set UI has finished with error
     * @param ui the target UI
     */
    public void setUiBad(int ui) {
        setUiLoading(ui, false);
        send(ui, RED);
    }
    @Override
    public void onAnimationEnd(Animation animation) {
        // Acts on the static view, meaning the indicator colored last.
        view.clearAnimation();
        view.setImageResource(0);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Setup overloading
     * 
     * @param ui
     *            to set UI
     * @param color
     *            to set UI
     */
    private void send(int ui, int color) {
        // Uses a "what" of 0, so the handler treats this message as a color change.
        send(0, ui, color);
    }

    /**
     * Setup the message
     * 
     * @param what 1 for loading, 0 for a color change
     * @param arg1 the target UI
     * @param arg2 the loading flag or the color resource
     * */
    private void send(int what, int arg1, int arg2) {
        handler.obtainMessage(what, arg1, arg2).sendToTarget();
    }

}
