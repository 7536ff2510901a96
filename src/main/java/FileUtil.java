import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Utility functions for working with files and directories on the phone.
 */
public final class FileUtil
{

   /**
    * This is the chunk size in bytes for each read in copyFile.
    */
   private static int bufferSize = 1024 * 32 - 1;
   /**
    * These are bit flags for listFiles; combine them with | to list both files and directories.
    */
   private static int fileFlag = 1, dirFlag = 2;

   /**
    * Create a directory on the file system. If the directory already exists, it returns immediately.
    * 
    * @param url
    *           The URL of the directory to create. Note that the usual "file:///" prefix is unnecessary.
    * 
    * @return False if it is not there and could not be made.
    */
   public static boolean createDir(String url)
   {
      FileConnection fc = null;
      try
      {
         fc = (FileConnection) Connector.open("file:///" + url);
         if (!fc.exists())
            fc.mkdir();
         return true;
      }
      catch (Exception e)
      {
      }
      finally
      {
         close(fc);
      }
      return false;
   }

   /**
    * Create a file on the file system. If the file already exists, it returns immediately.
    * 
    * @param url
    *           The URL of the file to create. Note that the usual "file:///" prefix is unnecessary.
    * 
    * @return False if it is not there and could not be made.
    */
   public static boolean createFile(String url)
   {
      FileConnection fc = null;
      try
      {
         fc = (FileConnection) Connector.open("file:///" + url);
         if (!fc.exists())
            fc.create();
         return true;
      }
      catch (Exception e)
      {
      }
      finally
      {
         close(fc);
      }
      return false;
   }

   /**
    * Delete a file.
    * 
    * @param url
    *           The URL of the file to delete. Note that the usual "file:///" prefix is unnecessary.
    * 
    * @return True if the file was deleted.
    */
   public static boolean deleteFile(String url)
   {
      FileConnection fc = null;
      try
      {
         fc = (FileConnection) Connector
               .open("file:///" + url);
         fc.delete();
         return true;
      }
      catch (Exception e)
      {
      }
      finally
      {
         close(fc);
      }
      return false;
   }

   /**
    * Rename a file within the same directory.
    * 
    * @param url
    *           The URL of the file to rename. Note that the usual "file:///" prefix is unnecessary.
    * 
    */
   public static void renameFile(String url, String name)
   {
      FileConnection fc = null;
      try
      {
         fc = (FileConnection) Connector
               .open("file:///" + url);
         fc.rename(name);
      }
      catch (Exception e)
      {
      }
      finally
      {
         close(fc);
      }
   }

   /**
    * This walks the tree breadth first, listing each directory before its contents and including
    * hidden entries. url must end with "/" because entry names are appended to it directly. It
    * returns null if anything throws, even after a partial walk.
    */
   private static String[] listFiles(String url, int flag)
   {
      String[] result = null;
      FileConnection fc = null;
      try
      {
         Vector entryList = new Vector();
         Vector sourceDirVector = new Vector();
         sourceDirVector.addElement(url);
         while (sourceDirVector.size() > 0)
         {
            String sourceDir = ((String) sourceDirVector.firstElement());
            // add if directory
            if ((flag & dirFlag) == dirFlag)
               entryList.addElement(sourceDir);
            fc = (FileConnection) Connector.open("file:///"
                  + sourceDir);
            Enumeration e = fc.list("*", true);
            while (e.hasMoreElements())
            {
               String entryName = (String) e.nextElement();
               if (entryName.endsWith("/"))
               { // directory
                  sourceDirVector.addElement(sourceDir + entryName);
               }
               else
               { // file
                  if ((flag & fileFlag) == fileFlag)
                     entryList.addElement(sourceDir + entryName);
               }
            }
            sourceDirVector.removeElementAt(0);
            fc.close();
         }
         // store entries in the string-array
         result = new String[entryList.size()];
         entryList.copyInto(result);
      }
      catch (Exception e)
      {
      }
      finally
      {
         close(fc);
      }
      return result;
   }

   /**
    * Kill a directory recursively.
    * 
    * @param url
    *           The directory to kill. Note that the URL should not have the "file:///" prefix.
    * 
    */
   public static void deleteRecursive(String url)
   {
      FileConnection fc = null;
      try
      {
         Vector sourceDirVector = new Vector();
         sourceDirVector.addElement(url);
         while (sourceDirVector.size() > 0)
         {
            // The vector works as a stack. A directory with entries has its files deleted and its
            // subdirectories pushed, then stays on the stack to be listed again. Only once empty
            // is it deleted and popped, so children always go before parents, and the starting
            // directory is deleted too. The walk stops at the first entry that cannot be deleted,
            // which would otherwise keep its directory on the stack for ever.
            String sourceDir = ((String) sourceDirVector.lastElement());
            fc = (FileConnection) Connector.open("file:///"
                  + sourceDir);
            Enumeration e = fc.list("*", true);
            if (e.hasMoreElements())
            {
               while (e.hasMoreElements())
               {
                  String entryName = (String) e.nextElement();
                  if (entryName.endsWith("/"))
                  { // directory
                     sourceDirVector.addElement(sourceDir + entryName);
                  }
                  else
                  { // file
                     if (!deleteFile(sourceDir + entryName))
                        return;
                  }
               }
            }
            else
            {
               if (!deleteFile(sourceDir))
                  return;
               sourceDirVector.removeElementAt(sourceDirVector.size() - 1);
            }
            fc.close();
         }
      }
      catch (Exception e)
      {
      }
      finally
      {
         close(fc);
      }
   }

   /**
    * Copy a file.
    * 
    * @param sourceUrl
    *           The URL of the original file that is to be copied. Note that the usual "file:///" prefix is unnecessary.
    * 
    * @param destUrl
    *           The URL of the copy. Note that the usual "file:///" prefix is unnecessary.
    * 
    */
   public static void copyFile(String sourceUrl, String destUrl)
   {
      InputStream is = null;
      FileConnection fconn = null;
      OutputStream os = null;
      try
      {
         is = Connector.openInputStream("file:///" + sourceUrl);
         fconn = (FileConnection) Connector.open("file:///"
               + destUrl);
         // Deleting first means no bytes of an older, longer file survive past the new data.
         if (fconn.exists())
         {
            fconn.delete();
         }
         fconn.create();
         os = fconn.openOutputStream();
         byte puffer[] = new byte[bufferSize];
         int anz;
         while ((anz = is.read(puffer)) != -1)
         {
            os.write(puffer, 0, anz);
            os.flush();
         }
      }
      catch (Exception e)
      {
      }
      finally
      {
         close(is);
         close(os);
         close(fconn);
      }
   }

   /**
    * Copy a directory recursively.
    * 
    * @param sourceDirUrl
    *           The URL of the original directory that is to be copied. Note that the URL should not have the "file:///"
    *           prefix.
    * 
    * @param destDirUrl
    *           The URL of the destination directory. Note that the URL should not have the "file:///" prefix.
    * 
    * @return False if the source directory could not be listed, or a directory could not be made; the copy
    *         stops there.
    */
   public static boolean copyDirectory(String sourceDirUrl, String destDirUrl)
   {
      // This relies on the order of listFiles: the source root comes first and maps to destDirUrl
      // itself, and every directory comes before its contents. With source "a/" and destination
      // "b/", "a/x/y.txt" is copied to "b/x/y.txt".
      String[] entries = listFiles(sourceDirUrl, fileFlag | dirFlag);
      if (entries == null)
         return false;
      for (int i = 0; i < entries.length; i++)
      {
         String s = entries[i];
         if (s.endsWith("/"))
         {
            if (!createDir(destDirUrl + s.substring(sourceDirUrl.length())))
               return false;
         }
         else
         {
            copyFile(s, destDirUrl + s.substring(sourceDirUrl.length()));
         }
      }
      return true;
   }

   /**
    * Write binary data to a file, overwriting if it exists.
    * 
    * @param fileURL
    *           The file to write to. Note that the usual "file:///" prefix is unnecessary.
    * 
    * @param data
    *           The data to write.
    * 
    * @return True if the data was written.
    */
   public static boolean writeBytes(String fileURL, byte[] data)
   {
      OutputStream os = null;
      FileConnection fconn = null;

      try
      {
         fconn = (FileConnection) Connector.open("file:///"
               + fileURL);
         if (fconn.exists())
         {
            fconn.delete();
         }
         fconn.create();
         os = fconn.openOutputStream();
         os.write(data);
         os.flush();
         os.close();
         return true;
      }
      catch (Exception e)
      {
      }
      finally
      {
         close(os);
         close(fconn);
      }
      return false;
   }

   /**
    * Reads the entire contents of a file as binary data and returns it. Its uses
    * {@link java.io.InputStream#available} on the assumption that it will be able to read the entire file with a
    * single read. Therefore, this is a fragile implementation, at best.
    * 
    * @param fileURL
    *           The file to read from.
    * 
    * @return The data read.
    */
   public static byte[] readBytes(String fileURL)
   {
      byte data[] = null;
      InputStream is = null;
      try
      {
         is = Connector.openInputStream("file:///" + fileURL);
         // An empty file gives an empty array, and a file that cannot be opened or read gives null.
         data = new byte[is.available()];
         is.read(data);
      }
      catch (Exception e)
      {
         data = null;
      }
      finally
      {
         close(is);
      }
      return data;
   }

   /**
    * Closes a connection or stream. Null, which stands for one that was
    * never opened, and a failure to close are ignored.
    */
   static void close(Object o)
   {
      try
      {
         if (o instanceof Connection)
            ((Connection) o).close();
         else if (o instanceof InputStream)
            ((InputStream) o).close();
         else if (o instanceof OutputStream)
            ((OutputStream) o).close();
      }
      catch (Exception e)
      {
      }
   }

}
