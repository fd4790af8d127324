/*
 * Builds a WIFI: text payload from the form in the navigation drawer header, turns it into a
 * 500x500 QR bitmap on a background thread, and can fill the form from the device's saved
 * networks. A click on create checks the fields, escapes and joins them, and hands a QrCodeTask to
 * a new single-thread executor. The task posts showProgressRunnable before encoding and
 * hideProgressRunnable after it; these two own the generating flag and slide the image out and
 * back. The load button asks for runtime permissions (request code 44) before showSavedNetworks,
 * whose dialog maps the chosen configuration back onto the form.
 */
package com.misanex.wifiqr;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.wifi.qr.InterstitialLoadListener;
import app.wifi.qr.MainFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * Shared with ResultActivity, which shows it only when it is non-null. This class never gives
     * it a value; it only sets it to null in onDestroy.
     */
    public static InterstitialAd interstitialAd;
    private EditText ssidEdit,passwordEdit;
    private SwitchCompat hiddenSwitch,hidePasswordSwitch;
    private Button createButton,loadButton,rateButton;
    private ImageView qrImageView;
    private WifiManager wifiManager;
    private Spinner securitySpinner;
    private ProgressBar progressBar;
    /**
     * Replaced by a new executor on each accepted create click, so only the latest one is
     * reachable for shutdownNow in onDestroy.
     */
    private ExecutorService executor;
    /**
     * Written on the worker thread by QrCodeTask and read on the UI thread by
     * hideProgressRunnable. It stays null until the first successful encode.
     */
    private Bitmap qrBitmap;

    /**
     * One listener serves the create, load and rate buttons and tells them apart by view id;
     * onCreate attaches it to all three.
     */
    private final View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==createButton.getId()){
                // generating is true from showProgressRunnable until hideProgressRunnable, so a
                // click while an image is being made falls through to the wait toast.
                if(!generating){
                    if(ssidEdit.length()<1){
                        showToast(getString(R.string.wifi_name_empty));
                        return;
                    }
                    // Spinner positions match the types array below: 0 wpa, 1 eap, 2 wep, 3 none.
                    // Position 3 has no case, so an open network needs no password, while eap is
                    // refused outright.
                    switch (securitySpinner.getSelectedItemPosition()){
                        case 0:
                            if(passwordEdit.length()<8){
                                showToast("Password length must be >= 8");
                                return;
                            }
                            break;
                        case 1:
                            showToast("Currently EAP 802.1x not supported!");
                            return;
                        case 2:
                            if(passwordEdit.length()<5){
                                showToast("Password length must be >= 5");
                                return;
                            }
                            break;
                    }

                    // Indexed by spinner position, so its order must match both the spinner
                    // entries and the reverse mapping in showSavedNetworks.
                    String[] types={"wpa","eap","wep","none"};
                    StringBuilder sb=new StringBuilder();

                    sb.append("WIFI:");

                    // SSIDs containing surrogate or symbol characters are written as hex of their Base64 form
                    boolean encoded=false;
                    // One surrogate or other-symbol character anywhere in the name is enough to
                    // switch the whole SSID to the encoded form; the loop stops at the first such
                    // character.
                    for(int i=0; i<ssidEdit.length(); i++){

                        int type=Character.getType(ssidEdit.getText().charAt(i));
                        if(type==Character.SURROGATE||type==Character.OTHER_SYMBOL){
                            encoded=true;
                            break;
                        }
                    }


                    if(encoded){
                        // Base64 output is ASCII, so every byte is positive and %02x always gives
                        // exactly two lowercase hex digits per byte.
                        byte[] b=Base64.encode(ssidEdit.getText().toString().getBytes(),Base64.DEFAULT);
                        StringBuilder encode_str=new StringBuilder();
                        for(byte a:b){
                            encode_str.append(String.format("%02x",a));
                        }
                        // The encoded branch writes S:<hex>; and then E:true. The ';' appended
                        // after the if/else closes whichever entry came last, so both branches
                        // reach H with exactly one separator.
                        sb.append("S:").append(encode_str.toString()).append(";");
                        sb.append("E:").append(true);

                    }else{
                        // A backslash is put in front of each backslash, semicolon, comma, colon
                        // or double quote. For example, Home;Net becomes Home\;Net, so the name
                        // cannot end its field early.
                        sb.append("S:").append(ssidEdit.getText().toString().replaceAll("([\\\\;,:\"])","\\\\$1"));
                    }
                    sb.append(";");
                    sb.append("H:").append(hiddenSwitch.isChecked()).append(";");
                    sb.append("T:").append(types[securitySpinner.getSelectedItemPosition()]).append(";");
                    // The SSID and password escape '\', ';', ',', ':' and '"' with a backslash, which
                    // ResultActivity removes again.
                    sb.append("P:").append(passwordEdit.getText().toString().replaceAll("([\\\\;,:\"])","\\\\$1")).append(";");
                    // Full example with SSID Home;Net, WPA, password abcd1234 and both switches
                    // off: WIFI:S:Home\;Net;H:false;T:wpa;P:abcd1234;R:false. The final R entry
                    // has no trailing ';'.
                    sb.append("R:").append(hidePasswordSwitch.isChecked());
                    QrCodeTask task=new QrCodeTask(sb.toString());

                    // Calling shutdown right after execute still lets the queued task run to the
                    // end, after which the thread stops.
                    executor= Executors.newSingleThreadExecutor();
                    if(!generating){
                        executor.execute(task);
                        executor.shutdown();
                        return;
                    }
                }
                // Reached only when generating is already true.
                showToast("Please wait...");
            }
            else if(v.getId()==loadButton.getId()){
                boolean permission_enabled=true;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    // Both the location and the wifi-state permission must be granted. If either
                    // is missing, both are requested with code 44, and the list then waits for
                    // onRequestPermissionsResult. Below API 23 both count as granted, because
                    // permissions are granted at install.
                    if(checkSelfPermission(permissions[0])!= PackageManager.PERMISSION_GRANTED||checkSelfPermission(permissions[1])!= PackageManager.PERMISSION_GRANTED){
                        permission_enabled=false;
                        requestPermissions(permissions,44);
                    }
                }
                if(permission_enabled){
                    showSavedNetworks();
                }
            }
            else if(v.getId()==rateButton.getId()){
                rateApp();
            }
        }
    };
    /**
     * The load branch checks index 0 and index 1 separately, and onRequestPermissionsResult reads
     * the results in this same order.
     */
    private final String[] permissions={Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_WIFI_STATE};
    /**
     * Written only on the UI thread, by the two progress runnables.
     */
    private boolean generating=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

            /*Drawer View*/
        NavigationView navigationView=findViewById(R.id.nav_view);
        // Every form control is looked up in the navigation view's first header view, not in the
        // activity layout itself.
        qrImageView=navigationView.getHeaderView(0).findViewById(R.id.image_view);
        progressBar=navigationView.getHeaderView(0).findViewById(R.id.progress_create);
        progressBar.setVisibility(View.INVISIBLE);

        TextView app_version=navigationView.getHeaderView(0).findViewById(R.id.txt_app_version);
        app_version.setText("1.2");
        ssidEdit=navigationView.getHeaderView(0).findViewById(R.id.edt_wifi_ssid);
        passwordEdit=navigationView.getHeaderView(0).findViewById(R.id.edt_wifi_password);
        securitySpinner=navigationView.getHeaderView(0).findViewById(R.id.spinner_security);

        TextView hintText=navigationView.getHeaderView(0).findViewById(R.id.txt_spinner_hint);
        // Position 1 is the eap entry. Selecting it shows the eap_support hint, and any other
        // position clears the hint.
        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position==1){
                    hintText.setText(R.string.eap_support);
                }else {
                    hintText.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        hiddenSwitch=navigationView.getHeaderView(0).findViewById(R.id.switch_hidden);
        hidePasswordSwitch=navigationView.getHeaderView(0).findViewById(R.id.switch_hide_password);


            /*buttons*/
        createButton=navigationView.getHeaderView(0).findViewById(R.id.btn_create);
        loadButton=navigationView.getHeaderView(0).findViewById(R.id.btn_load);
        rateButton=navigationView.getHeaderView(0).findViewById(R.id.btn_rate_me);


        createButton.setOnClickListener(clickListener);
        loadButton.setOnClickListener(clickListener);
        rateButton.setOnClickListener(clickListener);
            /*end*/

        final DrawerLayout drawer=findViewById(R.id.main_drawer);
        // Opening the drawer sends state 1 and closing it sends state 0, both through sendState.
        DrawerLayout.SimpleDrawerListener listener=new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                sendState(1);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                sendState(0);
            }
        };
        drawer.addDrawerListener(listener);
        /*Drawer View end*/

        MobileAds.initialize(this);

        // replace swaps out whatever fragment the frame already holds, so a recreated activity
        // ends up with a single fresh MainFragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout,new MainFragment(),null).commit();


        wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Turns wifi on at start if it is off. showSavedNetworks checks the state again on its
        // own.
        if(!wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);

        // Loading happens in the background and its result goes to InterstitialLoadListener, so
        // interstitialAd may still be null when ResultActivity checks it.
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",new AdRequest.Builder().build(),new InterstitialLoadListener(this));
    }

    /**
     * Broadcasts the drawer state inside the application.
     * @param state int
     */
    private void sendState(int state){
        // The broadcast carries the int extra "state". setPackage limits delivery to receivers in
        // this app's own package.
        final String INTENT_BROADCAST_CHECK="drawer_state_changed";
        Intent checkIntent=new Intent();
        checkIntent.setAction(INTENT_BROADCAST_CHECK);
        checkIntent.setPackage(getPackageName());
        checkIntent.putExtra("state",state);
        sendBroadcast(checkIntent);
    }

    /**
     * Redirect the user to store page and rate the application if availble.
     */
    private void rateApp(){
        // Tries the market URI first. If no activity handles it, the code falls back to the
        // store's web page, and if that also fails it shows a toast.
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT with
            // MULTIPLE_TASK opens it as a task of its own.
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                startActivity(rateIntent);
            } catch (ActivityNotFoundException ef) {
                showToast("Application not found!");
            }
        }
    }

    /**
     * Scans of saved wifi configurations and show them in a list.
     */
    private void showSavedNetworks(){
        // If wifi is off, the code asks for it to be turned on, shows a toast and returns. The
        // user has to tap load again once wifi is up.
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            showToast("WiFi not enabled!");
            return;
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Saved WiFi");
        // A SecurityException from getConfiguredNetworks is swallowed, which leaves a dialog with
        // only the title and the Close button.
        try {
            final List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
            if (networks.size() > 0) {
                final String[] ssids = new String[networks.size()];

                for (int i = 0; i < networks.size(); i++) {
                    String temp = networks.get(i).SSID;
                    // Removes the first and last characters, which are the double quotes around a
                    // plain SSID. For example, "Home" becomes Home.
                    ssids[i] = temp.substring(1, temp.length() - 1);
                }

                // which is the row index. It also indexes networks, because ssids was filled in
                // the same order.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ssidEdit.setText(ssids[which]);
                        hiddenSwitch.setChecked(networks.get(which).hiddenSSID);
                        //decide Security type
                        switch (getSecurityType(networks.get(which))) {
                            case 0:
                                securitySpinner.setSelection(3,true);
                                break;
                            case 1:
                                securitySpinner.setSelection(2,true);
                                break;
                            case 2:
                                securitySpinner.setSelection(1,true);
                                break;
                            case 3:
                                securitySpinner.setSelection(0,true);
                                break;
                        }

                    }
                };
                builder.setItems(ssids,onClickListener);
            }
            else{
                builder.setMessage("No saved networks found!\n");
            }
        }catch (SecurityException ignored){}

        DialogInterface.OnClickListener negativeListener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        builder.setNegativeButton("Close",negativeListener);
        // The dialog is not cancelable, so it closes only through Close or by picking a network.
        builder.setCancelable(false);

        builder.create().show();
    }

    /**
     * Return the security type of wifi network.
     * @param config WifiConfiguration.
     * @return security type:0,1,2,3
     */
    private int getSecurityType(WifiConfiguration config) {
        // The checks run in priority order: WPA_PSK, then WPA_EAP or IEEE8021X, then a WEP key in
        // slot 0. A config that matches none of them stays 0, open, and one that allows both PSK
        // and EAP counts as 3.
        int result = 0;
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            result = 3;
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
            result = 2;
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            result = 2;
        } else if (config.wepKeys[0] != null) {
            result = 1;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once this is null, ResultActivity's check skips showing the ad.
        interstitialAd=null;
        try {
            // shutdownNow interrupts a running QrCodeTask. An interrupt during its 400 ms sleep
            // makes the task post hideProgressRunnable and return without encoding.
            if (executor != null)
                executor.shutdownNow();
        }catch (SecurityException e){
            Log.e("MainActivity",e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==44){
            // Both results must be granted, in the same order as the permissions array. A denial
            // leaves the list unshown and gives no message.
            if(grantResults.length>1&&grantResults[0]==PackageManager.PERMISSION_GRANTED&&grantResults[1]==PackageManager.PERMISSION_GRANTED){
                showSavedNetworks();
            }
        }
    }

    protected void showToast(String message){
        Toast toast=Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        toast.show();
    }

    /**
     * Runs on the executor thread, and every view change goes through runOnUiThread. It is posted
     * with a complete payload and has no other input.
     */
    private class QrCodeTask implements Runnable{
        private final String payload;
        QrCodeTask(String payload){
            this.payload=payload;
        }
        @Override
        public void run() {
            runOnUiThread(showProgressRunnable);
            BitMatrix bitMatrix;

            try {
                // The 400 ms pause outlasts the 300 ms slide-out that showProgressRunnable starts,
                // so the old image has left before the new one is set.
                Thread.sleep(400);
                // Passing null hints means library defaults are used. Payloads that are too long
                // or not allowed throw here and end the task through the catch below.
                bitMatrix = new MultiFormatWriter().encode(payload,
                        BarcodeFormat.QR_CODE,
                        500, 500, null);
            }catch (WriterException | IllegalArgumentException | InterruptedException e){
                // Slides the previous image back and allows generation again.
                runOnUiThread(hideProgressRunnable);
                return;
            }


            // A new bitmap is made on each run and filled pixel by pixel, black for a set module
            // and white otherwise, which is 500 × 500 = 250,000 setPixel calls per image.
            qrBitmap= Bitmap.createBitmap(500,500, Bitmap.Config.ARGB_8888);
            for(int x=0;x<500;x++){
                for(int y=0;y<500;y++){
                    qrBitmap.setPixel(x,y,bitMatrix.get(x,y)?Color.BLACK:Color.WHITE);
                }
            }
            // Posted only after qrBitmap has been assigned, so the UI thread picks up the new
            // image.
            runOnUiThread(hideProgressRunnable);

        }
    }
    /**
     * Sets generating first, then slides the image left by its own width. hideProgressRunnable
     * slides it back by the same width, so the net offset returns to zero only if the two always
     * run as a pair.
     */
    private final Runnable showProgressRunnable=new Runnable() {
        @Override
        public void run() {
            generating=true;
            progressBar.setVisibility(View.VISIBLE);
            qrImageView.animate().translationXBy(-qrImageView.getWidth()).setDuration(300).start();
        }
    };
    private final Runnable hideProgressRunnable=new Runnable() {
        @Override
        public void run() {
            qrImageView.setImageBitmap(qrBitmap);
            qrImageView.animate().translationXBy(qrImageView.getWidth()).setDuration(300).start();
            progressBar.setVisibility(View.INVISIBLE);
            // Cleared last, so another create click is accepted only after the image and the
            // spinner are back.
            generating=false;
        }
    };
}
