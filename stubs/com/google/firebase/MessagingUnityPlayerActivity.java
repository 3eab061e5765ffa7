package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for the Unity activity of Firebase's Unity package, which is not served for this build:
 * a plain UnityPlayerActivity.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
