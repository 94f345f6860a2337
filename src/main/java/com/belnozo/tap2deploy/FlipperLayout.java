/*
 * Holds two stacked child views, treating the first as the front and the second as the back, and
 * switches which one is visible either instantly or with a pair of flip animations. The
 * constructor reads the direction attribute and loads four animators, either horizontal or
 * vertical. onFinishInflate then binds the children and hides whichever side is not showing. The
 * showingFront flag is the shared state: setToFront and setToBack change it with no animation,
 * flipToFront and flipToBack animate only when it actually changes, and flip chooses between them.
 */
package com.belnozo.tap2deploy;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.belnozo.tap2deploy.util.Log;

public class FlipperLayout extends RelativeLayout {

    /**
     * Values of the direction attribute; only 0 selects the horizontal animators, and any other
     * value takes the vertical branch.
     */
    private static final int DIRECTION_HORIZONTAL = 0;
    private static final int DIRECTION_VERTICAL   = 1;

    private int direction = DIRECTION_HORIZONTAL;

    private View front;
    private View back;

    /**
     * Starts true, so a freshly inflated layout shows the first child.
     */
    private boolean showingFront = true;

    // Front
    private Animator animFrontIn;
    private Animator animFrontOut;

    // Back
    private Animator animBackIn;
    private Animator animBackOut;

    private Animator animLeftIn;
    private Animator animLeftOut;
    private Animator animRightIn;
    private Animator animRightOut;

    public FlipperLayout(Context context) {
        super(context);
    }

    public FlipperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // When direction is not set in XML it defaults to horizontal; the TypedArray is recycled
        // once the animators are loaded.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CardFlipperView, 0, 0);

        direction = typedArray.getInt(R.styleable.CardFlipperView_direction, DIRECTION_HORIZONTAL);

        // Each flip pairs an entering animator with a leaving one: front-in with back-out, and
        // back-in with front-out.
        if ( direction == DIRECTION_HORIZONTAL ) {
            animFrontIn = AnimatorInflater.loadAnimator(context, R.anim.card_flip_right_in);
            animBackOut = AnimatorInflater.loadAnimator(context, R.anim.card_flip_right_out);
            animBackIn  = AnimatorInflater.loadAnimator(context, R.anim.card_flip_left_in);
            animFrontOut= AnimatorInflater.loadAnimator(context, R.anim.card_flip_left_out);
        } else {
            animFrontIn = AnimatorInflater.loadAnimator(context, R.anim.card_flip_top_in);
            animBackOut = AnimatorInflater.loadAnimator(context, R.anim.card_flip_top_out);
            animBackIn  = AnimatorInflater.loadAnimator(context, R.anim.card_flip_bottom_in);
            animFrontOut= AnimatorInflater.loadAnimator(context, R.anim.card_flip_bottom_out);
        }
        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With any other child count the error is logged and front and back stay unassigned.
        if ( getChildCount() != 2 ) {
            Log.e("I need 2 children, got " + getChildCount(), true);
        } else {
            front = getChildAt(0);
            back = getChildAt(1);

            // Hiding uses alpha only, so both children stay laid out on top of each other.
            if ( showingFront ) {
                back.setAlpha(0f);
            } else {
                front.setAlpha(0f);
            }
        }
    }

    public void setToFront() {
        showingFront = true;

        // Both rotation axes are zeroed and alpha is set directly on the shown side, so the switch
        // is immediate.
        back.setAlpha(0f);
        front.setRotationX(0f);
        front.setRotationY(0f);
        front.setAlpha(1f);
    }

    public void setToBack() {
        showingFront = false;

        front.setAlpha(0f);
        back.setRotationX(0f);
        back.setRotationY(0f);
        back.setAlpha(1f);
    }

    public void flip() {
        if ( showingFront ) {
            flipToBack();
        } else {
            flipToFront();
        }
    }

    public void flipToFront() {
        // Calling this while the front already shows does nothing; the flag changes before the
        // animators start, so a following flip() goes the other way.
        if ( !showingFront ) {
            showingFront = true;

            // The same Animator instances are reused for every flip, so their targets are set
            // again before each start.
            animFrontIn.setTarget(front);
            animBackOut.setTarget(back);

            animFrontIn.start();
            animBackOut.start();
        }
    }

    public void flipToBack() {
        if ( showingFront ) {
            showingFront = false;

            animBackIn.setTarget(back);
            animFrontOut.setTarget(front);

            animBackIn.start();
            animFrontOut.start();
        }
    }
}
