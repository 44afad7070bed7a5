package com.evnerel.connect.qr.QRScanner;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import logging.Logger;

import com.ralvonex.retail.ballyrewards.R;

import scan.ScanStatusTracker;

import scanstate.ScanStatus;

/**
 * Activity that scans a barcode with the camera and passes its value on to the
 * scan result holder.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeResultProcessor.BarcodeResultListener {
    /**
     * Log tag shared by this activity's messages.
     */
    private static final String TAG = "Barcode-reader";
    /**
     * Must match the check in onRequestPermissionsResult. Results with any other code go to super.
     */
    private static final int COMPLETED_PERMISSION_REQUEST = 8;
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int RC_HANDLE_GMS = 9001;

    private CameraSourcePreview cameraPreview;
    private CameraSource barcodeScanner;
    private ScanStatusTracker scanStatusTracker;


    /**
     * The status is set to scanning before the permission check. Without permission, the camera
     * source is created only after the permission result.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_barcode_capture);
        cameraPreview = findViewById(R.id.preview);

        scanStatusTracker = ScanStatusTracker.getInstance();
        scanStatusTracker.setStatus(ScanStatus.scanning);

        // Check if user has granted camera permission.
        int rc = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED)
            createCameraSource(true, false);
        else
            requestCameraPermission();


        View btnClose = findViewById(R.id.close_activity);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without a barcode cancels the pending scan, so the waiting side gets an
                // outcome.
                ScanResultHolder.getInstance().cancel();
                finish();
            }
        });

        // A failure to read or decode the image only leaves imageView empty. Scanning still
        // proceeds.
        try {
            ImageView imageView = findViewById(R.id.imageView);
            Log.d(TAG, "---------------" + ScanResultHolder.getInstance().getImageStream().available());
            Bitmap profileImage = BitmapFactory.decodeStream(ScanResultHolder.getInstance().getImageStream());
            Logger.debug(TAG, "---------------" + profileImage.getByteCount());
            imageView.setImageBitmap(profileImage);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the camera source with a barcode detector attached to it.
     */
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results.  The factory is used by the
        // multi-processor to create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        BarcodeProcessorFactory barcodeProcessorFactory = new BarcodeProcessorFactory(this);
        // The factory gives each detected barcode its own tracker. All trackers report to this
        // activity.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<Barcode>(barcodeProcessorFactory).build());

        // When the detector is not operational, only a warning is shown. The camera source is
        // still built below.
        if (!barcodeDetector.isOperational()){
            Logger.warn(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver, registerReceiver only returns the current sticky broadcast. A
            // non-null result means the low-storage state is in effect.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Logger.warn(TAG, getString(R.string.low_storage_error));
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The requested preview size is the screen size in pixels. A disabled focus or flash
        // option is passed as null.
        barcodeScanner = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(metrics.widthPixels, metrics.heightPixels)
                .setRequestedFps(24.0f)
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing to the camera while barcodeScanner is null, for example before permission
        // is granted.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera preview.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraPreview != null) {
            cameraPreview.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != COMPLETED_PERMISSION_REQUEST) {
            Logger.debug(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as from a cancelled request, is treated as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger.debug(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            boolean autoFocus = true;
            boolean useFlash = false;
            createCameraSource(autoFocus, useFlash);
            return;
        }

        Logger.error(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // On denial, the pending scan is cancelled before closing, so the waiting side gets an
        // outcome.
        ScanResultHolder.getInstance().cancel();
        finish();
    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (barcodeScanner != null) {
            try {
                cameraPreview.start(barcodeScanner);
            } catch (IOException e) {
                Logger.error(TAG, "Unable to start camera source." + e);
                // Released and cleared after a failed start, so the next resume skips it instead
                // of retrying a broken source.
                barcodeScanner.release();
                barcodeScanner = null;
            }
        }
    }

    /**
     * Called with a detected barcode; stores its value and closes the activity.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // A null barcode is ignored. The first one with a value sets the status to scanned, stores
        // the value and closes the activity.
        if (barcode != null) {
            Logger.debug(TAG, "value: " + barcode.rawValue);
            ScanStatusTracker.getInstance().setStatus(ScanStatus.scanned);
            ScanResultHolder.getInstance().setResult(barcode.rawValue);
            finish();
        }
    }

    /**
     * Requests the camera permission if it has not been granted yet.
     */
    private void requestCameraPermission() {
        Logger.warn(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // Checked again so the system dialog is shown only while permission is still missing.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, COMPLETED_PERMISSION_REQUEST);
        }
    }
}
