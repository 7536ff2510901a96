import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads ahead from its source into an internal 64 KB buffer.
 */

public final class PrefetchInputStream extends java.io.InputStream
{
   private InputStream source;
   private int position;
   private byte[] buffer;
   /**
    * bufferCount unread bytes start at bufferPos, and position counts the bytes handed out or
    * skipped.
    */
   private int bufferPos, bufferCount;

   private void fill() throws IOException
   {
      // Unread bytes move to the front, then reading goes on until the buffer is full or the
      // source returns 0 or less; source errors reach the caller.
      if (bufferCount > 0 && bufferPos > 0)
         System.arraycopy(buffer, bufferPos, buffer, 0, bufferCount);
      bufferPos = 0;

      int length = buffer.length;
      while (bufferCount < length)
      {
         int count;
         if ((count = source.read(buffer, bufferCount, length
               - bufferCount)) <= 0)
            return;
         bufferCount += count;
      }
   }

   public PrefetchInputStream(InputStream in) throws IOException
   {
      this.source = in;

      position = 0;
      buffer = new byte[65536];
      bufferPos = 0;
      bufferCount = 0;
      // The constructor blocks until 64 KB are buffered or the source ends.
      fill();
   }

   public final void close() throws IOException
   {
      // Any read after close fails because the buffer is released.
      buffer = null;
      source.close();
   }

   public final long skip(long n) throws IOException
   {
      if (n <= 0)
         return 0;

      // Within the buffer, a skip only moves the window.
      if (bufferCount >= n)
      {
         bufferPos += n;
         bufferCount -= n;
         position += n;
         return n;
      }

      int startPos = position, num = (int) n - bufferCount, count = 0;
      while (num > 0 && (count = source.read(buffer)) > 0)
      {
         num -= count;
         position += count;
      }

      // A negative num means the last chunk read went past the target, and its last -num bytes
      // become the buffer. Skipping 100 with 10 buffered leaves num at 90; a 65536 byte read then
      // gives num -65446, so bufferPos is 90.
      if (num < 0)
      {
         bufferCount = -num;
         bufferPos = count - bufferCount;
         position = startPos + (int) n;
         return n;
      }
      else
      {
         bufferCount = bufferPos = 0;
         fill();
      }
      // The source ended early, so this returns how far the skip got.
      position = startPos + (int) n - num;
      return n - num;
   }

   public final int read(byte[] data, int offset, int length) throws IOException
   {
      if (length <= bufferCount)
      {
         int num = length;
         // A request smaller than the buffered amount is copied and the window advanced; an
         // exactly equal request takes everything and refills.
         if (bufferCount > length)
         {
            System.arraycopy(buffer, bufferPos, data, offset, length);
            bufferPos += length;
            bufferCount -= length;
            position += length;
         }
         else
         {
            if (bufferCount > 0)
            {
               System
                     .arraycopy(buffer, bufferPos, data, offset, bufferCount);
               num = length - bufferCount;
               offset += bufferCount;

               position += bufferCount;
               bufferCount = bufferPos = 0;
            }

            int count = 0;
            while (num > 0 && (count = source.read(data, offset, num)) > 0)
            {
               num -= count;
               offset += count;
               position += count;
            }
            fill();
         }
         return length;
      }

      // For more than is buffered, the buffered part is copied, then one source read supplies the
      // rest and may return fewer bytes; at the source's end only the copied part counts, and -1
      // stands for nothing at all.
      int total = 0;
      if ((total = bufferCount) > 0)
      {
         System.arraycopy(buffer, bufferPos, data, offset, bufferCount);
         length -= bufferCount;
         offset += bufferCount;
         bufferCount = bufferPos = 0;
      }

      int count = source.read(data, offset, length);
      if (count < 0 && total == 0)
         return -1;
      if (count > 0)
         total += count;
      position += total;
      fill();
      return total;
   }

   public final int read(byte[] data) throws IOException
   {
      return read(data, 0, data.length);
   }

   public final int read() throws IOException
   {
      if (bufferCount <= 0)
         fill();
      if (bufferCount <= 0)
         return -1;

      position++;
      bufferCount--;
      return buffer[bufferPos++] & 0xFF;
   }
}
