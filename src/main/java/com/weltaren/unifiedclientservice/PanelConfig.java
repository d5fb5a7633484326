/*
 * Lets the user view and edit the panel serial number. onCreate shows the cached serial, or an
 * undefined label when the cache holds the string "null". It wires the OK button and the keyboard
 * done action to checkSerialNumberFormat, and the Cancel button to an ACTION_CANCELLED broadcast.
 * checkSerialNumberFormat rejects an empty entry with a field error. Otherwise it stores the
 * upper-cased serial through RTUtils, broadcasts ACTION_FINISHED and closes the activity.
 */
package com.weltaren.unifiedclientservice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class PanelConfig extends AppCompatActivity {

    private EditText mTextEditSerial = null;
    private TextView mTextViewSerialLabel = null;


    /**
     * The local cancel holds true for an accepted, saved entry and false for an empty one, and
     * that value is what gets returned.
     */
    private boolean checkSerialNumberFormat()
    {
        String serial="";
        boolean cancel = false;
        View focusView = null;

        // Reset errors.
        mTextEditSerial.setError(null);

        // Upper-casing with Locale.ENGLISH keeps the result independent of the device language, so
        // "ab1i" becomes "AB1I" even under a Turkish locale, where "i" would otherwise map to a
        // dotted capital.
        serial = mTextEditSerial.getText().toString().toUpperCase(Locale.ENGLISH);

        // Check for a valid Serial number
        if (serial.length() == 0 )
        {
            cancel = false;
        }
        else
            cancel = true;

        if (!cancel)
        {
            mTextEditSerial.setError(getString(R.string.panel_config_activity_Err_invalid_SerialNo));
            focusView = mTextEditSerial;
        }

        if (!cancel) {
            // Reached only for an empty entry, where focusView was set just above, so it is not
            // null here.
            focusView.requestFocus();
        } else {
            // Save changes
            RTUtils.setPanelConfigSerialNumber(serial);

            // tell anyone who cares that this activity ended
            Intent finished = new Intent("com.weltaren.RTStatusChannel.ACTION_FINISHED");
            // Sent after the serial is saved and before finish(), so a receiver acting on it reads
            // the new value.
            sendBroadcast(finished);
            finish();
        }
        return cancel;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String titleText = getString(R.string.panel_config_activity_title) + " "+
                getString(R.string.panel_config_activity_title_version)+ " ";
        titleText += getAppVersionName();
        setTitle(titleText);

        setContentView(R.layout.activity_panel_config);


        mTextViewSerialLabel = findViewById(R.id.ip_address_label);
        String serialLabel = (String) getText(R.string.panel_config_activity_Current_SerialNo);
        String cachedSerialNumber = RTStoredPreferences.getCachedPanelSerialNumber();
        mTextEditSerial = findViewById(R.id.ip_address);
        // The cache reports an unset serial as the literal string "null", so the field starts
        // empty instead of showing that word.
        if ( cachedSerialNumber.equals("null"))
        {
            serialLabel += " "+getText(R.string.panel_serialNo_undefined);
            mTextEditSerial.setText("");
        }
        else
        {
            serialLabel += " "+cachedSerialNumber;
            mTextEditSerial.setText(cachedSerialNumber);
        }

        mTextViewSerialLabel.setText(serialLabel);

        mTextEditSerial.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is what a hardware Enter key reports, so Enter and the soft keyboard's
                // done action submit the same way.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    checkSerialNumberFormat();
                    return true;
                }
                return false;
            }
        });

        Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is saved on cancel; listeners learn of it through this broadcast rather
                // than ACTION_FINISHED.
                Intent cancelIntent = new Intent("com.weltaren.RTStatusChannel.ACTION_CANCELLED");
                sendBroadcast(cancelIntent);
                finish(); // kill this activity
            }
        });

        Button okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkSerialNumberFormat();
            }
        });
        mTextEditSerial.setError(null);
        mTextEditSerial.requestFocus();
    }


    private String getAppVersionName()
    {
        return BuildConfig.VERSION_NAME;

    }

}
