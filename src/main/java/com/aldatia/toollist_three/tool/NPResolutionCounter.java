package com.aldatia.toollist_three.tool;

import android.os.Bundle;

/**
 * Sizes of the tool-list dialog from the screen's long and short side. The banner takes 80% of
 * the short side at the given "w:h" ratio (4:3 when none is given), the bookmark buttons and the
 * close bar an eighth of the short side each.
 */
public class NPResolutionCounter {

    public static Bundle countbannerratio(String ratio, int longSide, int shortSide) {
        int ratioW = 4;
        int ratioH = 3;
        if (ratio != null && ratio.matches("\\d+:\\d+")) {
            ratioW = Integer.parseInt(ratio.split(":")[0]);
            ratioH = Integer.parseInt(ratio.split(":")[1]);
        }
        int titleButton = shortSide / 8;
        int bannerShort = shortSide * 8 / 10;
        int bannerLong = Math.min(bannerShort * ratioW / ratioH, longSide - 3 * titleButton);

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
