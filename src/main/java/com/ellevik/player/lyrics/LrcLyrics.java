package com.ellevik.player.lyrics;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Time-synchronised lyrics from an LRC file. Sentences are sorted by start time; each lasts until
 * the next one starts.
 */
public class LrcLyrics extends Lyrics {

	private Hashtable<String, String> Tags;

	private ArrayList<Sentence> Sentences;

	public LrcLyrics(Hashtable<String, String> tags, ArrayList<Sentence> sentences) {
		Tags = tags;
		Sentences = sentences;
	}

	@Override
	public String[] findAllContents(long begin, long end) {
		return contents(findAllSentences(begin, end));
	}

	@Override
	public String[] findAllContents() {
		return contents(Sentences);
	}

	/**
	 * Returns the sentence shown at currentPosition, or null before the first one.
	 */
	@Override
	public Sentence findSentence(long currentPosition) {
		for (Sentence sentence : Sentences) {
			if (currentPosition >= sentence.getFromTime() && currentPosition < sentence.getToTime())
				return sentence;
		}
		return null;
	}

	@Override
	public String findContent(long currentPosition) {
		Sentence sentence = findSentence(currentPosition);
		return sentence == null ? null : sentence.getContent();
	}

	/**
	 * Returns the sentences shown at some time from begin to end, both included.
	 */
	@Override
	public ArrayList<Sentence> findAllSentences(long begin, long end) {
		ArrayList<Sentence> result = new ArrayList<Sentence>();
		for (Sentence sentence : Sentences) {
			if (sentence.getFromTime() <= end && sentence.getToTime() > begin)
				result.add(sentence);
		}
		return result;
	}

	@Override
	public ArrayList<Sentence> getSentences() {
		return Sentences;
	}

	@Override
	public Hashtable<String, String> getTags() {
		return Tags;
	}

	@Override
	public boolean isEmpty() {
		return Sentences.isEmpty();
	}

	@Override
	public boolean isTimeSync() {
		return true;
	}

	@Override
	public String getAllText() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < Sentences.size(); i++) {
			if (i > 0) text.append('\n');
			text.append(Sentences.get(i).getContent());
		}
		return text.toString();
	}

	private static String[] contents(ArrayList<Sentence> sentences) {
		String[] contents = new String[sentences.size()];
		for (int i = 0; i < contents.length; i++)
			contents[i] = sentences.get(i).getContent();
		return contents;
	}

}
