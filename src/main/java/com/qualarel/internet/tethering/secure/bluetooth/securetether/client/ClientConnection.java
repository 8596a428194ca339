package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import android.bluetooth.BluetoothDevice;

/**
 * A socket that passes its activate and deactivate callbacks to the status thread's active flag.
 */
class ClientConnection extends BluetoothClientSocket {
    final VPNService service;
    private final StatusThread monitor;

    ClientConnection(VPNService service, BluetoothDevice device, String userName, StatusThread monitor) {
        super(device, userName);
        this.service = service;
        this.monitor = monitor;
    }

    @Override
    protected void deactivate() {
        // Clearing the flag lets the status thread show the received and sent bits again.
        monitor.active = false;
    }

    @Override
    protected void activate() {
        monitor.active = true;
    }
}
