/*
 * Drives MainActivity and MainActivity2 under Robolectric and checks what they show and start. It
 * covers the list of other widgets, the store links, and how three views switch when a broadcast
 * reports the main app installed or removed, or when the app is present from the start.
 */
package com.brinedor.weather.widget.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brinedor.weather.widget.Host;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.WidgetActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STORE = "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DDoll";

    private static Intent started() {
        // Each call takes the next started intent off the queue, so every assertion sees only what
        // the click just before it started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Gives one mark per view in the order tv_down, bt, tv_sucess, with '+' for visible; "++-"
     * means the first two are shown and the success view is hidden.
     */
    private static String shown(MainActivity activity) {
        String shown = "";
        for (int id : new int[]{R.id.tv_down, R.id.bt, R.id.tv_sucess}) {
            shown += activity.findViewById(id).getVisibility() == View.VISIBLE ? "+" : "-";
        }
        return shown;
    }

    @Test
    public void listsOtherWidgetsAndFollowsTheMainApp() throws Exception {
        Host.start(false, Host.DATA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Settling lets the list's data arrive before the item count is read.
        Host.settle();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("market://details?id=com.brinedor.weather.widget.forecast", started().getDataString());

        assertEquals("++-", shown(activity));
        activity.findViewById(R.id.bt).performClick();
        assertEquals(STORE, started().getDataString());

        activity.sendBroadcast(new Intent(WidgetActions.ACTION_INSTALLED_MAINAPP));
        // Idling the main looper runs the activity's receiver before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("--+", shown(activity));
        activity.sendBroadcast(new Intent(WidgetActions.ACTION_REMOVE_MAINAPP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("++-", shown(activity));

        activity.findViewById(R.id.tv_add).performClick();
        assertEquals(WidgetActivity.class.getName(), started().getComponent().getClassName());

        controller.destroy();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WidgetActions.ACTION_INSTALLED_MAINAPP));
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy, the broadcast must leave the views as they were.
        assertEquals("++-", shown(activity));
    }

    @Test
    public void showsSuccessWhenTheMainAppIsInstalled() throws Exception {
        Host.start(true, Host.DATA);
        // With true passed to Host.start, the activity opens with the same marks that the install
        // broadcast produces.
        assertEquals("--+", shown(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void guideTapOpensTheStore() throws Exception {
        Host.start(false, Host.DATA);
        Robolectric.buildActivity(MainActivity2.class).setup().get().findViewById(R.id.view_root).performClick();
        assertEquals(STORE, started().getDataString());
    }
}
