/*
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served): only the token scope
 * that the push module asks InstanceID for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
