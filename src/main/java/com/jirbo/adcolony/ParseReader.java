/*
 * Holds the whole input as one String with a forward-only cursor. The parser looks ahead with
 * peek, takes optional tokens with consume and requires them with must_consume. A failed consume
 * leaves position unchanged, so the caller can try another token at the same spot.
 */
package com.jirbo.adcolony;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads text one character at a time for JSON.parse. peek() gives 0 at the end of the
// text; read() and must_consume() throw a RuntimeException when the text runs out or differs.

public class ParseReader
{
	public ParseReader (String text)
	{
		this.text = text;
	}

	/**
	 * The whole stream is buffered before decoding, so a UTF-8 character split across two
	 * 1024-byte reads still decodes correctly.
	 */
	public ParseReader (InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count = in.read (buffer,0,1024);
		while (count != -1)
		{
			out.write (buffer,0,count);
			count = in.read (buffer,0,1024);
		}
		text = out.toString ("UTF-8");
	}

	public char peek ()
	{
		return (position < text.length()) ? text.charAt (position) : 0;
	}

	public char read ()
	{
		if (position >= text.length())
			throw new RuntimeException ("Unexpected end of text.");
		return text.charAt (position++);
	}

	public boolean consume (char ch)
	{
		if (position >= text.length() || text.charAt (position) != ch)
			return false;
		position++;
		return true;
	}

	public boolean consume (String st)
	{
		// startsWith returns false when position is past the end, so this also fails cleanly at
		// end of text.
		if (!text.startsWith (st,position))
			return false;
		position += st.length();
		return true;
	}

	public void must_consume (char ch)
	{
		if (!consume (ch))
			throw new RuntimeException ("'" + ch + "' expected.");
	}

	public void must_consume (String st)
	{
		if (!consume (st))
			throw new RuntimeException ("'" + st + "' expected.");
	}

	/**
	 * The loop body is empty; each successful consume advances the cursor, and it stops at the
	 * first character that is not a space, tab, newline or carriage return.
	 */
	public void consume_ws ()
	{
		while (consume (' ') || consume ('\t') || consume ('\n') || consume ('\r'));
	}

	String text;
	/**
	 * Starts at 0 and only ever grows.
	 */
	int position;
}
