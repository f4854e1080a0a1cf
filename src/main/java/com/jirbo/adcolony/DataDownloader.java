/*
 * Fetches a URL either into memory or into a file on disk, retrying up to three times on I/O
 * errors. The static helper runs a downloader on the caller's own thread for the in-memory case.
 * For a file, the caller builds one with a target path, an optional last-known timestamp and an
 * optional expected SHA-1, runs it, then reads the public success, data and timestamp fields. File
 * downloads stream into a temporary file, check the hash and only then rename it over the target.
 */
package com.jirbo.adcolony;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public class DataDownloader implements Runnable
{
	/**
	 * Returns null if all three attempts fail, since data is only assigned after a completed read.
	 */
	public static byte[] download (String url)
	{
		DataDownloader downloader = new DataDownloader (url,null,0,null);
		downloader.run();
		return downloader.data;
	}
	
	public DataDownloader (String url, String filepath, long timestamp, String sha1_hash)
	{
		this.url = url;
		this.filepath = filepath;
		this.timestamp = timestamp;
		this.sha1_hash = sha1_hash;
	}
	
	public void run ()
	{
		// An IOException in an attempt reaches the catch below and starts the next try, and a hash
		// mismatch also moves on through continue; digest setup and rename failures return at once
		// with success left false.
		for (int tries = 1; tries <= 3; tries++)
		{
			try
			{
				long start_ms = System.currentTimeMillis();
				URLConnection connection = new URL (url).openConnection();
				connection.setReadTimeout (5000);
			
				// Asset File

				if (filepath != null)
				{
					File file = new File (filepath);
					long last_modified = connection.getLastModified();
					// Skips the download when the file already exists and either matches the
					// caller's timestamp or the server reports no Last-Modified (0).
					if (file.exists() && ((timestamp != 0 && timestamp == last_modified) || last_modified == 0))
					{
						success = true;
						return;
					}
					
					// Records the server's Last-Modified so the caller can pass it back as
					// timestamp next time.
					timestamp = connection.getLastModified();
				
					// SHA1 hash calculator:
				
					MessageDigest sha1_calculator = null;
					try
					{
						sha1_calculator = MessageDigest.getInstance ("SHA1");
					}
					catch (Exception not_likely)
					{
						AdColony.logError (not_likely.toString());
						return;
					}

					// The millisecond suffix keeps the temporary name apart from the target and
					// from earlier attempts.
					String temp_filepath = filepath + "-" + System.currentTimeMillis() + ".tmp";
				
					try (OutputStream out = new FileOutputStream (temp_filepath);
					     InputStream in = connection.getInputStream())
					{
						byte[] buffer = new byte[1024];
						int count = in.read (buffer,0,1024);
						while (count != -1)
						{
							out.write (buffer,0,count);
							sha1_calculator.update (buffer,0,count);
							count = in.read (buffer,0,1024);
						}
					}
					catch (IOException err)
					{
						// Removes the partial temporary file before rethrowing, so the outer catch
						// can log the failure and retry.
						new File (temp_filepath).delete();
						throw err;
					}
					long elapsed_ms = System.currentTimeMillis() - start_ms;
					// Integer division by 100 and then by 10.0 gives seconds to one decimal place,
					// e.g. 1234 ms becomes 12 and then 1.2s.
					AdColony.logInfo ("Downloaded " + url + " to " + temp_filepath + " in " + elapsed_ms/100/10.0 + "s");
				
					File temp_file = new File (temp_filepath);
				
					if (sha1_hash != null)
					{
						byte[] digest_bytes = sha1_calculator.digest();
					
						StringBuilder hash_buffer = new StringBuilder (digest_bytes.length * 2);
						for (byte b : digest_bytes)
						{
							// Masking after the shift gives the high nibble even for negative
							// bytes, e.g. byte -1 (0xff) gives left 15 and right 15, written as
							// "ff". The result is 40 lowercase hex digits, so the expected hash
							// must be lowercase to match.
							int left = (b >> 4) & 0xf;
							int right = b & 0xf;
							if (left < 10)
							hash_buffer.append ((char) (left + '0'));
							else
							hash_buffer.append ((char) (left - 10 + 'a'));
							if (right < 10)
							hash_buffer.append ((char) (right + '0'));
							else
							hash_buffer.append ((char) (right - 10 + 'a'));
						}
						String current_sha1_hash = hash_buffer.toString();
					
						if (!current_sha1_hash.equals (sha1_hash))
						{
							temp_file.delete();
							AdColony.logError ("Incorrect hash.");
							AdColony.logError ("  Expected: " + sha1_hash);
							AdColony.logError ("  Current:  " + current_sha1_hash);
							continue;
						}
					}
				
					// The rename comes after the hash check, so a rejected download never replaces
					// the existing target.
					if (!temp_file.renameTo (new File (filepath)))
					{
						temp_file.delete();
						AdColony.logError ("Error renaming " + temp_filepath + ".");
						return;
					}

					AdColony.logDebug ("Renamed to " + filepath);
				}
			
				// In-memory data

				else
				{				
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try (InputStream in = connection.getInputStream())
					{
						byte[] buffer = new byte[1024];
						int count = in.read (buffer,0,1024);
						while (count != -1)
						{
							out.write (buffer,0,count);
							count = in.read(buffer,0,1024);
						}
					}
					out.close();
					data = out.toByteArray();
					long elapsed_ms = System.currentTimeMillis() - start_ms;
					AdColony.logInfo ("Downloaded " + url + " in " + elapsed_ms/100/10.0 + "s");
				}
			
				// Success!

				success = true;
				break;
			}
			catch (IOException err)
			{
				AdColony.logError ("Download of " + url + " failed:\n" + err.toString());
				if (tries == 3)
				return;
				AdColony.logInfo ("Trying again (" + (tries+1) + "/3)");
			}
		}
	}
	
	public String url, filepath, sha1_hash;
	public byte[] data;
	public boolean success;
	public long timestamp;
}
