/*
 * Robolectric tests of push registration and notifications against the platform stub. Registration
 * is run by hand: register starts GCMIntentService, and the test builds that service from the
 * Intent and handles it. The test then checks the token kept in Saveaccountandpassword and on the
 * stub. Other tests deliver push messages to AldaTiaGcmListenerService and schedule local
 * notifications through AlarmManager. The last one checks that a refreshed instance-id token
 * reaches AppsFlyer. posted() reads the notification with id 1, where each check expects to find
 * the latest post.
 */
package com.aldatia.niceplaygcm;

import static com.aldatia.testsupport.TestPlatform.goOffline;
import static com.aldatia.testsupport.TestPlatform.idleUntil;
import static com.aldatia.testsupport.TestPlatform.startPlatform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.aldatia.authclient_three.AuthHttpClient;
import com.appsflyer.AppsFlyerLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import platformstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private PlatformServer platform;
    private Activity act;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        platform = startPlatform();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    private Notification posted() {
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1);
    }

    /**
     * Counts the receivers registered for DISPLAY_MESSAGE_ACTION; registering adds one and
     * releaseRegisterGCM removes it.
     */
    private long displayReceivers() {
        return app.getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(CommonUtilities.DISPLAY_MESSAGE_ACTION)).count();
    }

    /** register, then GCMIntentService as Android runs it when started */
    private void registerAndRunService() {
        AldaTiaGCMRegister.register(act);
        Intent started = app.getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    @Test
    public void registrationBeforeSignInFetchesSendsKeepsAndUnregisterRemovesTheToken() {
        // With AppID emptied, as before sign-in, registration still fetches a token, sends it to
        // the stub and keeps it.
        AuthHttpClient.AppID = "";
        registerAndRunService();
        idleUntil(() -> !Saveaccountandpassword.GetRegIDString(act).isEmpty());
        String token = Saveaccountandpassword.GetRegIDString(act);
        assertTrue(platform.isPushRegistered(token));
        assertEquals(1, displayReceivers());

        // a second register re-sends the kept id, with no new token
        registerAndRunService();
        // The test waits until GCMIntentService's static register task is cleared before reading
        // what the stub received.
        idleUntil(() -> GCMIntentService.nRegisterTask == null);
        assertEquals(token, platform.request("/api/GCM/Register").get("regId"));
        assertEquals(token, Saveaccountandpassword.GetRegIDString(act));

        AldaTiaGCMRegister.unregister(act);
        idleUntil(() -> Saveaccountandpassword.GetRegIDString(act).isEmpty());
        assertFalse(platform.isPushRegistered(token));

        // releaseRegisterGCM is called twice in a row, and no display receiver may be left.
        AldaTiaGCMRegister.releaseRegisterGCM();
        AldaTiaGCMRegister.releaseRegisterGCM();
        assertEquals(0, displayReceivers());
    }

    @Test
    public void withNoNetworkNothingIsRegisteredOrRemoved() {
        // Offline, register starts no service and unregister leaves the kept id in place.
        Saveaccountandpassword.saveRegIDAndAppVersion("kept-id", act);
        goOffline(act);
        AldaTiaGCMRegister.register(act);
        assertNull(app.getNextStartedService());
        AldaTiaGCMRegister.unregister(act);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kept-id", Saveaccountandpassword.GetRegIDString(act));
    }

    @Test
    public void pushMessagesStackIntoAnInboxAndClearResetsTheHistory() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender")
                .putExtra("title", "News").putExtra("message", "first");
        // A single message is posted as big text with the push's title and text.
        Robolectric.buildService(AldaTiaGcmListenerService.class, push).create().startCommand(0, 1);
        assertEquals("News", posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("first", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.BigTextStyle.class.getName(), posted().extras.getString(Notification.EXTRA_TEMPLATE));

        AldaTiaGcmListenerService service = Robolectric.buildService(AldaTiaGcmListenerService.class).create().get();
        Bundle data = new Bundle();
        data.putString("title", "News");
        data.putString("message", "second");
        // A second message while the first is still counted turns the notification into an inbox,
        // newest line first, and the count becomes 2.
        service.onMessageReceived("sender", data);
        Notification inbox = posted();
        assertEquals(Notification.InboxStyle.class.getName(), inbox.extras.getString(Notification.EXTRA_TEMPLATE));
        CharSequence[] lines = inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("second", lines[0].toString());
        assertEquals("first", lines[1].toString());
        assertEquals(2, Saveaccountandpassword.getNotifiCount(act));

        // ClearNotificationInfo resets the message count to 0.
        AldaTiaGCMRegister.ClearNotificationInfo(act);
        assertEquals(0, Saveaccountandpassword.getNotifiCount(act));
        // an unreadable history starts over with a single big-text message
        Saveaccountandpassword.saveNotifiMessage(act, "not json");
        service.onMessageReceived("sender", data);
        assertEquals(Notification.BigTextStyle.class.getName(), posted().extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(1, Saveaccountandpassword.getNotifiCount(act));
    }

    @Test
    public void localNotificationsPostNowOrWhenTheirAlarmFiresAndClearCancelsThem() {
        AldaTiaGCMRegister.AddNotification(act, "now", "Title");
        assertEquals("now", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
        // Two alarms are scheduled, one and two minutes ahead. The earliest must be more than 55
        // 000 ms away, and firing it posts its text.
        AldaTiaGCMRegister.AddScheduledService(act, 60000, "Title", "later");
        AldaTiaGCMRegister.AddScheduledServiceById(act, 120000, "Title", "by id", 77);
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertTrue(first.getTriggerAtMs() - System.currentTimeMillis() > 55000);
        alarms.fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("later", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the same id again replaces that alarm, text and all
        AldaTiaGCMRegister.AddScheduledServiceById(act, 120000, "Title", "by id, changed", 77);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm's PendingIntent carries the notification text in its msg extra.
        assertEquals("by id, changed", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("msg"));

        // Clearing cancels every scheduled alarm and resets the stored alarm code to 0.
        AldaTiaGCMRegister.ClearNotificationInfo(act);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, Saveaccountandpassword.getNotifiAlarmCode(act));
    }

    @Test
    public void aRefreshedTokenReachesAppsFlyer() {
        // Starting the instance-id service with its action refreshes the token, and the test waits
        // until AppsFlyer holds a non-empty uninstall token.
        Robolectric.buildService(AldaTiaInstanceIdService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        idleUntil(() -> AppsFlyerLib.getInstance().getUninstallToken() != null);
        assertNotEquals("", AppsFlyerLib.getInstance().getUninstallToken());
    }
}
