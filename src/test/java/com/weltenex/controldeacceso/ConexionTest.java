/*
 * Tests Conexion directly rather than through the screens. It covers how setParams parses the
 * parameter string for protocol versions 1 and 2, the error clientStream leaves for each way a
 * device exchange can fail, the cloud-device list when the relay never answers, and the lost
 * connection after a web request gets no answer. Each test gets a fresh Conexion singleton from
 * the base class and, where Conexion needs resources, passes it the application through
 * setupContext.
 */
package com.weltenex.controldeacceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketState;

import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ConexionTest extends AppTestBase {

    @Test
    public void setParamsReadsVersionOneAndTwoLayouts() {
        Conexion con = Conexion.getInstance();
        // passerVersion selects which layout setParams reads from dataReceive.
        con.passerVersion = 1;
        // actual 007, maximo 030, limite 015, brillo 08, velocidad 12, volumen 3, pin 045, ESI SSI on idioma
        con.dataReceive = "007030015081230451010";
        con.setParams();
        assertEquals(Arrays.asList(7, 30, 15, 8, 12, 3, 45), Arrays.asList(con.actual, con.maximo, con.limite,
                con.brillo, con.velocidadMensaje, con.volumen, con.pin));
        assertEquals(Arrays.asList(true, false, true, false), Arrays.asList(con.alarmaESI, con.alarmaSSI, con.encendido, con.idioma));
        // The version 1 layout has no schedule, so horario stays empty.
        assertEquals("", con.horario);

        con.passerVersion = 2;
        // ... then formatoHora 1, colorReloj 12, tipoVista 1, mostrarReloj 0, delay 09, horario (13),
        // servicio 1, and the wide actual 1234, maximo 2000, limite 1500, pin 54321
        con.dataReceive = "007030015081230450101" + "1121009" + "07:30 - 19:45" + "1" + "12342000150054321";
        con.setParams();
        // The wide values at the end replace the narrow ones from the start: actual 1234 instead
        // of 7, maximo 2000 instead of 30, limite 1500 instead of 15 and pin 54321 instead of 45.
        assertEquals(Arrays.asList(1234, 2000, 1500, 8, 12, 3, 54321, 12, 9), Arrays.asList(con.actual, con.maximo,
                con.limite, con.brillo, con.velocidadMensaje, con.volumen, con.pin, con.colorReloj, con.delayDetector));
        assertEquals(Arrays.asList(false, true, false, true, true, true, false, true), Arrays.asList(con.alarmaESI,
                con.alarmaSSI, con.encendido, con.idioma, con.formatoHora, con.tipoVista, con.mostrarReloj, con.habilitarServicio));
        assertEquals("07:30 - 19:45", con.horario);
    }

    @Test
    public void clientStreamReportsEachKindOfFailure() throws Exception {
        Conexion con = Conexion.getInstance();
        con.setupContext(app);

        device.version = 1; // bare "OK": no remote set-up ("V") on version 1
        con.clientStream("Vred\rclave\rana\r123", Conexion.TypesOfClientSocket.clientSend);
        // On version 1 the exchange stops after "A" with "Error version", so the device never
        // receives the "V" command and its remote SSID stays unset.
        assertEquals("Error version", con.error);
        assertEquals(1, con.passerVersion);
        assertEquals(Collections.singletonList("A"), device.received);
        assertNull(device.remoteSsid);

        device.version = 2;
        device.menuOpen = true;
        con.clientStream("C+", Conexion.TypesOfClientSocket.clientRequest);
        assertEquals(app.getString(R.string.error_on_menu), con.error);
        // An open menu on the device refuses "C+" with error_on_menu and leaves its count at the
        // starting 5.
        assertEquals(5, device.count);

        device.menuOpen = false;
        con.clientStream("DVhola", Conexion.TypesOfClientSocket.clientSend);
        assertEquals("", con.error);
        // The device keeps "hola" from "DVhola", while "Dhola" is refused with error_x.
        assertEquals("hola", device.lastMessage);
        con.clientStream("Dhola", Conexion.TypesOfClientSocket.clientSend); // refused: no colour
        assertEquals(app.getString(R.string.error_x), con.error);

        // a device that hangs up before answering "A", or after it
        for (String reply : new String[]{"", "OK2\n"}) {
            // Port 0 lets the system pick a free port.
            try (ServerSocket hangUp = new ServerSocket(0)) {
                new Thread(() -> {
                    try (Socket s = hangUp.accept()) {
                        // The server writes the reply, closes its own output and then reads until
                        // the client closes, so the client sees either no answer or "OK2\n"
                        // followed by the end of the stream.
                        s.getOutputStream().write(reply.getBytes());
                        s.shutdownOutput();
                        s.getInputStream().readAllBytes();
                    } catch (IOException ignored) {
                        // the test ends the exchange
                    }
                }).start();
                // Points Conexion at this server for the next exchange.
                con.port = hangUp.getLocalPort();
                con.clientStream("B", Conexion.TypesOfClientSocket.clientRequest);
                assertEquals(app.getString(R.string.error_x), con.error);
            }
        }

        con.port = 1; // nothing listens there
        con.clientStream("B", Conexion.TypesOfClientSocket.clientRequest);
        assertEquals(app.getString(R.string.error_x), con.error);
    }

    @Test
    public void deviceListGivesUpOnASilentRelay() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Accepts connections and frames but never sends anything back.
        WebSocketServer silent = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onStart() { started.countDown(); }
            public void onOpen(org.java_websocket.WebSocket c, ClientHandshake h) { }
            public void onMessage(org.java_websocket.WebSocket c, String frame) { } // never answers
            public void onClose(org.java_websocket.WebSocket c, int code, String reason, boolean remote) { }
            public void onError(org.java_websocket.WebSocket c, Exception e) { }
        };
        silent.start();
        // Waits until the server is listening before the client connects.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        sql("delete from DispServer where cliente=?", "t5silent");
        sql("insert into DispServer values(?,?,?,?)", "t5-SM", "Maestro", 0, "t5silent");
        Conexion con = Conexion.getInstance();
        con.setupContext(app);
        con.nameUser = "t5silent";
        // Sets the websocket directly instead of having Conexion open its own link.
        con.ws = new WebSocketFactory().createSocket("ws://127.0.0.1:" + silent.getPort() + "/ws").connect();
        // Runs on another thread with a 30 s cap, so a call that never gives up fails the test
        // instead of hanging it.
        List<DispositivosNube> list = Executors.newSingleThreadExecutor().submit(con::GetDispositivosNube).get(30, TimeUnit.SECONDS);
        assertEquals(1, list.size());
        // The registered master is still listed but is marked offline when the relay stays silent.
        assertFalse(list.get(0).en_linea);
        con.ws.disconnect();
        silent.stop();
        sql("delete from DispServer where cliente=?", "t5silent");
    }

    @Test
    public void unansweredWebRequestLosesTheConnection() throws Exception {
        rememberUser("t5_conexion", "clave5");
        MainActivity main = startApp().get();
        Conexion con = Conexion.getInstance();
        // resetApp left the gateway away from the device, so startApp connected in web mode
        // through the relay.
        assertTrue(con.conectado);
        // let the monitor's first round end (it would open a new link), then drop the relay link
        advance(0);
        CountDownLatch rounds = new CountDownLatch(1);
        // A task queued behind AsyncTask's serial executor runs only after the tasks queued before
        // it, including the monitor's round, have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(rounds::countDown);
        assertTrue(rounds.await(5, TimeUnit.SECONDS));
        con.ws.disconnect();
        // The relay link is closed before the request, so the request cannot be answered.
        waitUntil(() -> con.ws.getState() == WebSocketState.CLOSED, 5000);

        // The up press goes through the relay; with no answer Conexion shows the lost-connection
        // toast, clears conectado, and the device count stays at its starting 5.
        main.findViewById(R.id.bArriba).performClick();
        String lost = app.getString(R.string.error_se_ha_perdido_conexion);
        waitUntil(() -> lost.equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertFalse(con.conectado);
        assertEquals(5, device.count);
    }
}
