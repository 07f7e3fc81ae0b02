/*
 * Applies the saved language or the system language, prepares the shared Conexion, and then a
 * background task tries to reach the controller and load its parameters before opening
 * MainActivity. If the gateway address equals con.ip, it uses the local socket with a "B" request.
 * Otherwise it can log in first, opens a web socket and announces the user; then, if a session
 * exists and a master is reported, it sends "A" and then "B" to the literal "maestro" recipient,
 * waiting up to about ten seconds for each reply. MainActivity is started whatever the outcome,
 * with con.conectado and the parameters left as those steps set them.
 */
package com.weltenex.controldeacceso;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    Conexion con;
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        SharedPreferences sharedPreferences = getSharedPreferences("Preferencias", MODE_PRIVATE);
        // The language of the current configuration is the default, and a saved "Idioma" value
        // overrides it; the configuration is updated before Conexion is set up, so later resource
        // lookups use the chosen language.
        String idiomaDefecto = new Configuration(getResources().getConfiguration()).locale.getLanguage();
        String idioma = sharedPreferences.getString("Idioma", idiomaDefecto);
        Locale newLocale = new Locale(idioma);
        Locale.setDefault(newLocale);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = newLocale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        con=Conexion.getInstance();
        context=this;
        con.setupContext(this);
        con.defaultLanguage=idiomaDefecto;
        Handler handler=new Handler();
        Runnable run=new Runnable() {
            @Override
            public void run() {
                new initApp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
        // Posting the runnable starts the startup task only after onCreate has returned.
        handler.post(run);
    }

    private class initApp extends AsyncTask<String,Void,Void> {

        @Override
        protected Void doInBackground(String... strings) {
            // An equal gateway address selects local mode; parameters are loaded only when the "B"
            // request leaves con.error empty.
            if(con.getGateway().equals(con.ip)) {
                // The web socket also exists in local mode, for the cloud screen.
                con.createWebSocket();
                con.conectado=true;
                con.typeOfConection="local";
                con.clientStream("B", Conexion.TypesOfClientSocket.clientRequest);
                if(con.error.equals("")) {
                    con.setParams();
                }
            } else {
                if (con.passerServerAutomaticSesion)
                {
                    con.initSesion(con.nameUser,con.contrasenaUser);
                }
                try {
                    con.createWebSocket();
                    // Fixed one-second pauses give the socket time to open and answer the "b"
                    // announcement; any exception is only logged and the flow continues.
                    Thread.sleep(1000);
                    if(con.ws.isOpen()) {
                        con.ws.sendText("b" + con.nameUser);
                    }
                    Thread.sleep(1000);
                } catch (Exception e) {
                    Log.d("Mensaje", e.toString());
                }
                if(con.passerServerSesionIniciada) {
                    if (con.masterExist) {
                        boolean end = false;
                        Date time;
                        int second, seg;
                        seg = 0;
                        con.dataReceive = "";
                        con.messageReceive = false;
                        // The first request, "A", checks that the master answers; the same
                        // ten-second wait used in MessagesAdapter bounds it.
                        con.ws.sendText("c" + con.nameUser + "\r" + "maestro" + "\rA");
                        time = Calendar.getInstance().getTime();
                        second = time.getSeconds();
                        // Espera la respuesta del maestro, como maximo 10 segundos
                        while (!end) {
                            int now = Calendar.getInstance().getTime().getSeconds();
                            if (second != now) {
                                second = now;
                                seg++;
                            }
                            if (con.messageReceive) {
                                end = true;
                                con.messageReceive = false;
                            } else if (seg >= 10) {
                                end = true;
                                con.ws.sendText("f" + con.nameUser);
                                con.conectado = false;
                            }
                        }
                        // The second request, "B", is only sent when the first reply contains
                        // "OK", and the version is taken from that reply before dataReceive is
                        // cleared.
                        if (con.dataReceive.contains("OK")) {
                            con.conectado = true;
                            con.passerVersion = Conexion.versionOf(con.dataReceive);
                            // The loop flag, the counter and the reply are reset so the second
                            // wait starts its own ten-second window.
                            end = false;
                            seg = 0;
                            con.dataReceive = "";
                            time = Calendar.getInstance().getTime();
                            second = time.getSeconds();
                            con.ws.sendText("c" + con.nameUser + "\r" + "maestro" + "\rB");
                            while (!end) {
                                int now = Calendar.getInstance().getTime().getSeconds();
                                if (second != now) {
                                    second = now;
                                    seg++;
                                }
                                if (con.messageReceive) {
                                    end = true;
                                    con.messageReceive = false;
                                    // setParams is called before dataReceive is cleared; on a
                                    // timeout the parameters are not loaded and the connection is
                                    // marked as lost.
                                    con.setParams();
                                    con.dataReceive="";
                                } else if (seg >= 10) {
                                    end = true;
                                    con.ws.sendText("f" + con.nameUser);
                                    con.conectado = false;
                                }
                            }
                        }
                    }
                }
            }
            // Reached on every path, so the app moves on to MainActivity whether or not a
            // connection was made.
            Intent intent=new Intent(SplashActivity.this,MainActivity.class);
            startActivity(intent);
            finish();
            return null;
        }
    }
}
