/*
 * Covers WifiSettingsActivity, the screen where the Wi-Fi name, security type and password are
 * entered. It checks which combinations enable Save, how the type spinner shows or hides the
 * password and its show box, and what Save and Back return. Save both returns the values in the
 * result intent and stores them, so a new screen opens filled in. Spinner picks are followed by
 * idling the main looper because the selection callback is posted rather than called at once.
 */
package com.vellevio.android.afwprovisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiSettingsActivityTest {

    /**
     * These are spinner positions: a hint entry at 0, then None, WPA and WEP, the order the
     * spinner test checks.
     */
    private static final int HINT = 0, NONE = 1, WPA = 2, WEP = 3;

    /**
     * The save test replaces this with a second instance, so the view helpers read from whichever
     * screen is current.
     */
    private WifiSettingsActivity screen;

    @Before
    public void startScreen() {
        PrefsManager.setInstance(null);
        screen = open();
    }

    private static WifiSettingsActivity open() {
        WifiSettingsActivity activity = Robolectric.buildActivity(WifiSettingsActivity.class).setup().get();
        // Idling delivers the spinner's initial selection, so the screen's state matches position
        // 0 before a test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private EditText ssid() { return screen.findViewById(R.id.et_ssid_name); }
    private EditText password() { return screen.findViewById(R.id.et_wifi_password); }
    private Spinner type() { return screen.findViewById(R.id.et_security_type); }
    private CheckBox showPassword() { return screen.findViewById(R.id.show_password_chkbx); }
    private View save() { return screen.findViewById(R.id.btn_save); }

    private void pick(int position) {
        // setSelection only posts the selection callback. Idling runs it so visibility and the
        // Save state update before the next step.
        type().setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveStoresAndReturnsTheValuesAndTheScreenShowsThemAgain() {
        // A fresh screen starts on the hint entry with Save disabled.
        assertEquals(HINT, type().getSelectedItemPosition());
        assertFalse(save().isEnabled());

        ssid().setText("Office");
        pick(WEP);
        password().setText("secret123");
        // Save is enabled here by a non-empty SSID, WEP and an eight-character password.
        save().performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Office", result.getStringExtra("SSID"));
        assertEquals("WEP", result.getStringExtra("SecurityType"));
        assertEquals("secret123", result.getStringExtra("Password"));
        assertTrue(screen.isFinishing());

        // A new screen, not a restored one, shows the stored values, including the spinner
        // position.
        screen = open();
        assertEquals("Office", ssid().getText().toString());
        assertEquals(WEP, type().getSelectedItemPosition());
        assertEquals("secret123", password().getText().toString());
        assertTrue(save().isEnabled());
    }

    @Test
    public void saveNeedsAnSsidATypeAndEightPasswordCharactersForWpaAndWep() {
        ssid().setText("Office");
        pick(WPA);
        // Seven characters keep Save off and eight turn it on, the minimum for WPA and WEP.
        password().setText("1234567");
        assertFalse(save().isEnabled());
        password().setText("12345678");
        assertTrue(save().isEnabled());

        // The SSID is checked on every change: emptying it disables Save even with a long enough
        // password.
        ssid().setText("");
        assertFalse(save().isEnabled());
        password().setText("123456789");
        assertFalse(save().isEnabled());

        ssid().setText("Office");
        // None needs no password, and the hint entry disables Save whatever the other fields hold.
        pick(NONE);
        assertTrue(save().isEnabled());
        pick(HINT);
        assertFalse(save().isEnabled());
    }

    @Test
    public void spinnerShowsOrHidesThePasswordAndTheBoxShowsOrMasksIt() {
        // The hint comes from a string resource, while the three type names are literal.
        String[] entries = {screen.getString(R.string.security_choose_hint), "None", "WPA", "WEP"};
        assertEquals(entries.length, type().getCount());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], type().getItemAtPosition(i));
        }
        assertEquals(View.GONE, password().getVisibility());

        pick(WPA);
        assertEquals(View.VISIBLE, password().getVisibility());
        assertEquals(View.VISIBLE, showPassword().getVisibility());
        password().setText("secret123");
        showPassword().setChecked(true);
        // Checking the box removes the transformation so the text shows, and unchecking it
        // restores password masking.
        assertNull(password().getTransformationMethod());
        showPassword().setChecked(false);
        assertTrue(password().getTransformationMethod() instanceof PasswordTransformationMethod);

        // Moving to the hint entry hides both the field and the box and unchecks the box.
        showPassword().setChecked(true);
        pick(HINT);
        assertEquals(View.GONE, password().getVisibility());
        assertEquals(View.GONE, showPassword().getVisibility());
        assertFalse(showPassword().isChecked());

        // None also hides them and clears the password typed earlier for WPA.
        pick(NONE);
        assertEquals(View.GONE, password().getVisibility());
        assertEquals(View.GONE, showPassword().getVisibility());
        assertEquals("", password().getText().toString());
    }

    @Test
    public void backReturnsCanceledWithNoData() {
        // Back sets RESULT_CANCELED without an intent and finishes the screen.
        screen.findViewById(R.id.btn_back).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertNull(shadowOf(screen).getResultIntent());
        assertTrue(screen.isFinishing());
    }
}
