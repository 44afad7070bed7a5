/*
 * Runs BarcodeCaptureActivity under Robolectric and covers three flows. In the first, a camera
 * frame carrying a barcode ends the scan with its raw value. In the second, camera permission is
 * requested with code 8 and then granted or denied. In the third, a held image is shown alongside
 * the Play services error dialog, and the close button is pressed. Outcomes are read from the
 * ScanResultHolder and ScanStatusTracker singletons and from the activity's private fields through
 * ReflectionHelpers. In the frame test, surfaceCreated is fired by hand to start the preview. A
 * relay processor is then put between the camera source's detector and the original processor.
 */
package com.evnerel.connect.qr.QRScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.ralvonex.retail.ballyrewards.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import scan.ScanStatusTracker;
import scanstate.ScanStatus;

// The screen needs nothing of the app's own Application.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarcodeCaptureActivityTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    @Test
    public void cameraFrameWithBarcodeEndsScanAndClosesScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing back
        // setup() runs create, start and resume, so the scan status is already scanning when it
        // returns.
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        assertEquals(ScanStatus.scanning, ScanStatusTracker.getInstance().getStatus());

        // The window creates the preview surface: the camera preview starts.
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        // The fake holder keeps the callbacks the activity registered, and no window calls them
        // here.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks while surfaceCreated
        // runs cannot break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The private CameraSource is reached by reflection, and the android.hardware.Camera it
        // opened is reached the same way.
        CameraSource source = ReflectionHelpers.getField(activity, "barcodeScanner");
        Camera camera = ReflectionHelpers.getField(source, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        // The detector's native part cannot run here: it finds nothing in the frame. Stand in for
        // it between the detector and its processor, adding the barcode the frame shows.
        Detector<Barcode> detector = ReflectionHelpers.getField(source, "detector");
        // Captures the activity's original processor before it is replaced, so detections can
        // still reach it.
        Detector.Processor<Barcode> processor = processorOf(detector);
        // A one-element array, because the anonymous class can only capture effectively final
        // locals but has to record the metadata.
        Frame.Metadata[] seen = new Frame.Metadata[1];
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                seen[0] = detections.getFrameMetadata();
                Barcode barcode = new Barcode();
                barcode.rawValue = "QR-4711";
                android.util.SparseArray<Barcode> items = new android.util.SparseArray<>();
                // The SparseArray is keyed by the raw value's hash code. Any int key works for a
                // single barcode.
                items.append(barcode.rawValue.hashCode(), barcode);
                // Passes the metadata of the real frame along with the made-up barcode, and true
                // for the detector being operational.
                processor.receiveDetections(new Detector.Detections<>(items, seen[0], true));
            }
        });
        // The frame buffer is sized for YUV 4:2:0 at 1.5 bytes per pixel. A 640x480 preview, for
        // example, needs 640*480*3/2 = 460800 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);

        // Matching sizes show the preview callback wrapped the frame with the camera's preview
        // dimensions before detection.
        assertEquals(size.width, seen[0].getWidth());
        assertEquals(size.height, seen[0].getHeight());
        assertEquals("QR-4711", ScanResultHolder.getInstance().getResult());
        assertFalse(ScanResultHolder.getInstance().isCancelled());
        assertEquals(ScanStatus.scanned, ScanStatusTracker.getInstance().getStatus());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraPermissionIsAskedForAndDenialCancelsScan() {
        BarcodeCaptureActivity granted = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        // Permission is not granted in this test, so setup asks for it with code 8 and leaves
        // barcodeScanner unset.
        assertEquals(8, shadowOf(granted).getLastRequestedPermission().requestCode);
        assertNull(ReflectionHelpers.getField(granted, "barcodeScanner"));
        // The result is delivered by hand. Once granted, the scanner is created and the screen
        // stays open.
        granted.onRequestPermissionsResult(8, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(ReflectionHelpers.getField(granted, "barcodeScanner"));
        assertFalse(granted.isFinishing());

        BarcodeCaptureActivity denied = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        // A stale result is set first, so the null check below shows that denial clears it.
        ScanResultHolder.getInstance().setResult("stale");
        denied.onRequestPermissionsResult(8, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ScanResultHolder.getInstance().isCancelled());
        assertNull(ScanResultHolder.getInstance().getResult());
        assertTrue(denied.isFinishing());
    }

    @Test
    public void showsHeldImageAndPlayServicesErrorAndCloseButtonCancelsScan() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG is encoded and handed to ScanResultHolder before the activity starts, so the
        // screen finds it when it is created.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ScanResultHolder.getInstance().setImageStream(new ByteArrayInputStream(png.toByteArray()));
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();

        assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
        // Play services are missing here (answer 9): the error dialog is shown.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The stale result again makes the cancel visible once the close button is clicked.
        ScanResultHolder.getInstance().setResult("stale");
        activity.findViewById(R.id.close_activity).performClick();
        assertTrue(ScanResultHolder.getInstance().isCancelled());
        assertTrue(activity.isFinishing());
    }

    /**
     * Finds the processor by its field type in Detector's declared fields rather than by name, and
     * fails the test if no such field exists.
     */
    @SuppressWarnings("unchecked")
    private static Detector.Processor<Barcode> processorOf(Detector<Barcode> detector) throws Exception {
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                return (Detector.Processor<Barcode>) field.get(detector);
            }
        }
        throw new AssertionError("no processor field");
    }
}
