/*
 * Ensures write access to external storage is granted before the main screen opens. onCreate
 * stores any text shared through ACTION_SEND in App.AppLink, then either continues straight to
 * SetThumbPath or waits for a tap on AllowNow, which requests the permission.
 * onRequestPermissionsResult continues to SetThumbPath on a grant and finishes the activity
 * otherwise.
 */
package com.ixberix.insta_download;

import Database.DatabaseHelpers;
import Helpers.App;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PermissionActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout AllowNow;
    private TextView AllowTextView;
    private ProgressBar AllowProgressBar;
    /**
     * Passed as an array because requestPermissions takes several permissions at once; the answer
     * for this one is at index 0 of the results.
     */
    private static String[] RequestWriteStorage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Request code checked in onRequestPermissionsResult to match the answer to this request.
     */
    private final int RequestWriteStorageId = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        AllowNow = (LinearLayout) findViewById(R.id.AllowNow);
        AllowTextView = (TextView) findViewById(R.id.AllowTextView);
        AllowProgressBar = (ProgressBar) findViewById(R.id.AllowProgressBar);
        // A link shared to the app is fetched as soon as the main screen opens.
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            App.AppLink = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        }

        // Only a missing grant on M or later shows the Allow button; in every other case the
        // activity moves on at once.
        if (CheckIfPermissionNeeded()) {
            SetListners();
        } else {
            SetThumbPath();
        }
    }

    boolean CheckIfPermissionNeeded() {
        // runtime permissions exist only from Android M on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check write storage permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The thumb path is set before MainActivity starts; this activity then finishes, so Back leaves
     * the app from the main screen.
     */
    void SetThumbPath() {
        // The DatabaseHelpers instance is created only for its constructor's work and is not kept.
        new DatabaseHelpers(this);
        App.SetThumbPath();
        Intent MainActivity = new Intent(PermissionActivity.this, MainActivity.class);
        startActivity(MainActivity);
        finish();
    }

    void SetListners() {
        AllowNow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.AllowNow) {
            // The label is swapped for a progress bar while the permission request is pending.
            AllowTextView.setVisibility(View.GONE);
            AllowProgressBar.setVisibility(View.VISIBLE);
            ActivityCompat.requestPermissions(this, RequestWriteStorage, RequestWriteStorageId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RequestWriteStorageId) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SetThumbPath();
            } else {
                // A denial, or a dismissed dialog with empty results, finishes the activity
                // without opening MainActivity.
                finish();
            }
        }
    }
}
