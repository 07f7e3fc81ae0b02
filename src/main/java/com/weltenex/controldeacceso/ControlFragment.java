/*
 * Android fragment that shows a counter as "actual / maximo" and a connection status, and sends
 * counter commands to a device through the shared Conexion singleton, over a web socket or a local
 * socket. Each button or pull-to-refresh sets dataToChange and starts an AsyncTask on the serial
 * executor, so requests run one at a time in order. The task copies dataToChange when it is
 * created, sends its command, waits for the reply, and stores the result in con. It then calls
 * postReply, which runs runHandle on the UI handler to redraw the count or show con.error. A
 * separate runnable checks con.conectado every 2 seconds and changes the status label and icon
 * only when the state flips.
 */
package com.weltenex.controldeacceso;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Calendar;

public class ControlFragment extends Fragment {

    LinearLayout view;
    Conexion con;
    ImageButton bArriba;
    ImageButton bAbajo;
    ImageView imgConectado;
    TextView tConectado;
    Button bReset;
    TextView tCantidad;
    /**
     * Created in onCreateView on the UI thread, so runnables posted here by background tasks
     * update views on that thread.
     */
    Handler handler;
    Handler handlerTimer;
    Runnable runHandle;
    Runnable runTimer;
    /**
     * Kind of the next request: "actual" for counter commands, "all" for a full reload. Each task
     * copies it when it is constructed, and runHandle reads it to choose what to redraw.
     */
    String dataToChange = "";
    SwipeRefreshLayout swipeControl;
    Context context;

    private static ControlFragment instance = null;

    /**
     * Lazily creates one shared fragment; synchronized so concurrent callers all get the same
     * instance.
     */
    static synchronized ControlFragment getInstance() {
        if (instance == null) {instance = new ControlFragment();}
        return instance;
    }

    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = (LinearLayout) inflater.inflate(R.layout.control_layout_swipe, container, false);

        bArriba = view.findViewById(R.id.bArriba);
        bAbajo = view.findViewById(R.id.bAbajo);
        imgConectado = view.findViewById(R.id.imgConectado);
        tConectado = view.findViewById(R.id.tConexion);
        tCantidad = view.findViewById(R.id.tActual_Maximo);
        bReset = view.findViewById(R.id.bReset);
        swipeControl = view.findViewById(R.id.swipeControl);
        // con holds the state shared by the tasks and the UI: conectado, actual, maximo, limite,
        // error and dataReceive.
        con = Conexion.getInstance();
        con.InitTask();
        context = getContext();

        // Reseteo el estado anterior
        if(con.conectado) {
            // Starting with oldState true stops the first timer tick from redrawing the connected
            // label. When not connected, the labels keep their layout defaults and oldState keeps
            // whatever value it last had.
            oldState = con.conectado;
            tConectado.setText(getContext().getResources().getText(R.string.conectado));
            imgConectado.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.panelVerdeHighLight), PorterDuff.Mode.SRC_IN);

            String num1 = Integer.toString(con.actual);
            String num2 = Integer.toString(con.maximo);
            tCantidad.setText(num1+" / "+num2);
            // The three checks run in order, so a later match overrides an earlier colour. With
            // limite 8 and maximo 10: 5 gives green, 9 gives yellow, 10 gives red. If limite is 10
            // and maximo is 10, then 10 passes both the first and last checks and ends red.
            if (con.actual <= con.limite) {tCantidad.setTextColor(Color.GREEN);}
            if (con.actual > con.limite && con.actual < con.maximo) {tCantidad.setTextColor(Color.YELLOW);}
            if (con.actual >= con.maximo) {tCantidad.setTextColor(Color.RED);}
        }

        swipeControl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // No task will post a reply while disconnected, so the refresh indicator is
                // stopped here.
                if(!con.conectado) {
                    swipeControl.setRefreshing(false);
                }
                else {
                    // dataToChange is set before the task starts. The task keeps its own copy and
                    // hands it back to runHandle, to choose between a full reload and a count update.
                    dataToChange = "all";
                    // The two checks are independent; a typeOfConection other than "web" or
                    // "local" sends nothing.
                    if(con.typeOfConection.equals("web")) {
                        new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,"B");
                    }
                    if(con.typeOfConection.equals("local")) {
                        // The second argument picks the local socket type inside sendLocalSocket.
                        new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,"B","request");
                    }
                }
            }
        });

        bArriba.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counter commands are sent only while connected and con.tipoVista is false.
                if(con.conectado && !con.tipoVista) {
                    dataToChange="actual";
                    if(con.typeOfConection.equals("web")) {
                        new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,"C+");
                    }
                    if(con.typeOfConection.equals("local")) {
                        new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,"C+","request");
                    }
                }
            }
        });

        bAbajo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(con.conectado && !con.tipoVista) {
                    dataToChange="actual";

                    if(con.typeOfConection.equals("web")) {
                        new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,"C-");
                    }
                    if(con.typeOfConection.equals("local")) {
                        new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,"C-","request");
                    }
                }
            }
        });

        bReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(con.conectado && !con.tipoVista) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    String dialogTitle = getContext().getResources().getText(R.string.titulo_reset_contador).toString();
                    String dialogAccept = getContext().getResources().getText(R.string.btnAceptar).toString();
                    String dialogCancel = getContext().getResources().getText(R.string.btnCancelar).toString();
                    alert.setTitle(dialogTitle);
                    alert.setPositiveButton(dialogAccept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Checked again on accept because con.conectado can change while the
                            // dialog is open, for example when a running task times out.
                            if(con.conectado && !con.tipoVista) {
                                dataToChange = "actual";

                                if (con.typeOfConection.equals("web")) {
                                    new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "C0");
                                }
                                if (con.typeOfConection.equals("local")) {
                                    new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "C0", "request");
                                }
                            }
                        }
                    });
                    // A null listener just closes the dialog, so cancelling sends nothing.
                    alert.setNegativeButton(dialogCancel, null);
                    alert.create().show();
                }
            }
        });

        handler = new Handler();

        runHandle = new Runnable() {
            @Override
            public void run() {
                // con.error is cleared at the start of every task, so a non-empty value belongs to
                // the request that just finished.
                if(!con.error.equals("")) {
                    Toast.makeText(context, con.error, Toast.LENGTH_SHORT).show();
                    if(swipeControl.isRefreshing()) {swipeControl.setRefreshing(false);}
                }
                else {
                    // Both cases redraw the count and its colour; only "all" also stops the
                    // refresh indicator. Any other value redraws nothing.
                    switch(dataToChange) {
                        case "actual":
                            String text = con.actual+" / "+con.maximo;
                            tCantidad.setText(text);
                            if (con.actual <= con.limite) {tCantidad.setTextColor(Color.GREEN);}
                            if (con.actual > con.limite && con.actual < con.maximo) {tCantidad.setTextColor(Color.YELLOW);}
                            if (con.actual >= con.maximo) {tCantidad.setTextColor(Color.RED);}
                            break;

                        case "all":
                            String num1 = Integer.toString(con.actual);
                            String num2 = Integer.toString(con.maximo);
                            tCantidad.setText(num1+" / "+num2);
                            if (con.actual <= con.limite) {tCantidad.setTextColor(Color.GREEN);}
                            if (con.actual > con.limite && con.actual < con.maximo) {tCantidad.setTextColor(Color.YELLOW);}
                            if (con.actual >= con.maximo) {tCantidad.setTextColor(Color.RED);}
                            swipeControl.setRefreshing(false);
                            break;

                    }
                }
            }
        };

        handlerTimer = new Handler();

        // Polls con.conectado and redraws the label and icon only on a transition; oldState
        // remembers the last state seen.
        runTimer = new Runnable() {
            @Override
            public void run() {
                if(con.conectado) {
                    // Si el estado anterior está desconectado, cargo el estado de conectado
                    if (!oldState) {
                        tConectado.setText(getContext().getResources().getText(R.string.conectado));
                        imgConectado.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.panelVerdeHighLight), PorterDuff.Mode.SRC_IN);
                    }
                    oldState = true;
                }
                else
                {
                    // Si el estado anterior está conectado, cargo el estado de desconectado
                    if (oldState) {
                        tConectado.setText(getContext().getResources().getText(R.string.desconectado));
                        imgConectado.setColorFilter(ContextCompat.getColor(view.getContext(),R.color.panelRojoHighLight), PorterDuff.Mode.SRC_IN);
                    }
                    oldState = false;
                }
                // Reschedules itself, so it keeps running every 2 seconds until onDestroyView
                // removes it.
                handlerTimer.postDelayed(runTimer,2000);
            }
        };
        // The first check runs as soon as the message queue is free.
        handlerTimer.postDelayed(runTimer, 0);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer belongs to this view; onCreateView starts a new one.
        handlerTimer.removeCallbacks(runTimer);
    }

    /**
     * Posts runHandle for a request of the given kind, so a later request cannot relabel its reply.
     */
    void postReply(final String change) {
        // Callable from a background thread. Restoring dataToChange before runHandle makes the
        // switch see this task's kind. Example: a refresh ("all") is started, then C+ sets
        // dataToChange to "actual" before the refresh reply arrives. Without this restore, the
        // reply would be treated as "actual" and the refresh indicator would never stop.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dataToChange = change;
                runHandle.run();
            }
        });
    }

    /**
     * Last connection state drawn by the timer; it keeps its value when the view is recreated.
     */
    boolean oldState=false;

    /**
     * Sends a command over con.ws and waits for the reply by polling con.messageReceive, which it
     * resets once the reply is seen.
     */
    private class sendWebSocket extends AsyncTask<String, Void, Void> {
        // The kind of request, taken when the task is created.
        final String change = dataToChange;

        @Override
        protected Void doInBackground(String... strings) {

            int second;
            // The reply fields are cleared first so that leftovers from an earlier request are not
            // parsed as this one's answer.
            con.dataReceive = "";
            con.error = "";
            con.messageReceive = false;

            // A full reload first sends "A" and waits for its reply before sending the requested
            // command.
            if(change.equals("all")) {
                second = Calendar.getInstance().getTime().getSeconds();
                // The message has three fields joined by carriage returns: "c" plus nameUser, then
                // "maestro", then the command.
                con.ws.sendText("c"+con.nameUser+"\r"+"maestro"+"\r"+"A");
                int cont=0;
                boolean quitLoop=false;
                // Busy-waits until a reply arrives or ten changes of the wall-clock second have
                // been seen. Sent at 5.9 s, cont reaches 10 at 15.0 s, about 9.1 s later.
                do {
                    int secondCheck=Calendar.getInstance().getTime().getSeconds();
                    if(second!=secondCheck) {
                        second=secondCheck;cont++;
                    }
                    if(con.messageReceive) {
                        quitLoop=true;
                        con.messageReceive=false;
                    }
                    else {
                        // On timeout it sends "f" plus nameUser, marks the connection lost and
                        // sets the error that runHandle will show.
                        if(cont >= 10) {
                            quitLoop=true;
                            con.ws.sendText("f"+con.nameUser);
                            con.conectado=false;
                            con.error=context.getResources().getString(R.string.error_se_ha_perdido_conexion);
                        }
                    }
                } while(!quitLoop);

                // The "A" reply carries the version only when it contains "OK".
                if(con.dataReceive.contains("OK")) {
                    con.passerVersion = Conexion.versionOf(con.dataReceive);
                }
                // Cleared so that the reply parsed below comes only from the second command.
                con.dataReceive = "";
            }

            // The requested command is sent only if the "A" step did not time out; for counter
            // commands error is always empty here.
            if(con.error.equals("")) {

                int second2 = Calendar.getInstance().getTime().getSeconds();
                con.ws.sendText("c"+con.nameUser+"\r"+"maestro"+"\r"+strings[0]);
                int cont=0;
                boolean quitLoop=false;
                do {
                    int secondCheck=Calendar.getInstance().getTime().getSeconds();
                    if(second2!=secondCheck) {
                        second2=secondCheck;cont++;
                    }
                    if(con.messageReceive) {
                        quitLoop=true;
                        con.messageReceive=false;
                    }
                    else {
                        if(cont >= 10) {
                            quitLoop=true;
                            con.ws.sendText("f"+con.nameUser);
                            con.conectado=false;
                            con.error=context.getResources().getString(R.string.error_se_ha_perdido_conexion);
                        }
                    }
                } while(!quitLoop);

            }

            // A reply is used only if it is non-empty, is not "onMenu" and contains no "Error". A
            // timeout leaves it empty, so nothing is parsed.
            if(!con.dataReceive.contains("Error") &&
                    !con.dataReceive.equals("onMenu") &&
                    !con.dataReceive.equals("")) {
                if(change.equals("all")) {con.setParams();}
                else {
                    // Counter replies must be a plain integer; Integer.parseInt throws
                    // NumberFormatException otherwise.
                    con.actual = Integer.parseInt(con.dataReceive);
                }
            }

            if(con.dataReceive.equals("onMenu")) {
                // Si estaba en el menú, mando mensaje de error, porque no podré enviar ningún comando
                con.error=context.getResources().getString(R.string.error_on_menu);
            }

            // Runs even after an error, so runHandle can show the message and stop the refresh
            // indicator.
            postReply(change);

            return null;
        }
    }

    /**
     * Same flow as sendWebSocket, except that con.clientStream does the exchange; strings[0] is
     * the command and strings[1] the socket type.
     */
    private class sendLocalSocket extends AsyncTask<String, Void, Void> {
        final String change = dataToChange;

        @Override
        protected Void doInBackground(String... strings) {
            // "request" and "send" map to their client types; any other value stays clientNull.
            Conexion.TypesOfClientSocket type = Conexion.TypesOfClientSocket.clientNull;
            if(strings[1].equals("request")) {type = Conexion.TypesOfClientSocket.clientRequest;}
            if(strings[1].equals("send")) {type = Conexion.TypesOfClientSocket.clientSend;}

            con.clientStream(strings[0],type);

            // The reply is parsed only when clientStream left con.error empty; "all" calls
            // con.setParams, other kinds parse the count into con.actual.
            if(con.error.equals("")) {
                if (change.equals("all")) {con.setParams();}
                else {con.actual = Integer.parseInt(con.dataReceive);}
            }

            postReply(change);
            return null;
        }
    }
}
