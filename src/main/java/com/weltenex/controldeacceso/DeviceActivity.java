/*
 * Shows a numbered list of devices that it fetches by sending the command "S" through the shared
 * Conexion singleton, over either a web socket or a local socket. onCreate builds the UI callback
 * runHandle, sends a first request if already connected, and lets a swipe on the refresh layout
 * send the request again. Each request runs as a serial AsyncTask that stores the reply in
 * deviceList and posts runHandle to the main thread. runHandle then shows con.error as a toast or
 * rebuilds the list, and stops the refresh spinner.
 */
package com.weltenex.controldeacceso;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Calendar;

public class DeviceActivity extends AppCompatActivity {

    Conexion con;
    Context context;
    Handler handler;
    Runnable runHandle;
    LinearLayout linearDevices;
    SwipeRefreshLayout refreshDevices;

    /**
     * Last reply accepted as a device list. It is written on a background thread and read by
     * runHandle on the main thread, and it stays empty until a request succeeds.
     */
    String deviceList = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        con = Conexion.getInstance();
        context = this;

        linearDevices = findViewById(R.id.linearDevices);
        refreshDevices = findViewById(R.id.refreshDevices);

        // Created in onCreate, so it is bound to the main looper and runHandle can touch views
        // when posted from doInBackground.
        handler = new Handler();
        runHandle = new Runnable() {
            @Override
            public void run() {

                // An error takes priority: the toast is shown and the rows already on screen are
                // kept unchanged.
                if (!con.error.equals("")) {
                    Toast.makeText(context, con.error, Toast.LENGTH_SHORT).show();

                    if(refreshDevices.isRefreshing()) {
                        refreshDevices.setRefreshing(false);
                    }
                }
                else {
                    // An empty reply, or one equal to this literal, is treated as having no list,
                    // so only the spinner is stopped.
                    if (!deviceList.equals("") && !deviceList.equals("No se hay")) {

                        // Records are split on a control character and the fields inside each
                        // record on commas, so a record needs at least three fields or the
                        // indexing below throws.
                        String[] regDevice = deviceList.split("" + (char) 15);
                        int num = 0;

                        linearDevices.removeAllViews();

                        for (int i = 0; i < regDevice.length; i++) {
                            // Rows are numbered from 1, and the same number forms the tag, giving
                            // "device1", "device2" and so on.
                            num++;

                            TextView textView = new TextView(context);
                            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            textView.setLayoutParams(linearParams);

                            String[] campo = regDevice[i].split(",");
                            // A value of 0 hides the type. For example "1,2,abc" becomes "1.
                            // <disp_temp text> - abc", while "0,1,x" becomes "1. -".
                            int activado = Integer.parseInt(campo[0]);
                            String controller = "";

                            // Codes 0 to 4 pick a label resource. Any other code leaves controller
                            // empty, so the row reads " - tipo".
                            if (campo[1].equals("0")) {
                                controller = getApplicationContext().getResources().getString(R.string.disp_botones);
                            }
                            if (campo[1].equals("1")) {
                                controller = getApplicationContext().getResources().getString(R.string.disp_ir);
                            }
                            if (campo[1].equals("2")) {
                                controller = getApplicationContext().getResources().getString(R.string.disp_temp);
                            }
                            if (campo[1].equals("3")) {
                                controller = context.getResources().getString(R.string.disp_switch);
                            }
                            if (campo[1].equals("4")) {
                                controller = context.getResources().getString(R.string.disp_switch_ts);
                            }
                            String tipo = campo[2];

                            textView.setText(num + ". " + ((activado == 0) ? "-" : (controller + " - " + tipo)));
                            textView.setTag("device" + num);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            textView.setTextColor(Color.WHITE);

                            linearDevices.addView(textView);

                        }

                        refreshDevices.setRefreshing(false);
                    }
                    else {
                        if(refreshDevices.isRefreshing()) {
                            refreshDevices.setRefreshing(false);
                        }
                    }

                }

            }
        };

        // With a connection type other than "web" or "local", nothing is sent.
        if (con.conectado) {
            con.dataToSend = "S";

            if (con.typeOfConection.equals("web")) {
                // SERIAL_EXECUTOR runs the tasks one at a time, so a refresh queued behind this
                // load cannot overlap it on the shared Conexion fields.
                new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
            }
            if (con.typeOfConection.equals("local")) {
                new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
            }
        }


        refreshDevices.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // Once a web timeout has cleared con.conectado, later swipes only stop the
                        // spinner.
                        if (!con.conectado) {
                            refreshDevices.setRefreshing(false);
                            return;
                        }

                        con.dataToSend = "S";
                        if (con.typeOfConection.equals("web")) {
                            new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                        }
                        if (con.typeOfConection.equals("local")) {
                            new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
                        }
                    }
                }
        );

    }

    private class sendWebSocket extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... cmd) {

            boolean respuesta = false;

            // The shared reply fields are cleared before sending, so a flag left over from an
            // earlier message is not taken as this reply.
            con.dataReceive = "";
            con.messageReceive = false;
            con.error = "";

            int seg1 = 0;
            // Elapsed time is counted as changes of the clock's seconds field. Starting at second
            // 58, the ticks at 59, 0 and so on each add one, and the wait ends on the tenth
            // change.
            int seg2 = Calendar.getInstance().getTime().getSeconds();
            int segundos = 0;

            con.ws.sendText("c" + con.nameUser + "\r" + "maestro\r" + cmd[0]);

            // Wait for the reply; give up after 10 seconds without one
            do {
                seg1 = Calendar.getInstance().getTime().getSeconds();
                if (seg2 != seg1) {
                    seg2 = seg1;
                    segundos++;
                }
                if (con.messageReceive) {
                    con.messageReceive = false;
                    respuesta = true;
                } else if (segundos >= 10) {
                    // On timeout the task sends "f" plus the user name, marks the connection lost
                    // and sets the error that runHandle will show.
                    con.ws.sendText("f" + con.nameUser);
                    con.conectado = false;
                    respuesta = true;
                    con.error = context.getResources().getString(R.string.error_se_ha_perdido_conexion);
                }
            } while (!respuesta);

            // A reply containing "Error" leaves deviceList unchanged. runHandle still runs with an
            // empty con.error, so it redraws the previous list.
            if (!con.dataReceive.contains("Error") && con.error.equals("")) {
                deviceList = con.dataReceive;
            }

            handler.post(runHandle);

            return null;
        }
    }

    private class sendLocalSocket extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... cmd) {

            Conexion.TypesOfClientSocket typeClient = Conexion.TypesOfClientSocket.clientNull;

            // Maps the second argument to a client type. Any value other than "request" or "send"
            // leaves it as clientNull.
            typeClient = (cmd[1].equals("request")) ? Conexion.TypesOfClientSocket.clientRequest : typeClient;
            typeClient = (cmd[1].equals("send")) ? Conexion.TypesOfClientSocket.clientSend : typeClient;

            // The reply and any error are read from con.dataReceive and con.error once this call
            // returns.
            con.clientStream(cmd[0], typeClient);

            // The list is updated only when clientStream left no error; runHandle shows the
            // list or the error and stops the spinner.
            if (con.error.equals("")) {
                deviceList = con.dataReceive;
            }
            handler.post(runHandle);

            return null;
        }
    }
}
