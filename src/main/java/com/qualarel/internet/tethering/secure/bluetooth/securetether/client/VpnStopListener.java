/*
 * Stops the VPN through VPNService.stopVpn when the stop button is tapped, passing the activity.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import android.view.View;

class VpnStopListener implements View.OnClickListener {
    final Main activity;

    VpnStopListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        VPNService.stopVpn(activity);
    }
}
