/*
 * Checks that LrcLyrics parsed from a file or byte stream holds its timed lines and tags, and maps
 * a playback position in ms to the line shown then. It also checks that lyrics are read from an
 * MP3's unsynchronised tag, and that a file without them gives null.
 */
package com.ellevik.player.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class LyricsManagerTest {

    private static final String ALBUM = "stubs/music/Various/Paper Roads/";

    @Test
    public void lrcFileGivesTimedLinesAndTheLineForAPosition() throws Exception {
        InputStream in = new FileInputStream(ALBUM + "01 Gravel Line.lrc");
        LrcLyrics lyrics = LyricsManager.createFromLrc(in);
        assertTrue(lyrics.isTimeSync());
        assertEquals(4, lyrics.getSentences().size());
        assertEquals("Tomas Eng", lyrics.getTags().get("ar"));
        // A position returns the last line that has already started: 1199 ms still gives the
        // second line and 1200 ms the third. 60000 ms, past every timestamp, keeps the last line.
        assertEquals("Gravel under the wheels", lyrics.findContent(0));
        assertEquals("The long road bends", lyrics.findContent(1199));
        assertEquals("Dust on the window", lyrics.findContent(1200));
        assertEquals("Home is near", lyrics.findContent(60000));
    }

    @Test
    public void offsetOrderByteOrderMarkAndMalformedLines() throws Exception {
        // The input starts with a byte order mark and has one line with two timestamps out of
        // order, one untagged line and one malformed tag. Only three sentences survive: two from
        // the doubled line and one from "last". "[00:03.5]" reads as 3500 ms, so with the offset
        // it starts at 3000.
        String lrc = "\uFEFF[offset:500]\n[00:02.00][00:01.00]twice\nno tag here\n[xx:yy]bad\n[00:03.5]last";
        LrcLyrics lyrics = LyricsManager.createFromLrc(new ByteArrayInputStream(lrc.getBytes("UTF-8")));
        assertEquals(3, lyrics.getSentences().size());
        assertEquals("500", lyrics.getTags().get("offset"));
        // A positive offset shows the lines earlier: [00:01.00] starts at 500 ms.
        assertNull(lyrics.findSentence(499));
        assertEquals(500, lyrics.findSentence(500).getFromTime());
        // A sentence ends where the next one starts. The doubled line sorts as 500 and then 1500
        // ms, so 500 runs to 1500.
        assertEquals(1500, lyrics.findSentence(500).getToTime());
        assertEquals("twice", lyrics.findContent(1500));
        assertEquals("last", lyrics.findContent(3000));
    }

    @Test
    public void unsynchronisedLyricsAreReadFromTheTag() {
        Lyrics lyrics = LyricsManager.createFromMp3("stubs/music/Nordlys Band/Quiet Harbor/02 Salt Wind.mp3");
        assertFalse(lyrics.isTimeSync());
        assertFalse(lyrics.isEmpty());
        // A track with no lyrics gives null, not an empty Lyrics.
        assertNull(LyricsManager.createFromMp3(ALBUM + "02 Open Field.mp3"));
    }
}
