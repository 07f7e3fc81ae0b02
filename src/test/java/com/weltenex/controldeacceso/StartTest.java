/*
 * Starts the app through AppTestBase in two setups, one after setGateway(true) and one after
 * rememberUser, and checks that the Conexion singleton and the tActual_Maximo label reflect the
 * values set on device beforehand.
 */
package com.weltenex.controldeacceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void localStartReadsVersionAndParameters() throws Exception {
        setGateway(true);
        device.count = 7;
        device.maximo = 30;
        // The device values are set before startApp, so the start reads them.
        MainActivity main = startApp().get();
        Conexion con = Conexion.getInstance();
        assertEquals("local", con.typeOfConection);
        assertEquals(2, con.passerVersion);
        assertEquals(7, con.actual);
        assertEquals(30, con.maximo);
        // The label joins actual and maximo with " / ", so 7 and 30 give "7 / 30".
        assertEquals("7 / 30", ((TextView) main.findViewById(R.id.tActual_Maximo)).getText().toString());
    }

    @Test
    public void webStartLogsInAndReadsTheMaster() throws Exception {
        rememberUser("ana", "secreto");
        device.count = 9;
        MainActivity main = startApp().get();
        Conexion con = Conexion.getInstance();
        assertTrue(con.passerServerSesionIniciada);
        assertTrue(con.masterExist);
        assertTrue(con.conectado);
        assertEquals(2, con.passerVersion);
        assertEquals(9, con.actual);
        // maximo is not set here, so 20 is expected, the value DeviceState.reset assigns.
        assertEquals("9 / 20", ((TextView) main.findViewById(R.id.tActual_Maximo)).getText().toString());
    }
}
