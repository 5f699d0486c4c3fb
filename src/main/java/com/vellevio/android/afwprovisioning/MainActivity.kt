/*
 * Builds an Android managed-provisioning NFC message from a scanned QR code and optional Wi-Fi
 * settings, and hosts a navigation drawer with informational links. A QR scan result is
 * Base64-decoded, parsed by DownloadInfoParser into a url and a sha1, and stored in the address
 * field, the checksum field and PrefsManager; Wi-Fi data comes back from WifiSettingsActivity
 * under request code 5. onResume registers the activity as the NDEF push callback when NFC is
 * present and switched on, and createNdefMessage then reads the shared fields to build the
 * properties it sends. onCreate must run first, because it inflates the layout that findCachedView
 * relies on and creates the drawer toggle.
 */
package com.vellevio.android.afwprovisioning

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.NfcEvent
import android.nfc.NfcManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.CaptureActivity
import com.vellevio.android.afwprovisioning.ViewIds.Id
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.net.URL
import java.util.Properties
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.experimental.GlobalScope
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

/**
 * Suppresses deprecation warnings for the whole class, for example the one-argument getColor used
 * below API 23.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(), NfcAdapter.CreateNdefMessageCallback {
    /**
     * Created in setupDrawer during onCreate; onConfigurationChanged and onPostCreate use it, so
     * they depend on onCreate having run.
     */
    private lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * A null SSID means createNdefMessage adds no Wi-Fi properties at all; it is set from the
     * Wi-Fi settings result or restored from preferences.
     */
    private var wifiSsid: String? = null
    private var wifiPassword: String? = null
    private var wifiSecurityType: String? = null
    /**
     * Maps view ids to views looked up once by findCachedView, so repeated casts of the same id
     * share a single lookup.
     */
    private val viewCache = HashMap<Int, View>()
    /**
     * After a successful scan this holds the URL-safe Base64 SHA-1; while a scan is being parsed
     * it briefly holds the decoded QR text, and it is empty when nothing is known.
     */
    private var checksum: String = ""

    // dismisses the dialog it is attached to

    private object DismissClickListener : DialogInterface.OnClickListener {
        /**
         * Stateless singleton, so every dialog can share the same instance.
         */
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    // retrieves an app version string

    private fun getVersionString(context: Context): String {
        // When the package lookup fails, the result is only the label followed by ": ".
        val buffer = StringBuilder()
        buffer.append(context.getString(R.string.version))
        buffer.append(": ")
        try {
            buffer.append(context.packageManager.getPackageInfo(context.packageName, 0).versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return buffer.toString()
    }

    /**
     * Any failure to start a viewer, such as no app handling the URI, is caught and reported with
     * a short toast instead of crashing.
     */
    private fun openUrl(context: Context, url: String) {
        try {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            context.startActivity(i)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, R.string.error_no_application_found, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes every key and value at debug level, Wi-Fi fields included.
     */
    private fun logProperties(properties: Properties) {
        for (key in properties.stringPropertyNames()) {
            Log.d(TAG, key + " : " + properties.getProperty(key))
        }
    }

    /**
     * Packs two hex digits per byte, high nibble first; "0aFF" gives a 2-byte array, 0*16+10 = 10
     * and 15*16+15 = 255, stored as -1. An odd length reads past the end and throws, which the
     * scan handler catches.
     */
    private fun hexToBytes(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] =
                ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    /**
     * Blocking network call that must run off the main thread. It sends one GET without following
     * redirects and returns an intent whose "extraURL" is the first Location header value, or src
     * itself when there is no such header or any error occurs.
     */
    private fun followRedirect(src: String): Intent {
        var connection: HttpsURLConnection? = null
        var newUrl: String = src

        try {
            // A non-HTTPS URL fails this cast; the exception is caught and src is returned
            // unchanged.
            connection = URL(src).openConnection() as HttpsURLConnection?
            connection?.let { conn ->
                conn.requestMethod = "GET"
                // Disabling automatic redirects keeps the Location header of the first response
                // readable instead of the final page.
                conn.instanceFollowRedirects = false
                conn.connect()
                conn.responseCode
                val hdr = conn.headerFields
                // The header name is matched exactly as "Location", and only its first value is
                // used.
                if (hdr != null && hdr.keys.contains("Location")) {
                    val tmp = hdr["Location"]
                    if (tmp != null && tmp.isNotEmpty()) {
                        newUrl = tmp[0]
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on both success and failure so the connection is released either way.
            connection?.disconnect()
        }

        val intent = Intent()
        intent.putExtra("extraURL", newUrl)
        return intent
    }

    /**
     * Expects the toolbar to already be the support action bar, which onCreate sets before calling
     * this.
     */
    private fun setupDrawer() {
        supportActionBar?.setTitle("")

        drawerToggle = ActionBarDrawerToggle(
            this,
            findCachedView(Id.drawer) as DrawerLayout,
            findCachedView(Id.toolbar) as Toolbar,
            R.string.app_ok,
            R.string.app_close
        )

        (findCachedView(Id.drawer) as DrawerLayout).addDrawerListener(drawerToggle)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The themed getColor overload exists only from API 23, so older devices use the
        // one-argument form.
        val color = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ColorDrawable(resources.getColor(R.color.color_primary, null))
        } else {
            ColorDrawable(resources.getColor(R.color.color_primary))
        }
        supportActionBar?.setBackgroundDrawable(color)
    }

    /**
     * Both items rely on action views defined in the navigation menu; a missing view or text field
     * throws at the !! checks.
     */
    private fun setupNavigationCopyright() {
        var item: MenuItem

        // add copyright notice
        item = (findCachedView(Id.navigation) as NavigationView).menu.findItem(R.id.navigation_copyright)
        val copyrightView = item.actionView!!
        val copyrightText = copyrightView.findViewById<TextView>(Id.copyright_text)!!
        copyrightText.text = this.getString(R.string.copyright, getString(R.string.year))

        // add version
        item = (findCachedView(Id.navigation) as NavigationView).menu.findItem(R.id.navigation_copyright_version)
        val versionInfo = item.actionView!!
        val versionInfoText = versionInfo.findViewById<TextView>(Id.copyright_version)!!
        versionInfoText.text = getVersionString(this)
    }

    /**
     * Every branch closes the drawer afterwards, and returning false leaves the tapped item
     * unselected.
     */
    private fun setupNavigationListener() {
        (findCachedView(Id.navigation) as NavigationView).setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.navigation_about -> {
                    openUrl(context = this, url = getString(R.string.link_about))
                }

                R.id.navigation_data_protection -> {
                    // The coroutine is not tied to the activity's lifecycle and keeps running if
                    // the activity is destroyed meanwhile.
                    GlobalScope.launch {
                        var data: Intent? = null
                        // resolve the redirect off the main thread before opening the link
                        val result = GlobalScope.async {
                            data = followRedirect(getString(R.string.link_data_protection))
                        }
                        result.await()
                        // followRedirect always returns an intent, so data is set once await
                        // returns. The link is opened on the main thread, where openUrl can show
                        // its toast.
                        runOnUiThread {
                            openUrl(
                                context = this@MainActivity,
                                url = data!!.getStringExtra("extraURL")!!
                            )
                        }
                    }
                }

                R.id.navigation_help -> {
                    openUrl(context = this, url = getString(R.string.link_help))
                }

                R.id.navigation_imprint -> {
                    openUrl(context = this, url = getString(R.string.link_imprint))
                }

                else -> {
                }
            }
            // close the drawer
            (findCachedView(Id.drawer) as DrawerLayout).closeDrawers()
            false
        }
    }

    companion object {
        /**
         * Log tag shared by the debug and error output in this class.
         */
        private const val TAG = "MainActivity"
    }

    // layout error messages and errors

    private fun showQrDataError() {
        // Single neutral button that just dismisses, leaving the activity in place.
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setMessage(R.string.qr_code_data_error)
        alertBuilder.setNeutralButton(R.string.qr_code_data_ok, DismissClickListener)
        val alert = alertBuilder.create()
        alert.show()
    }

    /**
     * Returns true only when the NFC feature exists and the adapter is either missing or enabled;
     * otherwise it shows a non-cancelable dialog and returns false.
     */
    private fun checkNfcAvailable(): Boolean {

        // check if NFC is supported
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            val alertBuilder = AlertDialog.Builder(this)
            alertBuilder.setTitle(R.string.error_dialog_nfc_not_available_title)
            alertBuilder.setMessage(R.string.error_dialog_nfc_not_available_message)
            alertBuilder.setPositiveButton(R.string.button_close)
            { di, _ ->
                di.dismiss()
                // Without NFC hardware the activity cannot do its job, so closing the dialog also
                // finishes it.
                finish()
            }
            alertBuilder.setCancelable(false)
            alertBuilder.show()
            return false
        }

        // check if NFC is switched on
        val nfcManager = getSystemService(Context.NFC_SERVICE) as NfcManager
        val nfcAdapter = nfcManager.defaultAdapter
        if (nfcAdapter != null && !nfcAdapter.isEnabled) {
            val alertBuilder = AlertDialog.Builder(this)
            alertBuilder.setTitle(R.string.error_dialog_nfc_not_enabled_title)
            alertBuilder.setMessage(R.string.error_dialog_nfc_not_enabled_message)
            alertBuilder.setPositiveButton(R.string.button_enable)
            { di, _ ->
                di.dismiss()
                // After the user returns from settings, onResume runs this check again.
                val intent = Intent(Settings.ACTION_NFC_SETTINGS)
                startActivity(intent)
            }
            alertBuilder.setCancelable(false)
            alertBuilder.show()
            return false
        }

        return true
    }

    /**
     * The first call for an id looks the view up and caches it; a missing id throws at !!, and the
     * callers' casts throw if the view has another type.
     */
    fun findCachedView(id: Int): View {
        return viewCache.getOrPut(id, { findViewById<View>(id)!! })
    }

    /* Implementation of NFC code */

    // creates NFC message

    override fun createNdefMessage(event: NfcEvent): NdefMessage? {

        // Keys are the platform provisioning extras; the download location comes from the address
        // field at the moment the message is requested, so manual edits are included.
        try {
            // All Connectivity information is stored here
            val properties = Properties()

            // TODO: AfW list of options. Add here additional provisioning options once added
            properties.setProperty(
                "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME",
                "com.vellevio.android.corp"
            )
            properties.setProperty(
                "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION",
                (findCachedView(Id.et_address) as EditText).text.toString()
            )
            // Either the checksum from the latest scan, the value restored from preferences, or
            // empty.
            properties.setProperty(
                "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM",
                checksum
            )

            // The SSID is sent wrapped in double quotes. A null password makes setProperty throw,
            // and the catch below then turns that into a null message.
            if (wifiSsid != null) {
                properties.setProperty(
                    "android.app.extra.PROVISIONING_WIFI_SSID", "\"${wifiSsid}\""
                )
                properties.setProperty(
                    "android.app.extra.PROVISIONING_WIFI_PASSWORD", wifiPassword
                )
                // The security type is optional and is added only when present.
                if (wifiSecurityType != null) {
                    properties.setProperty(
                        "android.app.extra.PROVISIONING_WIFI_SECURITY_TYPE", wifiSecurityType
                    )
                }
            }
            // The properties are logged before serialization, so the log shows exactly what is
            // sent.
            logProperties(properties)

            val stream = ByteArrayOutputStream()
            val objectOutputStream = ObjectOutputStream(stream)

            // The properties are written as text after an empty comment header into the in-memory
            // object stream.
            properties.store(objectOutputStream, "")
            val bytes = stream.toByteArray()

            // A single MIME record of the managed-provisioning type carries the serialized
            // properties.
            return NdefMessage(
                NdefRecord.createMime("application/com.android.managedprovisioning", bytes)
            )
        } catch (e: Exception) {
            // Any failure while building the message is logged, and the method falls through to
            // return null.
            Log.e("CreateNdefMessage", "" + e.message)
        }

        // Return null if there is something wrong with properties
        return null
    }

    /* Implementation of QR code scanning. */

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Both the scanner and the Wi-Fi settings screen report back here, and they are told apart
        // by request code.
        super.onActivityResult(requestCode, resultCode, intent)

        // reading result from barcode scanner activity
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The scanner's own parser extracts the scanned text from the result intent.
                val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
                val contents = result.contents
                // set QR code result contents to EditText component
                (findCachedView(Id.et_address) as EditText).setText(contents)
                try {
                    // The QR text is treated as Base64; invalid input throws and lands in the
                    // catch below.
                    val binaryData = Base64.decode(contents, Base64.DEFAULT)
                    checksum = String(binaryData, Charsets.UTF_8)
                    val inputStream = ByteArrayInputStream(checksum.toByteArray(Charsets.UTF_8))

                    // The url and sha1 read here replace the raw QR text shown in the address
                    // field.
                    val infoFile = DownloadInfoParser.parse(inputStream)

                    Log.d(TAG, "JSON : $infoFile")

                    (findCachedView(Id.et_address) as EditText).setText(infoFile.url)

                    // all AfW Checksums are SHA1 and must be provided as Hex String.
                    val inBytes = hexToBytes(infoFile.sha1)
                    // URL_SAFE uses - and _, NO_PADDING drops trailing '=', and NO_WRAP avoids
                    // newlines; a 20-byte SHA-1 becomes 27 characters instead of 28.
                    val outBytes = Base64.encode(inBytes, Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP)
                    checksum = String(outBytes, Charsets.UTF_8)
                    // Stored so that onCreate restores them and a message can be sent without
                    // scanning again.
                    PrefsManager.obtain(this).putString("Url", (findCachedView(Id.et_address) as EditText).text.toString())
                    // Only the url and checksum are persisted here, and only after the whole parse
                    // succeeded.
                    PrefsManager.obtain(this).putString("Checksum", checksum)

                } catch (e: Exception) {
                    // Clears the field and checksum from this scan; preferences keep the values of
                    // the last good scan.
                    e.printStackTrace()
                    (findCachedView(Id.et_address) as EditText).setText("")
                    checksum = ""

                    // show alert window with error message
                    showQrDataError()

                    // Log error message for debugging purpose
                    Log.e(TAG, "" + e.message)
                    // nothing was scanned, so the UI stays as it is
                    return
                }

                // make UI changes to inform user, that data is scanned
                (findCachedView(Id.tv_block_header) as TextView).visibility = View.INVISIBLE
                (findCachedView(Id.iv_qr_not_scanned) as ImageView).visibility = View.INVISIBLE
                (findCachedView(Id.iv_qr_scanned) as ImageView).visibility = View.VISIBLE
                (findCachedView(Id.tv_block_header_qr_scanned) as TextView).visibility = View.VISIBLE
            }
        } else if (requestCode == 5) {
            // Request code 5 matches the one onOptionsItemSelected uses to start
            // WifiSettingsActivity.
            if (resultCode == Activity.RESULT_OK) {
                // A successful result is expected to carry an intent; a null one throws at !!.
                wifiSsid = intent!!.getStringExtra("SSID")
                wifiPassword = intent.getStringExtra("Password")
                wifiSecurityType = intent.getStringExtra("SecurityType")

                // An empty or null SSID clears all three Wi-Fi fields, so createNdefMessage leaves
                // Wi-Fi out entirely.
                if (TextUtils.isEmpty(wifiSsid)) {
                    wifiSsid = null
                    wifiPassword = null
                    wifiSecurityType = null
                }
            }
        }
    }

    /* Implementation of the common Drawer Layout */

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Forwarding the change keeps the drawer toggle's indicator in step with the new
        // configuration.
        super.onConfigurationChanged(newConfig)
        drawerToggle.onConfigurationChanged(newConfig)
    }

    /**
     * The order matters: the layout must be set before any findCachedView call, and the toolbar
     * before setupDrawer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflates the layout whose ids findCachedView looks up.
        setContentView(R.layout.layout_info_drawer)
        // initialize custom toolbar
        setSupportActionBar(findCachedView(Id.toolbar) as Toolbar)

        // Requires the toolbar to have been set as the support action bar just before.
        setupDrawer()

        setupNavigationCopyright()

        setupNavigationListener()

        // layout layer

        (findCachedView(Id.btn_scan_qr_code) as Button).setOnClickListener {
            // initiate scan with our custom scanner
            val scanIntegrator = IntentIntegrator(this)
            // The scanner is limited to QR codes with a locked orientation; its result arrives in
            // onActivityResult under IntentIntegrator.REQUEST_CODE.
            scanIntegrator.setCaptureActivity(CaptureActivity::class.java)
            scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            scanIntegrator.setOrientationLocked(true)
            scanIntegrator.setPrompt(resources.getString(R.string.qrscanning_prompt_text))
            scanIntegrator.initiateScan()
        }

        (findCachedView(Id.et_address) as EditText).setText(
            PrefsManager.obtain(this).getString("Url", "")
        )
        // A null default keeps Wi-Fi out of the NFC message unless an SSID was stored before.
        wifiSsid = PrefsManager.obtain(this).getString("SSID", null)
        wifiPassword = PrefsManager.obtain(this).getString("Password", "")
        // Restores the checksum of the last good scan so a message can be sent without scanning
        // again.
        checksum = PrefsManager.obtain(this).getString("Checksum", "")
        wifiSecurityType = PrefsManager.obtain(this).getString("SecurityType", "")
    }

    /**
     * Inflates the menu that holds the network preferences entry.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Returns true for every item, handled or not.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_network_preferences) {
            // The current SSID and password are passed along only when an SSID is set; the
            // security type is not passed.
            val intent = Intent(this, WifiSettingsActivity::class.java)
            if (wifiSsid != null) {
                intent.putExtra("SSID", wifiSsid)
                intent.putExtra("Password", wifiPassword)
            }
            startActivityForResult(intent, 5)
        }

        return true
    }

    /**
     * Syncing after state restoration makes the toggle match whether the drawer is open or closed.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle.syncState()
    }

    /**
     * Registration happens on every resume, so returning from NFC settings with NFC enabled
     * activates the callback.
     */
    override fun onResume() {
        super.onResume()

        if (checkNfcAvailable()) {
            val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
            nfcAdapter.setNdefPushMessageCallback(this, this)
        }
    }
}
