/*
 * Stand-in for InstanceID (play-services-iid is not served). It keeps a per-install id on the
 * device; a token is made from that id and the sender id, kept until deleteToken forgets it.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getId() {
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }

    /**
     * Made locally and never fails here; InstanceID fetches tokens from Google over the network.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = getId() + ":" + authorizedEntity + ":" + UUID.randomUUID();
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        prefs.edit().remove("token|" + authorizedEntity + "|" + scope).commit();
    }
}
