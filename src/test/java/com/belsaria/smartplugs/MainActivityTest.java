package com.belsaria.smartplugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belsaria.smartplugs.database.DatabaseHelper;
import com.belsaria.smartplugs.objects.Plug;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import plugstandin.PlugStandIn;

/** The app's jobs as a user runs them, against the plug stand-in where a plug must answer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance(app);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlugStandIn standIn;

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("discovery_address", "127.0.0.1").commit();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        db.getWritableDatabase().delete("plugs", null, null);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    private long store(String uuid, String host, String label) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("host", host);
        values.put("mac", "5C:CF:7F:00:00:AA");
        values.put("label", label);
        return db.insertOrUpdatePlug(values);
    }

    private long store(PlugStandIn.Plug plug) {
        return store(plug.uuid, plug.ip, plug.getName());
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Opens the plug's screen and waits for its first reading or error. */
    private void open(long plugId) throws Exception {
        start().onPlugSelected(new Plug(activity, plugId));
        waitFor(() -> view(R.id.label_power) != null && (text(R.id.label_power).length() > 0 || text(R.id.internalEmpty).length() > 0));
    }

    private boolean editShown() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(R.id.edit_plug).isVisible();
    }

    @Test
    public void startsWithTheStoredPlugsAndOpensOne() throws Exception {
        store("stored-1", "127.0.0.9", "Desk");
        store("stored-2", "127.0.0.9", "Fridge");
        start();
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("network_list_fragment")).getListView();
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Desk", ((TextView) list.getChildAt(0).findViewById(R.id.plug_name)).getText().toString());
        assertEquals("Fridge", ((TextView) list.getChildAt(1).findViewById(R.id.plug_name)).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DetailFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlugListFragment);
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void discoveryStoresAndListsThePlugsThatAnswer() throws Exception {
        standIn = new PlugStandIn(2).start();
        start();
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("network_list_fragment")).getListView();
        waitFor(() -> list.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            PlugStandIn.Plug found = standIn.plugs.get(i);
            assertEquals(found.getName(), ((TextView) list.getChildAt(i).findViewById(R.id.plug_name)).getText().toString());
            ContentValues key = new ContentValues();
            key.put("uuid", found.uuid);
            Plug stored = new Plug(app, db.getId(key));
            assertEquals(found.ip, stored.getIpAddress());
            assertEquals(found.mac, stored.getMacAddress());
            assertEquals("HomeNet", stored.getSsid());
        }
    }

    @Test
    public void showsLiveReadingsOrTheConnectionError() throws Exception {
        standIn = new PlugStandIn(2).start();
        open(store(standIn.plugs.get(1)));
        assertEquals("240.0 W", text(R.id.label_power));
        assertEquals("2.0 kWh", text(R.id.label_energy));
        assertEquals(activity.getString(R.string.label_on), text(R.id.label_switch));
        assertEquals(View.GONE, view(R.id.progressContainer).getVisibility());
        assertTrue(editShown());
        controller.pause().stop().destroy();

        long lost = store("unreachable", "127.0.0.9", "Lost");
        open(lost);
        assertEquals(View.VISIBLE, view(R.id.internalEmpty).getVisibility());
        assertEquals(View.GONE, view(R.id.internalFull).getVisibility());
        assertFalse(editShown());

        // Found again at a served address, the plug is read when the screen starts again.
        db.setPlugString(lost, "host", standIn.plugs.get(1).ip);
        controller.pause().stop().start().resume();
        waitFor(() -> text(R.id.label_power).equals("240.0 W"));
    }

    @Test
    public void toggleSwitchesThePlugOffAndOn() throws Exception {
        standIn = new PlugStandIn(1).start();
        PlugStandIn.Plug plug = standIn.plugs.get(0);
        open(store(plug));
        view(R.id.button_toggle).performClick();
        waitFor(() -> text(R.id.label_power).equals("0.0 W"));
        assertFalse(plug.isOn());
        assertEquals(activity.getString(R.string.label_off), text(R.id.label_switch));
        assertEquals(activity.getString(R.string.label_turn_on), text(R.id.button_toggle));

        view(R.id.button_toggle).performClick();
        waitFor(() -> text(R.id.label_switch).equals(activity.getString(R.string.label_on)));
        assertTrue(plug.isOn());
        assertEquals(activity.getString(R.string.label_turn_off), text(R.id.button_toggle));
    }

    private void answerReset(int button) {
        view(R.id.button_reset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void resetAsksFirstAndClearsTheEnergyOnOk() throws Exception {
        standIn = new PlugStandIn(1).start();
        PlugStandIn.Plug plug = standIn.plugs.get(0);
        open(store(plug));
        answerReset(DialogInterface.BUTTON_NEGATIVE);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(plug.getEnergy() >= 1000);

        answerReset(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> plug.getEnergy() < 1);
    }

    /** Runs the edit screen as the detail screen starts it and hands its result back. */
    private void edit(String name, int loadId, String expectedName, int expectedLoadId) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(shadow.clickMenuItem(R.id.edit_plug));
        Intent request = shadow.getNextStartedActivityForResult().intent;
        Activity configuration = Robolectric.buildActivity(ConfigurationActivity.class, request).setup().get();
        assertEquals(expectedName, ((EditText) configuration.findViewById(R.id.edit_name)).getText().toString());
        assertEquals(expectedLoadId, ((Spinner) configuration.findViewById(R.id.loads_spinner)).getSelectedItemPosition());
        ((EditText) configuration.findViewById(R.id.edit_name)).setText(name);
        ((Spinner) configuration.findViewById(R.id.loads_spinner)).setSelection(loadId);
        assertTrue(shadowOf(configuration).clickMenuItem(R.id.done_configuration));
        assertTrue(configuration.isFinishing());
        shadow.receiveResult(request, shadowOf(configuration).getResultCode(), shadowOf(configuration).getResultIntent());
    }

    @Test
    public void editRenamesThePlugAndStoresItsLoad() throws Exception {
        standIn = new PlugStandIn(1).start();
        PlugStandIn.Plug plug = standIn.plugs.get(0);
        long id = store(plug);
        db.setPlugInt(id, "category", 1);
        open(id);
        edit("Kitchen {lamp}", 2, "Plug 1", 1);
        waitFor(() -> "Kitchen {lamp}".equals(plug.getName()) && "Kitchen {lamp}".equals(activity.getTitle().toString()));
        assertEquals("Kitchen {lamp}", db.getPlugString(id, "label", null));
        assertEquals(2, db.getPlugInt(id, "category", -1));

        edit("", 3, "Kitchen {lamp}", 2);
        assertEquals("Kitchen {lamp}", db.getPlugString(id, "label", null));
        assertEquals(3, db.getPlugInt(id, "category", -1));
        assertEquals("Kitchen {lamp}", plug.getName());
    }

    @Test
    public void aboutShowsThePlugsIdentity() {
        long id = store("about-uuid", "127.0.0.7", "Hall");
        Intent intent = new Intent(app, ConfigurationActivity.class).putExtra("plugId", id);
        Activity configuration = Robolectric.buildActivity(ConfigurationActivity.class, intent).setup().get();
        configuration.findViewById(R.id.about_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("127.0.0.7") && message.contains("5C:CF:7F:00:00:AA") && message.contains("about-uuid"));
    }

    @Test
    public void setHostStoresTheAddressThePlugAnswers() throws Exception {
        standIn = new PlugStandIn(2).start();
        Plug plug = new Plug(app, store(standIn.plugs.get(1)));
        Locale locale = Locale.getDefault();
        try {
            // A Turkish dotless i must not hide the reply, nor Arabic digits garble the command.
            Locale.setDefault(new Locale("tr"));
            plug.setHost("mqtt.home", 1883);
            waitFor(() -> plug.getHostPort() == 1883);
            assertEquals("mqtt.home", plug.getHostAddress());
            assertEquals("mqtt.home", standIn.plugs.get(1).getHost());
            Locale.setDefault(new Locale("ar"));
            plug.setHost("mqtt.home", 8883);
            waitFor(() -> plug.getHostPort() == 8883);
        } finally {
            Locale.setDefault(locale);
            plug.close();
        }
    }
}
