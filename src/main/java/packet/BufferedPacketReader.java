package packet;

import app.bytes.ByteSlice2;
import app.checksum.ChecksumUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the frames of ChecksumUtils from a stream. It reads no byte past the frame it returns, so
 * several readers can take turns on one stream. The returned slice is valid until the next read.
 */
public class BufferedPacketReader implements PacketReader {
	private final InputStream in;
	private final byte marker;
	private final int maxPayload;
	private final byte[] frame;

	public BufferedPacketReader(InputStream in, byte marker, int maxPayload) {
		this.in = in;
		this.marker = marker;
		this.maxPayload = maxPayload;
		// Sized for the largest frame with its payload at index 4; the marker is not stored, so
		// index 0 is never written.
		this.frame = new byte[ChecksumUtils.paddedSize(maxPayload)];
	}

	@Override
	public ByteSlice2 read() throws IOException {
		for (;;) {
			// Bytes before the marker are skipped, such as the host's dial answer.
			int b;
			do {
				// Reading the marker search a byte at a time takes nothing beyond it from the
				// stream.
				b = in.read();
				if (b < 0) {
					return null;
				}
			} while ((byte) b != marker);
			if (!readFully(1, 3)) {
				return null;
			}
			// Big-endian, as ChecksumUtils writes it: bytes 0x00 0x01 0x2C give 300.
			int length = ((frame[1] & 0xFF) << 16) | ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
			// A damaged length is skipped up to the next marker, a damaged frame as a whole.
			if (length <= maxPayload) {
				// paddedSize(length) - 4 is the payload plus the 4 check bytes.
				if (!readFully(4, ChecksumUtils.paddedSize(length) - 4)) {
					return null;
				}
				if (ChecksumUtils.isIntact(frame, 4, length)) {
					return new ByteSlice2(frame, 4, length);
				}
			}
		}
	}

	private boolean readFully(int offset, int length) throws IOException {
		while (length > 0) {
			int n = in.read(frame, offset, length);
			if (n < 0) {
				return false;
			}
			offset += n;
			length -= n;
		}
		return true;
	}
}
