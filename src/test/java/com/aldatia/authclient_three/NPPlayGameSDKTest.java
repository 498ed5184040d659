/*
 * Robolectric tests that drive the SDK singleton from a Unity activity against the platform stub.
 * They cover sign-in, binding and switching to Play Games, account transfer by code, the VIP
 * dialog, achievements and the customer-service page. The SDK's single listener records each
 * callback as its NPCallBackKeys value and Bundle. next() waits for the oldest event and asserts
 * its key, so each test also pins the order in which callbacks arrive. Dialogs are answered by
 * clicking the latest AlertDialog's buttons. Play Games sign-in is finished by building the
 * sign-in activity the game started and passing its result back through onActivityResult.
 */
package com.aldatia.authclient_three;

import static com.aldatia.testsupport.TestPlatform.idleUntil;
import static com.aldatia.testsupport.TestPlatform.startPlatform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.aldatia.testsupport.TestPlatform;
import com.aldatia.toollist_three.fragment.NPSuggestFragment;
import com.aldatia.toollist_three.icon.AldaTiaToolKeys;
import com.aldatia.toollist_three.icon.NPToolList;
import com.google.android.gms.games.PlayGames;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import platformstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NPPlayGameSDKTest {

    /**
     * The request code the SDK is told to use; finishPlayGamesSignIn checks that the started
     * sign-in carries it.
     */
    private static final int LOGIN_REQUEST = 54768;

    private PlatformServer platform;
    private Activity game;
    private NPPlayGameSDK sdk;
    /** each event as {key, Bundle} */
    private final List<Object[]> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        platform = startPlatform();
        game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        sdk = NPPlayGameSDK.getInstance();
        sdk.setLoginRequestCode(LOGIN_REQUEST);
        // The int code is turned into its NPCallBackKeys; name and message are dropped.
        sdk.setPlayGameServiceListener((name, code, message, b) -> events.add(new Object[] {NPCallBackKeys.valueOf(code), b}));
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    private Object[] next(NPCallBackKeys expected) {
        idleUntil(() -> !events.isEmpty());
        Object[] event = events.remove(0);
        assertEquals(expected, event[0]);
        return event;
    }

    private String uidOf(Object[] event) {
        return ((Bundle) event[1]).getString(NPPlayGameKeys.NPGameUid.toString());
    }

    private void clickLatestDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Play Games' sign-in screen answers, as Android hands its result back through the game. */
    private void finishPlayGamesSignIn() {
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(LOGIN_REQUEST, started.requestCode);
        Activity signIn = Robolectric.buildActivity(PlayGames.SignInActivity.class, started.intent).setup().get();
        sdk.onActivityResult(LOGIN_REQUEST, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    /** a new device: nothing kept */
    private void forgetDevice() {
        // Clearing the LocalData preferences drops the kept account, so the next refreshToken
        // signs in with a new uid.
        game.getSharedPreferences("LocalData", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void signInMakesAGuestOnceAndSignsItInAgainLater() {
        // The first refreshToken makes a guest that is not bound to Play Games and carries the
        // client's TOKEN_ID. A second call reuses the same account and uid.
        sdk.refreshToken();
        Object[] first = next(NPCallBackKeys.NPSignInSuccess);
        assertFalse(((Bundle) first[1]).getBoolean(NPPlayGameKeys.IsGooglePlayBinding.toString()));
        assertEquals(AuthHttpClient.TOKEN_ID, ((Bundle) first[1]).getString(NPPlayGameKeys.TOKEN.toString()));
        String account = LocalData.getAccount(game, false);
        assertTrue(account.startsWith("guest-"));

        sdk.refreshToken();
        assertEquals(uidOf(first), uidOf(next(NPCallBackKeys.NPSignInSuccess)));
        assertEquals(account, LocalData.getAccount(game, false));

        // A wrong AppKey turns sign-in into PermissionsDenied.
        AuthHttpClient.AppKey = "wrong-key";
        sdk.refreshToken();
        next(NPCallBackKeys.PermissionsDenied);
    }

    @Test
    public void bindThenSwitchThenTransferTheAccount() {
        sdk.refreshToken();
        String guest = uidOf(next(NPCallBackKeys.NPSignInSuccess));
        String guestAccount = LocalData.getAccount(game, false);

        sdk.showSwitchAndBindDialog();
        // On the switch-and-bind dialog, the negative button closes it, the positive button binds
        // and the neutral button switches.
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        next(NPCallBackKeys.SwitchBindDialogClose);

        sdk.showSwitchAndBindDialog();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        finishPlayGamesSignIn();
        next(NPCallBackKeys.GooglePlaySignInSuccess);
        // Binding keeps the guest's uid and marks it as bound to Play Games.
        Object[] bound = next(NPCallBackKeys.BindindSuccess);
        assertEquals(guest, uidOf(bound));
        assertTrue(((Bundle) bound[1]).getBoolean(NPPlayGameKeys.IsGooglePlayBinding.toString()));
        // switching needs a game account on the Google account; binding it twice is refused
        sdk.showSwitchAndBindDialog();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        finishPlayGamesSignIn();
        next(NPCallBackKeys.GooglePlaySignInSuccess);
        next(NPCallBackKeys.SwitchAccountError);

        forgetDevice();
        sdk.refreshToken();
        // Even with the preferences cleared, refreshToken reports GooglePlaySignInSuccess before
        // NPSignInSuccess, and the uid is new.
        next(NPCallBackKeys.GooglePlaySignInSuccess);
        assertNotEquals(guest, uidOf(next(NPCallBackKeys.NPSignInSuccess)));
        sdk.showSwitchAndBindDialog();
        clickLatestDialog(DialogInterface.BUTTON_NEUTRAL);
        finishPlayGamesSignIn();
        next(NPCallBackKeys.GooglePlaySignInSuccess);
        // Switching through the neutral button puts the player back on the bound guest's uid.
        assertEquals(guest, uidOf(next(NPCallBackKeys.SwitchAccountSuccess)));
        // web login answers the account switched to, not this device's new guest
        List<Bundle> webLogin = new ArrayList<>();
        new NPToolList().getWebAccountLogin(game, TestPlatform.APP_ID, TestPlatform.APP_KEY, (code, message, b) -> webLogin.add(b));
        idleUntil(() -> !webLogin.isEmpty());
        assertEquals(guestAccount, webLogin.get(0).getString(AldaTiaToolKeys.Account.toString()));

        // this device hands the account over with a code, a new device takes it
        sdk.showTransferCustomDialog("player-1", "30");
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // The transfer code appears as the dialog's message; the test waits until it is 8
        // characters long before reading it.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message) != null
                && ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().length() == 8);
        String code = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        next(NPCallBackKeys.AccountTransferDialogClose);

        forgetDevice();
        sdk.refreshToken();
        next(NPCallBackKeys.GooglePlaySignInSuccess);
        assertNotEquals(guest, uidOf(next(NPCallBackKeys.NPSignInSuccess)));
        sdk.showTransferCustomDialog("player-1", "30");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("WRONG123");
        clickLatestDialog(DialogInterface.BUTTON_NEUTRAL);
        next(NPCallBackKeys.AccountTransferDialogClose);
        sdk.showTransferCustomDialog("player-1", "30");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(code);
        clickLatestDialog(DialogInterface.BUTTON_NEUTRAL);
        // The right code gives this device the original guest uid, and later sign-ins keep it.
        assertEquals(guest, uidOf(next(NPCallBackKeys.AccountTransferSuccess)));
        sdk.refreshToken();
        next(NPCallBackKeys.GooglePlaySignInSuccess);
        assertEquals(guest, uidOf(next(NPCallBackKeys.NPSignInSuccess)));
    }

    @Test
    public void vipDialogAnswersWhetherThePlayerIsAMember() {
        sdk.refreshToken();
        String uid = uidOf(next(NPCallBackKeys.NPSignInSuccess));
        List<String> answers = new ArrayList<>();
        // The stub answers "Not a VIP member" until makeVIP marks the uid; after that the dialog
        // reports code 1.
        sdk.showVIPDialog(game, 0, (code, message) -> answers.add(code + " " + message));
        idleUntil(() -> !answers.isEmpty());
        assertEquals("-1 Not a VIP member", answers.remove(0));

        platform.makeVIP(uid);
        sdk.showVIPDialog(game, 0, (code, message) -> answers.add(code + " " + message));
        idleUntil(() -> !answers.isEmpty());
        assertEquals("1 VIP member", answers.remove(0));
    }

    @Test
    public void achievementsReachPlayGamesOnceItsPlayerIsSignedIn() {
        sdk.unlockAccomplishments("ach-1");
        // Before Play Games sign-in, unlocking changes nothing and the achievement still has 0
        // steps.
        assertEquals(0, PlayGames.getAchievementSteps(game, "ach-1"));

        sdk.refreshToken();
        next(NPCallBackKeys.NPSignInSuccess);
        sdk.showSwitchAndBindDialog();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        finishPlayGamesSignIn();
        sdk.incrementAccomplishments("ach-2", 3);
        sdk.incrementAccomplishments("ach-2", 2);
        sdk.unlockAccomplishments("ach-1");
        // Increments add up (3 + 2 = 5), and the test expects -1 for the unlocked achievement.
        assertEquals(5, PlayGames.getAchievementSteps(game, "ach-2"));
        assertEquals(-1, PlayGames.getAchievementSteps(game, "ach-1"));
    }

    @Test
    public void customerServiceShowsTheSupportPageOfTheRoleOverTheGame() {
        // showCustomerService puts an NPSuggestFragment over the game's content view. The third
        // child of that fragment's view is the WebView, whose URL must carry the app id, server
        // and role passed here.
        sdk.showCustomerService(TestPlatform.APP_ID, "s-3", "r-9", 1);
        shadowOf(Looper.getMainLooper()).idle();
        NPSuggestFragment page = (NPSuggestFragment) game.getFragmentManager().findFragmentById(android.R.id.content);
        WebView web = (WebView) ((android.view.ViewGroup) page.getView()).getChildAt(2);
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/page/customerservicepage?AppID=10001"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("Serverid=s-3&Role=r-9"));
    }
}
