/**
 * This is an implementation of CRC-32.
 */
public final class Crc32
{
   /**
    * Shared by every instance and built by the first constructor; entry n is the remainder for
    * byte value n.
    */
   private static int[] crcTable;
   private int crc = 0;

   private static int[] makeCrcTable()
   {
      int[] crcTable = new int[256];

      int c;
      for (int n = 0; n < 256; n++)
      {
         c = n;
         // Runs eight times, once per bit; for n = 0 the value stays 0.
         for (int k = 8; --k >= 0;)
         {
            if ((c & 1) != 0)
               c = 0xedb88320 ^ (c >>> 1);
            else
               c = c >>> 1;
         }
         crcTable[n] = c;
      }
      return crcTable;
   }

   public Crc32()
   {
      if (crcTable == null)
         crcTable = makeCrcTable();
   }

   public final long getValue()
   {
      return ((long) crc) & 0xffffffffL;
   }

   public final void reset()
   {
      crc = 0;
   }

   public final void update(byte[] buf, int off, int len)
   {
      // Complementing on entry and exit lets successive update calls continue one checksum.
      int c = ~crc;
      while (--len >= 0)
         c = crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
      crc = ~c;
   }
}
