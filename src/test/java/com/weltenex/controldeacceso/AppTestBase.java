package com.weltenex.controldeacceso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;
import standin.DeviceState;

/**
 * Shared set-up of the tests: the device/relay stand-in on its ports, a fresh Conexion and fresh
 * fragments for every test, the phone's Wi-Fi gateway, and the PasserDB database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static DeviceStandIn standIn;
    DeviceState device;
    Context app;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new DeviceStandIn();
        standIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Before
    public void resetApp() throws Exception {
        for (Class<?> c : new Class<?>[]{Conexion.class, ControlFragment.class, MenssagesFragment.class, SetupFragment.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        standIn.state.reset();
        standIn.relayFrames.clear();
        device = standIn.state;
        app = RuntimeEnvironment.getApplication();
        setGateway(false);
    }

    /** The phone's Wi-Fi gateway: the device's address (local mode) or another one (web mode). */
    void setGateway(boolean onDevice) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = onDevice ? 0x0100007F : 0x0101A8C0; // 127.0.0.1 or 192.168.1.1, little-endian
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
    }

    /** A user in Clientes, remembered with automatic login, as after a registration. */
    void rememberUser(String user, String pass) throws Exception {
        sql("delete from Clientes where nombre_usuario=?", user);
        sql("insert into Clientes values(?,?,?)", user, pass, user + "@example.com");
        prefs().edit().putBoolean("passerRememberUser", true).putBoolean("passerSesionAutomatica", true)
                .putString("passerUser", user).putString("passerUserContrasena", pass).commit();
    }

    /** Runs SplashActivity to its end and starts the MainActivity it hands over to. */
    ActivityController<MainActivity> startApp() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 30000);
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    }

    /** Pulls a SwipeRefreshLayout down, as a swipe does: it starts refreshing and calls its listener. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Runs the main looper until cond holds, letting background tasks work; fails after ms. */
    static void waitUntil(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + ms + " ms");
            Thread.sleep(20);
        }
    }

    /** Moves the main looper's clock on, running what was posted with a delay. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/PasserDB", "DB_USER", "DB_PASSWORD");
    }

    static void sql(String sql, Object... args) throws Exception {
        try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            st.execute();
        }
    }

    static String sqlValue(String sql, Object... args) throws Exception {
        try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            ResultSet rs = st.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
