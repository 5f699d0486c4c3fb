/*
 * Covers the QR code path. The scan button starts the barcode scanner for a result, and the
 * returned text is Base64 of JSON describing the admin package. That text fills the address field,
 * swaps the scanned indicators and sets the checksum sent over NFC. A good scan is kept, so a
 * restarted activity sends the same message. Codes that aren't Base64, aren't JSON or lack a Sha1
 * clear both values and show an error.
 */
package com.vellevio.android.afwprovisioning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ScanQrCodeTest {

    private static final String URL = "https://www.example.com/admin.apk";
    /**
     * These are the message keys checked after each scan.
     */
    private static final String CHECKSUM = "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM";
    private static final String LOCATION = "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION";

    @Before
    public void freshPreferences() {
        PrefsManager.setInstance(null);
    }

    private static String code(String json) {
        // Base64.DEFAULT breaks lines every 76 characters and ends with a newline, so the good
        // scan also shows that decoding accepts line breaks.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /** Presses the scan button and returns the contents as the scanner activity would. */
    private static MainActivity scan(String contents) {
        MainActivity activity = MainActivityTest.start();
        activity.findViewById(R.id.btn_scan_qr_code).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        // The intent from the start is reused so the request code matches. The result carries the
        // scanner's action and its result extra, as the scanner activity returns them.
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, contents));
        return activity;
    }

    @Test
    public void scanButtonStartsTheQrCodeScanner() {
        MainActivity activity = MainActivityTest.start();

        activity.findViewById(R.id.btn_scan_qr_code).performClick();

        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        // The start must use this request code and the capture activity, ask for QR codes only,
        // and show the app's own prompt.
        assertEquals(49374, scanner.requestCode);
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals("QR_CODE", scanner.intent.getStringExtra(Intents.Scan.FORMATS));
        assertEquals(activity.getString(R.string.qrscanning_prompt_text),
                scanner.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
    }

    @Test
    public void scannedCodeFillsAddressAndChecksumAndIsKept() throws Exception {
        // Sha1 is 40 hex digits, 20 bytes, and the message's checksum is made from those bytes
        // alone; the Sha256 value plays no part in it.
        MainActivity activity = scan(code("{\"Url\":\"" + URL + "\","
                + "\"Sha1\":\"a9993e364706816aba3e25717850c26c9cd0d89d\",\"Sha256\":\"ba7816bf\"}"));

        assertEquals(URL, ((EditText) activity.findViewById(R.id.et_address)).getText().toString());
        // A good scan hides the not-scanned header and image and shows their scanned counterparts.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_block_header).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_qr_not_scanned).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_qr_scanned).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_block_header_qr_scanned).getVisibility());
        // URL-safe Base64 of the 20 SHA-1 bytes, without padding: 27 characters
        Properties message = MainActivityTest.message(activity);
        assertEquals("qZk-NkcGgWq6PiVxeFDCbJzQ2J0", message.getProperty(CHECKSUM));
        assertEquals(URL, message.getProperty(LOCATION));
        // a restarted activity sends the same without scanning again
        assertEquals(message, MainActivityTest.message(MainActivityTest.start()));
    }

    @Test
    public void badCodesClearAddressAndChecksumAndShowTheError() throws Exception {
        // One string that isn't Base64, one that decodes to XML, and one valid JSON with a Url but
        // no Sha1.
        String[] badCodes = {"not Base64 at all!", code("<xml/>"), code("{\"Url\":\"" + URL + "\"}")};
        for (String bad : badCodes) {
            MainActivity activity = scan(bad);

            // The bad code doubles as the assertion message to name the failing case. Even the
            // third code, whose Url is valid, leaves the address empty.
            assertEquals(bad, "", ((EditText) activity.findViewById(R.id.et_address)).getText().toString());
            // The checksum key stays in the message with an empty value rather than being dropped.
            assertEquals(bad, "", MainActivityTest.message(activity).getProperty(CHECKSUM));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.qr_code_data_error), shadowOf(dialog).getMessage().toString());
        }
    }
}
