/*
 * The header flag handling for tags of the version in VERSION. A new tag gets that version string,
 * and parsing from bytes is left to the superclass.
 */
package com.ellevik.player.mp3agic;

import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

public class ID3v23Tag extends AbstractID3v2Tag {

	public static final String VERSION = "3.0";

	public ID3v23Tag() {
		super();
		version = VERSION;
	}

	public ID3v23Tag(byte[] bytes) throws NoSuchTagException, UnsupportedTagException, InvalidDataException {
		super(bytes);
	}

	@Override
	protected void unpackFlags(byte[] bytes) {
		// Byte 5 of the header holds the flags: bit 7 is unsynchronisation, bit 6 the extended
		// header and bit 5 experimental.
		unsynchronisation = BufferTools.checkBit(bytes[5], 7);
		extendedHeader = BufferTools.checkBit(bytes[5], 6);
		experimental = BufferTools.checkBit(bytes[5], 5);
	}

	@Override
	protected void packFlags(byte[] bytes, int offset) {
		// Each flag is written into the existing byte with setBit, so the other bits at offset + 5
		// are kept.
		bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 7, unsynchronisation);
		bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 6, extendedHeader);
		bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 5, experimental);
	}

}
