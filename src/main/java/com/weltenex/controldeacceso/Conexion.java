/*
 * Keeps one shared store of a counter device's settings and connects the app to two back ends: the
 * device itself over a plain TCP socket on the local network, and a cloud server reached through
 * MySQL (JDBC) and a WebSocket. setupContext must run first, because resource lookups, preferences
 * and the Wi-Fi check all go through the stored Context. InitTask starts a round every 2 seconds.
 * Each round decides whether the phone sits on the device's own network or goes through the web,
 * and in web mode opens the WebSocket, logs in and asks whether a master device is present.
 * Callers pass inputs in fields such as sql, nameUser and passerServerCommand, and read results
 * from dataReceive, uniqueDataServer, error and passerServerError. The WebSocket listener thread
 * fills dataReceive and messageReceive, and the waiting loops in GetDispositivosNube poll those
 * two fields.
 */
package com.weltenex.controldeacceso;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class Conexion {

    /**
     * Created on first use by getInstance and then shared by every caller in the process.
     */
    private static Conexion instance;
    /**
     * Set by setupContext. Until then, any method that reads resources, preferences or the Wi-Fi
     * service fails with a NullPointerException.
     */
    private Context context;

    /**
     * Device settings. setParams fills them from a local device reply, and getAllServerParameters
     * fills them from the server's Parametros table.
     */
    int actual=0,maximo=0,limite=0,brillo=0,pin=0,volumen=0,velocidadMensaje=0;
    boolean formatoHora=false,encendido=false,alarmaESI=false,alarmaSSI=false,conectado=false,tipoVista=false;
    int colorReloj=0;
    boolean mostrarReloj=false;



    String dataToSend="";
    enum TypesOfClientSocket{clientNull,clientSend,clientRequest}
    TypesOfClientSocket client =TypesOfClientSocket.clientNull;
    boolean activeClient=false;
    /**
     * Written by clientStream and by the WebSocket listener thread, and read by polling loops on
     * other threads. It is volatile so each loop sees the newest reply.
     */
    volatile String dataReceive="";
    /**
     * Outcome of the last clientStream call: empty on success, otherwise a message from resources
     * or "Error version".
     */
    String error="";
    boolean clientDone=false;
    boolean taskDestroy=false;
    /**
     * Set from the device's handshake reply in clientStream. setParams reads it to decide how many
     * fields the parameter string holds.
     */
    int passerVersion=0;
    int delayDetector=0;

    boolean idioma=false;
    boolean passerServerDone=false;
    boolean serverAvailable=false;
    boolean passerServiceOn=false;
    /**
     * Query text that GetUniqueDataMySQL and updatePasserServer run as given. Most other server
     * methods overwrite it with their own statements.
     */
    String sql="";
    /**
     * First column of the most recent single-value query, or empty when that query found no row.
     */
    String uniqueDataServer="";
    /**
     * Empty means the last server call succeeded. Some methods clear it at the start, while
     * GetUniqueDataMySQL leaves that to its caller.
     */
    String passerServerError="";
    String passerGetDataType="";
    boolean activePasserServer=false;
    boolean firstConnectionPasserServer=true;
    String newNameUser="";
    String newCorreo="";
    String newContrasena="";
    String nameUser="";
    String correoUser="";
    String contrasenaUser="";
    boolean passerServerSesionIniciada=false;
    boolean passerServerAutomaticSesion=false;
    boolean passerServerUserRemember=false;
    String newNumSerie="";
    String newTipoEquipo="";
    String newFuncionamiento="";
    String horarioTrabajo="";
    String defaultLanguage="";
    String passerServerCommand="";
    String passerServerTable="";
    String serverMessage="";
    /**
     * Set true by the WebSocket listener after it stores a reply in dataReceive. Waiting loops set
     * it back to false once they consume the reply.
     */
    volatile boolean messageReceive=false;
    /**
     * Either "local" or "web", chosen on each connection round by comparing the Wi-Fi gateway with
     * ip.
     */
    String typeOfConection="";
    boolean localAP=false;
    boolean habilitarServicio=false;
    String horario="";
    /**
     * Updated only by WebSocket messages that report the master's status. Cleared whenever the
     * socket is found closed.
     */
    volatile boolean masterExist=false;



    // Addresses of the device and of the cloud server; a system property may point them elsewhere.
    String ip=System.getProperty("passer.device.ip","192.168.4.1");
    String serverIp=System.getProperty("passer.server.ip","203.0.113.10");
    /**
     * TCP port of the device's command interface, used together with ip by clientStream.
     */
    int port=5200;
    //SERVER NUBE
    WebSocket ws=null;

    /**
     * Synchronized, so two threads calling at the same time cannot each create a separate
     * instance.
     */
    static synchronized Conexion getInstance(){
        if(instance==null){
            instance=new Conexion();
        }
        return instance;
    }
    /**
     * Restores login state from the "Preferencias" store. The user name comes back only when
     * "remember user" is on, and the password only when automatic session is also on. Otherwise
     * both values are cleared, so checkOnAvailableMaster will not try to log in.
     */
    void setupContext(Context context_){
        context=context_;
        SharedPreferences prefs =context.getSharedPreferences("Preferencias", context.MODE_PRIVATE); // 0 - for private mode
        passerServerUserRemember=prefs.getBoolean("passerRememberUser",false);
        if(passerServerUserRemember){
            passerServerAutomaticSesion=prefs.getBoolean("passerSesionAutomatica",false);
            nameUser=prefs.getString("passerUser","");
            if(passerServerAutomaticSesion){
                contrasenaUser=prefs.getString("passerUserContrasena","");
            }else{
                contrasenaUser="";
            }
        }else{
            passerServerAutomaticSesion=false;
            nameUser="";
            contrasenaUser="";
        }
    }
    String getGateway() {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wm.getWifiState()== WifiManager.WIFI_STATE_ENABLED){
            int ip = wm.getDhcpInfo().gateway;
            return ((ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF)
                    + "." + ((ip >> 24) & 0xFF));
        }
        return "null";
    }

    /**
     * The version in a reply to "A" that contains "OK": the digits after its first two characters,
     * so "OK3" gives 3; a bare "OK", or one without a number, is version 1.
     */
    static int versionOf(String reply){
        String version=reply.substring(2);
        return version.matches("[0-9]+")?Integer.parseInt(version):1;
    }

    /**
     * Reads dataReceive as fixed-width ASCII digits, where each char minus 48 ('0') is one digit.
     * A version 1 reply needs at least 21 chars, and a newer one at least 59. A shorter reply
     * throws StringIndexOutOfBoundsException.
     */
    void setParams(){
        // Three digits build a number, for example "042": 0, then 0*10+4 = 4, then 4*10+2 = 42.
        actual=dataReceive.charAt(0)-48;
        actual=actual*10;
        actual=actual+dataReceive.charAt(1)-48;
        actual=actual*10;
        actual=actual+dataReceive.charAt(2)-48;

        maximo=dataReceive.charAt(3)-48;
        maximo=maximo*10;
        maximo=maximo+dataReceive.charAt(4)-48;
        maximo=maximo*10;
        maximo=maximo+dataReceive.charAt(5)-48;

        limite=dataReceive.charAt(6)-48;
        limite=limite*10;
        limite=limite+dataReceive.charAt(7)-48;
        limite=limite*10;
        limite=limite+dataReceive.charAt(8)-48;

        brillo=dataReceive.charAt(9)-48;
        brillo=brillo*10;
        brillo=brillo+dataReceive.charAt(10)-48;

        velocidadMensaje=dataReceive.charAt(11)-48;
        velocidadMensaje=velocidadMensaje*10;
        velocidadMensaje=velocidadMensaje+dataReceive.charAt(12)-48;

        // Only one char is read here, so volumen stays between 0 and 9 for digit input.
        volumen=dataReceive.charAt(13)-48;

        pin=dataReceive.charAt(14)-48;
        pin=pin*10;
        pin=pin+dataReceive.charAt(15)-48;
        pin=pin*10;
        pin=pin+dataReceive.charAt(16)-48;

        // Flags are true only for the char '1'. Any other char gives false.
        alarmaESI=dataReceive.charAt(17)-48==1;
        alarmaSSI=dataReceive.charAt(18)-48==1;
        encendido=dataReceive.charAt(19)-48==1;
        idioma=dataReceive.charAt(20)-48==1;
        // Version 1 replies end after the language flag, so the later fields keep their previous
        // values.
        if(passerVersion==1){
            return;
        }
        formatoHora=dataReceive.charAt(21)-48==1;

        colorReloj=dataReceive.charAt(22)-48;
        colorReloj=colorReloj*10;
        colorReloj=colorReloj+dataReceive.charAt(23)-48;
        // The modulo keeps the colour index between 0 and 25. For example, "27" gives 27 % 26 = 1.
        colorReloj=colorReloj%26;

        tipoVista=dataReceive.charAt(24)-48==1;
        mostrarReloj=dataReceive.charAt(25)-48==1;
        delayDetector=dataReceive.charAt(26)-48;
        delayDetector=delayDetector*10;
        delayDetector=delayDetector+dataReceive.charAt(27)-48;

        // Takes 13 chars, positions 28 through 40, without parsing them.
        horario=dataReceive.substring(28,41);
        habilitarServicio=dataReceive.charAt(41)-48==1;

        // Newer replies carry wider counters at the end, and these overwrite the three-digit
        // values read from positions 0 to 8. For example, "1234" gives 1234.
        actual=dataReceive.charAt(42)-48;
        actual=actual*10;
        actual=actual+dataReceive.charAt(43)-48;
        actual=actual*10;
        actual=actual+dataReceive.charAt(44)-48;
        actual=actual*10;
        actual=actual+dataReceive.charAt(45)-48;

        maximo=dataReceive.charAt(46)-48;
        maximo=maximo*10;
        maximo=maximo+dataReceive.charAt(47)-48;
        maximo=maximo*10;
        maximo=maximo+dataReceive.charAt(48)-48;
        maximo=maximo*10;
        maximo=maximo+dataReceive.charAt(49)-48;

        limite=dataReceive.charAt(50)-48;
        limite=limite*10;
        limite=limite+dataReceive.charAt(51)-48;
        limite=limite*10;
        limite=limite+dataReceive.charAt(52)-48;
        limite=limite*10;
        limite=limite+dataReceive.charAt(53)-48;

        // A five-digit pin replaces the three-digit one read earlier, for example "00123" gives
        // 123.
        pin=dataReceive.charAt(54)-48;
        pin=pin*10;
        pin=pin+dataReceive.charAt(55)-48;
        pin=pin*10;
        pin=pin+dataReceive.charAt(56)-48;
        pin=pin*10;
        pin=pin+dataReceive.charAt(57)-48;
        pin=pin*10;
        pin=pin+dataReceive.charAt(58)-48;
    }
    Handler timer;
    Runnable runTimer;
    /**
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
     * such as the main thread. Otherwise the constructor throws.
     */
    public void InitTask(){
        // A new call replaces the running timer, so the rounds do not pile up.
        if(timer!=null){
            timer.removeCallbacks(runTimer);
        }
        timer  = new Handler();
        runTimer =  new Runnable(){
            public void run(){
                // The serial executor runs the rounds one at a time. If a round takes longer than
                // 2 seconds, later rounds wait in the queue instead of overlapping.
                new TestConnections().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                // Schedules the next round 2000 ms after this one was submitted, not after it
                // finishes.
                timer.postDelayed(this, 2000);
            }
        };
        // A delay of 0 runs the first round on the next pass of the looper.
        timer.postDelayed(runTimer,0);
    }

    /**
     * Returns true only when a TCP connection to port 80 of serverIp opens within 2 seconds. A
     * timeout or refusal throws IOException, which gives false.
     */
    boolean testConectionServer(){
        try {
            boolean result=false;
            InetSocketAddress socketAddress = new InetSocketAddress(serverIp,80);
            Socket socket = new Socket();
            socket.connect(socketAddress, 2000 /*timeout*/);
            if(socket.isConnected()){
                socket.close();
                result=true;
            }
            return result;
        } catch (IOException e) {
            Log.d("Error",e.toString());
            return false;
        }
    }
    /**
     * One connection round. It runs off the main thread, so the blocking server and socket calls
     * below are allowed.
     */
    public class TestConnections extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            // outside Main Thread
            if(getGateway().equals(ip)){
                //test local connection
                localAP=true;
                typeOfConection="local";

            }else{
                typeOfConection="web";
                localAP=false;
                //test web connection
            }
            // Returns at once in local mode. In web mode it may open the WebSocket, log in and ask
            // about the master.
            checkOnAvailableMaster();
            // && binds tighter than ||, so the result is localAP || (masterExist && logged in).
            // For example, web mode with a master but no session gives false.
            conectado=localAP || masterExist&&passerServerSesionIniciada;
            return null;
        }

    }
    /**
     * Runs the statement in sql with params bound in order and keeps the first column of the first
     * row. On an error it sets passerServerError but leaves uniqueDataServer as it was, so callers
     * must check the error first.
     */
    void GetUniqueDataMySQL(String... params){

        try{
            Class.forName("com.mysql.jdbc.Driver");
            // Each call opens its own connection and closes it at the end of the try block.
            Connection connection = DriverManager.getConnection("jdbc:mysql://"+serverIp+":3306/PasserDB", "DB_USER", "DB_PASSWORD");
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            // values for the "?" placeholders of sql, in order
            for(int i=0;i<params.length;i++){
                // JDBC placeholders start at 1, so params[0] fills the first "?".
                preparedStatement.setString(i+1,params[i]);
            }

            ResultSet rs = preparedStatement.executeQuery();

            if(rs.next())
            {
                uniqueDataServer=rs.getString(1);
            }else{
                uniqueDataServer="";
            }

            connection.close();
        } catch (SQLException e) {
            passerServerError=context.getResources().getString(R.string.error_en_el_servidor);
            Log.d("ErrorMySQL",e.toString());
        } catch (ClassNotFoundException e) {
            passerServerError=context.getResources().getString(R.string.error_en_el_servidor);
            Log.d("ErrorMySQL",e.toString());
        }

    }
    /**
     * Loads the statistics of nameUser in two passes. The first reads daily rows, and the second
     * reads each date's hourly rows into parallel hour and count arrays. On an error the list
     * collected so far is returned and passerServerError is set.
     */
    ArrayList<Estadisticas> GetEstadisticas(){
        ArrayList<Estadisticas> lista=new ArrayList<>();
        try{
            Class.forName("com.mysql.jdbc.Driver");
            Connection connection = DriverManager.getConnection("jdbc:mysql://"+serverIp+":3306/PasserDB", "DB_USER", "DB_PASSWORD");
            sql="Select * from Estadisticas where cliente = ?";
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1,nameUser);

            ResultSet resultSet = preparedStatement.executeQuery();

            while(resultSet.next())
            {
                String fecha = resultSet.getString("fecha");
                int cantidadTotal = resultSet.getInt("cantidad_total");
                String traficoMax = resultSet.getString("trafico_max");
                // One-element placeholders; the second pass replaces them with the real hourly
                // data.
                String[] horas={""};
                int []cantidad={0};
                Estadisticas rs = new Estadisticas(fecha,cantidadTotal, traficoMax,horas,cantidad);
                lista.add(rs);
            }
            if(lista.size()>0){
                for(int i=0;i<lista.size();i++) {
                    String fecha=lista.get(i).fecha;

                    sql="Select * from EstadisticaHora where cliente = ? and fecha= ?";
                    PreparedStatement stmt = connection.prepareStatement(sql);
                    stmt.setString(1,nameUser);
                    stmt.setString(2,fecha);
                    ResultSet rst1 = stmt.executeQuery();
                    String h="";
                    String c="";
                    while(rst1.next()){
                        String hora = rst1.getString("hora");
                        // Values are joined with a trailing comma and split later. For example,
                        // hours 8 and 9 give "8,9,", and String.split drops the trailing empty
                        // piece, leaving ["8","9"].
                        h=h+hora+",";
                        String cantidad = rst1.getString("cantidad");
                        c=c+cantidad+",";
                    }
                    // A date without hourly rows gets empty lists.
                    String []horas = h.isEmpty()?new String[0]:h.split(",");
                    String []cb=c.isEmpty()?new String[0]:c.split(",");
                    int []cantidad=new int[cb.length];
                    for(int j=0;j<cb.length;j++){
                        // cantidad[j] matches horas[j], because both lists were built from the
                        // same row in the same order.
                        cantidad[j]=Integer.parseInt(cb[j]);
                    }
                    lista.get(i).horas=horas;
                    lista.get(i).cantidad=cantidad;
                }
            }
            connection.close();
        } catch (SQLException e) {
            passerServerError=context.getResources().getString(R.string.error_en_el_servidor);
            Log.d("ErrorMySQL",e.toString());
        } catch (ClassNotFoundException e) {
            passerServerError=context.getResources().getString(R.string.error_en_el_servidor);
            Log.d("ErrorMySQL",e.toString());
        }
        return lista;
    }
    /**
     * Lists nameUser's registered devices, then asks over the WebSocket which ones are online. For
     * each online sensor it also fetches its state. Requires ws to be created by createWebSocket,
     * and blocks the calling thread for up to about 10 seconds per wait.
     */
    ArrayList<DispositivosNube> GetDispositivosNube(){
        ArrayList<DispositivosNube> lista=new ArrayList<>();
        try{
            Class.forName("com.mysql.jdbc.Driver");
            Connection connection = DriverManager.getConnection("jdbc:mysql://"+serverIp+":3306/PasserDB", "DB_USER", "DB_PASSWORD");
            sql="Select * from DispServer where cliente = ?";
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1,nameUser);

            ResultSet rst = preparedStatement.executeQuery();

            while(rst.next())
            {
                String num_serieS = rst.getString("num_serie");
                String tipoS = rst.getString("tipo_disp");
                int indice = rst.getInt("indice");
                // Sensors show "-" as their function. Other devices show their type.
                String function=tipoS.equals("Sensor")?"-":tipoS;
                String id=tipoS.equals("Maestro")?"maestro":"";
                if(tipoS.equals("Esclavo")){
                    id="esclavo";
                }
                if(tipoS.equals("Sensor")){
                    id="sensor";
                }
                // The id is the type name plus the index, for example "esclavo" and 2 give
                // "esclavo2". A type other than the three known ones gets just the digits.
                id=id+indice;
                DispositivosNube rs = new DispositivosNube(num_serieS,tipoS,indice,false,function,id);
                lista.add(rs);
            }
            if(lista.size()>0) {
                if(ws.isOpen()){
                    // Clears the flag and the buffer before sending, so an older reply is not
                    // taken as the answer to this request.
                    messageReceive=false;
                    dataReceive="";
                    // Time is measured by counting changes of the clock's seconds field. Each
                    // change adds one, so 10 changes end the wait after roughly 10 seconds.
                    int secondsD = Calendar.getInstance().getTime().getSeconds();
                    int countSecondsD=0;
                    ws.sendText("d"+ nameUser);
                    boolean messageReceived=false;
                    // waits for the answer, at most 10 seconds; without one no device is online
                    do{
                        int newSeconds = Calendar.getInstance().getTime().getSeconds();
                        if(secondsD!=newSeconds){
                            countSecondsD++;
                            secondsD=newSeconds;
                        }
                        if(messageReceive){
                            messageReceive=false;
                            messageReceived=true;
                        }else if(countSecondsD>=10){
                            messageReceived=true;
                            // "Error" marks the timeout, so the online check below is skipped and
                            // every device stays offline.
                            dataReceive="Error";
                        }
                    }while(!messageReceived);
                    if(!dataReceive.equals("Error")){
                        // The reply is a comma-separated list of online ids. For example,
                        // "maestro,sensor1" marks the master and the sensor with index 1.
                        String []listRespond=dataReceive.split(",");
                        if(listRespond.length>0){
                            for(int i=0;i<lista.size();i++){
                                for(String s:listRespond){
                                    // The master is matched by its type, not by its id, because
                                    // its id includes its index while the reply names it just
                                    // "maestro".
                                    if(lista.get(i).tipo.equals("Maestro")&&s.equals("maestro")){
                                        lista.get(i).en_linea=true;
                                    }else{
                                        if(s.equals(lista.get(i).id)){
                                            lista.get(i).en_linea = true;
                                            if(s.contains("sensor")){
                                                messageReceive=false;
                                                dataReceive="";
                                                int seconds = Calendar.getInstance().getTime().getSeconds();
                                                int countSeconds=0;
                                                boolean searching=false;
                                                // Fields of the request are separated by \r: user
                                                // name, device id, then "W0".
                                                ws.sendText("c"+ nameUser +"\r"+lista.get(i).id+"\rW0");
                                                // waits for the answer, at most 10 seconds
                                                do{
                                                    int newSeconds = Calendar.getInstance().getTime().getSeconds();
                                                    if(seconds!=newSeconds){
                                                        countSeconds++;
                                                        seconds=newSeconds;
                                                    }
                                                    if(messageReceive){
                                                        messageReceive=false;
                                                        searching=true;
                                                    }else{
                                                        if(countSeconds>=10){
                                                            searching=true;
                                                            // A sensor that does not answer within about 10
                                                            // seconds is marked offline, and its state becomes
                                                            // "-".
                                                            lista.get(i).en_linea = false;
                                                            dataReceive="-";
                                                        }
                                                    }
                                                }while (!searching);
                                                // After a timeout the buffer holds "-", which does
                                                // not contain "Error", so funcionamiento becomes
                                                // "-".
                                                if(!dataReceive.contains("Error")){
                                                    lista.get(i).funcionamiento=dataReceive;
                                                    dataReceive="";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Clears the last reply so later readers of dataReceive do not see it.
            dataReceive="";
            connection.close();
        } catch (SQLException e) {
            passerServerError=context.getResources().getString(R.string.error_en_el_servidor);
            Log.d("ErrorMySQL",e.toString());
        } catch (ClassNotFoundException e) {
            passerServerError=context.getResources().getString(R.string.error_en_el_servidor);
            Log.d("ErrorMySQL",e.toString());
        }
        return lista;
    }
    /**
     * Creates an account only if no row in Clientes already has newNameUser. The insert binds
     * name, password and email by position, so their order must match the table's column order.
     */
    void insertNewUserOnPasserServer(){
        try{
            passerServerError="";
            Class.forName("com.mysql.jdbc.Driver");
            Connection connection = DriverManager.getConnection("jdbc:mysql://"+serverIp+":3306/PasserDB", "DB_USER", "DB_PASSWORD");
            PreparedStatement preparedStatement = connection.prepareStatement("select nombre_usuario from Clientes where nombre_usuario=?");
            preparedStatement.setString(1,newNameUser);

            ResultSet rs = preparedStatement.executeQuery();

            if(rs.next())
            {
                uniqueDataServer=rs.getString(1);
            }else{
                uniqueDataServer="";
            }
            // uniqueDataServer was just set from this query, so an empty value means the name is
            // free.
            if(uniqueDataServer.equals("")){
                PreparedStatement preparedStatement1 = connection.prepareStatement("insert into Clientes values(?,?,?)");
                preparedStatement1.setString(1,newNameUser);
                preparedStatement1.setString(2,newContrasena);
                preparedStatement1.setString(3,newCorreo);
                preparedStatement1.execute();
            }else{
                passerServerError=context.getResources().getString(R.string.usuario_ya_existe);
            }
            connection.close();
        } catch (SQLException e) {
            passerServerError=context.getResources().getString(R.string.error_en_el_servidor);
            Log.d("ErrorMySQL",e.toString());
        } catch (ClassNotFoundException e) {
            passerServerError=context.getResources().getString(R.string.error_en_el_servidor);
            Log.d("ErrorMySQL",e.toString());
        }
    }
    /**
     * Deletes only a row that belongs to nameUser. A serial number that matches no row changes
     * nothing and sets no error.
     */
    void deleteDevice(String num_serie){
        try{
            passerServerError="";
            Class.forName("com.mysql.jdbc.Driver");
            Connection connection = DriverManager.getConnection("jdbc:mysql://"+serverIp+":3306/PasserDB", "DB_USER", "DB_PASSWORD");
            sql="delete from DispServer where num_serie= ? and cliente= ?";
            PreparedStatement preparedStatement1 = connection.prepareStatement(sql);
            preparedStatement1.setString(1,num_serie);
            preparedStatement1.setString(2,nameUser);
            preparedStatement1.execute();
            connection.close();
        } catch (SQLException e) {
            passerServerError=context.getResources().getString(R.string.error_en_el_servidor);
            Log.d("ErrorMySQL",e.toString());
        } catch (ClassNotFoundException e) {
            passerServerError=context.getResources().getString(R.string.error_en_el_servidor);
            Log.d("ErrorMySQL",e.toString());
        }
    }
    /**
     * Registers newNumSerie for nameUser. A serial number already in the user's list is refused,
     * and so is a second Maestro. Esclavo and Sensor get the next index of their own type.
     * passerServerError is cleared only when the insert runs, so check it after the call.
     */
    void insertNewDevice(){
        try{
            Class.forName("com.mysql.jdbc.Driver");
            Connection connection = DriverManager.getConnection("jdbc:mysql://"+serverIp+":3306/PasserDB", "DB_USER", "DB_PASSWORD");

            boolean equal=false,insert=true;
            ArrayList<DispositivosNube> lista=new ArrayList<>();
            sql="select * from DispServer where cliente= ?";
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1,nameUser);

            ResultSet rs = preparedStatement.executeQuery();

            while(rs.next())
            {
                String num_serieS = rs.getString("num_serie");
                String tipoS = rs.getString("tipo_disp");
                int indice = rs.getInt("indice");
                DispositivosNube dn = new DispositivosNube(num_serieS,tipoS,indice,false,"","");
                lista.add(dn);
            }

            for(int i=0;i<lista.size();i++){
                if(lista.get(i).numero_serie.equals(newNumSerie)){
                    equal=true;
                    insert=false;
                    passerServerError=context.getResources().getString(R.string.numero_serie_ya_existe);
                    break;
                }
            }

            // Any type other than the three handled below keeps index 0 and is still inserted.
            int indice=0;
            if(!equal){
                switch(newTipoEquipo) {
                    case "Maestro": {
                        for (int i = 0; i < lista.size(); i++) {
                            if (lista.get(i).tipo.equals("Maestro")) {
                                insert=false;
                                passerServerError=context.getResources().getString(R.string.equipo_maestro_ya_existe);
                                break;
                            }
                        }
                        // The master always takes index 0, which is why its id is "maestro0".
                        indice=0;
                        break;
                    }
                    case "Esclavo": {
                        int indx=0;
                        for(int i=0;i<lista.size();i++){
                            if(lista.get(i).tipo.equals("Esclavo")){
                                if(lista.get(i).indice>indx){
                                    indx=lista.get(i).indice;
                                }
                            }
                        }
                        // Next index is the highest existing one plus 1, starting at 1. For
                        // example, slaves with indices 1 and 3 give 4.
                        indice=indx+1;
                        break;
                    }
                    case "Sensor": {
                        int indx=0;
                        for(int i=0;i<lista.size();i++){
                            if(lista.get(i).tipo.equals("Sensor")){
                                if(lista.get(i).indice>indx){
                                    indx=lista.get(i).indice;
                                }
                            }
                        }
                        indice=indx+1;
                        break;
                    }
                }
            }
            if(insert) {
                passerServerError = "";
                sql = "insert into DispServer values(?,?,?,?)";
                PreparedStatement preparedStatement1 = connection.prepareStatement(sql);
                preparedStatement1.setString(1,newNumSerie);
                preparedStatement1.setString(2,newTipoEquipo);
                preparedStatement1.setInt(3,indice);
                preparedStatement1.setString(4,nameUser);
                preparedStatement1.execute();
            }
            connection.close();
            // Set on every path that reaches here, including a refused insert. Only an exception
            // leaves it unset.
            passerServerDone=true;
        } catch (SQLException e) {
            passerServerError=context.getResources().getString(R.string.error_en_el_servidor);
            Log.d("ErrorMySQL",e.toString());
        } catch (ClassNotFoundException e) {
            passerServerError=context.getResources().getString(R.string.error_en_el_servidor);
            Log.d("ErrorMySQL",e.toString());
        }
    }
    /**
     * Loads the device settings from Parametros only when nameUser has a Maestro registered.
     * Otherwise passerServerError explains that none exists. Errors here use fixed Spanish text
     * instead of resources.
     */
    void getAllServerParameters(){
        try{
            Class.forName("com.mysql.jdbc.Driver");
            Connection connection = DriverManager.getConnection("jdbc:mysql://"+serverIp+":3306/PasserDB", "DB_USER", "DB_PASSWORD");
            sql="select num_serie from DispServer where cliente=? and tipo_disp= 'Maestro'";
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1,nameUser);

            ResultSet rs = preparedStatement.executeQuery();

            if(rs.next())
            {
                uniqueDataServer=rs.getString(1);
            }else{
                uniqueDataServer="";
            }
            if(!uniqueDataServer.equals("")){
                sql="select * from Parametros where cliente = ?";
                PreparedStatement preparedStatement_ = connection.prepareStatement(sql);
                preparedStatement_.setString(1,nameUser);
                ResultSet rs_ = preparedStatement_.executeQuery();
                // If several rows match, the fields keep the values of the last one.
                while(rs_.next()) {
                    encendido=rs_.getInt("estado")==1;
                    pin=rs_.getInt("id_equipo");
                    formatoHora=rs_.getInt("formato_hora")==1;
                    brillo=rs_.getInt("brillo");
                    volumen=rs_.getInt("volumen");
                    velocidadMensaje=rs_.getInt("velocidad");
                    colorReloj=rs_.getInt("color_reloj");
                    limite=rs_.getInt("advertencia_lim");
                    maximo=rs_.getInt("lim_personas");
                    actual=rs_.getInt("cantidad_actual");
                    delayDetector=rs_.getInt("delay");
                    alarmaESI=rs_.getInt("alarma_esi")==1;
                    alarmaSSI=rs_.getInt("alarma_ssi")==1;
                    tipoVista=rs_.getInt("tipo_vista")==1;
                    mostrarReloj=rs_.getInt("mostrar_reloj")==1;
                    idioma=rs_.getInt("idioma")==1;
                    horarioTrabajo=rs_.getString("horario_trabajo");
                    passerServiceOn=rs_.getString("habilitar_servicio").equals("1");
                }
                // In web mode, conectado here follows the server's service flag,
                // habilitar_servicio.
                conectado=passerServiceOn;
            }else{
                passerServerError="No hay ningún dispositivo maestro registado";
            }
            connection.close();
        } catch (SQLException e) {
            passerServerError="Error en el servidor";
            Log.d("ErrorMySQL",e.toString());
        } catch (ClassNotFoundException e) {
            passerServerError="Error en el servidor";
            Log.d("ErrorMySQL",e.toString());
        }
    }
    /**
     * Sends passerServerCommand to the device through the Actualizar table, then polls until the
     * device sets respuesta_equipo to "1" or 100 queries have run. On success the
     * passerServerTable column of Parametros ends up in uniqueDataServer. Both flags are then
     * reset to '0'.
     */
    void changeValueOnServer(){
        try{
            Class.forName("com.mysql.jdbc.Driver");
            Connection connection = DriverManager.getConnection("jdbc:mysql://"+serverIp+":3306/PasserDB", "DB_USER", "DB_PASSWORD");
            sql="update Actualizar set actualizar_equipo=? where cliente= ?";
            PreparedStatement preparedStatement_ = connection.prepareStatement(sql);
            preparedStatement_.setString(1,passerServerCommand);
            preparedStatement_.setString(2,nameUser);
            preparedStatement_.execute();
            int timer=0;
            // polls until the device answers or 100 attempts are done
            while(true){
                sql="select respuesta_equipo from Actualizar where cliente= ?";
                PreparedStatement preparedStatement = connection.prepareStatement(sql);
                preparedStatement.setString(1,nameUser);

                ResultSet rs = preparedStatement.executeQuery();

                if(rs.next())
                {
                    uniqueDataServer=rs.getString(1);
                }else{
                    uniqueDataServer="";
                }

                if(uniqueDataServer.equals("1")){

                    break;
                }
                // Pre-increment: after the 100th query without "1", timer reaches 100 and the loop
                // stops.
                if(++timer>=100){
                    break;
                }


            }
            // For example, a device that answers on the 5th query leaves timer at 4, so the new
            // value is read.
            if(timer>=100){
                passerServerError="Error el equipo no ha respondido. Verifique que esté encendido y conectado a la red.";
            }else{
                // Column names cannot be bound as parameters, so passerServerTable is pasted into
                // the text and must name a column of Parametros.
                sql="select "+passerServerTable+" from Parametros where cliente= ?";
                PreparedStatement preparedStatement_1 = connection.prepareStatement(sql);
                preparedStatement_1.setString(1,nameUser);

                ResultSet rs_1 = preparedStatement_1.executeQuery();

                if(rs_1.next())
                {
                    uniqueDataServer=rs_1.getString(1);
                }
            }
            // Both flags return to '0' whether or not the device answered, so the next command
            // starts from a clean state.
            sql="update Actualizar set respuesta_equipo='0' where cliente= ?";
            PreparedStatement preparedStatement_2 = connection.prepareStatement(sql);
            preparedStatement_2.setString(1,nameUser);
            preparedStatement_2.execute();

            sql="update Actualizar set actualizar_equipo='0' where cliente= ?";
            PreparedStatement preparedStatement_3 = connection.prepareStatement(sql);
            preparedStatement_3.setString(1,nameUser);
            preparedStatement_3.execute();
            connection.close();
            connection.clearWarnings();
            if(!connection.isClosed())
            {
                connection.close();
            }
        } catch (SQLException e) {
            passerServerError="Error en el servidor";
            Log.d("ErrorMySQL",e.toString());
        } catch (ClassNotFoundException e) {
            passerServerError="Error en el servidor";
            Log.d("ErrorMySQL",e.toString());
        }
    }
    /**
     * Runs the statement that the caller placed in sql, with no parameters bound.
     */
    void updatePasserServer(){
        try{
            Class.forName("com.mysql.jdbc.Driver");
            Connection connection = DriverManager.getConnection("jdbc:mysql://"+serverIp+":3306/PasserDB", "DB_USER", "DB_PASSWORD");
            PreparedStatement preparedStatement_ = connection.prepareStatement(sql);
            preparedStatement_.execute();
            connection.close();
        } catch (SQLException e) {
            passerServerError="Error en el servidor";
            Log.d("ErrorMySQL",e.toString());
        } catch (ClassNotFoundException e) {
            passerServerError="Error en el servidor";
            Log.d("ErrorMySQL",e.toString());
        }
    }
    /**
     * Checks the credentials against Clientes. Success requires the returned name to equal the
     * nameUser field, not the user argument, so nameUser must be set beforehand. A rejected login
     * turns off the saved automatic session.
     */
    void initSesion(String user,String pass){
        passerServerError="";
        sql="select nombre_usuario from Clientes where nombre_usuario=? and contrasena=?";
        GetUniqueDataMySQL(user,pass);
        if(!passerServerError.equals("")){
            passerServerSesionIniciada=false;
            Log.d("InitSesion", "Error al abrir la conexion "+passerServerError);
        }else{
            if(uniqueDataServer.equals(nameUser)&&!nameUser.equals("")){
                passerServerSesionIniciada=true;
                Log.d("Automatic InitSesion", "Sesion Iniciada");
            }else{
                passerServerSesionIniciada=false;
                if(passerServerAutomaticSesion){
                    SharedPreferences.Editor editor=context.getSharedPreferences("Preferencias",context.MODE_PRIVATE).edit();
                    passerServerAutomaticSesion=false;
                    editor.putBoolean("passerSesionAutomatica",passerServerAutomaticSesion);
                    // commit writes synchronously, so the change is already stored when this
                    // method returns.
                    editor.commit();
                }
                Log.d("InitSesion", "no existe el usuario "+passerServerError);
            }

        }

    }
    /**
     * Talks to the device at ip:port. It first sends "A" and expects a reply that contains "OK",
     * then sends command and reads one line back. Commands starting with 'V' need device version 2
     * or later, and command must not be empty. clientSend requires the exact reply "OK".
     * clientRequest leaves the reply in dataReceive for the caller, for example for setParams.
     */
    void clientStream(String command,TypesOfClientSocket type){
        error="";
            // try-with-resources closes the socket on every exit path, including exceptions.
            try (Socket socket = new Socket()) {
                InetSocketAddress socketAddress = new InetSocketAddress(ip,port);
                socket.connect(socketAddress, 2000 /*timeout*/);

                if(socket.isConnected()){
                    OutputStream outputStream = socket.getOutputStream();
                    PrintWriter printWriter = new PrintWriter(outputStream);
                    printWriter.print("A"+"\n");
                    printWriter.flush();
                    BufferedReader bufferedReader =
                            new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    dataReceive=bufferedReader.readLine();
                    // null: the device closed the connection without answering
                    if(dataReceive==null){
                        dataReceive="";
                    }
                    if(dataReceive.contains("OK")){
                        // For example, a reply "OK2" gives version 2, while a bare "OK" counts as
                        // version 1.
                        passerVersion=versionOf(dataReceive);
                        if(passerVersion<2&&command.charAt(0)=='V'){
                            error="Error version";
                        }else{
                            outputStream = socket.getOutputStream();
                            printWriter = new PrintWriter(outputStream);
                            printWriter.print(command+"\n");
                            printWriter.flush();
                            bufferedReader =
                                    new BufferedReader(new InputStreamReader(socket.getInputStream()));
                            dataReceive=bufferedReader.readLine();
                            if(dataReceive==null){
                                dataReceive="";
                                error=context.getResources().getString(R.string.error_x);
                            }else if(dataReceive.equals("onMenu")){
                                error=context.getResources().getString(R.string.error_on_menu);
                            }else if (type==TypesOfClientSocket.clientSend){
                                if(!dataReceive.equals("OK")){
                                    error=context.getResources().getString(R.string.error_x);
                                }
                            }
                        }
                    }else{
                        error=context.getResources().getString(R.string.error_x);
                    }
                    socket.close();
                }else{
                    context.getResources().getString(R.string.error_x);
                }
            } catch (IOException e) {
                Log.d("Error",e.toString());
                error=context.getResources().getString(R.string.error_x);
            }

    }
    /**
     * In web mode it either reopens a closed WebSocket, clearing session and master state, or logs
     * in with the stored credentials and asks about the master. The answer arrives later in
     * onTextMessage, which updates masterExist.
     */
    void checkOnAvailableMaster(){
        if(localAP){
            return;
        }else{
            if(!ws.isOpen()){
                passerServerSesionIniciada=false;
                masterExist=false;
                createWebSocket();
            }else{
                if(!passerServerSesionIniciada){
                    if(!nameUser.equals("")&&!contrasenaUser.equals("")){
                        initSesion(nameUser,contrasenaUser);
                        if(passerServerSesionIniciada){
                            // Registers this app with the server right after a successful login.
                            // After a reconnect, onConnected sends the same message.
                            ws.sendText("a"+ nameUser +"\rapp");
                        }
                    }
                }
                if(passerServerSesionIniciada){
                    // Sent on every round while logged in, so the server keeps reporting whether
                    // the master is present.
                    ws.sendText("b"+nameUser);
                }
            }
        }
    }
    /**
     * Replaces ws with a new socket that has a 1-second connection timeout. connectAsynchronously
     * returns at once, so isOpen stays false until the handshake finishes.
     */
    void createWebSocket(){
        WebSocketFactory factory= new WebSocketFactory().setConnectionTimeout(1000);
        try {
            ws=factory.createSocket("ws://"+serverIp+":5000/ws");
            ws.addListener(new WebSocketAdapter(){
                @Override
                public void onTextMessage(WebSocket websocket, String dataReceived) throws Exception {
                    Log.d("TAG", "onTextMessage: "+dataReceived);
                    // Master status messages never touch dataReceive or messageReceive, so they
                    // cannot wake a loop that is waiting for a reply.
                    if(dataReceived.contains("OK Maestro")){
                        masterExist=true;
                    }else if(dataReceived.contains("NO Maestro")){
                        masterExist=false;
                    }else{
                        // dataReceive is written before messageReceive. Both are volatile, so a
                        // loop that sees the flag also sees this reply.
                        dataReceive=dataReceived;
                        messageReceive=true;
                    }
                }
            });
            ws.addListener(new WebSocketAdapter(){
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);
                    // Re-registers the app only if a session is already marked as started when the
                    // socket connects.
                    if(passerServerSesionIniciada){
                        ws.sendText("a"+ nameUser +"\rapp");
                    }
                }
            });
            ws.addListener(new WebSocketAdapter(){
                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                }
            });
            ws.connectAsynchronously();
        } catch (IOException e) {
            // If the socket cannot be created, ws keeps its previous value and the next round
            // tries again.
            e.printStackTrace();
        }
    }
}
