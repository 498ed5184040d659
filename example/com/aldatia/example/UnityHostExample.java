package com.aldatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.sdk.android.LaunchActivity;
import com.android.vending.billing.PlayStoreBilling;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platformstub.PlatformServer;

/**
 * Plays Unity's part for the SDK, with Robolectric as Android and the platform's server stand-in:
 * launches LaunchActivity, then calls its nsNewClient_* methods by name, as Unity's
 * AndroidJavaObject.Call does, letting the main looper run after each; every UnitySendMessage is
 * printed. Activities the SDK starts for a result (billing, Play Games sign-in) run as Android
 * would run them. The calls come from -Dunity.calls: a file of one call a line, or calls split by
 * ';', each "name arg arg ..." (the "nsNewClient_" prefix may be left out; "quoted words" hold
 * spaces; a String[] is comma-separated). "tap positive|negative|neutral" presses a button of the
 * dialog on screen, as the player would.
 */
public class UnityHostExample {

    /**
     * The run used when -Dunity.calls is empty. Each call starts only after the one before has
     * settled, so the closing tap acts on the latest dialog shown by then.
     */
    static final String DEFAULT_CALLS = "SetLanguage 1; Auth Player OnAuth eng; RefreshToken; Auth Player OnAuth eng;"
            + " AddLocalNotification Hello \"Welcome back\" 0; AddLocalNotification Hello \"See you\" 60;"
            + " AldaTiaEventLog GAME_START x; SetToolListInfo role-1 server-1; GetProductInfo Shop OnInfo gem_100 key;"
            + " BuyProduct Shop OnBuy gem_100 trade-1 server-1 role-1 key; WebLogin Player OnWeb;"
            + " NewStarRating Rate OnRate 1 server-1 role-1; tap positive";

    public static void main(String[] args) {
        // Run through JUnit so RobolectricTestRunner builds the Android environment; main on its
        // own has none.
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 1 on any failure, so a script can tell a failed run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        @Test
        public void play() throws Exception {
            // A plain activity, used only to read the app's name and id resources before the SDK's
            // activity exists.
            Activity app = Robolectric.buildActivity(Activity.class).get();
            PlatformServer platform = PlatformServer.start(app.getString(resource(app, "aldatia_app_name")),
                    app.getString(resource(app, "aldatia_app_id")));
            // Set before LaunchActivity starts, so every request the calls make goes over http.
            NPPlayGameSDK.sslStatus = false;
            PlayStoreBilling.getInstance().addProduct("gem_100", "100 gems", "NT$30");
            // setup() runs create, start and resume, so the calls find the activity as Unity
            // leaves it.
            LaunchActivity game = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            for (String call : calls()) {
                System.out.println("> " + call);
                List<String> words = words(call);
                if (words.get(0).equals("tap")) {
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    // indexOf gives 0, 1 or 2; minus 3 that is -3, -2 or -1, the values of
                    // DialogInterface.BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE.
                    int button = Arrays.asList("neutral", "negative", "positive").indexOf(words.get(1)) - 3;
                    dialog.getButton(button).performClick();
                } else {
                    call(game, words);
                }
                // Taps settle too, since a click may send requests or start activities.
                settle(game);
            }
            platform.stop();
        }
    }

    private static int resource(Activity app, String name) {
        return app.getResources().getIdentifier(name, "string", app.getPackageName());
    }

    private static List<String> calls() throws Exception {
        String given = System.getProperty("unity.calls", "").trim();
        if (given.isEmpty()) {
            given = DEFAULT_CALLS;
        } else if (new File(given).isFile()) {
            given = new String(Files.readAllBytes(new File(given).toPath()), "UTF-8");
        }
        List<String> calls = new ArrayList<>();
        // Split on ';' and newline alike; trimming also drops a trailing '\r', and blank entries
        // are skipped.
        for (String call : given.split("[;\n]")) {
            if (!call.trim().isEmpty()) {
                calls.add(call.trim());
            }
        }
        return calls;
    }

    private static List<String> words(String call) {
        List<String> words = new ArrayList<>();
        // A quoted run becomes one word without its quotes; "" gives an empty word, since group 1
        // is then "" rather than null.
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(call);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return words;
    }

    /** Calls the method of that name and as many parameters, each word turned into its type. */
    private static void call(LaunchActivity game, List<String> words) throws Exception {
        String name = words.get(0).startsWith("nsNewClient_") ? words.get(0) : "nsNewClient_" + words.get(0);
        List<String> args = words.subList(1, words.size());
        // Matched by name and count only; of overloads with the same count, whichever getMethods
        // lists first is called.
        for (Method method : LaunchActivity.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // A non-number for an int throws NumberFormatException and fails the run;
                    // "a,b" becomes {"a", "b"}.
                    values[i] = type == int.class ? Integer.parseInt(args.get(i))
                            : type == String[].class ? args.get(i).split(",") : args.get(i);
                }
                // Anything the method throws arrives wrapped in InvocationTargetException and
                // fails the run.
                method.invoke(game, values);
                return;
            }
        }
        System.out.println("  no method " + name + " with " + args.size() + " arguments");
    }

    /**
     * Lets the main looper run until the SDK has been quiet for a while (at most 10 s), running
     * each activity started for a result and handing its result back.
     */
    private static void settle(LaunchActivity game) throws Exception {
        long quietSince = System.currentTimeMillis();
        // Quiet means UnityPlayer.messages has not grown.
        int messages = UnityPlayer.messages.size();
        // Real time passes between passes, so answers from other threads can arrive.
        for (long end = quietSince + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // At most one activity started for a result is run per pass; one with no component is
            // left alone.
            ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<Activity> type = (Class<Activity>) Class.forName(started.intent.getComponent().getClassName());
                Activity screen = Robolectric.buildActivity(type, started.intent).setup().get();
                while (!screen.isFinishing() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                // Hands the result to the game's activity as Android would, even when the 10 s ran
                // out first.
                shadowOf(game).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            }
            if (UnityPlayer.messages.size() != messages) {
                messages = UnityPlayer.messages.size();
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                return;
            }
        }
    }
}
