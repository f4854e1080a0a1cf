/*
 * Sends one HTTP/1.1 POST over a plain socket and returns everything the server sends back,
 * including the status line and headers, as a UTF-8 string; any failure is logged and the literal
 * "ERROR" is returned.
 */
package com.jirbo.adcolony;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

class HTTPRequest
{
	// Very lightweight implementation of the HTTP POST message, with no SSL support.

	// Posts a message to a url and returns the server's response, or ERROR if the request failed.
	
	static String post (String url, String message, String encoding)
	{
		String result;
		Socket socket = null;
		try
		{
			String host = url;
			String path = "/";
			int port = 80;
			// For example, once the scheme is stripped, "h:8080/p/q" gives path "/p/q", Host
			// header "h:8080" and a socket to h on port 8080. With no slash the path stays "/",
			// and with no colon the port stays 80.
			if (url.toLowerCase().startsWith ("http://"))
				host = url = url.substring (7);
			int index = url.indexOf ('/');
			if (index != -1)
			{
				path = url.substring (index);
				host = url.substring (0,index);
			}
			int colon = host.indexOf (':');
			if (colon != -1)
				port = Integer.parseInt (host.substring (colon+1));
			socket = new Socket ((colon != -1) ? host.substring (0,colon) : host,port);
				socket.setSoTimeout (10000);
			PrintStream out = new PrintStream (socket.getOutputStream());
			InputStream in = socket.getInputStream();
		
			out.print ("POST ");
			out.print (path);
			out.print (" HTTP/1.1\r\n");
			out.print ("Host: ");
			out.print (host);
			out.print ("\r\n");
			out.print ("Content-Type: ");
			out.print (encoding);
			out.print ("\r\n");
			out.print ("Connection: close\r\n");
			// Content-Length counts the UTF-8 bytes, not the characters, so it matches what write
			// sends.
			byte[] body = message.getBytes ("UTF-8");
			out.print ("Content-Length: ");
			out.print (body.length);
			out.print ("\r\n\r\n");
			out.write (body);
			out.flush();
		
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Reads byte by byte until the server closes the stream, which the Connection: close
			// header asks it to do; each blocking read gives up after the 10-second socket
			// timeout.
			int ch = in.read();
			while (ch != -1)
			{
				buffer.write (ch);
				ch = in.read();
			}
			result = buffer.toString ("UTF-8");
		}
		catch (Exception err)
		{
			AdColony.logError ("HTTP POST failed:");
			AdColony.logError (err.toString());
			result = "ERROR";
		}
		finally
		{
			try
			{
				if (socket != null)
					socket.close();
			}
			catch (IOException err)
			{
				// already closed or never connected
			}
		}
		
		return result;
	}	
}
