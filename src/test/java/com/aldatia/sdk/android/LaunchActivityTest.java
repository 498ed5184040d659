/*
 * Drives LaunchActivity through the entry points Unity calls, with a PlatformServer started before
 * and stopped after each test. Answers for Unity are read back in order with nextAnswer, so each
 * check follows the call that produced its answer. The tests cover the auth answer before and
 * after sign-in, how Unity language numbers map to the SDK's, and a restart that sets a relaunch
 * alarm before the process exits.
 */
package com.aldatia.sdk.android;

import static com.aldatia.testsupport.TestPlatform.startPlatform;
import static com.aldatia.testsupport.UnityGame.launch;
import static com.aldatia.testsupport.UnityGame.nextAnswer;
import static com.aldatia.testsupport.UnityGame.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.aldatia.auth.util.NPGameInfo;
import com.aldatia.authclient_three.LocalData;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;

import platformstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private PlatformServer platform;
    private LaunchActivity game;

    @Before
    public void setUp() throws Exception {
        platform = startPlatform();
        game = launch();
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    @Test
    public void theStartedGameAnswersAuthFromItsSignIn() throws Exception {
        // The calls below reach Unity through these two statics, so launch must set both to the
        // new activity.
        assertSame(game, LaunchActivity.instance);
        assertSame(game, UnityPlayer.currentActivity);
        // No uid is stored yet, so the auth call answers code -1 with "Login Error".
        game.nsNewClient_Auth("Player", "OnAuth", "ENG");
        JSONObject answer = nextAnswer();
        assertEquals(-1, answer.getInt("code"));
        assertEquals("Login Error", answer.getString("info"));

        signIn(game);
        // Once signIn has stored a uid, the answer is code 1 with that uid, and the tag "cht" sets
        // slanguage to "1".
        game.nsNewClient_Auth("Player", "OnAuth", "cht");
        answer = nextAnswer();
        assertEquals(1, answer.getInt("code"));
        assertEquals(LocalData.getNPGameUid(game, false), answer.getString("uid"));
        assertEquals("1", NPGameInfo.slanguage);
    }

    @Test
    public void unityLanguagesMapToTheSdksAndAnyOtherToZero() {
        // The index is the Unity language number and the value is the SDK's: Unity 3 and 6 fall to
        // 0, 4 becomes 3 and 5 becomes 4.
        int[] sdkLanguage = {0, 1, 2, 0, 3, 4, 0};
        for (int unity = 0; unity <= 6; unity++) {
            game.nsNewClient_SetLanguage(unity);
            assertEquals(String.valueOf(sdkLanguage[unity]), NPGameInfo.slanguage);
        }
    }

    @Test
    public void restartSetsTheRelaunchAlarmThenEndsTheProcess() {
        // checkExit turns System.exit into an exception carrying its status, so the test JVM
        // survives. The empty checkPermission allows every other check, including the reset in
        // finally.
        SecurityManager trap = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        };
        System.setSecurityManager(trap);
        try {
            game.nsNewClient_RestartSelfApp();
            fail("the process goes on");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The alarm is read only after the exit was caught, so the restart must set it before it
        // exits.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) App.getIntance().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm relaunch = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, relaunch.getType());
        // The alarm must fire within one second of now and start LaunchActivity again.
        assertTrue(relaunch.getTriggerAtMs() - System.currentTimeMillis() <= 1000);
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }
}
