/*
 * Parses JSON text into a tree of JSObject nodes and writes trees back out as text. The static
 * parse looks at the first non-blank character and hands the ParseReader to the matching node
 * constructor. Object and array constructors call parse again for each member, so nesting is
 * handled by recursion. JSObject is both the base node type and the map node, and JSArray adds an
 * ordered list. True, false and null are shared single instances, and the numeric accessors
 * convert any node by reparsing its text.
 */
package com.jirbo.adcolony;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

// Very flexible JSON implementation.
// Superset of the JSON specifications: both Infinity and NaN can be parsed and
// printed.

public class JSON
{
	/**
	 * Any RuntimeException from the parser is logged together with the input and turned into a
	 * null result.
	 */
	public static JSObject parse (String st)
	{
		JSObject result;
		try
		{
			result = parse (new ParseReader (st));
		}
		catch (RuntimeException err)
		{
			AdColony.logError ("Malformed JSON:" + st);
			result = null;
		}
		return result;
	}

	/**
	 * Unlike the String overload, parse errors pass through here as RuntimeException instead of
	 * becoming null.
	 */
	public static JSObject parse (InputStream in) throws IOException
	{
		return parse (new ParseReader (in));
	}

	public static JSObject parse (ParseReader reader)
	{
		// Consume whitespace:

		reader.consume_ws();
		
		JSObject result;
		
		// Only the first character picks the node type; the chosen constructor or must_consume
		// then reads the rest, e.g. a leading 'N' commits to reading the whole word NaN.
		switch (reader.peek())
		{
		case '{':
			result = new JSObject (reader);
			break;

		case '"':
			result = new JSString (reader);
			break;

		case '[':
			result = new JSArray (reader);
			break;

		case'-':
		case'0':
		case'1':
		case'2':
		case'3':
		case'4':
		case'5':
		case'6':
		case'7':
		case'8':
		case'9':
			result = new JSNumber (reader);
			break;

		case'N':
			reader.must_consume ("NaN");
			result = new JSNumber ("NaN",true);
			break;

		case'I':
			reader.must_consume ("Infinity");
			result = new JSNumber ("Infinity",true);
			break;

		case 't':
			reader.must_consume ("true");
			// Literals return the shared instances, so every parsed true is the same object as
			// JSTrue.
			result = JSTrue;
			break;

		case 'f':
			reader.must_consume ("false");
			result = JSFalse;
			break;

		case 'n':
			reader.must_consume ("null");
			result = JSNull;
			break;

		default:
			throw new RuntimeException ("Unrecognized JSON notation: (char) " + (int)reader.peek());
		}
				
		return result;
	}
		
	public static JSObject load (String filename) throws IOException
	{
		FileInputStream infile = AdColony.openPrivateInputFile (filename);
		try
		{
			return load (infile);
		}
		finally
		{
			infile.close();
		}
	}

	/**
	 * available() only sizes the builder; the loop reads until read returns a negative count, and
	 * every call reads through the class-wide buffer. Going through parse(String) means malformed
	 * content gives null.
	 */
	public static JSObject load (InputStream in) throws IOException
	{
		ByteArrayOutputStream builder = new ByteArrayOutputStream (in.available());
		int count = in.read (buffer,0,1024);
		while (count >= 0)
		{
			builder.write (buffer,0,count);
			count = in.read (buffer,0,1024);
		}
		return parse (builder.toString ("UTF-8"));
	}
	
	static boolean is_digit (char ch)
	{
		return ch >= '0' && ch <= '9';
	}

	/**
	 * These three return 0 instead of throwing when the text is not a valid number, e.g.
	 * parseLong("true") gives 0.
	 */
	static double parseDouble (String st)
	{
		double result = 0;
		try
		{
			result = Double.parseDouble (st);
		}
		catch (NumberFormatException err)
		{
			// do nothing
		}
		return result;
	}
	
	static long parseLong (String st)
	{
		long result = 0;
		try
		{
			result = Long.parseLong (st);
		}
		catch (NumberFormatException err)
		{
			// do nothing
		}
		return result;
	}
	
	static int parseInt (String st)
	{
		int result = 0;
		try
		{
			result = Integer.parseInt (st);
		}
		catch (NumberFormatException err)
		{
			// do nothing
		}
		return result;
	}
	
	/**
	 * Builds the digits recursively with the lowest nibble last and keeps only as many as
	 * requested, e.g. toHexString(0xe9,4) gives "00e9".
	 */
	static String toHexString (int n, int digits)
	{
		int value = n & 0xf;
		String digit;
		if (value < 10)
			digit = "" + value;
		else
			digit = "" + (char) (value - 10 + 'a');
		
		if (digits == 1)
			return digit;
		else
			return toHexString (n >>> 4,digits-1) + digit;
	}
	
	/**
	 * Base node type and JSON object node. Members live in the properties map, and the subclasses
	 * override toJSON and the conversions while each carries its own empty inherited map.
	 */
	public static class JSObject implements Iterable<JSObject>
	{
		JSObject ()
		{
			// do nothing
		}
		
		JSObject (ParseReader reader)
		{
			reader.consume_ws();
			reader.must_consume ('{');
			reader.consume_ws();
			// An immediate '}' means an empty object. Otherwise members are read for as long as a
			// comma follows the previous one, and the closing brace must come once no comma is
			// found.
			if (!reader.consume ('}'))
			{
				boolean first = true;
				while (first || (!first && reader.consume (',')))
				{
					first = false;
					reader.consume_ws();
					
					// Parse property name:
					
					String property_name;
					if (reader.peek() == '"')
					{
						property_name = (new JSString (reader)).value;
					}
					else
					{
						// Unquoted names are accepted too: a letter or underscore followed by
						// letters, digits or underscores, e.g. {max_len:3} gives the key
						// "max_len".
						StringBuilder buffer = new StringBuilder();
						char ch;
						ch = reader.read();
						if ((ch >= 'a' && ch <= 'z') ||
						    (ch >= 'A' && ch <= 'Z') ||
						    (ch == '_'))
						{
							buffer.append (ch);
						}
						else
						{
							throw new RuntimeException ("Letter or underscore expected.");
						}
						ch = reader.peek();
						while ((ch >= 'a' && ch <= 'z') ||
						       (ch >= 'A' && ch <= 'Z') ||
						       (ch >= '0' && ch <= '9') ||
						       (ch == '_'))
						{
							buffer.append (reader.read());
							ch = reader.peek();
						}
						property_name = buffer.toString();
					}
					reader.consume_ws();
					
					// Parse colon:
					
					reader.must_consume (':');
					reader.consume_ws();

					// Parse value:

					JSObject value = parse (reader);
					// A repeated name replaces the earlier value, because set uses HashMap.put.
					set (property_name,value);
					reader.consume_ws();
				}
				reader.must_consume ('}');
			}
		}
		
		JSObject (String json_message)
		{
			this (new ParseReader (json_message));
		}
		
		public void save (String filename) throws IOException
		{
			FileOutputStream outfile = AdColony.openPrivateOutputFile (filename);
			try
			{
				save (outfile);
			}
			finally
			{
				outfile.close();
			}
		}
		
		public void save (OutputStream out) throws IOException
		{
			PrintStream writer = new PrintStream (out);
			writer.println (toJSON());
			writer.flush();
		}

		public Iterator<JSObject> iterator ()
		{
			// Iterates the values only, in HashMap order, which is not the order in which they
			// were parsed or set.
			return properties.values().iterator();
		}
		
		public Iterable<String> keys ()
		{
			return properties.keySet();
		}
		
		public boolean isNull ()
		{
			return this == JSNull;
		}
		
		int count ()
		{
			return properties.size();
		}
		
		/**
		 * True for every key that was set, including ones holding JSNull, because set never stores
		 * a Java null.
		 */
		boolean contains (String key)
		{
			return properties.get (key) != null;
		}
		
		JSObject get (String property_name)
		{
			return properties.get (property_name);
		}
		
		void remove (String property_name)
		{
			if (contains (property_name))
			properties.remove (property_name);
		}
		
		void set (String property_name, JSObject new_value)
		{
			// A Java null becomes the shared JSNull, which keeps contains and isNull consistent.
			if (new_value == null)
			new_value = JSNull;

			properties.put (property_name,new_value);
		}
		
		void set (String property_name, String new_value)
		{
			set (property_name,new JSString (new_value));
		}
		
		void set (String property_name, double new_value)
		{
			set (property_name,new JSNumber (new_value));
		}
		
		void set (String property_name, long new_value)
		{
			set (property_name,new JSNumber (new_value));
		}
		
		void set (String property_name, boolean new_value)
		{
			if (new_value)
			set (property_name,JSTrue);
			else
			set (property_name,JSFalse);
		}

		/**
		 * On a plain object an index is just the decimal key, e.g. get(2) looks up "2".
		 */
		JSObject get (int index)
		{
			return get ("" + index);
		}
		
		void set (int index, JSObject value)
		{
			set ("" + index,value);
		}

		void set (int index, String value)
		{
			set (index, new JSString (value));
		}

		void set (int index, double value)
		{
			set (index, new JSNumber (value));
		}

		void set (int index, long value)
		{
			set (index, new JSNumber (value));
		}

		void set (int index, boolean value)
		{
			if (value)
			set (index, JSTrue);
			else
			set (index, JSFalse);
		}
		
		/**
		 * Without a default these throw NullPointerException when the key is absent, because get
		 * returns null.
		 */
		String getString (String key)
		{
			return get (key).toString();
		}
		
		double getDouble (String key)
		{
			return get (key).toDouble();
		}
		
		long getLong (String key)
		{
			return get (key).toLong();
		}
		
		int getInt (String key)
		{
			return get (key).toInt();
		}
		
		boolean getBoolean (String key)
		{
			return get (key).toBoolean();
		}

		String getString (String key, String default_value)
		{
			return (contains (key)) ? getString (key) : default_value; 
		}
		
		double getDouble (String key, double default_value)
		{
			return (contains (key)) ? getDouble (key) : default_value; 
		}
		
		long getLong (String key, long default_value)
		{
			return (contains (key)) ? getLong (key) : default_value; 
		}
		
		int getInt (String key, int default_value)
		{
			return (contains (key)) ? getInt (key) : default_value; 
		}
		
		boolean getBoolean (String key, boolean default_value)
		{
			return (contains (key)) ? getBoolean (key) : default_value; 
		}
		
		JSArray add (JSObject value)
		{
			throw new RuntimeException ("JSObject::add() - not an array.");
		}

		JSArray add (String value)
		{
			throw new RuntimeException ("JSObject::add() - not an array.");
		}
		
		JSArray add (double value)
		{
			throw new RuntimeException ("JSObject::add() - not an array.");
		}
		
		JSArray add (boolean value)
		{
			throw new RuntimeException ("JSObject::add() - not an array.");
		}

		/**
		 * Reparses the node's text: a string "3.5" gives 3.5, while maps, arrays, true, false and
		 * null give 0 because their JSON text is not a number.
		 */
		double toDouble ()
		{
			return parseDouble (toString());
		}
		
		long toLong ()
		{
			return parseLong (toString());
		}
		
		/**
		 * Narrows the long with a plain cast, so values outside the int range wrap.
		 */
		int toInt ()
		{
			return (int)toLong();
		}
		
		/**
		 * Maps and arrays count as true whatever they contain; strings, numbers and the literals
		 * override this.
		 */
		boolean toBoolean ()
		{
			return true;
		}
		
		public String toString ()
		{
			StringBuilder buffer = new StringBuilder();
			toJSON (buffer);
			return buffer.toString();
		}
		
		String toJSON ()
		{
			StringBuilder buffer = new StringBuilder();
			toJSON (buffer);
			return buffer.toString();
		}
		
		void toJSON (StringBuilder buffer)
		{
			buffer.append ('{');
			boolean first = true;
			// Keys are always written quoted, even if they were parsed unquoted, and appear in
			// HashMap order.
			for (String key : properties.keySet())
			{
				if (first)
				first = false;
				else
				buffer.append (',');
				new JSString (key).toJSON (buffer);
				buffer.append (':');
				properties.get (key).toJSON (buffer);
			}
			buffer.append ('}');
		}
		
		HashMap<String,JSObject> properties = new HashMap<String,JSObject>();
	}
		
	static class JSString extends JSObject
	{
		JSString (String value)
		{
			this.value = value;
		}
		
		/**
		 * Reads characters up to the next unescaped quote and decodes backslash escapes along the
		 * way.
		 */
		JSString (ParseReader reader)
		{
			StringBuilder buffer = new StringBuilder();
			char ch;
			reader.consume_ws();
			reader.must_consume ('"');
			while (!reader.consume ('"'))
			{
				ch = reader.read();
				if (ch == '\\')
				{
					ch = reader.read();
					switch (ch)
					{
					case '"':  buffer.append ('"');  break;
					case '/':  buffer.append ('/');  break;
					case '\\': buffer.append ('\\'); break;
					case 'b':  buffer.append ('\b'); break;
					case 'f':  buffer.append ('\f'); break;
					case 'n':  buffer.append ('\n'); break;
					case 'r':  buffer.append ('\r'); break;
					case 't':  buffer.append ('\t'); break;
					case 'u':
						// four hex digits
						int n = 0;
						n = (n << 4) + Character.digit (reader.read(),16);
						n = (n << 4) + Character.digit (reader.read(),16);
						n = (n << 4) + Character.digit (reader.read(),16);
						n = (n << 4) + Character.digit (reader.read(),16);
						buffer.append ((char)n);
						break;
					}
				}
				else
				{
					buffer.append (ch);
				}
				
			}
			
			value = buffer.toString();
		}
		
		public String toString ()
		{
			return value;
		}
		
		boolean toBoolean ()
		{
			// Empty text, "0" and "false" are false; any other text, including "no", is true.
			return value.length() != 0 && !value.equals ("0") && !value.equals ("false");
		}
		
		void toJSON (StringBuilder buffer)
		{
			char ch;
			buffer.append ('"');
			int len = value.length();
	  		for (int i = 0; i < len; i++)
			{
				ch = value.charAt (i);
				switch (ch)
				{
				case '"':  buffer.append ("\\\""); break;
				case '\\': buffer.append ("\\\\"); break;
				// Forward slashes are escaped as well, and parsing reverses this through the '/'
				// escape case.
				case '/':  buffer.append ("\\/");  break;
				case '\b': buffer.append ("\\b");  break;
				case '\f': buffer.append ("\\f");  break;
				case '\n': buffer.append ("\\n");  break;
				case '\r': buffer.append ("\\r");  break;
				case '\t': buffer.append ("\\t");  break;
				default:
					if (ch < ' ' || ch > '~')
					buffer.append ("\\u" + JSON.toHexString (ch,4));
					else
					buffer.append (ch);
					break;
				}
			}
			buffer.append ('"');
		}

		String value;
	}

	/**
	 * Keeps the number as text, so parsed numbers are written back exactly as they were read.
	 * is_double marks a fraction, an exponent, NaN, Infinity or a value built from a double.
	 */
	public static class JSNumber extends JSObject
	{
		JSNumber (double value)
		{
			this.value = "" + value;
			is_double = true;
		}

		JSNumber (long value)
		{
			this.value = "" + value;
		}

		JSNumber (String value, boolean is_double)
		{
			this.value = value;
			this.is_double = is_double;
		}
		
		JSNumber (ParseReader reader)
		{
			StringBuilder buffer = new StringBuilder();
			
			// consume whitespace:
			reader.consume_ws();
			
			// consume sign (optional):
			
			if (reader.consume ('-'))
			{
				if (reader.consume ("Infinity"))
				{
					this.value = "-Infinity";
					this.is_double = true;
					return;
				}
				buffer.append ('-');
			}

			// consume integer part:
			
			while (is_digit (reader.peek()))
			buffer.append (reader.read());

			// consume decimal point:

			if (reader.consume ('.'))
			{
				is_double = true;
				buffer.append ('.');
				while (is_digit (reader.peek()))
				buffer.append (reader.read());
			}

			// consume exponent:

			if (reader.consume ('e') ||
			    reader.consume ('E'))
			{
				is_double = true;
				// The exponent marker is stored as a lowercase 'e' whichever case was read.
				buffer.append ('e');
				// consume sign (if any):
				if (reader.consume ('-'))
				{
					buffer.append ('-');
				}
				else if (reader.consume ('+'))
				{
					buffer.append ('+');
				}
				while (is_digit (reader.peek()))
				{
					buffer.append (reader.read());
				}
			}

			value = buffer.toString();
		}
		
		long toLong ()
		{
			// Text marked as double goes through a double and truncates toward zero, e.g. "2.9"
			// gives 2 and "1e3" gives 1000. Integer text is parsed directly as a long, which keeps
			// digits beyond double precision.
			return is_double ? (long) toDouble() : super.toLong();
		}
			
		boolean toBoolean ()
		{
			// Zero is false, and NaN is true because NaN is never equal to 0.0.
			return toDouble() != 0.0;
		}
		
		void toJSON (StringBuilder buffer)
		{
			buffer.append (value);
		}
		
		String value;
		boolean is_double;
	}

	static class JSNullType extends JSObject
	{
		JSNullType ()
		{
			// do nothing
		}
		
		void toJSON (StringBuilder buffer)
		{
			buffer.append ("null");
		}

		boolean toBoolean ()
		{
			return false;
		}

	}

	static class JSFalseType extends JSObject
	{
		JSFalseType ()
		{
			// do nothing
		}
		
		void toJSON (StringBuilder buffer)
		{
			buffer.append ("false");
		}
		
		boolean toBoolean ()
		{
			return false;
		}
	}

	static class JSTrueType extends JSObject
	{
		JSTrueType ()
		{
			// do nothing
		}
		
		void toJSON (StringBuilder buffer)
		{
			buffer.append ("true");
		}
	
		boolean toBoolean ()
		{
			return true;
		}
	}
	
	/**
	 * Array node: elements live in the data list, while keys that are not indices go to the
	 * inherited properties map.
	 */
	static class JSArray extends JSObject
	{
		JSArray ()
		{
			// do nothing
		}

		JSArray (ParseReader reader)
		{
			reader.consume_ws();
			reader.must_consume ('[');
			reader.consume_ws();
			if (!reader.consume (']'))
			{
				boolean first = true;
				while (first || (!first && reader.consume (',')))
				{
					first = false;
					reader.consume_ws();
					add (parse (reader));
					reader.consume_ws();
				}
				reader.must_consume (']');
			}
		}
		
		JSArray (String json_string)
		{
			this (new ParseReader (json_string));
		}

		public Iterator<JSObject> iterator ()
		{
			return data.iterator();
		}
		
		public Iterable<String> keys ()
		{
			// Named keys come first, then the indices "0" up to count minus one.
			ArrayList<String> result = new ArrayList<String> (data.size() + properties.size());
			for (String key : properties.keySet())
			result.add (key);
			for (int i=0, e=data.size(); i<e; i++)
			result.add ("" + i);
			return result;
		}
		
		int count ()
		{
			// Counts list elements only; named properties are not included.
			return data.size();
		}
		
		boolean contains (String key)
		{
			// A key is an index when it starts with a digit and parses below the list size, e.g.
			// "2" on a three-element array is true and "5" is false.
			return super.contains (key) || (key.length() > 0 && is_digit (key.charAt (0)) && parseInt (key) < data.size());
		}
		
		void remove (String property_name)
		{
			// Named properties and keys that are not in-range indices go to the map removal, which
			// does nothing if the key is absent. An in-range index removes that element and shifts
			// the later ones down.
			if (super.contains (property_name) || !contains (property_name))
				super.remove (property_name);
			else
				data.remove (parseInt (property_name));
		}
		
		JSArray add (JSObject value)
		{
			if (value == null)
				value = JSNull;
			data.add (value);
			return this;
		}
		
		JSArray add (String value)
		{
			return add (new JSString (value));
		}
		
		JSArray add (double value)
		{
			return add (new JSNumber (value));
		}
		
		JSArray add (boolean value)
		{
			if (value)
			return add (JSTrue);
			else
			return add (JSFalse);
		}
		
		JSObject get (String property_name)
		{
			JSObject result = super.get (property_name);
			if (result != null)
			return result;
			// Digit-leading keys not found in the map become list indices, so get("1") returns the
			// second element.
			if (is_digit (property_name.charAt (0)))
			return get (parseInt (property_name));
			return null;
		}
		
		void set (String property_name, JSObject new_value)
		{
			if (is_digit (property_name.charAt (0)))
			{
				set (parseInt (property_name),new_value);
			}
			else
			{
				super.set (property_name,new_value);
			}
		}
		
		JSObject get (int index)
		{
			// Negative indices are looked up as named keys such as "-1"; a non-negative index must
			// be below count, or ArrayList throws IndexOutOfBoundsException.
			return index < 0 ? get ("" + index) : data.get (index);
		}
		
		void set (int index, JSObject value)
		{
			if (value == null)
				value = JSNull;
			if (index < 0)
			{
				set ("" + index, value);
			}
			else
			{
				// Pads any gap with JSNull, e.g. set(3,x) on an empty array gives
				// [null,null,null,x].
				while (data.size() <= index)
					data.add (JSNull);
				data.set (index, value);
			}
		}
		
		void set (int index, String new_value)
		{
			set (index,new JSString (new_value));
		}
		
		void set (int index, double new_value)
		{
			set (index,new JSNumber (new_value));
		}
		
		void set (int index, long new_value)
		{
			set (index,new JSNumber (new_value));
		}
		
		void set (int index, boolean new_value)
		{
			if (new_value)
			set (index,JSTrue);
			else
			set (index,JSFalse);
		}
		
		void toJSON (StringBuilder buffer)
		{
			buffer.append ('[');
			boolean first = true;
			// Only the list elements are written, as a JSON array.
			for (JSObject value : data)
			{
				if (first)
				first = false;
				else
				buffer.append (',');
				value.toJSON (buffer);
			}
			buffer.append (']');
		}
		
		ArrayList<JSObject> data = new ArrayList<JSObject>();
	}
	
	/**
	 * Shared instances, compared by identity elsewhere, e.g. by isNull.
	 */
	static JSObject JSTrue = new JSTrueType();
	static JSObject JSFalse = new JSFalseType();
	static JSObject JSNull = new JSNullType();
	
	/**
	 * Scratch buffer for load; every call reads through this same array.
	 */
	static byte[] buffer = new byte[1024];
}
