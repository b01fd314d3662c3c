/* Stand-in for the Firebase Unity SDK's messaging activity: Unity's activity as it is. */
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
