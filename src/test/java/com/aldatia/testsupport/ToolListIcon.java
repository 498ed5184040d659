package com.aldatia.testsupport;

import static com.aldatia.testsupport.TestPlatform.APP_ID;
import static com.aldatia.testsupport.TestPlatform.APP_KEY;
import static com.aldatia.testsupport.TestPlatform.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.aldatia.toollist_three.icon.NPToolList;

import java.lang.reflect.Field;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The tool list's floating icon as a player uses it. */
public final class ToolListIcon {

    /** Start as the game calls it; answers the icon's button once it shows over the game. */
    public static View start(Activity game) throws ReflectiveOperationException {
        return start(game, 0);
    }

    /** Start with the icon's resting height y. */
    public static View start(Activity game, int y) throws ReflectiveOperationException {
        // an icon left by an earlier test stands in that test's window, which is gone
        Field shown = NPToolList.class.getDeclaredField("npToolList");
        shown.setAccessible(true);
        // Clears the static icon so Start builds a new one in this game's window.
        shown.set(null, null);
        NPToolList.Start(game, APP_ID, APP_KEY, "s-1", "r-1", 0, y);
        ShadowWindowManagerImpl wm = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        // Waits until the window manager holds a view with id 101, then returns that view's child
        // 106.
        idleUntil(() -> wm.getViews().stream().anyMatch(v -> v.getId() == 101));
        return wm.getViews().stream().filter(v -> v.getId() == 101).findFirst().get().findViewById(106);
    }

    public static void touch(View v, int action, float x, float y) {
        // Coordinates are relative to the view; downTime and metaState are 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Taps the icon; answers the activity it started. */
    public static Intent tap(Activity game, View icon) {
        // Down and up at the same point with no move between them count as a tap. A drag starts
        // nothing, as the landscape test shows.
        touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
        touch(icon, MotionEvent.ACTION_UP, 5, 5);
        // null if the tap started no activity.
        return shadowOf(game).getNextStartedActivity();
    }
}
