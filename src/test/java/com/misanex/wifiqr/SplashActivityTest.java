/*
 * Follows a launch from the launcher. The package's launch intent resolves to SplashActivity,
 * which waits for a tap before asking for CAMERA with code 90. It starts nothing when the request
 * is denied, and starts MainActivity and finishes itself once it is granted. MainActivity is then
 * built from that same intent to check its drawer header and scanning fragment. A second
 * SplashActivity, started after the grant, goes straight to MainActivity.
 */
package com.misanex.wifiqr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import app.wifi.qr.MainFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Start: the launcher opens SplashActivity, which opens MainActivity once CAMERA is granted. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherStartReachesMainScreenOnceCameraIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher entry point is SplashActivity, not MainActivity.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // Before the tap nothing is started, not even the permission request.
        assertNull(shadow.getNextStartedActivity());
        assertFalse(splash.isFinishing());

        ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(90, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadow.getNextStartedActivity(); // the system's permission dialog

        // The result is delivered by hand; a denial starts nothing.
        splash.onRequestPermissionsResult(90, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());

        // The grant is also recorded in the shadow, so later permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        splash.onRequestPermissionsResult(90, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Splash finishes itself after starting MainActivity.
        assertTrue(splash.isFinishing());

        // Built from the intent Splash started, so the test checks the screen that intent really
        // opens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertNotNull(nav.getHeaderView(0).findViewById(R.id.btn_create));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof MainFragment);

        // With CAMERA already granted, setup alone starts MainActivity without any tap.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
