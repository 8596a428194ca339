/*
 * Builds and shows a single-choice dialog of the adapter's bonded Bluetooth devices when the
 * device button is tapped. The devices are sorted, and each row's address and shortened name go
 * into parallel arrays handed to DeviceSelectListener, which records the tapped row on the
 * activity. DeviceConfirmListener saves that choice when OK is pressed. The select listener gets
 * the dialog through a holder that is filled only after create().
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import bluetooth.BluetoothUtils;
import holder.ObjectHolder;
import app.util2.TextUtils;

class DeviceChooserListener implements View.OnClickListener {
    final Main activity;
    private final Button deviceButton;
    private final SharedPreferences preferences;

    DeviceChooserListener(Main activity, Button deviceButton, SharedPreferences preferences) {
        this.activity = activity;
        this.deviceButton = deviceButton;
        this.preferences = preferences;
    }

    @Override
    public void onClick(View v) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        // With a null or empty bonded set the tap does nothing and no dialog appears.
        if (devices == null || devices.isEmpty()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose the device to connect to");

        List<BluetoothDevice> devicesList = new ArrayList<BluetoothDevice>(devices);
        Collections.sort(devicesList, BluetoothUtils.DEVICE_COMPARATOR);
        String[] items = new String[devicesList.size()];
        String[] names = new String[devicesList.size()];
        String[] addresses = new String[devicesList.size()];

        // Stays -1 when no device matches the saved hostAddress, so no row is preselected and OK
        // starts disabled.
        int selected = -1;
        int index = 0;
        for (BluetoothDevice device : devicesList) {
            String address = device.getAddress();
            addresses[index] = address;
            if (address.equals(activity.hostAddress)) {
                selected = index;
            }

            String name = device.getName();
            // A device without a name is shown and recorded by its address alone.
            if (name == null) {
                names[index] = address;
                items[index] = address;
            } else {
                names[index] = TextUtils.abbreviate(name, 20);
                items[index] = names[index] + "\n" + address;
            }

            index++;
        }

        ObjectHolder dialogHolder = new ObjectHolder();
        builder.setSingleChoiceItems(
                items, selected,
                new DeviceSelectListener(this, dialogHolder, addresses, names)
        );
        builder.setPositiveButton("OK", new DeviceConfirmListener(this, deviceButton, preferences));
        builder.setNegativeButton("Cancel", null);

        // The select listener reads the dialog from this holder, so it must be set before show().
        // The dialog's buttons exist only once it is shown, which is why the OK state is set
        // afterwards.
        dialogHolder.value = builder.create();
        ((AlertDialog) dialogHolder.value).show();
        ((AlertDialog) dialogHolder.value).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(selected >= 0);
    }
}
