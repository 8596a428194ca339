/*
 * Starts the VPN when the start button is tapped, asking the user for VPN permission first if
 * needed.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.view.View;

class VpnStartListener implements View.OnClickListener {
    final Main activity;

    VpnStartListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // prepare returns an intent only while consent is still needed. Both branches use the same
        // request code, so onActivityResult handles them the same way.
        Intent vpnPrepareIntent = VpnService.prepare(activity);
        if (vpnPrepareIntent != null) {
            activity.startActivityForResult(vpnPrepareIntent, 987368276);
        } else {
            // VPN permission already granted, report success directly
            activity.onActivityResult(987368276, Activity.RESULT_OK, null);
        }
    }
}
