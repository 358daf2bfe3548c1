// Stand-in for the YouTube Android Player API's YouTubeInitializationResult. Initialising
// never fails in the stand-in, so no result is ever handed out.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
