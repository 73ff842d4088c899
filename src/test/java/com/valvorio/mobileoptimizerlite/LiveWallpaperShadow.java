package com.valvorio.mobileoptimizerlite;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Host gap: Robolectric's own WallpaperManager shadow needs an Android 16 class that SDK 35 lacks,
 * so the wallpaper service cannot load. This one answers whether a live wallpaper is set.
 */
@Implements(WallpaperManager.class)
public class LiveWallpaperShadow {
    static boolean liveWallpaper;

    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        return Shadow.newInstanceOf(WallpaperManager.class);
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return liveWallpaper ? Shadow.newInstanceOf(WallpaperInfo.class) : null;
    }
}
