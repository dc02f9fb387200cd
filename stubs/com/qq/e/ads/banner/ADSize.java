/*
 * Stand-in for the Tencent ad SDK, which no registry serves: not the real SDK. A banner's size; only
 * its height, in dp, is used.
 */
package com.qq.e.ads.banner;

public class ADSize {
    public static final ADSize BANNER = new ADSize(50);

    final int mHeightDp;

    private ADSize(int heightDp) {
        mHeightDp = heightDp;
    }
}
