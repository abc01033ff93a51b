/*
 * The contract a lyrics source must meet: lookups by playback position for time-synced lyrics,
 * plus whole-text access and tags.
 */
package com.ellevik.player.lyrics;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class Lyrics {

	public abstract String[] findAllContents(long begin, long end);

	public abstract String[] findAllContents();

	public abstract Sentence findSentence(long currentPosition);

	public abstract String findContent(long currentPosition);

	public abstract ArrayList<Sentence> findAllSentences(long begin, long end);

	public abstract ArrayList<Sentence> getSentences();

	public abstract Hashtable<String, String> getTags();

	public abstract boolean isEmpty();

	/**
	 * When this is false, callers can only use the whole-text methods.
	 */
	public abstract boolean isTimeSync();

	public abstract String getAllText();

}
