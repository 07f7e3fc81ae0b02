/*
 * Builds the settings screen for a connected device and keeps it in step with values cached in the
 * shared Conexion object. Each user change becomes a short text command that starts with a letter.
 * A handler labels the request in dataToChange, writes the command to con.dataToSend and starts
 * sendWebSocket or sendLocalSocket on AsyncTask's serial executor, as con.typeOfConection selects.
 * Each task waits for the answer in con, then calls postReply, which runs runHandle on the UI
 * handler to parse con.dataReceive into con and redraw the matching widget with its listener
 * detached. Offline, switches, radio buttons and seek bars post runHandle directly, which returns
 * the control to its cached value.
 */
package com.weltenex.controldeacceso;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * getInstance keeps a single shared instance, so this object and its fields are reused each time
 * the view is rebuilt. onCreateView rebinds every widget field and listener field to the newly
 * inflated view.
 */
public class SetupFragment extends Fragment {
    /**
     * Created lazily by getInstance and never cleared in this class.
     */
    private static SetupFragment instance;

    Switch swEncendido;
    RelativeLayout rlWiFi;
    RelativeLayout rlIdEquipo;
    RadioButton rb12Horas;
    RadioButton rb24Horas;
    Button sincronizarHora;
    SeekBar sbBrillo;
    TextView tNivelBrillo;
    SeekBar sbVolumen;
    TextView tNivelVolumen;
    SeekBar sbVelocidad;
    TextView tNivelVelocidad;
    Button btnColorReloj;
    RelativeLayout rlLimitePersonas;
    RelativeLayout rlAdvertenciaLimite;
    Switch swAlarmaESI;
    Switch swAlarmaSSI;
    RadioButton rbContador;
    RadioButton rbReloj;
    Switch swMostrarReloj;
    RelativeLayout rlDelay;
    TextView tIdEquipo;
    TextView tLimitePersonas;
    TextView tAdvertenciaLimite;
    TextView tDelay;
    RadioButton rbAppES;
    RadioButton rbAppEN;
    RadioButton rbDeviceES;
    RadioButton rbDeviceEN;
    TextView tEstadoDisplay;

    /**
     * Shared Conexion from Conexion.getInstance. It holds the cached device settings, the
     * connection flags and the request and reply slots (dataToSend, dataReceive, error,
     * messageReceive). The UI handlers, the background tasks and runHandle all read and write
     * these.
     */
    Conexion con;
    /**
     * Label of the request being sent, matched by the switch in runHandle. A sender sets it before
     * creating a task, and the task copies it when constructed. Reassigning it later only affects
     * tasks created afterwards and the runHandle posts made while offline.
     */
    String dataToChange;
    /**
     * Reply handler built in onCreateView; it takes the request label from dataToChange, which
     * postReply sets just before calling it.
     */
    Runnable runHandle;
    /**
     * Created in onCreateView on the thread that inflates the view. Runnables posted to it
     * therefore run on the UI thread and may touch widgets.
     */
    Handler handler;
    /**
     * Listeners are kept in fields so they can be detached with null while a control is changed
     * from code, then attached again. For switches and radio buttons, setChecked would otherwise
     * fire the listener and send a command back to the device.
     */
    SeekBar.OnSeekBarChangeListener listenerSbBrillo;
    SeekBar.OnSeekBarChangeListener listenerSbVolumen;
    SeekBar.OnSeekBarChangeListener listenerSbVelocidad;
    CompoundButton.OnCheckedChangeListener onCheckedAlarmaESI;
    CompoundButton.OnCheckedChangeListener onCheckedAlarmaSSI;
    CompoundButton.OnCheckedChangeListener onCheckedMostrarReloj;
    CompoundButton.OnCheckedChangeListener onCheckedContador;
    CompoundButton.OnCheckedChangeListener onCheckedReloj;
    CompoundButton.OnCheckedChangeListener onCheckedRbDeviceEs;
    CompoundButton.OnCheckedChangeListener onCheckedRbDeviceEn;
    /**
     * Context of the inflated view; background tasks use it for error strings and runHandle uses
     * it for toasts.
     */
    Context context;

    /**
     * Synchronized lazy creation: if two threads make the first call at once, only one
     * SetupFragment is created and both receive it.
     */
    static synchronized SetupFragment getInstance() {
        if(instance == null){
            instance = new SetupFragment();
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout root is a SwipeRefreshLayout. It is final so the anonymous listeners below
        // can use it for the refresh indicator and for a context.
        final SwipeRefreshLayout view = (SwipeRefreshLayout) inflater.inflate(R.layout.setup_layout, container, false);
        con = Conexion.getInstance();
        context = view.getContext();

        /*Separación de elementos del layout*/
        swEncendido = (Switch) view.findViewById(R.id.swEncender);
        rlWiFi = (RelativeLayout) view.findViewById(R.id.rlWifi);
        rlIdEquipo = (RelativeLayout) view.findViewById(R.id.rlIdEquipo);
        rb12Horas = (RadioButton) view.findViewById(R.id.rb12Horas);
        rb24Horas = (RadioButton) view.findViewById(R.id.rb24Horas);
        sincronizarHora = (Button) view.findViewById(R.id.btnSincronizarHora);
        sbBrillo = (SeekBar) view.findViewById(R.id.sbBrillo);
        sbVolumen = (SeekBar) view.findViewById(R.id.sbVolumen);
        sbVelocidad = (SeekBar) view.findViewById(R.id.sbVelocidad);
        btnColorReloj = (Button) view.findViewById(R.id.btnColorReloj);
        rlLimitePersonas = (RelativeLayout) view.findViewById(R.id.rlControlAcceso);
        rlAdvertenciaLimite = (RelativeLayout) view.findViewById(R.id.rlAdvertencia);
        swAlarmaESI = (Switch) view.findViewById(R.id.swAlarmaESI);
        swAlarmaSSI = (Switch) view.findViewById(R.id.swAlarmaSSI);
        rbContador = (RadioButton) view.findViewById(R.id.rbContador);
        rbReloj = (RadioButton) view.findViewById(R.id.rbReloj);
        swMostrarReloj = (Switch) view.findViewById(R.id.swMostrarReloj);
        rlDelay = (RelativeLayout) view.findViewById(R.id.rlDelay);
        tIdEquipo = (TextView) view.findViewById(R.id.tvIdEquipo);
        tNivelBrillo = (TextView) view.findViewById(R.id.tvValorBrillo);
        tNivelVolumen = (TextView) view.findViewById(R.id.tvValorVolumen);
        tNivelVelocidad = (TextView) view.findViewById(R.id.tvValorVelocidad);
        tLimitePersonas = (TextView) view.findViewById(R.id.tCupoMaximo);
        tAdvertenciaLimite = (TextView) view.findViewById(R.id.tAdvertencia);
        tDelay = (TextView) view.findViewById(R.id.tDelay);
        rbAppES = (RadioButton) view.findViewById(R.id.rbAPPLanguageEs);
        rbAppEN = (RadioButton) view.findViewById(R.id.rbAPPLanguageEN);
        rbDeviceES = (RadioButton) view.findViewById(R.id.rbDeviceLanguageEs);
        rbDeviceEN = (RadioButton) view.findViewById(R.id.rbDeviceLanguageEN);
        tEstadoDisplay = (TextView) view.findViewById(R.id.tEstadoDisplay);

        /*Handler para mostrar los mensajes provenientes de los AsynTask*/
        handler = new Handler();
        // Runs on the thread that created handler, after a send finishes or directly when offline.
        // It reads con.error, con.dataReceive and dataToChange; a shown error is cleared.
        runHandle = new Runnable() {
            // Either reports an error left in con.error or applies the reply for the label in
            // dataToChange. A switch over a null String throws NullPointerException, so this must
            // only run once dataToChange is set. Every caller sets it first.
            @Override
            public void run() {
                // An error takes priority: the reply slot is not read at all. The refresh
                // indicator is stopped in case a pull-to-refresh started this exchange.
                if (!con.error.equals("")) {
                    Toast.makeText(context, con.error, Toast.LENGTH_SHORT).show();
                    if(view.isRefreshing()) view.setRefreshing(false);
                    con.error = "";
                } else {
                    // dataToChange tells which request this reply belongs to. Every sender must
                    // set it before starting a task; the task keeps its own copy and puts it back
                    // here through postReply, so a later request cannot relabel this reply.
                    switch (dataToChange){
                        // When connected, a reply of "1" means on and anything else means off.
                        // Offline, the cached con.encendido is kept, which puts the switch back to
                        // its old state. The listener is removed around setChecked so the redraw
                        // does not send another "E" command.
                        case "Encendido":
                            if (con.conectado) con.encendido = con.dataReceive.equals("1");
                            swEncendido.setOnCheckedChangeListener(null);
                            swEncendido.setChecked(con.encendido);
                            // Enables or greys out the other controls to match the confirmed
                            // state; setOnCheckedChangedSwEncendido then installs a fresh listener
                            // object.
                            setChildsEnable(con.encendido);
                            setOnCheckedChangedSwEncendido();
                            break;
                        case "SSID":
                            Toast.makeText(view.getContext(),
                                    getContext().getResources().getText(R.string.toast_enviado), Toast.LENGTH_SHORT).show();
                            break;
                        case "ID":
                            // Parsed without checking con.conectado; a reply that is not a plain
                            // integer throws NumberFormatException here, on the UI thread.
                            con.pin = Integer.parseInt(con.dataReceive);
                            tIdEquipo.setText(getContext().getResources().getText(R.string.id_del_equipo) + " " + con.pin);
                            break;
                        case "Hora":
                            Toast.makeText(view.getContext(),
                                    getContext().getResources().getText(R.string.toast_enviado), Toast.LENGTH_SHORT).show();
                            // A reply of "1" checks the 12-hour radio button and anything else the
                            // 24-hour one. These two buttons get no listeners in this class, so
                            // nothing needs detaching.
                            con.formatoHora = con.dataReceive.equals("1");
                            if (!con.formatoHora) rb24Horas.setChecked(true);
                            else rb12Horas.setChecked(true);
                            break;
                        case "Brillo":
                            // Offline, the cached level is kept, so the toast and the bar show the
                            // value from before the drag. The listener is detached for setProgress
                            // so onProgressChanged does not also write the label; the label is set
                            // explicitly to the cached value instead.
                            if (con.conectado) con.brillo = Integer.parseInt(con.dataReceive);
                            Toast.makeText(view.getContext(),
                                    getContext().getResources().getText(R.string.nivel) + " " + con.brillo, Toast.LENGTH_SHORT).show();
                            sbBrillo.setOnSeekBarChangeListener(null);
                            sbBrillo.setProgress(con.brillo);
                            tNivelBrillo.setText(getContext().getResources().getText(R.string.nivel) + " " + con.brillo);
                            sbBrillo.setOnSeekBarChangeListener(listenerSbBrillo);
                            break;
                        case "Volumen":
                            if (con.conectado) con.volumen = Integer.parseInt(con.dataReceive);
                            Toast.makeText(view.getContext(),
                                    getContext().getResources().getText(R.string.nivel) + " " + con.volumen, Toast.LENGTH_SHORT).show();
                            sbVolumen.setOnSeekBarChangeListener(null);
                            sbVolumen.setProgress(con.volumen);
                            tNivelVolumen.setText(getContext().getResources().getText(R.string.nivel) + " " + con.volumen);
                            sbVolumen.setOnSeekBarChangeListener(listenerSbVolumen);
                            break;
                        case "Velocidad":
                            // Same flow as brightness and volume, for the message speed cached in
                            // con.velocidadMensaje.
                            if (con.conectado) con.velocidadMensaje = Integer.parseInt(con.dataReceive);
                            Toast.makeText(view.getContext(),
                                    getContext().getResources().getText(R.string.nivel) + " " + con.velocidadMensaje, Toast.LENGTH_SHORT).show();
                            sbVelocidad.setOnSeekBarChangeListener(null);
                            sbVelocidad.setProgress(con.velocidadMensaje);
                            tNivelVelocidad.setText(getContext().getResources().getText(R.string.nivel) + " " + con.velocidadMensaje);
                            sbVelocidad.setOnSeekBarChangeListener(listenerSbVelocidad);
                            break;
                        case "Limite":
                            // The device's reply becomes the new limit and is shown in the row
                            // text; the warning reply below is handled the same way with
                            // con.limite.
                            con.maximo = Integer.parseInt(con.dataReceive);
                            tLimitePersonas.setText(getContext().getResources().getText(R.string.l_mite_de_personas) + " " + con.maximo);
                            break;
                        case "Advertencia":
                            con.limite = Integer.parseInt(con.dataReceive);
                            tAdvertenciaLimite.setText(getContext().getResources().getText(R.string.advertencia_de_l_mite) + " " + con.limite);
                            break;
                        case "AlarmaESI":
                            // Same pattern as the power switch: "1" means on, and offline the
                            // cached flag is kept and the switch is reset without firing its
                            // listener.
                            if (con.conectado) con.alarmaESI = con.dataReceive.equals("1");
                            swAlarmaESI.setOnCheckedChangeListener(null);
                            swAlarmaESI.setChecked(con.alarmaESI);
                            swAlarmaESI.setOnCheckedChangeListener(onCheckedAlarmaESI);
                            break;
                        case "AlarmaSSI":
                            if (con.conectado) con.alarmaSSI = con.dataReceive.equals("1");
                            swAlarmaSSI.setOnCheckedChangeListener(null);
                            swAlarmaSSI.setChecked(con.alarmaSSI);
                            swAlarmaSSI.setOnCheckedChangeListener(onCheckedAlarmaSSI);
                            break;
                        case "MostrarReloj":
                            if (con.conectado) con.mostrarReloj = con.dataReceive.equals("1");
                            swMostrarReloj.setOnCheckedChangeListener(null);
                            swMostrarReloj.setChecked(con.mostrarReloj);
                            swMostrarReloj.setOnCheckedChangeListener(onCheckedMostrarReloj);
                            break;
                        case "Vista":
                            if (con.conectado) con.tipoVista = con.dataReceive.equals("1");
                            // Both radio buttons are detached because checking one unchecks the
                            // other, which would call its listener too. A reply of "1" checks the
                            // clock view (rbReloj) and anything else the counter.
                            rbContador.setOnCheckedChangeListener(null);
                            rbReloj.setOnCheckedChangeListener(null);
                            if (con.tipoVista) rbReloj.setChecked(true);
                            else rbContador.setChecked(true);
                            rbContador.setOnCheckedChangeListener(onCheckedContador);
                            rbReloj.setOnCheckedChangeListener(onCheckedReloj);
                            break;
                        case "Refresh":
                            // con.setParams runs before setChildsValue, so the widget fill sees
                            // whatever it stores in con.
                            con.setParams();
                            // setChildsValue leaves these listeners detached, so each one is
                            // reattached below.
                            setChildsValue();
                            setChildsEnable(con.encendido);
                            setOnCheckedChangedSwEncendido();
                            sbBrillo.setOnSeekBarChangeListener(listenerSbBrillo);
                            sbVolumen.setOnSeekBarChangeListener(listenerSbVolumen);
                            sbVelocidad.setOnSeekBarChangeListener(listenerSbVelocidad);
                            rbContador.setOnCheckedChangeListener(onCheckedContador);
                            rbReloj.setOnCheckedChangeListener(onCheckedReloj);
                            swMostrarReloj.setOnCheckedChangeListener(onCheckedMostrarReloj);
                            swAlarmaESI.setOnCheckedChangeListener(onCheckedAlarmaESI);
                            swAlarmaSSI.setOnCheckedChangeListener(onCheckedAlarmaSSI);
                            rbDeviceEN.setOnCheckedChangeListener(onCheckedRbDeviceEn);
                            rbDeviceES.setOnCheckedChangeListener(onCheckedRbDeviceEs);
                            break;
                        case "ColorReloj":
                            // The palette layout is inflated again only to borrow the background
                            // of the button tagged "color" plus the index, for example "color7"
                            // for index 7. That drawable becomes the color button's background.
                            con.colorReloj = Integer.parseInt(con.dataReceive);
                            LayoutInflater ln = LayoutInflater.from(getContext());
                            View vButton = ln.inflate(R.layout.paleta_de_colores_layout, null);
                            Button bColor = (Button) vButton.findViewWithTag("color" + con.colorReloj);
                            Drawable colorButton = bColor.getBackground();
                            btnColorReloj.setBackgroundDrawable(colorButton);
                            break;
                        case "Delay":
                            // The delay reply is stored and shown as "Delay: " plus the number,
                            // for example "Delay: 3".
                            con.delayDetector = Integer.parseInt(con.dataReceive);
                            tDelay.setText("Delay: " + con.delayDetector);
                            break;
                        case "Idioma":
                            // A reply of "1" means Spanish (rbDeviceES) and anything else English.
                            // Only the button being checked is detached. If checking it unchecks
                            // the other button, that button's listener ignores the false state and
                            // sends nothing.
                            if (con.conectado) con.idioma = con.dataReceive.equals("1");
                            if (!con.idioma) {
                                rbDeviceEN.setOnCheckedChangeListener(null);
                                rbDeviceEN.setChecked(true);
                                rbDeviceEN.setOnCheckedChangeListener(onCheckedRbDeviceEn);
                            } else {
                                rbDeviceES.setOnCheckedChangeListener(null);
                                rbDeviceES.setChecked(true);
                                rbDeviceES.setOnCheckedChangeListener(onCheckedRbDeviceEs);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // The new view's widgets have no listeners yet. rbAppES and rbAppEN, which setChildsValue
        // does not detach, get their listeners only further down, so filling them here does not
        // recreate the activity.
        setChildsValue();
        // Uses the switch state that setChildsValue just set from con.encendido.
        setChildsEnable(swEncendido.isChecked());
        /*Evento para el botón de encendido*/
        setOnCheckedChangedSwEncendido();

        /*Envent para configurar el ssid y contraseña de la red wifi*/
        rlWiFi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Dialog rows do nothing when offline. Switches and seek bars instead post
                // runHandle, which resets them.
                if (!con.conectado) return;
                final AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
                builder.setTitle(getContext().getResources().getText(R.string.titulo_nuevo_ssid_contrasena));
                LayoutInflater inflater = LayoutInflater.from(view.getContext());
                View vSetupPass = inflater.inflate(R.layout.ssid_password_layout, null);
                final EditText etSSID = (EditText)vSetupPass.findViewById(R.id.etSSID);
                final EditText etPass = (EditText)vSetupPass.findViewById(R.id.etPassword);
                etSSID.requestFocus();
                builder.setView(vSetupPass);
                // The positive button gets a null listener here and its real one in onShow.
                // AlertDialog dismisses itself after a builder-set button listener runs, so taking
                // over the button view is what keeps the dialog open when the input is rejected.
                builder.setPositiveButton(getContext().getResources().getText(R.string.btnAceptar), null);
                builder.setNegativeButton(getContext().getResources().getText(R.string.btnCancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                final AlertDialog dialog = builder.create();
                // The back key does not close the dialog; a touch outside it or the cancel button
                // does.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button exitButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        exitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The password needs at least 8 characters and the SSID at least
                                // one. Other input only shows a toast and leaves the dialog open
                                // for correction.
                                if((etPass.getText().length() < 8) || (etSSID.getText().length() < 1)){
                                    Toast.makeText(view.getContext(),
                                            getContext().getResources().getText(R.string.toast_error_contrasena_ssid), Toast.LENGTH_SHORT).show();
                                } else {
                                    dataToChange = "SSID";
                                    // The command joins "F", the SSID, a single character with
                                    // code 15 as separator, and the password.
                                    con.dataToSend = "F" + etSSID.getText() + (char)15 + etPass.getText();
                                    if (con.typeOfConection.equals("web"))
                                        new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                                    if (con.typeOfConection.equals("local"))
                                        new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "send");
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                });
                dialog.show();
            }
        });

        /*Envent para configurar la nueva ID del dispositivo*/
        rlIdEquipo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!con.conectado) return;
                final AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
                builder.setTitle(getContext().getResources().getText(R.string.titulo_id_nuevo));
                LayoutInflater inflater = LayoutInflater.from(view.getContext());
                View vSetupID = inflater.inflate(R.layout.id_equipo_layout, null);
                final NumberPicker npID1 = (NumberPicker) vSetupID.findViewById(R.id.npID1);
                final NumberPicker npID2 = (NumberPicker) vSetupID.findViewById(R.id.npID2);
                final NumberPicker npID3 = (NumberPicker) vSetupID.findViewById(R.id.npID3);
                final NumberPicker npID4 = (NumberPicker) vSetupID.findViewById(R.id.npID4);
                final NumberPicker npID5 = (NumberPicker) vSetupID.findViewById(R.id.npID5);

                // Each picker is one decimal digit, 0 to 9.
                npID1.setMaxValue(9);
                npID1.setMinValue(0);
                npID2.setMaxValue(9);
                npID2.setMinValue(0);
                npID3.setMaxValue(9);
                npID3.setMinValue(0);
                npID4.setMaxValue(9);
                npID4.setMinValue(0);
                npID5.setMaxValue(9);
                npID5.setMinValue(0);

                // Devices with passerVersion above 1 use a five-digit ID; otherwise three digits
                // are used and the fourth and fifth pickers are removed. For example, pin 12345
                // shows 1,2,3,4,5, and pin 407 on version 1 shows 4,0,7.
                if (con.passerVersion > 1) {
                    npID1.setValue((con.pin / 10000) % 10);
                    npID2.setValue((con.pin / 1000) % 10);
                    npID3.setValue((con.pin / 100) % 10);
                    npID4.setValue((con.pin / 10) % 10);
                    npID5.setValue((con.pin) % 10);
                } else {
                    npID1.setValue((con.pin / 100) % 10);
                    npID2.setValue((con.pin / 10) % 10);
                    npID3.setValue((con.pin) % 10);
                    ((ViewGroup)npID4.getParent()).removeView(npID4);
                    ((ViewGroup)npID5.getParent()).removeView(npID5);
                }

                builder.setView(vSetupID);
                builder.setPositiveButton(getContext().getResources().getText(R.string.btnAceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Digits are joined as text, so leading zeros survive until parsing: 0,4,2
                        // gives "042" and then 42.
                        String pinStr = "" + npID1.getValue() + npID2.getValue() + npID3.getValue();
                        int pinInt;
                        if (con.passerVersion > 1) pinStr =  pinStr +  npID4.getValue() + npID5.getValue();

                        pinInt = Integer.parseInt(pinStr);
                        // An all-zero ID is replaced by 1, so 0,0,0 is sent as ID 1.
                        pinInt = (pinInt != 0)?pinInt:1;
                        dataToChange = "ID";
                        // %03d pads to at least three digits: 42 becomes "G042", 1 becomes "G001",
                        // and 12345 stays "G12345".
                        con.dataToSend = "G" + String.format("%03d", pinInt);
                        if (con.typeOfConection.equals("web"))
                            new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                        if (con.typeOfConection.equals("local"))
                            new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
                    }
                });
                builder.setNegativeButton(getContext().getResources().getText(R.string.btnCancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        /*Evento para sincronizar la hora*/
        sincronizarHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!con.conectado) return;
                // Twelve digits, two each for hour (24-hour clock), minute, second, day, month and
                // year, read from the phone clock in its default time zone.
                String date_n = new SimpleDateFormat("HHmmssddMMyy").format(Calendar.getInstance().getTime());

                // "H1" when the 12-hour format is chosen and "H0" for 24-hour, followed by the
                // timestamp. The reply then sets con.formatoHora in runHandle's "Hora" case.
                if (rb12Horas.isChecked()) con.dataToSend = "H1";
                if (rb24Horas.isChecked()) con.dataToSend = "H0";
                dataToChange = "Hora";
                con.dataToSend += date_n;

                if (con.typeOfConection.equals("web"))
                    new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                if (con.typeOfConection.equals("local"))
                    new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
            }
        });


        /*Evento para ajustar el brillo de la pantalla LED*/
        listenerSbBrillo = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Brightness never goes below 1: progress 0 is shown and sent as 1.
                int nb =(i>=1)?i:1;
                tNivelBrillo.setText(getContext().getResources().getText(R.string.nivel) + " " + nb);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops container and its ancestors from intercepting touches while the thumb is
                // dragged, so a parent scroll or swipe does not take over the gesture.
                // onStopTrackingTouch releases this.
                container.requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The command is sent only when the finger lifts, not on every progress step:
                // progress 0 becomes "I1" and 37 becomes "I37".
                int nb = seekBar.getProgress();
                nb = (nb >= 1)?nb:1;
                container.requestDisallowInterceptTouchEvent(false);

                dataToChange = "Brillo";
                con.dataToSend = "I" + nb;
                // Offline, runHandle is posted instead. Its "Brillo" case keeps the cached
                // con.brillo, so the bar returns to its previous position.
                if (!con.conectado){
                    handler.post(runHandle);
                    return;
                }
                if (con.typeOfConection.equals("web"))
                    new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                if (con.typeOfConection.equals("local"))
                    new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
            }
        };

        /*Evento para ajustar el volumen del parlante*/
        listenerSbVolumen = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Volume has no minimum clamp, so 0 is shown and sent as "J0".
                tNivelVolumen.setText(getContext().getResources().getText(R.string.nivel) + " " + i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                container.requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int nb = seekBar.getProgress();
                container.requestDisallowInterceptTouchEvent(false);

                dataToChange = "Volumen";
                con.dataToSend = "J" + nb;
                if (!con.conectado){
                    handler.post(runHandle);
                    return;
                }
                if (con.typeOfConection.equals("web"))
                    new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                if (con.typeOfConection.equals("local"))
                    new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
            }
        };

        /*Eventos para ajustar la velocidad de deslizamiento del mensaje*/
        listenerSbVelocidad = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int nb =(i>=1)?i:1;
                tNivelVelocidad.setText(getContext().getResources().getText(R.string.nivel) + " " + nb);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                container.requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Speed has the same clamp as brightness: progress 0 is sent as "K1".
                int nb = seekBar.getProgress();
                nb = (nb >= 1)?nb:1;
                container.requestDisallowInterceptTouchEvent(false);

                dataToChange = "Velocidad";
                con.dataToSend = "K" +nb;
                if (!con.conectado){
                    handler.post(runHandle);
                    return;
                }
                if (con.typeOfConection.equals("web"))
                    new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                if (con.typeOfConection.equals("local"))
                    new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
            }
        };

        // The listeners are attached only now that they exist; setChildsValue ran earlier without
        // them.
        sbBrillo.setOnSeekBarChangeListener(listenerSbBrillo);
        sbVolumen.setOnSeekBarChangeListener(listenerSbVolumen);
        sbVelocidad.setOnSeekBarChangeListener(listenerSbVelocidad);

        //----------------------------------------------------------------------------------------
        view.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, the indicator is stopped at once and nothing is sent.
                if (!con.conectado) {
                    view.setRefreshing(false);
                    return;
                }

                // The refresh command is "B". On the web path, sendWebSocket first runs an "A"
                // exchange for this label to read the device version. runHandle's "Refresh" case
                // then reloads the widgets.
                dataToChange = "Refresh";
                if (con.typeOfConection.equals("web"))
                    new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "B");
                if (con.typeOfConection.equals("local"))
                    new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "B", "request");
                // The indicator is stopped as soon as the task is queued, not when the reply
                // arrives.
                view.setRefreshing(false);
            }
        });
        //----------------------------------------------------------------------------------------

        /*Evento para ajustar el límite de usuarios dentro de la planta*/
        rlLimitePersonas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!con.conectado) return;
                final AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
                builder.setTitle(getContext().getResources().getText(R.string.titulo_nuevo_limite_de_personas));
                LayoutInflater inflater = LayoutInflater.from(view.getContext());
                // Reuses the ID picker layout to enter a number digit by digit; the fifth picker
                // is always removed for the limit.
                View vSetupID = inflater.inflate(R.layout.id_equipo_layout, null);
                final NumberPicker npID1 = (NumberPicker) vSetupID.findViewById(R.id.npID1);
                final NumberPicker npID2 = (NumberPicker) vSetupID.findViewById(R.id.npID2);
                final NumberPicker npID3 = (NumberPicker) vSetupID.findViewById(R.id.npID3);
                final NumberPicker npID4 = (NumberPicker) vSetupID.findViewById(R.id.npID4);
                final NumberPicker npID5 = (NumberPicker) vSetupID.findViewById(R.id.npID5);

                npID1.setMaxValue(9);
                npID1.setMinValue(0);
                npID2.setMaxValue(9);
                npID2.setMinValue(0);
                npID3.setMaxValue(9);
                npID3.setMinValue(0);
                npID4.setMaxValue(9);
                npID4.setMinValue(0);

                ((ViewGroup)npID5.getParent()).removeView(npID5);

                // Version below 2 gets three digits, others four: maximo 250 shows 2,5,0, and
                // maximo 1234 on version 2 shows 1,2,3,4.
                if (con.passerVersion < 2) {
                    npID1.setValue((con.maximo / 100) % 10);
                    npID2.setValue((con.maximo / 10) % 10);
                    npID3.setValue(con.maximo  % 10);
                    ((ViewGroup)npID4.getParent()).removeView(npID4);
                } else {
                    npID1.setValue((con.maximo / 1000    ) % 10);
                    npID2.setValue((con.maximo / 100   ) % 10);
                    npID3.setValue((con.maximo / 10    ) % 10);
                    npID4.setValue((con.maximo % 10));
                }

                builder.setView(vSetupID);
                builder.setPositiveButton(getContext().getResources().getText(R.string.btnAceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataToChange = "Limite";
                        if (con.passerVersion < 2) {
                            // The digits are sent as picked, leading zeros included: 0,5,0 sends
                            // "M050" and 1,2,3,4 sends "M1234".
                            con.dataToSend = "M" + npID1.getValue() + npID2.getValue() + npID3.getValue();
                        } else {
                            con.dataToSend = "M" + npID1.getValue() + npID2.getValue() + npID3.getValue() + npID4.getValue();
                        }
                        if (con.typeOfConection.equals("web"))
                            new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                        if (con.typeOfConection.equals("local"))
                            new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
                    }
                });
                builder.setNegativeButton(getContext().getResources().getText(R.string.btnCancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        /*Evento para ajustar la advertencia previa al limite máximo de personas*/
        rlAdvertenciaLimite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!con.conectado) return;
                final AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
                builder.setTitle(getContext().getResources().getText(R.string.titulo_nuevo_advertencia_de_limite));
                LayoutInflater inflater = LayoutInflater.from(view.getContext());
                View vSetupID = inflater.inflate(R.layout.id_equipo_layout, null);
                final NumberPicker npID1 = (NumberPicker) vSetupID.findViewById(R.id.npID1);
                final NumberPicker npID2 = (NumberPicker) vSetupID.findViewById(R.id.npID2);
                final NumberPicker npID3 = (NumberPicker) vSetupID.findViewById(R.id.npID3);
                final NumberPicker npID4 = (NumberPicker) vSetupID.findViewById(R.id.npID4);
                final NumberPicker npID5 = (NumberPicker) vSetupID.findViewById(R.id.npID5);

                npID1.setMaxValue(9);
                npID1.setMinValue(0);
                npID2.setMaxValue(9);
                npID2.setMinValue(0);
                npID3.setMaxValue(9);
                npID3.setMinValue(0);
                npID4.setMaxValue(9);
                npID4.setMinValue(0);

                ((ViewGroup)npID5.getParent()).removeView(npID5);

                if (con.passerVersion < 2) {
                    npID1.setValue((con.limite / 100) % 10);
                    npID2.setValue((con.limite / 10) % 10);
                    npID3.setValue(con.limite  % 10);
                    ((ViewGroup)npID4.getParent()).removeView(npID4);
                } else {
                    npID1.setValue((con.limite / 1000    ) % 10);
                    npID2.setValue((con.limite / 100   ) % 10);
                    npID3.setValue((con.limite / 10    ) % 10);
                    npID4.setValue((con.limite % 10));
                }

                builder.setView(vSetupID);
                // As in the Wi-Fi dialog, the positive button is rewired in onShow so that a
                // rejected value leaves the dialog open.
                builder.setPositiveButton(getContext().getResources().getText(R.string.btnAceptar), null);
                builder.setNegativeButton(getContext().getResources().getText(R.string.btnCancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button exitButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        exitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The digits are folded into an integer, most significant first:
                                // 0,8,0 gives 0, then 8, then 80.
                                int nb;
                                if (con.passerVersion < 2) {
                                    nb = npID1.getValue();
                                    nb = (nb * 10) + npID2.getValue();
                                    nb = (nb * 10) + npID3.getValue();
                                } else {
                                    nb = npID1.getValue();
                                    nb =  (nb * 10) + npID2.getValue();
                                    nb = (nb * 10) + npID3.getValue();
                                    nb =(nb * 10) + npID4.getValue();
                                }
                                // The warning must be below con.maximo. With maximo 100, a value
                                // of 80 is sent, while 100 or more shows an error and keeps the
                                // dialog open.
                                if (nb >= con.maximo)
                                    Toast.makeText(view.getContext(),
                                            getContext().getResources().getText(R.string.error_advertencia_de_limite), Toast.LENGTH_LONG).show();
                                else {
                                    dataToChange = "Advertencia";
                                    // Unlike the limit, this value is sent without padding: 80
                                    // goes out as "N80", not "N080".
                                    con.dataToSend = "N" + nb;
                                    if (con.typeOfConection.equals("web"))
                                        new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                                    if (con.typeOfConection.equals("local"))
                                        new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                });
                dialog.show();
            }
        });

        /*Evento para activar o desactivar la alarma por entrada sin identificar*/
        onCheckedAlarmaESI = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Sends "O1" when the switch is on and "O0" when off. Offline, runHandle's
                // "AlarmaESI" case keeps con.alarmaESI and sets the switch back.
                dataToChange = "AlarmaESI";
                con.dataToSend = "O" + (swAlarmaESI.isChecked()?"1":"0");
                if (!con.conectado){
                    handler.post(runHandle);
                    return;
                }
                if (con.typeOfConection.equals("web"))
                    new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                if (con.typeOfConection.equals("local"))
                    new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
            }
        };

        /*Evento para activar o desactivar la alarma por salida sin identificar*/
        onCheckedAlarmaSSI = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Same flow as the entry alarm, with prefix "P" and the cached con.alarmaSSI.
                dataToChange = "AlarmaSSI";
                con.dataToSend = "P" + (swAlarmaSSI.isChecked()?"1":"0");
                if (!con.conectado){
                    handler.post(runHandle);
                    return;
                }
                if (con.typeOfConection.equals("web"))
                    new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                if (con.typeOfConection.equals("local"))
                    new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
            }
        };

        swAlarmaESI.setOnCheckedChangeListener(onCheckedAlarmaESI);
        swAlarmaSSI.setOnCheckedChangeListener(onCheckedAlarmaSSI);

        /*Evento para mostrar u ocultar el reloj*/
        onCheckedMostrarReloj = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                dataToChange = "MostrarReloj";
                // Same flow again, with "R1" or "R0" for the clock visibility switch.
                con.dataToSend = "R" + (swMostrarReloj.isChecked()?"1":"0");
                if (!con.conectado){
                    handler.post(runHandle);
                    return;
                }
                if (con.typeOfConection.equals("web"))
                    new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                if (con.typeOfConection.equals("local"))
                    new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
            }
        };

        swMostrarReloj.setOnCheckedChangeListener(onCheckedMostrarReloj);

        /*Evento para seleccionar la visualización del "número de personas" o el "reloj"*/
        onCheckedContador = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Acts only when this button becomes checked, so a button being unchecked sends
                // nothing. "Q0" selects the counter and "Q1" the clock.
                if (b) {
                    dataToChange = "Vista";
                    con.dataToSend = "Q0";
                    if (!con.conectado) {
                        handler.post(runHandle);
                        return;
                    }
                    if (con.typeOfConection.equals("web"))
                        new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                    if (con.typeOfConection.equals("local"))
                        new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
                }
            }
        };

        onCheckedReloj = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    dataToChange = "Vista";
                    con.dataToSend = "Q1";
                    if (!con.conectado) {
                        handler.post(runHandle);
                        return;
                    }
                    if (con.typeOfConection.equals("web"))
                        new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                    if (con.typeOfConection.equals("local"))
                        new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
                }
            }
        };

        rbContador.setOnCheckedChangeListener(onCheckedContador);
        rbReloj.setOnCheckedChangeListener(onCheckedReloj);

        /*Evento para elegir el color del reloj desde la paleta*/
        btnColorReloj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!con.conectado) return;
                final AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
                builder.setTitle(getContext().getResources().getText(R.string.titulo_nuevo_color));
                LayoutInflater inflater = LayoutInflater.from(view.getContext());
                View vSetupColor = inflater.inflate(R.layout.paleta_de_colores_layout, null);
                // The palette layout provides 26 buttons, tagged "color0" to "color25". colorReloj
                // must stay in that range for the lookup in runHandle and setChildsValue to find a
                // button.
                final Button[] b = new Button[26];
                for (int i = 0; i <= 25; i++) {
                    b[i] = (Button) vSetupColor.findViewWithTag("color" + i);
                }

                builder.setView(vSetupColor);
                final AlertDialog dialog = builder.create();
                View.OnClickListener ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag prefix "color" has five characters, so substring(5) leaves the
                        // index: "color12" gives 12.
                        int outIndex = Integer.parseInt(view.getTag().toString().substring(5));
                        // Picking the color already set only closes the dialog. Any other pick
                        // sends "L" plus the index, for example "L12".
                        if (outIndex == con.colorReloj) dialog.dismiss();
                        else {
                            dataToChange = "ColorReloj";
                            con.dataToSend = "L" + outIndex;
                            if (con.typeOfConection.equals("web"))
                                new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                            if (con.typeOfConection.equals("local"))
                                new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
                            dialog.dismiss();
                        }
                    }
                };

                // One shared listener serves every palette button and tells them apart by their
                // tag.
                for (int i = 0; i <= 25; i++) {
                    b[i].setOnClickListener(ocl);
                }
                dialog.show();
            }
        });

        /*Evento para ajustar el retardo del detector*/
        rlDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!con.conectado) return;
                final AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
                builder.setTitle(getContext().getResources().getText(R.string.titulo_nuevo_delay));
                LayoutInflater inflater = LayoutInflater.from(view.getContext());
                View vSetupDelay = inflater.inflate(R.layout.id_equipo_layout, null);
                final NumberPicker np1 = (NumberPicker) vSetupDelay.findViewById(R.id.npID1);
                final NumberPicker np2 = (NumberPicker) vSetupDelay.findViewById(R.id.npID2);
                final NumberPicker np3 = (NumberPicker) vSetupDelay.findViewById(R.id.npID3);
                final NumberPicker np4 = (NumberPicker) vSetupDelay.findViewById(R.id.npID4);

                ((ViewGroup)np4.getParent()).removeView(np4);
                ((ViewGroup)np3.getParent()).removeView(np3);
                ((ViewGroup)np1.getParent()).removeView(np1);

                // Only np2 remains after the other pickers are removed. It offers 0 to 10 and
                // starts at the cached delay.
                np2.setMaxValue(10);
                np2.setMinValue(0);
                np2.setValue(con.delayDetector);

                builder.setView(vSetupDelay);
                builder.setPositiveButton(getContext().getResources().getText(R.string.btnAceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checked again because the connection can drop while the dialog is open.
                        if (!con.conectado) return;
                        int nb = np2.getValue();

                        dataToChange = "Delay";
                        // Padded to two digits: 3 becomes "T03" and 10 stays "T10".
                        con.dataToSend = "T" + String.format("%02d", nb);
                        if (con.typeOfConection.equals("web"))
                            new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                        if (con.typeOfConection.equals("local"))
                            new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
                    }
                });
                builder.setNegativeButton(getContext().getResources().getText(R.string.btnCancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Unlike the device language, the app language is not sent to the device. The choice
        // changes this app's default locale and resource configuration, stores the preference, and
        // recreates the activity so its text reloads.
        rbAppES.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    Locale locale = new Locale("es");
                    // The default locale and the resource configuration are both changed. The
                    // stored "Idioma" preference is what setChildsValue reads back on the next
                    // view.
                    Locale.setDefault(locale);
                    Configuration config = new Configuration(view.getContext().getResources().getConfiguration());
                    config.setLocale(locale);
                    view.getContext().getResources().updateConfiguration(config, view.getResources().getDisplayMetrics());
                    // commit writes synchronously, so the stored "Idioma" value is in place before
                    // recreate rebuilds the screen.
                    SharedPreferences.Editor editor = view.getContext().getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                    editor.putString("Idioma", "es");
                    editor.commit();
                    getActivity().recreate();
                }
            }
        });

        rbAppEN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    Locale locale = new Locale("en");
                    Locale.setDefault(locale);
                    Configuration config = new Configuration(view.getContext().getResources().getConfiguration());
                    config.setLocale(locale);
                    view.getContext().getResources().updateConfiguration(config, view.getContext().getResources().getDisplayMetrics());
                    SharedPreferences.Editor editor = view.getContext().getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                    editor.putString("Idioma", "en");
                    editor.commit();
                    getActivity().recreate();
                }
            }
        });

        // Device language: "U1" selects Spanish and "U0" English. Only a button that becomes
        // checked sends a command.
        onCheckedRbDeviceEs = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    dataToChange = "Idioma";
                    con.dataToSend = "U1";
                    if (!con.conectado) {
                        handler.post(runHandle);
                        return;
                    }
                    if (con.typeOfConection.equals("web"))
                        new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                    if (con.typeOfConection.equals("local"))
                        new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
                }
            }
        };

        onCheckedRbDeviceEn = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    dataToChange = "Idioma";
                    con.dataToSend = "U0";
                    if (!con.conectado) {
                        handler.post(runHandle);
                        return;
                    }
                    if (con.typeOfConection.equals("web"))
                        new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                    if (con.typeOfConection.equals("local"))
                        new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
                }
            }
        };

        // Attached last, after setChildsValue has already set these buttons, so the initial fill
        // triggers nothing.
        rbDeviceES.setOnCheckedChangeListener(onCheckedRbDeviceEs);
        rbDeviceEN.setOnCheckedChangeListener(onCheckedRbDeviceEn);


        return view;
    }

    /**
     * Installs a new listener object on the power switch. It sends "E1" or "E0" from the switch
     * state. Because this listener is not stored in a field, onCreateView and runHandle call this
     * method to reattach it after detaching.
     */
    public void setOnCheckedChangedSwEncendido(){
        swEncendido.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dataToChange = "Encendido";
                con.dataToSend = "E" + (swEncendido.isChecked()?"1":"0");
                // Offline, runHandle's "Encendido" case restores the switch and the controls'
                // enabled state from con.encendido.
                if (!con.conectado){
                    handler.post(runHandle);
                    return;
                }
                if (con.typeOfConection.equals("web"))
                    new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend);
                if (con.typeOfConection.equals("local"))
                    new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "request");
            }
        });
    }

    /**
     * Copies the cached settings from con into the widgets after detaching the listeners that
     * would send commands. Callers must reattach those listeners afterwards: onCreateView does so
     * as it defines them, and runHandle's "Refresh" case does it explicitly.
     */
    void setChildsValue(){
        /*Desactivo todos los listener mientras actualizo los valores*/
        swEncendido.setOnCheckedChangeListener(null);
        sbBrillo.setOnSeekBarChangeListener(null);
        sbVolumen.setOnSeekBarChangeListener(null);
        sbVelocidad.setOnSeekBarChangeListener(null);
        rbContador.setOnCheckedChangeListener(null);
        rbReloj.setOnCheckedChangeListener(null);
        swMostrarReloj.setOnCheckedChangeListener(null);
        swAlarmaESI.setOnCheckedChangeListener(null);
        swAlarmaSSI.setOnCheckedChangeListener(null);
        rbDeviceEN.setOnCheckedChangeListener(null);
        rbDeviceES.setOnCheckedChangeListener(null);

        // The display switch's listener is left detached here; callers reattach it through
        // setOnCheckedChangedSwEncendido.
        swEncendido.setChecked(con.encendido);

        tIdEquipo.setText(getResources().getText(R.string.id_del_equipo) + " " + con.pin);
        if (!con.formatoHora) rb24Horas.setChecked(true);
        else rb12Horas.setChecked(true);

        sbBrillo.setProgress(con.brillo);
        tNivelBrillo.setText(getContext().getResources().getText(R.string.nivel) + " " + con.brillo);

        sbVolumen.setProgress(con.volumen);
        tNivelVolumen.setText(getContext().getResources().getText(R.string.nivel) + " " + con.volumen);

        sbVelocidad.setProgress(con.velocidadMensaje);
        tNivelVelocidad.setText(getContext().getResources().getText(R.string.nivel) + " " + con.velocidadMensaje);

        // Same drawable lookup as runHandle's "ColorReloj" case, so the color button shows the
        // cached color index.
        LayoutInflater ln = LayoutInflater.from(getContext());
        View vButton = ln.inflate(R.layout.paleta_de_colores_layout, null);
        Button bColor = (Button) vButton.findViewWithTag("color" + con.colorReloj);
        Drawable colorButton = bColor.getBackground();
        btnColorReloj.setBackgroundDrawable(colorButton);

        tLimitePersonas.setText(getContext().getResources().getText(R.string.l_mite_de_personas) + " "+con.maximo);
        tAdvertenciaLimite.setText(getContext().getResources().getText(R.string.advertencia_de_l_mite) + " "+con.limite);
        swAlarmaESI.setChecked(con.alarmaESI);
        swAlarmaSSI.setChecked(con.alarmaSSI);
        if (con.tipoVista) rbReloj.setChecked(true);
        else rbContador.setChecked(true);
        swMostrarReloj.setChecked(con.mostrarReloj);
        tDelay.setText("Delay: " + con.delayDetector);

        // The app language comes from the "Preferencias" file written by the language radio
        // buttons. con.defaultLanguage is used when nothing is stored, and a value other than "es"
        // or "en" checks neither button.
        SharedPreferences prefs=getContext().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        String idioma = prefs.getString("Idioma", con.defaultLanguage);
        if (idioma.equals("es")) rbAppES.setChecked(true);
        if (idioma.equals("en")) rbAppEN.setChecked(true);
        // con.idioma true checks the Spanish device button; false checks the English one.
        if (!con.idioma) rbDeviceEN.setChecked(true);
        else rbDeviceES.setChecked(true);
    }

    /**
     * Enables the controls when en is true and shows the display-on or display-off label. Time
     * format, time sync, clock color, view mode, clock visibility and delay stay disabled when
     * passerVersion is exactly 1. For example, version 1 with en true enables the brightness bar
     * but not the sync button.
     */
    void setChildsEnable(boolean en){
        String value1 = getContext().getResources().getString(R.string.display_off);
        String value2 = getContext().getResources().getString(R.string.display_encendido);
        tEstadoDisplay.setText((en)?value2:value1);

        rlWiFi.setEnabled(en);
        rlIdEquipo.setEnabled(en);
        rb12Horas.setEnabled((con.passerVersion!=1)&&(en));
        rb24Horas.setEnabled((con.passerVersion!=1)&&(en));
        sincronizarHora.setEnabled((con.passerVersion!=1)&&(en));
        sbBrillo.setEnabled(en);
        sbVolumen.setEnabled(en);
        sbVelocidad.setEnabled(en);
        btnColorReloj.setEnabled((con.passerVersion!=1)&&(en));
        rlLimitePersonas.setEnabled(en);
        rlAdvertenciaLimite.setEnabled(en);
        swAlarmaESI.setEnabled(en);
        swAlarmaSSI.setEnabled(en);
        rbContador.setEnabled((con.passerVersion!=1)&&(en));
        rbReloj.setEnabled((con.passerVersion!=1)&&(en));
        swMostrarReloj.setEnabled((con.passerVersion!=1)&&(en));
        rlDelay.setEnabled((con.passerVersion!=1)&&(en));
        rbDeviceEN.setEnabled(en);
        rbDeviceES.setEnabled(en);
    }

    /**
     * Runs runHandle for the request labelled change on the handler's thread and waits until it
     * has run, so the next request on the serial executor can neither relabel this reply nor
     * overwrite it in con before it is read.
     */
    void postReply(final String change) {
        // Counted down once runHandle has run, which releases the background thread waiting below.
        final CountDownLatch handled = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The finally opens the latch even if runHandle throws, so the waiting task thread
                // is not left blocked.
                try {
                    dataToChange = change;
                    runHandle.run();
                } finally {
                    handled.countDown();
                }
            }
        });
        try {
            // This wait must happen off the handler's thread: if called there, the posted runnable
            // could never run and await would not return. It is called only from the tasks'
            // doInBackground.
            handled.await();
        } catch (InterruptedException e) {
            // On interruption the wait ends early, and the interrupt flag is restored for the
            // executor thread.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends one command through con.ws and polls con until a reply arrives or about ten seconds
     * pass. Tasks run one at a time on the serial executor, and each ends only after postReply has
     * handled its reply.
     */
    private class sendWebSocket extends AsyncTask<String, Void, Void>{
        // The request's label, taken when the task is created.
        final String change = dataToChange;

        @Override
        protected Void doInBackground(String... values) {
            // The shared reply slots are cleared first, so a reply, flag or error left by an
            // earlier exchange is not taken as this one's.
            con.dataReceive = "";
            con.messageReceive = false;
            con.error = "";

            int sec1, sec2;
            int cont = 0;

            // The timeout counts changes of the clock's seconds field. Starting at second 58,
            // changes at 59, 0, 1 and onward bring cont to 10 at second 8, between nine and ten
            // seconds after the start.
            sec1 = Calendar.getInstance().getTime().getSeconds();
            // For a refresh, an "A" exchange runs first, and its result is used only to read the
            // version.
            if (change.equals("Refresh")) {
                // Each message is "c", the user name, the literal "maestro" and the command,
                // separated by carriage returns.
                con.ws.sendText("c" + con.nameUser + "\rmaestro\r" + "A");
                /*Espera la respuesta hasta 10 segundos*/
                while (true){
                    sec2 = Calendar.getInstance().getTime().getSeconds();
                    if (sec1 != sec2) {
                        cont++;
                        sec1 = sec2;
                    }
                    // Polls without sleeping. A received message clears the flag and breaks. A
                    // timeout sends "f" plus the user name, marks the connection lost, stores an
                    // error and breaks. Otherwise, continue polls again.
                    if (con.messageReceive) con.messageReceive = false;
                    else if (cont >= 10){
                        con.ws.sendText("f" + con.nameUser);
                        con.conectado = false;
                        con.error = context.getResources().getString(R.string.error_se_ha_perdido_conexion);
                    } else {
                        continue;
                    }
                    break;
                }
                // The reply to "A" carries the version (Conexion.versionOf). The slot is then
                // cleared so this reply is not read as the answer to the real command.
                if (con.dataReceive.contains("OK")) con.passerVersion = Conexion.versionOf(con.dataReceive);
                con.dataReceive = "";
            }

            // If the "A" exchange failed, the real command is skipped and postReply reports the
            // stored error.
            if (con.error.equals("")) {
                cont = 0;
                sec1 = Calendar.getInstance().getTime().getSeconds();
                con.ws.sendText("c" + con.nameUser + "\rmaestro\r" + values[0]);
                /*Espera la respuesta hasta 10 segundos*/
                while (true) {
                    sec2 = Calendar.getInstance().getTime().getSeconds();
                    if (sec1 != sec2) {
                        cont++;
                        sec1 = sec2;
                    }
                    // The loop ends on the messageReceive flag; the reply runHandle reads is
                    // whatever con.dataReceive holds at that point.
                    if (con.messageReceive){
                        con.messageReceive = false;
                        break;
                    } else if (cont >= 10) {
                        con.ws.sendText("f" + con.nameUser);
                        con.conectado = false;
                        con.error = context.getResources().getString(R.string.error_se_ha_perdido_conexion);
                        break;
                    }
                }
            }
            // Called even after a timeout, so runHandle reports the error or applies the reply
            // before the next queued task starts.
            postReply(change);
            return null;
        }
    }

    /**
     * Local path: values[0] is the command and values[1] the mode, "request" or "send"; any other
     * mode leaves clientNull.
     */
    private class sendLocalSocket  extends AsyncTask<String, Void, Void> {
        /**
         * The label is captured at construction, as in sendWebSocket, so later requests cannot
         * relabel this reply.
         */
        final String change = dataToChange;

        @Override
        protected Void doInBackground(String... values) {
            Conexion.TypesOfClientSocket typeSocket = Conexion.TypesOfClientSocket.clientNull;
            if (values[1].equals("request")) typeSocket = Conexion.TypesOfClientSocket.clientRequest;
            if (values[1].equals("send")) typeSocket = Conexion.TypesOfClientSocket.clientSend;

            // Runs on the executor's background thread, not the UI thread, and postReply follows
            // only after clientStream returns.
            con.clientStream(values[0], typeSocket);
            // runHandle shows the reply, or the error clientStream left.
            postReply(change);
            return null;
        }
    }
}
