package packet;

import app.bytes.ByteSlice2;

import java.io.IOException;

/**
 * BufferedPacketReader also gives null when the stream ends inside a frame.
 */
public interface PacketReader {
	/**
	 * The next frame's payload, or null at the end of the stream.
	 */
	ByteSlice2 read() throws IOException;
}
