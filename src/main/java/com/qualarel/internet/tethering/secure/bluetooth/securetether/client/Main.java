/*
 * Builds the main screen from saved preferences, keeping a stored host address only while it maps
 * to a bonded, named device, then labels the device and user buttons and wires all five buttons to
 * listeners. A matching activity result that comes back OK starts the VPN service.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;

import bluetooth.BluetoothUtils;

public class Main extends Activity
{
    String hostAddress = null;
    String deviceName = null;
    String userName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.main);

	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

	// This local shadows the field; it is checked here and copied to the field afterwards.
	String hostAddress = sp.getString("hostAddress", null);
	if (hostAddress != null) {
	    try {
		BluetoothDevice d = BluetoothUtils.getAdapter().getRemoteDevice(hostAddress);
		if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
		    deviceName = d.getName();
		} else deviceName = null;
		// A bonded device with no readable name is treated like an unbonded one and drops the
		// stored address.
		if (deviceName == null) hostAddress = null;
	    }
	    catch (Throwable e) {
		// Any failure, such as an address getRemoteDevice rejects or a null adapter, also drops
		// the stored address.
		hostAddress = null;
	    }
	}

	this.hostAddress = hostAddress;

	userName = sp.getString("userName", null);

	Button btn = (Button) findViewById(R.id.mBluetoothButton);
	btn.setOnClickListener(new OpenBluetoothSettingsListener(this));

	btn = (Button) findViewById(R.id.mSelectDeviceButton);
	btn.setText(deviceName != null ? "Select device to connect to:\n" + deviceName : "Select device to connect to:\n(Tap to select)");
	btn.setOnClickListener(new DeviceChooserListener(this, btn, sp));

	btn = (Button) findViewById(R.id.mSelectUserButton);
	btn.setText(userName != null ? "Select user name to use:\n" + userName : "Select user name to use:\nDefault (Tap to change)");
	btn.setOnClickListener(new UserNameClickListener(this, btn, sp));

	btn = (Button) findViewById(R.id.mConnectButton);
	btn.setOnClickListener(new VpnStartListener(this));

	btn = (Button) findViewById(R.id.mDisconnectButton);
	btn.setOnClickListener(new VpnStopListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	// Other request codes go to the superclass; a matching code with a non-OK result does nothing.
	if (requestCode == 987368276) {
	    if (resultCode == RESULT_OK) {
		VPNService.startVpn(this);
	    }
	} else super.onActivityResult(requestCode, resultCode, data);
    }
}
