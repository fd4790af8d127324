/*
 * Shows a splash screen and moves on to MainActivity once the camera permission is held, finishing
 * itself afterwards.
 */
package com.misanex.wifiqr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    private final String[] permissions={Manifest.permission.CAMERA};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Below API 23 the permission is granted at install, so MainActivity opens at once.
        // Otherwise the splash waits for getStart.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED)
                return;
        }

        openMain();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            // 90 is the code that getStart uses. A denial keeps the splash showing until getStart
            // asks again.
            case 90:
                if(grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED)
                    openMain();
        }
    }

    protected void openMain(){
        startActivity(new Intent(this,MainActivity.class));
        finishAfterTransition();
    }

    /**
     * Below API 23 this does nothing, because onCreate has already opened MainActivity.
     */
    public void getStart(View view){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            requestPermissions(permissions,90);
        }
    }
}
