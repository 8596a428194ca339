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

		private void readDelivered() {
			byte[] b = new byte[65536];
			try {
				for (int n = phone.read(b); n >= 0; n = phone.read(b)) {
					delivered.add(Arrays.copyOf(b, n));
				}
			} catch (IOException e) {
				// The interface is closed.
			}
		}

		/** Writes an IP packet into the interface, as another app would. */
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
