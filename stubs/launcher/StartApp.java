// The start command's launcher: runs the app under Robolectric (its host here) against the
// device/relay stand-in and MariaDB. Not part of the test run; see README.md, "Start".
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.weltenex.controldeacceso.MainActivity;
import com.weltenex.controldeacceso.R;
import com.weltenex.controldeacceso.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String mode = System.getProperty("launch.mode", "local");
        String user = System.getProperty("launch.user", "demo");
        DeviceStandIn standIn = new DeviceStandIn();
        standIn.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            DhcpInfo dhcp = new DhcpInfo();
            if (mode.equals("local")) {
                // The gateway is the device's address, little-endian.
                String[] ip = System.getProperty("passer.device.ip").split("\\.");
                for (int i = 3; i >= 0; i--) dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(ip[i]);
            } else {
                try (Connection c = DriverManager.getConnection("jdbc:mysql://"
                        + System.getProperty("passer.server.ip") + ":3306/PasserDB", "DB_USER", "DB_PASSWORD")) {
                    PreparedStatement st = c.prepareStatement("replace into Clientes values(?,?,?)");
                    st.setString(1, user);
                    st.setString(2, "demo-pass");
                    st.setString(3, user + "@example.com");
                    st.execute();
                }
                app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
                        .putBoolean("passerRememberUser", true).putBoolean("passerSesionAutomatica", true)
                        .putString("passerUser", user).putString("passerUserContrasena", "demo-pass").commit();
            }
            shadowOf(wifi).setDhcpInfo(dhcp);

            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next = null;
            for (int i = 0; i < 300 && next == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(splash).getNextStartedActivity();
            }
            if (next == null) throw new AssertionError("MainActivity was not started");
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Lets the connection monitor and the control tab's timer run a few rounds.
            for (int i = 0; i < 4; i++) {
                Thread.sleep(500);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            }
            TextView state = main.findViewById(R.id.tConexion);
            TextView count = main.findViewById(R.id.tActual_Maximo);
            System.out.println("Mode: " + mode);
            System.out.println("Connection: " + state.getText());
            System.out.println("Count: " + count.getText());

            View root = main.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = "target/start-" + mode + ".png";
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        } finally {
            standIn.stop();
        }
    }
}
