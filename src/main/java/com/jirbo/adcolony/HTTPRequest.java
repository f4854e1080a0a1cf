package com.jirbo.adcolony;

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
		try
		{
			String host = url;
			String path = "";
			int port = 80;
			if (url.toLowerCase().startsWith ("http://"))
				url = url.substring (7);
			int index = url.indexOf ('/');
			if (index != -1)
			{
				path = url.substring (index);
				host = url.substring (0,index);
			}
			Socket socket = new Socket (host,port);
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
			out.print ("Content-Length: ");
			out.print (message.length());
			out.print ("\r\n\r\n");
			out.print (message);
			out.print ("\r\n\r\n");
			out.flush();
		
			StringBuilder buffer = new StringBuilder();
			int ch = in.read();
			while (ch != -1)
			{
				buffer.append ((char)ch);
				ch = in.read();
			}
			result = buffer.toString();
			socket.close();
		}
		catch (Exception err)
		{
			AdColony.logError ("HTTP POST failed:");
			AdColony.logError (err.toString());
			result = "ERROR";
		}
		
		return result;
	}	
}
