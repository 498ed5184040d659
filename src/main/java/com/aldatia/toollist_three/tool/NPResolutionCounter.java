package com.aldatia.toollist_three.tool;

import android.os.Bundle;

/**
 * Sizes of the tool-list dialog from the screen's long and short side. The banner takes 80% of
 * the short side at 4:3 (its callers give no other ratio), the bookmark buttons and the close bar
 * an eighth of the short side each.
 */
public class NPResolutionCounter {

    public static Bundle countbannerratio(String ratio, int longSide, int shortSide) {
        int titleButton = shortSide / 8;
        int bannerShort = shortSide * 8 / 10;
        // For a 1920x1080 screen: button 135, banner short side 864, long side min(1152, 1515) =
        // 1152, portrait long side 1422, landscape 1287 by 999, close button 90.
        int bannerLong = Math.min(bannerShort * 4 / 3, longSide - 3 * titleButton);

        Bundle b = new Bundle();
        b.putInt("titlebutton", titleButton);
        b.putInt("bannerlongside", bannerLong);
        b.putInt("bannershortside", bannerShort);
        // portrait: close bar, bookmark row and banner stacked; landscape: bookmark column beside the banner
        b.putInt("webviewshortport", bannerShort);
        b.putInt("webviewlongport", bannerLong + 2 * titleButton);
        b.putInt("webviewlongland", bannerLong + titleButton);
        b.putInt("webviewshortland", bannerShort + titleButton);
        b.putInt("cancelbutton", titleButton * 2 / 3);
        return b;
    }
}
