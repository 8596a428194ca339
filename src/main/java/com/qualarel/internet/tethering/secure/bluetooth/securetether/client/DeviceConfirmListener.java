/*
 * Handles OK in the device dialog by relabelling the device button from the name
 * DeviceSelectListener stored on the activity, then saving the chosen address.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;

class DeviceConfirmListener implements DialogInterface.OnClickListener {
    final DeviceChooserListener owner;
    private final Button button;
    private final SharedPreferences preferences;

    DeviceConfirmListener(DeviceChooserListener owner, Button button, SharedPreferences preferences) {
        this.owner = owner;
        this.button = button;
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        button.setText(
                owner.activity.deviceName == null
                        ? "Select device to connect to:\n(Tap to select)"
                        : "Select device to connect to:\n" + owner.activity.deviceName
        );

        SharedPreferences.Editor editor = preferences.edit();

        // The saved address is matched against device addresses the next time the dialog opens to
        // preselect a row. commit() writes synchronously before the dialog closes.
        editor.putString("hostAddress", owner.activity.hostAddress);

        editor.commit();

        dialog.dismiss();
    }
}
