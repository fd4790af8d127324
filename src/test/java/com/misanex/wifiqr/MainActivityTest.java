/*
 * Drives the form in MainActivity's drawer header under Robolectric. It covers the validation
 * toasts from the create button and the QR bitmap it renders, the load button's permission request
 * and saved-network picker, and the rate button's store links. setUp builds a fresh resumed
 * activity for each test and keeps the navigation header, where every form view lives. The helpers
 * idle the main looper, register handlers for URI schemes, and wait for the rendered QR bitmap and
 * decode it back to text.
 */
package com.misanex.wifiqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The drawer form: build a WiFi QR code, fill the form from a saved network, rate the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private View header;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the drawer header and its views are already
        // inflated.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Form views are looked up in this header view rather than the activity root.
        header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    @Test
    public void createBuildsQrCodeOfTheFormAndRefusesBadInput() throws Exception {
        EditText ssid = header.findViewById(R.id.edt_wifi_ssid);
        EditText password = header.findViewById(R.id.edt_wifi_password);
        Spinner security = header.findViewById(R.id.spinner_security);
        View create = header.findViewById(R.id.btn_create);

        // An empty SSID is refused first, before any password rule.
        create.performClick();
        assertEquals(activity.getString(R.string.wifi_name_empty), ShadowToast.getTextOfLatestToast());
        ssid.setText("Home");
        password.setText("1234");
        create.performClick();
        // At the default position 0 (WPA) a 4-character password fails the 8-character minimum.
        assertEquals("Password length must be >= 8", ShadowToast.getTextOfLatestToast());
        // Position 2 (WEP) lowers the minimum to 5, which "1234" still fails.
        select(security, 2);
        create.performClick();
        assertEquals("Password length must be >= 5", ShadowToast.getTextOfLatestToast());
        // The hint is set by the selection listener, which runs only after select idles the
        // looper.
        select(security, 1);
        assertEquals(activity.getString(R.string.eap_support), ((TextView) header.findViewById(R.id.txt_spinner_hint)).getText().toString());
        create.performClick();
        // EAP is refused whatever the password is.
        assertEquals("Currently EAP 802.1x not supported!", ShadowToast.getTextOfLatestToast());

        select(security, 0);
        // Nine characters pass WPA's minimum of 8, and the hidden switch adds H:true to the
        // payload.
        password.setText("secret123");
        ((SwitchCompat) header.findViewById(R.id.switch_hidden)).setChecked(true);
        create.performClick();
        View progress = header.findViewById(R.id.progress_create);
        while (progress.getVisibility() != View.VISIBLE) idle();
        create.performClick();
        // A click during a build is refused with a toast instead of starting a second one.
        assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
        // The payload keeps the field order S, H, T, P, R, with the security written in lowercase.
        assertEquals("WIFI:S:Home;H:true;T:wpa;P:secret123;R:false", awaitQrCode(null));

        // Kept so that awaitQrCode waits for the new drawable instead of returning this one.
        Drawable first = ((ImageView) header.findViewById(R.id.image_view)).getDrawable();
        // A non-ASCII SSID switches to the encoded form with E:true, and position 3 gives T:none.
        ssid.setText("Home \u2615");
        select(security, 3);
        create.performClick();
        assertEquals("WIFI:S:534739745a5344696d4a553d0a;E:true;H:true;T:none;P:secret123;R:false", awaitQrCode(first));

        Drawable second = ((ImageView) header.findViewById(R.id.image_view)).getDrawable();
        // An ASCII SSID goes back to the plain form without E.
        ssid.setText("Ho;me");
        password.setText("a\"b:c,d\\");
        create.performClick();
        // Semicolons, quotes, colons, commas and backslashes are escaped with a backslash in both
        // fields: Ho;me becomes Ho\;me and a"b:c,d\ becomes a\"b\:c\,d\\.
        assertEquals("WIFI:S:Ho\\;me;H:true;T:none;P:a\\\"b\\:c\\,d\\\\;R:false", awaitQrCode(second));
    }

    @Test
    public void loadFillsFormFromSavedNetwork() {
        View load = header.findViewById(R.id.btn_load);
        load.performClick();
        // Without the permissions only the request with code 44 is made and no dialog opens.
        assertEquals(44, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE};
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not deliver the permission result, so the grant is recorded in the
        // shadow and the callback is called by hand.
        shadowOf(app).grantPermissions(permissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(44, permissions, new int[]{granted, granted});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no saved networks the dialog shows this message, ending in a newline, instead of a
        // list.
        assertEquals("No saved networks found!\n", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        String[] ssids = {"Home", "Office", "Cafe", "Open"};
        // Cafe has NONE key management plus a WEP key, so WEP is told apart from open only by
        // wepKeys.
        int[] keys = {WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.KeyMgmt.WPA_EAP, WifiConfiguration.KeyMgmt.NONE, WifiConfiguration.KeyMgmt.NONE};
        for (int i = 0; i < ssids.length; i++) {
            WifiConfiguration config = new WifiConfiguration();
            // Saved SSIDs are stored in quotes, and the form check below expects them without
            // quotes.
            config.SSID = "\"" + ssids[i] + "\"";
            config.allowedKeyManagement.set(keys[i]);
            config.wepKeys[0] = i == 2 ? "\"12345\"" : null;
            config.hiddenSSID = i == 1;
            wifi.addNetwork(config);
        }
        Spinner security = header.findViewById(R.id.spinner_security);
        // Each saved network's security picks its spinner position: WPA 0, EAP 1, WEP 2, none 3.
        for (int i = 0; i < ssids.length; i++) {
            load.performClick();
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // The list keeps the order in which the networks were added, so item i is the i-th
            // network.
            assertEquals(ssids[i], list.getAdapter().getItem(i));
            // performItemClick needs a row view, so the adapter builds the view for position i.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            assertEquals(ssids[i], ((EditText) header.findViewById(R.id.edt_wifi_ssid)).getText().toString());
            // Only Office (i == 1) is saved as hidden, so only its load turns the switch on.
            assertEquals(i == 1, ((SwitchCompat) header.findViewById(R.id.switch_hidden)).isChecked());
            assertEquals(i, security.getSelectedItemPosition());
        }

        // With WiFi off the click stops at a toast, before any permission request or dialog.
        wifi.setWifiEnabled(false);
        load.performClick();
        assertEquals("WiFi not enabled!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensStorePageOrSaysNoneFound() {
        Application app = RuntimeEnvironment.getApplication();
        // With checking on, an intent that no activity resolves fails, and the app reports it with
        // a toast.
        shadowOf(app).checkActivities(true);
        View rate = header.findViewById(R.id.btn_rate_me);
        rate.performClick();
        assertEquals("Application not found!", ShadowToast.getTextOfLatestToast());

        // With only an http handler, the web store link is opened.
        handle("http");
        rate.performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.misanex.wifiqr", shadowOf(activity).getNextStartedActivity().getDataString());
        // With both handlers present the market: URI is used, so that link is tried before the web
        // one.
        handle("market");
        rate.performClick();
        assertEquals("market://details?id=com.misanex.wifiqr", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers an activity with a VIEW filter for the scheme, so that intents with that scheme
     * resolve.
     */
    private static void handle(String scheme) {
        ComponentName store = new ComponentName("store." + scheme, "Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(store);
        packageManager.addIntentFilterForActivity(store, filter);
    }

    private static void select(Spinner spinner, int position) {
        // select idles afterwards because the selection listener runs in a later looper pass.
        spinner.setSelection(position);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a QR bitmap other than previous in image_view and decodes it. */
    private String awaitQrCode(Drawable previous) throws Exception {
        ImageView image = header.findViewById(R.id.image_view);
        // The wait uses real time, up to 10 s. It polls every 20 ms and idles each time, so that
        // the posted result can reach the ImageView.
        long end = System.currentTimeMillis() + 10000;
        while ((image.getDrawable() == null || image.getDrawable() == previous) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        // Fails if the time ran out while the old drawable was still shown.
        assertNotSame(previous, image.getDrawable());
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertTrue(bitmap.getWidth() == 500 && bitmap.getHeight() == 500);
        int[] pixels = new int[500 * 500];
        bitmap.getPixels(pixels, 0, 500, 0, 0, 500, 500);
        // The bitmap is decoded back to text, so the test checks the payload rather than the
        // pixels.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(500, 500, pixels)))).getText();
    }
}
