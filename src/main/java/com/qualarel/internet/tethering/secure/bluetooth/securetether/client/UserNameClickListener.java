/*
 * Opens a dialog with a one-line text field for the user name when its button is tapped.
 * UserNameConfirmListener reads the same field on OK to update the activity, the button label and
 * the stored preference, while Cancel changes nothing.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

class UserNameClickListener implements View.OnClickListener {
    final Main activity;
    private final Button button;
    private final SharedPreferences preferences;

    UserNameClickListener(Main activity, Button button, SharedPreferences preferences) {
        this.activity = activity;
        this.button = button;
        this.preferences = preferences;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Enter the user name to use");

        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // A null name means the default is in use, so the field starts empty. Otherwise the field
        // is prefilled with the cursor placed after the last character.
        if (activity.userName != null) {
            input.setText(activity.userName);
            input.setSelection(activity.userName.length());
        }

        builder.setView(input);

        builder.setPositiveButton("OK", new UserNameConfirmListener(this, input, button, preferences));
        builder.setNegativeButton("Cancel", null);

        builder.create().show();
    }
}
