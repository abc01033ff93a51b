package com.ellevik.player.mp3agic;

import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v2TextFrameData;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

/**
 * mp3agic's ID3v2 tag with genre writes that do not throw. Like the library's setters, a null or
 * empty text leaves the tag as it is.
 */
public abstract class AbstractID3v2Tag extends com.mpatric.mp3agic.AbstractID3v2Tag {

	public AbstractID3v2Tag() {
		super();
	}

	public AbstractID3v2Tag(byte[] bytes) throws NoSuchTagException, UnsupportedTagException, InvalidDataException {
		super(bytes);
	}

	/**
	 * Sets the genre only when the text names an ID3v1 genre (case ignored) and returns whether it
	 * did.
	 */
	public boolean setGenreDescriptionCorrect(String text) {
		int genre = ID3v1Genres.matchGenreDescription(text);
		if (genre < 0) return false;
		setGenre(genre);
		return true;
	}

	/**
	 * Writes the text as the genre (TCON) as it is, known genre or not.
	 */
	public void setGenreDescriptionAnyway(String text) {
		if (text == null || text.length() == 0) return;
		invalidateDataLength();
		// The library packs frame data only through a protected method, hence the subclass.
		byte[] data = new ID3v2TextFrameData(useFrameUnsynchronisation(), new EncodedText(text)) {
			byte[] pack() { return toBytes(); }
		}.pack();
		addFrame(createFrame(ID_GENRE, data), true);
	}

}
