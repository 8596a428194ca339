/*
 * Connects to a paired Bluetooth host over an RFCOMM serial-port socket, performs a dial and
 * log-in handshake, hands the streams to the base socket, and sends a close exchange when the host
 * supports it. The thread that connects or closes writes commands and blocks on reset events. A
 * daemon ReceiveThread, woken through readerSignal, reads the replies and signals connectSignal,
 * loginAckSignal or closeAckSignal back. The volatile flags loginFailed, closing, closed and
 * peerSupportsV2 carry results between the two threads, and closed must be set before readerSignal
 * is signalled for the reader to exit.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.SystemClock;

import app.checksum.ChecksumUtils;
import app.util.AndroidUtils;
import app.util2.Constants;
import app.util2.TextUtils;
import bluetooth.SppUuids;
import packet.BufferedPacketReader;
import packet.PacketReader;
import socket.BaseSocket;
import sync.ResetEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothClientSocket extends BaseSocket {
	private volatile BluetoothSocket socket;
	private final BluetoothDevice device;
	
	/**
	 * The two dial commands have the same length and differ only in their eleventh byte; the
	 * second one is sent when reconnecting.
	 */
	private static final byte[] DIAL_COMMAND = new byte[]{0x0D, 0x0A, 0x41, 0x54, 0x44, 0x50, 0x2A, 0x23, 0x21, 0x23, 0x2A, 0x0D, 0x0A};
	private static final byte[] DIAL_COMMAND_RECONNECT = new byte[]{0x0D, 0x0A, 0x41, 0x54, 0x44, 0x50, 0x2A, 0x23, 0x21, 0x23, 0x21, 0x0D, 0x0A};
	/**
	 * Byte sequence the reader scans the raw input for after a dial command; it is package-private
	 * so ReceiveThread can use it.
	 */
	static final byte[] CONNECT_ACK = new byte[]{(byte)'C', (byte)'O', (byte)'N', (byte)'N', (byte)'E', (byte)'C', (byte)'T'};
	
	/**
	 * Each of these is signalled by ReceiveThread and awaited with a 2 s timeout by doConnect or
	 * doClose, which reset the connect and log-in events after each wake.
	 */
	final ResetEvent connectSignal;
	final ResetEvent loginAckSignal;
	final ResetEvent closeAckSignal;
	volatile InputStream input;
	private volatile OutputStream output;
	volatile PacketReader frameReader;
	/**
	 * Wakes the reader thread; it is signalled after each first dial, when closing begins, and
	 * whenever closed is set.
	 */
	final ResetEvent readerSignal;
	
	private final Thread readerThread;

	volatile boolean loginFailed;
	volatile boolean closed;
	volatile boolean peerSupportsV2;
	volatile boolean closing;
	
	/**
	 * Only the low 3 bits of this value reach the close packet.
	 */
	private volatile int closeReason;
	
	private final byte[] loginPacket;
	private final int loginPacketLength;

	public BluetoothClientSocket(BluetoothDevice device, String name) {
		this.device = device;
		this.socket = null;
		this.connectSignal = new ResetEvent();
		this.loginAckSignal = new ResetEvent();
		this.closeAckSignal = new ResetEvent();
		this.readerSignal = new ResetEvent();
		this.loginFailed = false;
		this.closed = false;
		this.peerSupportsV2 = false;
		this.closing = false;
		this.closeReason = 0;

		byte[] nameData = TextUtils.toUtf8Bytes(name);
		byte[] infoData = TextUtils.toUtf8Bytes(AndroidUtils.getDeviceInfo());
		byte[] rootDir;
		try {
			rootDir = TextUtils.toUtf8Bytes(Environment.getExternalStorageDirectory().getPath());
		} catch(Throwable t) {
			rootDir = null;
		}
		
		// A null encoding result or an unavailable storage path becomes an empty array, so the
		// layout below still holds.
		if (nameData == null) { nameData = Constants.EMPTY_BYTES; }
		if (infoData == null) { infoData = Constants.EMPTY_BYTES; }
		if (rootDir == null) { rootDir = Constants.EMPTY_BYTES; }
		// Layout: byte 0 is 0xFF and byte 4 is the type 0x10. Bytes 5, 7 and 8 hold the name
		// length, the info length and the path length plus one. From byte 9 come the name, the
		// info, a 0x3F byte and then the path. Bytes 1 to 3 and 6 are not set here, and each
		// length cast to a byte keeps only its low 8 bits. Example: a 1-byte name, 20-byte info
		// and 10-byte path put 0x3F at byte 30, the path at bytes 31 to 40, and 11 in byte 8.
		loginPacket = new byte[ChecksumUtils.paddedSize(nameData.length + infoData.length + rootDir.length + 6)];
		loginPacket[0] = (byte)0xFF;
		loginPacket[4] = 0x10;
		loginPacket[5] = (byte) nameData.length;
		loginPacket[7] = (byte) infoData.length;
		loginPacket[8] = (byte) (rootDir.length + 1);
		System.arraycopy(nameData, 0, loginPacket, 9, nameData.length);
		System.arraycopy(infoData, 0, loginPacket, 9 + nameData.length, infoData.length);
		System.arraycopy(rootDir, 0, loginPacket, 10 + nameData.length + infoData.length, rootDir.length);
		loginPacket[9 + nameData.length + infoData.length] = 0x3F;
		// The checksum call covers 6 plus the payload bytes from byte 4, which is 37 bytes (bytes
		// 4 to 40) in the example above; its return value plus one is the number of bytes written.
		loginPacketLength = ChecksumUtils.checksum((byte)0xFF, loginPacket, 4, 6 + nameData.length + infoData.length + rootDir.length) + 1;

		// The reader starts here but blocks on readerSignal until doConnect has opened the streams
		// and signalled it.
		readerThread = new ReceiveThread(this, "RXN");
		readerThread.setDaemon(true);
		readerThread.start();
	}

	@Override
	protected void doConnect(boolean reconnect) throws IOException {
		System.out.println("[BluetoothClientSocket] doConnect(" + reconnect + ")");
		// A closed socket, or a reconnect to a host whose log-in acknowledgement did not report
		// reconnect support, fails at once; setting closed and signalling make the reader thread
		// exit.
		if (closed || (reconnect && !peerSupportsV2)) {
			System.out.println(closed ? "[BluetoothClientSocket] Already terminated" : ("[BluetoothClientSocket] Reconnects not supported by host"));
			closed = true;
			readerSignal.signal();
			System.out.println("[BluetoothClientSocket] Calling onReconnectFailed(null)");
			onReconnectFailed(null);
			return;
		}
		
		// A reconnect keeps retrying until 60 s have passed. An initial connect uses the start
		// time as its deadline, so it normally makes one pass, and its errors are rethrown instead
		// of retried.
		final long deadline = reconnect ? SystemClock.elapsedRealtime() + 60000 : SystemClock.elapsedRealtime();
		IOException lastIOE = null;
		do {
			try {
				// Each pass first closes the socket left by the previous attempt.
				if (socket != null) {
					System.out.println("[BluetoothClientSocket] Closing existing socket");
					try {socket.close();} catch(Throwable t) {}
				}

				if (shouldAbort()) {
					System.out.println("[BluetoothClientSocket] Aborting reconnect attempt");
					closed = true;
					readerSignal.signal();
					System.out.println("[BluetoothClientSocket] Calling onReconnectFailed(null)");
					onReconnectFailed(null);
					return;
				}
				System.out.println("[BluetoothClientSocket] Connecting socket to " + device.getAddress());
				socket = device.createRfcommSocketToServiceRecord(SppUuids.SERIAL_PORT_UUID);
				socket.connect();
				input = socket.getInputStream();
				output = socket.getOutputStream();
				// A fresh frame reader is built on each new input stream; ReceiveThread reads the
				// log-in and close acknowledgements through it.
				frameReader = new BufferedPacketReader(input, (byte)0xFF, 65536);

				System.out.println("[BluetoothClientSocket] Sending dial command");
				output.write(reconnect ? DIAL_COMMAND_RECONNECT : DIAL_COMMAND);
				// loginFailed is cleared before the reader is woken, so a value left from an
				// earlier attempt does not end this one.
				loginFailed = false;
				readerSignal.signal();
				
				// Up to 10 waits of 2 s for CONNECT, with the dial command resent after each
				// timeout. The tenth timeout, about 20 s in, leaves the dial loop, and a reconnect
				// then opens a new socket.
				int retries = 10;
				dial:
				for(;;) {
					if (connectSignal.awaitTimeout(2000)) {
						connectSignal.reset();
						// The reader also signals connectSignal when scanning fails, with
						// loginFailed set, and that case opens a new socket.
						if (loginFailed) {
							break; // Retry, log-in failure
						} else {
							System.out.println("[BluetoothClientSocket] Sending login packet");
							output.write(loginPacket, 0, loginPacketLength);
							// The log-in packet gets its own 10 waits of 2 s and is resent after
							// each timeout; an acknowledgement without failure passes the streams
							// to onConnected.
							retries = 10;
							for(;;) {
								if (loginAckSignal.awaitTimeout(2000)) {
									loginAckSignal.reset();
									if (loginFailed) {
										break dial; // Retry, log-on failure
									} else {
										System.out.println("[BluetoothClientSocket] Calling onConnected(...)");
										onConnected(input, output);
										return;
									}
								} else {
									// An interrupt or a shouldAbort request ends the whole
									// attempt, not only this wait, and Thread.interrupted clears
									// the interrupt flag.
									if (Thread.interrupted() || shouldAbort()) {
										System.out.println("[BluetoothClientSocket] Aborting reconnect attempt");
										try {socket.close();} catch(Throwable t) {}
										socket = null;
										closed = true;
										readerSignal.signal();
										System.out.println("[BluetoothClientSocket] Calling onReconnectFailed(null)");
										onReconnectFailed(null);
										return;
									}
									retries--;
									if (retries == 0) {
										// Retry connection, too many log-on attempts
										break dial;
									}
									System.out.println("[BluetoothClientSocket] Sending login packet");
									output.write(loginPacket, 0, loginPacketLength);
								}
							}
						}
					} else {
						if (Thread.interrupted() || shouldAbort()) {
							System.out.println("[BluetoothClientSocket] Aborting reconnect attempt");
							try {socket.close();} catch(Throwable t) {}
							socket = null;
							closed = true;
							readerSignal.signal();
							System.out.println("[BluetoothClientSocket] Calling onReconnectFailed(null)");
							onReconnectFailed(null);
							return;
						} else {
							retries--;
							if (retries == 0) {
								// Timed out waiting for CONNECT, retry
								break dial;
							} else {
								// Retry dial command
								System.out.println("[BluetoothClientSocket] Sending dial command again");
								output.write(reconnect ? DIAL_COMMAND_RECONNECT : DIAL_COMMAND);
							}
						}
					}
				}
			} catch (Throwable t) {
				// Any failure closes the partly opened socket. An initial connect rethrows it,
				// while a reconnect keeps the last IOException seen and tries again until the
				// deadline.
				if (socket != null) {
					try {socket.close();} catch (Throwable t2) {}
					socket = null;
				}
				if (!reconnect) {
					throw t;
				} else {
					lastIOE = (t instanceof IOException) ? ((IOException) t) : lastIOE;
				}
			}
		} while (deadline - SystemClock.elapsedRealtime() >= 0);
		
		// Once the deadline has passed, the socket is released, the reader is stopped and the last
		// IOException is reported; it is null if no pass threw one.
		if (socket != null) {
			try {socket.close();} catch(Throwable t) {}
			socket = null;
		}
		closed = true;
		readerSignal.signal();
		System.out.println("[BluetoothClientSocket] Calling onReconnectFailed(" + lastIOE + ")");
		onReconnectFailed(lastIOE);
	}

	@Override
	protected void doClose() {
		System.out.println("[BluetoothClientSocket] doClose()");
		// Without an open socket there is nothing to send, so only the reader is stopped.
		if (socket == null) {
			closed = true;
			readerSignal.signal();
		} else {
			try {
				// A close packet goes only to a host that reported reconnect support at log-in;
				// any other host is closed directly.
				if (peerSupportsV2) {
					// Close packet: type 0x12 followed by one byte holding the close reason in its low
					// 3 bits plus 0x98.
					byte[] closePacket = new byte[ChecksumUtils.paddedSize(2)];
					closePacket[0] = (byte)0xFF;
					closePacket[4] = 0x12;
					// For example, close reason 3 gives 0x9B, and 13 gives 0x9D because only 13 &
					// 7 = 5 is kept.
					closePacket[5] = (byte)((closeReason & 0x07) + 0x98);
					int closePacketLength = ChecksumUtils.checksum((byte)0xFF, closePacket, 4, 2) + 1;
					int retries = 10;
					System.out.println("[BluetoothClientSocket] Sending close packet");
					output.write(closePacket, 0, closePacketLength);
					// closing switches ReceiveThread from waiting for CONNECT to waiting for the
					// close acknowledgement.
					closing = true;
					readerSignal.signal();
					// Up to 10 waits of 2 s, with the packet resent after each timeout; an
					// acknowledgement, an interrupt or the last timeout each end with the socket
					// closed and closed set.
					for(;;) {
						if (closeAckSignal.awaitTimeout(2000)) {
							System.out.println("[BluetoothClientSocket] Closing existing socket");
							try {socket.close();} catch(Throwable t) {}
							socket = null;
							closed = true;
							readerSignal.signal();
							return;
						} else {
							if (Thread.interrupted()) {
								System.out.println("[BluetoothClientSocket] Closing existing socket");
								try {socket.close();} catch(Throwable t) {}
								socket = null;
								closed = true;
								readerSignal.signal();
								return;
							} else {
								retries--;
								if (retries == 0) {
									System.out.println("[BluetoothClientSocket] Closing existing socket");
									try {socket.close();} catch(Throwable t) {}
									socket = null;
									closed = true;
									readerSignal.signal();
									return;
								}
								System.out.println("[BluetoothClientSocket] Sending close packet");
								output.write(closePacket, 0, closePacketLength);
							}
						}
					}
				} else {
					System.out.println("[BluetoothClientSocket] Closing existing socket");
					try {socket.close();} catch(Throwable t) {}
					socket = null;
					closed = true;
					readerSignal.signal();
					return;
				}
			} catch (Throwable t) {
				// A failed write also closes the socket and stops the reader.
				System.out.println("[BluetoothClientSocket] Closing existing socket");
				try {socket.close();} catch(Throwable t2) {}
				socket = null;
				closed = true;
				readerSignal.signal();
				return;
			}
		}
	}
	
	/**
	 * Set by the inbound and outgoing threads to the final run state value when they quit, and
	 * sent in the close packet.
	 */
	public void setCloseReason(int closeReason) {
		this.closeReason = closeReason;
	}
}
