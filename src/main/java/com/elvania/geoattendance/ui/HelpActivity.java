/*
 * Help screen that explains how to let the app start on boot and how to exclude it from battery
 * optimisation. The app's name is inserted into each text. Two tappable views open system settings
 * screens. Both handlers act only on API 23 (M) and above, and they swallow any failure, so a tap
 * never crashes the screen but may do nothing.
 */
package com.elvania.geoattendance.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.elvania.geoattendance.R;

public class HelpActivity extends PMLCommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setToolbar(true, "Help");

        TextView tvHelpAutoStart = findViewById(R.id.tvHelpAutoStart);
        // helpTxtLine1 is a format string whose single argument is the app name; helpTxtLine2
        // below is built the same way.
        tvHelpAutoStart.setText(getResources().getString(R.string.helpTxtLine1, getResources().getString(R.string.app_name)));

        TextView tvHelpIgnoreBatteryOpt = findViewById(R.id.tvHelpIgnoreBatteryOpt);
        tvHelpIgnoreBatteryOpt.setText(getResources().getString(R.string.helpTxtLine2, getResources().getString(R.string.app_name)));

        TextView tvAutoStartAnswer = findViewById(R.id.tvAutoStartAnswer);
        // The step-by-step answers are built in code rather than from resources so that the app
        // name can be spliced into the middle of the text.
        tvAutoStartAnswer.setText("1.1 Open Phone Manager app\n"
                +"1.2 Go to Privacy Permissions --> Startup Manager\n"
                +"1.3 Search " + getResources().getString(R.string.app_name) +" app and Enable startup on boot");


        TextView tvIgnoreBatteryAnswer = findViewById(R.id.tvIgnoreBatteryAnswer);
        tvIgnoreBatteryAnswer.setText("2.1 Open Settings app\n"
                +"2.2 Go to Battery --> Energy Saver --> "+getResources().getString(R.string.app_name)+"\n"
                +"2.3 Disable Background Freeze and Doze options.");

        findViewById(R.id.tvSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // On versions below M the tap is ignored entirely.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                        overridePendingTransition(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                    }
                }catch(Throwable ex){}
            }
        });

        findViewById(R.id.tvIgnoreBattery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                        // resolveActivity checks whether any activity handles the
                        // battery-optimisation screen. If none does, the general settings screen
                        // opens instead, and only that fallback uses the fade transition.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }else{
                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                            overridePendingTransition(android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        }
                    }
                }catch(Throwable ex){}
            }
        });
    }
}
