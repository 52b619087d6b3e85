/*
 * Unpacks _RawBlock the same way as InjectedScript and decodes the _BlockSize resulting bytes as
 * UTF-8 into script when the class loads.
 */
package com.evvirex.sdk.WebView.JS;

import java.io.UnsupportedEncodingException;

public class ProbeInject
{
	public static int _BlockSize = 290;
	static String[] _RawBlock = { "" };

	public static String script;

	static
	{
		try
		{
			script = new String(ProbeInject._getBlock(), "UTF-8");
		}
		catch(UnsupportedEncodingException ignore)
		{
		}
	}

	// Each char of the raw rows packs two bytes, high byte first.
	public static byte[] _getBlock()
	{
		int blockIndex = 0;
		int size = _BlockSize;
		char[] buf = new char[500];
		// Bytes past the packed data stay zero, and the rows must not supply more than size bytes
		// or the upper-byte write runs past the array.
		byte[] block = new byte[size];

		for(String row : _RawBlock)
		{
			int len = row.length();
			row.getChars(0, len, buf, 0);
			for(int i = 0; i < len; i++)
			{
				char ch = buf[i];
				byte upper = (byte)(ch >> 8);
				byte lower = (byte)(ch);

				block[blockIndex++] = upper;
				if(blockIndex < size)
					block[blockIndex++] = (lower);
			}
		}
		return block;
	}
}
