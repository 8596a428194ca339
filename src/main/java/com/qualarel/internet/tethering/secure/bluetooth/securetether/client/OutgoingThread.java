/*
 * Sets up a VPN interface with a fixed /24 client address, a DNS server and a default IPv4 route
 * (plus IPv6 when possible), then reads outgoing packets from it and hands each one to a
 * PacketCipher built on the Bluetooth connection's output stream. The write side of the same
 * descriptor is published through the shared output holder. A shared shutdown holder coordinates
 * the threads: any non-null value stops the loop, failures store code 3 or 4, and on exit the
 * holder is set to -1. Forwarded byte counts go to the StatusThread's sent counter.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import android.annotation.TargetApi;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import crypto.PacketCipher;
import app.util.AndroidUtils;
import app.util2.ThreadSleeper;
import holder.VolatileHolder;
import sync.ValueSlot;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.UnknownHostException;

public class OutgoingThread extends Thread
{
	private final static byte[] GATEWAY_ADDRESS = new byte[]{(byte)192, (byte)168, (byte)234, 1};
	private final static byte[] CLIENT_ADDRESS = new byte[]{(byte)192, (byte)168, (byte)234, 100};
	private static final byte[] IPV4_ANY = new byte[4];
	private static final byte[] IPV6_ANY = new byte[16];

	private final VPNService service;
	private final StatusThread monitor;
	private final BluetoothClientSocket connection;
	private final PacketCipher packetCipher;

	private final VolatileHolder<Integer> shutdownRequestedHolder;
	private final VolatileHolder<FileOutputStream> outputStream;
	private final ValueSlot<Boolean> establishedCallback;

	public OutgoingThread(VPNService service, StatusThread monitor, VolatileHolder<Integer> shutdownRequestedHolder, BluetoothClientSocket connection, VolatileHolder<FileOutputStream> outputStream, ValueSlot<Boolean> establishedCallback)
	{
		super("OUT");
		this.setDaemon(true);
		this.service = service;
		this.monitor = monitor;
		this.connection = connection;
		this.packetCipher = new PacketCipher(connection.getOutputStream(), (byte)-1);
		this.outputStream = outputStream;
		this.establishedCallback = establishedCallback;
		this.shutdownRequestedHolder = shutdownRequestedHolder;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void run()
	{
		ParcelFileDescriptor vpnInterface = null;
		InputStream inputStream = null;

		try
		{
			VpnService.Builder builder = this.service.new Builder();

			try
			{
				builder.addAddress(Inet4Address.getByAddress(CLIENT_ADDRESS), 24);
				builder.addDnsServer(Inet4Address.getByAddress(GATEWAY_ADDRESS));
				builder.addRoute(Inet4Address.getByAddress(IPV4_ANY), 0);

				try
				{
					// The IPv6 route is optional; a failure to add it is ignored.
					builder.addRoute(Inet6Address.getByAddress(IPV6_ANY), 0);
				}
				catch (Throwable t)
				{}

				builder.setSession("SecureTether");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					builder.setBlocking(true);

				vpnInterface = builder.establish();
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
			}

			// A null interface comes either from an UnknownHostException above or from establish
			// itself; the callback is told false so a waiter is not left blocked, and code 4 marks
			// the failure.
			if (vpnInterface == null)
			{
				System.err.println("Failed to establish VPN!");
				this.establishedCallback.put(false);
				this.shutdownRequestedHolder.value = 4;
				return;
			}

			FileDescriptor fd = vpnInterface.getFileDescriptor();
			inputStream = new FileInputStream(fd);
			this.outputStream.value = new FileOutputStream(fd);

			this.establishedCallback.put(true);
			this.monitor.connected.value = true;

			// Reads land at offset 4, leaving the first four buffer bytes ahead of the payload,
			// and encrypt is given the same offset and length.
			byte[] packet = new byte[PacketCipher.bufferSize(65536)];

			AndroidUtils.showToast(this.service, "SecureTether connection established", Toast.LENGTH_SHORT);

			while (true)
			{
				// Shutdown is checked once per read, so in blocking mode a request is only noticed
				// after the next packet arrives or the read fails.
				if (this.shutdownRequestedHolder.value != null)
					break;

				int n;

				try
				{
					n = inputStream.read(packet, 4, 65536);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					this.shutdownRequestedHolder.value = 3;
					break;
				}

				// Without blocking mode a read can return 0, and the 100 ms sleep keeps the loop
				// from spinning.
				if (n > 0)
				{
					System.out.println("[OutgoingThread] Forwarding " + n + " bytes");

					try
					{
						this.monitor.sentCounter.add(n);
						this.packetCipher.encrypt(packet, 4, n);
					}
					catch(IOException e)
					{
						e.printStackTrace();
						// An encryption or write failure leaves no shutdown code, so no close
						// reason is set below.
						break;
					}
				}
				else if (n < 0)
				{
					break;
				}
				else // nothing was read.
				{
					ThreadSleeper.sleep(100);
				}
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				AndroidUtils.showToast(this.service, "SecureTether connection closed", Toast.LENGTH_LONG);

				if (inputStream != null)
				{
					try { inputStream.close(); } catch (IOException e) {}
				}

				if (vpnInterface != null)
				{
					try { vpnInterface.close(); } catch (IOException e) {}
				}

				// Only non-negative codes become the close reason; for example, code 3 after a
				// read error is passed on, while -1 is not.
				if ((this.shutdownRequestedHolder.value != null) && (this.shutdownRequestedHolder.value >= 0))
					this.connection.setCloseReason(this.shutdownRequestedHolder.value);

				// The -1 is non-null, so the StatusThread also sees it and asks the service to
				// stop the VPN.
				this.shutdownRequestedHolder.value = -1;
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}

			// The connection is closed outside the inner try, so it still runs if the toast or the
			// stream closing throws.
			try { this.connection.close(); } catch (Throwable e) {}
		}
	}
}
