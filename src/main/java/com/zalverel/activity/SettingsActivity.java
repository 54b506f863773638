/*
 * Binds the settings screen to MySharedPreferences. The push switch is saved the moment it
 * changes. Name and email are loaded once in onCreate and written back, trimmed, in onPause.
 * Turning push on also asks Device to register, and register checks the stored flag, so the flag
 * has to be saved first.
 */
package com.zalverel.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ml.ButlerMO.R;
import com.zalverel.object.User;
import com.zalverel.push.Device;
import com.zalverel.tools.MySharedPreferences;

/**
 * The reader's own settings: push notifications, and the name and email that sign comments.
 */
public class SettingsActivity extends BaseFragmentActivity {

    private MySharedPreferences mPreferences;
    private EditText mName;
    private EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();
        setTitle(R.string.action_settings);

        mPreferences = new MySharedPreferences(this);
        CompoundButton push = (CompoundButton) findViewById(R.id.settings_push);
        // The checked state is set before the listener is attached, so loading the saved value
        // neither saves it again nor starts a registration.
        push.setChecked(mPreferences.getPreferencesPush());
        push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This is stored before register runs, because Device.register returns at once
                // while the stored push flag is off.
                mPreferences.setPreferencesPush(isChecked);
                if (isChecked) {
                    Device.getInstance().register();
                }
            }
        });
        User user = mPreferences.getUserPreferences();
        mName = (EditText) findViewById(R.id.settings_name);
        mEmail = (EditText) findViewById(R.id.settings_email);
        mName.setText(user.getName());
        mEmail.setText(user.getEmail());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This runs on every pause, so edits are kept however the screen is left. Spaces around
        // the name and email are trimmed off.
        mPreferences.setPreferencesProfile(new User(mName.getText().toString().trim(), mEmail.getText().toString().trim()));
    }
}
