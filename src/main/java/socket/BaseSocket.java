package socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A link whose streams outlive the connection under them: when a read on it ends or fails, or a
 * write fails, and close() was not called, it reconnects and goes on over the new connection.
 */
public abstract class BaseSocket {
	private final Object reconnectLock = new Object();
	private final InputStream linkInput = new LinkInputStream();
	private final OutputStream linkOutput = new LinkOutputStream();
	/**
	 * Null until onConnected first runs; the link streams must not be read or written before a
	 * successful connect.
	 */
	private volatile InputStream currentInput;
	private volatile OutputStream currentOutput;
	/**
	 * Counts the calls of onConnected, so a stream can tell whether a reconnect came after its loss.
	 */
	private volatile int generation = 0;
	/**
	 * Never reset: once a reconnect fails, no later loss tries again and every stream ends.
	 */
	private volatile boolean reconnectFailed = false;
	private final AtomicBoolean aborted = new AtomicBoolean(false);

	/**
	 * Connects, or reconnects after a loss; ends by calling onConnected or onReconnectFailed.
	 */
	protected abstract void doConnect(boolean reconnect) throws IOException;

	protected abstract void doClose();

	/**
	 * Hooks around a reconnect.
	 */
	protected void activate() {
	}

	protected void deactivate() {
	}

	public boolean connect() throws IOException {
		doConnect(false);
		// A failure may come through onReconnectFailed rather than an exception, so both are
		// checked.
		return currentInput != null && !reconnectFailed;
	}

	/**
	 * Runs doClose once; it does not wait for a reconnect under way, which sees shouldAbort().
	 */
	public void close() {
		// getAndSet lets only the first of several concurrent closes run doClose.
		if (!aborted.getAndSet(true)) {
			doClose();
		}
	}

	protected boolean shouldAbort() {
		return aborted.get();
	}

	protected void onConnected(InputStream in, OutputStream out) {
		currentInput = in;
		currentOutput = out;
		// Raised after the streams are set, so a stream that saw the new count uses them.
		generation++;
	}

	protected void onReconnectFailed(IOException e) {
		reconnectFailed = true;
	}

	public InputStream getInputStream() {
		return linkInput;
	}

	public OutputStream getOutputStream() {
		return linkOutput;
	}

	/**
	 * Whether the streams may go on after a loss seen at the given generation; a loss that
	 * another stream already reconnected from takes that result.
	 */
	private boolean reconnect(int seen) {
		synchronized (reconnectLock) {
			// Only the first stream to report a loss at this generation reconnects; the others
			// find the count raised under the lock and share its result.
			if (seen == generation && !reconnectFailed && !aborted.get()) {
				activate();
				try {
					doConnect(true);
				} catch (IOException e) {
					onReconnectFailed(e);
				} finally {
					// In finally, so every activate gets its deactivate even when doConnect
					// throws.
					deactivate();
				}
			}
			// A doConnect that returns without calling onConnected leaves the generation
			// unchanged, which gives false.
			return seen != generation && !reconnectFailed;
		}
	}

	private final class LinkInputStream extends InputStream {
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			for (;;) {
				// Taken before the stream call, so a loss is tied to the connection it happened
				// on.
				int seen = generation;
				try {
					int n = currentInput.read(b, off, len);
					if (n >= 0) {
						return n;
					}
				} catch (IOException e) {
					// Handled as the end of the connection below.
				}
				if (!reconnect(seen)) {
					return -1;
				}
			}
		}
	}

	private final class LinkOutputStream extends OutputStream {
		@Override
		public void write(int b) throws IOException {
			write(new byte[]{(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			for (;;) {
				int seen = generation;
				try {
					currentOutput.write(b, off, len);
					return;
				} catch (IOException e) {
					if (!reconnect(seen)) {
						// After a reconnect the whole buffer is written again on the new
						// connection.
						throw e;
					}
				}
			}
		}
	}
}
