/*
 * Switches the main content between a front and a back fragment with card-flip animations, or
 * animates one View when built with a View. In fragment mode the front fragment is added at
 * construction under the tag "front", flipping to the back replaces it with a new back fragment on
 * the back stack, and flipping to the front pops that stack. Which side is showing is never stored
 * in a field; it is read from the FragmentManager by looking up the tag "back".
 */
package com.belnozo.tap2deploy;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belnozo.tap2deploy.util.Log;

/**
 * An abstraction to flip between front and back UI elements.
 */
public class CardFlipper {
    private Fragment frontObject = null;
    private Fragment backObject = null;

    /**
     * These four animations are loaded only by the View constructor; fragment mode passes
     * animation resource ids straight to the transaction instead.
     */
    private Animation animRightIn;
    private Animation animRightOut;
    private Animation animLeftIn;
    private Animation animLeftOut;

    /**
     * Assigned only by the fragment constructor; showingBack, and therefore getCurrent,
     * flipToFront, flipToBack and flipFragments, read it.
     */
    private FragmentManager fragmentManager;

    private Activity activity;
    /**
     * A non-null front class is what flip uses to decide whether fragment transactions are needed.
     */
    private Class<?> front;
    private Class<?> back;

    private View viewToFlip;

    /**
     * The default initializer.
     * 
     * @param a
     *            The activity that this CardFlipper exists within.
     * @param v
     *            A View to animate when flipping.
     */
    public CardFlipper(Activity a, View v) {
        activity = a;
        viewToFlip = v;
        front = null;
        back = null;

        animRightIn = AnimationUtils.loadAnimation(a,
                R.anim.card_flip_right_in);
        animRightOut = AnimationUtils.loadAnimation(a,
                R.anim.card_flip_right_out);
        animLeftIn = AnimationUtils.loadAnimation(a, R.anim.card_flip_left_in);
        animLeftOut = AnimationUtils.loadAnimation(a,
                R.anim.card_flip_left_out);
    }

    /**
     * This initializer loads card UIs as fragments instead of UI resources.
     * 
     * @param a
     *            The activity that this CardFlipper exists within.
     * @param front
     *            A Fragment class to implement the front of the card.
     * @param back
     *            A Fragment class to implement the back of the card.
     */
    public CardFlipper(Activity a, Class<?> front, Class<?> back) {
        activity = a;
        this.front = front;
        this.back = back;

        fragmentManager = a.getFragmentManager();

        viewToFlip = null;

        try {
            // newInstance needs an accessible no-argument constructor; if it fails the trace is
            // printed, frontObject stays null and nothing is added.
            frontObject = (Fragment) this.front.newInstance();

            // The tag "front" is set here; the side is later told apart only by looking for
            // "back".
            fragmentManager.beginTransaction()
                    .add(R.id.main_content, frontObject, "front").commit();

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get a reference to the front UI fragment, if applicable.
     * 
     * @return A Fragment object for the front UI.
     */
    public Fragment getFront() {
        return frontObject;
    }

    /**
     * Get a reference to the back UI fragment, if applicable.
     * 
     * @return A Fragment object for the back UI.
     */
    public Fragment getBack() {
        return backObject;
    }

    /**
     * Retrieve the currently visible fragment. Only available when used by the
     * advanced initializer.
     * 
     * @return A reference to the current Fragment.
     */
    public Fragment getCurrent() {
        // Returns null while the back is showing but backObject could not be created, since the
        // field is only assigned on success.
        return (showingBack() ? backObject : frontObject);
    }

    /**
     * Show the front part of the object's UI.
     */
    public void flipToFront() {
        if (showingBack())
            flip();
        else
            Log.d("Already front");
    }

    /**
     * Show the back of the object's UI.
     */
    public void flipToBack() {
        if (!showingBack())
            flip();
        else
            Log.d("Already back");
    }

    /**
     * Flip back and forth, switching between the front and back UI layers.
     */
    public void flip() {
        // View animation and fragment flipping are independent: with a View only the first runs,
        // with fragment classes only the second does anything.
        flipResources();
        if (front != null)
            flipFragments();
    }

    /**
     * Initiates the resource flipping animations based upon the viewToFlip
     * value.
     */
    public void flipResources() {
        // Always plays the same left-in animation whichever side is showing.
        if (viewToFlip != null)
            viewToFlip.startAnimation(animLeftIn);
    }

    /**
     * Initiates the fragment view flipping animations.
     */
    public void flipFragments() {
        // The side is read from the manager rather than a field, so it follows back-stack pops
        // made by other code too.
        if (showingBack()) {
            Log.d("Flipping to front");

            // Popping reverses the replace transaction, which brings back the front fragment added
            // at construction; the back fragment reference is then dropped.
            fragmentManager.popBackStack();
            backObject = null;

        } else {
            Log.d("Flipping to back");
            try {
                // A new back fragment is created on every flip to the back, so no state carries
                // over from an earlier back instance.
                backObject = (Fragment) back.newInstance();

                // The four ids are the enter, exit, pop-enter and pop-exit animations, and
                // addToBackStack is what lets popBackStack undo this replace.
                fragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.card_flip_right_in,
                                R.anim.card_flip_right_out,
                                R.anim.card_flip_left_in,
                                R.anim.card_flip_left_out)
                        .replace(R.id.main_content, backObject, "back")
                        .addToBackStack(null).commit();

            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Check the fragment manager to identify whether or not the back fragment
     * is present.
     * 
     * @return true if the back layer is currently visible.
     */
    private boolean showingBack() {
        // Commits and pops are carried out asynchronously by the FragmentManager, so this lookup
        // reflects a flip only once its transaction has run. A View flipper has no manager and
        // never shows a back fragment.
        return (fragmentManager != null && fragmentManager.findFragmentByTag("back") != null);
    }
}
