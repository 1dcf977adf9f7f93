package android.app.wallpaper;

/** Named by Robolectric's WallpaperManager shadow but absent from SDK 35; lets that shadow load. */
public final class WallpaperDescription {
}
