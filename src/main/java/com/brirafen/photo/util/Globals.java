package com.brirafen.photo.util;

public class Globals {
    // The interstitial counter shared by the app's screens.
    public static int adCounter = 0;
}
