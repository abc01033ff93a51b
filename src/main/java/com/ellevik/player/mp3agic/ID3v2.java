package com.ellevik.player.mp3agic;

/**
 * mp3agic's ID3v2 tag interface with the unsynchronised lyrics (USLT) getter the player reads.
 */
public interface ID3v2 extends com.mpatric.mp3agic.ID3v2 {

	String getAsyncLyrics();

}
