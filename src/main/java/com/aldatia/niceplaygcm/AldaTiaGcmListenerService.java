/*
 * Turns pushed data and locally requested messages into one stacked notification, keeping a
 * history of earlier texts in saved preferences. onMessageReceived passes the message and title to
 * generateNotificationNew. That method raises the saved unread count and asks generateJsonMessage
 * for the earlier texts, which also appends the new one to the stored JSON. It then posts an
 * inbox-style notification when earlier texts exist, or a big-text one when there are none.
 * ClearNotificationInfo resets both the history and the count, so the next message starts a fresh
 * stack.
 */
package com.aldatia.niceplaygcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiving push messages
 */
public class AldaTiaGcmListenerService extends GcmListenerService {

    private static final String TAG = "AldaTiaGcmListenerService";

    /**
     * A copy of the saved unread count. generateNotificationNew reloads it from preferences before
     * adding one.
     */
    public static int numMessages = 0;
    /**
     * The last JSON history string read or written by generateJsonMessage. The saved preference is
     * reloaded on every call.
     */
    public static String message = "";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        // A missing key yields null from getString, and that null is passed on as the message or
        // title.
        if (data != null) {
            String message = data.getString("message");
            String title = data.getString("title");
            generateNotificationNew(this, 1, message, title);
        }

    }


    private static void generateNotification(Context context, String msg, String title) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = 0;
        long when = System.currentTimeMillis();
        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();
        Intent notificationIntent;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
            icon = ai.icon;
             /* figure out what to launch when the user clicks the notification: */
            notificationIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        } catch (final PackageManager.NameNotFoundException e) {
            notificationIntent = new Intent(context, pm.getLaunchIntentForPackage(pkgName).getComponent().getClass());
        }

        Notification notification = new Notification(icon, msg, when);
        notification.tickerText = msg;
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, title, msg, intent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notificationManager.notify(0, notification);

    }

    /**
     * Empties the stored history and zeroes the count. The next generateNotificationNew then finds
     * no earlier texts and shows a count of 1.
     */
    public static void ClearNotificationInfo(Context context) {
        Saveaccountandpassword.saveNotifiMessage(context,"");
        Saveaccountandpassword.saveNotifiCount(context,0);
    }

    public static void generateNotificationNew(Context context, int TASK, String msg, String title) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Icons are looked up by resource name in the host app's drawables. getIdentifier returns
        // 0 when a name is missing.
        int smallicon = context.getResources().getIdentifier("small_notification_icon", "drawable", context.getPackageName());
        int largeicon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        Bitmap largeiconbm = BitmapFactory.decodeResource(context.getResources(), largeicon);
        NotificationCompat.Style npstyle;
        // Must run before building the notification. It returns earlier texts newest first and has
        // already appended msg to the stored history, so msg itself is not in the list.
        List<String> list = generateJsonMessage(context, msg);
        numMessages = Saveaccountandpassword.getNotifiCount(context);
        // For example, a stored count of 2 becomes 3, giving the title "3 new notes", the summary
        // "+3 more" and badge number 3.
        numMessages = numMessages + 1;

        Saveaccountandpassword.saveNotifiCount(context, numMessages);
        // A non-empty list gives inbox lines: the new message first, then the older ones, newest
        // first. An empty list gives a single big-text notification.
        if (list.size() != 0) {
            npstyle = new NotificationCompat.InboxStyle();
            ((NotificationCompat.InboxStyle) npstyle).addLine(msg);
            for (int cn = 0; cn < list.size(); cn++) {
                ((NotificationCompat.InboxStyle) npstyle).addLine(list.get(cn));
            }
            ((NotificationCompat.InboxStyle) npstyle).setBigContentTitle(numMessages + " new notes")
                    .setSummaryText("+" + numMessages + " more");
        } else {
            npstyle = new NotificationCompat.BigTextStyle();
            ((NotificationCompat.BigTextStyle) npstyle).bigText(msg);
        }
        long when = System.currentTimeMillis();
        String pkgName = context.getPackageName();
        // Tapping opens the app's launch activity. CLEAR_TOP plus SINGLE_TOP reuse an existing
        // instance instead of stacking a new one.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with no flags means every notification shares one PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Notification myNotification = new NotificationCompat.Builder(context.getApplicationContext())
                .setAutoCancel(true)
                .setStyle(npstyle)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(smallicon)
                .setLargeIcon(largeiconbm)
                .setNumber(numMessages)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setTicker("11")
                .setContentIntent(intent)
                .build();

        // These fields are set after build and override the builder values, adding vibration to
        // the defaults.
        myNotification.when = when;
        myNotification.tickerText = msg;
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        myNotification.defaults |= Notification.DEFAULT_SOUND;
        myNotification.defaults |= Notification.DEFAULT_VIBRATE;

        // Every caller in these files passes TASK 1, so each post replaces the previous
        // notification instead of adding another.
        notificationManager.notify(TASK, myNotification);
    }

    /**
     * Stored form is {"arraytype":[{"msg":"a"},{"msg":"b"}]}; with that history the call returns
     * [b, a] and saves a three-entry array ending with msg. An empty or unparsable string, or one
     * with no arraytype array, goes to the catch. An empty arraytype array goes to the branch
     * after the loop. Both save a one-entry array.
     */
    private static List<String> generateJsonMessage(Context context, String msg) {
        List<String> list = new ArrayList<String>();

        Log.i("AldaTiaGcmListenerService", "last message is " + message);
        message = Saveaccountandpassword.getNotifiMessage(context);
        // Stored history is a JSON object holding an "arraytype" array of {"msg": ...} entries
        try {
            JSONObject jobj = new JSONObject(message);

            JSONArray listary = jobj.getJSONArray("arraytype");
            Log.i("AldaTiaGcmListenerService", "listary length is " + listary.length());
            if (listary.length() != 0) {
                // Walking from the end puts the most recent stored text first.
                for (int cn = listary.length() - 1; cn >= 0; cn--) {
                    list.add(listary.getJSONObject(cn).getString("msg"));
                }


                JSONObject newmessage = new JSONObject();
                newmessage.put("msg", msg);
                listary.put(newmessage);
                jobj.put("arraytype", listary);

                message = jobj.toString();

                Saveaccountandpassword.saveNotifiMessage(context, message);
                Log.e("AldaTiaGcmListenerService", "listary.length()!=0 +" + message);
                return list;
            }
            // Reached only when arraytype exists but is empty; the history is rebuilt with msg as
            // its sole entry.
            jobj = new JSONObject();
            listary = new JSONArray();
            JSONObject newmessage = new JSONObject();
            try {
                newmessage.put("msg", msg);
                listary.put(newmessage);
                jobj.put("arraytype", listary);
            } catch (JSONException e1) {

                message = "";

            }
            message = jobj.toString();
            Log.e("AldaTiaGcmListenerService", "listary.length()==0 +" + message);
            Saveaccountandpassword.saveNotifiMessage(context, message);
        } catch (JSONException e) {
            // The old history is dropped and replaced by one holding only msg.
            Log.e("AldaTiaGcmListenerService", "JSONException +" + e.toString());
            JSONObject jobj = new JSONObject();
            JSONArray listary = new JSONArray();
            JSONObject newmessage = new JSONObject();
            try {
                newmessage.put("msg", msg);
                listary.put(newmessage);
                jobj.put("arraytype", listary);
            } catch (JSONException e1) {

                message = "";

            }
            message = jobj.toString();
            Log.e("AldaTiaGcmListenerService", "msg +" + message);
            Saveaccountandpassword.saveNotifiMessage(context, message);
        }

        return list;
    }


}
