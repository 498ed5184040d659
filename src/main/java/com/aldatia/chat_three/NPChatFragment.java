/*
 * Builds the chat page's address from the fragment's arguments, the app id and the hosting
 * activity's role, server and message count, then shows it in a WebView that is the fragment's
 * whole view. The host must be an NPChatActivity, and the arguments must be set before the view is
 * made.
 */
package com.aldatia.chat_three;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.aldatia.authclient_three.AuthHttpClient;
import com.aldatia.authclient_three.NPPlayGameSDK;

/**
 * One page of the chat room: the platform's chat page of its channel and branch, for the
 * activity's role and server, showing its last messages.
 */
public class NPChatFragment extends Fragment {

    private static final String ChatPageUrl = "https://api-sdk.gameplatform.example/page/chatroom";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NPChatActivity act = (NPChatActivity) getActivity();
        // With sslStatus false the scheme becomes http; Uri.Builder encodes each value, so a
        // branch name such as "A B" is sent as "A%20B".
        String url = Uri.parse(NPPlayGameSDK.sslStatus ? ChatPageUrl : ChatPageUrl.replace("https", "http")).buildUpon()
                .appendQueryParameter("AppID", AuthHttpClient.AppID)
                .appendQueryParameter("ChannelTag", getArguments().getString("ChannelTag"))
                .appendQueryParameter("BranchName", getArguments().getString("BranchName"))
                .appendQueryParameter("BranchTag", getArguments().getString("BranchTag"))
                .appendQueryParameter("RoleID", act.getRoleID())
                .appendQueryParameter("ServerID", act.getServerID())
                .appendQueryParameter("Count", String.valueOf(act.getCount()))
                .build().toString();
        WebView page = new WebView(act);
        page.loadUrl(url);
        return page;
    }
}
