package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's VPN interface (its tun device): a Robolectric shadow of
 * VpnService.Builder whose establish() joins two pty ends with socat and opens one for the app,
 * read-write. The other end is the caller's, who plays the phone's other apps: it writes the IP
 * packets the app must carry and reads those the app delivers. The app's other builder calls run
 * as they are.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	private static final BlockingQueue<Tun> established = new LinkedBlockingQueue<Tun>();

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		Tun tun = new Tun();
		established.add(tun);
		return ParcelFileDescriptor.open(new File(tun.dir, "app"), ParcelFileDescriptor.MODE_READ_WRITE);
	}

	/** The next interface the app established, or null when none comes in time. */
	public static Tun next(long timeoutMillis) throws InterruptedException {
		return established.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public static final class Tun {
		final File dir;
		private final Process socat;
		private final RandomAccessFile phone;
		private final BlockingQueue<byte[]> delivered = new LinkedBlockingQueue<byte[]>();

		Tun() throws IOException {
			dir = Files.createTempDirectory("tun").toFile();
			socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/app", "pty,raw,echo=0,link=" + dir + "/phone")
					.redirectErrorStream(true).start();
			File phoneEnd = new File(dir, "phone");
			for (int i = 0; i < 250 && !(phoneEnd.exists() && new File(dir, "app").exists()); i++) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			phone = new RandomAccessFile(phoneEnd, "rw");
			Thread reader = new Thread(this::readDelivered, "tun");
			reader.setDaemon(true);
			reader.start();
		}

		/**
		 * The pty carries bytes, not packets: cuts what the app delivered into IPv4 packets by their
		 * total length (header bytes 2-3), keeping the rest for the next one.
		 */
		private void readDelivered() {
			byte[] b = new byte[65536];
			byte[] pending = new byte[0];
			try {
				for (int n = phone.read(b); n >= 0; n = phone.read(b)) {
					int start = pending.length;
					pending = Arrays.copyOf(pending, start + n);
					System.arraycopy(b, 0, pending, start, n);
					int length;
					while (pending.length >= 4 && pending.length >= (length = (pending[2] & 0xff) << 8 | pending[3] & 0xff)) {
						delivered.add(Arrays.copyOf(pending, length));
						pending = Arrays.copyOfRange(pending, length, pending.length);
					}
				}
			} catch (IOException e) {
				// The interface is closed.
			}
		}

		/**
		 * Writes an IP packet into the interface, as another app would. The pty cannot keep packet
		 * boundaries: packets written back to back may reach the app as one read, so write the next
		 * one once the last has reached the host.
		 */
		public void write(byte[] packet) throws IOException {
			phone.write(packet);
		}

		/** The next IP packet the app delivered to the interface, or null when none comes in time. */
		public byte[] read(long timeoutMillis) throws InterruptedException {
			return delivered.poll(timeoutMillis, TimeUnit.MILLISECONDS);
		}

		public void close() {
			socat.destroy();
		}
	}
}
