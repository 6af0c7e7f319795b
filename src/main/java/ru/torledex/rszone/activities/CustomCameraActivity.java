/*
 * Camera screen started for a result by SelectImageDialogFragment ("take photo"). It shows the
 * preview of the back camera in a SurfaceView; the shutter button takes one photo, which is written
 * as a JPEG file, and the activity returns RESULT_OK with the file's Uri as the intent's data.
 * Back returns RESULT_CANCELED. When SelectImageDialogFragment.isAnketa is set (a questionnaire or
 * act that the server recognises), the photo is taken at the largest picture size and JPEG quality
 * 100.
 */
package ru.torledex.rszone.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import ru.torledex.rszone.Helper;
import ru.torledex.rszone.R;
import ru.torledex.rszone.components.SelectImageDialogFragment;

/**
 * The preview starts only once both the camera is open and the surface exists. These are two
 * independent events that can happen in either order; mCamera and mSurfaceReady record them, and
 * whichever event comes second calls startPreview.
 */
public class CustomCameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Matched in onRequestPermissionsResult to tell this screen's camera request apart from any
     * other.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1;

    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * True only between surfaceCreated and surfaceDestroyed. openCamera starts the preview only
     * while it is true.
     */
    private boolean mSurfaceReady = false;
    /**
     * Set when a capture starts. It stops repeated shutter taps and stops surfaceChanged from
     * restarting the preview while a capture is in progress. It is cleared on release, on a failed
     * capture and on a save error.
     */
    private boolean mTakingPicture = false;
    private Button mShutter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait. This is why the camera's mounting angle alone is enough to
        // make the preview upright in openCamera.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.custom_camera_activity);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.custom_camera_surface);
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(this);

        mShutter = (Button) findViewById(R.id.custom_camera_shutter);
        mShutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        // Без разрешения камера не откроется; ответ приходит в onRequestPermissionsResult
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // While the request is pending, onResume finds no permission and skips openCamera.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, which the system gives when the request is interrupted, is
        // treated as a denial.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, R.string.custom_camera_error, Toast.LENGTH_SHORT).show();
            finish();
        }
        // When granted, onResume runs after this and opens the camera.
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // Releases the camera before calling super.onPause so the device is free while this screen
        // is paused. onResume opens it again.
        releaseCamera();
        super.onPause();
    }

    /**
     * Opens the back camera, turns the preview and the saved JPEG to portrait, and chooses the
     * picture size and quality. A camera that cannot be opened closes the screen with a toast.
     */
    private void openCamera() {
        // onResume can run several times, so an already open camera is kept as it is.
        if (mCamera != null) return;
        try {
            // Camera.open() with no id returns the first back-facing camera, or null when the
            // device has none.
            mCamera = Camera.open();
            if (mCamera == null) throw new IOException("no back camera");

            // Falls back to 90 if the info cannot be read. Otherwise it uses the mounting angle of
            // camera 0.
            int orientation = 90;
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(0, info);
                orientation = info.orientation;
            } catch (Exception ex) {
                Helper.logException(ex);
            }
            mCamera.setDisplayOrientation(orientation);

            Camera.Parameters params = mCamera.getParameters();
            // setRotation makes the saved JPEG carry this angle, either through rotated pixels or
            // an EXIF orientation tag depending on the device. That is why savePhotoAndFinish can
            // write the bytes unchanged.
            params.setRotation(orientation);
            List<String> focusModes = params.getSupportedFocusModes();
            // Continuous picture focus is set only when the device lists it; otherwise the default
            // focus mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (SelectImageDialogFragment.isAnketa) {
                // Анкета и акт распознаются на сервере: снимаем с наибольшим разрешением и без потерь
                List<Camera.Size> sizes = params.getSupportedPictureSizes();
                if (sizes != null && sizes.size() > 0) {
                    // Picks the size by pixel area, not by width. For example, 4000x3000
                    // (12,000,000 pixels) beats 4608x2592 (11,943,936 pixels).
                    Camera.Size largest = sizes.get(0);
                    for (Camera.Size size : sizes) {
                        if (size.width * size.height > largest.width * largest.height) largest = size;
                    }
                    params.setPictureSize(largest.width, largest.height);
                }
                params.setJpegQuality(100);
            }
            // An unsupported combination makes setParameters throw. The catch below then releases
            // the camera and closes the screen.
            mCamera.setParameters(params);

            // If the surface does not exist yet, surfaceCreated starts the preview later.
            if (mSurfaceReady) startPreview();
        } catch (Exception ex) {
            Helper.logException(ex);
            // Frees a camera that was opened but failed during setup, so it is not held after
            // finish.
            releaseCamera();
            Toast.makeText(this, R.string.custom_camera_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void startPreview() {
        try {
            // Needs an existing surface. A failure is only logged, which leaves the screen open
            // with no preview.
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception ex) {
            Helper.logException(ex);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception ex) {
                Helper.logException(ex);
            }
            // mCamera is set to null so that openCamera can reopen it and takePhoto ignores taps
            // while it is closed.
            mCamera.release();
            mCamera = null;
        }
        mTakingPicture = false;
    }

    private void takePhoto() {
        // A tap while the camera is closed or a capture is still pending does nothing.
        if (mCamera == null || mTakingPicture) return;
        mTakingPicture = true;
        try {
            // Only the JPEG callback is given; the shutter and raw callbacks are null. The preview
            // stops after takePicture, which is why the save-error path restarts it.
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    savePhotoAndFinish(data);
                }
            });
        } catch (Exception ex) {
            Helper.logException(ex);
            // Clears the flag so the user can tap the shutter again after a failed capture.
            mTakingPicture = false;
        }
    }

    /**
     * Writes the camera's JPEG bytes unchanged into the app's pictures folder (no storage
     * permission needed), named by Helper.randomImageName, and returns its file Uri.
     */
    private void savePhotoAndFinish(byte[] data) {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is unavailable; the photo then goes
        // to internal storage.
        if (dir == null) dir = getFilesDir();
        if (!dir.exists()) dir.mkdirs();
        File imageFile = new File(dir, Helper.randomImageName());

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(imageFile);
            fileOutputStream.write(data);
            // The stream is closed here so that a close failure takes the error path instead of
            // returning a truncated file. It is then set to null so finally does not close it
            // twice.
            fileOutputStream.close();
            fileOutputStream = null;

            Intent intent = new Intent();
            // The result carries a file: scheme Uri pointing straight at the saved JPEG.
            intent.setData(Uri.fromFile(imageFile));
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception ex) {
            Helper.logException(ex);
            Toast.makeText(this, R.string.custom_camera_save_error, Toast.LENGTH_SHORT).show();
            mTakingPicture = false;
            // The flag is cleared and the preview restarted so that another shot can be taken
            // after a failed save.
            startPreview();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    Helper.logException(ex);
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Skipped during a capture so the preview is not restarted before the JPEG callback
        // arrives.
        if (mCamera != null && !mTakingPicture) {
            try {
                mCamera.stopPreview();
            } catch (Exception ex) {
                Helper.logException(ex);
            }
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops here; the camera stays open until onPause, and surfaceCreated
        // restarts the preview.
        mSurfaceReady = false;
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception ex) {
                Helper.logException(ex);
            }
        }
    }
}
