package com.weltenex.controldeacceso;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MenssagesFragment extends Fragment {

    Messages[] msg;
    private static MenssagesFragment instance;
    SharedPreferences preferences;
    Context context;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.message_layout, container, false);

        final FloatingActionButton btnNuevo = (FloatingActionButton) view.findViewById(R.id.btnNuevoMensaje);
        preferences = getContext().getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
        context = getContext();

        String title = preferences.getString("TitleMessages","");
        String body  = preferences.getString("BodyMessages","");
        String color = preferences.getString("ColorMessages","");
        // Every entry ends with the separator: split keeps empty fields (-1) and the last piece,
        // after the final separator, is not an entry.
        String[] titleArray = title.split(String.valueOf('\u000f'), -1);
        String[] bodyArray = body.split(String.valueOf('\u000f'), -1);
        String[] colorArray = color.split(String.valueOf('\u000f'), -1);
        msg = new Messages[titleArray.length - 1];

        if(!title.equals("")) {
            for (int i = 0; i < msg.length; i++) {
                String c = colorArray[i];
                if (c.equals("Y")) c = "A";
                if (c.equals("G")) c = "V";
                msg[i] = new Messages(titleArray[i], bodyArray[i], c);
            }
        }else msg = new Messages[0];

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.messages_view);
        final MessagesAdapter adapter = new MessagesAdapter(msg);
        recyclerView.setHasFixedSize(true); //IMPROVES PERFORMANCE
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getContext().getResources().getText(R.string.titulo_mensaje_nuevo));

        LayoutInflater dialogInflater = LayoutInflater.from(getContext());
        View dialog = dialogInflater.inflate(R.layout.alert_dialog_nuevo_mensaje, null);

        final EditText tTitulo = (EditText) dialog.findViewById(R.id.etTituloMensaje);
        final EditText tCuerpo = (EditText) dialog.findViewById(R.id.etContenidoMensaje);
        Spinner typesOfMessages = (Spinner) dialog.findViewById(R.id.spTipoMensaje);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(getContext(),
                R.array.messages_types, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typesOfMessages.setAdapter(adapter2);

        builder.setView(dialog);

        builder.setPositiveButton(getContext().getResources().getText(R.string.btnAceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        msg = new Messages[adapter.msg.length + 1];

                        String t = typesOfMessages.getSelectedItem().toString();
                        char c = t.charAt(0);
                        if (c == 'Y') c = 'A';
                        if (c == 'G') c = 'V';

                        int i;
                        for( i = 0; i < adapter.msg.length; i++){
                            msg[i] = adapter.msg[i];
                        }
                        msg[i] = new Messages(tTitulo.getText().toString(), tCuerpo.getText().toString() , "" + c );

                        preferences = context.getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        StringBuilder title = new StringBuilder();
                        StringBuilder body = new StringBuilder();
                        StringBuilder color = new StringBuilder();
                        if(msg.length > 0) {
                            for (int j = 0; j < msg.length; j++) {
                                title.append(msg[j].messageTitle).append('\u000f');
                                body.append(msg[j].messageBody).append('\u000f');
                                color.append(msg[j].color).append('\u000f');
                            }
                        }
                        editor.putString("TitleMessages", title.toString());
                        editor.putString("BodyMessages", body.toString());
                        editor.putString("ColorMessages", color.toString());
                        editor.commit();
                        adapter.msg = msg;
                        adapter.notifyDataSetChanged();

                    }
                } );

        builder.setNegativeButton(getContext().getResources().getText(R.string.btnCancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        final AlertDialog alertDialog = builder.create();
        btnNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tTitulo.setText("");
                tCuerpo.setText("");
                tTitulo.requestFocus();
                alertDialog.show();
            }
        });

        return view;
    }
    static synchronized MenssagesFragment getInstance(){
        if(instance == null){
            instance = new MenssagesFragment();
        }
        return instance;
    }
}
