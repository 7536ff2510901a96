/*
 * Buffers reads from another stream in a 16384-byte array and supports mark and reset by keeping
 * marked bytes. When needed the buffer grows up to the mark's read limit. Every read path refills
 * through fill. All methods but mark, markSupported and close reach the fields through
 * getInputStream or getBuffer, which throw once close has nulled them.
 */
import java.io.IOException;
import java.io.InputStream;

public final class MarkableBufferedStream extends InputStream {
   private InputStream in;
   private byte[] buffer;
   private int pos;
   private int count;
   /**
    * -1 means no mark; fill also sets it back to -1 once the read limit is passed.
    */
   private int markPos = -1;
   private int markLimit;

   private InputStream getInputStream() throws IOException {
      InputStream source;
      if ((source = this.in) == null) {
         throw new IOException("Stream closed");
      } else {
         return source;
      }
   }

   private byte[] getBuffer() throws IOException {
      byte[] buf;
      if ((buf = this.buffer) == null) {
         throw new IOException("Stream closed");
      } else {
         return buf;
      }
   }

   public MarkableBufferedStream(InputStream in) {
      this.in = in;
      this.buffer = new byte[16384];
   }

   /**
    * Makes room and then reads once from the source. With no mark the buffer restarts at 0. When
    * full, a mark past 0 has its bytes shifted to the front, e.g. markPos 10000 and pos 16384 keep
    * 6384 bytes and pos becomes 6384.
    */
   private void fill() throws IOException {
      byte[] buf = this.getBuffer();
      if (this.markPos < 0) {
         this.pos = 0;
      } else if (buf.length <= this.pos) {
         if (this.markPos > 0) {
            int kept = this.pos - this.markPos;
            System.arraycopy(buf, this.markPos, buf, 0, kept);
            this.pos = kept;
            this.markPos = 0;
         } else if (buf.length >= this.markLimit) {
            this.markPos = -1;
            this.pos = 0;
         } else {
            int newSize;
            if ((newSize = this.pos << 1) > this.markLimit) {
               newSize = this.markLimit;
            }

            byte[] grown = new byte[newSize];
            System.arraycopy(buf, 0, grown, 0, this.pos);
            this.buffer = grown;
            buf = grown;
         }
      }

      // If the source gives nothing, count stays at pos, which callers take as end of stream.
      this.count = this.pos;
      int read;
      if ((read = this.getInputStream().read(buf, this.pos, buf.length - this.pos)) > 0) {
         this.count = read + this.pos;
      }
   }

   public final int read() throws IOException {
      if (this.pos >= this.count) {
         this.fill();
         if (this.pos >= this.count) {
            return -1;
         }
      }

      return this.getBuffer()[this.pos++] & 255;
   }

   public final int read(byte[] dest) throws IOException {
      return this.read(dest, 0, dest.length);
   }

   public final int read(byte[] dest, int offset, int length) throws IOException {
      this.getBuffer();
      // Any negative value sets the sign bit of the OR. This catches negative arguments, an
      // overflowing offset + length, and a range past dest's end.
      if ((offset | length | offset + length | dest.length - (offset + length)) < 0) {
         throw new IndexOutOfBoundsException();
      } else if (length == 0) {
         return 0;
      } else {
         int total = 0;
         InputStream source;

         // Loops until length bytes are copied, the source ends, or the source reports nothing
         // available, so a call may return fewer bytes than asked before the end.
         do {
            int remaining = length - total;
            int position = offset + total;
            int read;
            readChunk: {
               int buffered;
               if ((buffered = this.count - this.pos) <= 0) {
                  // large reads without a mark bypass the buffer
                  if (remaining >= this.getBuffer().length && this.markPos < 0) {
                     read = this.getInputStream().read(dest, position, remaining);
                     break readChunk;
                  }

                  this.fill();
                  if ((buffered = this.count - this.pos) <= 0) {
                     read = -1;
                     break readChunk;
                  }
               }

               int chunk = buffered < remaining ? buffered : remaining;
               System.arraycopy(this.getBuffer(), this.pos, dest, position, chunk);
               this.pos += chunk;
               read = chunk;
            }

            // The end on the first chunk returns -1; later it returns the bytes copied so far.
            if (read <= 0) {
               if (total == 0) {
                  return read;
               }

               return total;
            }

            total += read;
            if (total >= length) {
               return total;
            }
         } while ((source = this.in) == null || source.available() > 0);

         return total;
      }
   }

   public final long skip(long count) throws IOException {
      this.getBuffer();
      if (count <= 0L) {
         return 0L;
      } else {
         long buffered;
         if ((buffered = this.count - this.pos) <= 0L) {
            // With no mark, a skip past an empty buffer goes straight to the source. With a mark
            // it fills first, so reset can still reach the skipped bytes.
            if (this.markPos < 0) {
               return this.getInputStream().skip(count);
            }

            this.fill();
            if ((buffered = this.count - this.pos) <= 0L) {
               return 0L;
            }
         }

         // At most the buffered bytes are skipped per call.
         long skipped = buffered < count ? buffered : count;
         this.pos = (int)(this.pos + skipped);
         return skipped;
      }
   }

   public final int available() throws IOException {
      return this.getInputStream().available() + (this.count - this.pos);
   }

   /**
    * No bounds check; the mark holds until fill passes readLimit.
    */
   public final void mark(int readLimit) {
      this.markLimit = readLimit;
      this.markPos = this.pos;
   }

   public final void reset() throws IOException {
      this.getBuffer();
      if (this.markPos < 0) {
         throw new IOException("Resetting to invalid mark");
      } else {
         this.pos = this.markPos;
      }
   }

   public final boolean markSupported() {
      return true;
   }

   public final void close() throws IOException {
      // The buffer is dropped before the source closes, so later calls throw even if closing the
      // source fails.
      this.buffer = null;
      if (this.in != null) {
         this.in.close();
         this.in = null;
      }
   }
}
