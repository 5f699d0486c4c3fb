/*
 * Covers how MainActivity uses the phone's NFC adapter. With NFC on, it registers itself as the
 * callback that builds the provisioning message, filling it from stored preferences or from the
 * address field. With NFC missing or off, it shows a dialog instead. Preferences are reset before
 * each test so values stored by one test don't reach another, and the message is read through
 * MainActivityTest's helper the way a receiving device reads it.
 */
package com.vellevio.android.afwprovisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    @Before
    public void freshPreferences() {
        PrefsManager.setInstance(null);
    }

    /** Gives the phone an NFC adapter, switched on or off. */
    private static NfcAdapter nfc(boolean enabled) {
        // Both the NFC system feature and the shadow's hardware flag are set so getDefaultAdapter
        // returns an adapter. The test that skips this helper gets the not-available dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        // The enabled flag decides which path the activity takes when it starts.
        shadowOf(adapter).setEnabled(enabled);
        return adapter;
    }

    @Test
    public void nfcOnSendsTheStoredProvisioningData() throws Exception {
        NfcAdapter adapter = nfc(true);
        // The values are stored before the activity starts, and every one of them must reach the
        // message.
        PrefsManager prefs = PrefsManager.obtain(RuntimeEnvironment.getApplication());
        prefs.putString("Url", "https://www.example.com/admin.apk");
        // The checksum is stored already in the message's URL-safe Base64 form and must be sent
        // unchanged.
        prefs.putString("Checksum", "qZk-NkcGgWq6PiVxeFDCbJzQ2J0");
        prefs.putString("SSID", "Office");
        prefs.putString("Password", "secret123");
        prefs.putString("SecurityType", "WPA");

        MainActivity activity = MainActivityTest.start();

        NfcAdapter.CreateNdefMessageCallback callback = shadowOf(adapter).getNdefPushMessageCallback();
        // The activity itself is the NDEF push callback registered with the adapter.
        assertSame(activity, callback);
        Properties message = MainActivityTest.message(callback);
        // The admin package name appears although nothing stored it, so the activity supplies it
        // itself.
        assertEquals("com.vellevio.android.corp",
                message.getProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME"));
        assertEquals("https://www.example.com/admin.apk",
                message.getProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION"));
        assertEquals("qZk-NkcGgWq6PiVxeFDCbJzQ2J0",
                message.getProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM"));
        // The SSID is stored bare and sent in double quotes.
        assertEquals("\"Office\"", message.getProperty(MainActivityTest.WIFI_SSID));
        assertEquals("secret123", message.getProperty("android.app.extra.PROVISIONING_WIFI_PASSWORD"));
        assertEquals("WPA", message.getProperty("android.app.extra.PROVISIONING_WIFI_SECURITY_TYPE"));
    }

    @Test
    public void messageFollowsTheAddressFieldAndHasNoWifiKeysWithoutAnSsid() throws Exception {
        // The test calls the callback directly, so it needs no adapter to build the message.
        MainActivity activity = MainActivityTest.start();
        ((EditText) activity.findViewById(R.id.et_address)).setText("https://www.example.com/typed.apk");

        Properties message = MainActivityTest.message(activity);

        assertEquals("https://www.example.com/typed.apk",
                message.getProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION"));
        // No SSID was stored, so none of the Wi-Fi keys are put in.
        assertFalse(message.containsKey(MainActivityTest.WIFI_SSID));
        assertFalse(message.containsKey("android.app.extra.PROVISIONING_WIFI_PASSWORD"));
    }

    @Test
    public void noNfcShowsNotAvailableAndCloseFinishes() {
        MainActivity activity = MainActivityTest.start();

        // No adapter exists in this test, so start shows the not-available dialog, and its
        // positive button finishes the activity.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_dialog_nfc_not_available_title),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button click, which the dialog dispatches through a posted message,
        // reach its listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nfcOffShowsNotEnabledAndEnableOpensTheNfcSettings() {
        NfcAdapter adapter = nfc(false);
        MainActivity activity = MainActivityTest.start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_dialog_nfc_not_enabled_title),
                shadowOf(dialog).getTitle().toString());
        // With NFC off, the activity registers no push callback.
        assertNull(shadowOf(adapter).getNdefPushMessageCallback());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system NFC settings and does not finish the activity.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());
    }
}
