/*
 * Tests the setup tab. Each control sends one command frame to the device, a letter plus a value,
 * and the test checks the frame, the device's resulting state and the screen. The helpers share
 * one flow: click, pick, open, slide and pullToRefresh act on a view, then settle idles the main
 * looper. settle next queues a marker task on AsyncTask.SERIAL_EXECUTOR, waits for it to run, and
 * idles again so posted results reach the UI. Other cases cover version 1 devices, web mode
 * through the relay, values the dialogs refuse, the app language and behaviour while disconnected.
 */
package com.weltenex.controldeacceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/** Setup tab (SetupFragment): each setting and the rules it rests on. */
public class SetupTest extends AppTestBase {

    /** Every control setChildsEnable switches with the display. */
    private static final int[] CONTROLS = {R.id.rlWifi, R.id.rlIdEquipo, R.id.rb12Horas, R.id.rb24Horas,
            R.id.btnSincronizarHora, R.id.sbBrillo, R.id.sbVolumen, R.id.sbVelocidad, R.id.btnColorReloj,
            R.id.rlControlAcceso, R.id.rlAdvertencia, R.id.swAlarmaESI, R.id.swAlarmaSSI, R.id.rbContador,
            R.id.rbReloj, R.id.swMostrarReloj, R.id.rlDelay, R.id.rbDeviceLanguageEs, R.id.rbDeviceLanguageEN};
    /** The ones a version 1 device lacks. */
    private static final int[] V2_ONLY = {R.id.rb12Horas, R.id.rb24Horas, R.id.btnSincronizarHora,
            R.id.btnColorReloj, R.id.rbContador, R.id.rbReloj, R.id.swMostrarReloj, R.id.rlDelay};
    /**
     * The digit pickers in dialog order: pick sets them left to right, and a dialog with fewer
     * digits uses only the first ones.
     */
    private static final int[] PICKERS = {R.id.npID1, R.id.npID2, R.id.npID3, R.id.npID4, R.id.npID5};

    private MainActivity main;

    private void startLocal() throws Exception {
        setGateway(true);
        main = startApp().get();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T v(int id) {
        // The generic return lets callers assign to any View subtype; a wrong type fails with
        // ClassCastException at the assignment.
        return (T) main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private String label(int res, Object value) {
        // Builds "resource text" plus a space plus the value, the form the labels and toasts use.
        return app.getString(res) + " " + value;
    }

    /** Waits until every queued exchange has ended and its result is on the screen. */
    private static void settle() throws Exception {
        idle(); // dialog buttons and show listeners run through the looper
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after
        // every task queued on it earlier.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Allows up to 25 s for the queued work ahead of the marker.
        waitUntil(() -> done.getCount() == 0, 25000);
        // The second idle delivers what the finished tasks posted back to the main thread.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view and waits for the exchange it starts. */
    private void click(int id) throws Exception {
        v(id).performClick();
        settle();
    }

    /** Opens the dialog behind a row, sets its number pickers and presses Accept. */
    private AlertDialog pick(int row, int... digits) throws Exception {
        AlertDialog d = open(row);
        // Digit i sets PICKERS[i]; any picker beyond the digits given keeps its current value.
        for (int i = 0; i < digits.length; i++) ((NumberPicker) d.findViewById(PICKERS[i])).setValue(digits[i]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return d;
    }

    /** Clicks a row and returns the dialog it shows. */
    private AlertDialog open(int row) {
        v(row).performClick();
        idle();
        // Gives the latest dialog shown in the test, which is null if none has been shown yet.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Drags a seek bar to value as a finger does (start, move, release) and waits for the answer. */
    private void slide(int id, int value) throws Exception {
        drag(id, value);
        settle();
    }

    private void drag(int id, int value) throws Exception {
        SeekBar bar = v(id);
        // SeekBar offers no getter for its change listener, so the private field is read by
        // reflection to replay a touch.
        Field f = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
        f.setAccessible(true);
        SeekBar.OnSeekBarChangeListener l = (SeekBar.OnSeekBarChangeListener) f.get(bar);
        l.onStartTrackingTouch(bar);
        // The listener is told the drag started and stopped around the setProgress call, as a
        // finger drag would do.
        bar.setProgress(value);
        l.onStopTrackingTouch(bar);
    }

    private void pullToRefresh() throws Exception {
        // The fragment's root view is the SwipeRefreshLayout.
        pull((SwipeRefreshLayout) SetupFragment.getInstance().getView());
        settle();
    }

    private boolean checked(int id) {
        return ((CompoundButton) v(id)).isChecked();
    }

    @Test
    public void displaySwitchTurnsTheDisplayOffAndOn() throws Exception {
        startLocal();
        // Turning the display off sends E0 and disables every listed control; turning it on sends
        // E1 and enables them again.
        click(R.id.swEncender);
        assertEquals("E0", device.lastReceived());
        assertFalse(device.encendido);
        assertEquals(app.getString(R.string.display_off), text(R.id.tEstadoDisplay));
        // The resource entry name is the assertion message, so a failure names the control.
        for (int id : CONTROLS) assertFalse(main.getResources().getResourceEntryName(id), v(id).isEnabled());
        click(R.id.swEncender);
        assertEquals("E1", device.lastReceived());
        assertTrue(device.encendido);
        assertEquals(app.getString(R.string.display_encendido), text(R.id.tEstadoDisplay));
        for (int id : CONTROLS) assertTrue(main.getResources().getResourceEntryName(id), v(id).isEnabled());
    }

    @Test
    public void wifiDialogSendsSsidAndPassword() throws Exception {
        startLocal();
        AlertDialog d = open(R.id.rlWifi);
        ((EditText) d.findViewById(R.id.etSSID)).setText("Casa"); // an SSID may be short
        ((EditText) d.findViewById(R.id.etPassword)).setText("clave12345");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The frame is F, the SSID, a char 15 and then the password.
        assertEquals("F" + "Casa" + (char) 15 + "clave12345", device.lastReceived());
        assertEquals("Casa", device.wifiSsid);
        assertEquals("clave12345", device.wifiPassword);
        assertEquals(app.getString(R.string.toast_enviado), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
    }

    @Test
    public void deviceIdDialogSendsTheNewIdPadded() throws Exception {
        startLocal();
        AlertDialog d = open(R.id.rlIdEquipo);
        // The ID dialog opens with digits 1 to 5 in order; it is dismissed so that pick opens it
        // afresh.
        for (int i = 0; i < 5; i++) assertEquals(i + 1, ((NumberPicker) d.findViewById(PICKERS[i])).getValue());
        d.dismiss();
        pick(R.id.rlIdEquipo, 5, 4, 3, 2, 1);
        assertEquals("G54321", device.lastReceived());
        assertEquals(54321, device.pin);
        assertEquals(label(R.string.id_del_equipo, 54321), text(R.id.tvIdEquipo));
        pick(R.id.rlIdEquipo, 0, 0, 0, 4, 2);
        // The ID is padded to at least three digits: 54321 goes as G54321, and 0,0,0,4,2 is 42,
        // which goes as G042 and shows as 42.
        assertEquals("G042", device.lastReceived());
        assertEquals(label(R.string.id_del_equipo, 42), text(R.id.tvIdEquipo));
    }

    @Test
    public void timeSyncSendsTheClockWithTheHourFormat() throws Exception {
        startLocal();
        v(R.id.rb12Horas).performClick();
        click(R.id.btnSincronizarHora);
        // Today's date as ddMMyy must be the last six characters of the time the device stored.
        String today = new SimpleDateFormat("ddMMyy").format(new Date());
        // The frame is H, the format flag (1 for 12-hour, 0 for 24-hour) and then twelve digits.
        assertTrue(device.lastReceived(), device.lastReceived().matches("H1[0-9]{12}"));
        assertEquals(today, device.lastTime.substring(6));
        assertTrue(device.formatoHora);
        assertTrue(checked(R.id.rb12Horas));
        assertEquals(app.getString(R.string.toast_enviado), ShadowToast.getTextOfLatestToast());
        v(R.id.rb24Horas).performClick();
        click(R.id.btnSincronizarHora);
        assertTrue(device.lastReceived(), device.lastReceived().matches("H0[0-9]{12}"));
        assertFalse(device.formatoHora);
        assertTrue(checked(R.id.rb24Horas));
    }

    @Test
    public void seekBarsSendBrightnessVolumeAndSpeed() throws Exception {
        startLocal();
        slide(R.id.sbBrillo, 12);
        // Brightness, volume and speed use the letters I, J and K followed by the plain number,
        // and the value label follows.
        assertEquals("I12", device.lastReceived());
        assertEquals(12, device.brillo);
        assertEquals(label(R.string.nivel, 12), text(R.id.tvValorBrillo));
        assertEquals(label(R.string.nivel, 12), ShadowToast.getTextOfLatestToast());
        slide(R.id.sbVolumen, 7);
        assertEquals("J7", device.lastReceived());
        assertEquals(7, device.volumen);
        assertEquals(label(R.string.nivel, 7), text(R.id.tvValorVolumen));
        slide(R.id.sbVelocidad, 2);
        assertEquals("K2", device.lastReceived());
        assertEquals(2, device.velocidad);
        assertEquals(label(R.string.nivel, 2), text(R.id.tvValorVelocidad));
        // A second drag works too: the listener is back on the bar after the answer.
        slide(R.id.sbBrillo, 4);
        assertEquals(4, device.brillo);

        // two drags before the first answer: each answer goes to its own bar
        drag(R.id.sbBrillo, 6);
        drag(R.id.sbVolumen, 2);
        settle();
        Conexion con = Conexion.getInstance();
        assertEquals(Arrays.asList(6, 2), Arrays.asList(con.brillo, con.volumen));
        assertEquals(label(R.string.nivel, 6), text(R.id.tvValorBrillo));
        assertEquals(2, ((SeekBar) v(R.id.sbVolumen)).getProgress());

        device.menuOpen = true; // a refusal is shown
        // After the refusal the device keeps its previous brightness of 6.
        slide(R.id.sbBrillo, 9);
        assertEquals(app.getString(R.string.error_on_menu), ShadowToast.getTextOfLatestToast());
        assertEquals(6, device.brillo);
    }

    @Test
    public void peopleLimitAndWarningDialogs() throws Exception {
        startLocal();
        // The people-limit dialog has four pickers and no fifth: 0,0,4,0 is 40, sent padded to
        // four digits as M0040.
        assertNull(pick(R.id.rlControlAcceso, 0, 0, 4, 0).findViewById(R.id.npID5));
        assertEquals("M0040", device.lastReceived());
        assertEquals(40, device.maximo);
        assertEquals(label(R.string.l_mite_de_personas, 40), text(R.id.tCupoMaximo));
        // The warning dialog closes on success and sends 30 unpadded as N30.
        assertFalse(pick(R.id.rlAdvertencia, 0, 0, 3, 0).isShowing());
        assertEquals("N30", device.lastReceived());
        assertEquals(30, device.limite);
        assertEquals(label(R.string.advertencia_de_l_mite, 30), text(R.id.tAdvertencia));
    }

    @Test
    public void switchesAndChoicesSendAlarmsClockViewAndDeviceLanguage() throws Exception {
        startLocal();
        // Each toggle sends its letter with the new state as 0 or 1; the ESI alarm starts on, so
        // its click sends O0, and the SSI alarm starts off, so its click sends P1.
        click(R.id.swAlarmaESI);
        assertEquals("O0", device.lastReceived());
        assertFalse(device.alarmaESI);
        assertFalse(checked(R.id.swAlarmaESI));
        click(R.id.swAlarmaSSI);
        assertEquals("P1", device.lastReceived());
        assertTrue(device.alarmaSSI);
        assertTrue(checked(R.id.swAlarmaSSI));
        click(R.id.swMostrarReloj);
        assertEquals("R0", device.lastReceived());
        assertFalse(device.mostrarReloj);
        assertFalse(checked(R.id.swMostrarReloj));
        click(R.id.rbReloj);
        assertEquals("Q1", device.lastReceived());
        assertTrue(device.tipoVista);
        assertTrue(checked(R.id.rbReloj));
        click(R.id.rbContador);
        assertEquals("Q0", device.lastReceived());
        assertFalse(device.tipoVista);
        click(R.id.rbDeviceLanguageEN);
        assertEquals("U0", device.lastReceived());
        assertFalse(device.idioma);
        assertTrue(checked(R.id.rbDeviceLanguageEN));
        click(R.id.rbDeviceLanguageEs);
        assertEquals("U1", device.lastReceived());
        assertTrue(device.idioma);
        assertTrue(checked(R.id.rbDeviceLanguageEs));
    }

    @Test
    public void clockColourPaletteSendsTheChosenColour() throws Exception {
        startLocal();
        AlertDialog d = open(R.id.btnColorReloj);
        // Palette swatches are tagged colorN, and the swatch tagged color7 sends L7.
        View colour = d.getWindow().getDecorView().findViewWithTag("color7");
        int expected = ((ColorDrawable) colour.getBackground()).getColor();
        // Makes sure the button really changes colour rather than already matching the swatch.
        assertNotEquals(expected, ((ColorDrawable) v(R.id.btnColorReloj).getBackground()).getColor());
        colour.performClick();
        settle();
        assertEquals("L7", device.lastReceived());
        assertEquals(7, device.colorReloj);
        assertEquals(expected, ((ColorDrawable) v(R.id.btnColorReloj).getBackground()).getColor());
        assertFalse(d.isShowing());
    }

    @Test
    public void delayDialogSendsTwoDigits() throws Exception {
        startLocal();
        AlertDialog d = open(R.id.rlDelay);
        NumberPicker np = d.findViewById(R.id.npID2);
        // The delay dialog's second picker starts at 10; choosing 7 sends two digits, T07.
        assertEquals(10, np.getValue());
        np.setValue(7);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("T07", device.lastReceived());
        assertEquals(7, device.delay);
        assertEquals("Delay: 7", text(R.id.tDelay));
    }

    @Test
    public void appLanguageSwitchesBetweenSpanishAndEnglish() throws Exception {
        setGateway(true);
        ActivityController<MainActivity> controller = startApp();
        main = controller.get();
        Configuration es = new Configuration(app.getResources().getConfiguration());
        es.setLocale(new Locale("es"));
        // The Spanish text comes from a context set to that locale, so no translation has to be
        // written into the test.
        String onEs = app.createConfigurationContext(es).getString(R.string.display_encendido);
        String onEn = app.getString(R.string.display_encendido);
        // If both locales gave the same text, the checks after switching would prove nothing.
        assertNotEquals(onEn, onEs);
        assertTrue(checked(R.id.rbAPPLanguageEN));
        v(R.id.rbAPPLanguageEs).performClick();
        idle();
        assertEquals("es", prefs().getString("Idioma", ""));
        // Changing the language recreates the activity, so the controller holds a new instance and
        // main must be fetched again.
        assertNotEquals(main, controller.get());
        main = controller.get();
        assertEquals(onEs, text(R.id.tEstadoDisplay));
        assertTrue(checked(R.id.rbAPPLanguageEs));
        v(R.id.rbAPPLanguageEN).performClick();
        idle();
        assertEquals("en", prefs().getString("Idioma", ""));
        main = controller.get();
        assertEquals(onEn, text(R.id.tEstadoDisplay));
    }

    @Test
    public void pullToRefreshShowsTheDevicesNewValues() throws Exception {
        startLocal();
        device.brillo = 3;
        device.maximo = 50;
        device.pin = 777;
        device.alarmaSSI = true;
        device.tipoVista = true;
        device.delay = 4;
        device.encendido = false;
        pullToRefresh();
        // A refresh sends B and fills every control from the values the device now holds.
        assertEquals("B", device.lastReceived());
        assertEquals(3, ((SeekBar) v(R.id.sbBrillo)).getProgress());
        assertEquals(label(R.string.nivel, 3), text(R.id.tvValorBrillo));
        assertEquals(label(R.string.l_mite_de_personas, 50), text(R.id.tCupoMaximo));
        assertEquals(label(R.string.id_del_equipo, 777), text(R.id.tvIdEquipo));
        assertEquals("Delay: 4", text(R.id.tDelay));
        assertTrue(checked(R.id.swAlarmaSSI));
        assertTrue(checked(R.id.rbReloj));
        assertFalse(checked(R.id.swEncender));
        assertEquals(app.getString(R.string.display_off), text(R.id.tEstadoDisplay));
        click(R.id.swEncender); // the switches listen again after a refresh
        assertEquals("E1", device.lastReceived());
    }

    @Test
    public void webModeSendsThroughTheRelayAndRefreshes() throws Exception {
        rememberUser("t6setup", "clave6");
        main = startApp().get();
        // Splash leaves the connection type unset in web mode: the monitor's first round sets it.
        waitUntil(() -> "web".equals(Conexion.getInstance().typeOfConection), 10000);
        click(R.id.swAlarmaSSI);
        assertTrue(standIn.relayFrames.contains("ct6setup\rmaestro\rP1"));
        assertTrue(device.alarmaSSI);
        assertTrue(checked(R.id.swAlarmaSSI));
        device.brillo = 2;
        standIn.relayFrames.clear();
        pullToRefresh();
        // In web mode the refresh's relay frames must have A before B.
        assertTrue(standIn.relayFrames.toString(), standIn.relayFrames.indexOf("ct6setup\rmaestro\rA")
                < standIn.relayFrames.indexOf("ct6setup\rmaestro\rB"));
        assertEquals(2, ((SeekBar) v(R.id.sbBrillo)).getProgress());
        sql("delete from Clientes where nombre_usuario=?", "t6setup");
    }

    @Test
    public void dialogsRefuseShortWifiCredentialsAndAWarningNotBelowTheLimit() throws Exception {
        startLocal();
        int sent = device.received.size();
        AlertDialog d = open(R.id.rlWifi);
        EditText ssid = d.findViewById(R.id.etSSID), pass = d.findViewById(R.id.etPassword);
        // An empty SSID and a seven-character password are both refused with the same toast, and
        // the dialog stays open.
        for (String[] c : new String[][]{{"", "clave12345"}, {"OficinaNorte", "1234567"}}) {
            ssid.setText(c[0]);
            pass.setText(c[1]);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals(app.getString(R.string.toast_error_contrasena_ssid), ShadowToast.getTextOfLatestToast());
            assertTrue(d.isShowing());
        }
        d.dismiss();
        // A warning of 20 equals the limit and is refused; the warning must be below the limit.
        d = pick(R.id.rlAdvertencia, 0, 0, 2, 0); // 20 = maximo
        assertEquals(app.getString(R.string.error_advertencia_de_limite), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // Nothing was sent during these refusals, and the device keeps its warning of 15.
        assertEquals(sent, device.received.size());
        assertEquals(15, device.limite);
    }

    @Test
    public void versionOneDeviceUsesThreeDigitsAndLacksNewControls() throws Exception {
        device.version = 1;
        startLocal();
        for (int id : V2_ONLY) assertFalse(main.getResources().getResourceEntryName(id), v(id).isEnabled());
        assertTrue(v(R.id.sbBrillo).isEnabled());
        // A version 1 ID dialog has only three pickers; digits 0,0,0 send G001 and show 1.
        AlertDialog d = pick(R.id.rlIdEquipo, 0, 0, 0);
        assertNull(d.findViewById(R.id.npID4));
        assertNull(d.findViewById(R.id.npID5));
        assertEquals("G001", device.lastReceived());
        assertEquals(label(R.string.id_del_equipo, 1), text(R.id.tvIdEquipo));
        // The limit also uses three pickers here: 0,3,0 goes as M030.
        assertNull(pick(R.id.rlControlAcceso, 0, 3, 0).findViewById(R.id.npID4));
        assertEquals("M030", device.lastReceived());
        assertEquals(30, device.maximo);
    }

    @Test
    public void offlineControlsSnapBackAndSendNothing() throws Exception {
        startLocal();
        settle(); // the connection monitor's first round
        // Forcing the flag off makes the controls act offline while the gateway keeps answering.
        Conexion.getInstance().conectado = false;
        int sent = device.received.size();
        click(R.id.swAlarmaESI);
        click(R.id.swEncender);
        slide(R.id.sbBrillo, 14);
        // Each control snaps back: the switches stay on and brightness stays at 8.
        assertTrue(checked(R.id.swAlarmaESI));
        assertTrue(checked(R.id.swEncender));
        assertEquals(8, ((SeekBar) v(R.id.sbBrillo)).getProgress());
        assertEquals(label(R.string.nivel, 8), text(R.id.tvValorBrillo));
        // The wifi row opens no dialog while offline.
        assertNull(open(R.id.rlWifi));
        assertEquals(sent, device.received.size());
    }
}
