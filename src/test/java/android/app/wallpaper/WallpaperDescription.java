package android.app.wallpaper;

// Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class, missing from SDK 35.
public final class WallpaperDescription {
}
