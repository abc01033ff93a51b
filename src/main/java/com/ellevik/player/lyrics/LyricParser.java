package com.ellevik.player.lyrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads LRC lyrics. A line starts with one or more time tags [mm:ss], [mm:ss.xx] or [mm:ss.xxx],
 * each making a sentence with the text after the last tag. A line that is one ID tag such as
 * [ar:Artist] goes into the tags with its key in lower case. Other lines are skipped. The [offset:]
 * tag, in ms, moves every sentence earlier when positive.
 */
public class LyricParser {

	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d{1,5}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");

	private static final Pattern ID_TAG = Pattern.compile("\\[([A-Za-z]+):(.*)\\]");

	private final Hashtable<String, String> Tags = new Hashtable<String, String>();

	private final ArrayList<Sentence> Sentences = new ArrayList<Sentence>();

	private LyricParser() {
	}

	public static LyricParser create(BufferedReader reader) throws IOException {
		LyricParser parser = new LyricParser();
		ArrayList<Long> times = new ArrayList<Long>();
		ArrayList<String> texts = new ArrayList<String>();
		String line;
		boolean first = true;
		while ((line = reader.readLine()) != null) {
			// A UTF-8 byte-order mark survives decoding with the default charset.
			if (first && line.startsWith("\uFEFF")) line = line.substring(1);
			first = false;
			line = line.trim();
			Matcher matcher = TIME_TAG.matcher(line);
			int end = 0;
			while (matcher.region(end, line.length()).lookingAt()) {
				String fraction = matcher.group(3) == null ? "0" : matcher.group(3);
				long time = (Long.parseLong(matcher.group(1)) * 60 + Long.parseLong(matcher.group(2))) * 1000
						+ Long.parseLong(fraction) * (fraction.length() == 1 ? 100 : fraction.length() == 2 ? 10 : 1);
				times.add(time);
				end = matcher.end();
			}
			if (end > 0) {
				String text = line.substring(end).trim();
				while (texts.size() < times.size())
					texts.add(text);
			} else if ((matcher = ID_TAG.matcher(line)).matches()) {
				parser.Tags.put(matcher.group(1).toLowerCase(Locale.US), matcher.group(2).trim());
			}
		}
		long offset = 0;
		try {
			if (parser.Tags.containsKey("offset")) offset = Long.parseLong(parser.Tags.get("offset"));
		} catch (NumberFormatException e) {
			// A malformed offset is ignored.
		}
		for (int i = 0; i < times.size(); i++)
			parser.Sentences.add(new Sentence(texts.get(i), times.get(i) - offset));
		// The sort is stable, so lines with the same time keep their order in the file.
		Collections.sort(parser.Sentences, new Comparator<Sentence>() {
			@Override
			public int compare(Sentence a, Sentence b) {
				return a.getFromTime() < b.getFromTime() ? -1 : a.getFromTime() == b.getFromTime() ? 0 : 1;
			}
		});
		for (int i = 0; i < parser.Sentences.size() - 1; i++)
			parser.Sentences.get(i).setToTime(parser.Sentences.get(i + 1).getFromTime());
		return parser;
	}

	public Hashtable<String, String> getTags() {
		return Tags;
	}

	public ArrayList<Sentence> getSentences() {
		return Sentences;
	}

}
