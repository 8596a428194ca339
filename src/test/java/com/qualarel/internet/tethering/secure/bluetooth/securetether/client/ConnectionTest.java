/*
 * Drives the VPN client end to end under Robolectric. Main's buttons start VPNService, Phone hands
 * the started intents to the service and waits on the app's threads, and HostMachine plays the
 * Bluetooth host that answers dials, logins, packets and close frames. connect() depends on
 * setUp's granted Bluetooth permissions and null prepare result. tearDown stops whatever is still
 * running, so the next test begins with no service, host or open interface. The version passed to
 * connect changes the host's behaviour: with 1 the host receives no close frames and a drop ends
 * the run, while with 2 close frames are sent and a drop is followed by a redial.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;

import app.util.AndroidUtils;
import bluetooth.SppUuids;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import standin.HostMachine;
import standin.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    static final byte[] PACKET = {0x45, 0, 0, 24, 0, 1, 0, 0, 64, 17, 0, 0, (byte) 192, (byte) 168, (byte) 234, 100, 10, 0, 0, 1, 1, 2, 3, 4};
    static final byte[] REPLY = {0x45, 0, 0, 22, 0, 2, 0, 0, 64, 17, 0, 0, 10, 0, 0, 1, (byte) 192, (byte) 168, (byte) 234, 100, 5, 6};

    Phone phone;
    HostMachine host;
    ShadowVpnBuilder.Tun tun;

    @Before
    public void setUp() {
        // A null prepare result means VPN permission is already granted, so Connect starts the
        // service at once instead of showing the system prompt.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** Connects from Main's Connect button to a host with this login acknowledgement version. */
    void connect(int version) throws Exception {
        BluetoothDevice device = MainTest.device(MainTest.HOST, "Host", true);
        // The service reads the saved host address when it connects, so this must be saved before
        // the click.
        MainTest.prefs().edit().putString("hostAddress", MainTest.HOST).commit();
        host = new HostMachine(device, version);
        phone = new Phone();
        // The click only queues the CONNECT intent. deliver() then runs it on the service, and the
        // test waits up to 10 s for the interface to be built before waiting for the toast.
        MainTest.start().findViewById(R.id.mConnectButton).performClick();
        phone.deliver();
        tun = ShadowVpnBuilder.next(10000);
        phone.await("the established toast", () -> ShadowToast.showedToast("SecureTether connection established"));
    }

    void disconnect() throws InterruptedException {
        MainTest.start().findViewById(R.id.mDisconnectButton).performClick();
        phone.deliver();
        phone.await("the service to stop", phone::stopped);
    }

    @After
    public void tearDown() throws IOException {
        // stopVpn only queues an intent, so deliver() is needed to make the service act on it
        // before the host and interface are closed.
        if (phone != null && !phone.stopped()) {
            VPNService.stopVpn(RuntimeEnvironment.getApplication());
            phone.deliver();
        }
        if (host != null) {
            host.stop();
        }
        if (tun != null) {
            tun.close();
        }
    }

    @Test
    public void connectDialsLogsInAndEstablishesTheInterface() throws Exception {
        MainTest.prefs().edit().putString("userName", "alice").commit();
        connect(2);
        Notification foreground = shadowOf(phone.service).getLastForegroundNotification();
        assertEquals("SecureTether client running", foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // connect() already waited for the established toast, yet the last foreground notification
        // still carries the establishing text.
        assertEquals("Establishing connection...", foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Exactly one dial, and it is "dial" rather than "redial", because no link was lost.
        assertEquals(Collections.singletonList("dial"), host.dials);
        assertEquals("alice", host.userName);
        assertEquals(AndroidUtils.getDeviceInfo(), host.deviceInfo);
        assertEquals(Environment.getExternalStorageDirectory().getPath(), host.storageRoot);
        assertTrue(tun != null);
    }

    @Test
    public void tunnelCarriesIpv4PacketsBothWaysAndCountsThem() throws Exception {
        connect(2);
        // With no saved user name, the host is sent "Default", the same word Main shows on its
        // button.
        assertEquals("Default", host.userName);
        tun.write(PACKET);
        assertArrayEquals(PACKET, host.packets.poll(10, TimeUnit.SECONDS));

        // Bytes 2 and 3 are set to 1 and 44, which read big-endian give 256 + 44 = 300, the length
        // of the zero-padded copy.
        byte[] second = Arrays.copyOf(REPLY, 300);
        second[2] = 1;
        second[3] = 44;
        // These 8 bytes never reach the interface: the next two reads return REPLY and second, and
        // the received count of 322 is 22 + 300 without them.
        host.send(new byte[]{0x60, 0, 0, 0, 0, 0, 17, 64});
        host.send(REPLY);
        host.send(second);
        assertArrayEquals(REPLY, tun.read(10000));
        assertArrayEquals(second, tun.read(10000));
        // Sent is 24 because it is PACKET's length, the only packet written to the interface.
        phone.await("the byte counts", () -> "Sent: 24B, Received: 322B".equals(phone.statusText()));
    }

    @Test
    public void disconnectClosesTheLinkWithTheHostsAckAndStopsTheService() throws Exception {
        connect(2);
        long start = System.currentTimeMillis();
        disconnect();
        // Without the host's close acknowledgement the app waits 20 seconds before it closes.
        assertTrue(System.currentTimeMillis() - start < 10000);
        // A non-zero count shows the app sent close frames, and the elapsed-time check above shows
        // the host's acknowledgement ended the wait early.
        assertTrue(host.closeFrames > 0);
        assertFalse(host.socket().isConnected());
    }

    /** What the service returns for this intent, which tells whether the system restarts it after a kill. */
    int returnFor(Intent intent) {
        // Calls onStartCommand directly rather than through Phone.deliver(), so its return value
        // can be read.
        return phone.service.onStartCommand(intent, 0, 100);
    }

    @Test
    public void theServiceIsRestartedAfterAKillOnlyWhileConnected() throws Exception {
        connect(2);
        // This queues a disconnect for run 0 without delivering it. While connected, that stale
        // intent and an unrelated one both get START_STICKY back, so neither ends the current run.
        // After disconnect(), both get START_NOT_STICKY.
        VPNService.stopVpnForRun(RuntimeEnvironment.getApplication(), 0);
        Intent staleDisconnect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Service.START_STICKY, returnFor(new Intent("other")));
        assertEquals(Service.START_STICKY, returnFor(staleDisconnect));
        disconnect();
        assertEquals(Service.START_NOT_STICKY, returnFor(new Intent("other")));
        assertEquals(Service.START_NOT_STICKY, returnFor(staleDisconnect));
    }

    @Test
    public void disconnectFromAHostWithoutReconnectsJustClosesTheLink() throws Exception {
        connect(1);
        disconnect();
        assertEquals(0, host.closeFrames);
        assertFalse(host.socket().isConnected());
    }

    @Test
    public void connectErrorsShowAToastAndStopTheService() throws Exception {
        // Each pass goes one step further: pass 0 has no saved host, pass 1 saves a host that is
        // not bonded, and pass 2 has a bonded host whose socket connect fails.
        String[] expected = {"No host device selected!", "Host device not paired!", "Failed to connect to host device!"};
        for (int i = 0; i < expected.length; i++) {
            MainTest.device(MainTest.HOST, "Host", i != 1);
            if (i > 0) {
                MainTest.prefs().edit().putString("hostAddress", MainTest.HOST).commit();
            }
            // Each pass resets the shadow devices and sets a refused-connect exception on an
            // RFCOMM socket for the host. Only the third pass gets as far as connecting, so only
            // its toast reports a connect failure.
            ShadowBluetoothDevice.reset();
            BluetoothSocket socket = MainTest.device(MainTest.HOST, "Host", i != 1).createRfcommSocketToServiceRecord(SppUuids.SERIAL_PORT_UUID);
            ((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("refused"));
            socket.close();
            // Each pass uses a new Phone, so every attempt gets a fresh service and start ids
            // beginning at 1.
            phone = new Phone();
            VPNService.startVpn(RuntimeEnvironment.getApplication());
            phone.deliver();
            assertEquals(expected[i], ShadowToast.getTextOfLatestToast());
            assertTrue(expected[i], phone.stopped());
        }
    }

    @Test
    public void aDroppedLinkReconnectsAndTrafficGoesOn() throws Exception {
        connect(2);
        // With dials unanswered, the app stays in its reconnecting state long enough for icon
        // level 4 to be seen before dials are answered again.
        host.answerDials = false;
        host.drop();
        phone.await("the reconnecting icon", () -> phone.status() != null && phone.status().iconLevel == 4);
        host.answerDials = true;
        phone.await("the second login", () -> host.logins == 2);
        // The dial after the loss is a "redial", which tells the host this is a reconnect.
        assertEquals(Arrays.asList("dial", "redial"), host.dials);

        // Traffic after the reconnect uses a 200-byte zero-padded copy, so a payload larger than
        // before also crosses the new link.
        byte[] large = Arrays.copyOf(PACKET, 200);
        tun.write(large);
        assertArrayEquals(large, host.packets.poll(10, TimeUnit.SECONDS));
        host.send(REPLY);
        assertArrayEquals(REPLY, tun.read(10000));
        phone.await("the sent icon", () -> phone.status().iconLevel == 2);
        // next(0) returning null shows the reconnect built no second interface; the existing one
        // keeps carrying packets.
        assertEquals(null, ShadowVpnBuilder.next(0));
        assertFalse(phone.stopped());
    }

    @Test
    public void aDroppedLinkToAHostWithoutReconnectsEndsTheRun() throws Exception {
        connect(1);
        host.drop();
        // With version 1, the drop ends the run with no redial, as the single entry in dials
        // confirms.
        phone.await("the service to stop", phone::stopped);
        assertEquals(Collections.singletonList("dial"), host.dials);
    }

    @Test
    public void aRevokedVpnEndsTheRunAndClosesTheLink() throws Exception {
        connect(2);
        // Clicking Connect while already connected queues a CONNECT intent, which is held here
        // without delivering it.
        MainTest.start().findViewById(R.id.mConnectButton).performClick();
        Intent connectAgain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // onRevoke ends the run synchronously: the service is stopped and the close frames are
        // sent before it returns.
        phone.service.onRevoke();
        assertTrue(phone.stopped());
        assertTrue(host.closeFrames > 0);
        assertFalse(host.socket().isConnected());

        // The user connects again before the ended run's own disconnect intent arrives.
        host.drop();
        // The held CONNECT goes to the same service controller, so the ended run's later intents
        // cannot undo this new run.
        phone.controller.withIntent(connectAgain).startCommand(0, 100);
        phone.await("the login after the revoke", () -> host.logins == 2);
        // The old interface is closed, and the new run's interface is kept so tearDown closes that
        // one.
        tun.close();
        tun = ShadowVpnBuilder.next(10000);
    }
}
