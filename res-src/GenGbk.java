import java.nio.*; import java.nio.charset.*; import java.io.*;

/**
 * Build-time generator of the /chen/GBK table read by GbkDecoder: 65,536 bytes, one big-endian
 * UTF-16 unit per (lead 0x80..0xFF, trail 0x00..0xFF) pair at ((lead << 9) | (trail << 1)) - 0x10000,
 * taken from the JDK's GBK charset; unmapped pairs hold U+FFFD.
 * Run: java res-src/GenGbk.java src/main/resources/chen/GBK
 */
public class GenGbk {
  public static void main(String[] a) throws Exception {
    CharsetDecoder dec = Charset.forName("GBK").newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
    byte[] out = new byte[65536]; int mapped = 0;
    for (int lead = 0x80; lead <= 0xFF; lead++) for (int trail = 0; trail <= 0xFF; trail++) {
      char c = 0xFFFD;
      try { CharBuffer cb = dec.reset().decode(ByteBuffer.wrap(new byte[]{(byte)lead,(byte)trail}));
        if (cb.length() == 1) { c = cb.get(0); mapped++; } } catch (CharacterCodingException e) {}
      int idx = ((lead << 9) | (trail << 1)) - 0x10000;
      out[idx] = (byte)(c >> 8); out[idx+1] = (byte)c;
    }
    new File(a[0]).getAbsoluteFile().getParentFile().mkdirs();
    try (FileOutputStream f = new FileOutputStream(a[0])) { f.write(out); }
    System.out.println("mapped=" + mapped);
  }
}
