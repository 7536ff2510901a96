import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes strings encoded in the 'GBK' character encoding, using a lookup table loaded from a resource.
 */

public final class GbkDecoder
{
   public int charMode = 1;

   private static byte[] gbkTable;

   public static synchronized int decode(byte[] data, int length, char[] result,
         int offset)
   {
      // The table is loaded once on the first call and shared; it is only set once read whole.
      // The lookup goes through this class, since a core class's loader may not see the resource.
      if (gbkTable == null)
      {
         try
         {
            InputStream in = GbkDecoder.class.getResourceAsStream("/chen/GBK");
            byte[] table = new byte[in.available()];
            new DataInputStream(in).readFully(table);
            in.close();
            gbkTable = table;
         }
         catch (IOException ioe)
         {
            throw new RuntimeException(ioe.toString());
         }
      }
      int index = 0;
      while (index < length)
      {
         int c = data[index++] & 0xFF;
         if ((c & 0x80) == 0)
         {
            result[offset++] = (char) c;
         }
         else
         {
            // A lead byte without its second byte is left unread, and the returned index points at
            // it so the caller can retry with more data.
            if (length <= index)
            {
               index--;
               break;
            }
            // Each table entry is two bytes, high byte first. For lead 0x81 and trail 0x40 the
            // index is 0x10280 - 0x10000 = 0x280.
            c = (c << 9) | ((data[index++] & 0xFF) << 1);
            c -= 0x10000;
            result[offset++] = (char) (((gbkTable[c] & 0xFF) << 8) | (gbkTable[c + 1] & 0xFF));
         }
      }
      // the last element of the result holds the number of decoded characters
      result[result.length - 1] = (char) offset;
      // The last slot of result receives the final write position, so result needs one spare
      // element.
      return index;
   }
}
