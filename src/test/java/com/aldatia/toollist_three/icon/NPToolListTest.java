/*
 * Tests the tool list's floating icon and the NPToolListActivity it opens, against a
 * PlatformServer, from a plain Activity acting as the game. setUp stores a uid, account and
 * password in the "LocalData" preferences, and the tool list reads these. Helpers find views by
 * walking the decor tree, open the tool list by tapping the icon and building the activity it
 * started, and wait for a loaded URL or shown text. The tests cover tabs and their pages,
 * landscape layout, edge snapping after a drag, the resting height, rebuilding the icon, its fade
 * timer and the web account login answer.
 */
package com.aldatia.toollist_three.icon;

import static com.aldatia.testsupport.TestPlatform.APP_ID;
import static com.aldatia.testsupport.TestPlatform.APP_KEY;
import static com.aldatia.testsupport.TestPlatform.idleUntil;
import static com.aldatia.testsupport.TestPlatform.startPlatform;
import static com.aldatia.testsupport.ToolListIcon.start;
import static com.aldatia.testsupport.ToolListIcon.tap;
import static com.aldatia.testsupport.ToolListIcon.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldatia.authclient_three.LocalData;
import com.aldatia.authclient_three.NPBookMarkData;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.toollist_three.main.NPToolListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import platformstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NPToolListTest {

    private PlatformServer platform;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        platform = startPlatform();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        game.getSharedPreferences("LocalData", Context.MODE_PRIVATE).edit().putString("NPGameUid", "G-7")
                .putString("Account", "guest-1").putString("Password", "pw-1").commit();
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    /**
     * Collects views depth-first, parent before children, so index 0 is the first match in layout
     * order. Tests rely on that to pick the close button, the red dot and the page's WebView.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private NPToolListActivity openToolList(View icon) {
        // A tap must start NPToolListActivity. It is then built from that same intent, so the
        // extras set by the icon reach it.
        Intent started = tap(game, icon);
        assertEquals(NPToolListActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<NPToolListActivity> controller = Robolectric.buildActivity(NPToolListActivity.class, started).setup();
        return controller.get();
    }

    /**
     * Waits up to 20 s for the first WebView's load to start, then answers its URL.
     */
    private String lastUrl(Activity activity) {
        WebView page = find(activity.getWindow().getDecorView(), WebView.class).get(0);
        idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        return shadowOf(page).getLastLoadedUrl();
    }

    /**
     * Buttons are left out because tab labels are TextViews too. The call fails after 20 s when no
     * text contains part, and returning part lets a test read as a check.
     */
    private String message(Activity activity, String part) {
        idleUntil(() -> find(activity.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> !(t instanceof Button) && t.getText().toString().contains(part)));
        return part;
    }

    @Test
    public void theIconOpensTheToolListWhoseTabsLoadTheirPages() throws Exception {
        // The platform treats G-7, the uid from setUp, as VIP, so isVIPPlayer turns true after
        // start.
        platform.makeVIP("G-7");
        View icon = start(game);
        assertEquals(5, NPPlayGameSDK.npBookMarkDataList.size());
        idleUntil(() -> NPPlayGameSDK.isVIPPlayer);
        // a newer board date than the one seen shows the red dot
        LocalData.save9SGroupLogdate(game, "20000101");

        // With the VIP flag set, the portrait tool list shows all five tabs, and the first Button
        // found is the close button.
        NPToolListActivity toolList = openToolList(icon);
        View decor = toolList.getWindow().getDecorView();
        List<Button> tabs = new ArrayList<>(find(decor, Button.class));
        tabs.remove(0); // the close button
        assertEquals(5, tabs.size());
        // The first tab opens on the banner page and the "News" text.
        assertTrue(lastUrl(toolList).contains("/page/banner"));
        message(toolList, "News");
        ImageView redDot = find(decor, ImageView.class).get(0);
        assertEquals(View.VISIBLE, redDot.getVisibility());

        // Opening the board tab hides the red dot and stores the board's date as the seen one, so
        // the dot stays off next time.
        tabs.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, redDot.getVisibility());
        assertEquals(NPPlayGameSDK.boardLogdate, LocalData.get9SGroupLogdate(toolList, false));
        message(toolList, "New event");

        tabs.get(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The page URL carries the server and role ids that start passed in, here s-1 and r-1.
        assertTrue(lastUrl(toolList).contains("Serverid=s-1&Role=r-1"));

        tabs.get(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        message(toolList, "VIP member");
        // tapped again, the VIP tab loads its four lines once
        tabs.get(4).performClick();
        message(toolList, "VIP member");
        // This wait gives a second load time to land. Four lines after it show the VIP text was
        // not appended twice.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, find(decor, TextView.class).stream().filter(t -> t.getText().toString().contains("VIP member"))
                .findFirst().get().getText().toString().split("\n").length);

        tabs.get(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        message(toolList, "Account : guest-1");
        Intent scan = new Intent();
        scan.putExtra("SCAN_RESULT", "qr-42");
        // A QR scan result is handed in the way the scanner activity would return it. The token
        // must reach the platform's QR login call, and the account is named in the confirmation.
        toolList.onActivityResult(NPToolListActivity.TOOLLIST_QRCODE, Activity.RESULT_OK, scan);
        message(toolList, "Web login confirmed for guest-1");
        assertEquals("qr-42", platform.request("/api/MemberV3/QRCodeLogin").get("QRToken"));
    }

    @Test
    public void inLandscapeTheToolListOpensBesideItsTabsAndADragSnapsTheIconToTheNearerEdge() throws Exception {
        // In landscape only four tabs are counted after the close button, and the tool list still
        // opens on the banner.
        RuntimeEnvironment.setQualifiers("+land");
        View icon = start(game);
        NPToolListActivity toolList = openToolList(icon);
        assertEquals(4, find(toolList.getWindow().getDecorView(), Button.class).size() - 1);
        assertTrue(lastUrl(toolList).contains("/page/banner"));

        // Dragging to x 600 snaps the icon to position 1, and dragging back to x 10 snaps it to 0.
        touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
        touch(icon, MotionEvent.ACTION_MOVE, 600, 80);
        touch(icon, MotionEvent.ACTION_UP, 600, 80);
        assertEquals(1, NPPlayGameSDK.toollistPosition);
        touch(icon, MotionEvent.ACTION_DOWN, 600, 80);
        touch(icon, MotionEvent.ACTION_MOVE, 10, 80);
        touch(icon, MotionEvent.ACTION_UP, 10, 80);
        assertEquals(0, NPPlayGameSDK.toollistPosition);
        // Neither drag counts as a tap, so no activity is started.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void theIconRestsAtTheHeightTheGameGivesUntilADragMovesIt() throws Exception {
        // The stored drag height is reset first, so the height passed to start decides where the
        // icon rests: y 300 in its window's layout params.
        NPPlayGameSDK.toollistYaxis = 0;
        View icon = start(game, 300);
        assertEquals(300, ((WindowManager.LayoutParams) icon.getRootView().getLayoutParams()).y);
    }

    @Test
    public void anIconDestroyedAfterAMoveIsBuiltAgainAndItsMenuItemsAnswerTaps() {
        NPToolList list = new NPToolList();
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Showing twice, destroying and showing again must leave one icon window with id 101, not
        // a duplicate.
        list.setIcon(game, image, 0);
        list.show();
        list.setIcon(game, image, 0);
        list.show();
        list.toolListOnDestory();
        list.setIcon(game, image, 0);
        list.show();
        ShadowWindowManagerImpl wm = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, wm.getViews().stream().filter(v -> v.getId() == 101).count());

        NPToolListItem item = new NPToolListItem(1, 0, null, "");
        list.addItems(Collections.singletonList(item));
        // A tap on a menu item's view starts an animation on it.
        item.getCloneView().performClick();
        assertNotNull(item.getCloneView().getAnimation());
    }

    @Test
    public void aPlayerWhoIsNoVIPCanLeaveAFirstVIPPage() {
        // The list begins with a VIP bookmark for a player who is not VIP. Only the close button
        // and the board's tab become buttons, and the board still opens and shows its text.
        NPPlayGameSDK.isVIPPlayer = false;
        Bitmap mark = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        NPPlayGameSDK.npBookMarkDataList = Arrays.asList(new NPBookMarkData("VIP", "VIP", mark, mark),
                new NPBookMarkData("9sGroup", "Board", mark, mark));
        NPToolListActivity toolList = Robolectric.buildActivity(NPToolListActivity.class).setup().get();
        List<Button> buttons = find(toolList.getWindow().getDecorView(), Button.class);
        assertEquals(2, buttons.size()); // the close button and the board's
        buttons.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        message(toolList, "New event");
    }

    @Test
    public void aSecondStartKeepsItsIconOpaqueUntilItsOwnTenSecondsPass() throws Exception {
        // The first icon is 6 s old when the second start runs.
        View first = start(game);
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        NPToolList.Start(game, APP_ID, APP_KEY, "s-2", "r-2", 0, 0);
        ShadowWindowManagerImpl wm = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        idleUntil(() -> wm.getViews().stream().anyMatch(v -> v.getId() == 101 && v != first.getRootView()));
        View second = wm.getViews().stream().filter(v -> v.getId() == 101).findFirst().get().findViewById(106);
        // Six seconds after the second start it is still fully opaque, which would not hold if the
        // first start's timer applied. At 11 s it has faded to half.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertEquals(1.0f, second.getAlpha(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(0.5f, second.getAlpha(), 0);
    }

    @Test
    public void webLoginAnswersTheAccountOnlyForAGoogleBoundPlayerTheServerKnows() {
        List<Object[]> answers = new ArrayList<>();
        // The listener records each answer's code and extras bundle.
        NPToolList.onToolListListener record = (code, message, extras) -> answers.add(new Object[] {code, extras});
        new NPToolList().getWebAccountLogin(game, APP_ID, APP_KEY, record);
        // With no OpenID stored, the answer comes back at once as -11, before any request.
        assertEquals(-11, answers.remove(0)[0]);

        game.getSharedPreferences("LocalData", Context.MODE_PRIVATE).edit().putString("OpenID", "g-42").commit();
        // With an OpenID stored, the server answers 1, and the bundle carries the account and
        // password from LocalData.
        new NPToolList().getWebAccountLogin(game, APP_ID, APP_KEY, record);
        idleUntil(() -> !answers.isEmpty());
        Object[] answer = answers.remove(0);
        assertEquals(1, answer[0]);
        assertEquals("guest-1", ((Bundle) answer[1]).getString(AldaTiaToolKeys.Account.toString()));
        assertEquals("pw-1", ((Bundle) answer[1]).getString(AldaTiaToolKeys.Password.toString()));

        // For an app id the server does not know, the answer is -1, yet the request still reaches
        // the platform.
        new NPToolList().getWebAccountLogin(game, "other-app", APP_KEY, record);
        idleUntil(() -> !answers.isEmpty());
        assertEquals(-1, answers.remove(0)[0]);
        assertNotNull(platform.request("/api/ToolList/GetToolListAccount"));
    }
}
