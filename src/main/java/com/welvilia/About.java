/*
 * Shows the about screen, with an x button that finishes it and a version line built from the
 * package manager's versionName after the about_version prefix.
 */
package com.welvilia;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's name, version and a short description; x closes it.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ImageButton x = findViewById(R.id.x);
        x.setOnClickListener(v -> finish());
        TextView version = findViewById(R.id.version);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The prefix and versionName are joined with nothing between them, so any separator
            // has to be part of the about_version string. A null versionName leaves the layout's
            // text as it is.
            if (versionName != null) version.setText(getString(R.string.about_version) + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The version line stays empty.
        }
    }
}
