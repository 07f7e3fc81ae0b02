/*
 * Shows the installed package's versionName after a localized prefix in the info screen's version
 * label, reading it from the PackageManager for this app's own package name.
 */
package com.weltenex.controldeacceso;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the label still shows the prefix and a space, with nothing
            // after them.
            version = "";
        }
        tvVersion.setText(getResources().getText(R.string.info_version) + " " + version);
    }
}
