package app.checksum;

import java.util.zip.CRC32;

/**
 * The link's frame: the marker byte, the payload length in 3 bytes (big-endian), the payload,
 * then the CRC-32 of the length and payload in 4 bytes (big-endian).
 */
public class ChecksumUtils {
	/**
	 * The CRC-32 fills exactly 4 bytes, written high byte first.
	 */
	private static final int CHECK_BYTES = 4;

	/**
	 * The buffer size a frame with this payload needs when the payload starts at index 4.
	 */
	public static int paddedSize(int payloadLength) {
		// Marker and 3 length bytes come before the payload and 4 check bytes after it, so a
		// 2-byte payload needs 2 + 4 + 4 = 10.
		return payloadLength + 4 + CHECK_BYTES;
	}

	/**
	 * Writes the marker and length in the 4 bytes before offset and the check bytes after the
	 * payload; returns the index of the frame's last byte.
	 */
	public static int checksum(byte marker, byte[] buf, int offset, int payloadLength) {
		buf[offset - 4] = marker;
		// Three bytes hold lengths up to 16777215; bits above those are not written.
		buf[offset - 3] = (byte) (payloadLength >>> 16);
		buf[offset - 2] = (byte) (payloadLength >>> 8);
		buf[offset - 1] = (byte) payloadLength;
		int crc = crc(buf, offset, payloadLength);
		int end = offset + payloadLength;
		for (int i = 0; i < CHECK_BYTES; i++) {
			buf[end + i] = (byte) (crc >>> (24 - 8 * i));
		}
		// For offset 4 and a 2-byte payload, end is 6 and the last byte is at index 9.
		return end + CHECK_BYTES - 1;
	}

	/**
	 * Whether the check bytes after the payload match its length and content.
	 */
	public static boolean isIntact(byte[] buf, int offset, int payloadLength) {
		int crc = crc(buf, offset, payloadLength);
		int end = offset + payloadLength;
		for (int i = 0; i < CHECK_BYTES; i++) {
			if (buf[end + i] != (byte) (crc >>> (24 - 8 * i))) {
				return false;
			}
		}
		return true;
	}

	private static int crc(byte[] buf, int offset, int payloadLength) {
		CRC32 crc = new CRC32();
		// Starting 3 bytes early covers the length bytes but not the marker, so a damaged length
		// also fails the check.
		crc.update(buf, offset - 3, payloadLength + 3);
		return (int) crc.getValue();
	}
}
