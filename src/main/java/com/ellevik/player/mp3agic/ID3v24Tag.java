package com.ellevik.player.mp3agic;

import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.ID3v24Frame;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

public class ID3v24Tag extends AbstractID3v2Tag {

	public static final String VERSION = "4.0";

	public ID3v24Tag() {
		super();
		version = VERSION;
	}

	public ID3v24Tag(byte[] bytes) throws NoSuchTagException, UnsupportedTagException, InvalidDataException {
		super(bytes);
	}

	@Override
	protected void unpackFlags(byte[] bytes) {
		// Header byte 5 in ID3v2.4: bit 7 is unsynchronisation, bit 6 the extended header, bit 5
		// experimental, bit 4 a footer after the frames.
		unsynchronisation = BufferTools.checkBit(bytes[5], 7);
		extendedHeader = BufferTools.checkBit(bytes[5], 6);
		experimental = BufferTools.checkBit(bytes[5], 5);
		footer = BufferTools.checkBit(bytes[5], 4);
	}

	@Override
	protected void packFlags(byte[] bytes, int offset) {
		bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 7, unsynchronisation);
		bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 6, extendedHeader);
		bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 5, experimental);
		bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 4, footer);
	}

	@Override
	protected boolean useFrameUnsynchronisation() {
		// ID3v2.4 unsynchronises each frame's data rather than the whole tag.
		return unsynchronisation;
	}

	@Override
	protected ID3v2Frame createFrame(byte[] bytes, int offset) throws InvalidDataException {
		// ID3v2.4 frame sizes are synchsafe integers.
		return new ID3v24Frame(bytes, offset);
	}

	@Override
	protected ID3v2Frame createFrame(String id, byte[] data) {
		return new ID3v24Frame(id, data);
	}

}
