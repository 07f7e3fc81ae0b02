/*
 * Tests the statistics screen against rows written straight into the Estadisticas, EstadisticaHora
 * and DispServer tables for one user. Each test seeds its days with day(), then openStatistics
 * remembers the user, starts the app and opens EstadisticasActivity. The scroll view turning
 * visible is taken as the sign that loading has ended. The tests check the date spinner, the
 * hourly chart, the daily total and peak, the PDF report with its permission gate, and the blank
 * state when no statistics exist.
 */
package com.weltenex.controldeacceso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class EstadisticasTest extends AppTestBase {

    static final String USER = "t7stats";
    EstadisticasActivity stats;

    @Before
    public void cleanDb() throws Exception {
        // All three tables are cleared for this user before each test, so earlier runs cannot add
        // dates or devices.
        for (String table : new String[]{"Estadisticas", "EstadisticaHora", "DispServer"}) {
            sql("delete from " + table + " where cliente=?", USER);
        }
    }

    /**
     * Writes a day's total and peak string, then one hourly row per count starting at 08:00. For
     * example, counts 10, 25, 5 become 08:00=10, 09:00=25 and 10:00=5.
     */
    private void day(String fecha, int total, String peak, int... counts) throws Exception {
        sql("insert into Estadisticas values(?,?,?,?)", USER, fecha, total, peak);
        for (int i = 0; i < counts.length; i++) {
            sql("insert into EstadisticaHora values(?,?,?,?)", USER, fecha, String.format("%02d:00", 8 + i), counts[i]);
        }
    }

    /** Logged-in web start, then the statistics screen once it has loaded. */
    private void openStatistics() throws Exception {
        rememberUser(USER, "pw");
        startApp();
        stats = Robolectric.buildActivity(EstadisticasActivity.class).setup().get();
        // Waits up to 10 s for the scroll view to become visible before any field is read.
        waitUntil(() -> stats.findViewById(R.id.scrollViewEstadisticas).getVisibility() == View.VISIBLE, 10000);
    }

    private String text(int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }

    @Test
    public void datesChartTotalAndPeak() throws Exception {
        day("2024-03-01", 40, "09:00 - 25", 10, 25, 5);
        day("2024-03-02", 12, "08:00 - 7", 7, 5);
        day("2024-03-03", 0, "00:00 - 0"); // a day without hourly rows
        sql("insert into DispServer values(?,?,?,?)", "t7-SM", "Maestro", 0, USER);
        openStatistics();
        Spinner dates = stats.findViewById(R.id.spFecha);
        // Three seeded days give three spinner entries, listed in the order asserted below.
        assertEquals(3, dates.getCount());
        assertEquals("2024-03-01", dates.getItemAtPosition(0));
        assertEquals("2024-03-02", dates.getItemAtPosition(1));
        assertEquals(USER, text(R.id.tvNombreCliente).trim());
        // The serial shown comes from the user's DispServer entry.
        assertEquals("t7-SM", text(R.id.tvNumeroSerie).trim());

        dates.setSelection(1);
        advance(100); // layout notifies the selection
        LineChart chart = stats.findViewById(R.id.lineChart);
        // The second day has two hourly rows, so the single data set holds two entries whose y
        // values are the counts 7 and 5.
        List<Entry> entries = chart.getLineData().getDataSets().get(0).getEntries();
        assertEquals(2, entries.size());
        assertEquals(7f, entries.get(0).getY(), 0f);
        assertEquals(5f, entries.get(1).getY(), 0f);
        // The x-axis formatter maps index 1 to the second hour label; hours start at 08:00, so
        // index 1 is 09:00.
        assertEquals("09:00", chart.getXAxis().getValueFormatter().getFormattedValue(1f));
        assertEquals("12", text(R.id.tvCantidadTotalDia).trim());
        // The peak string "08:00 - 7" is split into its hour and its count, which fill two fields.
        assertEquals("08:00", text(R.id.tvTraficoMaximoHora).trim());
        assertEquals("7", text(R.id.tvTraficoMaximoAforo).trim());

        dates.setSelection(2);
        advance(100);
        // A day with no hourly rows gives an empty data set, and the total shows its stored 0.
        assertEquals(0, chart.getLineData().getDataSets().get(0).getEntries().size());
        assertEquals("0", text(R.id.tvCantidadTotalDia).trim());
    }

    @Test
    public void pdfReportHoldsTheScreenAndIsOpened() throws Exception {
        day("2024-03-01", 40, "09:00 - 25", 10, 25, 5);
        openStatistics();
        advance(100);
        // The report is written to a fixed path under external storage.
        File pdf = new File(Environment.getExternalStorageDirectory(), "Passer - Reportes/PasserPDF.pdf");
        // without the write permission it is asked for, and nothing is written or opened
        stats.findViewById(R.id.btnGenerarPdf).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(stats).getLastRequestedPermission().requestedPermissions);
        assertFalse(pdf.exists());
        // The first started activity is the permission request itself; none should follow, which
        // shows no viewer was opened.
        shadowOf(stats).getNextStartedActivity(); // the permission request
        assertNull(shadowOf(stats).getNextStartedActivity());

        // Both storage permissions are granted before the second click, so that the file can be
        // written.
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        stats.findViewById(R.id.btnGenerarPdf).performClick();
        assertTrue(pdf.exists());
        // ISO-8859-1 maps each byte to one char, so the raw file can be tested for the PDF header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // Page 1 must carry the user name and the selected date.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1);
        assertTrue(text, text.contains(USER));
        assertTrue(text, text.contains("2024-03-01"));
        // After writing the file, the app starts a view intent with the PDF MIME type that points
        // at the file's path.
        Intent view = shadowOf(stats).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(pdf.getAbsolutePath(), view.getData().getPath());
    }

    @Test
    public void noStatisticsLeaveTheDayFieldsBlank() throws Exception {
        openStatistics();
        // With no days the date spinner is disabled and the chart hidden, but the user name still
        // loads and the day fields stay empty.
        assertFalse(stats.findViewById(R.id.spFecha).isEnabled());
        assertEquals(View.INVISIBLE, stats.findViewById(R.id.lineChart).getVisibility());
        assertEquals(USER, text(R.id.tvNombreCliente).trim());
        assertEquals("", text(R.id.tvCantidadTotalDia).trim());
        assertEquals("", text(R.id.tvTraficoMaximoHora).trim());
        assertEquals("", text(R.id.tvTraficoMaximoAforo).trim());
    }
}
