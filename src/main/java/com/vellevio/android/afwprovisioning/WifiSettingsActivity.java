/*
 * Edits Wi-Fi settings (SSID, security type and password), returns them to the calling activity as
 * Intent extras and also saves them through PrefsManager. onCreate loads the saved values into the
 * fields and then selects the matching spinner row. Its listener shows or hides the password field
 * and records the security type string. Every text edit and every spinner choice calls
 * updateSaveButton, which derives the Save button's enabled state from isFormValid. Back finishes
 * with RESULT_CANCELED and no data, and Save finishes with RESULT_OK.
 */
package com.vellevio.android.afwprovisioning;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

public class WifiSettingsActivity extends AppCompatActivity {

    private EditText ssidInput = null; // wlan name
    private EditText passwordInput = null; // wlan password
    private Button backButton = null;
    private Button saveButton = null;
    private Spinner securitySpinner = null;
    private CheckBox showPasswordCheckBox = null;

    /**
     * These start empty. onCreate overwrites them from preferences, and securityType becomes null
     * there when nothing was saved.
     */
    private String ssid = ""; // wlan name
    private String password = ""; // wlan password
    private String securityType = "";

    private TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // A password edit recomputes the whole form, so an SSID and a type stay required.
            updateSaveButton();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private TextWatcher ssidWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Any SSID edit recomputes the whole form.
            updateSaveButton();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private void initSecuritySpinner(String securityType) {
        securitySpinner = findViewById(R.id.et_security_type);

        // The row order must match the indexes used in onItemSelected, securityTypeToIndex and
        // isFormValid: 0 is the hint, 1 None, 2 WPA, 3 WEP.
        String securityOptions[] = {getString(R.string.security_choose_hint), getString(R.string.security_none), getString(R.string.security_wpa), getString(R.string.security_wep)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, securityOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        securitySpinner.setAdapter(adapter);

        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                switch (position) {
                    case 0:
                        // Pick a security type hint
                        showPasswordCheckBox.setChecked(false);
                        // Hides the password field but keeps any typed text, and it leaves
                        // securityType at its previous value.
                        updatePasswordFields(false, false);
                        updateSaveButton();
                        break;
                    case 1:
                        // None security type
                        updatePasswordFields(false, true);
                        // These strings are saved to preferences and mapped back by
                        // securityTypeToIndex, so the two must stay in step.
                        WifiSettingsActivity.this.securityType = "None";
                        updateSaveButton();
                        break;
                    case 2:
                        // WPA security type
                        updatePasswordFields(true, false);
                        WifiSettingsActivity.this.securityType = "WPA";
                        updateSaveButton();
                        break;
                    case 3:
                        // WEP security type
                        updatePasswordFields(true, false);
                        WifiSettingsActivity.this.securityType = "WEP";
                        updateSaveButton();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Selecting the restored row makes the spinner call onItemSelected, which sets the
        // password visibility and securityType. A null or unknown saved type selects the hint.
        securitySpinner.setSelection(securityTypeToIndex(securityType));
    }

    private void setSaveEnabled(boolean shouldBeEnabled) {
        // The null check lets updateSaveButton run from any watcher, even before onCreate has
        // assigned saveButton.
        if (saveButton != null) {
            saveButton.setEnabled(shouldBeEnabled);
        }
    }

    private void updatePasswordFields(boolean visible, boolean clearOldPassword) {
        showPasswordCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (clearOldPassword) {
            // Setting the text fires passwordWatcher, which reruns isFormValid.
            passwordInput.setText("");
        }
        passwordInput.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private int securityTypeToIndex(String securityType) {
        if (securityType == null) {
            return 0; // Index for hint
        }
        if (securityType.equals("None")) {
            return 1;
        }
        if (securityType.equals("WPA")) {
            return 2;
        }
        if (securityType.equals("WEP")) {
            return 3;
        }
        return 0; // Index for hint
    }

    private void updateSaveButton() {
        setSaveEnabled(isFormValid());
    }

    private boolean isFormValid() {
        // Without a spinner the index is -1, and the method then returns false.
        int securityTypeIndex = securitySpinner != null ? securitySpinner.getSelectedItemPosition() : -1;
        boolean ssidEntered = ssidInput != null && ssidInput.getText().toString().length() > 0;
        boolean securityTypeSelected = securitySpinner != null && securityTypeIndex != 0; // Index 0 is the hint
        // WPA and WEP need more than 7 characters, so a length of 8 passes and 7 fails. None
        // passes with no password, and the hint row fails.
        boolean passwordEntered = securityTypeIndex == 2 || securityTypeIndex == 3 ?
                (passwordInput != null && passwordInput.length() > 7) : securityTypeIndex == 1;

        return ssidEntered && securityTypeSelected && passwordEntered;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_settings);

        // Initialize UI elements
        ssidInput = findViewById(R.id.et_ssid_name);
        passwordInput = findViewById(R.id.et_wifi_password);

        // Both watchers are registered before the saved text is set below, so restoring the text
        // also reruns the validation.
        passwordInput.addTextChangedListener(passwordWatcher);
        ssidInput.addTextChangedListener(ssidWatcher);

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pass back result
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read at click time because ssid and password are not updated
                // while the user types.
                ssid = ssidInput.getText().toString();
                password = passwordInput.getText().toString();

                // prepare preparedIntent for returning values on result back to calling activity
                Intent preparedIntent = new Intent();
                String instantPassword = null;
                // With an SSID the typed password is returned. An empty SSID yields an empty SSID
                // and an empty password, but still returns the chosen securityType.
                if (!TextUtils.isEmpty(ssid)) {

                    preparedIntent.putExtra("SecurityType", securityType);
                    preparedIntent.putExtra("SSID", ssid);
                    instantPassword = password;

                } else {
                    preparedIntent.putExtra("SecurityType", securityType);
                    preparedIntent.putExtra("SSID", "");
                    instantPassword = "";
                }
                preparedIntent.putExtra("Password", instantPassword);
                ssid = ssidInput.getText().toString();
                password = passwordInput.getText().toString();

                // Instant saving in wifi settings local storage
                PrefsManager.obtain(getApplicationContext()).putString("SSID", ssid);
                PrefsManager.obtain(getApplicationContext()).putString("SecurityType", securityType);
                PrefsManager.obtain(getApplicationContext()).putString("Password", password);

                setResult(RESULT_OK, preparedIntent);
                finish();
            }
        });

        // These values are restored before the spinner exists, so the watcher calls that setText
        // triggers leave Save disabled until the spinner selection revalidates.
        ssid = PrefsManager.obtain(this).getString("SSID", "");
        password = PrefsManager.obtain(this).getString("Password", "");
        // A null default means a first launch selects the hint row.
        securityType = PrefsManager.obtain(this).getString("SecurityType", null);

        ssidInput.setText(ssid);
        passwordInput.setText(password);

        showPasswordCheckBox = findViewById(R.id.show_password_chkbx);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A null transformation shows plain text, and unchecking restores the masking.
                passwordInput.setTransformationMethod(b ? null : new PasswordTransformationMethod());
            }
        });

        // This must run after showPasswordCheckBox is assigned, because every onItemSelected case
        // uses it through updatePasswordFields or setChecked.
        initSecuritySpinner(securityType);
    }
}
