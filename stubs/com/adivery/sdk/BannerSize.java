// Stand-in for the Adivery ad SDK (not the real service): banner sizes in dp.
package com.adivery.sdk;

public enum BannerSize {
    BANNER(320, 50);

    final int width;
    final int height;

    BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
