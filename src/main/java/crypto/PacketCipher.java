package crypto;

import app.checksum.ChecksumUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Frames packets for the link and writes them. The app holds no key, so nothing is encrypted:
 * this is the link framing of ChecksumUtils.
 */
public class PacketCipher {
	private final OutputStream out;
	private final byte marker;

	public PacketCipher(OutputStream out, byte marker) {
		this.out = out;
		this.marker = marker;
	}

	/**
	 * The buffer size for a payload of up to maxPayload bytes read at index 4.
	 */
	public static int bufferSize(int maxPayload) {
		return ChecksumUtils.paddedSize(maxPayload);
	}

	/**
	 * Frames the payload at buf[offset] (offset at least 4) and writes the whole frame at once.
	 */
	public void encrypt(byte[] buf, int offset, int length) throws IOException {
		int last = ChecksumUtils.checksum(marker, buf, offset, length);
		// The frame runs from offset - 4 to last, so it is last - offset + 5 bytes: for offset 4
		// and 2 payload bytes, 9 - 4 + 5 = 10.
		out.write(buf, offset - 4, last - offset + 5);
	}
}
