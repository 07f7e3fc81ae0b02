/*
 * Shows a client's daily traffic statistics and exports them as a PDF report. onCreate hides the
 * content and starts GetEstadisticas, which on a background thread fetches the master device
 * serial and the per-day statistics through the shared Conexion singleton, then posts run to the
 * main-thread Handler. run removes the progress view and fills the header and the date spinner.
 * Picking a date calls setData, which draws that day's hourly counts and totals. The PDF button
 * copies the shown labels and values into a report through createandDisplayPdf, and viewPdf opens
 * it only when the report was written.
 */
package com.weltenex.controldeacceso;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class EstadisticasActivity extends AppCompatActivity {

    Spinner spFecha;
    private LineChart lineChart;
    private LineDataSet lineDataSet;
    TextView tvCantidadTotalDia;
    TextView tvAforoMaximo;
    TextView tvCliente;
    TextView tvNumSerie;
    TextView tvHorarioTrabajo;
    TextView tvTraficoMaximoHora;
    TextView tvTraficoMaximoAforo;
    /**
     * One element per date, in the same order as the spinner entries, so a spinner position
     * indexes this list directly; the background task replaces the whole list.
     */
    ArrayList<Estadisticas> estadisticas;
    Button btnGenerarPdf;
    Context context;
    /**
     * Stays empty until GetEstadisticas reads the serial from con.uniqueDataServer.
     */
    String numeroSerie = "";
    Handler handler;
    Runnable run;
    Conexion con;
    ScrollView scrollViewEstadisticas;
    LinearLayout linearProgressEstadisticas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.estadisticas_activity);
        context = this;
        spFecha = (Spinner) findViewById(R.id.spFecha);
        lineChart = (LineChart) findViewById(R.id.lineChart);
        tvCliente = (TextView) findViewById(R.id.tvNombreCliente);
        tvNumSerie = (TextView) findViewById(R.id.tvNumeroSerie);
        tvAforoMaximo = (TextView) findViewById(R.id.tvAforoMaximo);
        tvCantidadTotalDia = (TextView) findViewById(R.id.tvCantidadTotalDia);
        tvTraficoMaximoHora = (TextView) findViewById(R.id.tvTraficoMaximoHora);
        tvTraficoMaximoAforo = (TextView) findViewById(R.id.tvTraficoMaximoAforo);
        tvHorarioTrabajo = (TextView) findViewById(R.id.tvHorarioTrabajo);
        scrollViewEstadisticas = (ScrollView) findViewById(R.id.scrollViewEstadisticas);
        linearProgressEstadisticas = (LinearLayout) findViewById(R.id.linearProgressEstadisticas);
        btnGenerarPdf = (Button) findViewById(R.id.btnGenerarPdf);
        // The report holds what the screen shows, one label and value a line.
        btnGenerarPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // labels and values are parallel arrays: labels[i] is printed beside values[i], so
                // a new report row must be added to both at the same index.
                int[] labels = {R.string.lbl_cliente, R.string.lbl_numero_serie, R.string.lbl_aforo_maximo,
                        R.string.lbl_horario_trabajo, R.string.lbl_fecha, R.string.lbl_cantidad_total_dia,
                        R.string.lbl_trafico_maximo_hora, R.string.lbl_trafico_maximo_aforo};
                CharSequence[] values = {tvCliente.getText(), tvNumSerie.getText(), tvAforoMaximo.getText(),
                        tvHorarioTrabajo.getText(), Objects.toString(spFecha.getSelectedItem(), ""), tvCantidadTotalDia.getText(),
                        tvTraficoMaximoHora.getText(), tvTraficoMaximoAforo.getText()};
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < labels.length; i++) {
                    // trim drops the padding spaces that run and setData put around each value, so
                    // " 35 " is written as "35".
                    text.append(getText(labels[i])).append(": ").append(values[i].toString().trim()).append("\n");
                }
                // Without the write permission no report was written, so none is opened.
                if (createandDisplayPdf(text.toString()))
                    viewPdf("PasserPDF.pdf", "Passer - Reportes");
            }
        });
        // The content stays hidden behind the progress layout until run shows it.
        scrollViewEstadisticas.setVisibility(View.INVISIBLE);
        estadisticas = new ArrayList<Estadisticas>();
        con = Conexion.getInstance();
        lineChart.getAxisLeft().setTextColor(Color.WHITE); // left y-axis
        lineChart.getXAxis().setTextColor(Color.WHITE);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getLegend().setTextColor(Color.WHITE);
        lineChart.getAxisLeft().setGridColor(Color.BLACK);
        lineChart.getAxisRight().setGridColor(Color.BLACK);
        lineChart.getXAxis().setGridColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineColor(Color.BLACK);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getDescription().setEnabled(false);
        // The chart stays disabled and hidden until run finds at least one day of data.
        lineChart.setEnabled(false);
        lineChart.setVisibility(View.INVISIBLE);
        // A Handler built without a Looper binds to the thread running onCreate, the main thread,
        // so run posted from the background task executes there and can touch views.
        handler = new Handler();
        run = new Runnable() {
            @Override
            public void run() {
                ((ViewGroup)linearProgressEstadisticas.getParent()).removeView(linearProgressEstadisticas);
                scrollViewEstadisticas.setVisibility(View.VISIBLE);
                // With no statistics only the client header is filled; the spinner is disabled,
                // the chart hidden and the per-day fields blanked.
                if(estadisticas.size() > 0) {
                    spFecha.setEnabled(true);
                    lineChart.setEnabled(true);
                    lineChart.setVisibility(View.VISIBLE);
                    tvCliente.setText(" " + con.nameUser + " ");
                    tvNumSerie.setText(" " + numeroSerie + " ");
                    tvAforoMaximo.setText(" " + con.maximo + " ");
                    tvHorarioTrabajo.setText(" " + con.horario + " ");
                    String[] list = new String[estadisticas.size()];
                    for (int i = 0; i < estadisticas.size(); i++) {
                        list[i] = estadisticas.get(i).fecha;
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Setting the adapter makes the spinner select position 0, which fires
                    // onItemSelected and so setData(0) draws the first date.
                    spFecha.setAdapter(adapter);
                }else{
                    spFecha.setEnabled(false);
                    lineChart.setEnabled(false);
                    lineChart.setVisibility(View.INVISIBLE);
                    tvCliente.setText(" " + con.nameUser + " ");
                    tvNumSerie.setText(" " + numeroSerie + " ");
                    tvAforoMaximo.setText(" " + con.maximo + " ");
                    tvHorarioTrabajo.setText(" " + con.horario + " ");
                    tvCantidadTotalDia.setText(" ");
                    tvTraficoMaximoHora.setText(" ");
                    tvTraficoMaximoAforo.setText(" ");
                }
            }
        };
        spFecha.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                ((TextView) parent.getChildAt(0)).setBackground(context.getResources().getDrawable(R.drawable.spinner_drawable));
                // Guards the index into estadisticas when a selection arrives while the list is
                // empty.
                if(estadisticas.size() > 0)
                setData(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // SERIAL_EXECUTOR runs AsyncTasks one at a time in submission order.
        new GetEstadisticas().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 comes from the write request and 1 from the read request in
        // createandDisplayPdf; a grant needs no action, a denial shows the same toast for both.
        switch (requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                   // SI DENEGÓ EL PERMISO
                    Toast.makeText(this, "Ha negado el permiso de escribir en tu almacenamiento, no podrá descargar reportes.", Toast.LENGTH_LONG).show();
                }
                // Keeps case 1 from falling through into case 2.
                return;
            }case 2:{
                if(!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "Ha negado el permiso de escribir en tu almacenamiento, no podrá descargar reportes.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Draws day pos on the chart: point i has x = i and y = cantidad[i], and the x-axis label for
     * i is horas[i]; the day's total and peak fields are then updated.
     */
    void setData(int pos){

        // Drops the previous day's data before the new set is added.
        lineChart.clear();
        ArrayList<Entry> entries = new ArrayList<Entry>();
        String[] horas = estadisticas.get(pos).horas;
        int[] cantidad = estadisticas.get(pos).cantidad;

        // The loop is bounded by horas, so cantidad must hold at least horas.length counts.
        for(int i=0; i<horas.length; i++){
            entries.add(new Entry(i, cantidad[i]));
        }

        lineDataSet = new LineDataSet(entries, context.getResources().getString(R.string.aforo) );
        LineData linedata = new LineData();
        linedata.addDataSet(lineDataSet);
        lineChart.setData(linedata);
        lineChart.getLineData().setValueTextColor(Color.WHITE);
        lineChart.getLineData().setValueTextSize(8f);
        // With force set, exactly horas.length labels are spread evenly from the first to the last
        // x; for 3 hours the points are x = 0, 1, 2, so each label lands on an integer and reads
        // horas[0..2].
        lineChart.getXAxis().setLabelCount(horas.length, true);
        lineChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int v = (int) value;
                // Values past the last hour get an empty label instead of indexing outside horas.
                if(v >= horas.length)
                    return "";
                else
                    return horas[v];
            }
        });
        tvCantidadTotalDia.setText(" " + estadisticas.get(pos).cantidad_total + " ");
        // The first five characters of trafico_maximo are shown as the peak hour and everything
        // from index 8 as the peak value, so the string must be at least eight characters long or
        // substring throws.
        tvTraficoMaximoHora.setText(" " + estadisticas.get(pos).trafico_maximo.substring(0,5) + " ");
        tvTraficoMaximoAforo.setText(" " + estadisticas.get(pos).trafico_maximo.substring(8)+ " ");

    }

    /**
     * No parameters are read; all input and output passes through the shared Conexion instance and
     * the activity fields.
     */
    private class GetEstadisticas extends AsyncTask<String, Void , Void>{

        @Override
        protected Void doInBackground(String... params) {
            //SACAR NUMERO DE SERIE MAESTRO DEL CLIENTE
            // escape the user name so it cannot break out of the SQL literal
            String cliente = String.valueOf(con.nameUser).replace("\\", "\\\\").replace("'", "''");
            con.sql = "select num_serie from DispServer where cliente='" + cliente + "' and tipo_disp='Maestro'";
            // Clearing both fields before the query means a failed lookup leaves numeroSerie empty
            // instead of reusing an earlier result.
            con.uniqueDataServer = "";
            con.passerServerError = "";
            con.GetUniqueDataMySQL();
            numeroSerie = con.uniqueDataServer;

            // Assigned on the background thread; run reads it only after the post below, so the UI
            // sees the new list.
            estadisticas = con.GetEstadisticas();
            handler.post(run);
            return null;
        }
    }


    /**
     * Writes text as one centered Courier paragraph to PasserPDF.pdf in the "Passer - Reportes"
     * folder of external storage. The FileOutputStream replaces any earlier report. Without the
     * write permission it asks for it (request code 2), writes nothing and returns false.
     */
    public boolean createandDisplayPdf(String text) {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, 2);
            return false;
        }

        Document doc = new Document();

        try {
            // Creamos el fichero con el nombre que deseemos.
            File f = new File( Environment.getExternalStorageDirectory(), "/Passer - Reportes");
            f.mkdirs();
            File file = new File(f, "PasserPDF.pdf");
            // if file doesnt exists, then create it
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileOutputStream truncates an existing file, so each report overwrites the last.
            PdfWriter.getInstance(doc, new FileOutputStream(file));

            doc.open();
            Paragraph p1 = new Paragraph(text);
            Font paraFont= new Font(Font.FontFamily.COURIER);
            p1.setAlignment(Paragraph.ALIGN_CENTER);
            p1.setFont(paraFont);
            //add paragraph to document
            doc.add(p1);

        } catch (DocumentException de) {
            Log.e("PDFCreator", "DocumentException:" + de);
        } catch (IOException e) {
            Log.e("PDFCreator", "ioException:" + e);
        }
        finally {
            // Closing the document finishes the PDF and releases the output stream.
            doc.close();

        }
        // Read permission is asked for, with request code 1, only when no rationale is pending;
        // the answer arrives in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
        }
        // True whenever the write permission was held; write exceptions are only logged, so this
        // reports the permission check rather than the write.
        return true;
    }
    private void viewPdf(String file , String directory){
        // Builds the same path createandDisplayPdf wrote to: external storage, then the directory,
        // then the file name.
        File pdfFile = new File(Environment.getExternalStorageDirectory() + "/" + directory +"/"+ file);
        Uri path = Uri.fromFile(pdfFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Raised when no installed app handles application/pdf.
            Toast.makeText(EstadisticasActivity.this, "Can't read pdf file", Toast.LENGTH_SHORT).show();
        }
    }
}
