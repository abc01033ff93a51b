package com.ellevik.player.uicomponents.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

/**
 * Bitmap drawable that carries colours taken from its bitmap. They are computed in the
 * constructor, or copied when the source is itself a PalettureDrawable, so reading them is cheap.
 * A colour of 0 (fully transparent) means "none found".
 */
public class PalettureDrawable extends BitmapDrawable {
    private static final int SAMPLES = 32;
    private static final int HUES = 12;
    private int mDarkVibrant;
    private int mDarkMuted;

    public PalettureDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        extract(bitmap);
    }

    public PalettureDrawable(Resources res, BitmapDrawable src) {
        super(res, src.getBitmap());
        if (src instanceof PalettureDrawable) {
            mDarkVibrant = ((PalettureDrawable) src).mDarkVibrant;
            mDarkMuted = ((PalettureDrawable) src).mDarkMuted;
        } else {
            extract(src.getBitmap());
        }
    }

    /**
     * The darkened colour of the most common saturated hue, or def when the image has none.
     */
    public int getDarkVi(int def) {
        return mDarkVibrant != 0 ? mDarkVibrant : def;
    }

    /**
     * The dark vibrant colour, else the darkened average colour, else def.
     */
    public int getBestDarkColor(int def) {
        return mDarkVibrant != 0 ? mDarkVibrant : mDarkMuted != 0 ? mDarkMuted : def;
    }

    /**
     * Samples a grid of at most SAMPLES x SAMPLES opaque pixels. Saturated, not too dark pixels are
     * binned by hue; the heaviest bin (at least a twentieth of the samples) gives the vibrant
     * colour, and the mean of all samples gives the muted one.
     */
    private void extract(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
            return;
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final int step = Math.max(1, Math.max(w, h) / SAMPLES);
        final float[] hsv = new float[3];
        final long[][] bins = new long[HUES][4];
        long r = 0, g = 0, b = 0;
        int count = 0;
        for (int y = step / 2; y < h; y += step) {
            for (int x = step / 2; x < w; x += step) {
                final int c = bitmap.getPixel(x, y);
                if (Color.alpha(c) < 128)
                    continue;
                count++;
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                Color.colorToHSV(c, hsv);
                if (hsv[1] > 0.3f && hsv[2] > 0.2f) {
                    final long[] bin = bins[(int) (hsv[0] / 360f * HUES) % HUES];
                    bin[0]++;
                    bin[1] += Color.red(c);
                    bin[2] += Color.green(c);
                    bin[3] += Color.blue(c);
                }
            }
        }
        if (count == 0)
            return;
        mDarkMuted = darken(Color.rgb((int) (r / count), (int) (g / count), (int) (b / count)), 0.35f);
        long[] best = bins[0];
        for (long[] bin : bins)
            if (bin[0] > best[0])
                best = bin;
        if (best[0] > 0 && best[0] * 20 >= count)
            mDarkVibrant = darken(Color.rgb((int) (best[1] / best[0]), (int) (best[2] / best[0]),
                    (int) (best[3] / best[0])), 0.45f);
    }

    private static int darken(int color, float maxValue) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.min(hsv[2], maxValue);
        return Color.HSVToColor(hsv);
    }
}
