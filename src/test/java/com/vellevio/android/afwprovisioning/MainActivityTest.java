package com.vellevio.android.afwprovisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Key of the Wi-Fi SSID in the provisioning message; NfcTest reads it too.
     */
    static final String WIFI_SSID = "android.app.extra.PROVISIONING_WIFI_SSID";

    /**
     * Without this, values stored in one test, such as a scanned checksum or Wi-Fi settings, would
     * show up in the message of later tests.
     */
    @Before
    public void freshPreferences() {
        // PrefsManager keeps the first application's preferences for the life of the process.
        PrefsManager.setInstance(null);
    }

    /**
     * setup runs the activity through create, start and resume, so it is returned ready for
     * clicks. NfcTest and ScanQrCodeTest start their activities here too.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Asks for the message as the NFC stack does when a device is touched, and reads it as the
     * receiving device does: one MIME record holding Properties in an object stream.
     */
    static Properties message(NfcAdapter.CreateNdefMessageCallback callback) throws IOException {
        // NfcEvent has no public constructor, so reflection builds one from a null adapter and a
        // zero byte.
        NfcEvent event = ReflectionHelpers.callConstructor(NfcEvent.class,
                ClassParameter.from(NfcAdapter.class, null), ClassParameter.from(byte.class, (byte) 0));
        NdefMessage message = callback.createNdefMessage(event);
        // Exactly one record is expected, typed with the managed-provisioning MIME type that the
        // receiving device looks for.
        assertEquals(1, message.getRecords().length);
        assertEquals("application/com.android.managedprovisioning", message.getRecords()[0].toMimeType());
        Properties properties = new Properties();
        // The ObjectInputStream constructor consumes the object stream's header, and
        // Properties.load then reads the key=value lines from the data that follows it.
        properties.load(new ObjectInputStream(new ByteArrayInputStream(message.getRecords()[0].getPayload())));
        return properties;
    }

    @Test
    public void startShowsCopyrightAndVersionInTheDrawer() {
        MainActivity activity = start();

        assertNotNull(activity.getSupportActionBar());
        NavigationView navigation = activity.findViewById(R.id.navigation);
        TextView copyright = navigation.getMenu().findItem(R.id.navigation_copyright).getActionView()
                .findViewById(R.id.copyright_text);
        TextView version = navigation.getMenu().findItem(R.id.navigation_copyright_version).getActionView()
                .findViewById(R.id.copyright_version);
        assertEquals(activity.getString(R.string.copyright, activity.getString(R.string.year)),
                copyright.getText().toString());
        // The version line is the version label, a colon and the version 1.0 that the test build
        // reports.
        assertEquals(activity.getString(R.string.version) + ": 1.0", version.getText().toString());
    }

    // Drawer links

    private static Menu links(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
    }

    @Test
    public void drawerLinkOpensWithActionViewAndClosesTheDrawer() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        // Passing false skips the opening animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);

        // performIdentifierAction goes through the menu's selection listener, as a tap on the item
        // would.
        links(activity).performIdentifierAction(R.id.navigation_imprint, 0);
        // Advances the main looper's clock so the drawer's close, started by the selection, has
        // time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // Robolectric draws no frames: run the closing slide's last step
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(activity.getString(R.string.link_imprint), opened.getDataString());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void linksWithNoAppToOpenThemShowAToast() {
        // With checkActivities on, starting an intent that no installed activity resolves throws
        // instead of being recorded. That is the failure the activity turns into its
        // no-application toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The redirect is reachable, so the data-protection link is resolved and then fails to
        // open for the same reason.
        RedirectingConnection.location = "https://www.example.com/privacy-2019";
        MainActivity activity = start();
        Menu links = links(activity);

        // The about link opens at once, so its toast is already counted.
        links.performIdentifierAction(R.id.navigation_about, 0);
        assertEquals(1, ShadowToast.shownToastCount());
        links.performIdentifierAction(R.id.navigation_data_protection, 0);
        // The data-protection link opens only after a background lookup posts back to the main
        // thread. The test therefore polls up to 100 times, 50 ms apart (about 5 s), for the
        // second toast.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() < 2; i++) {
            idleMainLooperAfter(50);
        }

        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.error_no_application_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Gives the coroutine that time, then runs what it handed to the main thread. */
    private static void idleMainLooperAfter(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than being swallowed.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stands in for the server: answers with a redirect to {@link #location}, or can't be reached when null. */
    static final class RedirectingConnection extends HttpsURLConnection {
        /**
         * Static because the handler serves every https connection in the process, so it must be
         * set before the activity starts. A null value makes connect fail.
         */
        static String location;
        /**
         * Holds the connection most recently opened, so a test can check the requested URL and the
         * redirect setting the activity chose.
         */
        static RedirectingConnection last;

        RedirectingConnection(URL url) {
            super(url);
            last = this;
        }

        /**
         * A null location makes connect throw IOException, the path where the activity falls back
         * to the link itself.
         */
        @Override public void connect() throws IOException {
            if (location == null) throw new IOException("unreachable");
        }
        /**
         * Always answers 302 with a Location header, so the activity must read the redirect itself
         * rather than follow it.
         */
        @Override public int getResponseCode() { return 302; }
        @Override public Map<String, List<String>> getHeaderFields() {
            return Collections.singletonMap("Location", Collections.singletonList(location));
        }
        /**
         * The remaining abstract members of HttpsURLConnection have no role in these tests and
         * return empty values.
         */
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return null; }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
    }

    static {
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
        // second call, so it sits in a static initializer that runs once when the class loads.
        // Returning null for other protocols keeps their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new java.net.URLStreamHandler() {
            @Override protected java.net.URLConnection openConnection(URL url) {
                return new RedirectingConnection(url);
            }
        });
    }

    /**
     * Starts a fresh activity with the given redirect target and taps the data-protection link. It
     * then polls for up to about 5 s for the started intent, which appears only after the lookup
     * posts its result.
     */
    private static Intent dataProtectionOpens(String location) {
        RedirectingConnection.location = location;
        MainActivity activity = start();
        links(activity).performIdentifierAction(R.id.navigation_data_protection, 0);
        ShadowActivity shadow = shadowOf(activity);
        Intent opened = null;
        for (int i = 0; i < 100 && opened == null; i++) {
            idleMainLooperAfter(50);
            opened = shadow.getNextStartedActivity();
        }
        // The lookup requests the data-protection link string itself with automatic redirects
        // turned off, so the 302 answer reaches the activity instead of being followed.
        assertEquals(activity.getString(R.string.link_data_protection), RedirectingConnection.last.getURL().toString());
        assertFalse(RedirectingConnection.last.getInstanceFollowRedirects());
        // opened stays null if nothing started within the polls, and the caller's assertions then
        // fail.
        return opened;
    }

    @Test
    public void dataProtectionOpensTheRedirectTarget() throws Exception {
        // With the server reachable, the Location header's address opens, not the link.
        Intent opened = dataProtectionOpens("https://www.example.com/privacy-2019");

        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/privacy-2019", opened.getDataString());
    }

    @Test
    public void dataProtectionOpensTheLinkItselfWhenItCannotBeReached() throws Exception {
        // A null location makes connect throw, and the activity falls back to opening the link
        // string unchanged.
        Intent opened = dataProtectionOpens(null);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.link_data_protection), opened.getDataString());
    }

    // Network preferences

    private static ShadowActivity.IntentForResult pickNetworkPreferences(MainActivity activity) {
        // A PopupMenu with no anchor only supplies an empty Menu for the activity to inflate its
        // options into.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        // Selecting the item must start WifiSettingsActivity for a result, with request code 5.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_network_preferences));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WifiSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(5, started.requestCode);
        return started;
    }

    @Test
    public void networkPreferencesSetTheWifiValuesOfTheMessage() throws Exception {
        MainActivity activity = start();
        Intent started = pickNetworkPreferences(activity).intent;

        // The real settings screen is built from the started intent, so its result can be handed
        // back as the system would.
        WifiSettingsActivity wifi = Robolectric.buildActivity(WifiSettingsActivity.class, started).setup().get();
        ((EditText) wifi.findViewById(R.id.et_ssid_name)).setText("Office");
        ((Spinner) wifi.findViewById(R.id.et_security_type)).setSelection(2);
        // Position 2 is WPA. Idling delivers the posted selection callback, so the password field
        // becomes visible before text is typed into it.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) wifi.findViewById(R.id.et_wifi_password)).setText("secret123");
        wifi.findViewById(R.id.btn_save).performClick();
        // Robolectric does not route results between activities, so the settings screen's result
        // code and intent are passed to MainActivity by hand.
        shadowOf(activity).receiveResult(started, shadowOf(wifi).getResultCode(), shadowOf(wifi).getResultIntent());

        Properties message = message(activity);
        // The SSID goes into the message wrapped in double quotes, while the password and type
        // stay as entered.
        assertEquals("\"Office\"", message.getProperty(WIFI_SSID));
        assertEquals("secret123", message.getProperty("android.app.extra.PROVISIONING_WIFI_PASSWORD"));
        assertEquals("WPA", message.getProperty("android.app.extra.PROVISIONING_WIFI_SECURITY_TYPE"));
    }

    @Test
    public void emptySsidFromNetworkPreferencesClearsTheWifiValues() throws Exception {
        MainActivity activity = start();
        Intent started = pickNetworkPreferences(activity).intent;
        // Feeds two results directly, without the settings screen: first a full set, then an empty
        // SSID.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra("SSID", "Office").putExtra("Password", "secret123").putExtra("SecurityType", "WPA"));

        // An empty SSID removes all three Wi-Fi keys, even though a security type is still given.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra("SSID", "").putExtra("Password", "").putExtra("SecurityType", "WPA"));

        Properties message = message(activity);
        assertFalse(message.containsKey(WIFI_SSID));
        assertFalse(message.containsKey("android.app.extra.PROVISIONING_WIFI_PASSWORD"));
        assertFalse(message.containsKey("android.app.extra.PROVISIONING_WIFI_SECURITY_TYPE"));
    }
}
