import java.util.zip.Deflater;

/**
 * Compression state of a ZStream: java.util.zip.Deflater in zlib format (header and Adler-32, as
 * PNG IDAT needs). Output waits in pendingBuf until ZStream.flushPending copies it out.
 */
final class DeflateState {
    // 42 after init, 113 while compressing, 666 once finished
    int status;
    byte[] pendingBuf;
    int pendingOut;
    int pendingCount;
    // only released by PngEncoder; the Deflater keeps its own buffers
    short[] head;
    short[] prev;
    byte[] window;

    private Deflater deflater;

    final void init(ZStream z) {
        deflater = new Deflater();
        pendingBuf = new byte[4096];
        status = 42;
    }

    /**
     * Takes the availIn input bytes, finishes the stream on flush 4 (Z_FINISH) and hands pending
     * output to z. Returns 1 (Z_STREAM_END) once everything is out, else 0.
     */
    final int process(ZStream z, int flush) {
        if (z.availIn > 0) {
            deflater.setInput(z.nextIn, z.nextInIndex, z.availIn);
            z.nextInIndex += z.availIn;
            z.totalIn += z.availIn;
            z.availIn = 0;
        }
        if (flush == 4) {
            deflater.finish();
        }
        status = 113;
        // drain the Deflater so no input is left when setInput is next called
        int n;
        do {
            int end = pendingOut + pendingCount;
            if (pendingBuf.length - end < 512) {
                byte[] buf = new byte[pendingCount * 2 + 4096];
                System.arraycopy(pendingBuf, pendingOut, buf, 0, pendingCount);
                pendingBuf = buf;
                pendingOut = 0;
                end = pendingCount;
            }
            n = deflater.deflate(pendingBuf, end, pendingBuf.length - end);
            pendingCount += n;
        } while (!deflater.finished() && (n > 0 || flush == 4 || !deflater.needsInput()));
        z.flushPending();
        if (deflater.finished() && pendingCount == 0) {
            status = 666;
            deflater.end();
            return 1;
        }
        return 0;
    }
}
