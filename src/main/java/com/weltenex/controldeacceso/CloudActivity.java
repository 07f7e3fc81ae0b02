/*
 * Runs the account and remote-device screen: it registers users, logs in and out, registers
 * devices, sends Wi-Fi settings to a locally connected unit, and turns a service and its work
 * hours on or off through a websocket server. Each action follows one path: a dialog validates
 * input, values go into fields of the shared Conexion object, the activity fields handler and run
 * are set, and an AsyncTask on AsyncTask.SERIAL_EXECUTOR calls into Conexion and then posts run
 * back to the main thread. run reads the result fields Conexion leaves (passerServerError, error,
 * dataReceive, uniqueDataServer) and updates views, preferences and dialogs. A Handler loop every
 * 2000 ms redraws the session and service labels from the same Conexion flags.
 */
package com.weltenex.controldeacceso;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a single set of builder, dialog, handler and run fields for all actions, so they refer to
 * whichever action was started last; the inner task classes read handler and run at the moment
 * their work finishes.
 */
public class CloudActivity extends AppCompatActivity {
    /**
     * Shared connection state from Conexion.getInstance(); this screen writes inputs into it
     * (newNameUser, newNumSerie, dataToSend, horario and others) and reads session flags and
     * server replies back from it.
     */
    Conexion con = Conexion.getInstance();
    /**
     * Set to the activity in onCreate so the anonymous listeners and inner task classes can reach
     * resources, preferences and toasts through one field.
     */
    Context context;
    //TextView
    TextView tEstadoDeLaSesion, tEstadoDelServicio;
    //Buttons
    Button btnRegistroUsuario, btnHabilitarServicio;
    Button btnIniciarSesion, btnConfigurarConexion;
    Button btnRegistrarDispositivo, btnEstablecerHorario;
    Button btnVerDispositivosNube, btnVerEstadisticas;
    //Alert
    AlertDialog.Builder builder;
    /**
     * The dialog most recently created; every action reassigns it, and each run callback dismisses
     * whatever it holds when the callback executes.
     */
    AlertDialog dialog;
    /**
     * Created inside click handlers on the main thread, so a post from a background task is
     * executed back on the main thread, where views may be touched.
     */
    Handler handler;
    /**
     * Result callback for the pending task; it has to be assigned before that task reaches its
     * end, because doInBackground posts whatever run holds at that point.
     */
    Runnable run;
    /**
     * Drives the periodic label refresh started at the end of onCreate and stopped in onDestroy.
     */
    Handler timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.activity_cloud);

        context = this;

        //TextViews
        tEstadoDeLaSesion = (TextView)findViewById(R.id.estadoDeLaSesion);
        //Buttons
        btnRegistroUsuario = (Button)findViewById(R.id.btnRegistrarse);
        btnIniciarSesion = (Button)findViewById(R.id.btnIniciarSesion);
        btnConfigurarConexion = (Button)findViewById(R.id.btnConfigConRemota);
        btnRegistrarDispositivo = (Button)findViewById(R.id.btnRegistrarDispositivo);
        btnEstablecerHorario = (Button)findViewById(R.id.btnEstablecerHorario);
        btnVerDispositivosNube = (Button)findViewById(R.id.btnVerDispositivosEnLaNube);
        btnVerEstadisticas = (Button)findViewById(R.id.btnVerEstadisticas);
        btnHabilitarServicio = (Button)findViewById(R.id.btnHabilitarServicio);
        tEstadoDelServicio = (TextView)findViewById(R.id.tEstadoDelServicio);


        //
        //Funcion para crear un nuevo usuario.
        //
        btnRegistroUsuario.setOnClickListener(new View.OnClickListener() {
            // Registration: refuses when the websocket is closed, then shows a form whose Accept
            // button checks email, name and password before starting InsertNewClient.
            @Override
            public void onClick(View v) {
                // Like the other websocket actions here, stops with a toast before any dialog is
                // built when the socket is not open.
                if (!con.ws.isOpen()){
                    Toast.makeText(v.getContext(),context.getResources().getText(R.string.servidor_no_responde_verifique_internet),Toast.LENGTH_SHORT).show();
                    return;
                }

                // builder is a field and is replaced here; code later in this listener reads the
                // field, so it sees whichever builder was created last.
                builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getText(R.string.registrar_nuevo_usuario));

                // Inflated without a parent because setView attaches it to the dialog; on success
                // the same view is detached from that dialog parent again.
                View viewInflated = LayoutInflater.from(v.getContext()).inflate(R.layout.nuevo_usuario_layout,null);
                final EditText newNameUser = (EditText) viewInflated.findViewById(R.id.etNombreUsuario);
                final EditText newPass = (EditText) viewInflated.findViewById(R.id.etContrasenaUsuario);
                final EditText newEmail = (EditText) viewInflated.findViewById(R.id.etCorreoUsuario);
                final CheckBox cbRecordarUsuario = (CheckBox) viewInflated.findViewById(R.id.cbRecordarUsuario);
                final CheckBox cbSesionAutomatica = (CheckBox) viewInflated.findViewById(R.id.cbInicioSesionAutomatico);

                builder.setView(viewInflated);

                // A null listener only creates the button; its real handler is attached in onShow,
                // which keeps the form open when validation fails instead of letting the builder's
                // automatic dismiss close it.
                builder.setPositiveButton(context.getText(R.string.btnAceptar), null);
                // The empty listener still closes the dialog, since AlertDialog dismisses itself
                // after any button set through the builder.
                builder.setNegativeButton(context.getResources().getText(R.string.btnCancelar),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int keyCode) {
                    }
                });

                // Automatic login is tied to a remembered user, so the second box is enabled only
                // while the first one is checked.
                cbRecordarUsuario.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        cbSesionAutomatica.setEnabled(isChecked);
                    }
                });

                // The dialog is created here so onShow below can reach its buttons; touching
                // outside the form closes it.
                dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(true);

                // getButton returns the positive button only once the dialog has been shown, which
                // is why the Accept handler is wired in onShow rather than right after create().
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button btnAceptar = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        btnAceptar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                //String pattern para verificar que el correo introducido sea valido
                                String patt = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
                                Pattern emailPattern = Pattern.compile(patt);
                                Matcher matchEmail = emailPattern.matcher(newEmail.getText().toString());

                                // find() covers the whole text here because the pattern is
                                // anchored with ^ and $.
                                if (!matchEmail.find()){
                                    Toast.makeText(context,context.getResources().getText(R.string.correo_no_valido),Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Checks run in the order email, name, password; the first failure
                                // shows its toast and returns, leaving the form open for
                                // correction.
                                if (newNameUser.getText().toString().equals("")){
                                    Toast.makeText(context,context.getResources().getText(R.string.nombre_usuario_no_valido),Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                if (newPass.getText().toString().equals("")){
                                    Toast.makeText(context,context.getResources().getText(R.string.contrasena_no_valida),Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // InsertNewClient is started without arguments, so the new account
                                // data reach Conexion only through these fields.
                                con.newNameUser = newNameUser.getText().toString();
                                con.newContrasena = newPass.getText().toString();
                                con.newCorreo = newEmail.getText().toString();

                                // handler and run are assigned before the task starts, so the
                                // callback it posts is the one for this registration.
                                handler = new Handler();
                                run  = new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty passerServerError after the task means the
                                        // account was created; any other text is shown as a toast
                                        // by the else branch and the form stays open.
                                        if (con.passerServerError.equals("")){

                                            //variable que contendra el mensaje final
                                            String message;
                                            message = context.getResources().getString(R.string.guarde_usuario_contrasena);

                                            //verificar si se deben guardar las credenciales para un inicio automatico
                                            if (cbRecordarUsuario.isChecked()){
                                                // Remembering stores the name and the flag in the
                                                // Preferencias file; the password is stored only in
                                                // the nested automatic-login branch.
                                                con.passerServerUserRemember = true;
                                                SharedPreferences.Editor editor = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                                                editor.putString("passerUser",newNameUser.getText().toString());
                                                editor.putBoolean("passerRememberUser", con.passerServerUserRemember);
                                                // With automatic login the new account counts as
                                                // logged in at once: session fields are copied from
                                                // the registration fields, the buttons take their
                                                // logged-in state and the server is sent the session
                                                // message.
                                                if (cbSesionAutomatica.isChecked()) {
                                                    //inicio de sesion automatico
                                                    con.nameUser = con.newNameUser;
                                                    con.contrasenaUser = con.newContrasena;
                                                    con.passerServerSesionIniciada = true;
                                                    tEstadoDeLaSesion.setText(context.getResources().getString(R.string.sesion_iniciada) + " " + con.nameUser);
                                                    btnRegistroUsuario.setEnabled(false);
                                                    btnIniciarSesion.setText(context.getResources().getText(R.string.cerrar_sesion));
                                                    // passerUserContrasena and passerSesionAutomatica
                                                    // are written only here, so a remembered user
                                                    // without automatic login is saved with no password.
                                                    con.passerServerAutomaticSesion = true;
                                                    editor.putString("passerUserContrasena",newPass.getText().toString());
                                                    editor.putBoolean("passerSesionAutomatica", con.passerServerAutomaticSesion);

                                                    //Enviar al servidor los datos de que ha iniciado sesion
                                                    if (con.ws.isOpen())
                                                        con.ws.sendText("a"+ con.nameUser + "\r" + "app");
                                                }
                                                // commit writes synchronously; it runs whether or
                                                // not automatic login was chosen, so the name is
                                                // saved in both cases.
                                                editor.commit();
                                            }
                                            // Users who were not logged in automatically get an
                                            // extra line saying they can now log in.
                                            if (!cbSesionAutomatica.isChecked())
                                                message += "\n\n"+context.getResources().getString(R.string.ahora_puede_iniciar_sesion);

                                            //quitamos el campo de registrar usuario y dejamos el de un mensaje
                                            ((ViewGroup)viewInflated.getParent()).removeView(viewInflated);

                                            //Cargar mensaje conclusorio
                                            View showMessageLayout = LayoutInflater.from(context).inflate(R.layout.message_on_user_create,null);
                                            // The confirmation reuses the message_on_user_create
                                            // layout, filled with the text assembled above.
                                            TextView showMessage = (TextView) showMessageLayout.findViewById(R.id.tvMessageOnCreateUser);
                                            showMessage.setText(message);

                                            //cerramos la vista del dialog
                                            dialog.dismiss();

                                            //mostrar mensaje en el dialogo abierto
                                            builder = new AlertDialog.Builder(context);
                                            // The form was dismissed first; a new builder and
                                            // dialog replace the fields, so later code that reads
                                            // dialog sees this confirmation, whose Accept button
                                            // only closes it.
                                            builder.setTitle(context.getResources().getText(R.string.usuario_creado));
                                            builder.setView(showMessageLayout);
                                            builder.setPositiveButton(context.getResources().getText(R.string.btnAceptar),null);
                                            dialog = builder.create();
                                            dialog.show();

                                        }
                                        else
                                            Toast.makeText(context,con.passerServerError,Toast.LENGTH_SHORT).show();
                                    }
                                };

                                // SERIAL_EXECUTOR runs tasks one after another in start order, so
                                // pressing Accept twice queues a second registration behind the
                                // first.
                                new InsertNewClient().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        });
                    }
                });

                dialog.show();
            }
        });

        //
        //Funcion para iniciar sesion
        //
        btnIniciarSesion.setOnClickListener(new View.OnClickListener() {
            // Works as a toggle: when the button shows the log-out caption it ends the session
            // locally and on the server; otherwise it opens the login form.
            @Override
            public void onClick(View v) {
                if (!con.ws.isOpen()){
                    Toast.makeText(v.getContext(),context.getResources().getText(R.string.servidor_no_responde_verifique_internet),Toast.LENGTH_SHORT).show();
                    return;
                }


                // The current state is read from the button caption, not from
                // con.passerServerSesionIniciada, so the two must stay in step; the 2-second timer
                // rewrites the caption from the flag.
                if (btnIniciarSesion.getText().toString().equals(context.getResources().getString(R.string.cerrar_sesion))) {
                    btnIniciarSesion.setText(context.getResources().getText(R.string.iniciar_sesi_n));
                    tEstadoDeLaSesion.setText(context.getResources().getText(R.string.no_ha_iniciado_sesi_n));
                    con.passerServerSesionIniciada = false;
                    btnRegistroUsuario.setEnabled(true);

                    //codigo para salir de la sesion
                    if(con.ws.isOpen())
                        con.ws.sendText("a "+"\r"+"app");

                    //eliminar sesion guardada en memoria
                    SharedPreferences.Editor editor = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                    // Logging out clears the saved password and the automatic-login flag but keeps
                    // passerUser and passerRememberUser, so the name can still prefill the next
                    // login form.
                    con.contrasenaUser = "";
                    con.passerServerAutomaticSesion = false;
                    editor.putString("passerUserContrasena",con.contrasenaUser);
                    editor.putBoolean("passerSesionAutomatica", con.passerServerAutomaticSesion);
                    editor.commit();
                    // Returns before the login-form code, which applies only to the logged-out
                    // state.
                    return;
                }

                builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getText(R.string.iniciar_sesi_n));

                View viewInflated = LayoutInflater.from(v.getContext()).inflate(R.layout.iniciar_sesion_layout,null);
                final EditText newNameUser  = (EditText)viewInflated.findViewById(R.id.etNuevaSesionNombreUsuario);
                final EditText newContrasena = (EditText)viewInflated.findViewById(R.id.etNuevaSesionContrasena);
                final CheckBox cbRecordarUsuario = (CheckBox)viewInflated.findViewById(R.id.cbNuevaSesionRecordarUsuario);
                final CheckBox cbSesionAutomatica = (CheckBox)viewInflated.findViewById(R.id.cbNuevaSesionAutomatico);

                cbRecordarUsuario.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        cbSesionAutomatica.setEnabled(isChecked);
                    }
                });

                // The name is prefilled only for a remembered user; both check boxes start from
                // the flags currently held in con.
                if (con.passerServerUserRemember)
                    newNameUser.setText(con.nameUser);

                cbRecordarUsuario.setChecked(con.passerServerUserRemember);
                cbSesionAutomatica.setChecked(con.passerServerAutomaticSesion);

                builder.setView(viewInflated);

                builder.setPositiveButton(context.getText(R.string.btnAceptar), null);
                builder.setNegativeButton(context.getResources().getText(R.string.btnCancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(true);

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button btnAceptar = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        // Same pattern as registration: replacing the click handler after show
                        // keeps the form open while the name or password is empty.
                        btnAceptar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view){
                                //validar nombre de usuario
                                if (newNameUser.getText().toString().equals("")){
                                    Toast.makeText(context, context.getResources().getText(R.string.nombre_usuario_no_valido),Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                //validar contraseña
                                if (newContrasena.getText().toString().equals("")){
                                    Toast.makeText(context, context.getResources().getText(R.string.contrasena_no_valida),Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Set before InitSesion starts so the posted callback handles this
                                // login attempt.
                                handler = new Handler();

                                run = new Runnable() {
                                    @Override
                                    public void run() {
                                        // A server or transport error wipes every saved
                                        // credential, both in con and in preferences, shows the
                                        // error and returns before the name comparison.
                                        if(!con.passerServerError.equals("")) {
                                            con.nameUser = "";
                                            con.contrasenaUser = "";
                                            con.passerServerUserRemember = false;
                                            con.passerServerAutomaticSesion = false;
                                            con.passerServerSesionIniciada = false;
                                            SharedPreferences.Editor editor = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                                            editor.putString("passerUser", "");
                                            editor.putBoolean("passerRememberUser", false);
                                            editor.putString("passerUserContrasena", "");
                                            editor.putBoolean("passerSesionAutomatica", false);
                                            editor.commit();
                                            Toast.makeText(context, con.passerServerError, Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // The login counts as accepted only when
                                        // con.uniqueDataServer equals the typed name; typing user1
                                        // and receiving user1 logs in, while receiving any other
                                        // text falls to the else branch.
                                        if (con.uniqueDataServer.equals(newNameUser.getText().toString())){
                                            con.nameUser = newNameUser.getText().toString();
                                            con.contrasenaUser = newContrasena.getText().toString();
                                            con.passerServerSesionIniciada = true;
                                            tEstadoDeLaSesion.setText(context.getResources().getText(R.string.sesion_iniciada) + " " + con.nameUser);
                                            btnRegistroUsuario.setEnabled(false);
                                            btnIniciarSesion.setText(context.getResources().getText(R.string.cerrar_sesion));

                                            //Enviar al servidor los datos de que ha iniciado sesion
                                            if (con.ws.isOpen())
                                                con.ws.sendText("a"+ con.nameUser + "\r" + "app");

                                            // Preferences are written only when remembering is
                                            // checked; with the box unchecked, values saved
                                            // earlier stay as they were.
                                            if (cbRecordarUsuario.isChecked()){
                                                con.passerServerUserRemember = true;
                                                SharedPreferences.Editor editor = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                                                editor.putString("passerUser",newNameUser.getText().toString());
                                                editor.putBoolean("passerRememberUser", con.passerServerUserRemember);
                                                // The password is stored only when automatic login
                                                // is also checked, matching what the registration
                                                // flow does.
                                                if (cbSesionAutomatica.isChecked()){
                                                    con.passerServerAutomaticSesion = true;
                                                    editor.putString("passerUserContrasena",newContrasena.getText().toString());
                                                    editor.putBoolean("passerSesionAutomatica", con.passerServerAutomaticSesion);
                                                }
                                                editor.commit();
                                            }
                                            // The form closes only on success; on failure it stays
                                            // open with its fields intact.
                                            dialog.dismiss();
                                        }
                                        else {
                                            // An unknown user resets the same con fields and
                                            // preference keys as the error branch above.
                                            Toast.makeText(context,context.getResources().getText(R.string.usuario_no_existe),Toast.LENGTH_SHORT).show();
                                            con.nameUser = "";
                                            con.contrasenaUser = "";
                                            con.passerServerUserRemember = false;
                                            con.passerServerAutomaticSesion = false;
                                            con.passerServerSesionIniciada = false;
                                            SharedPreferences.Editor editor = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                                            editor.putString("passerUser","");
                                            editor.putBoolean("passerRememberUser", false);
                                            editor.putString("passerUserContrasena","");
                                            editor.putBoolean("passerSesionAutomatica", false);
                                            editor.commit();
                                        }
                                    }
                                };

                                // Name and password travel as task arguments and are read as
                                // strings[0] and strings[1] in InitSesion.
                                new InitSesion().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,newNameUser.getText().toString(),newContrasena.getText().toString());
                            }

                        });

                    }
                });

                dialog.show();
            }
        });

        //
        //Funcion para registrar un nuevo equipo
        //
        btnRegistrarDispositivo.setOnClickListener(new View.OnClickListener() {
            // Device registration requires an open socket and an active session, then collects a
            // serial number and a device type.
            @Override
            public void onClick(View v) {
                if (!con.ws.isOpen()){
                    Toast.makeText(v.getContext(),context.getResources().getText(R.string.servidor_no_responde_verifique_internet),Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!con.passerServerSesionIniciada){
                    Toast.makeText(v.getContext(),context.getResources().getText(R.string.no_ha_iniciado_sesi_n),Toast.LENGTH_SHORT).show();
                    return;
                }

                builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getText(R.string.registrar_nuevo_equipo));

                View viewInflated = LayoutInflater.from(v.getContext()).inflate(R.layout.nuevo_equipo_layout,null);
                final EditText numSerie = (EditText)viewInflated.findViewById(R.id.etNumeroDeSerie);
                final Spinner tipoEquipo = (Spinner)viewInflated.findViewById(R.id.spTipoDeEquipo);

                // Spinner entries come from the tipos_de_equipos array resource; position 0 is
                // preselected so a type is chosen even if the user never opens the list.
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,R.array.tipos_de_equipos, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                tipoEquipo.setAdapter(adapter);
                tipoEquipo.setSelection(0);

                builder.setView(viewInflated);

                builder.setPositiveButton(context.getResources().getText(R.string.btnAceptar),null);
                builder.setNegativeButton(context.getResources().getText(R.string.btnCancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button btnAceptar = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        btnAceptar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The serial must be non-empty and at most 30 characters: 30
                                // passes, 31 is refused.
                                if (numSerie.getText().toString().equals("")) {
                                    Toast.makeText(context, context.getResources().getText(R.string.numero_serie_invalido), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (numSerie.getText().length() > 30) {
                                    Toast.makeText(context, context.getResources().getText(R.string.numero_serie_mas_9_caracteres), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                String numSerieToSend = numSerie.getText().toString();
                                String tipoEquipoToSend = tipoEquipo.getSelectedItem().toString();
                                // As with registration, the task is started without arguments, so
                                // serial and type reach Conexion through these fields.
                                con.newNumSerie = numSerieToSend;
                                con.newTipoEquipo = tipoEquipoToSend;

                                handler = new Handler();

                                run = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success shows a toast and closes the form; an error
                                        // keeps the form open and shows the server text with
                                        // LENGTH_LONG.
                                        if(con.passerServerError.equals("")){
                                            Toast.makeText(context, context.getResources().getText(R.string.equipo_registrado), Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        }
                                        else {
                                            Toast.makeText(context,con.passerServerError,Toast.LENGTH_LONG).show();
                                        }
                                    }
                                };

                                // Runs on the serial executor, so it waits behind any task still
                                // running from another action.
                                new InsertNewDevice().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                            }
                        });
                    }
                });

                dialog.show();
            }
        });

        //
        //Configurar conexion remota es para conectar a un WiFi
        //
        btnConfigurarConexion.setOnClickListener(new View.OnClickListener() {
            // Wi-Fi setup goes over the local socket rather than the websocket, so it depends on
            // con.conectado and con.localAP instead of ws.isOpen().
            @Override
            public void onClick(View v) {
                if(con.conectado && con.localAP) {

                    builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getText(R.string.configurar_conexi_n));

                    View viewInflated = LayoutInflater.from(v.getContext()).inflate(R.layout.configurar_conexion_layout, null);
                    final EditText WWWNetworkName = (EditText) viewInflated.findViewById(R.id.etWWWSSID);
                    final EditText WWWNetworkPass = (EditText) viewInflated.findViewById(R.id.etWWWPassword);
                    final EditText WWWAPUserName = (EditText) viewInflated.findViewById(R.id.etWWWCliente);
                    final EditText WWWAPNumeroDeSerie = (EditText) viewInflated.findViewById(R.id.etWWWNumeroDeSerie);


                    builder.setView(viewInflated);
                    builder.setPositiveButton(context.getResources().getText(R.string.btnAceptar), null);
                    // A null listener on Cancel still closes the dialog.
                    builder.setNegativeButton(context.getResources().getText(R.string.btnCancelar), null);

                    dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(true);

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            Button btnAceptar = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                            btnAceptar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // SSID and user name are required and the serial is limited to
                                    // 30 characters; the Wi-Fi password and the serial may be left
                                    // empty.
                                    if (WWWNetworkName.getText().toString().equals("")) {
                                        Toast.makeText(context, context.getResources().getText(R.string.ingrese_ssid_valido), Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    if (WWWAPUserName.getText().toString().equals("")) {
                                        Toast.makeText(context, context.getResources().getText(R.string.ingrese_nombre_usuario_valido), Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    if (WWWAPNumeroDeSerie.getText().length() > 30) {
                                        Toast.makeText(context, context.getResources().getText(R.string.numero_serie_mas_9_caracteres), Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // Fields are joined with carriage returns in the order SSID,
                                    // password, user, serial; Net, pw1, user1 and S1 give
                                    // Net\rpw1\ruser1\rS1, and the next line puts V in front.
                                    String WWWDataToSend = WWWNetworkName.getText().toString() + "\r" + WWWNetworkPass.getText().toString() + "\r" + WWWAPUserName.getText().toString() + "\r" + WWWAPNumeroDeSerie.getText().toString();
                                    con.dataToSend = "V" + WWWDataToSend;

                                    handler = new Handler();

                                    // This callback reads con.error, which the local-socket call
                                    // leaves, rather than passerServerError used by the account
                                    // actions.
                                    run = new Runnable() {
                                        @Override
                                        public void run() {
                                            // The version error is tested first because its text
                                            // is non-empty and would otherwise be shown raw by the
                                            // general error branch.
                                            if (con.error.contains("Error version")) {
                                                Toast.makeText(v.getContext(), context.getResources().getText(R.string.error_version), Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            // An empty error means the data went out; the form
                                            // closes only in that case.
                                            if (con.error.equals("")) {
                                                Toast.makeText(context, context.getResources().getText(R.string.toast_enviado), Toast.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                            }
                                            else
                                                Toast.makeText(context, con.error, Toast.LENGTH_SHORT).show();
                                        }
                                    };

                                    // The second argument picks the socket mode in
                                    // sendLocalSocket; send maps to clientSend.
                                    new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, con.dataToSend, "send");
                                }
                            });
                        }
                    });

                    dialog.show();
                }
                else {

                    // Without a connection to a local access point only an explanatory dialog is
                    // shown.
                    builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getText(R.string.configurar_conexi_n));

                    View viewInflated = LayoutInflater.from(v.getContext()).inflate(R.layout.message_on_user_create, null);
                    TextView message = (TextView) viewInflated.findViewById(R.id.tvMessageOnCreateUser);
                    message.setText(context.getResources().getText(R.string.error_configurar_conexion));

                    builder.setView(viewInflated);
                    builder.setPositiveButton(context.getResources().getText(R.string.btnAceptar), null);

                    dialog = builder.create();
                    dialog.show();
                }
            }
        });

        //
        //Funcion para habilitar o deshabilitar el servicio
        //
        btnHabilitarServicio.setOnClickListener(new View.OnClickListener() {
            // Toggles the service after checks in this order: open socket, a connection whose
            // typeOfConection is web, an active session, a stored schedule of at least 13
            // characters, and passerVersion of 2 or more.
            @Override
            public void onClick(View v) {
                if (!con.ws.isOpen()){
                    Toast.makeText(v.getContext(),context.getResources().getText(R.string.servidor_no_responde_verifique_internet),Toast.LENGTH_SHORT).show();
                    return;
                }
                if (con.conectado && con.typeOfConection.equals("web")){
                    if (!con.passerServerSesionIniciada){
                        Toast.makeText(v.getContext(),context.getResources().getText(R.string.no_ha_iniciado_sesi_n),Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 13 is the length of a schedule such as 08:00 - 17:00 as built by the
                    // schedule dialog; anything shorter means none has been set.
                    if (con.horario.length() < 13) {
                        Toast.makeText(v.getContext(), context.getResources().getText(R.string.no_establecido_horario_trabajo),Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (con.passerVersion < 2){
                        Toast.makeText(v.getContext(),context.getResources().getText(R.string.error_version),Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // run is prepared before the confirmation dialog is built; sendWebSocket posts
                    // it once a reply arrives or the wait runs out.
                    handler = new Handler();
                    run = new Runnable() {
                        @Override
                        public void run() {
                            // Three outcomes: a transport error (toast, dialog closed), a reply
                            // containing Error (toast, dialog kept open), or any other reply,
                            // where only 1 means enabled; a reply of 1 enables the service and 0
                            // disables it.
                            if (!con.error.equals("")){
                                Toast.makeText(context,con.error,Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                            else if (con.dataReceive.contains("Error"))
                                Toast.makeText(context, context.getResources().getText(R.string.no_pudo_habilitar_servicio),Toast.LENGTH_SHORT).show();
                            else
                                con.habilitarServicio = con.dataReceive.equals("1");

                            // Labels and icon are redrawn from habilitarServicio even after an
                            // error, so they show the last known state.
                            if (con.habilitarServicio) {
                                tEstadoDelServicio.setText(context.getResources().getText(R.string.estado_servicio_habilitado));
                                btnHabilitarServicio.setText(context.getResources().getText(R.string.deshabilitar_estadisticas));
                                btnHabilitarServicio.setCompoundDrawablesWithIntrinsicBounds(null,context.getResources().getDrawable(R.drawable.ic_icono_estadistica_disabled),null,null);
                            }
                            else {
                                tEstadoDelServicio.setText(context.getResources().getText(R.string.estado_del_servicio_deshabilitado));
                                btnHabilitarServicio.setText(context.getResources().getText(R.string.habilitar_estad_sticas));
                                btnHabilitarServicio.setCompoundDrawablesWithIntrinsicBounds(null,context.getResources().getDrawable(R.drawable.ic_icono_estadistica_enabled),null,null);
                            }
                            // The confirmation stays open only after an Error reply, which lets
                            // the user press Accept again.
                            if (!con.dataReceive.contains("Error"))
                                dialog.dismiss();
                        }
                    };

                    // Title and content follow the current state: enabling shows the stored
                    // schedule for confirmation, disabling shows only a question.
                    builder = new AlertDialog.Builder(context);
                    if (!con.habilitarServicio)
                        builder.setTitle(context.getResources().getText(R.string.esta_seguro_horario_correcto));

                    if (con.habilitarServicio)
                        builder.setTitle(context.getResources().getText(R.string.esta_seguro_deshabilitar_estadisticas));

                    View viewInflated = LayoutInflater.from(v.getContext()).inflate(R.layout.message_on_user_create,null);
                    TextView tHorario = (TextView)viewInflated.findViewById(R.id.tvMessageOnCreateUser);
                    if (!con.habilitarServicio) {
                        // With horario 08:00 - 17:00, substring(0, 5) gives 08:00 and substring(8)
                        // gives 17:00.
                        tHorario.setText(context.getResources().getText(R.string.horario_entrada) + " " + con.horario.substring(0, 5) + "\n\n" + context.getResources().getText(R.string.horario_salida) + " " + con.horario.substring(8));
                        builder.setView(viewInflated);
                    }


                    builder.setPositiveButton(context.getResources().getText(R.string.btnAceptar),null);
                    builder.setNegativeButton(context.getResources().getText(R.string.btnCancelar),null);

                    dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(true);

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button btnAceptar = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                            btnAceptar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String dataToSend;
                                    // The command follows the button caption: W0 when it shows the
                                    // disable label, W1 otherwise; run then sets habilitarServicio
                                    // from the reply.
                                    if (btnHabilitarServicio.getText().toString().equals(context.getResources().getString(R.string.deshabilitar_estadisticas)))
                                        dataToSend = "W0";
                                    else
                                        dataToSend = "W1";
                                    // The string is the payload of the websocket message built in
                                    // sendWebSocket.
                                    new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,dataToSend);
                                }
                            });
                        }
                    });
                    dialog.show();
                    // Returning here means the wrong-connection toast below appears only when the
                    // connection check itself fails.
                    return;
                }
                Toast.makeText(v.getContext(),context.getResources().getText(R.string.error_conexion_maestro),Toast.LENGTH_SHORT).show();
            }
        });

        //
        //Funcion para configurar el horario habil del servicio de estadisticas
        //
        btnEstablecerHorario.setOnClickListener(new View.OnClickListener() {
            // Sets the work schedule with the same socket, connection, session and version checks
            // as the service toggle, except that no existing schedule is required.
            @Override
            public void onClick(View v) {
                if (!con.ws.isOpen()){
                    Toast.makeText(v.getContext(),context.getResources().getText(R.string.servidor_no_responde_verifique_internet),Toast.LENGTH_SHORT).show();
                    return;
                }
                if (con.conectado && con.typeOfConection.equals("web")){
                    if (!con.passerServerSesionIniciada){
                        Toast.makeText(v.getContext(),context.getResources().getText(R.string.no_ha_iniciado_sesi_n),Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (con.passerVersion < 2){
                        Toast.makeText(v.getContext(),context.getResources().getText(R.string.error_version),Toast.LENGTH_SHORT).show();
                        return;
                    }

                    builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getText(R.string.establecer_horario_trabajo));

                    View viewInflated = LayoutInflater.from(v.getContext()).inflate(R.layout.horario_trabajo_layout,null);

                    final NumberPicker npHoraEntrada = (NumberPicker)viewInflated.findViewById(R.id.npHoraEntrada);
                    final NumberPicker npHoraSalida = (NumberPicker)viewInflated.findViewById(R.id.npHoraSalida);
                    final NumberPicker npMinutosEntrada = (NumberPicker)viewInflated.findViewById(R.id.npMinEntrada);
                    final NumberPicker npMinutosSalida = (NumberPicker)viewInflated.findViewById(R.id.npMinSalida);

                    // Hour pickers span 0 to 23 and minute pickers 0 to 59, starting from the
                    // NumberPicker default minimum of 0.
                    npHoraEntrada.setMaxValue(23);
                    npHoraSalida.setMaxValue(23);
                    npMinutosEntrada.setMaxValue(59);
                    npMinutosSalida.setMaxValue(59);

                    //Obtener y establecer la hora guardada (sin horario guardado quedan en 00:00)
                    if (con.horario.length() >= 13) {
                        // Parses a stored schedule such as 08:05 - 17:30 by position: characters
                        // 0-2 are the start hour, 3-5 the start minutes, 8-10 the end hour and
                        // 11-13 the end minutes, giving 8, 5, 17 and 30.
                        npHoraEntrada.setValue(Integer.parseInt(con.horario.substring(0,2)));
                        npMinutosEntrada.setValue(Integer.parseInt(con.horario.substring(3,5)));
                        npHoraSalida.setValue(Integer.parseInt(con.horario.substring(8,10)));
                        npMinutosSalida.setValue(Integer.parseInt(con.horario.substring(11,13)));
                    }


                    // Unlike the service toggle, this dialog opens even without a stored schedule,
                    // with every picker left at 0.
                    builder.setView(viewInflated);

                    builder.setPositiveButton(context.getResources().getString(R.string.btnAceptar),null);
                    builder.setNegativeButton(context.getResources().getString(R.string.btnCancelar),null);

                    dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(true);

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            Button btnAceptar = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                            btnAceptar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Zero padding keeps the fixed positions used when parsing;
                                    // picks of 8, 5, 17 and 30 give 08:05 - 17:30, exactly 13
                                    // characters.
                                    String dataToSend = String.format("%02d:%02d - %02d:%02d",
                                            npHoraEntrada.getValue(),
                                            npMinutosEntrada.getValue(),
                                            npHoraSalida.getValue(),
                                            npMinutosSalida.getValue());

                                    // V is put in front here, so the payload reads V08:05 - 17:30.
                                    new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,"V"+dataToSend);
                                }
                            });
                        }
                    });

                    dialog.show();

                    // run is assigned after dialog.show() but before the user can press Accept, so
                    // it is in place when the task finishes.
                    handler = new Handler();
                    run = new Runnable() {
                        @Override
                        public void run() {
                            // A transport error closes the dialog; an Error reply keeps it open
                            // for another try; any other reply is taken as the schedule the server
                            // stored and copied into con.horario.
                            if (!con.error.equals("")){
                                Toast.makeText(context,con.error,Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                return;
                            }
                            if (con.dataReceive.contains("Error")){
                                Toast.makeText(context,context.getResources().getText(R.string.no_podido_cambiar_horario_trabajo),Toast.LENGTH_SHORT).show();
                            }
                            else {
                                con.horario = con.dataReceive;
                                Toast.makeText(context,context.getResources().getText(R.string.horario_establecido),Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        }
                    };
                    // Returning here means the wrong-connection toast below appears only when the
                    // connection check fails.
                    return;
                }
                Toast.makeText(v.getContext(),context.getResources().getText(R.string.error_conexion_maestro),Toast.LENGTH_SHORT).show();
            }
        });

        // Opens the statistics screen only with an open socket and an active session.
        btnVerEstadisticas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!con.ws.isOpen()){
                    Toast.makeText(v.getContext(),context.getResources().getText(R.string.servidor_no_responde_verifique_internet),Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!con.passerServerSesionIniciada){
                    Toast.makeText(v.getContext(),context.getResources().getText(R.string.no_ha_iniciado_sesi_n),Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(CloudActivity.this, EstadisticasActivity.class);
                startActivity(intent);
            }
        });

        // Opens the device-list screen under the same two conditions as the statistics button.
        btnVerDispositivosNube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!con.ws.isOpen()){
                    Toast.makeText(v.getContext(),context.getResources().getText(R.string.servidor_no_responde_verifique_internet),Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!con.passerServerSesionIniciada){
                    Toast.makeText(v.getContext(),context.getResources().getText(R.string.no_ha_iniciado_sesi_n),Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(CloudActivity.this,DipositivosNubeActivity.class);
                startActivity(intent);
            }

        });

        //timer para verificar estado de la sesion
        timer = new Handler();
        // Runs once right away and then re-posts itself every 2000 ms, so the labels follow
        // whatever con holds, including changes made outside this screen's listeners.
        timer.post(new Runnable(){
            @Override
            public void run() {
                // Logged in: session text, log-out caption, disabled registration and service
                // state all come from con; logged out: the service text and caption are reset to
                // the disabled state regardless of habilitarServicio.
                if (con.passerServerSesionIniciada) {
                    tEstadoDeLaSesion.setText(context.getResources().getText(R.string.sesion_iniciada) + " " + con.nameUser);
                    btnIniciarSesion.setText(context.getResources().getText(R.string.cerrar_sesion));
                    btnRegistroUsuario.setEnabled(false);
                    if (con.habilitarServicio) {
                        tEstadoDelServicio.setText(context.getResources().getText(R.string.estado_servicio_habilitado));
                        btnHabilitarServicio.setText(context.getResources().getText(R.string.deshabilitar_estadisticas));
                        btnHabilitarServicio.setCompoundDrawablesWithIntrinsicBounds(null,context.getResources().getDrawable(R.drawable.ic_icono_estadistica_disabled),null,null);
                    }
                    else{
                        tEstadoDelServicio.setText(context.getResources().getText(R.string.estado_del_servicio_deshabilitado));
                        btnHabilitarServicio.setText(context.getResources().getText(R.string.habilitar_estad_sticas));
                        btnHabilitarServicio.setCompoundDrawablesWithIntrinsicBounds(null,context.getResources().getDrawable(R.drawable.ic_icono_estadistica_enabled),null,null);
                    }
                }
                else {
                    tEstadoDeLaSesion.setText(context.getResources().getText(R.string.no_ha_iniciado_sesi_n));
                    btnIniciarSesion.setText(context.getResources().getText(R.string.iniciar_sesi_n));
                    btnRegistroUsuario.setEnabled(true);
                    tEstadoDelServicio.setText(context.getResources().getText(R.string.estado_del_servicio_deshabilitado));
                    btnHabilitarServicio.setText(context.getResources().getText(R.string.habilitar_estad_sticas));
                }
                // Re-posting the same Runnable keeps the loop going until onDestroy removes every
                // pending callback.
                timer.postDelayed(this, 2000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the status timer ends with the screen
        timer.removeCallbacksAndMessages(null);
    }

    /**
     * Each task below runs its Conexion call off the main thread and then posts run to handler;
     * none uses onPostExecute, so results come back only through run and the con fields.
     */
    private class InsertNewClient extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            // Uses the registration data placed in con before the task was started.
            con.insertNewUserOnPasserServer();
            handler.post(run);
            return null;
        }
    }

    private class InitSesion extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            // strings[0] is the user name and strings[1] the password given at execute time.
            con.initSesion(strings[0],strings[1]);
            handler.post(run);
            return null;
        }
    }

    private class InsertNewDevice extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            // Uses con.newNumSerie and con.newTipoEquipo set by the Accept handler before
            // execution.
            con.insertNewDevice();
            handler.post(run);
            return null;
        }
    }

    private class sendLocalSocket extends AsyncTask<String, Void, Void>{
        @Override
        protected Void doInBackground(String... strings) {
            // The mode starts as clientNull; only request and send are mapped, and any other
            // second argument keeps that value.
            Conexion.TypesOfClientSocket typeOfSend = Conexion.TypesOfClientSocket.clientNull;
            if (strings[1].equals("request"))
                typeOfSend = Conexion.TypesOfClientSocket.clientRequest;
            if (strings[1].equals("send"))
                typeOfSend = Conexion.TypesOfClientSocket.clientSend;

            // strings[0] is the text prepared by the caller, such as con.dataToSend from the Wi-Fi
            // form.
            con.clientStream(strings[0],typeOfSend);

            handler.post(run);
            return null;
        }
    }

    /**
     * Sends one websocket command, then polls con.messageReceive until a reply is flagged or the
     * time limit passes, and finally posts run.
     */
    private class sendWebSocket extends AsyncTask<String, Void, Void>{
        @Override
        protected Void doInBackground(String... strings) {
            int segundoActual, segundosPasados;
            boolean finish;
            finish = false;
            segundosPasados = 0;

            // Result fields are cleared before sending so run does not pick up data or an error
            // left by an earlier command.
            con.dataReceive = "";
            con.messageReceive = false;
            con.error = "";

            // Elapsed time is counted by watching the seconds field of the current time change,
            // not by measuring an interval.
            segundoActual = Calendar.getInstance().getTime().getSeconds();

            // Message layout: c, the user name, a carriage return, maestro, a carriage return,
            // then the payload such as W1 or V08:05 - 17:30.
            con.ws.sendText("c"+con.nameUser+"\r"+"maestro"+"\r"+strings[0]);

            //esperar la respuesta hasta 10 segundos
            do {
                int segundo = Calendar.getInstance().getTime().getSeconds();
                // Each change of the seconds value counts as one second; starting at 58.9 s the
                // count reaches 10 at 08.0 s, about 9.1 s later, so the wait lasts between 9 and
                // 10 seconds.
                if(segundoActual != segundo) {
                    segundosPasados++;
                    segundoActual = segundo;
                }
                // A set reply flag is consumed by resetting it and ends the loop; without one the
                // loop keeps polling with no pause between checks.
                if (con.messageReceive)
                    con.messageReceive = false;
                else {
                    if (segundosPasados >= 10){
                        // On timeout the server is sent f followed by the user name, the
                        // connection is marked as down and run is handed a lost-connection error
                        // to show.
                        con.ws.sendText("f"+con.nameUser);
                        con.conectado = false;
                        con.error = context.getResources().getString(R.string.error_se_ha_perdido_conexion);
                        finish = true;
                    }
                    continue;
                }
                finish = true;
            }while(!finish);


            // Posted in both the reply case and the timeout case, so each command's callback runs
            // once the loop ends.
            handler.post(run);
            return null;
        }
    }
}
