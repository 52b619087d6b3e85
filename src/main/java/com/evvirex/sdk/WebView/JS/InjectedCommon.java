/*
 * Rebuilds a script string when the class loads. Each char of the _RawBlock chunks is unpacked
 * into two bytes in a buffer of _BlockSize bytes, and the static block decodes that buffer into
 * script.
 */
package com.evvirex.sdk.WebView.JS;

import java.io.UnsupportedEncodingException;

public class InjectedCommon {

	static public int _BlockSize = 14522;
	static String[] _RawBlock  = new String[] {
			"", //0
			"", //1
			"", //2
			"", //3
			"", //4
			"", //5
			"", //6
			"", //7
			"", //8
			"", //9
			"", //10
			"", //11
			"", //12
			"", //13
			"", //14
			"", //15
			"", //16
			"", //17
			"", //18
			"", //19
			"", //20
			"", //21
			"", //22
			"", //23
			"", //24
			"", //25
			"", //26
			"", //27
			"", //28
			""}; //29
	
	static public String script;
	
	static{
		try {
			// If decoding throws UnsupportedEncodingException, the catch ignores it and script
			// stays null.
			script = new String(_getBlock(), "");
		} catch (UnsupportedEncodingException e) {
		}
	}

	// Unpacks each char of the raw chunks into its high and low byte.
	public static byte[] _getBlock(){
		int index=0;
		byte[] oBuff = new byte[_BlockSize];
		String rawChunk;
		int rawLen;
		byte hiByte;
		byte loByte;
		int maxIndex = 500;
		
		// Shared scratch buffer, so each chunk must be at most 500 chars or getChars throws.
		char chunk[] = new char[maxIndex];
		
		for(int i=0;i<_RawBlock.length;++i){
			rawChunk = _RawBlock[i];
			rawLen = rawChunk.length();
			rawChunk.getChars(0, rawLen, chunk, 0);
			for(int sz=0;sz<rawLen; ++sz){
				// The high byte is written first: char 0x4142 yields 0x41, then 0x42.
				hiByte = (byte)(chunk[sz] >> 8);
				loByte = (byte) chunk[sz];
				oBuff[index++] = hiByte;
				// Only the low byte is bounds-checked, so with an odd _BlockSize the final low
				// byte is dropped.
				if(index < _BlockSize)
					oBuff[index++] = loByte;
			}
		}
		// Any bytes beyond the unpacked chunks stay zero.
		return oBuff;		
	}
}
