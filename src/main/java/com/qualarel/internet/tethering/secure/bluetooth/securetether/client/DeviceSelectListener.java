/*
 * Records each tap in the device dialog on the activity, keeping hostAddress and deviceName in
 * step with the chosen row so that DeviceConfirmListener can save them.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import android.app.AlertDialog;
import android.content.DialogInterface;

import holder.ObjectHolder;

class DeviceSelectListener implements DialogInterface.OnClickListener {
    final DeviceChooserListener owner;
    private final ObjectHolder dialogHolder;
    private final String[] addresses;
    private final String[] names;

    DeviceSelectListener(
            DeviceChooserListener owner, ObjectHolder dialogHolder, String[] addresses, String[] names
    ) {
        this.owner = owner;
        this.dialogHolder = dialogHolder;
        this.addresses = addresses;
        this.names = names;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((AlertDialog) dialogHolder.value).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(which >= 0);
        // The arrays are indexed like the dialog rows. An index below zero or past the end clears
        // both fields rather than keeping a stale pair, and OK was already disabled above for
        // negative indexes.
        if (which >= 0 && which < addresses.length) {
            owner.activity.hostAddress = addresses[which];
            owner.activity.deviceName = names[which];
        } else {
            owner.activity.hostAddress = null;
            owner.activity.deviceName = null;
        }
    }
}
