/*
 * Stand-in for starting the app on a phone: the start command
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * sets up the phone (DeviceStandIn) and its DXU (DxuStandIn), launches Tap2Deploy as Android
 * does from the launcher, and prints what the main screen shows. Not shipped.
 */
package com.belnozo.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belnozo.tap2deploy.R;
import com.belnozo.tap2deploy.Tap2Deploy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DeviceStandIn.setUp(app);
        DxuStandIn dxu = new DxuStandIn(app);
        dxu.start();
        System.out.println("DXU stand-in serving on " + dxu.getServer());

        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Tap2Deploy.class.getName());
        ActivityController<Tap2Deploy> controller = Robolectric.buildActivity(Tap2Deploy.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        printScreen(controller.get());

        controller.pause().stop().destroy();
        dxu.stop();
    }

    /** Prints the card in front, the visible texts and check boxes, and the menu. */
    public static void printScreen(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        Fragment front = activity.getFragmentManager().findFragmentById(R.id.main_content);
        System.out.println("Card in front: " + (front == null ? "none" : front.getClass().getSimpleName()));
        printViews(activity.getWindow().getDecorView());

        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            items.append(i == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
        }
        System.out.println("Menu: " + items);
    }

    private static void printViews(View v) {
        // Hidden, or faded out (FlipperLayout hides the side it doesn't show with alpha 0)
        if (!v.isShown() || v.getAlpha() == 0f) {
            return;
        }
        if (v instanceof CheckBox) {
            CheckBox box = (CheckBox) v;
            System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i));
            }
        }
    }
}
