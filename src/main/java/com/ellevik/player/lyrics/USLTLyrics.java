/*
 * Unsynchronised lyrics kept as a single block of text. Every position-based lookup returns null
 * or the whole text, and isTimeSync reports false.
 */
package com.ellevik.player.lyrics;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class USLTLyrics extends Lyrics {

	private String Lyrics;

	public USLTLyrics(String lyrics) {
		Lyrics = lyrics;
	}

	/**
	 * The time range is ignored; the result is always a one-element array holding the full text.
	 */
	@Override
	public String[] findAllContents(long begin, long end) {
		return new String[] { Lyrics };
	}

	@Override
	public String[] findAllContents() {
		return new String[] { Lyrics };
	}

	@Override
	public Sentence findSentence(long currentPosition) {
		return null;
	}

	@Override
	public String findContent(long currentPosition) {
		return null;
	}

	@Override
	public ArrayList<Sentence> findAllSentences(long begin, long end) {
		return null;
	}

	@Override
	public ArrayList<Sentence> getSentences() {
		return null;
	}

	@Override
	public Hashtable<String, String> getTags() {
		return null;
	}

	/**
	 * Both null and zero-length text count as empty.
	 */
	@Override
	public boolean isEmpty() {
		return TextUtils.isEmpty(Lyrics);
	}

	@Override
	public boolean isTimeSync() {
		return false;
	}

	@Override
	public String getAllText() {
		return Lyrics;
	}

}
