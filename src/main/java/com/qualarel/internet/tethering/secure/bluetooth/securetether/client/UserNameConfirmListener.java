/*
 * Applies the typed user name on OK by normalising it, relabelling the button and storing it in
 * preferences, then closes the dialog.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

class UserNameConfirmListener implements DialogInterface.OnClickListener {
    final UserNameClickListener owner;
    private final EditText input;
    private final Button button;
    private final SharedPreferences preferences;

    UserNameConfirmListener(UserNameClickListener owner, EditText input, Button button, SharedPreferences preferences) {
        this.owner = owner;
        this.input = input;
        this.button = button;
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.userName = input.getText().toString();
        // An empty entry becomes null, which the label shows as Default. For example, clearing the
        // field and pressing OK reverts to the default name.
        if (owner.activity.userName != null && owner.activity.userName.length() == 0) {
            owner.activity.userName = null;
        }

        button.setText(
                owner.activity.userName == null
                        ? "Select user name to use:\nDefault (Tap to change)"
                        : "Select user name to use:\n" + owner.activity.userName
        );

        SharedPreferences.Editor editor = preferences.edit();

        // When the name is null, this clears the saved userName entry instead of storing an empty
        // string. commit() writes it synchronously.
        editor.putString("userName", owner.activity.userName);

        editor.commit();

        dialog.dismiss();
    }
}
