/**
 * Computes an Adler-32 checksum incrementally: the caller passes the previous checksum (or 1 to
 * start) and a byte range, and gets the updated value. The low 16 bits hold the running byte sum
 * and the high 16 bits the sum of those sums; both are split out, advanced byte by byte and packed
 * back together. A null array returns 1, the starting checksum, and ignores the passed value.
 */
final class Adler32Checksum {
   // Adler-32: modulus 65521, at most 5552 bytes summed before each reduction
   static long update(long adler, byte[] data, int offset, int length) {
      if(data == null) {
         return 1L;
      } else {
         long byteSum = adler & 65535L;

         long sumOfSums;
         // sumOfSums is reduced once per chunk. With length 0, the masked input value is returned.
         for(sumOfSums = adler >> 16 & 65535L; length > 0; sumOfSums %= 65521L) {
            int chunk;
            // Chunks are at most 5552 bytes, so a length of 6000 is processed as 5552 bytes and
            // then 448, with both sums reduced after each chunk.
            int remaining = chunk = length < 5552?length:5552;

            // Takes 16 bytes per pass of the unrolled loop; a chunk of 20 bytes runs one pass here
            // and then 4 single steps below.
            for(length -= chunk; remaining >= 16; remaining -= 16) {
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
               sumOfSums += (byteSum += data[offset++] & 255);
            }

            // Handles the 0 to 15 bytes left over from the unrolled loop, one byte at a time.
            if(remaining != 0) {
               do {
                  sumOfSums += (byteSum += data[offset++] & 255);
               } while(--remaining != 0);
            }

            // byteSum is reduced once per chunk, like sumOfSums, so both stay below 65521 between
            // chunks.
            byteSum %= 65521L;
         }

         // For example, the byte 'a' from 1 gives byteSum = sumOfSums = 98, so 0x00620062.
         return sumOfSums << 16 | byteSum;
      }
   }
}
