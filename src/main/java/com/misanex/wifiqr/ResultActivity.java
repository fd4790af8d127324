/*
 * Reads text from the launching intent's EXTRA_TEXT, parses it as a WIFI: payload, shows its
 * network, security, password and hidden flag, and can add it as a saved wifi network. onCreate
 * parses first and sets invalidConfig, which the connect listener checks before using payload. The
 * progress views and wifiManager are looked up later in onCreate, but still before any click can
 * run. One second after creation the shared MainActivity.interstitialAd is shown if it is set.
 */
package com.misanex.wifiqr;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.wifi.qr.WifiPayload;

import java.nio.charset.StandardCharsets;

public class ResultActivity extends AppCompatActivity {
    private WifiPayload payload;
    private Handler handler;
    private WifiManager wifiManager;
    private ProgressBar progressBar;
    private Button connectingButton;
    /**
     * Set in onCreate from whether ssid and security were parsed. When true, the connect button
     * only shows an error toast.
     */
    private boolean invalidConfig=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        TextView txt_format=findViewById(R.id.txt_result_format);
        TextView txt_result=findViewById(R.id.txt_result);
        // The result area is at least three quarters of the screen width tall; for example, a
        // screen 1080 px wide gives 810.
        int minHeight=(int)(getResources().getDisplayMetrics().widthPixels*0.75F);
        txt_result.setMinHeight(minHeight);
        Button copy_button=findViewById(R.id.btn_copy);
        copy_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever the text view holds: the formatted summary with any hidden
                // password masked, or the raw text when parsing failed.
                ClipData clip=ClipData.newPlainText("code",txt_result.getText());
                ClipboardManager clipboardManager=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(clip);
                showToast("Saved to clipboard.");
            }
        });
        Button connect_button=findViewById(R.id.btn_connect);
        connect_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(invalidConfig){
                    showToast("Invalid wifi configuration!");
                }
                else{
                    progressBar.setVisibility(View.VISIBLE);
                    connectingButton.setVisibility(View.VISIBLE);
                    // Shows the progress views, builds a config from the parsed payload, and then
                    // hides the views after a fixed 1 s, whether or not adding the network worked.
                    WifiConfiguration wifiConfiguration=new WifiConfiguration();
                    wifiConfiguration.hiddenSSID=payload.hidden;
                    wifiConfiguration.priority=40;
                    // A plain SSID goes inside double quotes, so Home becomes "Home". The WEP key
                    // and the pre-shared key below are quoted the same way, which marks them as
                    // text rather than hex.
                    wifiConfiguration.SSID=String.format("\"%s\"",payload.ssid);
                    wifiConfiguration.status= WifiConfiguration.Status.ENABLED;
                    // Security is matched ignoring case. none or nopass means open, wep uses key
                    // slot 0 with WEP40, and any value containing wpa, such as WPA2, uses WPA_PSK.
                    // Other values, such as eap, set no key management.
                    if(payload.security.equalsIgnoreCase("none")||payload.security.equalsIgnoreCase("nopass")){
                        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    }else if(payload.security.equalsIgnoreCase("wep")){
                        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wifiConfiguration.wepKeys[0]=String.format("\"%s\"",payload.password);
                        wifiConfiguration.wepTxKeyIndex=0;
                        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    } else if(payload.security.toLowerCase().contains("wpa")){
                        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        wifiConfiguration.preSharedKey=String.format("\"%s\"",payload.password);
                    }

                    if(!wifiManager.isWifiEnabled())
                        wifiManager.setWifiEnabled(true);

                    // addNetwork returns -1 on failure. Only a valid id is saved, and then the
                    // device disconnects and enables that network with disableOthers set to true.
                    int netId=wifiManager.addNetwork(wifiConfiguration);
                    if(netId>=0){
                        wifiManager.saveConfiguration();
                        showToast("Wifi configuration added.");
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(netId,true);
                    }else{
                        showToast("Failed to add wifi network!");
                    }

                    handler.postDelayed(hideProgressRunnable,1000);
                }
            }
        });
        String result=getIntent().getStringExtra(Intent.EXTRA_TEXT);
        payload=parseQrCode(result);
        // ssid or security stays null when the text lacks the WIFI: prefix, or has no S or T entry
        // longer than its prefix. In that case the raw text is shown and connecting is refused.
        if(payload.ssid==null||payload.security==null){
            txt_format.setText(R.string.unknown);
            txt_result.setText(result);
            invalidConfig=true;
        }else{
            StringBuilder sb=new StringBuilder();
            if(payload.encoded){
                // the SSID is the hex form of its Base64 encoding
                String str=payload.ssid;
                int len = str.length();
                byte[] data = new byte[len / 2];
                // Each pair of hex digits becomes one byte; for example, "4f" gives (4 << 4) + 15
                // = 79. A final odd digit is ignored, because the loop needs i + 1 < len.
                for (int i = 0; i + 1 < len; i += 2) {
                    data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                            + Character.digit(str.charAt(i+1), 16));
                }
                try {
                    str= new String(Base64.decode(data,Base64.DEFAULT),StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    // Text that is not valid Base64 is kept as it is.
                }
                // The decoded name is the one that gets added as the network.
                payload.ssid=str;
                sb.append("Network  : ").append(str);
            }else
                sb.append("Network  : ").append(payload.ssid);
            sb.append("\n\n");
            sb.append("Security : ").append(payload.security);
            sb.append("\n\n");
            if(payload.hidePassword) {
                sb.append("Password : ");
                if(payload.password!=null) {
                    // Prints one asterisk per password character, so an 8-character password shows
                    // ******** (hidden). A null password leaves only the label.
                    for (int i = 0; i < payload.password.length(); i++)
                        sb.append("*");
                    sb.append(" (hidden)");
                }
            }else{
                sb.append("Password : ").append(payload.password);
            }
            sb.append("\n\n");
            sb.append("Network is hidden : ").append(payload.hidden);
            sb.append("\n\n");
            txt_result.setText(sb.toString());
            txt_format.setText(R.string.wifi);
            invalidConfig=false;
        }
        progressBar=findViewById(R.id.progress_connecting);
        connectingButton=findViewById(R.id.btn_connecting);
        progressBar.setVisibility(View.INVISIBLE);
        connectingButton.setVisibility(View.INVISIBLE);

        wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(!wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);

        handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // One second after creation, the interstitial is shown over this activity if
                // MainActivity's shared field holds one.
                if(MainActivity.interstitialAd!=null){
                    MainActivity.interstitialAd.show(ResultActivity.this);
                }
            }
        },1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending hide and the pending interstitial so neither touches this activity after
        // destroy.
        handler.removeCallbacksAndMessages(null);
    }

    protected void showToast(String message){
        Toast toast=Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        toast.show();
    }

    private final Runnable hideProgressRunnable=new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.INVISIBLE);
            connectingButton.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Returns null for null input and an empty payload without the WIFI: prefix. Fields split on
     * each ';' that no backslash escapes and are read by prefix S, E, H, T, P, R; S and P drop
     * their escaping backslashes. An entry of two characters or fewer, such as
     * "P:", is skipped and its field keeps its default. A later duplicate overwrites an earlier
     * one. Flags are true only for "true", ignoring case.
     */
    private WifiPayload parseQrCode(String input){
        WifiPayload wifiPayload=new WifiPayload();
        if(input==null)
            return null;
        if(!input.startsWith("WIFI:")){
            return wifiPayload;
        }

        String in=input.substring(5);
        // Splits on a ';' only when an even number of backslashes, up to 100 pairs, comes before
        // it, since a Java lookbehind needs a bounded length. For example, S:a\;b;T:wpa gives
        // S:a\;b and T:wpa.
        String[] values=in.split("(?<=(?<!\\\\)(?:\\\\\\\\){0,100});");

        for(String param:values){
            if(param.length()>2&&param.startsWith("S:")){
                // Removes one backslash before any character, so a\;b becomes a;b and a\\b becomes
                // a\b. Security and the flags are used without unescaping.
                wifiPayload.ssid=param.substring(2).replaceAll("\\\\(.)","$1");
            }
            if(param.length()>2&&param.startsWith("E:")){
                wifiPayload.encoded=Boolean.parseBoolean(param.substring(2));
            }
            if(param.length()>2&&param.startsWith("H:")){
                wifiPayload.hidden=Boolean.parseBoolean(param.substring(2));
            }
            if(param.length()>2&&param.startsWith("T:")){
                wifiPayload.security=param.substring(2);
            }
            if(param.length()>2&&param.startsWith("P:")){
                wifiPayload.password=param.substring(2).replaceAll("\\\\(.)","$1");
            }
            if(param.length()>2&&param.startsWith("R:")){
                wifiPayload.hidePassword=Boolean.parseBoolean(param.substring(2));
            }
        }
        return wifiPayload;
    }
}
