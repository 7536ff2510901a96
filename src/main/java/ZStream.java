/**
 * Holds the input and output buffer positions and totals for a deflate pass. state does the
 * compression work.
 */
public final class ZStream
{
    public byte[] nextIn; // next input byte
    public int nextInIndex;
    public int availIn;   // number of bytes available at nextIn
    public long totalIn;   // total nb of input bytes read so far

    public byte[] nextOut; // next output byte should be put there
    public int nextOutIndex;
    public int availOut;  // remaining free space at nextOut
    public long totalOut;  // total nb of bytes output so far

    DeflateState state;

    public long adler;

    public ZStream(){
        new Adler32Checksum();
    }

    public final int deflate(int flush){
        if(state==null){
            return -2; // stream error
        }
        return state.process(this,flush);
    }

    /**
     * Copies at most availOut pending bytes to nextOut and advances both positions and totalOut.
     * For example, with 10 bytes pending and availOut 4, it copies 4 and leaves 6. Once nothing is
     * pending, the read position goes back to 0.
     */
    final void flushPending(){
        int len=state.pendingCount;

        if(len>availOut) len=availOut;
        if(len==0) return;

        // This only logs the sizes. The arraycopy below still runs and throws if these bounds are
        // exceeded.
        if(state.pendingBuf.length<=state.pendingOut ||
           nextOut.length<=nextOutIndex ||
           state.pendingBuf.length<(state.pendingOut+len) ||
           nextOut.length<(nextOutIndex+len)){
            System.out.println(state.pendingBuf.length+", "+state.pendingOut
                               +", "+nextOut.length+", "+nextOutIndex+", "+len);
            System.out.println("avail_out="+availOut);
        }

        System.arraycopy(state.pendingBuf, state.pendingOut,
                         nextOut, nextOutIndex, len);

        nextOutIndex+=len;
        state.pendingOut+=len;
        totalOut+=len;
        availOut-=len;
        state.pendingCount-=len;
        if(state.pendingCount==0){
            state.pendingOut=0;
        }
    }

}
