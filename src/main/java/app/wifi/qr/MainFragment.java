/*
 * Runs the camera preview on a bare SurfaceView and reads a QR code from each preview frame with
 * ZXing, passing the decoded text to ResultActivity. The camera is opened in onResume and released
 * in onPause. The surface holder arrives on its own through surfaceCreated. startPreview is called
 * from whichever of the two comes second, so either order works. A receiver registered only while
 * the fragment is resumed keeps drawerOpen current for onPreviewFrame.
 */
package app.wifi.qr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.misanex.wifiqr.ResultActivity;

import java.io.IOException;

/**
 * Shows the camera preview and opens ResultActivity with the text of the first QR code found in a
 * preview frame. It does not scan while MainActivity's drawer is open.
 */
public class MainFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Non-null only between onResume and onPause; surfaceCreated checks it to know whether the
     * camera can take the surface yet.
     */
    private Camera camera;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; onResume starts the preview only when
     * it is present.
     */
    private SurfaceHolder surfaceHolder;
    private boolean drawerOpen=false;

    /** MainActivity broadcasts state 1 when the drawer opens and 0 when it closes. */
    private final BroadcastReceiver drawerReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other value, including a missing extra that falls back to 0, counts as closed.
            drawerOpen=intent.getIntExtra("state",0)==1;
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The surface is created later, so the holder callback registered here hands it over
        // through surfaceCreated.
        SurfaceView surfaceView=new SurfaceView(getContext());
        surfaceView.getHolder().addCallback(this);
        return surfaceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter=new IntentFilter("drawer_state_changed");
        // The three-argument overload with an export flag exists from API 33; older versions use
        // the two-argument form.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
            requireContext().registerReceiver(drawerReceiver,filter,Context.RECEIVER_NOT_EXPORTED);
        else
            requireContext().registerReceiver(drawerReceiver,filter);
        // Opened anew on every resume because onPause releases it.
        camera=Camera.open();
        // Only the on-screen preview is turned for portrait; the byte order of frames given to
        // onPreviewFrame is unchanged.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        // If the surface does not exist yet, surfaceCreated starts the preview instead.
        if(surfaceHolder!=null)
            startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so each pause must follow a resume.
        requireContext().unregisterReceiver(drawerReceiver);
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        // Cleared so that surfaceCreated does not start a preview on a released camera.
        camera=null;
    }

    /**
     * Needs both camera and surfaceHolder to be non-null; both callers check the other one first.
     */
    private void startPreview(){
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        }catch (IOException e){
            // A failure is only logged, and the preview stays off until the next resume or surface
            // creation.
            Log.e("MainFragment",e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceHolder=holder;
        if(camera!=null)
            startPreview();
    }

    /**
     * Size changes leave the running preview as it is.
     */
    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // The camera keeps running here; onPause stops it.
        surfaceHolder=null;
    }

    /**
     * Decodes an NV21 preview frame; frames without a QR code are passed over.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(drawerOpen)
            return;
        // The frame size is read from the camera on every frame instead of being cached.
        Camera.Size size=camera.getParameters().getPreviewSize();
        // The crop covers the whole frame. For NV21 only the first width*height luminance bytes
        // are read, e.g. 307200 bytes for 640x480.
        PlanarYUVLuminanceSource source=new PlanarYUVLuminanceSource(data,size.width,size.height,
                0,0,size.width,size.height,false);
        try {
            // decode throws a ReaderException subclass when no code is found or it cannot be read.
            // The catch below drops that frame and waits for the next one.
            String text=new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // One code opens one result: frames that arrive before onPause are not read.
            camera.setPreviewCallback(null);
            Intent intent=new Intent(getContext(),ResultActivity.class);
            // The raw decoded text is passed as is; ResultActivity does the parsing.
            intent.putExtra(Intent.EXTRA_TEXT,text);
            startActivity(intent);
        }catch (ReaderException ignored){
        }
    }
}
