/*
 * Round-trips link frames: PacketCipher writes them and BufferedPacketReader reads them back. The
 * tests cover skipping bytes before the marker, stopping exactly at a frame's end, skipping
 * damaged frames, returning null on a truncated stream, and ByteSlice2 equality by content.
 */
package packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.bytes.ByteSlice2;
import crypto.PacketCipher;
import stream.search.SequenceScanner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class FramingTest {
    /**
     * Puts the payload at index 4 of a buffer sized for it, frames it with marker 0xFF, and
     * returns the bytes written.
     */
    static byte[] frame(int... payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[PacketCipher.bufferSize(payload.length)];
        for (int i = 0; i < payload.length; i++) {
            buf[4 + i] = (byte) payload[i];
        }
        new PacketCipher(out, (byte) 0xFF).encrypt(buf, 4, payload.length);
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static byte[] payload(ByteSlice2 s) {
        return Arrays.copyOfRange(s.data, s.offset, s.offset + s.length);
    }

    @Test
    public void framesRoundTripAndTheReaderStopsAtEachFrameEnd() throws IOException {
        byte[] second = frame(0x11, 0x02);
        // The first payload contains the 0xFF marker itself; it is still read correctly because
        // the reader follows the length field rather than scanning for markers.
        ByteArrayInputStream in = new ByteArrayInputStream(concat("CONNECT\r\n".getBytes(), frame(0x45, 0xFF, 0, 1), second));
        PacketReader reader = new BufferedPacketReader(in, (byte) 0xFF, 65536);
        assertArrayEquals(new byte[]{0x45, (byte) 0xFF, 0, 1}, payload(reader.read()));
        // Exactly the second frame's bytes are left in the stream, which shows the first read took
        // nothing past its own frame.
        assertEquals(second.length, in.available());
        assertArrayEquals(new byte[]{0x11, 0x02}, payload(reader.read()));
        assertNull(reader.read());
    }

    @Test
    public void theDialAnswerIsFoundAfterAPartOfItThatOverlapsIt() throws IOException {
        // The first "CONNE" is a partial match that overlaps the real "CONNECT". After the scan,
        // the leftover "\r\n" is skipped by the reader as bytes before the marker.
        ByteArrayInputStream in = new ByteArrayInputStream(concat("\r\nCONNECONNECT\r\n".getBytes(), frame(0x11, 0x02)));
        assertTrue(SequenceScanner.findSequence(in, "CONNECT".getBytes()));
        assertArrayEquals(new byte[]{0x11, 0x02}, payload(new BufferedPacketReader(in, (byte) 0xFF, 65536).read()));
    }

    @Test
    public void slicesWithTheSameBytesAreEqualAndHashAlike() throws IOException {
        ByteSlice2 read = new BufferedPacketReader(new ByteArrayInputStream(frame(0x11, 0x02)), (byte) 0xFF, 65536).read();
        ByteSlice2 same = new ByteSlice2(new byte[]{0, 0x11, 0x02}, 1, 2);
        assertEquals(read, read);
        // Equality and hash depend only on the bytes in range, not on the backing array or the
        // offset.
        assertEquals(read, same);
        assertEquals(read.hashCode(), same.hashCode());
        assertFalse(read.equals(new ByteSlice2(new byte[]{0x11, 0x03}, 0, 2)));
    }

    @Test
    public void damagedFramesAreSkipped() throws IOException {
        byte[] badPayload = frame(0x45, 1, 2, 3);
        // Index 6 is the third payload byte, since the payload starts after the marker and 3
        // length bytes, so the CRC no longer matches.
        badPayload[6] ^= 0x10;
        byte[] badLength = frame(0x45, 1, 2, 3);
        // The top length byte 0x7F gives a length of 0x7F0004, far above 65536, so the reader
        // drops it and scans on for the next marker.
        badLength[1] = 0x7F;
        byte[] good = frame(0x46, 9);
        PacketReader reader = new BufferedPacketReader(new ByteArrayInputStream(concat(badPayload, badLength, good)), (byte) 0xFF, 65536);
        assertArrayEquals(new byte[]{0x46, 9}, payload(reader.read()));
        assertNull(reader.read());
    }

    @Test
    public void aFrameCutShortByTheEndGivesNull() throws IOException {
        byte[] f = frame(0x45, 1, 2, 3);
        // Dropping the last CRC byte makes the full-frame read hit the end of the stream, so
        // read() returns null instead of a slice.
        assertNull(new BufferedPacketReader(new ByteArrayInputStream(Arrays.copyOf(f, f.length - 1)), (byte) 0xFF, 65536).read());
    }
}
