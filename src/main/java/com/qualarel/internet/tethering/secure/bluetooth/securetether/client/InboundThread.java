/*
 * Forwards frames received from the host over the Bluetooth link into a file output stream, once
 * the shared result slot reports success within 30 s. It shares runState with the other threads of
 * the run, and any non-null value stops its loop. On exit a non-negative final state becomes the
 * link's close reason, the state is set to -1 and the link is closed.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import app.bytes.ByteSlice2;
import holder.VolatileHolder;
import packet.BufferedPacketReader;
import packet.PacketReader;
import sync.ValueSlot;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class InboundThread extends Thread {
	private final VolatileHolder<Integer> runState;
	private final StatusThread monitor;
	private final BluetoothClientSocket link;
	private final PacketReader frameReader;
	private final VolatileHolder<FileOutputStream> outputHolder;
	private final ValueSlot<Boolean> result;
	
	public InboundThread(StatusThread monitor, VolatileHolder<Integer> runState, BluetoothClientSocket link, VolatileHolder<FileOutputStream> outputHolder, ValueSlot<Boolean> result) {
		super("IN");
		setDaemon(true);
		this.monitor = monitor;
		this.link = link;
		this.frameReader = new BufferedPacketReader(link.getInputStream(), (byte)0xFF, 65536);
		this.outputHolder = outputHolder;
		this.result = result;
		this.runState = runState;
	}
	
	public void run() {
		try {
			// Any result other than Boolean.TRUE records state 4 and quits; the finally block
			// still closes the link.
			Object o = result.take(30000);
			if (o != Boolean.TRUE) {
				runState.value = 4;
				return;
			}
			OutputStream out = outputHolder.value;
			for(;;) {
				if (runState.value != null) {
					break;
				}
				ByteSlice2 slice = frameReader.read();
				// A null frame ends the stream, and empty frames are skipped.
				if (slice == null) {
					break;
				} else if (slice.length > 0) {
					System.out.println("[IncomingThread] Forwarding " + slice.length + " bytes");
					// Only frames whose first byte has high nibble 4 are counted and written: a
					// first byte of 0x45 passes, 0x60 is dropped.
					if ((slice.data[slice.offset] & 0xF0) == 0x40) {
						monitor.receivedCounter.add(slice.length);
						try {
							out.write(slice.data, slice.offset, slice.length);
						} catch(Throwable writeError) {
							// A write failure records state 3, and any other throwable records 0.
							runState.value = 3;
							break;
						}
					}
				}
			}
		} catch(Throwable t) {
			runState.value = 0;
			t.printStackTrace();
		} finally {
			System.out.println("[IncomingThread] Quitting");
			// A non-negative final state is passed to the link as its close reason before the link is
			// closed.
			if (runState.value != null && runState.value >= 0) {
				link.setCloseReason(runState.value);
			}
			runState.value = -1;
			try {
				link.close();
			} catch(Throwable t) {}
		}
	}
}
