/*
 * Starts ResultActivity under Robolectric with a scanned text in EXTRA_TEXT. It checks the format
 * label and result text, copying, adding networks through WifiManager, and the interstitial passed
 * on through MainActivity's static field. start builds and resumes a new ResultActivity for each
 * text. The ad checks count log lines tagged InterstitialAd, which InterstitialAd.show writes once
 * for each show.
 */
package com.misanex.wifiqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.wifi.qr.InterstitialLoadListener;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The result screen: show a scanned text, copy it, add the WiFi network, show the interstitial. */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    private static final String WPA = "WIFI:S:Home;H:false;T:wpa;P:secret123;R:false";

    @Test
    public void showsWifiPayloadOrTextAsItIs() {
        // Each field is followed by a blank line, and the labels are padded with spaces.
        assertShown(WPA, R.string.wifi, "Network  : Home\n\nSecurity : wpa\n\nPassword : secret123\n\nNetwork is hidden : false\n\n");
        // With R:true the password is masked with one asterisk per character: the 5 characters of
        // 12345 become 5 asterisks.
        assertShown("WIFI:S:Home;H:true;T:wep;P:12345;R:true", R.string.wifi, "Network  : Home\n\nSecurity : wep\n\nPassword : ***** (hidden)\n\nNetwork is hidden : true\n\n");
        // With E:true the encoded SSID is shown as the plain network name.
        assertShown("WIFI:S:534739745a5344696d4a553d0a;E:true;H:false;T:wpa;P:secret123;R:false", R.string.wifi, "Network  : Home \u2615\n\nSecurity : wpa\n\nPassword : secret123\n\nNetwork is hidden : false\n\n");
        // Text that is not a WIFI payload is shown unchanged under the unknown label.
        assertShown("https://example.com", R.string.unknown, "https://example.com");
    }

    @Test
    public void copyPutsShownTextOnClipboard() {
        ResultActivity activity = start(WPA).get();
        activity.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(((TextView) activity.findViewById(R.id.txt_result)).getText().toString(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Saved to clipboard.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectAddsNetworkWithKeyForItsSecurity() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Connecting with a text that is not a WIFI payload is refused, and no network is added.
        ResultActivity invalid = start("hello").get();
        invalid.findViewById(R.id.btn_connect).performClick();
        assertEquals("Invalid wifi configuration!", ShadowToast.getTextOfLatestToast());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        // The payloads cover wpa, wep, none and nopass, and the last one has an encoded SSID.
        String[] payloads = {WPA, "WIFI:S:Cafe;H:true;T:wep;P:12345;R:false", "WIFI:S:Open;H:false;T:none;R:false",
                "WIFI:S:534739745a5344696d4a553d0a;E:true;H:false;T:nopass;R:false"};
        for (String payload : payloads) {
            ResultActivity activity = start(payload).get();
            activity.findViewById(R.id.btn_connect).performClick();
            View progress = activity.findViewById(R.id.progress_connecting);
            // The progress view shows right after the click and is hidden after one second of
            // looper time.
            assertEquals(View.VISIBLE, progress.getVisibility());
            assertEquals("Wifi configuration added.", ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.INVISIBLE, progress.getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_connecting).getVisibility());
        }
        // getConfiguredNetworks returns the networks in the order the loop added them.
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals("\"Home\"", networks.get(0).SSID);
        assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The key is stored in quotes, as WifiConfiguration expects for an ASCII passphrase.
        assertEquals("\"secret123\"", networks.get(0).preSharedKey);
        assertEquals("\"Cafe\"", networks.get(1).SSID);
        assertEquals("\"12345\"", networks.get(1).wepKeys[0]);
        assertTrue(networks.get(1).hiddenSSID);
        assertEquals("\"Open\"", networks.get(2).SSID);
        assertTrue(networks.get(2).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The encoded SSID is stored as the plain name in quotes.
        assertEquals("\"Home \u2615\"", networks.get(3).SSID);
        assertTrue(networks.get(3).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The configuration is saved, and the last network added is also the last one enabled.
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
        assertEquals(networks.get(3).networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void showsInterstitialLoadedByMainActivity() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Kept so that the same ad can be delivered again after MainActivity is destroyed.
        InterstitialAd ad = MainActivity.interstitialAd;
        start(WPA);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly one show was logged for the ad MainActivity loaded.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

        main.pause().stop().destroy();
        // Destroying MainActivity clears the static field.
        assertNull(MainActivity.interstitialAd);
        new InterstitialLoadListener(main.get()).onAdLoaded(ad);
        // A load that arrives after destruction is dropped.
        assertNull(MainActivity.interstitialAd);
        start(WPA);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The count is still one, so the ResultActivity started without an ad showed nothing.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    private static ActivityController<ResultActivity> start(String text) {
        // The intent targets ResultActivity from the application context, with the text as
        // EXTRA_TEXT.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtra(Intent.EXTRA_TEXT, text);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup();
    }

    private static void assertShown(String text, int format, String shown) {
        ResultActivity activity = start(text).get();
        assertEquals(activity.getString(format), ((TextView) activity.findViewById(R.id.txt_result_format)).getText().toString());
        assertEquals(shown, ((TextView) activity.findViewById(R.id.txt_result)).getText().toString());
    }
}
