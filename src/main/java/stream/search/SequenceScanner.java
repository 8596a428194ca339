package stream.search;

import java.io.IOException;
import java.io.InputStream;

/**
 * A thread-safe byte-sequence scanner.<br>
 */
public class SequenceScanner {
	/* Keeps one read buffer per thread, so concurrent callers
	   never share state. Currently implemented using ThreadLocal. */
	private static final ThreadLocal<byte[]> buffer = new ThreadLocal<byte[]>();
	
	/**
	 * This is the currently only available routine of this class.<br>
	 * Scans an InputStream for a pre-specified sequence of bytes and returns
	 * whether it was found. Returns false if the end of the {@code stream} is
	 * reached first or if the current thread is interrupted.
	 *
	 * @param stream the source stream to scan for a byte sequence.
	 * @param sequence the byte sequence to look for in the stream.
	 * @return {@code true} if the sequence was encountered in the source stream.
	 * @throws IOException if the {@link InputStream#read(byte b[], int off, int len)}
	 *                     call fails for the {@code stream}.
	 * @throws NullPointerException if the {@code sequence} argument is {@code null},
	 *                              or if the {@code stream} argument is {@code null}
	 *                              and the sequence is not empty.
	 * @see InputStream#read()
	 * @see InputStream#read(byte b[], int off, int len)
	 * @see ThreadLocal
	 */
	public static boolean findSequence(InputStream stream, byte[] sequence) throws IOException {
		boolean found = false;
		final int
				sequenceLength = sequence.length;
		// An empty sequence counts as found without reading, so a null stream is never touched in
		// that case.
		if(0 == sequenceLength) found = true;
		else {
			// This count carries over between reads, so a match may span several read calls.
			int matchedSuffixLength = 0; // current length of matching sequence suffix
			byte[] byteBuffer = buffer.get();
			// The per-thread buffer only grows; a shorter later sequence reuses the larger array
			// and reads only its first bytes.
			if(null == byteBuffer || byteBuffer.length < sequenceLength) {
				byteBuffer = new byte[sequenceLength];
				buffer.set(byteBuffer);
			}
			// Thread.interrupted clears the interrupt flag, so an interrupted caller gets false
			// with its interrupt status reset.
			rescan:
			while(!Thread.interrupted()) {
				// read no more than the still unmatched rest of the sequence
				int readSize = stream.read(byteBuffer, 0, sequenceLength - matchedSuffixLength);
				// A negative read count means end of stream, which ends the scan with false.
				if(readSize < 0) break;
				for(int n = 0; n < readSize; ++n) {
					byte b = byteBuffer[n];
					// On a mismatch, fall back to the longest shorter start of the sequence that the
					// matched bytes end with, so an occurrence overlapping them is not missed.
					while(matchedSuffixLength > 0 && b != sequence[matchedSuffixLength]) {
						int k = matchedSuffixLength - 1, i = 0;
						while(i < k) {
							if(sequence[i] == sequence[matchedSuffixLength - k + i]) ++i;
							else { --k; i = 0; }
						}
						matchedSuffixLength = k;
					}
					if(b == sequence[matchedSuffixLength]) { // continue suffix match
						++matchedSuffixLength;
						if(matchedSuffixLength == sequenceLength) { // matched full suffix
							found = true;
							break rescan;
						}
					}
					// Else the fallback above has already ended the match at 0.
				}
			}
		}
		return found;
	}
}
