/*
 * Exercises the cloud devices table. Before each test it writes four DispServer rows for one user,
 * remembers that user, starts the app, opens DipositivosNubeActivity and waits for the header plus
 * four device rows. The helpers find a row by the serial in its first cell, read a cell's text or
 * the status dot's drawable, and select a row by clicking it. The tests then drive delete, mode
 * change and pull to refresh, and compare the table, the database and the device's sensor state.
 */
package com.weltenex.controldeacceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


public class DispositivosNubeTest extends AppTestBase {

    static final String USER = "t7nube";
    DipositivosNubeActivity nube;
    ViewGroup table;

    /** The user's devices: the master and sensor1 online (stand-in defaults), sensor2 and esclavo1 offline. */
    @Before
    public void devices() throws Exception {
        // Clearing this user's rows first keeps earlier runs from leaving extra devices that would
        // break the five-row wait.
        sql("delete from DispServer where cliente=?", USER);
        // The insert is positional, so the serial, stored type, number and owning client must
        // follow the DispServer column order.
        sql("insert into DispServer values(?,?,?,?)", "t7-NM", "Maestro", 0, USER);
        sql("insert into DispServer values(?,?,?,?)", "t7-NS1", "Sensor", 1, USER);
        sql("insert into DispServer values(?,?,?,?)", "t7-NS2", "Sensor", 2, USER);
        sql("insert into DispServer values(?,?,?,?)", "t7-NE1", "Esclavo", 1, USER);
        rememberUser(USER, "pw");
        startApp();
        nube = Robolectric.buildActivity(DipositivosNubeActivity.class).setup().get();
        table = nube.findViewById(R.id.linearTableDispositivos);
        // Five children means the header row plus the four devices; loading is asynchronous, hence
        // the 15 s limit.
        waitUntil(() -> table.getChildCount() == 5, 15000);
    }

    /** Cell x of table row r (row 0 is the header). */
    private View cell(int r, int x) {
        // A row is a ViewGroup of cells, and each cell is a ViewGroup wrapping one view, which
        // sits at index 0.
        return ((ViewGroup) ((ViewGroup) table.getChildAt(r)).getChildAt(x)).getChildAt(0);
    }

    private String cellText(int r, int x) {
        return ((TextView) cell(r, x)).getText().toString();
    }

    private int row(String serial) {
        // Starts at 1 to skip the header; when no row shows the serial it returns -1, which the
        // delete test relies on.
        for (int r = 1; r < table.getChildCount(); r++) {
            if (cellText(r, 0).equals(serial)) return r;
        }
        return -1;
    }

    private int dot(String serial) {
        // Column 3 holds the status dot; the shadow reports which drawable resource built its
        // background, so green and red can be compared as resource ids.
        return shadowOf(cell(row(serial), 3).getBackground()).getCreatedFromResId();
    }

    private void select(String serial) {
        table.getChildAt(row(serial)).performClick();
    }

    @Test
    public void tableShowsDevicesOnlineAndSensorMode() {
        // Stored types become display names (Maestro to Master, Esclavo to Slave). The third
        // column shows the sensor mode letter, "-" for the offline sensor, and repeats the type
        // for master and slave.
        String[][] rows = {{"t7-NM", "Master", "Master"}, {"t7-NS1", "Sensor", "A"}, {"t7-NS2", "Sensor", "-"}, {"t7-NE1", "Slave", "Slave"}};
        for (String[] r : rows) {
            int i = row(r[0]);
            assertEquals(r[1], cellText(i, 1));
            assertEquals(r[2], cellText(i, 2));
        }
        // Green marks the devices that report online, and red marks the others.
        assertEquals(R.drawable.shape_circular_cell_green, dot("t7-NM"));
        assertEquals(R.drawable.shape_circular_cell_green, dot("t7-NS1"));
        assertEquals(R.drawable.shape_circular_cell_red, dot("t7-NS2"));
        assertEquals(R.drawable.shape_circular_cell_red, dot("t7-NE1"));
        assertEquals(USER, ((TextView) nube.findViewById(R.id.tvNombreCliente)).getText().toString().trim());
        // The count label matches the four registered devices.
        assertEquals("4", ((TextView) nube.findViewById(R.id.tvDispositivosRegistrados)).getText().toString().trim());
    }

    @Test
    public void deleteOfflineDeviceButNotAnOnlineOne() throws Exception {
        // Deleting needs a selected row and a confirmation; pressing the positive button removes
        // both the table row and the database record.
        select("t7-NE1");
        nube.findViewById(R.id.btnEliminar).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> table.getChildCount() == 4, 15000);
        assertEquals(-1, row("t7-NE1"));
        assertNull(sqlValue("select num_serie from DispServer where num_serie=?", "t7-NE1"));

        // An online device is refused before any dialog. The toast appears, the latest dialog is
        // still the earlier confirmation, and the master's record stays.
        select("t7-NM");
        nube.findViewById(R.id.btnEliminar).performClick();
        assertEquals(app.getString(R.string.no_puede_eliminar_disp), ShadowToast.getTextOfLatestToast());
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Maestro", sqlValue("select tipo_disp from DispServer where num_serie=?", "t7-NM"));
    }

    @Test
    public void changeOnlineSensorMode() throws Exception {
        select("t7-NS1");
        nube.findViewById(R.id.btnCambiarFuncionamiento).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // runs the dialog's OnShowListener
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.spTipoDeFuncionamiento)).setSelection(3);
        // Spinner position 3 corresponds to mode "D", as the wait shows. The change must reach
        // both the table cell and the device's sensor map.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> cellText(row("t7-NS1"), 2).equals("D"), 15000);
        assertEquals("D", device.sensors.get("sensor1"));
    }

    @Test
    public void onlyAnOnlineSensorOffersTheModeChange() {
        View change = nube.findViewById(R.id.btnCambiarFuncionamiento);
        String[] serials = {"t7-NS1", "t7-NS2", "t7-NM", "t7-NE1"};
        // Only the online sensor gets a visible, enabled button; in every other case it is
        // INVISIBLE and disabled.
        int[] visible = {View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE};
        for (int i = 0; i < serials.length; i++) {
            select(serials[i]);
            // The serial is the assertion message, so a failure names the row.
            assertEquals(serials[i], visible[i], change.getVisibility());
            assertEquals(serials[i], visible[i] == View.VISIBLE, change.isEnabled());
        }
    }

    @Test
    public void pullToRefreshShowsANewDevice() throws Exception {
        // A device added to the database shows only after a pull; being offline, it gets a "-"
        // mode and a red dot.
        sql("insert into DispServer values(?,?,?,?)", "t7-NS3", "Sensor", 3, USER);
        pull(nube.findViewById(R.id.swipeDispositivosNube));
        waitUntil(() -> table.getChildCount() == 6, 15000);
        assertEquals("-", cellText(row("t7-NS3"), 2));
        assertEquals(R.drawable.shape_circular_cell_red, dot("t7-NS3"));

        sql("delete from DispServer where cliente=?", USER); // no devices left: only the header stays
        pull(nube.findViewById(R.id.swipeDispositivosNube));
        // With no devices only the header stays, and the count reads 0.
        waitUntil(() -> table.getChildCount() == 1, 15000);
        assertEquals("0", ((TextView) nube.findViewById(R.id.tvDispositivosRegistrados)).getText().toString().trim());
    }
}
