/**
 * Builds, once at class load, the fixed literal/length and distance Huffman codes of the deflate
 * format, stored bit-reversed so the first bit read is the low bit. Each code is placed
 * left-aligned in 16 bits and passed through reverse16, which reverses the nibble order and each
 * nibble's bits via BIT_REVERSE; literal 0, code 0x30 in 8 bits, becomes 0x3000 and then 0x000C.
 * Literal lengths are 8, 9, 7 and 8 bits over symbols 0–143, 144–255, 256–279 and 280–285, and
 * distances take 5 bits.
 */
final class HuffmanTables
{
   private static final byte[] BL_ORDER =
   { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

   private final static byte[] BIT_REVERSE =
   { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };

   private static short[] fixedLitCodes;
   private static short[] fixedDistCodes;
   private static byte[] fixedLitLengths;
   private static byte[] fixedDistLengths;

   static
   {
      int i = 0;
      // Init the fixed tables for decompressing
      fixedLitCodes = new short[286];
      fixedLitLengths = new byte[286];
      while (i < 144)
      {
         fixedLitCodes[i] = reverse16((0x30 + i) << 8);
         fixedLitLengths[i++] = 8;
      }
      while (i < 256)
      {
         fixedLitCodes[i] = reverse16((0x100 + i) << 7);
         fixedLitLengths[i++] = 9;
      }
      while (i < 280)
      {
         fixedLitCodes[i] = reverse16((i - 256) << 9);
         fixedLitLengths[i++] = 7;
      }
      while (i < 286)
      {
         fixedLitCodes[i] = reverse16((i - 88) << 8);
         fixedLitLengths[i++] = 8;
      }

      fixedDistCodes = new short[30];
      fixedDistLengths = new byte[30];
      for (i = 0; i < 30; i++)
      {
         fixedDistCodes[i] = reverse16(i << 11);
         fixedDistLengths[i] = 5;
      }
   }

   static short reverse16(int code)
   {
      return (short) ((BIT_REVERSE[code & 0xf] << 12)
            | (BIT_REVERSE[(code >> 4) & 0xf] << 8)
            | (BIT_REVERSE[(code >> 8) & 0xf] << 4) | (BIT_REVERSE[code >> 12]));
   }
}
