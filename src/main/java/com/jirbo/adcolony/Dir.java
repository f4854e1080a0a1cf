/*
 * Removes a file tree depth first, so each folder is empty before it is deleted itself.
 */
package com.jirbo.adcolony;

import java.io.File;

class Dir
{
   /** Deletes a file, or a folder with all it holds. */
   static void delete(File file)
   {
      File[] children = file.listFiles();
      if (children != null)
         for (File child : children)
            delete(child);
      file.delete();
   }
}
