// Stand-in for an ad size in dp: no ad is drawn, so the size is not kept.
package com.google.android.gms.ads;

public class AdSize {

    public AdSize(int width, int height) {
    }
}
