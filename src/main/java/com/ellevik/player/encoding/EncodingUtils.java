/*
 * Static helpers that judge whether a tag string looks wrongly decoded and, if so, read it again
 * under another charset. isSuspicious scores a string by where its code points fall.
 * checkAndDecodeIfNeeded combines that score with an ISO-8859-1 encodability check, gets the bytes
 * through getISO88591 and reads them again with getDecodedInfo. decode, getStringFromCharset and
 * containsCyrillicChars stand alone. No state is kept, and charset errors are logged or swallowed,
 * then reported as null, the input, or an empty string.
 */
package com.ellevik.player.encoding;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public final class EncodingUtils {
	
	/**
	 * Flags a string that has code points in 192–639 and either none in 64–90 or 97–122, or more
	 * than three positions between the first 192–639 code point and the first later code point
	 * outside that range other than 32. Empty input gives false, and null throws.
	 */
	public static boolean isSuspicious(String test)
	{
		int totallenght = test.length();
		int Latincnt = 0;
		int Suspendcnt = 0;
		int StartSuspendpos = -1;
		int EndSuspendpos = -1;
		
		for (int i=0; i< totallenght; i++)
		{
			int codePoint = Character.codePointAt(test, i);
			
			if (codePoint >= 64
				&& codePoint <= 90)
			{				
				if (StartSuspendpos >= 0 
					&& EndSuspendpos < 0)
				{
					EndSuspendpos = i;
				}
				
				Latincnt++;
			}
			else if (codePoint >= 97
				&& codePoint <= 122)
			{				
				if (StartSuspendpos >= 0 
					&& EndSuspendpos < 0)
				{
					EndSuspendpos = i;
				}
				
				Latincnt++;
			}
			else if (codePoint >= 192
				&& codePoint <= 639)
			{
				// Start is fixed at the first such code point only, so later runs never move it.
				if (Suspendcnt == 0)
					StartSuspendpos = i;
				Suspendcnt++;
			}
			else
			{
				if (StartSuspendpos >= 0 
					&& EndSuspendpos < 0)
				{
					// Code point 32 inside the run does not end it.
					if (codePoint != 32)
						EndSuspendpos = i;
				}
			}
		}
		
		if (Suspendcnt != 0)
		{
			if (Latincnt == 0)
			{
				return true;
			}		
			else if (StartSuspendpos >= 0 && EndSuspendpos < 0)
				EndSuspendpos = totallenght-1;
			
			// Example: "Aé b" gives start 1 and end 3 (the "b"), a span of 2, so false. Six
			// 192–639 chars followed by " a" give start 0 and end 7, so true.
			if ((EndSuspendpos - StartSuspendpos) > 3)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean containsCyrillicChars(String test)
	{
		int cnt = 0;
		for (int i=0; i< test.length(); i++)
		{
			int codePoint = Character.codePointAt(test, i);
			
			if (codePoint >= 1024
				&& codePoint <= 1279)
			{
				cnt++;
			}
			// Stops scanning once two hits are counted, and a single hit gives false.
			if (cnt >= 2)
				break;
		}
		if (cnt >= 2)
			return true;
		return false;
	}
	
	public static boolean isReallySuspicious(String test)
	{
		return false;
	}
	
	/**
	 * Returns null, after a debug log, when Encoding is not a supported charset name.
	 */
	public static byte[] getISO88591(String Encoding, String Data, byte[] to)
	{
		byte[] result = null;
		try
		{
			result = Data.getBytes(Encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			Log.d("Encoder", "UnsupportedEncodingException");
		}
		return result;
	}
	
	public static String getDecodedInfo(String Encoding, byte[] Data)
	{		
		String res = null;
		try
		{
			res= new String(Data, "windows-1251");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.d("Encoder", "UnsupportedEncodingException");
		} 
		return res; 
	}	

	/**
	 * Null bytes or a null charset name give null without logging, and an unsupported name logs a
	 * warning and also gives null.
	 */
	public static  String decode(String Encoding, byte[] Data)
	{
		String res = null;
		if (Data != null)
		{
			if (Encoding != null)
			{
				try {
					res = new String(Data, Encoding);
				} catch (UnsupportedEncodingException e) {
					Log.w("Encoder", "UnsupportedEncodingException");
				} 
			}
		}
		return res;
	}
	
	/**
	 * Any exception, such as an unknown charset name or bytes the decoder rejects, leaves the
	 * result as the empty string.
	 */
	public static String getStringFromCharset(String charsetName, String encodedString)
	{
		String normal="";
		try
		{
			Charset charset = Charset.forName(charsetName);
			CharsetDecoder charsetDecoder = charset.newDecoder();
			byte[] array = encodedString.getBytes(charset.displayName());
			ByteBuffer byteBuffer = ByteBuffer.wrap(array);
			CharBuffer charBuffer = charsetDecoder.decode(byteBuffer);
			normal = charBuffer.toString();
		}
		catch (Exception e) {}
		
		return normal;
	}
	
	/**
	 * Null and "<unknown>" pass through unchanged. A suspicious name whose chars all fit ISO-8859-1
	 * is turned back into bytes through it, one byte per char, and those bytes are reread as
	 * windows-1251. If either step fails, the input is returned.
	 */
	public static String checkAndDecodeIfNeeded(String sudgestedname, String decodededname, byte[] decoded)
	{		
		// "<unknown>" is the placeholder AlbumArtistCursorLoader stores for empty names, so it is
		// never decoded again.
		if (sudgestedname != null 
			&& !sudgestedname.equals("<unknown>"))
		{
			if (isSuspicious(sudgestedname)
				&& Charset.forName("ISO-8859-1").newEncoder().canEncode(sudgestedname))
			{
				byte[] iso88591 = getISO88591("ISO-8859-1", sudgestedname, null);
				if (iso88591 != null)
				{
					String decodedInfo = getDecodedInfo("ISO-8859-1", iso88591);
					// Keeps the original name when windows-1251 is not available.
					if (decodedInfo != null)
					{
						sudgestedname = decodedInfo;
					}
				}
			}
			
		}

		return sudgestedname;
	}
}
