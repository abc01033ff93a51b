/*
 * Static factories that build Lyrics either from an LRC text stream or from the lyrics stored in
 * an MP3's ID3v2 tag.
 */
package com.ellevik.player.lyrics;

import com.mpatric.mp3agic.ID3v2;
import com.ellevik.player.mp3agic.Mp3File;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LyricsManager {

	public static LrcLyrics createFromLrc(InputStream inputStream) throws IOException {
		InputStreamReader streamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(streamReader);
		// Reading uses the platform default charset, since InputStreamReader is built without an
		// explicit one.
		LyricParser parser = LyricParser.create(bufferedReader);
		LrcLyrics lyrics = new LrcLyrics(parser.getTags(), parser.getSentences());
		return lyrics;
	}

	/**
	 * Gives null when there is no ID3v2 tag or no lyrics, or when any exception is thrown while
	 * reading the file.
	 */
	public static Lyrics createFromMp3(String filePath) {
		try {
			Mp3File mp3file = new Mp3File(filePath);
			if (mp3file.hasId3v2Tag()) {
				ID3v2 id3v2Tag = mp3file.getId3v2Tag();
				String lrc = id3v2Tag.getLyrics();
				if (lrc != null)
					return new USLTLyrics(lrc);
			}
		} catch (Exception e) {

		}
		return null;
	}

}
