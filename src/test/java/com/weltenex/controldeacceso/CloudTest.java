/*
 * Drives the cloud screen the way a user would. Each test starts the app through the splash
 * screen, opens CloudActivity from the main screen's cloud button and waits for Conexion's
 * websocket to the relay. It then clicks buttons and fills dialogs, and checks the toasts, dialog
 * titles, PasserDB rows, saved preferences, frames seen by the relay and the device state. The
 * helpers click, positiveToast, login and registerDevice wrap these dialog steps. setGateway(true)
 * puts Conexion in local mode, where some buttons talk to the device directly.
 */
package com.weltenex.controldeacceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CloudTest extends AppTestBase {

    /**
     * Test user names whose Clientes and DispServer rows cleanDb removes before each test, so
     * every test starts with neither user nor their devices present.
     */
    static final String USER = "t7cloud", NEW = "t7new";
    ActivityController<CloudActivity> screen;
    CloudActivity cloud;
    Conexion con;

    @Before
    public void cleanDb() throws Exception {
        // JUnit 4 runs a superclass @Before first, so this runs after resetApp has reset the
        // singletons and the device state.
        sql("delete from Clientes where nombre_usuario in (?,?)", USER, NEW);
        sql("delete from DispServer where cliente in (?,?)", USER, NEW);
    }

    /** Starts the app the real way and opens the cloud screen from the main screen's button. */
    private void openCloud() throws Exception {
        // startApp returns only after the splash screen has handed over, so the main screen is
        // already set up when its button is clicked.
        MainActivity main = startApp().get();
        main.findViewById(R.id.btnCloud).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The click must have started CloudActivity, and that same intent is used to build it.
        assertEquals(CloudActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(CloudActivity.class, next).setup();
        cloud = screen.get();
        con = Conexion.getInstance();
        // Most dialogs here send their work over the relay, so the websocket must be open before
        // any button is pressed; this waits up to 10 s.
        waitUntil(() -> con.ws != null && con.ws.isOpen(), 10000);
    }

    private AlertDialog click(int button) throws Exception {
        // Remembers the dialog shown before the click so that a click opening no dialog returns
        // null instead of an older dialog.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        cloud.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // runs the dialog's OnShowListener
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Compared by identity: the same object means the click showed nothing new.
        return d == before ? null : d;
    }

    private static void type(AlertDialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** Clicks the dialog's positive button and returns the next toast's text. */
    private static String positiveToast(AlertDialog d) throws Exception {
        // Counting toasts, rather than reading the latest text, keeps an earlier toast with the
        // same text from passing as the answer, as with the repeated clicks in
        // registrationAndLoginRules.
        int n = ShadowToast.shownToastCount();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast can follow background work, so this idles the main looper for up to 15 s while
        // waiting for it.
        waitUntil(() -> ShadowToast.shownToastCount() > n, 15000);
        return ShadowToast.getTextOfLatestToast();
    }

    private String text(int id) {
        return ((TextView) cloud.findViewById(id)).getText().toString();
    }

    private String str(int id) {
        return app.getString(id);
    }

    private void login(String user, String pass) throws Exception {
        AlertDialog d = click(R.id.btnIniciarSesion);
        type(d, R.id.etNuevaSesionNombreUsuario, user);
        type(d, R.id.etNuevaSesionContrasena, pass);
        // Does not wait: callers wait on the session label or the session flag themselves.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private String registerDevice(String serial, int type) throws Exception {
        AlertDialog d = click(R.id.btnRegistrarDispositivo);
        type(d, R.id.etNumeroDeSerie, serial);
        ((Spinner) d.findViewById(R.id.spTipoDeEquipo)).setSelection(type);
        String toast = positiveToast(d);
        // Closes the dialog so the next registration opens a fresh one through click.
        d.dismiss();
        return toast;
    }

    @Test
    public void registerUserRemembersAndStartsTheSession() throws Exception {
        openCloud();
        AlertDialog d = click(R.id.btnRegistrarse);
        type(d, R.id.etNombreUsuario, NEW);
        type(d, R.id.etContrasenaUsuario, "clave1");
        type(d, R.id.etCorreoUsuario, "nuevo@example.com");
        ((CheckBox) d.findViewById(R.id.cbRecordarUsuario)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.cbInicioSesionAutomatico)).setChecked(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A successful registration shows a new dialog, and its title confirms that the user was
        // created.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != d, 10000);
        assertEquals(str(R.string.usuario_creado), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("clave1", sqlValue("select contrasena from Clientes where nombre_usuario=?", NEW));
        assertEquals("nuevo@example.com", sqlValue("select correo from Clientes where nombre_usuario=?", NEW));
        assertTrue(prefs().getBoolean("passerRememberUser", false));
        assertTrue(prefs().getBoolean("passerSesionAutomatica", false));
        assertEquals(NEW, prefs().getString("passerUser", ""));
        assertEquals("clave1", prefs().getString("passerUserContrasena", ""));
        assertEquals(str(R.string.sesion_iniciada) + " " + NEW, text(R.id.estadoDeLaSesion));
        // The relay learns of the session through a frame made of "a", the user name, a carriage
        // return and "app".
        waitUntil(() -> standIn.relayFrames.contains("a" + NEW + "\rapp"), 5000);
    }

    @Test
    public void logInAndLogOut() throws Exception {
        sql("insert into Clientes values(?,?,?)", USER, "pw", "c@example.com");
        openCloud();
        login(USER, "pw");
        waitUntil(() -> text(R.id.estadoDeLaSesion).equals(str(R.string.sesion_iniciada) + " " + USER), 10000);
        assertEquals(str(R.string.cerrar_sesion), text(R.id.btnIniciarSesion));
        waitUntil(() -> standIn.relayFrames.contains("a" + USER + "\rapp"), 5000);

        cloud.findViewById(R.id.btnIniciarSesion).performClick();
        assertEquals(str(R.string.no_ha_iniciado_sesi_n), text(R.id.estadoDeLaSesion));
        // Logging out changes the label and the flag at once, while the "a \rapp" frame with an
        // empty user reaches the relay later, hence the wait.
        assertFalse(con.passerServerSesionIniciada);
        waitUntil(() -> standIn.relayFrames.contains("a \rapp"), 5000);
    }

    @Test
    public void registerDevice() throws Exception {
        rememberUser(USER, "pw");
        openCloud();
        assertEquals(str(R.string.equipo_registrado), registerDevice("t7-M1", 0));
        // A master is stored with type "Maestro" and index 0 for its user.
        assertEquals("Maestro", sqlValue("select tipo_disp from DispServer where num_serie=? and cliente=? and indice=0", "t7-M1", USER));
    }

    @Test
    public void configureRemoteConnectionInLocalMode() throws Exception {
        // With the gateway at the device's address Conexion switches to local mode (localAP), and
        // the remote-connection dialog sends its settings straight to the device.
        setGateway(true);
        openCloud();
        waitUntil(() -> con.localAP, 10000);
        AlertDialog d = click(R.id.btnConfigConRemota);
        type(d, R.id.etWWWSSID, "Oficina");
        type(d, R.id.etWWWPassword, "clave123");
        type(d, R.id.etWWWCliente, USER);
        type(d, R.id.etWWWNumeroDeSerie, "t7-M1");
        // The four typed fields arrive on the device as remote SSID, password, user and serial.
        assertEquals(str(R.string.toast_enviado), positiveToast(d));
        assertEquals("Oficina", device.remoteSsid);
        assertEquals("clave123", device.remotePassword);
        assertEquals(USER, device.remoteUser);
        assertEquals("t7-M1", device.remoteSerial);
    }

    @Test
    public void enableAndDisableStatisticsService() throws Exception {
        rememberUser(USER, "pw");
        openCloud();
        // Each press opens a confirmation dialog; confirming it toggles the service on the device,
        // which receives "W1" to enable and "W0" to disable.
        click(R.id.btnHabilitarServicio).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the device flag and the screen label, because the label is updated apart
        // from the device.
        waitUntil(() -> device.servicio && text(R.id.tEstadoDelServicio).equals(str(R.string.estado_servicio_habilitado)), 15000);
        assertEquals(str(R.string.deshabilitar_estadisticas), text(R.id.btnHabilitarServicio));

        click(R.id.btnHabilitarServicio).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !device.servicio && text(R.id.tEstadoDelServicio).equals(str(R.string.estado_del_servicio_deshabilitado)), 15000);
        assertTrue(device.received.contains("W1") && device.received.contains("W0"));
    }

    @Test
    public void setWorkingHours() throws Exception {
        rememberUser(USER, "pw");
        openCloud();
        AlertDialog d = click(R.id.btnEstablecerHorario);
        NumberPicker from = d.findViewById(R.id.npHoraEntrada);
        assertEquals(8, from.getValue()); // the device's schedule, read with "B" at the start
        // The new times are 07:30 to 19:45.
        from.setValue(7);
        ((NumberPicker) d.findViewById(R.id.npMinEntrada)).setValue(30);
        ((NumberPicker) d.findViewById(R.id.npHoraSalida)).setValue(19);
        ((NumberPicker) d.findViewById(R.id.npMinSalida)).setValue(45);
        assertEquals(str(R.string.horario_establecido), positiveToast(d));
        // Stored as "HH:MM - HH:MM" with two-digit fields, so 7, 30, 19, 45 becomes "07:30 -
        // 19:45" both on the device and in Conexion.horario.
        assertEquals("07:30 - 19:45", device.horario);
        assertEquals("07:30 - 19:45", con.horario);

        con.horario = ""; // no schedule known yet: the dialog opens at 00:00
        d = click(R.id.btnEstablecerHorario);
        assertEquals(0, ((NumberPicker) d.findViewById(R.id.npHoraEntrada)).getValue());
        assertEquals(0, ((NumberPicker) d.findViewById(R.id.npMinSalida)).getValue());
    }

    @Test
    public void statisticsButtonOpensStatistics() throws Exception {
        rememberUser(USER, "pw");
        openCloud();
        cloud.findViewById(R.id.btnVerEstadisticas).performClick();
        // Checks only the started intent; the statistics screen itself is not built.
        assertEquals(EstadisticasActivity.class.getName(), shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cloudDevicesButtonOpensCloudDevices() throws Exception {
        rememberUser(USER, "pw");
        openCloud();
        cloud.findViewById(R.id.btnVerDispositivosEnLaNube).performClick();
        assertEquals(DipositivosNubeActivity.class.getName(), shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusIsRefreshedEveryTwoSeconds() throws Exception {
        rememberUser(USER, "pw");
        // The user stays remembered in the preferences but is missing from Clientes, so the login
        // attempted at start-up fails.
        sql("delete from Clientes where nombre_usuario=?", USER); // the automatic login fails at the start
        openCloud();
        assertEquals(str(R.string.no_ha_iniciado_sesi_n), text(R.id.estadoDeLaSesion));
        assertEquals(str(R.string.estado_del_servicio_deshabilitado), text(R.id.tEstadoDelServicio));
        sql("insert into Clientes values(?,?,?)", USER, "pw", "c@example.com");
        // Moving the clock by 2 s runs a round of the connection monitor, which retries the login
        // in the background, hence the wait on the flag.
        advance(2000); // the connection monitor logs in again
        waitUntil(() -> con.passerServerSesionIniciada, 10000);
        // A further 2 s tick lets the screen's status timer copy the new session state into the
        // label and the buttons.
        advance(2000);
        assertEquals(str(R.string.sesion_iniciada) + " " + USER, text(R.id.estadoDeLaSesion));
        assertEquals(str(R.string.cerrar_sesion), text(R.id.btnIniciarSesion));
        // Registering a user is disabled while a session is open.
        assertFalse(cloud.findViewById(R.id.btnRegistrarse).isEnabled());

        // After destroy, setting habilitarServicio and moving the clock must leave the service
        // label unchanged, which shows that no timer is still updating it.
        screen.destroy(); // the status timer ends with the screen
        con.habilitarServicio = true;
        advance(2000);
        assertEquals(str(R.string.estado_del_servicio_deshabilitado), text(R.id.tEstadoDelServicio));
    }

    @Test
    public void registrationAndLoginRules() throws Exception {
        sql("insert into Clientes values(?,?,?)", USER, "pw", "c@example.com");
        openCloud();
        // Each row holds name, password, email and the expected toast: a bad email, an empty name,
        // an empty password and a name that already exists.
        Object[][] refused = {{NEW, "pw", "no-es-correo", R.string.correo_no_valido}, {"", "pw", "a@example.com", R.string.nombre_usuario_no_valido},
                {NEW, "", "a@example.com", R.string.contrasena_no_valida}, {USER, "otra", "a@example.com", R.string.usuario_ya_existe}};
        AlertDialog d = click(R.id.btnRegistrarse);
        // All four attempts go through one dialog, so a refused attempt leaves the dialog open for
        // the next one.
        for (Object[] r : refused) {
            type(d, R.id.etNombreUsuario, (String) r[0]);
            type(d, R.id.etContrasenaUsuario, (String) r[1]);
            type(d, R.id.etCorreoUsuario, (String) r[2]);
            assertEquals(str((Integer) r[3]), positiveToast(d));
        }
        d.dismiss();
        // None of the refused attempts created NEW, and the existing USER's password is unchanged.
        assertNull(sqlValue("select nombre_usuario from Clientes where nombre_usuario=?", NEW));
        assertEquals("pw", sqlValue("select contrasena from Clientes where nombre_usuario=?", USER));

        // Gives the login a working session.
        login(USER, "pw"); // the refused registration's error must not spoil the login
        waitUntil(() -> con.passerServerSesionIniciada, 10000);
        cloud.findViewById(R.id.btnIniciarSesion).performClick(); // log out

        AlertDialog l = click(R.id.btnIniciarSesion);
        type(l, R.id.etNuevaSesionNombreUsuario, USER);
        // Both a wholly wrong password and the right one in another case get the usuario_no_existe
        // toast and leave no session open.
        for (String wrong : new String[]{"mala", "PW"}) { // a password in the wrong case is wrong too
            type(l, R.id.etNuevaSesionContrasena, wrong);
            assertEquals(str(R.string.usuario_no_existe), positiveToast(l));
            assertFalse(con.passerServerSesionIniciada);
        }
    }

    @Test
    public void deviceRegistrationRules() throws Exception {
        rememberUser(USER, "pw");
        // Seeds USER with a master at index 0, a slave at index 3 and a sensor at index 5.
        sql("insert into DispServer values(?,?,?,?)", "t7-M0", "Maestro", 0, USER);
        sql("insert into DispServer values(?,?,?,?)", "t7-E3", "Esclavo", 3, USER);
        sql("insert into DispServer values(?,?,?,?)", "t7-S5", "Sensor", 5, USER);
        openCloud();
        // A serial already in DispServer is refused, and so is a second master for the same user.
        assertEquals(str(R.string.numero_serie_ya_existe), registerDevice("t7-E3", 1));
        assertEquals(str(R.string.equipo_maestro_ya_existe), registerDevice("t7-M9", 0));
        assertEquals(str(R.string.equipo_registrado), registerDevice("t7-E4", 1));
        assertEquals(str(R.string.equipo_registrado), registerDevice("t7-S6", 2));
        // Here the new slave gets 4, after the slave at 3, and the new sensor gets 6, after the
        // sensor at 5.
        assertEquals("4", sqlValue("select indice from DispServer where num_serie=?", "t7-E4"));
        assertEquals("6", sqlValue("select indice from DispServer where num_serie=?", "t7-S6"));
        // A 31-character serial ("t7-" plus 28 characters) is refused with the over-length toast.
        assertEquals(str(R.string.numero_serie_mas_9_caracteres), registerDevice("t7-" + "x".repeat(28), 2));
        // Five rows: the three seeded devices and the two accepted ones.
        assertEquals("5", sqlValue("select count(*) from DispServer where cliente=?", USER));
    }

    @Test
    public void cloudButtonsRefuseWhileTheRelayIsDown() throws Exception {
        // With the relay down Conexion cannot open its websocket; the finally block restarts it
        // because the relay is shared by all the test classes.
        standIn.stop();
        try {
            startApp();
            // Built without the main screen's intent, since the main screen is not used here.
            cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
            int[] buttons = {R.id.btnRegistrarse, R.id.btnIniciarSesion, R.id.btnRegistrarDispositivo, R.id.btnHabilitarServicio,
                    R.id.btnEstablecerHorario, R.id.btnVerEstadisticas, R.id.btnVerDispositivosEnLaNube};
            for (int b : buttons) {
                // Cleared before each click so that the assertion reads this button's own toast.
                ShadowToast.reset();
                cloud.findViewById(b).performClick();
                assertEquals(str(R.string.servidor_no_responde_verifique_internet), ShadowToast.getTextOfLatestToast());
            }
            // Neither the statistics button nor the cloud-devices button started a screen.
            assertNull(shadowOf(cloud).getNextStartedActivity());
        } finally {
            standIn.start();
        }
    }

    @Test
    public void cloudButtonsWorkInLocalMode() throws Exception {
        setGateway(true);
        openCloud();
        waitUntil(() -> con.localAP, 10000);
        // In local mode, enabling the service reports that the master cannot be reached,
        // statistics say no session is open, and registration still opens its dialog.
        cloud.findViewById(R.id.btnHabilitarServicio).performClick();
        assertEquals(str(R.string.error_conexion_maestro), ShadowToast.getTextOfLatestToast());
        cloud.findViewById(R.id.btnVerEstadisticas).performClick();
        assertEquals(str(R.string.no_ha_iniciado_sesi_n), ShadowToast.getTextOfLatestToast());
        AlertDialog d = click(R.id.btnRegistrarse);
        assertEquals(str(R.string.registrar_nuevo_usuario), shadowOf(d).getTitle().toString());
    }
}
