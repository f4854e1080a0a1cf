/*
 * Returns the same ID string on every call for as long as adc.txt survives: the first call writes
 * a random UUID, and every call reads the file back. synchronized stops two concurrent first calls
 * from both writing, and IOExceptions are rethrown unchecked.
 */
package com.jirbo.adcolony;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/** The device's AdColony ID: made once at random and kept in adc.txt in the ad data folder. */
class Installation
{
   static synchronized String id(Context context)
   {
      File file = new File(AdColony.adManager().data_dir + "adc.txt");
      try
      {
         if (!file.exists())
         {
            FileOutputStream out = new FileOutputStream(file);
            out.write(UUID.randomUUID().toString().getBytes());
            out.close();
         }
         // The buffer is sized to the file, and the String is built from the count actually read,
         // not from the buffer length.
         byte[] bytes = new byte[(int)file.length()];
         FileInputStream in = new FileInputStream(file);
         int count = in.read(bytes);
         in.close();
         return new String(bytes, 0, count);
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }
   }
}
