/*
 * Reads bytes from the start of an array up to min(length, data.length), so a 10-byte array with
 * length 4 yields 4 bytes and then -1. mark and reset move one saved position, and close leaves
 * the stream readable.
 */
import java.io.InputStream;

public final class LimitedByteArrayStream extends InputStream {
   private byte[] data;
   private int pos;
   private int limit;
   private int markPos = 0;

   public LimitedByteArrayStream(byte[] data, int length) {
      this.data = data;
      this.pos = 0;
      this.limit = Math.min(length, data.length);
      this.markPos = 0;
   }

   public final int read() {
      // Masking with 255 returns bytes as 0-255, keeping -1 for the end.
      return this.pos < this.limit ? this.data[this.pos++] & 255 : -1;
   }

   public final int read(byte[] dest, int offset, int length) {
      if (dest == null) {
         throw new NullPointerException();
      } else if (offset >= 0
         && offset <= dest.length
         && length >= 0
         && offset + length <= dest.length
         && offset + length >= 0) {
         if (this.pos >= this.limit) {
            return -1;
         } else {
            // Requests past the limit are cut to what is left, e.g. pos 3, limit 4 and length 10
            // copy 1 byte.
            if (this.pos + length > this.limit) {
               length = this.limit - this.pos;
            }

            if (length <= 0) {
               return 0;
            } else {
               System.arraycopy(this.data, this.pos, dest, offset, length);
               this.pos += length;
               return length;
            }
         }
      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   public final long skip(long count) {
      if (this.pos + count > this.limit) {
         count = this.limit - this.pos;
      }

      // A negative count moves nothing and returns 0; at the limit count is clamped to 0.
      if (count < 0L) {
         return 0L;
      } else {
         this.pos = (int)(this.pos + count);
         return count;
      }
   }

   public final int available() {
      return this.limit - this.pos;
   }

   public final boolean markSupported() {
      return true;
   }

   /**
    * readLimit is ignored, so reset can return here after any number of reads, or to 0 if mark was
    * never called.
    */
   public final void mark(int readLimit) {
      this.markPos = this.pos;
   }

   public final void reset() {
      this.pos = this.markPos;
   }

   public final void close() {
   }
}
