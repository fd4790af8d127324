/*
 * Feeds made-up NV21 frames to MainFragment's preview callback through Robolectric's ShadowCamera
 * and checks when ResultActivity is started. The fragment's private camera is reached by
 * reflection. frame draws the luminance plane from a ZXing QRCodeWriter matrix, or leaves it
 * blank. The drawer is opened and closed on MainActivity's DrawerLayout, so the fragment learns
 * the state only through the activity's broadcast.
 */
package com.misanex.wifiqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.wifi.qr.MainFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

/** Scanning: MainFragment decodes camera preview frames in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    /**
     * The size of each made-up frame; the writer draws the code at this same size.
     */
    private static final int WIDTH = 640, HEIGHT = 480;

    @Test
    public void frameWithQrCodeOpensResultUnlessDrawerIsOpen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        // The camera field is private, so reflection is used to get the instance the fragment
        // opened.
        Field cameraField = MainFragment.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        ShadowCamera camera = shadowOf((Camera) cameraField.get(fragment));
        ShadowActivity shadow = shadowOf(main);
        String text = "WIFI:S:Home;H:false;T:wpa;P:secret123;R:false";

        // A blank frame decodes to nothing, so no activity is started.
        camera.invokePreviewCallback(frame(null));
        assertNull(shadow.getNextStartedActivity());

        DrawerLayout drawer = main.findViewById(R.id.main_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        // Idling delivers the drawer broadcast to the fragment's receiver before the next frame is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        // A valid code is ignored while the drawer is open.
        camera.invokePreviewCallback(frame(text));
        assertNull(shadow.getNextStartedActivity());

        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        camera.invokePreviewCallback(frame(text));
        Intent result = shadow.getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(text, result.getStringExtra(Intent.EXTRA_TEXT));

        // Pausing runs onPause, which releases the camera.
        controller.pause();
        assertTrue(camera.isReleased());
    }

    /** An NV21 preview frame: the QR code of text in the luminance plane, or a blank one. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes:
        // 640*480*3/2 = 460800.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, WIDTH, HEIGHT);
        for (int i = 0; i < nv21.length; i++) {
            // Index i maps to column i % WIDTH and row i / WIDTH, and bytes past the luminance
            // plane are never dark.
            boolean dark = i < WIDTH * HEIGHT && code != null && code.get(i % WIDTH, i / WIDTH);
            // Dark modules are 0 and light luminance is 255. Chroma is 128, the midpoint of the
            // byte range.
            nv21[i] = (byte) (dark ? 0 : i < WIDTH * HEIGHT ? 255 : 128);
        }
        return nv21;
    }
}
