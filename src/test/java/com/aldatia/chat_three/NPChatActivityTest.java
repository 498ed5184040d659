/*
 * Robolectric tests of NPChatActivity. One test opens it from the tool list's chatroom icon; the
 * others start it straight from an Intent with one channel or none. byName finds views by resource
 * name. iconOf reads which drawable resource the first image inside a tab was made from, so
 * pressed and plain tab icons can be told apart. setUp starts the stub and resets the SDK's static
 * chatPageIndex, which the activity moves as the page changes.
 */
package com.aldatia.chat_three;

import static com.aldatia.testsupport.TestPlatform.startPlatform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldatia.authclient_three.NPChatChannelData;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.testsupport.ToolListIcon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platformstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NPChatActivityTest {

    private PlatformServer platform;

    @Before
    public void setUp() throws Exception {
        platform = startPlatform();
        // chatPageIndex is static and outlives each test, so it is set back to the first page.
        NPPlayGameSDK.chatPageIndex = 0;
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    private static View byName(Activity act, View root, String id) {
        return root.findViewById(act.getResources().getIdentifier(id, "id", act.getPackageName()));
    }

    private static int iconOf(View tab) {
        return shadowOf(((ImageView) ((ViewGroup) tab).getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    private static int drawable(Activity act, String name) {
        return act.getResources().getIdentifier(name, "drawable", act.getPackageName());
    }

    @Test
    public void theToolListsChatroomOpensOnePagePerChannelAndTheTabsFollowThePage() throws Exception {
        // The stub's tool list offers the chatroom. Tapping the icon must start NPChatActivity,
        // which the test then builds from that same Intent.
        platform.setToolListFunction("Chatroom");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Intent started = ToolListIcon.tap(game, ToolListIcon.start(game));
        assertEquals(NPChatActivity.class.getName(), started.getComponent().getClassName());
        NPChatActivity chat = Robolectric.buildActivity(NPChatActivity.class, started).setup().get();

        View bar = chat.getSupportActionBar().getCustomView();
        assertEquals("Chat", ((TextView) byName(chat, bar, "chatTitle")).getText().toString());
        TextView branch = (TextView) byName(chat, bar, "AreaAndSchool");
        // The branch label follows the selected channel: the world channel here, the server
        // channel after the second tab is clicked.
        assertEquals("world of 10001", branch.getText().toString());
        ViewGroup tabs = (ViewGroup) byName(chat, chat.getWindow().getDecorView(), "tab_linearlayout");
        // There are three channel tabs, and only the selected first tab shows its _press icon.
        assertEquals(3, tabs.getChildCount());
        assertEquals(drawable(chat, "np_chat_world_press"), iconOf(tabs.getChildAt(0)));
        assertEquals(drawable(chat, "np_chat_server"), iconOf(tabs.getChildAt(1)));

        // Clicking a tab moves the pager and chatPageIndex to it, starts the cursor animation and
        // moves the pressed icon to that tab.
        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) byName(chat, chat.getWindow().getDecorView(), "viewpager");
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, NPPlayGameSDK.chatPageIndex);
        assertNotNull(byName(chat, chat.getWindow().getDecorView(), "cursor").getAnimation());
        assertEquals(drawable(chat, "np_chat_world"), iconOf(tabs.getChildAt(0)));
        assertEquals(drawable(chat, "np_chat_server_press"), iconOf(tabs.getChildAt(1)));
        assertEquals("server of 10001", branch.getText().toString());

        assertEquals(3, chat.getSupportFragmentManager().getFragments().size());
        // Each of the three pages is a WebView. Its URL carries the page's channel (the ChannelTag
        // argument from its eighth character on) and the role, the server and a count of 20.
        for (int i = 0; i < 3; i++) {
            Fragment page = chat.getSupportFragmentManager().getFragments().get(i);
            String url = shadowOf((WebView) page.getView()).getLastLoadedUrl();
            assertTrue(url, url.contains("ChannelTag=Channel" + page.getArguments().getString("ChannelTag").substring(7)));
            assertTrue(url, url.contains("RoleID=r-1&ServerID=s-1&Count=20"));
        }
        // The bar's logout button finishes the activity.
        byName(chat, bar, "logout").performClick();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void withOneChannelAndNoBarInfoTheBranchIsNotShown() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), NPChatActivity.class);
        // With ShowChatBarInfo false the branch label stays empty. With no ChatBarTitle extra, the
        // title shows 聊天室.
        intent.putExtra("ShowChatBarInfo", false);
        intent.putExtra("FirstChannelData", new NPChatChannelData("world", "World", "W1", "np_chat_world", "np_chat_world_press"));
        NPChatActivity chat = Robolectric.buildActivity(NPChatActivity.class, intent).setup().get();
        View bar = chat.getSupportActionBar().getCustomView();
        assertEquals("", ((TextView) byName(chat, bar, "AreaAndSchool")).getText().toString());
        assertEquals("聊天室", ((TextView) byName(chat, bar, "chatTitle")).getText().toString());
        assertEquals(1, ((ViewGroup) byName(chat, chat.getWindow().getDecorView(), "tab_linearlayout")).getChildCount());
        assertEquals(1, chat.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void withNoChannelTheChatOpensWithNoTabs() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), NPChatActivity.class);
        NPChatActivity chat = Robolectric.buildActivity(NPChatActivity.class, intent).setup().get();
        // With no channel extras the title is 聊天室. When the same Intent is given a ChatBarTitle,
        // there is still no branch text and no tab.
        assertEquals("聊天室", ((TextView) byName(chat, chat.getSupportActionBar().getCustomView(), "chatTitle")).getText().toString());

        intent.putExtra("ChatBarTitle", "Chat");
        chat = Robolectric.buildActivity(NPChatActivity.class, intent).setup().get();
        assertEquals("", ((TextView) byName(chat, chat.getSupportActionBar().getCustomView(), "AreaAndSchool")).getText().toString());
        assertEquals(0, ((ViewGroup) byName(chat, chat.getWindow().getDecorView(), "tab_linearlayout")).getChildCount());
    }
}
