// Stand-in for the Unity player's activity: like Unity's, it makes itself
// UnityPlayer.currentActivity when it is created. It draws no game.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Unlike Unity's, it forwards no lifecycle or input events.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        UnityPlayer.currentActivity = this;
    }
}
