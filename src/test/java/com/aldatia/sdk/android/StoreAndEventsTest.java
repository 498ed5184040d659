/*
 * Tests purchases, product details, AppsFlyer event logging and the star-rating dialog as Unity
 * calls them on LaunchActivity. Each test gets a fresh PlatformServer, a launched game and the
 * store's gem_100 product, with payment off. A purchase runs as a round trip: BuyProduct starts
 * the billing activity for a result, the test runs that activity to its finish, and then hands its
 * result code and intent back to the game. Answers for Unity are read in order through nextAnswer.
 */
package com.aldatia.sdk.android;

import static com.aldatia.testsupport.TestPlatform.idleUntil;
import static com.aldatia.testsupport.TestPlatform.startPlatform;
import static com.aldatia.testsupport.UnityGame.launch;
import static com.aldatia.testsupport.UnityGame.nextAnswer;
import static com.aldatia.testsupport.UnityGame.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.aldatia.niceplaygb.AldaTiaGBillingV3;
import com.android.vending.billing.PlayStoreBilling;
import com.appsflyer.AppsFlyerLib;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import platformstub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class StoreAndEventsTest {

    private PlatformServer platform;
    private LaunchActivity game;
    /**
     * This is read from the billing singleton, so it matches the key the store signs with.
     * Altering it is how a test makes the key check fail.
     */
    private final String key = PlayStoreBilling.getInstance().getPublicKeyBase64();

    @Before
    public void setUp() throws Exception {
        platform = startPlatform();
        game = launch();
        PlayStoreBilling.getInstance().addProduct("gem_100", "100 gems", "NT$30");
        // Each test starts unpaid, so an earlier test's setPaid(true) has no effect here.
        PlayStoreBilling.setPaid(false);
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    /** BuyProduct, then the billing activity as Android runs it and hands its result back. */
    private JSONObject buy(String publicKey) throws Exception {
        game.nsNewClient_BuyProduct("Shop", "OnBuy", "gem_100", "trade-1", "s-1", "r-1", publicKey);
        // The request code and item extra show that the game asked the billing activity for this
        // product.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(AldaTiaGBillingV3.GBilling_REQUEST, started.requestCode);
        assertEquals("gem_100", started.intent.getStringExtra(AldaTiaGBillingV3.ItemID));
        Activity billing = Robolectric.buildActivity(AldaTiaGBillingV3.class, started.intent).setup().get();
        // The billing activity finishes on its own once its work is done. Idling until then lets
        // its result code and intent be read.
        idleUntil(billing::isFinishing);
        shadowOf(game).receiveResult(started.intent, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        return nextAnswer();
    }

    @Test
    public void buyingPaysOnlyWhenSignedInBoundAndPaidWithTheAppsKey() throws Exception {
        // Before sign-in the game answers code 0 directly, with no billing round trip.
        game.nsNewClient_BuyProduct("Shop", "OnBuy", "gem_100", "trade-1", "s-1", "r-1", key);
        assertEquals(0, nextAnswer().getInt("code"));

        signIn(game);
        // The player is signed in but no OpenID is stored, so the answer is -11. Storing "g-42"
        // under OpenID in LocalData moves it to 0, which is the unpaid outcome.
        assertEquals(-11, buy(key).getInt("code"));
        game.getSharedPreferences("LocalData", Context.MODE_PRIVATE).edit().putString("OpenID", "g-42").commit();
        assertEquals(0, buy(key).getInt("code"));

        PlayStoreBilling.setPaid(true);
        // Replacing every 'A' changes the key, so even a paid purchase answers -1.
        assertEquals(-1, buy(PlayStoreBilling.getInstance().getPublicKeyBase64().replace('A', 'B')).getInt("code"));
        JSONObject paid = buy(key);
        assertEquals(1, paid.getInt("code"));
        // A paid purchase with the right key answers 1. Its order id starts "GPA.", its trade id
        // starts "T", and the platform's payment call receives the role id given to BuyProduct.
        assertTrue(paid.getString("orderid").startsWith("GPA."));
        assertTrue(paid.getString("tradeid").startsWith("T"));
        assertEquals("r-1", platform.request("/api/Payment/GooglePlayV3").get("RoleID"));

        // A cancelled billing result with no data intent is answered as -99.
        game.onActivityResult(AldaTiaGBillingV3.GBilling_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(-99, nextAnswer().getInt("code"));
    }

    @Test
    public void productInfoAnswersTheStoresDetails() throws Exception {
        // The unknown product id is left out of the answer, so info holds a one-entry JSON array.
        game.nsNewClient_GetProductInfo("Shop", "OnInfo", new String[] {"gem_100", "unknown"}, key);
        JSONObject answer = nextAnswer();
        assertEquals(1, answer.getInt("code"));
        assertEquals("[{\"productId\":\"gem_100\",\"type\":\"inapp\",\"title\":\"100 gems\",\"price\":\"NT$30\"}]",
                answer.getString("info"));
    }

    @Test
    public void eachEventReachesAppsFlyerWithItsValues() {
        // Each row is an event name followed by its values. The two STORE_COIN rows differ in how
        // many values they pass.
        String[][] calls = {{"GAME_START", "x"}, {"ROLE_CREATE", "warrior"}, {"MISSION", "main", "done", "m-7"},
                {"GET_LEVEL", "lv", "12"}, {"STORE_COIN", "1", "300", "USD", "9.99"}, {"STORE_COIN", "3", "50"},
                {"GAME_COIN", "gold", "500"}, {"PURCHASE_ITEM", "potion", "2", "i-3"}, {"USE_ITEM", "i-3", "1"},
                {"GAME_QUIT", "x"}, {"GAME_RESUME", "x"}, {"REGISTRATION", "guest"}, {"DAILY_CHECK", "x"},
                {"FIRST_PAY", "30", "TWD", "300"}};
        // names[i] is the AppsFlyer event expected from calls[i], so both STORE_COIN rows map to
        // EventGetStoreCoin.
        String[] names = {"EventGameStart", "EventRoleCreate", "EventMission", "EventGetLevel", "EventGetStoreCoin",
                "EventGetStoreCoin", "EventGetGameCoin", "EventItemPurchase", "EventItemUse", "EventGameQuit",
                "EventGameResume", "EventRegistration", "EventDailyCheck", "EventFirstPay"};
        AppsFlyerLib.getInstance().events.clear();
        for (String[] call : calls) {
            game.nsNewClient_AldaTiaEventLog(call[0], java.util.Arrays.copyOfRange(call, 1, call.length));
        }
        // A GAME_START with no values must log nothing, so the count stays at the 14 rows.
        game.nsNewClient_AldaTiaEventLog("GAME_START", new String[0]);
        assertEquals(names.length, AppsFlyerLib.getInstance().events.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], AppsFlyerLib.getInstance().events.get(i)[0]);
        }
        Map<?, ?> mission = (Map<?, ?>) AppsFlyerLib.getInstance().events.get(2)[1];
        // From the MISSION row, its third value "m-7" is logged under MID.
        assertEquals("m-7", mission.get("MID"));
        // From the first STORE_COIN row, the revenue "9.99" is logged as the double 9.99.
        assertEquals(9.99, ((Map<?, ?>) AppsFlyerLib.getInstance().events.get(4)[1]).get("af_revenue"));
        // The second STORE_COIN row gives no currency, yet its event carries "TWD".
        assertEquals("TWD", ((Map<?, ?>) AppsFlyerLib.getInstance().events.get(5)[1]).get("Currency"));
        // From FIRST_PAY, the first value "30" is logged as revenue 30.0.
        assertEquals(30.0, ((Map<?, ?>) AppsFlyerLib.getInstance().events.get(13)[1]).get("af_revenue"));
    }

    @Test
    public void theRatingAndItsCloseReachUnity() throws Exception {
        game.nsNewClient_NewStarRating("Rate", "OnRate", 1, "s-1", "r-1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is laid out only after the main looper idles, and the width check below needs
        // that layout.
        shadowOf(Looper.getMainLooper()).idle();
        RatingBar stars = (RatingBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        // five whole stars show: the bar is not stretched past them
        int starWidth = stars.getProgressDrawable().getIntrinsicWidth();
        assertEquals(5 * starWidth, stars.getWidth() - stars.getPaddingLeft() - stars.getPaddingRight());
        stars.setRating(4);
        // The positive button answers code 1 with the chosen rating, here 4.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject rated = nextAnswer();
        assertEquals(1, rated.getInt("code"));
        assertEquals(4, rated.getInt("selection"));

        game.nsNewClient_NewStarRating("Rate", "OnRate", 1, "s-1", "r-1");
        // Closing with the negative button answers code 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nextAnswer().getInt("code"));
    }
}
