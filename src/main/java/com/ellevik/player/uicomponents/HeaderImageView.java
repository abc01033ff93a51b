package com.ellevik.player.uicomponents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.uicomponents.drawables.PalettureDrawable;

/**
 * The large image of a profile page: album art, or the tiles of an artist, album artist, playlist
 * or genre. While the profile animates in, it shows the thumbnail's placeholder and loads the
 * image only when told the animation is over (processPostEvents). A user-picked image replaces the
 * profile's image in the cache, under the same key.
 */
public class HeaderImageView extends ImageView {

    public interface OnDrawableChangeListener {
        void OnDrawableChange(PalettureDrawable image);
    }

    private OnDrawableChangeListener mListener;
    private ImageFetcher mFetcher;
    private String mType, mName, mSubName, mContentId;
    private boolean mLoadPending;

    public HeaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawableChangeListener(OnDrawableChangeListener listener) {
        mListener = listener;
    }

    /**
     * type is "Album" (name = album, subName = artist), "Artist", "AlbumArtist" (contentId = the
     * album artist's query name), "Playlist" or "Genre". placeholderId is a drawable resource id
     * or null.
     */
    public void setContent(String type, String name, String subName, String contentId,
            String placeholderId, boolean animating) {
        mType = type;
        mName = name;
        mSubName = subName;
        mContentId = contentId;
        mFetcher = Utils.getImageFetcher((FragmentActivity) getContext());
        if (animating) {
            if (placeholderId != null) {
                setImageResource(Integer.parseInt(placeholderId));
            }
            mLoadPending = true;
        } else {
            load();
        }
    }

    /**
     * Loads the image held back while the profile animated in.
     */
    public void processPostEvents() {
        if (mLoadPending) {
            mLoadPending = false;
            load();
        }
    }

    /**
     * Loads the image again, e.g. after a download put a new one in the disk cache.
     */
    public void updateHeader() {
        if (mFetcher != null) {
            final String key = cacheKey();
            mFetcher.removeFromMemCache(key);
            mFetcher.removeFromMemCache(key + false);
            if (!mLoadPending) {
                load();
            }
        }
    }

    /**
     * Takes the image picked by the user (the result of ACTION_GET_CONTENT) as the profile's image.
     */
    public void parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || mFetcher == null) {
            return;
        }
        final Bitmap picked = mFetcher.decodeUri(data.getData());
        if (picked != null) {
            final String key = cacheKey();
            mFetcher.reliseCachedResources(key);
            mFetcher.addBitmapToDiskCache(key, picked);
            load();
        }
    }

    /**
     * Drops the profile's cached image, so the original artwork shows again.
     */
    public void selectOldPhoto() {
        if (mFetcher != null) {
            mFetcher.reliseCachedResources(cacheKey());
            load();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mListener != null && drawable instanceof PalettureDrawable) {
            mListener.OnDrawableChange((PalettureDrawable) drawable);
        }
    }

    private String cacheKey() {
        if ("Album".equals(mType)) {
            return ImageFetcher.generateAlbumCacheKey(mName, mSubName);
        } else if ("Artist".equals(mType) || "AlbumArtist".equals(mType)) {
            return ImageFetcher.generateAlbumCacheKey(mName, "ARTIST");
        }
        return ImageFetcher.generateAlbumCacheKey(mName, mContentId);
    }

    private void load() {
        if ("Album".equals(mType)) {
            mFetcher.loadAlbumImageForcePalette(mSubName, mName, Long.parseLong(mContentId), this);
        } else if ("Artist".equals(mType)) {
            mFetcher.loadArtistImage(mName, this, Long.parseLong(mContentId));
        } else if ("AlbumArtist".equals(mType)) {
            mFetcher.loadAlbumArtistImage(mName, this, mContentId);
        } else if ("Playlist".equals(mType)) {
            mFetcher.loadPlaylistImage(mName, Long.parseLong(mContentId), this);
        } else if ("Genre".equals(mType)) {
            mFetcher.loadGenreImage(mName, Long.parseLong(mContentId), this);
        }
    }
}
