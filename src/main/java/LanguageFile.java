/*
 * Loads a text resource of numbered strings into a table on the first lookup and then serves them
 * by number. getString calls load, which opens the requested resource, or /res/en.lang when that
 * is absent. load then alternates readKey and readUtf8Line over one DataInputStream until readKey
 * reports the end. The two readers share lineBuffer and the eof flag, so each value must be read
 * right after its key. A parse that throws sets failed, which stops every later attempt.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

public final class LanguageFile {
   private String resourcePath;
   private Hashtable table;
   private boolean loaded;
   private StringBuffer lineBuffer;
   private boolean eof;
   /**
    * Set only when parsing throws. A resource that cannot be found leaves it false, so each
    * getString looks again, by then under the fallback path stored in resourcePath.
    */
   private boolean failed;

   public LanguageFile(String resourcePath) {
      this.lineBuffer = new StringBuffer();
      this.eof = false;
      this.loaded = false;
      this.failed = false;
      this.resourcePath = resourcePath;
   }

   /**
    * Lookups use the decimal text of the id, so getString(230) reads key "230". An id with no
    * entry comes back as its own digits, and a failed load yields the message naming resourcePath.
    */
   public final String getString(int id) {
      if (!this.loaded && !this.load()) {
         return new StringBuffer("The language file is missing ").append(this.resourcePath).toString();
      } else {
         String value;
         return (value = (String)this.table.get(String.valueOf(id))) == null ? String.valueOf(id) : value;
      }
   }

   private boolean load() {
      if (this.failed) {
         return false;
      } else {
         DataInputStream stream = null;

         boolean result;
         failure: {
            try {
               success: {
                  try {
                     // fall back to the English file when the requested one is missing
                     InputStream resource = this.failed
                        ? null
                        : (
                           (resource = this.getClass().getResourceAsStream(this.resourcePath)) == null
                              ? this.getClass().getResourceAsStream(this.resourcePath = "/res/en.lang")
                              : resource
                        );
                     if (resource == null) {
                        result = false;
                        break failure;
                     }

                     stream = new DataInputStream(resource);
                     this.table = new Hashtable();
                     this.eof = false;
                     this.lineBuffer = new StringBuffer();

                     String key;
                     // Text up to ':' or a newline is the key and the rest of the line is the
                     // value. A key ended by a newline takes the whole next line as its value. A
                     // key empty after trimming reads no value, so text after its ':' becomes the
                     // next key.
                     while ((key = this.readKey(stream)) != null) {
                        key = key.trim();
                        String value;
                        if (key.length() > 0 && (value = this.readUtf8Line(stream)) != null) {
                           // Trimming also strips the carriage return of CRLF lines, since
                           // readUtf8Line stops only at the newline byte.
                           value = value.trim();
                           this.table.put(key, value);
                        }
                     }

                     stream.close();
                     this.loaded = true;
                     break success;
                  } catch (Exception e) {
                  }

                  // Any exception, such as a UTFDataFormatException from a malformed value, lands
                  // here and discards the partial table.
                  this.failed = true;
                  this.table = null;
                  this.loaded = false;
                  this.eof = true;
                  this.lineBuffer = null;
                  result = false;
                  break failure;
               }
            } finally {
               if (stream != null) {
                  try {
                     stream.close();
                  } catch (IOException e) {
                  }
               }
            }

            if (stream != null) {
               try {
                  stream.close();
               } catch (IOException e) {
               }
            }

            return true;
         }

         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

         return result;
      }
   }

   // reads a key up to a newline or ':'
   private String readKey(DataInputStream stream) throws IOException {
      if (this.eof) {
         return null;
      } else {
         this.lineBuffer.setLength(0);

         int ch;
         // A zero byte ends the key as ':' and newline do; key bytes become chars one to one, with
         // no UTF-8 decoding.
         while ((ch = stream.read()) > 0 && ch != 10 && ch != 58) {
            this.lineBuffer.append((char)ch);
         }

         if (ch == -1) {
            this.eof = true;
            return null;
         }

         return this.lineBuffer.toString();
      }
   }

   /**
    * Decodes one line as UTF-8 of one to three bytes per char. It stops at a newline, a zero byte
    * or the end, and leaves eof for the next readKey to set.
    */
   private String readUtf8Line(InputStream stream) throws IOException {
      if (this.eof) {
         return null;
      } else {
         this.lineBuffer.setLength(0);

         int ch;
         while ((ch = stream.read()) > 0 && ch != 10) {
            // The lead byte's top four bits pick the length: 0-7 one byte, 12-13 two, 14 three.
            // Continuation bytes 8-11 and four-byte leads 15 are rejected.
            switch ((ch &= 255) >> 4) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
                  this.lineBuffer.append((char)ch);
                  break;
               case 8:
               case 9:
               case 10:
               case 11:
               default:
                  throw new UTFDataFormatException();
               case 12:
               case 13:
                  int next;
                  if (((next = this.readByte(stream)) & 192) != 128) {
                     throw new UTFDataFormatException();
                  }

                  // For bytes C3 A9, (0xC3 & 31) << 6 is 192, and 0xA9 & 63 adds 41, giving char
                  // 233.
                  this.lineBuffer.append((char)((ch & 31) << 6 | next & 63));
                  break;
               case 14:
                  int second = this.readByte(stream);
                  int third = this.readByte(stream);
                  if ((second & 192) != 128 || (third & 192) != 128) {
                     throw new UTFDataFormatException();
                  }

                  this.lineBuffer.append((char)((ch & 15) << 12 | (second & 63) << 6 | third & 63));
            }
         }

         return this.lineBuffer.toString();
      }
   }

   /**
    * Reads a continuation byte. The end of stream or a newline inside a sequence sets eof and
    * throws, which makes load fail.
    */
   private int readByte(InputStream stream) throws IOException {
      int value;
      if ((value = stream.read()) < 0 || value == 10) {
         this.eof = true;
         throw new UTFDataFormatException();
      } else {
         return value;
      }
   }
}
