/*
 * Covers the main screen: tab and pager sync with icon tints, the info, devices and cloud buttons,
 * and the connection monitor in local and web modes. Each test either turns the gateway on for
 * local mode or remembers a user for web mode, then starts the app, drives the UI and advances the
 * looper. afterRounds repeats monitor rounds of two seconds of looper time with a short real
 * sleep, and returns as soon as its condition holds.
 */
package com.weltenex.controldeacceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

public class MainScreenTest extends AppTestBase {

    @Test
    public void tabsAndPagerMoveTogether() throws Exception {
        setGateway(true);
        MainActivity main = startApp().get();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertTabs(tabs, 0);

        // Selecting a tab moves the pager, and moving the pager selects the tab; both directions
        // are checked, and the tints follow each time.
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        assertTabs(tabs, 1);

        pager.setCurrentItem(2);
        assertEquals(2, tabs.getSelectedTabPosition());
        assertTabs(tabs, 2);
    }

    @Test
    public void infoButtonShowsNameAndVersion() throws Exception {
        setGateway(true);
        MainActivity main = startApp().get();
        main.findViewById(R.id.btnInfo).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The button starts InfoActivity, and the captured intent is then used to build that
        // activity.
        assertEquals(InfoActivity.class.getName(), next.getComponent().getClassName());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.app_name), text(info.findViewById(R.id.tvAppName)));
        // The version label is the prefix string followed by " 1.0".
        assertEquals(app.getString(R.string.info_version) + " 1.0", text(info.findViewById(R.id.tvVersion)));
    }

    @Test
    public void devicesButtonOpensDevicesScreen() throws Exception {
        setGateway(true);
        MainActivity main = startApp().get();
        main.findViewById(R.id.btnDispositivos).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void devicesButtonRefusesVersionOneAndIgnoresOffline() throws Exception {
        // A version 1 device makes the devices button show an error dialog instead of starting
        // DeviceActivity.
        device.version = 1;
        setGateway(true);
        MainActivity main = startApp().get();
        main.findViewById(R.id.btnDispositivos).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_version), text(dialog.findViewById(R.id.tvMessageOnCreateUser)));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Once the gateway is off and the monitor has noticed, the button does nothing: no new
        // dialog and no activity.
        setGateway(false);
        advance(2000);
        waitUntil(() -> !Conexion.getInstance().conectado, 5000);
        main.findViewById(R.id.btnDispositivos).performClick();
        // assertSame proves no newer dialog was created.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cloudButtonOpensCloudScreen() throws Exception {
        setGateway(true);
        MainActivity main = startApp().get();
        main.findViewById(R.id.btnCloud).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CloudActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void localMonitorFollowsTheGateway() throws Exception {
        setGateway(true);
        MainActivity main = startApp().get();
        Conexion con = Conexion.getInstance();
        TextView estado = main.findViewById(R.id.tConexion);
        assertEquals(app.getString(R.string.conectado), text(estado));

        setGateway(false);
        // Losing the gateway drops the connection and switches its type to web; the status label
        // changes after a further 2 s of looper time.
        assertTrue(afterRounds(() -> !con.conectado));
        assertEquals("web", con.typeOfConection);
        advance(2000);
        assertEquals(app.getString(R.string.desconectado), text(estado));
    }

    @Test
    public void webMonitorFollowsMasterAndLogsInAgain() throws Exception {
        rememberUser("t5_main", "clave5");
        startApp();
        Conexion con = Conexion.getInstance();
        assertTrue(con.conectado);

        // Toggling whether the master reports online drives the web monitor's connected flag both
        // ways.
        device.online = false;
        assertTrue(afterRounds(() -> !con.conectado));
        device.online = true;
        assertTrue(afterRounds(() -> con.conectado));

        // the relay link drops: the monitor reconnects and logs in again with the remembered user
        String login = "at5_main\rapp";
        // Earlier login frames are counted, so the check below expects exactly one more after the
        // reconnect.
        long logins = standIn.relayFrames.stream().filter(login::equals).count();
        WebSocket link = con.ws;
        link.disconnect();
        // The socket must be fully closed before the monitor rounds run, or the drop might not be
        // seen.
        waitUntil(() -> link.getState() == WebSocketState.CLOSED, 5000);
        assertTrue(afterRounds(() -> !con.conectado));
        assertTrue(afterRounds(() -> con.conectado));
        assertEquals(logins + 1, standIn.relayFrames.stream().filter(login::equals).count());
    }

    /** Runs monitor rounds (2 s of looper time each) until cond holds; false after 6 rounds. */
    private static boolean afterRounds(BooleanSupplier cond) throws InterruptedException {
        // Six rounds bound the wait at 12 s of looper time and about 1.8 s of real time.
        for (int i = 0; i < 6; i++) {
            advance(2000);
            // The real sleep gives work off the main thread time to finish before the looper is
            // advanced again and the condition read.
            Thread.sleep(300);
            advance(0);
            if (cond.getAsBoolean()) return true;
        }
        return false;
    }

    private static void assertTabs(TabLayout tabs, int selected) {
        for (int i = 0; i < 3; i++) {
            // The selected tab's icon is tinted white and the other two rgb(154,174,224), both
            // with SRC_IN.
            int colour = i == selected ? Color.WHITE : Color.rgb(154, 174, 224);
            // The filters are compared by equals, so colour and mode must both match.
            assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN), tabs.getTabAt(i).getIcon().getColorFilter());
        }
        assertEquals(selected, tabs.getSelectedTabPosition());
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }
}
