/*
 * Opens the system Bluetooth settings screen from the given activity when the view it listens to
 * is clicked.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class OpenBluetoothSettingsListener implements View.OnClickListener {
	final Main mainActivity;
	OpenBluetoothSettingsListener(Main a) {mainActivity = a;}
	
	@Override
	public void onClick(View v) {
		mainActivity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
	}
}
