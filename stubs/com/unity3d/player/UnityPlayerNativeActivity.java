/*
 * Stand-in for Unity's native activity (the engine is not rebuilt here): a plain Activity that
 * makes itself UnityPlayer.currentActivity, as Unity's does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
