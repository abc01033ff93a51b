package com.ellevik.player.lyrics;

/**
 * One timed line of LRC lyrics, shown from its start time until the next line starts (times in
 * ms). The last line lasts until Long.MAX_VALUE.
 */
public class Sentence {

	private final long FromTime;

	private long ToTime = Long.MAX_VALUE;

	private final String Content;

	public Sentence(String content, long fromTime) {
		Content = content;
		FromTime = fromTime;
	}

	public long getFromTime() {
		return FromTime;
	}

	public long getToTime() {
		return ToTime;
	}

	void setToTime(long toTime) {
		ToTime = toTime;
	}

	public String getContent() {
		return Content;
	}

}
