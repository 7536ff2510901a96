/*
 * Reuses ChopFrame's layout for tag 251: tag byte, then offset delta.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Same extended frame
 */
public final class SameExtendedFrame extends ChopFrame {
	SameExtendedFrame(DataInputStream in, int tag) throws IOException{
		super(in, tag);
	}
}
