package com.vellevio.android.afwprovisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsCopyrightAndVersionInTheDrawer() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNotNull(activity.getSupportActionBar());
        NavigationView navigation = activity.findViewById(R.id.navigation);
        TextView copyright = navigation.getMenu().findItem(R.id.navigation_copyright).getActionView()
                .findViewById(R.id.copyright_text);
        TextView version = navigation.getMenu().findItem(R.id.navigation_copyright_version).getActionView()
                .findViewById(R.id.copyright_version);
        assertEquals(activity.getString(R.string.copyright, activity.getString(R.string.year)),
                copyright.getText().toString());
        assertEquals(activity.getString(R.string.version) + ": 1.0", version.getText().toString());
    }

    @Test
    public void networkPreferencesOpensWifiSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_network_preferences));

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WifiSettingsActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<WifiSettingsActivity> wifi =
                Robolectric.buildActivity(WifiSettingsActivity.class, started).setup();
        assertNotNull(wifi.get().findViewById(R.id.btn_save));
    }
}
