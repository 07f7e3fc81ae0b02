/*
 * Hosts the main tabbed screen: a ViewPager of three pages kept in step with a TabLayout, plus
 * buttons that open the info, device and cloud screens. Tab icons are tinted white while selected
 * and with unSelectTab otherwise. The device screen opens only when the shared Conexion reports a
 * connection and a passerVersion of at least 2; older versions get a message dialog instead.
 * Leaving with Back sets con.taskDestroy on that shared instance.
 */
package com.weltenex.controldeacceso;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity {

    Context context;
    Conexion con;

    /**
     * Fields initialize in declaration order, so these components are set before unSelectTab is
     * computed; Color.rgb yields an opaque color.
     */
    int colorR = 154, colorG = 174, colorB = 224;
    int unSelectTab = Color.rgb(colorR, colorG, colorB);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        context = this;
        con = Conexion.getInstance();
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        ImageButton btnInfo = (ImageButton) findViewById(R.id.btnInfo);
        ImageButton btnDispositivos = (ImageButton) findViewById(R.id.btnDispositivos);
        ImageButton btnCloud = (ImageButton) findViewById(R.id.btnCloud);

        tabLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_pad);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_mensaje);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_ajustes);

        // Tab 0 starts white because it is the tab selected on start; the other two take the
        // unselected tint.
        tabLayout.getTabAt(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(unSelectTab, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).getIcon().setColorFilter(unSelectTab, PorterDuff.Mode.SRC_IN);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // With three pages a limit of 2 keeps every page alive, whichever one is shown.
        viewPager.setOffscreenPageLimit(2);
        // This listener moves the tab selection when the page is swiped; the tab listener below
        // moves the page when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(unSelectTab, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                startActivity(intent);
            }
        });

        btnDispositivos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not connected, a click does nothing and shows no message.
                if(!con.conectado) return;
                if(con.passerVersion >= 2) {
                    Intent intent = new Intent(MainActivity.this, DeviceActivity.class);
                    startActivity(intent);
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Mensaje");
                    LayoutInflater dialogInflater = LayoutInflater.from(context);
                    View messageView = dialogInflater.inflate(R.layout.message_on_user_create, null);
                    TextView messageText = (TextView) messageView.findViewById(R.id.tvMessageOnCreateUser);
                    messageText.setText(context.getResources().getText(R.string.error_version));
                    builder.setView(messageView);
                    // Both buttons have null listeners, so either one only dismisses the dialog.
                    builder.setPositiveButton(context.getResources().getText(R.string.btnAceptar),null);
                    builder.setNegativeButton(context.getResources().getText(R.string.btnCancelar),null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

            }
        });
        btnCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, CloudActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed, on the shared Conexion instance that other screens also
        // read.
        con.taskDestroy = true;
    }
}
