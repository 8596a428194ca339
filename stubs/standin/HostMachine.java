package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.bytes.ByteSlice2;
import bluetooth.SppUuids;
import crypto.PacketCipher;
import packet.BufferedPacketReader;
import packet.PacketReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the host machine at the other end of the Bluetooth link, serving the app's RFCOMM
 * socket under Robolectric (the shadow socket's streams) with the app's own framing classes. It
 * answers a dial command with CONNECT, a login frame with its acknowledgement and version byte,
 * and a close frame with its acknowledgement; it hands each data frame's IP packet to its caller,
 * sends the caller's IP packets to the app, and drops the link on its caller's word, then serves
 * the app's redial on a fresh socket.
 */
public class HostMachine {
	private static final String DIAL = "\r\nATDP*#!#*\r\n";
	private static final String REDIAL = "\r\nATDP*#!#!\r\n";

	private final BluetoothDevice device;
	private final int version;
	private volatile BluetoothSocket socket;
	private volatile boolean stopped;

	/** While false, the host reads a dial command but holds back its answer. */
	public volatile boolean answerDials = true;
	/** The dial commands answered, "dial" or "redial", in order. */
	public final List<String> dials = new CopyOnWriteArrayList<String>();
	/** The IP packets of the data frames the app sent. */
	public final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();
	/** The fields of the last login frame. */
	public volatile String userName, deviceInfo, storageRoot;
	public volatile int logins, closeFrames;

	/**
	 * The version byte of the login acknowledgement: 0x02 for a host that supports reconnects.
	 */
	public HostMachine(BluetoothDevice device, int version) throws IOException {
		this.device = device;
		this.version = version;
		this.socket = freshSocket();
		Thread thread = new Thread(this::serve, "host");
		thread.setDaemon(true);
		thread.start();
	}

	/** The socket the app gets when it dials now. */
	public BluetoothSocket socket() {
		return socket;
	}

	/** Sends an IP packet to the app. */
	public void send(byte[] packet) throws IOException {
		send(socket, packet);
	}

	/** Ends the link under the app (its reads end, its writes fail) and waits for a redial. */
	public void drop() throws IOException {
		BluetoothSocket old = socket;
		socket = freshSocket();
		cut(old);
	}

	public void stop() throws IOException {
		stopped = true;
		cut(socket);
	}

	private BluetoothSocket freshSocket() throws IOException {
		ShadowBluetoothDevice.reset();
		return device.createRfcommSocketToServiceRecord(SppUuids.SERIAL_PORT_UUID);
	}

	private static ShadowBluetoothSocket shadow(BluetoothSocket s) {
		return (ShadowBluetoothSocket) Shadow.extract(s);
	}

	private static void cut(BluetoothSocket s) throws IOException {
		shadow(s).getInputStreamFeeder().close();
		s.getOutputStream().close();
	}

	private void serve() {
		while (!stopped) {
			BluetoothSocket s = socket;
			try {
				InputStream in = new LinkReader(s);
				String dial = readDial(in);
				if (dial != null) {
					while (!answerDials && s == socket) {
						Thread.sleep(20);
					}
					dials.add(dial);
					send(s, null);
					PacketReader frames = new BufferedPacketReader(in, (byte) 0xFF, 65536);
					for (ByteSlice2 f = frames.read(); f != null; f = frames.read()) {
						handle(s, Arrays.copyOfRange(f.data, f.offset, f.offset + f.length));
					}
				}
				while (s == socket && !stopped) {
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// The link under this socket is gone; serve the next one.
			}
		}
	}

	private static String readDial(InputStream in) throws IOException {
		StringBuilder seen = new StringBuilder();
		for (int b = in.read(); b >= 0; b = in.read()) {
			seen.append((char) b);
			String text = seen.toString();
			if (text.endsWith(DIAL)) {
				return "dial";
			} else if (text.endsWith(REDIAL)) {
				return "redial";
			}
		}
		return null;
	}

	private void handle(BluetoothSocket s, byte[] p) throws IOException {
		if (p[0] == 0x10) {
			int nameLength = p[1] & 0xFF, infoLength = p[3] & 0xFF, rootLength = (p[4] & 0xFF) - 1;
			userName = new String(p, 5, nameLength, StandardCharsets.UTF_8);
			deviceInfo = new String(p, 5 + nameLength, infoLength, StandardCharsets.UTF_8);
			storageRoot = new String(p, 6 + nameLength + infoLength, rootLength, StandardCharsets.UTF_8);
			logins++;
			send(s, new byte[]{0x11, (byte) version});
		} else if (p[0] == 0x12) {
			closeFrames++;
			send(s, new byte[]{0x11, 0x03});
		} else {
			packets.add(p);
		}
	}

	/** Writes a frame with this payload to the app, or the dial answer when it is null. */
	private static synchronized void send(BluetoothSocket s, byte[] payload) throws IOException {
		try {
			if (payload == null) {
				shadow(s).getInputStreamFeeder().write("\r\nCONNECT\r\n".getBytes(StandardCharsets.US_ASCII));
			} else {
				byte[] buf = new byte[PacketCipher.bufferSize(payload.length)];
				System.arraycopy(payload, 0, buf, 4, payload.length);
				new PacketCipher(shadow(s).getInputStreamFeeder(), (byte) 0xFF).encrypt(buf, 4, payload.length);
			}
		} catch (IOException e) {
			// The shadow's pipe refuses writes once the app thread that began the last read has
			// ended, though another app thread still waits in a read; a real link has no such
			// owner, so the host forgets it and writes again.
			if (!"Read end dead".equals(e.getMessage())) {
				throw e;
			}
			try {
				Field readSide = PipedInputStream.class.getDeclaredField("readSide");
				readSide.setAccessible(true);
				readSide.set(s.getInputStream(), null);
			} catch (ReflectiveOperationException r) {
				throw e;
			}
			send(s, payload);
		}
	}

	/**
	 * What the app writes on one socket. A read fails while the app thread that wrote last has
	 * ended (the shadow's streams are pipes), so it waits for more instead, until the link is cut.
	 */
	private final class LinkReader extends InputStream {
		private final BluetoothSocket s;

		LinkReader(BluetoothSocket s) {
			this.s = s;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			while (s == socket && !stopped) {
				try {
					return shadow(s).getOutputStreamSink().read(b, off, len);
				} catch (IOException e) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException ie) {
						return -1;
					}
				}
			}
			return -1;
		}
	}
}
