/*
 * A PalettureDrawable tagged with an integer mark. The copying constructor reads the source's
 * mark, so a copy returns the same getResMark() as its source.
 */
package com.ellevik.player.classes;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.ellevik.player.uicomponents.drawables.PalettureDrawable;

public class MarkedBitmapDrawable extends PalettureDrawable {
    private int MarkStamp = 0;
    public MarkedBitmapDrawable(Resources res, Bitmap b, int mark) {
        super(res, b);
        MarkStamp = mark;
    }

    public MarkedBitmapDrawable(Resources res, MarkedBitmapDrawable src) {
        super(res, src);
        MarkStamp = src.getResMark();
    }
    public int getResMark(){
        return  MarkStamp;
    }
}
