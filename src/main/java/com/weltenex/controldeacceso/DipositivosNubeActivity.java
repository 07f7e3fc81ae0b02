/*
 * Shows the cloud devices of the user named by con.nameUser as a table of rows built in code. It
 * lets the user delete an offline device and change the operating mode of an online sensor.
 * Background AsyncTasks call the shared Conexion singleton and store results in dispNube or in
 * Conexion's fields, then post Runnables to Handlers made on the main thread: run rebuilds the
 * table, runFunc applies a mode reply and runRefresh shows the swipe spinner. All tasks use the
 * serial executor, so a reload, a delete and a mode change never overlap. Selecting a row stores
 * its serial number in btnEliminar's content description, which both the delete path and the
 * mode-change path read back.
 */
package com.weltenex.controldeacceso;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;

public class DipositivosNubeActivity extends AppCompatActivity {
    Conexion con;
    ScrollView scrollViewDisp;
    Context context;
    LinearLayout linearTable;
    LinearLayout linearProgress;
    TextView tvCliente;
    TextView tvNumeroDisp;
    /**
     * Latest device list; background tasks replace it as a whole, then run, the delete button and
     * runFunc read it on the main thread.
     */
    ArrayList<DispositivosNube> dispNube;
    AlertDialog.Builder builder;
    /**
     * Shared by the delete dialog and the mode dialog; runFunc dismisses whichever dialog was
     * created last.
     */
    AlertDialog dialog;
    Button btnEliminar;
    Button btnCambiarFuncionamiento;
    /**
     * Created in onCreate on the main thread, so run executes there even when it is posted from
     * doInBackground.
     */
    Handler handler;
    Runnable run;
    /**
     * True until the first successful render removes the progress layout; it keeps that removal
     * from happening twice.
     */
    boolean progressExist = true;
    /**
     * Set by EliminarDisp when a delete fails; run reads it, shows the server error once and
     * clears it.
     */
    boolean error = false;
    /**
     * Runs runFunc on the main thread once SendWebSocket has a reply or has timed out.
     */
    Handler func;
    Runnable runFunc;
    /**
     * Lets EliminarDisp turn on the swipe spinner from its background thread before it reloads the
     * list.
     */
    Handler refresh;
    Runnable runRefresh;
    SwipeRefreshLayout swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dispositivos_nube_layout);

        con = Conexion.getInstance();
        context = this;

        //instanciación de objetos
        swipe = findViewById(R.id.swipeDispositivosNube);
        scrollViewDisp = findViewById(R.id.scrollViewDispositivosNube);
        tvCliente = findViewById(R.id.tvNombreCliente);
        tvNumeroDisp = findViewById(R.id.tvDispositivosRegistrados);
        linearTable = findViewById(R.id.linearTableDispositivos);
        linearProgress = findViewById(R.id.linearProgressDispNube);
        btnEliminar = findViewById(R.id.btnEliminar);
        btnCambiarFuncionamiento = findViewById(R.id.btnCambiarFuncionamiento);

        //se deshabilita el boton eliminar porque no se ha seleccionado un dispositivo en la tabla
        btnEliminar.setEnabled(false);
        // The mode button only appears for a selected online sensor row, so it also starts
        // disabled and hidden.
        btnCambiarFuncionamiento.setEnabled(false);
        btnCambiarFuncionamiento.setVisibility(View.INVISIBLE);

        // Pulling down reloads the list; run turns the spinner off when rendering ends.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetDispNube().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        });

        //se oculta el scrollView de la lista de dispositivos
        scrollViewDisp.setVisibility(View.INVISIBLE);

        // Starts empty so the delete button's lookup has a list to search before the first load
        // returns.
        dispNube = new ArrayList<>();
        handler = new Handler();
        // Renders dispNube into linearTable on the main thread. When the error flag is set it only
        // shows the server message and returns, leaving the current table and the swipe state
        // unchanged. Otherwise it drops the progress layout once, rebuilds every row after the
        // first child, and resets both buttons because the new rows are unselected.
        run = new Runnable() {
            @Override
            public void run() {
                if(error){
                    error = false;
                    Toast.makeText(context, con.passerServerError, Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    if (progressExist) {
                        ((ViewGroup) linearProgress.getParent()).removeView(linearProgress);
                    }
                    progressExist = false;

                    scrollViewDisp.setVisibility(View.VISIBLE);

                    //Informacion sobre el usuario
                    tvCliente.setText(" " + con.nameUser + " ");
                    tvNumeroDisp.setText(" " + dispNube.size() + " ");

                    //Eliminamos los controles de la lista antes de renderizar la lista con la nueva información;
                    //las filas nuevas salen sin seleccionar, asi que se deshabilitan los botones
                    if(linearTable.getChildCount()>1){
                        // Starting at index 1 with a count of childCount minus one removes every
                        // child but the first; for example 6 children leave 1.
                        linearTable.removeViews(1,linearTable.getChildCount()-1);
                    }
                    btnEliminar.setEnabled(false);
                    btnCambiarFuncionamiento.setEnabled(false);
                    btnCambiarFuncionamiento.setVisibility(View.INVISIBLE);
                    if (dispNube.size() > 0) {
                        //convierto a pixeles ciertos valores para el diseño
                        float altoFila = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, context.getResources().getDisplayMetrics());
                        float anchoFila = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                        float textElementSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());
                        float altoSem = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
                        float anchoSem = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams llParams;

                        // Language code of the current locale, used below to translate the type
                        // and mode labels.
                        String functionLanguage = context.getResources().getConfiguration().locale.getLanguage();

                        for (int i = 0; i < dispNube.size(); i++) {
                            View v;
                            //creo un linear layout que sera el contenedor de cada fila
                            final LinearLayout cell = new LinearLayout(context);
                            cell.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            cell.setOrientation(LinearLayout.HORIZONTAL);
                            // The row's identity is packed as serial,id,online so the click
                            // handler can split it back into three parts without reading dispNube.
                            cell.setContentDescription(dispNube.get(i).numero_serie+","+dispNube.get(i).id+","+dispNube.get(i).en_linea);
                            // The view id is the row's index in dispNube.
                            cell.setId(i);
                            // Four columns: serial, type, mode and a status dot; the first three
                            // are text cells 100 dp wide.
                            for (int x = 0; x < 4; x++) {
                                TextView tv;
                                LinearLayout linearInsFila = new LinearLayout(context);
                                llParams = new LinearLayout.LayoutParams((int) anchoFila, (int) altoFila);
                                llParams.gravity = Gravity.CENTER_VERTICAL;
                                linearInsFila.setLayoutParams(llParams);
                                linearInsFila.setOrientation(LinearLayout.VERTICAL);
                                linearInsFila.setBackground(context.getResources().getDrawable(R.drawable.table_container));
                                linearInsFila.setGravity(Gravity.CENTER);
                                if (x < 3) {
                                    tv = new TextView(context);
                                    tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT));
                                    if (x == 0) {
                                        tv.setText(dispNube.get(i).numero_serie);
                                    }
                                    if (x == 1) {
                                        // For any language but Spanish, Maestro and Esclavo become
                                        // Master and Slave; Sensor stays as it is, and any other
                                        // type leaves the cell blank.
                                        if (!functionLanguage.equals("es") && !dispNube.get(i).tipo.equals("Sensor")) {
                                            if (dispNube.get(i).tipo.equals("Maestro")) {
                                                tv.setText("Master");
                                            }
                                            if (dispNube.get(i).tipo.equals("Esclavo")) {
                                                tv.setText("Slave");
                                            }
                                        } else {
                                            tv.setText(dispNube.get(i).tipo);
                                        }
                                    }
                                    if (x == 2) {
                                        // The mode is translated only when the language is exactly
                                        // en, unlike the type column.
                                        if (functionLanguage.equals("en") && dispNube.get(i).funcionamiento.equals("Maestro")) {
                                            tv.setText("Master");
                                        } else if (functionLanguage.equals("en") && dispNube.get(i).funcionamiento.equals("Esclavo")) {
                                            tv.setText("Slave");
                                        } else {
                                            tv.setText(dispNube.get(i).funcionamiento);
                                        }
                                    }
                                    tv.setTextSize(12);
                                    tv.setTextColor(Color.WHITE);
                                    tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                    linearInsFila.addView(tv);
                                } else {
                                    // The dot cell stretches to fill the rest of the row instead
                                    // of taking 100 dp.
                                    linearInsFila.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    v = new View(context);
                                    llParams = new LinearLayout.LayoutParams((int) anchoSem, (int) altoSem);
                                    llParams.gravity = Gravity.CENTER;
                                    v.setLayoutParams(llParams);
                                    // A green dot for an online device, red otherwise.
                                    if (dispNube.get(i).en_linea) {
                                        v.setBackground(context.getResources().getDrawable(R.drawable.shape_circular_cell_green));
                                    } else {
                                        v.setBackground(context.getResources().getDrawable(R.drawable.shape_circular_cell_red));
                                    }
                                    linearInsFila.addView(v);
                                }
                                cell.addView(linearInsFila);
                            }
                            linearTable.addView(cell);

                            /*cuando se presiona sobre una celda intentaremos que tenga el fondo azul y las demas se pongan de color inicial*/
                            cell.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Every highlight is cleared first, so at most one row is
                                    // blue. The focusable flag works as the toggle: focusable
                                    // means the row is not selected, so the other rows get it back.
                                    for (int i = 0; i < linearTable.getChildCount(); i++) {
                                        linearTable.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                                        if (linearTable.getChildAt(i) != cell) linearTable.getChildAt(i).setFocusable(true);
                                    }
                                    if (cell.isFocusable()) {
                                        cell.setFocusable(false);
                                        cell.setBackgroundColor(Color.BLUE);
                                        btnEliminar.setEnabled(true);
                                        // p holds serial, id and online flag; the serial goes to
                                        // btnEliminar, where the delete handler and runFunc read
                                        // it.
                                        String[] p = cell.getContentDescription().toString().split(",");
                                        btnEliminar.setContentDescription(p[0]);
                                        // The mode change is offered only when the id contains
                                        // sensor and the flag is true; for example p = [X,
                                        // sensor1, true] shows the button, while the same sensor
                                        // with false hides it.
                                        if(p[1].contains("sensor") && p[2].equals("true")){
                                            btnCambiarFuncionamiento.setContentDescription(p[1]);
                                            btnCambiarFuncionamiento.setEnabled(true);
                                            btnCambiarFuncionamiento.setVisibility(View.VISIBLE);
                                        }else{
                                            btnCambiarFuncionamiento.setEnabled(false);
                                            btnCambiarFuncionamiento.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        // Tapping the selected row again deselects it and disables
                                        // both actions.
                                        btnEliminar.setEnabled(false);
                                        cell.setFocusable(true);
                                        cell.setBackgroundColor(Color.TRANSPARENT);
                                        btnCambiarFuncionamiento.setEnabled(false);
                                        btnCambiarFuncionamiento.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }
                // Reached after a successful render; it ends any pull or delete refresh indicator.
                swipe.setRefreshing(false);
            }
        };

        // Blocks deletion of a device shown online; otherwise it asks for confirmation before
        // deleting.
        btnEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = 0;
                boolean online = false;
                // Finds the device by the serial stored on the button; if none matches, online
                // stays false and the dialog is still shown.
                for(i = 0; i < dispNube.size(); i++){
                    if(dispNube.get(i).numero_serie.equals(btnEliminar.getContentDescription().toString())){
                        if(dispNube.get(i).en_linea){
                            online = true;
                        }
                        break;
                    }
                }
                if(online){
                    Toast.makeText(context, context.getResources().getText(R.string.no_puede_eliminar_disp), Toast.LENGTH_SHORT).show();
                }else{
                    builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getText(R.string.esta_seguro_eliminar_disp));
                    builder.setPositiveButton(context.getResources().getText(R.string.eliminar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs on the serial executor, so it waits behind any reload already
                            // queued.
                            new EliminarDisp().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,btnEliminar.getContentDescription().toString());
                        }
                    });
                    builder.setNegativeButton(context.getResources().getText(R.string.btnCancelar), null);
                    dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // Asks for a new operating mode and sends it over the websocket for the selected sensor.
        btnCambiarFuncionamiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getText(R.string.cambiar_funcionamiento));
                LayoutInflater inflater = LayoutInflater.from(v.getContext());
                View parent = inflater.inflate(R.layout.cambiar_funcionamiento_layout, null);
                Spinner spTipoFuncionamiento = parent.findViewById(R.id.spTipoDeFuncionamiento);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                        R.array.tipos_de_funcionamiento, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spTipoFuncionamiento.setAdapter(adapter);
                spTipoFuncionamiento.setSelection(0);

                builder.setView(parent);
                // The listener is null here and is set in onShow, so tapping Accept does not close
                // the dialog; runFunc dismisses it after the reply.
                builder.setPositiveButton(context.getResources().getString(R.string.btnAceptar), null);
                builder.setNegativeButton(context.getResources().getString(R.string.btnCancelar), null);

                dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        buttonPositive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The spinner position picks a letter by index, for example
                                // position 2 sends C; the array resource must have at most six
                                // entries or the lookup throws.
                                int indexSp = spTipoFuncionamiento.getSelectedItemPosition();
                                String[] arraySP = {"A", "B", "C", "D", "E", "F"};
                                String tipo = arraySP[indexSp];
                                // The arguments are the sensor id from the button and the mode
                                // letter.
                                new SendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, btnCambiarFuncionamiento.getContentDescription().toString(), tipo );
                            }
                        });
                    }
                });
                dialog.show();

            }
        });

        func = new Handler();
        // Applies SendWebSocket's outcome on the main thread.
        runFunc = new Runnable() {
            @Override
            public void run() {
                // A timeout or connection error is shown and closes the dialog.
                if(!con.error.equals("")){
                    Toast.makeText(context, con.error, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    return;
                }
                // A reply containing Error returns without dismissing, so the dialog stays open
                // for another try.
                if(con.dataReceive.contains("Error")){
                    return;
                }
                String valor = con.dataReceive;
                String num_ser = "";
                // Finds the row whose first cell shows the serial stored on btnEliminar, which is
                // the selected row. It writes the reply text into that row's mode cell and into
                // the matching dispNube entry, so the table and the list agree.
                for(int i=0; i < linearTable.getChildCount(); i++){
                    LinearLayout row = (LinearLayout) linearTable.getChildAt(i);
                    //se busca la fila del dispositivo seleccionado por su numero de serie
                    LinearLayout cellNumSerie = (LinearLayout) row.getChildAt(0);
                    TextView tv_num_ser = (TextView) cellNumSerie.getChildAt(0);
                    num_ser = tv_num_ser.getText().toString();
                    if(num_ser.equals(btnEliminar.getContentDescription().toString())){
                        LinearLayout cellFuncionamiento = (LinearLayout) row.getChildAt(2);
                        TextView tv_func = (TextView) cellFuncionamiento.getChildAt(0);
                        tv_func.setText(valor);
                        for(int j=0; j<dispNube.size(); j++){
                            if(dispNube.get(j).numero_serie.equals(num_ser)){
                                dispNube.get(j).funcionamiento = valor;
                                break;
                            }
                        }
                        break;
                    }
                }
                dialog.dismiss();
            }
        };

        refresh = new Handler();
        runRefresh = new Runnable() {
            @Override
            public void run() {
                // Posted by EliminarDisp so the spinner shows while the list reloads after a
                // delete.
                swipe.setRefreshing(true);
            }
        };

        // Initial load; run removes the progress layout when it finishes.
        new GetDispNube().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Fetches the list off the main thread, then posts run to render it; the list is assigned
     * before the post so run sees the new data.
     */
    private class GetDispNube extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... data) {
            dispNube =  con.GetDispositivosNube();
            handler.post(run);
            return null;
        }
    }

    /**
     * Deletes the device whose serial is data[0]. An empty passerServerError counts as success, so
     * the spinner is shown and the list reloaded; otherwise error is set and run only shows the
     * message. run is posted in both cases.
     */
    private class EliminarDisp extends AsyncTask<String, Void, Void>{

        @Override
        protected Void doInBackground(String... data) {
            con.deleteDevice(data[0]);
            if(con.passerServerError.equals("")) {
                refresh.post(runRefresh);
                dispNube = con.GetDispositivosNube();
            }else{
                error = true;
            }
            handler.post(run);
            return null;
        }
    }

    /**
     * Sends a mode command, then polls con.messageReceive for up to about ten seconds. Either
     * outcome ends with runFunc posted to the main thread.
     */
    private class SendWebSocket extends AsyncTask<String, Void, Void>{
        @Override
        protected Void doInBackground(String... strings) {
            // Reply state is cleared before sending so a reply or error left from an earlier
            // command is not taken as this one's.
            con.dataReceive = "";
            con.messageReceive = false;
            con.error = "";
            int segundos,segundosPasados,segundo;
            // Elapsed time is counted as changes of the wall-clock seconds field: each time it
            // differs from the last seen value, one second is added. Starting at 58, the changes
            // to 59, 0, 1 and so on reach 10 after about ten seconds.
            segundos =Calendar.getInstance().getTime().getSeconds();
            segundosPasados =0;
            // The command text is c, the user name, the sensor id, and W1 followed by the mode
            // letter, separated by carriage returns.
            con.ws.sendText("c"+con.nameUser+"\r"+strings[0]+"\rW1"+strings[1]);
            boolean terminado = false;
            // Polls without pausing until a reply arrives or the timeout is reached.
            while (!terminado) {
                segundo = Calendar.getInstance().getTime().getSeconds();
                if(segundos!=segundo){
                    segundosPasados++;
                    segundos=segundo;
                }
                if (con.messageReceive){
                    con.messageReceive = false;
                    terminado = true;
                }else{
                    // On timeout it sends f with the user name, marks the connection down and sets
                    // con.error, which runFunc shows.
                    if(segundosPasados >= 10){
                        con.ws.sendText("f"+con.nameUser);
                        con.conectado = false;
                        con.error = context.getResources().getString(R.string.error_se_ha_perdido_conexion);
                        terminado = true;
                    }
                }
            }

            func.post(runFunc);
            return null;
        }
    }
}
