/*
 * Shows an array of stored messages as list rows, each tinted by a one-letter colour code, and
 * lets the user edit, delete or send a row from a popup menu. Tapping a row's options button
 * stores its index in selectedPosition, and onMenuItemClick uses that index for every action.
 * Edits and deletions rewrite three parallel preference strings for titles, bodies and colours,
 * with each field followed by separatorMessages, and a deletion also rebuilds the in-memory array
 * from those strings. Sending uses the shared Conexion instance on a background task, over the web
 * socket or the local socket depending on its connection type, and the outcome is shown as a toast
 * posted through handler.
 */
package com.weltenex.controldeacceso;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Date;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> implements PopupMenu.OnMenuItemClickListener{

        Conexion con;
        Context context;
        /**
         * Index of the row whose menu was opened last; showPopUp writes it and both the menu
         * handler and the edit dialog's OK button read it, so it must be set before any menu
         * action runs.
         */
        int selectedPosition=0;
        /**
         * Character with code 15, appended after every title, body and colour when they are joined
         * into preference strings; deletion splits on the same character to rebuild the list.
         */
        char separatorMessages=15;
        /**
         * Written by the background send tasks just before they post run, which reads it to build
         * the toast.
         */
        String msgToast="";
        /**
         * Created with the looper of the thread that builds the adapter; the send tasks post run
         * through it so the toast is shown on that thread and not inside doInBackground.
         */
        Handler handler;
        Runnable run;

        public static class ViewHolder extends RecyclerView.ViewHolder{
            public TextView titulo;
            public TextView cuerpo;
            public ImageButton btnOp;
            public RelativeLayout viewItemMessage;

            public  ViewHolder(View itemView){
                super(itemView);
                titulo=itemView.findViewById(R.id.tvTituloMensaje);
                cuerpo=itemView.findViewById(R.id.tvCuerpoMensaje);
                btnOp=itemView.findViewById(R.id.btnOpcionesMensaje);
                viewItemMessage=itemView.findViewById(R.id.viewItemMessage);
            }
        }

        /**
         * Read and replaced directly by this adapter: an edit changes the existing Messages object
         * in place, while a deletion assigns a whole new array.
         */
        Messages msg[];

        public MessagesAdapter(Messages message[]){
            msg=message;
            con=Conexion.getInstance();
            handler=new Handler();
            run=new Runnable() {
                @Override
                public void run() {
                    // context is only set in onCreateViewHolder, so a toast depends on at least
                    // one row having been created first.
                    Toast.makeText(context,msgToast,Toast.LENGTH_SHORT).show();
                }
            };
        }

        @NonNull
        @Override
        public MessagesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The context captured here is used later for resources, dialogs, preferences and
            // toasts.
            context= parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View messageView=inflater.inflate(R.layout.message_item,parent,false);

            return new ViewHolder(messageView);
        }

        @Override
        public void onBindViewHolder(@NonNull MessagesAdapter.ViewHolder holder, final int position) {

            Messages message=msg[position];

            TextView titulo=holder.titulo;
            titulo.setText(message.messageTitle);
            TextView cuerpo=holder.cuerpo;
            cuerpo.setText(message.messageBody);

            // "V" and "G" both give the green background, "A" and "Y" yellow, and "R" red; any
            // other code sets no background in this method.
            if (message.color.equals("V")||message.color.equals("G"))
            {
                holder.viewItemMessage.setBackground(context.getResources().getDrawable(R.drawable.mensaje_verde));
            }
            if (message.color.equals("A")||message.color.equals("Y"))
            {
                holder.viewItemMessage.setBackground(context.getResources().getDrawable(R.drawable.mensaje_amarillo));
            }
            if (message.color.equals("R"))
            {
                holder.viewItemMessage.setBackground(context.getResources().getDrawable(R.drawable.mensaje_rojo));
            }
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            holder.btnOp.setBackgroundColor(Color.TRANSPARENT);

            // The listener captures the position given at bind time; notifyDataSetChanged after an
            // edit or a deletion rebinds every row, so the captured positions are refreshed.
            holder.btnOp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopUp(view,position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return msg.length;
        }

        void showPopUp(View v,int position)
        {
            // The index is stored before the menu opens because onMenuItemClick receives only the
            // MenuItem, not the row.
            selectedPosition=position;
            PopupMenu popupMenu = new PopupMenu(context,v);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.inflate(R.menu.menu_activity_control_layout);
            popupMenu.show();
        }


        /**
         * The edit dialog is built on every menu click, including delete and send, but it is only
         * shown for the edit item; the method always returns false.
         */
        public boolean onMenuItemClick(MenuItem item) {
            LayoutInflater inflater=LayoutInflater.from(context);
            AlertDialog.Builder builder=new AlertDialog.Builder(context);
            View v=inflater.inflate(R.layout.alert_dialog_nuevo_mensaje,null);
            final EditText tTitulo=v.findViewById(R.id.etTituloMensaje);
            final EditText tCuerpo=v.findViewById(R.id.etContenidoMensaje);
            Spinner typeOfMessages=v.findViewById(R.id.spTipoMensaje);
            ArrayAdapter<CharSequence>arrayAdapter = ArrayAdapter.createFromResource(context,R.array.messages_types,android.R.layout.simple_spinner_item);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeOfMessages.setAdapter(arrayAdapter);
            tTitulo.setText(msg[selectedPosition].messageTitle);
            tCuerpo.setText(msg[selectedPosition].messageBody);

            // The spinner index uses the same grouping as the row background: V or G selects 0, A
            // or Y selects 1, and R selects 2.
            if (msg[selectedPosition].color.equals("V")||msg[selectedPosition].color.equals("G"))
            {
                typeOfMessages.setSelection(0);
            }
            if (msg[selectedPosition].color.equals("A")||msg[selectedPosition].color.equals("Y"))
            {
                typeOfMessages.setSelection(1);
            }
            if (msg[selectedPosition].color.equals("R"))
            {
                typeOfMessages.setSelection(2);
            }
            tTitulo.requestFocus();
            builder.setTitle(context.getResources().getText(R.string.titulo_mensaje_editar));
            builder.setView(v);
            builder.setPositiveButton(context.getResources().getText(R.string.btnAceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    SharedPreferences sharedPreferences=context.getSharedPreferences("Preferencias", context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    String titulo=tTitulo.getText().toString();
                    String cuerpo=tCuerpo.getText().toString();
                    // The colour code is the first character of the chosen spinner label, and Y
                    // and G are folded into A and V; for example, a label starting with "Y" is
                    // stored as "A".
                    char color=typeOfMessages.getSelectedItem().toString().charAt(0);
                    if (color=='Y')
                            color='A';
                    if (color=='G')
                        color='V';

                    // The selected object is changed in place, and then the whole array is
                    // serialised again so the stored strings keep the same order and count.
                    msg[selectedPosition].messageTitle=titulo;
                    msg[selectedPosition].messageBody=cuerpo;
                    msg[selectedPosition].color=color+"";

                    String stringTitle="";
                    String stringBody="";
                    String stringColor="";
                   // Every field gets a trailing separator; for example, titles "Hi" and "Bye"
                   // become "Hi", separator, "Bye", separator.
                   for (int i=0;i<msg.length;i++)
                   {
                       stringTitle=stringTitle+msg[i].messageTitle+separatorMessages;
                       stringBody=stringBody+msg[i].messageBody+separatorMessages;
                       stringColor=stringColor+msg[i].color+separatorMessages;
                   }

                    editor.putString("TitleMessages",stringTitle);
                    editor.putString("BodyMessages",stringBody);
                    editor.putString("ColorMessages",stringColor);

                    // commit writes synchronously, so the preferences are saved before the list is
                    // redrawn.
                    editor.commit();
                    notifyDataSetChanged();


                }
            });
            builder.setNegativeButton(context.getResources().getText(R.string.btnCancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            AlertDialog alertDialog=builder.create();

            switch (item.getItemId())
            {
                case R.id.editar:
                    alertDialog.show();
                    break;

                case R.id.eliminar:

                    SharedPreferences sharedPreferences=context.getSharedPreferences("Preferencias", context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    String stringTitle="";
                    String stringBody="";
                    String stringColor="";

                    // The selected index is skipped; with three messages and index 1 selected,
                    // only entries 0 and 2 are written.
                    for (int i=0;i<msg.length;i++)
                    {
                        if (i!=selectedPosition)
                        {
                            stringTitle=stringTitle+msg[i].messageTitle+separatorMessages;
                            stringBody=stringBody+msg[i].messageBody+separatorMessages;
                            stringColor=stringColor+msg[i].color+separatorMessages;
                        }
                    }

                    editor.putString("TitleMessages",stringTitle);
                    editor.putString("BodyMessages",stringBody);
                    editor.putString("ColorMessages",stringColor);
                    editor.commit();

                    // With a single message the saved strings are empty and the list becomes an
                    // empty array, so nothing is parsed.
                    if(msg.length>1)
                    {
                        // The in-memory list is rebuilt from the strings just saved, so it matches
                        // the stored order exactly.
                        // -1 keeps empty fields; the piece after the last separator is not an entry.
                        String[]arrayTitle=stringTitle.split(String.valueOf(separatorMessages),-1);
                        String[]arrayBody=stringBody.split(String.valueOf(separatorMessages),-1);
                        String[]arrayColor=stringColor.split(String.valueOf(separatorMessages),-1);
                        // Because of the trailing separator, the split gives one more piece than
                        // there are entries; two remaining messages give three pieces and an array
                        // of length two.
                        Messages tm[]=new Messages[arrayTitle.length-1];
                        for (int i=0;i<tm.length;i++)
                        {
                            // The same Y to A and G to V folding used when editing is applied, so
                            // stored codes are read back in their folded form.
                            if (arrayColor[i].equals("Y"))
                                arrayColor[i]="A";
                            if (arrayColor[i].equals("G"))
                                arrayColor[i]="V";

                            tm[i]=new Messages(arrayTitle[i],arrayBody[i],arrayColor[i]);
                        }
                        msg=tm;

                    }else
                    {
                        msg=new Messages[0];

                    }

                    notifyDataSetChanged();

                    break;

                case R.id.enviar:

                    // When con.conectado is false, nothing is sent and no toast is shown.
                    if(con.conectado) {
                        // The payload is "D", then the one-letter colour, then the body; the title
                        // is not included.
                        con.dataToSend = "D" + msg[selectedPosition].color + msg[selectedPosition].messageBody;

                        if (con.typeOfConection.equals("web")) {
                            // The serial executor makes sends from this adapter run one after
                            // another instead of overlapping.
                            new sendWebSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,con.dataToSend);
                        }

                        if (con.typeOfConection.equals("local")) {
                            new sendLocalSocket().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,con.dataToSend,"send");
                        }
                    }
                    break;
            }
            return false;
        }

        /**
         * The second argument chooses the client kind: "request" or "send", with clientNull for
         * any other value.
         */
        private class sendLocalSocket extends AsyncTask<String,Void,Void> {

            @Override
            protected Void doInBackground(String... strings) {
                Conexion.TypesOfClientSocket typesOfClientSocket= Conexion.TypesOfClientSocket.clientNull;
                if(strings[1].equals("request"))
                    typesOfClientSocket= Conexion.TypesOfClientSocket.clientRequest;
                if (strings[1].equals("send"))
                    typesOfClientSocket= Conexion.TypesOfClientSocket.clientSend;
                   con.clientStream(strings[0],typesOfClientSocket);
                // The send worked when clientStream left no error (the device answered "OK").
                if(con.error.equals("")) {
                    msgToast=context.getResources().getString(R.string.toast_mensaje_enviado);
                }else {
                    msgToast=con.error;
                }
                handler.post(run);
                return null;
            }
        }

        /**
         * Sends the payload over the web socket, addressed with the user name and the literal
         * "maestro" separated by carriage returns, then waits in a loop for con.messageReceive.
         */
        private class sendWebSocket extends AsyncTask<String,Void,Void> {

            @Override
            protected Void doInBackground(String... strings) {
                // The shared reply fields are reset before sending, so an earlier reply or error
                // is not read as the answer to this one.
                con.dataReceive="";
                con.messageReceive=false;
                con.error="";
                boolean end=false;
                Date time;
                int second,seg;
                seg=0;
                time = Calendar.getInstance().getTime();
                second = time.getSeconds();
                con.ws.sendText("c" + con.nameUser + "\r" + "maestro" + "\r"+strings[0]);
                // Espera la respuesta del maestro, como maximo 10 segundos
                while(!end) {
                    // seg goes up each time the wall clock's seconds value changes, so it counts
                    // roughly one per second; the loop spins without sleeping.
                    int now=Calendar.getInstance().getTime().getSeconds();
                    if(second!=now) {
                        second=now;
                        seg++;
                    }
                    if(con.messageReceive) {
                        end=true;
                        con.messageReceive=false;
                    } else if(seg>=10) {
                        end=true;
                        con.ws.sendText("f" + con.nameUser);
                        con.conectado=false;
                        con.error=context.getResources().getString(R.string.error_se_ha_perdido_conexion);
                    }
                }
                // Success needs a reply that is not empty and does not contain "Error"; otherwise
                // the toast shows the timeout error if one was set, or else a generic
                // master-connection error.
                if(!con.dataReceive.contains("Error") && !con.dataReceive.equals("")) {
                    msgToast=context.getResources().getString(R.string.toast_mensaje_enviado);
                }else {
                    if(!con.error.equals(""))
                        msgToast=con.error;
                    else
                        msgToast=context.getResources().getString(R.string.error_conexion_maestro);
                }
                handler.post(run);
                return null;
            }
        }

    }
