/*
 * Decodes placeholder artwork from a fixed array of drawable resources, picking the entry by one
 * of four rules: always the first, a random draw, a hash of a name, or a caller's index. Every
 * choice goes through resid, which folds any index into the array's range. The result then goes
 * through decode for the natural size or decodeSized for a square of the given side. The marked
 * variants wrap the bitmap together with the chosen resource id, so later code can tell which
 * placeholder it shows. The single Random is shared by every random getter of an instance.
 */
package com.ellevik.player.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ellevik.player.R;
import com.ellevik.player.classes.MarkedBitmapDrawable;

import java.util.Random;

/**
 * Default artwork, picked from a fixed set of placeholder images. An index is taken modulo the
 * set's size; marked drawables carry the placeholder's drawable resource id as their mark.
 */
public class Defart {
    private static final int[] DEFARTS = { R.drawable.defart_0, R.drawable.defart_1,
            R.drawable.defart_2, R.drawable.defart_3 };
    private final Resources mResources;
    private final Random mRandom = new Random();

    public Defart(Context context) {
        mResources = context.getResources();
    }

    private int resid(long index) {
        // Folds any index into 0..length-1: for example -6 gives abs 6, then 6 % 4 = 2, which
        // picks defart_2. The int overloads widen to long before reaching here.
        return DEFARTS[(int) (Math.abs(index) % DEFARTS.length)];
    }

    private Bitmap decode(int resid) {
        return BitmapFactory.decodeResource(mResources, resid);
    }

    private Bitmap decodeSized(int resid, int size) {
        // Stretches to exactly size by size with filtering, so the aspect ratio is not kept; a
        // size of 0 or less makes createScaledBitmap throw.
        return Bitmap.createScaledBitmap(decode(resid), size, size, true);
    }

    private static int nameIndex(String name) {
        // Masking the sign bit makes a negative hashCode non-negative before the modulo; a null
        // name maps to 0, which is the first image.
        return name == null ? 0 : name.hashCode() & Integer.MAX_VALUE;
    }

    /**
     * The default artwork (always the first image); may throw OutOfMemoryError.
     */
    public Bitmap createDefaultArt() {
        return decode(DEFARTS[0]);
    }

    public Bitmap createSizedDefaultArt(int size) {
        return decodeSized(DEFARTS[0], size);
    }

    public Bitmap getDefaultArtwork() {
        // nextInt already stays below the length, so the modulo in resid changes nothing here.
        return decode(resid(mRandom.nextInt(DEFARTS.length)));
    }

    public Bitmap getSizedDefaultArtwork(int size) {
        return decodeSized(resid(mRandom.nextInt(DEFARTS.length)), size);
    }

    public MarkedBitmapDrawable getSizedMarkedDefaultArtwork(int size) {
        final int resid = resid(mRandom.nextInt(DEFARTS.length));
        // Passes the same resid that chose the image as the mark, so mark and bitmap always match.
        return new MarkedBitmapDrawable(mResources, decodeSized(resid, size), resid);
    }

    /**
     * The same name always gives the same image.
     */
    public Bitmap getPseudoRndDefaultArtwork(String name) {
        return decode(resid(nameIndex(name)));
    }

    public Bitmap getSizedPseudoRndDefaultArtwork(int size, String name) {
        return decodeSized(resid(nameIndex(name)), size);
    }

    public Bitmap getDefaultArtworkForID(int id) {
        return decode(resid(id));
    }

    public Bitmap getSizedDefaultArtworkForID(int id, int size) {
        return decodeSized(resid(id), size);
    }

    public Bitmap getExpectedDefaultArtwork(int index) {
        return decode(resid(index));
    }

    public Bitmap getSizedExpectedDefaultArtwork(int index, int size) {
        return decodeSized(resid(index), size);
    }

    public MarkedBitmapDrawable getExpectedMarkedDefaultArtwork(int index) {
        final int resid = resid(index);
        return new MarkedBitmapDrawable(mResources, decode(resid), resid);
    }
}
