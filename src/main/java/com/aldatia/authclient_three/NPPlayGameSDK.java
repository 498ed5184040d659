/*
 * Answers to the platform come back through a single AuthHttpClient listener, so each flow keeps
 * its own state in that listener's closure and tells steps apart by the command type it receives.
 * A public method gets the game's activity with activity(), builds a client with client(), sends
 * with request(), and on each answer stores the account in LocalData and reports one event through
 * send(). Binding and switching span an activity round trip: signInPlayGames records the purpose
 * and starts the Play Games sign-in, and the host must then pass that result to onActivityResult,
 * which runs a query followed by the bind or switch. An account transfer is a chain of up to four
 * requests, each sent from the previous answer.
 */
package com.aldatia.authclient_three;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.aldatia.auth.util.NPGameInfo;
import com.aldatia.toollist_three.fragment.NPSuggestFragment;
import com.aldatia.vip_three.NPVIPDialog;
import com.google.android.gms.games.PlayGames;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK core: signs the player in on the platform, binds, switches and transfers the account,
 * and reports each outcome to its onNPServiceListener as an NPCallBackKeys event. It works in the
 * game's activity (UnityPlayer.currentActivity). The static state below is shared by the network
 * clients, the tool list and the chat room.
 */
public class NPPlayGameSDK {

    /** false sends the clients' https addresses over http */
    public static boolean sslStatus = true;

    // tool list
    public static String toollistServerID = "";
    /**
     * Set together with toollistServerID by setToolListInfo, which also copies both into
     * NPGameInfo.
     */
    public static String toollistRoleID = "";
    public static int toollistPosition = 0;
    public static int toollistYaxis = 0;
    public static String boardLogdate = "";
    public static boolean isVIPPlayer = false;
    public static List<NPBookMarkData> npBookMarkDataList = new ArrayList<>();

    // chat room
    public static int chatPageIndex = 0;

    private static final String TAG = "NPPlayGameSDK";
    private static final String GOOGLE_PLAY = "GooglePlay";
    /**
     * Created on the first getInstance call and kept for the life of the process, so the listener,
     * request code and pending sign-in below outlive any one activity.
     */
    private static NPPlayGameSDK instance;

    public interface onNPServiceListener {
        /**
         * Name is the key's enum name and code its int value; b holds NPPlayGameKeys entries on
         * success and is empty on failure.
         */
        void event(String Name, int code, String message, Bundle b);
    }

    /**
     * While null, events are still written to the debug log by send but reach no one.
     */
    private onNPServiceListener listener;
    /**
     * The request code of the Play Games sign-in; it stays 0 until set. onActivityResult does not
     * check it, so the host must forward only that sign-in's result there.
     */
    private int loginRequestCode;
    /** what the Play Games sign-in under way is for: BindingOpenID or SwitchOpenID */
    private AuthCommandType pendingSignIn;

    public static NPPlayGameSDK getInstance() {
        if (instance == null) {
            instance = new NPPlayGameSDK();
        }
        return instance;
    }

    public void setPlayGameServiceListener(onNPServiceListener listener) {
        this.listener = listener;
    }

    public void settingLanguage(int language) {
        // Stored as decimal text, so language 1 becomes "1".
        NPGameInfo.slanguage = String.valueOf(language);
    }

    public void setLoginRequestCode(int requestCode) {
        loginRequestCode = requestCode;
    }

    public void setToolListInfo(String roleID, String serverID) {
        toollistRoleID = roleID;
        toollistServerID = serverID;
        NPGameInfo.roleid = roleID;
        NPGameInfo.serverid = serverID;
    }

    /** The game's activity, with the platform's AppID and AppKey read from its string resources. */
    private Activity activity() {
        Activity act = UnityPlayer.currentActivity;
        // AppID and AppKey are read only while AppID is empty, which normally means the first
        // call. If a resource name is missing, getIdentifier gives 0 and getString throws.
        if (AuthHttpClient.AppID.length() == 0) {
            AuthHttpClient.AppID = act.getString(act.getResources().getIdentifier("aldatia_app_name", "string", act.getPackageName()));
            AuthHttpClient.AppKey = act.getString(act.getResources().getIdentifier("aldatia_app_id", "string", act.getPackageName()));
        }
        return act;
    }

    private void send(NPCallBackKeys key, String message, Bundle b) {
        // The log line comes first, so an event is recorded even when no listener is set.
        Log.d(TAG, key + " " + message);
        if (listener != null) {
            listener.event(key.toString(), key.getIntValue(), message, b);
        }
    }

    /** A client whose every answer, errors included, reaches answer. */
    private static AuthHttpClient client(Activity act, AuthHttpClient.OnAuthHttpListener answer) {
        AuthHttpClient client = new AuthHttpClient(act);
        client.setAuthHttpListener(answer);
        // The switch, transfer and VIP listeners share answer's onEvent, so the answer's type
        // argument is the only way to tell which request it belongs to.
        client.setSwitchBindingHttpListener(answer::onEvent);
        client.setTransferHttpListener(answer::onEvent);
        client.setVIPHttpListener(answer::onEvent);
        return client;
    }

    private static void request(AuthHttpClient client, Activity act, AuthCommandType t, String openID, String channel,
            String gameUID, String token) {
        // the member uid goes with a binding only: with it the OpenID is bound to this account
        String npUid = t == AuthCommandType.BindingOpenID ? LocalData.getNPUid(act, false) : "";
        // Account and Password are always the stored guest's, "" when none is kept. The last three
        // arguments are left empty here; only the transfer's "Get code" fills one of them.
        client.authHttpConnection(act, t, openID, channel, LocalData.getAccount(act, false), LocalData.getPassword(act, false),
                npUid, gameUID, token, "", "", "");
    }

    /**
     * Keeps the account of a login answer as the signed-in one, with its Account and Password where
     * the answer carries them (web login answers those); answers its event Bundle.
     */
    private static Bundle signedIn(Activity act, String data) throws JSONException {
        // getString throws JSONException when NPUID, GameUID or Token is absent. Each caller
        // catches it and reports a failure instead.
        JSONObject json = new JSONObject(data);
        LocalData.saveLogin(act, json.getString("NPUID"), json.getString("GameUID"));
        if (json.has("Account")) {
            // When the answer has Account it must also have Password, or the lookup throws after
            // saveLogin has already stored the uids.
            LocalData.saveGuest(act, json.getString("Account"), json.getString("Password"));
        }
        AuthHttpClient.TOKEN_ID = json.getString("Token");
        Bundle b = new Bundle();
        b.putString(NPPlayGameKeys.NPGameUid.toString(), json.getString("GameUID"));
        b.putString(NPPlayGameKeys.TOKEN.toString(), json.getString("Token"));
        // Read after the caller has stored or cleared the OpenID. After a bind or switch this
        // gives true; after a transfer, which clears the OpenID first, it gives false.
        b.putBoolean(NPPlayGameKeys.IsGooglePlayBinding.toString(), LocalData.getOpenID(act, false).length() != 0);
        return b;
    }

    private void sendPlayer(PlayGames.Player player) {
        Bundle b = new Bundle();
        b.putString(NPPlayGameKeys.DISPLAYNAME.toString(), player.getDisplayName());
        b.putString(NPPlayGameKeys.ICONIMAGEURL.toString(), player.getIconImageUrl());
        send(NPCallBackKeys.GooglePlaySignInSuccess, "", b);
    }

    /**
     * Signs the player in: with the bound Google account, else with the account transferred to
     * this device, else as this device's guest (made on the first run).
     */
    public void refreshToken() {
        final Activity act = activity();
        // A player already signed in to Play Games is reported before the platform login is sent.
        PlayGames.Player player = PlayGames.getSignedInPlayer(act);
        if (player != null) {
            sendPlayer(player);
        }
        AuthHttpClient client = client(act, new AuthHttpClient.OnAuthHttpListener() {
            @Override
            public void onEvent(int code, String message, String data, int type) {
                try {
                    // Only code 1 counts as success. Any other code, or an answer that fails to
                    // parse, is reported as PermissionsDenied with the server's or parser's
                    // message.
                    if (code == 1) {
                        send(NPCallBackKeys.NPSignInSuccess, message, signedIn(act, data));
                        return;
                    }
                } catch (JSONException e) {
                    message = e.toString();
                }
                send(NPCallBackKeys.PermissionsDenied, message, new Bundle());
            }
        });
        // The bound Google id wins over a transferred id, and a transferred id wins over the
        // guest. Binding or switching clears the transfer id, and a transfer clears the Google id,
        // so at most one of the two is normally set.
        if (LocalData.getOpenID(act, false).length() != 0) {
            request(client, act, AuthCommandType.OpenIDLogin, LocalData.getOpenID(act, false), GOOGLE_PLAY, "", "");
        } else if (LocalData.getTransferOpenID(act, false).length() != 0) {
            request(client, act, AuthCommandType.AccountMigrateLogin, LocalData.getTransferOpenID(act, false), "AccountMigrate", "", "");
        } else {
            if (LocalData.getAccount(act, false).length() == 0) {
                // Made only when no account is kept, so later runs reuse it: an account "guest-"
                // plus a random UUID, with a second random UUID as its password.
                LocalData.saveGuest(act, "guest-" + UUID.randomUUID(), UUID.randomUUID().toString());
            }
            request(client, act, AuthCommandType.GuestLogin, "", "", "", "");
        }
    }

    /** Bind this game account to the device's Google account, or switch to that account's game account. */
    public void showSwitchAndBindDialog() {
        final Activity act = activity();
        // Bind is the positive button, Switch the neutral one and Close the negative one. Closing
        // by Back goes through the cancel listener and reports the same close event.
        new AlertDialog.Builder(act).setTitle("Google Play")
                .setPositiveButton("Bind", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signInPlayGames(act, AuthCommandType.BindingOpenID);
                    }
                })
                .setNeutralButton("Switch", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signInPlayGames(act, AuthCommandType.SwitchOpenID);
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(NPCallBackKeys.SwitchBindDialogClose, "", new Bundle());
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        send(NPCallBackKeys.SwitchBindDialogClose, "", new Bundle());
                    }
                })
                .show();
    }

    private void signInPlayGames(Activity act, AuthCommandType purpose) {
        // Recorded before the sign-in starts so that onActivityResult knows whether to bind or
        // switch.
        pendingSignIn = purpose;
        act.startActivityForResult(PlayGames.getSignInIntent(act), loginRequestCode);
    }

    /** The Play Games sign-in's result: the bind or switch under way goes on with its account. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        final Activity act = activity();
        // Read and cleared at once, so a result that arrives without a new sign-in finds null and
        // fails.
        final AuthCommandType purpose = pendingSignIn;
        pendingSignIn = null;
        PlayGames.Player player = PlayGames.getPlayer(act, resultCode, intent);
        // A cancelled or failed Play Games sign-in gives a null player.
        if (player == null || purpose == null) {
            send(NPCallBackKeys.SwitchAccountError, "Google sign-in failed", new Bundle());
            return;
        }
        sendPlayer(player);
        final String openID = player.getPlayerId();
        // The array lets the listener send its next request through the same client it is being
        // called from.
        final AuthHttpClient[] client = new AuthHttpClient[1];
        client[0] = client(act, new AuthHttpClient.OnAuthHttpListener() {
            @Override
            public void onEvent(int code, String message, String data, int type) {
                try {
                    if (code == 1 && (type == AuthCommandType.QueryOpenID.getIntValue()
                            || type == AuthCommandType.QuerySwitchOpenID.getIntValue())) {
                        boolean bound = new JSONObject(data).getBoolean("IsBinding");
                        // binding needs a Google account no game account has; switching, one that has
                        if (bound == (purpose == AuthCommandType.SwitchOpenID)) {
                            request(client[0], act, purpose, openID, GOOGLE_PLAY, "", "");
                            return;
                        }
                        message = bound ? "Google account already bound" : "No game account on this Google account";
                    } else if (code == 1) {
                        // The Google id is stored and the transfer id cleared, so refreshToken
                        // signs in with this Google account from now on.
                        LocalData.saveOpenID(act, openID);
                        LocalData.saveTransferOpenID(act, "");
                        send(purpose == AuthCommandType.BindingOpenID ? NPCallBackKeys.BindindSuccess
                                : NPCallBackKeys.SwitchAccountSuccess, message, signedIn(act, data));
                        return;
                    }
                } catch (JSONException e) {
                    message = e.toString();
                }
                send(NPCallBackKeys.SwitchAccountError, message, new Bundle());
            }
        });
        // The query always comes first; the bind or switch itself is sent only from its answer.
        request(client[0], act, purpose == AuthCommandType.BindingOpenID ? AuthCommandType.QueryOpenID
                : AuthCommandType.QuerySwitchOpenID, openID, GOOGLE_PLAY, "", "");
    }

    /** Get this account's transfer code, or enter another device's to take its account over. */
    public void showTransferCustomDialog(final String playerID, final String level) {
        final Activity act = activity();
        final DialogInterface.OnCancelListener close = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                send(NPCallBackKeys.AccountTransferDialogClose, "", new Bundle());
            }
        };
        final AuthHttpClient[] client = new AuthHttpClient[1];
        // the code entered, then the id that signs its account in
        final String[] code = new String[2];
        // "Get code" takes one request. "Use code" runs TransferTokenQuery, then
        // UseAccountMigrate, then AccountMigrateLogin, and the last answer lands in the final else
        // branch. Any status other than 1 ends the chain with a close event.
        client[0] = client(act, new AuthHttpClient.OnAuthHttpListener() {
            @Override
            public void onEvent(int status, String message, String data, int type) {
                try {
                    JSONObject json = status == 1 ? new JSONObject(data) : null;
                    if (json == null) {
                        send(NPCallBackKeys.AccountTransferDialogClose, message, new Bundle());
                    } else if (type == AuthCommandType.GetAccTransferToken.getIntValue()) {
                        new AlertDialog.Builder(act).setTitle("Transfer code")
                                .setMessage(json.getString("AccountTransferToken"))
                                .setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        close.onCancel(dialog);
                                    }
                                }).show();
                    } else if (type == AuthCommandType.TransferTokenQuery.getIntValue()) {
                        // The entered code goes along as the token, with the GameUID that the
                        // query answered.
                        request(client[0], act, AuthCommandType.UseAccountMigrate, "", "", json.getString("GameUID"), code[0]);
                    } else if (type == AuthCommandType.UseAccountMigrate.getIntValue()) {
                        code[1] = json.getString("OpenID");
                        request(client[0], act, AuthCommandType.AccountMigrateLogin, code[1], json.getString("OpenIDChannel"), "", "");
                    } else {
                        // The id kept in code[1] becomes the sign-in used by refreshToken, and the
                        // Google id is cleared so that the transferred account takes priority.
                        LocalData.saveTransferOpenID(act, code[1]);
                        LocalData.saveOpenID(act, "");
                        send(NPCallBackKeys.AccountTransferSuccess, message, signedIn(act, data));
                    }
                } catch (JSONException e) {
                    send(NPCallBackKeys.AccountTransferDialogClose, e.toString(), new Bundle());
                }
            }
        });
        final EditText input = new EditText(act);
        new AlertDialog.Builder(act).setTitle("Account transfer").setView(input)
                .setPositiveButton("Get code", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The member uid and "playerID,level" are sent; the stored guest account
                        // is not.
                        client[0].authHttpConnection(act, AuthCommandType.GetAccTransferToken, "", "", "", "",
                                LocalData.getNPUid(act, false), "", "", playerID + "," + level, "", "");
                    }
                })
                .setNeutralButton("Use code", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read only when "Use code" is pressed, so the field can be edited up to
                        // then.
                        code[0] = input.getText().toString().trim();
                        request(client[0], act, AuthCommandType.TransferTokenQuery, "", "", "", code[0]);
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close.onCancel(dialog);
                    }
                })
                .setOnCancelListener(close)
                .show();
    }

    public void showVIPDialog(Activity act, int orientation, NPVIPDialog.OnVIPBindingListener listener) {
        // Called only so that AppID and AppKey get loaded; the dialog opens on the activity passed
        // in.
        activity();
        new NPVIPDialog(act, orientation, listener).show();
    }

    /** The customer-service page (the tool list's 9sCs tab) over the game. */
    public void showCustomerService(String appid, String serverId, String roleId, int language) {
        Activity act = activity();
        // Set after activity(), so the appid passed in replaces the value read from resources and
        // stays in place for later requests.
        AuthHttpClient.AppID = appid;
        settingLanguage(language);
        setToolListInfo(roleId, serverId);
        // Laid over the whole screen's content view and put on the back stack, so Back removes it.
        act.getFragmentManager().beginTransaction().add(android.R.id.content, new NPSuggestFragment())
                .addToBackStack(null).commit();
    }

    public void unlockAccomplishments(String id) {
        // Passed straight to Play Games; activity() here also makes sure AppID and AppKey are
        // loaded.
        PlayGames.unlockAchievement(activity(), id);
    }

    public void incrementAccomplishments(String id, int steps) {
        PlayGames.incrementAchievement(activity(), id, steps);
    }
}
