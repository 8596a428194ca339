/*
 * Tests the Main activity: button labels built from the saved host and user name, the host chooser
 * and user-name dialogs, the Bluetooth settings button, and the Connect and Disconnect intents,
 * including the VPN permission step. The static helpers here are also used by ConnectionTest to
 * set up devices, preferences and a started Main. Each check starts a new Main through start()
 * after changing preferences or shadow devices, because the labels read here come from a fresh
 * setup. Dialog button clicks post their work, so idle() runs the main looper before preferences
 * or labels are read.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The host's Bluetooth address, saved under hostAddress and passed to device() here and in
     * ConnectionTest.
     */
    static final String HOST = "00:11:22:33:44:55";

    /**
     * The app keeps hostAddress and userName in the default shared preferences, so tests write and
     * read them here.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Sets the name and bond state on the adapter's remote device for this address. It does not
     * add the device to the bonded set; tests that need that call setBondedDevices themselves.
     */
    static BluetoothDevice device(String address, String name, boolean bonded) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return d;
    }

    /**
     * setup() carries the activity through create, start and resume, so a new Main reads
     * preferences and devices as they are at this moment.
     */
    static Main start() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    static void idle() {
        // Runs work posted to the main looper, such as dialog click handlers, before the test
        // checks their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String label(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startLabelsTheButtonsFromTheSavedHostAndUser() {
        Main main = start();
        // With no saved host, the button asks the user to tap; with no saved user name, it shows
        // Default.
        assertEquals("Select device to connect to:\n(Tap to select)", label(main, R.id.mSelectDeviceButton));
        assertEquals("Select user name to use:\nDefault (Tap to change)", label(main, R.id.mSelectUserButton));
        assertEquals("Bluetooth settings", label(main, R.id.mBluetoothButton));
        assertEquals("Connect", label(main, R.id.mConnectButton));
        assertEquals("Disconnect", label(main, R.id.mDisconnectButton));

        device(HOST, "Host", true);
        prefs().edit().putString("hostAddress", HOST).putString("userName", "alice").commit();
        main = start();
        assertEquals("Select device to connect to:\nHost", label(main, R.id.mSelectDeviceButton));
        assertEquals("Select user name to use:\nalice", label(main, R.id.mSelectUserButton));
    }

    @Test
    public void savedHostIsShownOnlyWhenBondedAndNamed() {
        prefs().edit().putString("hostAddress", HOST).commit();
        device(HOST, "Host", false);
        // The saved host is ignored while it is not bonded, leaving hostAddress null.
        assertNull(start().hostAddress);
        // A bonded device with no name is treated as if no host were saved.
        device(HOST, null, true);
        assertEquals("Select device to connect to:\n(Tap to select)", label(start(), R.id.mSelectDeviceButton));
    }

    @Test
    public void bluetoothButtonOpensTheBluetoothSettings() {
        Main main = start();
        main.findViewById(R.id.mBluetoothButton).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void choosingTheHostSavesItAndRelabelsTheButton() {
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        bonded.add(device("00:00:00:00:00:03", "Zulu", true));
        bonded.add(device(HOST, "A very long host machine name", true));
        bonded.add(device("00:00:00:00:00:01", null, true));
        // The set's iteration order is not fixed, yet the items come out sorted by shown text: the
        // nameless device shows its address and sorts first, then the long name, then Zulu.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        prefs().edit().putString("hostAddress", "00:00:00:00:00:03").commit();
        Main main = start();

        main.findViewById(R.id.mSelectDeviceButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        assertEquals("00:00:00:00:00:01", items[0].toString());
        // Long names are cut after 17 characters, "A very long host " with its trailing space, and
        // "..." is added; the address goes on the second line.
        assertEquals("A very long host ...\n" + HOST, items[1].toString());
        assertEquals("Zulu\n00:00:00:00:00:03", items[2].toString());
        // The saved host, Zulu, is pre-checked at position 2, so OK is enabled from the start.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // Choosing item 1 and pressing OK saves HOST, and the button shows the shortened name.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(HOST, prefs().getString("hostAddress", null));
        assertEquals("Select device to connect to:\nA very long host ...", label(main, R.id.mSelectDeviceButton));
    }

    @Test
    public void hostChooserShowsNothingWithoutBondedDevicesAndNoOkWithoutSelection() {
        Main main = start();
        main.findViewById(R.id.mSelectDeviceButton).performClick();
        // With no bonded devices, tapping the button shows no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        bonded.add(device(HOST, "Host", true));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        main.findViewById(R.id.mSelectDeviceButton).performClick();
        // With one bonded device but no saved host, nothing is checked, so OK is disabled until a
        // choice is made.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void userNameDialogSavesClearsAndCancels() {
        prefs().edit().putString("userName", "alice").commit();
        Main main = start();
        main.findViewById(R.id.mSelectUserButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is an EditText pre-filled with the saved name.
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("alice", input.getText().toString());
        input.setText("bob");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("bob", prefs().getString("userName", null));
        assertEquals("Select user name to use:\nbob", label(main, R.id.mSelectUserButton));

        main.findViewById(R.id.mSelectUserButton).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("carol");
        // Cancel discards the typed "carol" and leaves "bob" saved.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("bob", prefs().getString("userName", null));

        main.findViewById(R.id.mSelectUserButton).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("");
        // Saving an empty name removes the key altogether, and the label falls back to Default.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(prefs().getString("userName", null));
        assertEquals("Select user name to use:\nDefault (Tap to change)", label(main, R.id.mSelectUserButton));
    }

    @Test
    public void connectStartsTheVpnWhenPermitted() {
        // A null prepare result means permission is held, so the click starts the service
        // directly.
        ShadowVpnService.setPrepareResult(null);
        Main main = start();
        main.findViewById(R.id.mConnectButton).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VPNService.class.getName(), started.getComponent().getClassName());
        // Only the action's ".CONNECT" suffix is checked, not its prefix.
        assertTrue(started.getAction().endsWith(".CONNECT"));
    }

    @Test
    public void connectAsksForTheVpnPermissionFirst() {
        Intent prompt = new Intent("prompt");
        // A non-null prepare result makes Main launch that intent for a result with this request
        // code, and no service is started yet.
        ShadowVpnService.setPrepareResult(prompt);
        Main main = start();
        main.findViewById(R.id.mConnectButton).performClick();
        assertEquals(987368276, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // A cancelled prompt starts nothing; only RESULT_OK goes on to start CONNECT.
        shadowOf(main).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf(main).receiveResult(prompt, Activity.RESULT_OK, null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction().endsWith(".CONNECT"));
    }

    @Test
    public void disconnectSendsTheDisconnectIntent() {
        Main main = start();
        // Disconnect sends its intent even when no connection is running.
        main.findViewById(R.id.mDisconnectButton).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VPNService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getAction().endsWith(".DISCONNECT"));
    }
}
