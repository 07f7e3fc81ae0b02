/*
 * Checks the main screen's control tab: the "actual / maximo" count label and its colour, the up,
 * down and reset buttons, pull-to-refresh, a recreated screen, and a refresh over the relay. start
 * puts the app in local mode and clears the device's record of received commands, so each test
 * asserts only the commands it caused. press clicks a button and waits up to 5 s for the label to
 * show the expected count, because the exchange does not finish within the click.
 */
package com.weltenex.controldeacceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class ControlTabTest extends AppTestBase {

    private MainActivity main;
    private TextView cantidad;

    private void start() throws Exception {
        setGateway(true);
        main = startApp().get();
        cantidad = main.findViewById(R.id.tActual_Maximo);
        // Drops the commands sent during start-up so each expected list begins with the test's
        // own.
        device.received.clear();
    }

    /** Presses a button and waits until the count text reads expected. */
    private void press(int button, String expected) throws Exception {
        main.findViewById(button).performClick();
        waitUntil(() -> cantidad.getText().toString().equals(expected), 5000);
    }

    @Test
    public void countIsGreenUpToLimitYellowAboveAndRedAtMaximum() throws Exception {
        device.count = 15; // limite 15, maximo 20
        start();
        assertEquals(app.getString(R.string.conectado), ((TextView) main.findViewById(R.id.tConexion)).getText().toString());
        assertEquals("15 / 20", cantidad.getText().toString());
        // 15 equals limite and shows green, 16 is above it and shows yellow, 20 reaches maximo and
        // shows red, and 19 is yellow again.
        assertEquals(Color.GREEN, cantidad.getCurrentTextColor());
        press(R.id.bArriba, "16 / 20");
        assertEquals(Color.YELLOW, cantidad.getCurrentTextColor());
        // Moves the device's count so that one up press reaches the maximum: 19 + 1 = 20.
        device.count = 19;
        press(R.id.bArriba, "20 / 20");
        assertEquals(Color.RED, cantidad.getCurrentTextColor());
        press(R.id.bAbajo, "19 / 20");
        assertEquals(Color.YELLOW, cantidad.getCurrentTextColor());
    }

    @Test
    public void upAndDownChangeTheDeviceCount() throws Exception {
        start();
        press(R.id.bArriba, "6 / 20");
        assertEquals(6, device.count);
        press(R.id.bAbajo, "5 / 20");
        press(R.id.bAbajo, "4 / 20");
        assertEquals(4, device.count);
        // Every command is preceded by "A" in its exchange.
        assertEquals(Arrays.asList("A", "C+", "A", "C-", "A", "C-"), device.received);
    }

    @Test
    public void resetAsksFirstAndCancelSendsNothing() throws Exception {
        start();
        main.findViewById(R.id.bReset).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.titulo_reset_contador), shadowOf(dialog).getTitle().toString());
        // Cancelling sends nothing: after the confirmed reset the device has received just "A" and
        // "C0".
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        main.findViewById(R.id.bReset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> cantidad.getText().toString().equals("0 / 20"), 5000);
        assertEquals(0, device.count);
        assertEquals(Arrays.asList("A", "C0"), device.received);
    }

    @Test
    public void pullToRefreshReadsVersionThenParameters() throws Exception {
        start();
        device.count = 8;
        device.maximo = 30;
        SwipeRefreshLayout swipe = pull();
        waitUntil(() -> cantidad.getText().toString().equals("8 / 30"), 5000);
        // A refresh sends "B" after "A", and the spinner stops once the reply has been applied.
        assertEquals(Arrays.asList("A", "B"), device.received);
        assertFalse(swipe.isRefreshing());

        // a count pressed while the refresh is on its way: each reply goes to its own request
        pull();
        main.findViewById(R.id.bArriba).performClick();
        waitUntil(() -> cantidad.getText().toString().equals("9 / 30") && !swipe.isRefreshing(), 5000);
        // The refresh's "A", "B" come before the press's "A", "C+", and the count goes from 8 to
        // 9.
        assertEquals(Arrays.asList("A", "B", "A", "B", "A", "C+"), device.received);
    }

    @Test
    public void aRecreatedScreenLeavesNoStatusTimerBehind() throws Exception {
        rememberUser("t5ctl", "pw");
        ActivityController<MainActivity> screen = startApp();
        screen.recreate();
        device.online = false; // the master goes offline: the old timer must not touch its old view
        TextView estado = screen.get().findViewById(R.id.tConexion);
        String off = app.getString(R.string.desconectado);
        // Up to ten 2 s ticks, with 300 ms sleeps so that background work can finish, until the
        // label reads desconectado.
        for (int i = 0; i < 10 && !off.equals(estado.getText().toString()); i++) {
            advance(2000);
            Thread.sleep(300);
        }
        assertEquals(off, estado.getText().toString());
    }

    @Test
    public void webPullToRefreshTakesABareOkAsVersionOne() throws Exception {
        rememberUser("t5ctl", "pw");
        main = startApp().get();
        cantidad = main.findViewById(R.id.tActual_Maximo);
        // With a remembered user and the gateway away from the device, the app connects over the
        // relay.
        waitUntil(() -> Conexion.getInstance().typeOfConection.equals("web"), 5000);
        device.version = 1;
        device.count = 8;
        pull();
        waitUntil(() -> cantidad.getText().toString().equals("8 / 20"), 5000);
        // The bare "OK" reply is taken as version 1, and the count 8 is shown against maximo 20.
        assertEquals(1, Conexion.getInstance().passerVersion);
    }

    /** Pulls the control tab down, as a swipe does. */
    private SwipeRefreshLayout pull() throws Exception {
        // Pulls the control tab's own SwipeRefreshLayout.
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeControl);
        pull(swipe);
        return swipe;
    }
}
