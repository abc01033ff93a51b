package com.ellevik.player.mp3agic;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * mp3agic's Mp3File with its ID3v2 tag read again into this package's tag classes, so the tag can
 * be cast to AbstractID3v2Tag and save() writes it. An ID3v2.2 tag cannot be written back, so such
 * a file is refused.
 */
public class Mp3File extends com.mpatric.mp3agic.Mp3File {

	public Mp3File(String filename) throws IOException, UnsupportedTagException, InvalidDataException {
		super(filename);
		com.mpatric.mp3agic.ID3v2 tag = super.getId3v2Tag();
		if (tag == null) return;
		if (tag.getObseleteFormat()) throw new UnsupportedTagException("ID3v2.2 tags are not supported");
		try {
			byte[] bytes = ((com.mpatric.mp3agic.AbstractID3v2Tag) tag).toBytes();
			setId3v2Tag(tag instanceof com.mpatric.mp3agic.ID3v24Tag ? new ID3v24Tag(bytes) : new ID3v23Tag(bytes));
		} catch (BaseException e) {
			throw new InvalidDataException("Failed to read the ID3v2 tag again", e);
		}
	}

}
