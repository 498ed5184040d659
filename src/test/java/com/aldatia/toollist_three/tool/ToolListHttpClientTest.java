/*
 * Drives ToolListHttpClient against a PlatformServer and checks, for each request, both the
 * parameters the server recorded and what the matching listener was told. setUp stores the
 * player's ids in the LocalData preferences, builds the client on a Robolectric activity and
 * registers one listener per answer group. Each listener appends "name code type" to answers, and
 * next() pops the oldest entry, so assertions consume answers in call order. The first test
 * follows successful calls. The second changes the AppKey, the server's answers, the network and
 * the AppID one after another, so each later step inherits the earlier changes.
 */
package com.aldatia.toollist_three.tool;

import static com.aldatia.testsupport.TestPlatform.goOffline;
import static com.aldatia.testsupport.TestPlatform.idleUntil;
import static com.aldatia.testsupport.TestPlatform.startPlatform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;

import com.aldatia.authclient_three.AuthHttpClient;
import com.aldatia.authclient_three.NPPlayGameSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import platformstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ToolListHttpClientTest {

    /**
     * request() on it reads the parameters of the last call to a path, matched ignoring case
     * because the server lowercases both the stored and the asked path.
     */
    private PlatformServer platform;
    private Activity act;
    private ToolListHttpClient client;
    /** each answer as "listener code type" */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        platform = startPlatform();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes synchronously, so the ids are stored before the client is built; the
        // test later expects NPGameUid (game-7) to come back as the Uid and GameUid parameters.
        act.getSharedPreferences("LocalData", Context.MODE_PRIVATE).edit()
                .putString("OpenID", "g-42").putString("NPUid", "np-7").putString("NPGameUid", "game-7")
                .putString("Account", "guest-1").commit();
        client = new ToolListHttpClient(act);
        // Every listener keeps only the code and type and drops data and post, so a test sees
        // which listener answered, with what code, and for which request type.
        client.setBannerHttpListener((code, data, post, type) -> answers.add("banner " + code + " " + type));
        client.setBoardHttpListener((code, data, post, type) -> answers.add("board " + code + " " + type));
        client.setSuggestHttpListener((code, data, post, type) -> answers.add("suggest " + code + " " + type));
        client.setMemberHttpListener((code, data, post, type) -> answers.add("member " + code + " " + type));
        client.setQRCodeLoginHttpListener((code, data, post, type) -> answers.add("qrcode " + code + " " + type));
        client.setToolVIPHttpListener((code, data, post, type) -> answers.add("vip " + code + " " + type));
    }

    @After
    public void tearDown() {
        // stop clears the http.proxyHost and http.proxyPort properties that PlatformServer.start
        // sets, then shuts the server down.
        platform.stop();
    }

    private String next() {
        // Answers arrive through listener callbacks, so this relies on idleUntil returning only
        // once one is recorded; remove(0) on an empty list would throw IndexOutOfBoundsException
        // instead.
        idleUntil(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    @Test
    public void eachRequestReachesItsAddressAndItsAnswerItsListener() {
        // The third argument, 3, is expected to reach the server as Index, and the answer to go to
        // the board listener with type 3.
        client.toolListHttpConnection(act, ToolListCommandType.GetAnnouncementListSecondPage, 3, "");
        assertEquals("board 1 3", next());
        assertEquals("3", platform.request("/api/ToolList/AnnouncementListSecondPage").get("Index"));

        // These statics are set before the call that should carry them; the server should then see
        // Serverid s-2 and Uid game-7, the latter from the NPGameUid preference rather than NPUid
        // or OpenID.
        NPPlayGameSDK.toollistServerID = "s-2";
        NPPlayGameSDK.toollistRoleID = "r-5";
        client.toolListHttpConnection(act, ToolListCommandType.GetCustomerServicePage, -1, "");
        assertEquals("suggest 1 4", next());
        assertEquals("s-2", platform.request("/api/ToolList/CustomerServicePage").get("Serverid"));
        assertEquals("game-7", platform.request("/api/ToolList/CustomerServicePage").get("Uid"));

        // QRCodeLogin's parameters travel AES-encrypted, signed inside
        client.toolListHttpConnection(act, ToolListCommandType.QRCodeLogin, -1, "qr-token-9");
        assertEquals("qrcode 1 6", next());
        // The server can report QRToken because answerOf merges the decrypted Data into the same
        // map that handle already stored for this path.
        assertEquals("qr-token-9", platform.request("/api/MemberV3/QRCodeLogin").get("QRToken"));

        client.toolListHttpConnection(act, ToolListCommandType.GetVIPGiftListInfo, -1, "");
        // Going through toolListHttpConnection gives the same type, 10, as the direct
        // getVIPGiftListInfo call below.
        assertEquals("vip 1 10", next());

        client.getGameToolsVVIPMainTitle();
        assertEquals("vip 1 7", next());
        // The qualifications answer takes its code from the VIP set, so without this grant the
        // server would answer code -1.
        platform.makeVIP("game-7");
        client.getVIPMemberQualifications();
        assertEquals("vip 1 8", next());
        assertEquals("game-7", platform.request("/api/VIPMember/GetVIPMemberQualifications").get("GameUid"));
        client.getGameToolsVVIPNewDiscountInfo();
        assertEquals("vip 1 9", next());
        client.getVIPGiftListInfo();
        assertEquals("vip 1 10", next());
        // The gift-list request is expected to name GooglePlay as its OpenID channel.
        assertEquals("GooglePlay", platform.request("/api/MemberV3/GetList").get("OpenIDChannel"));

        // a language with its script goes whole, and the parameters after it too
        RuntimeEnvironment.setQualifiers("b+zh+Hant+TW");
        // Robolectric's qualifier b+zh+Hant+TW sets the locale zh-Hant-TW, whose Java
        // Locale.toString() is zh_TW_#Hant: language, country, then # and the script.
        client.getVIPGiftListInfo();
        assertEquals("vip 1 10", next());
        assertEquals("zh_TW_#Hant", platform.request("/api/MemberV3/GetList").get("Language"));
    }

    @Test
    public void errorsReachTheListenerWithTheirCodes() {
        // A wrong key is expected to make the GetList sign differ from the md5 the server computes
        // with its own AppKey, so the server answers Status -1; the key stays wrong for the rest
        // of this test.
        AuthHttpClient.AppKey = "wrong-key";
        client.getVIPGiftListInfo();
        assertEquals("vip -1 10", next());

        // A fixed answer serves every later request on that path. Here HTTP 500 is expected to
        // give -1001 to the VIP listener, but -1000 to the member listener below.
        platform.answer("/api/ToolList/GameToolsVVIPMainTitle", 500, "down");
        client.getGameToolsVVIPMainTitle();
        assertEquals("vip -1001 7", next());
        platform.answer("/api/ToolList/GetToolListAccount", 500, "down");
        client.toolListHttpConnection(act, ToolListCommandType.GetMemberListItemTitle, -1, "");
        assertEquals("member -1000 5", next());
        // An empty 200 body makes handle send a length of -1, meaning no body, and the listener is
        // expected to get -1001.
        platform.answer("/api/ToolList/AnnouncementListMainPage", 200, "");
        client.toolListHttpConnection(act, ToolListCommandType.GetAnnouncementListMainPage, -1, "");
        assertEquals("board -1001 2", next());
        // A 200 body that is not JSON is expected to give -1002.
        platform.answer("/api/ToolList/CustomerServicePage", 200, "<html>");
        client.toolListHttpConnection(act, ToolListCommandType.GetCustomerServicePage, -1, "");
        assertEquals("suggest -1002 4", next());

        // With the device offline, the QRCodeLogin listener is expected to get -500.
        goOffline(act);
        client.toolListHttpConnection(act, ToolListCommandType.QRCodeLogin, -1, "qr");
        assertEquals("qrcode -500 6", next());

        // An empty AppID is expected to stop the banner request with -501. It is set last so that
        // the earlier steps still pass the server's AppID check.
        AuthHttpClient.AppID = "";
        client.toolListHttpConnection(act, ToolListCommandType.GetToollistBanner, -1, "");
        assertEquals("banner -501 1", next());
        // handle stores a request's parameters before choosing a fixed answer, so the MainTitle
        // request that got 500 above is still on record.
        assertNotNull(platform.request("/api/ToolList/GameToolsVVIPMainTitle"));
    }
}
