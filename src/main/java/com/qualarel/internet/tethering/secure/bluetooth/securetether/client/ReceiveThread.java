/*
 * Reader side of the BluetoothClientSocket handshake. Each time readerSignal wakes it, it scans
 * for CONNECT and then reads the log-in acknowledgement; while closing, it reads the close
 * acknowledgement instead. It reports back through the socket's flags and reset events. It exits
 * when closed is set, when the scan stops because the link closed, or after the close
 * acknowledgement.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import app.bytes.ByteSlice2;
import stream.search.SequenceScanner;

class ReceiveThread extends Thread {
	final BluetoothClientSocket link;

	ReceiveThread(BluetoothClientSocket link, String name) {
		super(name);
		this.link = link;
	}

	@Override
	public void run() {
		while (link.readerSignal.await()) {
			if (link.closed) {
				break;
			}
			// The closed check comes before the reset, so a wake meant as a stop is not cleared.
			link.readerSignal.reset();
			if (!link.closing) {
				try {
					boolean found;
					do {
						// Scanning repeats until CONNECT is found or the socket is closed. An
						// error sets loginFailed, and connectSignal is still signalled so
						// doConnect stops waiting.
						found = SequenceScanner.findSequence(link.input, BluetoothClientSocket.CONNECT_ACK);
					} while (!found && !link.closed);
					if (!found) {
						return;
					}
					System.out.println("[BluetoothClientSocket] Received CONNECT"); 
				} catch (Throwable t) {
					System.out.println("[BluetoothClientSocket] Error waiting for CONNECT");
					link.loginFailed = true;
				}
				link.connectSignal.signal();
				if (link.loginFailed) {
					continue;
				}
				
				try {
					ByteSlice2 ack = link.frameReader.read();
					// Frames shorter than 2 bytes or not starting with 0x11 are skipped; a second
					// byte of 0x02 marks reconnect support.
					while (ack != null && (ack.length <= 1 || ack.data[ack.offset] != 0x11)) {
						ack = link.frameReader.read();
					}
					if (ack == null) {
						System.out.println("[BluetoothClientSocket] Error waiting for log-in acknowledgement");
						link.loginFailed = true;
					} else {
						link.peerSupportsV2 = ack.data[ack.offset + 1] == 0x02;
						System.out.println("[BluetoothClientSocket] Received log-in acknowledgement (reconnects " + (link.peerSupportsV2 ? "supported)" : "not supported)"));
					}
				} catch(Throwable t) {
					link.loginFailed = true;
				}
				link.loginAckSignal.signal();
			} else {
				try {
					ByteSlice2 ack = link.frameReader.read();
					// Only a frame starting 0x11 0x03 counts as the close acknowledgement, and
					// failures still signal so doClose does not wait through its retries.
					while (ack != null && (ack.length <= 1 || ack.data[ack.offset] != 0x11 || ack.data[ack.offset + 1] != 0x03)) {
						ack = link.frameReader.read();
					}
					if (ack == null) {
						System.out.println("[BluetoothClientSocket] Error waiting for close acknowledgement");
						link.loginFailed = true;
					} else {
						System.out.println("[BluetoothClientSocket] Received close acknowledgement");
					}
				} catch(Throwable t) {
					link.loginFailed = true;
				}
				link.closeAckSignal.signal();
				break;
			}
		}
	}
}
