/*
 * Shows a screen with one button that asks for write access to external storage, and moves on to
 * ActivityLogin once the system grants it. The button either makes the runtime request or, when
 * Android would show no rationale, opens this app's system settings page. The answer comes back
 * through onRequestPermissionsResult under request code 0.
 */
package com.solrolix.kolibri;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class ActivityPermission extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        Button permissionRequest = findViewById(R.id.request);
        permissionRequest.setOnClickListener(v -> requestStoragePermission());
    }
    @Override
    public void onPause() {
        super.onPause();
        KolibriApp.activityPaused();// you've left this activity. Now you don't know if you'll come back
    }
    @Override
    public void onResume() {
        super.onResume();
        KolibriApp.activityResumed();
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    private void requestStoragePermission() {
        // When the permission is already held (granted on the settings page), the tap moves on
        // to the login screen. requestPermissions is reached
        // only when shouldShowRequestPermissionRationale returns true, which Android does after an
        // earlier denial. Every other case goes to the settings page.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            else{
                // Permission can no longer be requested in-app, so open the app's system settings page
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", this.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        else {
            startActivity(new Intent(ActivityPermission.this, ActivityLogin.class));
            finish();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(ActivityPermission.this, ActivityLogin.class));
                    // Finishing removes this screen from the back stack, so pressing back on the
                    // login screen does not return here.
                    ActivityPermission.this.finish();

                } else {
                    Toast.makeText(ActivityPermission.this, "Permisson denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
