/*
 * Robolectric tests of AuthHttpClient against a local platform stub: each test sends requests
 * through the client, then reads what the stub received and what the listeners were handed. setUp
 * starts the stub, builds an activity and points every listener of one client at a single
 * recorder, so answers from any feature land in one list in arrival order. tearDown stops the
 * stub. next() runs the main looper until an answer is there and takes the oldest one.
 */
package com.aldatia.authclient_three;

import static com.aldatia.testsupport.TestPlatform.goOffline;
import static com.aldatia.testsupport.TestPlatform.idleUntil;
import static com.aldatia.testsupport.TestPlatform.startPlatform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import platformstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AuthHttpClientTest {

    private PlatformServer platform;
    private Activity act;
    private AuthHttpClient client;
    /** each answer as {code, data, command type} */
    private final List<Object[]> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        platform = startPlatform();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        client = new AuthHttpClient(act);
        // The message is dropped; the tests check only code, data and command type.
        AuthHttpClient.OnAuthHttpListener record = (code, message, data, type) -> answers.add(new Object[] {code, data, type});
        client.setAuthHttpListener(record);
        client.setSwitchBindingHttpListener(record::onEvent);
        client.setMaintainHttpListener(record::onEvent);
        client.setToolListHttpListener(record::onEvent);
        client.setVIPHttpListener(record::onEvent);
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    private Object[] next() {
        idleUntil(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    private void login(String account) {
        client.authHttpConnection(act, AuthCommandType.GuestLogin, "", "", account, "pw-1", "", "", "", "", "", "");
    }

    @Test
    public void eachRequestReachesItsAddressSignedAndItsAnswerItsListener() throws Exception {
        // two requests in a row each go with their own parameters
        login("guest-1");
        client.authHttpConnection(act, AuthCommandType.QueryOpenID, "g-1", "GooglePlay", "", "", "", "", "", "", "", "");
        idleUntil(() -> answers.size() == 2);
        // The two answers may arrive in either order, so the test compares the sum of their types
        // rather than each one in turn.
        assertEquals(AuthCommandType.QueryOpenID.getIntValue() + AuthCommandType.GuestLogin.getIntValue(),
                (int) answers.remove(0)[2] + (int) answers.remove(0)[2]);
        assertEquals("g-1", platform.request("/api/MemberV3/OpenIDQuery").get("OpenID"));

        login("guest-1");
        Object[] answer = next();
        assertEquals(1, answer[0]);
        assertEquals(AuthCommandType.GuestLogin.getIntValue(), answer[2]);
        // The login answer's data is JSON whose NPUID the test expects to be 12 characters long.
        assertEquals(12, new JSONObject((String) answer[1]).getString("NPUID").length());
        Map<String, String> request = platform.request("/api/MemberV3/MakeLogin");
        assertEquals("guest-1", request.get("Account"));
        assertEquals(act.getPackageName(), request.get("PackageName"));
        assertTrue(request.containsKey("DeviceID"));

        client.authHttpConnection(act, AuthCommandType.BindingOpenID, "g-42", "GooglePlay", "", "", "np-7", "", "", "", "", "");
        answer = next();
        assertEquals(1, answer[0]);
        assertEquals(AuthCommandType.BindingOpenID.getIntValue(), answer[2]);
        assertEquals("np-7", platform.request("/api/MemberV3/OpenID").get("NPUID"));

        client.queryMaintainServerState("en");
        answer = next();
        assertEquals(1, answer[0]);
        // queryMaintainServerState answers with the GetHelmetInfo type.
        assertEquals(AuthCommandType.GetHelmetInfo.getIntValue(), answer[2]);
        assertEquals("en", platform.request("/api/Open/GetMaintainStatusV3").get("slang"));

        client.queryToolListState();
        assertEquals(AuthCommandType.GetToolListState.getIntValue(), next()[2]);
        client.queryToolListBookMark();
        answer = next();
        assertEquals(1, answer[0]);
        assertEquals(AuthCommandType.GetToolListBookmark.getIntValue(), answer[2]);
        assertEquals("2", platform.request("/api/ToolList/GetToolListBookmark").get("ToolListVersion"));

        client.sendDebugLog("project", "feature", "function", "uid-1", "", "Log", "hello");
        // SetLog hands nothing to a listener, so the test waits for the stub to record the request
        // instead. It then checks that no answer was recorded.
        idleUntil(() -> platform.request("/api/Log/SetLog") != null);
        assertEquals("hello", platform.request("/api/Log/SetLog").get("message"));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void errorsReachTheListenerWithTheirCodes() {
        // Each failure below gets its own code: -1 for a refused key, -1000 for an HTTP error
        // status, -1001 for an empty body, -1002 for a body that isn't JSON, -500 with no network
        // and -501 with an empty AppID.
        AuthHttpClient.AppKey = "wrong-key";
        login("guest-1");
        assertEquals(-1, next()[0]);

        platform.answer("/api/MemberV3/MakeLogin", 500, "down");
        login("guest-1");
        assertEquals(-1000, next()[0]);
        platform.answer("/api/MemberV3/MakeLogin", 200, "");
        login("guest-1");
        assertEquals(-1001, next()[0]);
        platform.answer("/api/MemberV3/MakeLogin", 200, "<html>");
        login("guest-1");
        assertEquals(-1002, next()[0]);

        platform.answer("/api/ToolList/GetToolListState", 503, "");
        client.queryToolListState();
        Object[] answer = next();
        // The tool-list state query reports an HTTP error as code 2000, with "Get Error : " and
        // the status in the data slot.
        assertEquals(2000, answer[0]);
        assertEquals("Get Error : 503", answer[1]);

        goOffline(act);
        login("guest-1");
        assertEquals(-500, next()[0]);

        AuthHttpClient.AppID = "";
        login("guest-1");
        assertEquals(-501, next()[0]);
    }

    @Test
    public void errorsReachTheListenerOfTheFeatureThatAsked() {
        // Errors go to the listener of the feature that made the request: a client with only a
        // transfer listener and one with only a maintain listener each receive their own failure
        // code.
        AuthHttpClient transfer = new AuthHttpClient(act);
        transfer.setTransferHttpListener((code, message, data, type) -> answers.add(new Object[] {code, data, type}));
        platform.answer("/api/MemberV3/GetAccountMigrate", 500, "down");
        transfer.authHttpConnection(act, AuthCommandType.GetAccTransferToken, "", "", "", "", "np-7", "", "", "", "", "");
        assertEquals(-1000, next()[0]);

        AuthHttpClient maintain = new AuthHttpClient(act);
        maintain.setMaintainHttpListener((code, message, data, type) -> answers.add(new Object[] {code, data, type}));
        platform.answer("/api/Open/GetMaintainStatusV3", 200, "<html>");
        maintain.queryMaintainServerState("en");
        assertEquals(-1002, next()[0]);
    }

    @Test
    public void withSslOnTheVIPQueryIsNotSentInTheClear() {
        // With sslStatus on, the VIP query fails with -1000 and the stub records no request at
        // that path.
        NPPlayGameSDK.sslStatus = true;
        client.authHttpConnection(act, AuthCommandType.QueryVIP, "", "", "", "", "np-7", "", "", "", "", "");
        assertEquals(-1000, next()[0]);
        assertEquals(null, platform.request("/API/PhoneMemberBind/VIPMemberQualifications"));
    }
}
