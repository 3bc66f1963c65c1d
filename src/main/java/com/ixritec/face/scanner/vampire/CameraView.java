/*
 * Runs one Android camera inside this view and turns its NV21 preview frames into bitmaps. open()
 * or a resume opens the camera chosen by cameraId, attaches the preview to this view's surface,
 * starts the preview and, if wanted, face detection. Every frame is kept. When faces are reported,
 * the first face's box is cut from that frame for OnFaceDetect, and shot() converts the whole
 * frame for OnShot. The opened, cameraId and faceDetection settings outlive release(), so a later
 * resume rebuilds the same state.
 */
package com.ixritec.face.scanner.vampire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of the selected camera, reports the faces it detects and takes the photo
 * from the preview frames.
 */
public class CameraView extends SurfaceView
        implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.FaceDetectionListener {

    /**
     * OnShot receives the whole last frame. OnFaceDetect receives the first face's crop, or null
     * when there is no face, no frame or no camera.
     */
    public interface CameraViewCallback {
        void OnShot(Bitmap img);
        void OnFaceDetect(Bitmap img);
    }

    private CameraViewCallback callback;
    private Camera camera;
    /**
     * Index for Camera.open and Camera.getCameraInfo; a new choice takes effect only at the next
     * open.
     */
    private int cameraId = 0;
    // open() was called: a resume opens the camera again.
    private boolean opened = false;
    /**
     * Kept so that resumeCamera starts detection again on a newly opened camera.
     */
    private boolean faceDetection = false;
    /**
     * Read at each open; crop's plane layout and the face mapping both depend on it.
     */
    private Camera.Size size;
    // The last preview frame, in the preview's default NV21 format.
    private byte[] frame;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCallback(CameraViewCallback callback) {
        this.callback = callback;
    }

    public int getCameraNums() {
        return Camera.getNumberOfCameras();
    }

    public void setFrontCamera() {
        select(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Picks the first camera that faces the other way. An open camera is reopened at once;
     * otherwise the choice waits for the next open.
     */
    public void toggleCamera() {
        select(info().facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
        if (camera != null) {
            open();
        }
    }

    /**
     * release() comes first, so an open camera is closed before another is opened.
     */
    public void open() {
        opened = true;
        release();
        resumeCamera();
    }

    public void onResume() {
        resumeCamera();
    }

    public void onPause() {
        release();
    }

    // Opens the camera again if it was open; just after a resume it may still be held elsewhere,
    // so StartActivity tries again 500 ms later.
    public void resumeCamera() {
        // The second check keeps a repeated resume from opening the camera twice.
        if (!opened || camera != null) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            return;
        }
        Camera.CameraInfo info = info();
        // The front image is mirrored, so its angle counts the other way: 270 gives 90, and 0
        // gives (360 - 0) % 360 = 0 rather than 360.
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - info.orientation) % 360 : info.orientation);
        size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        camera.setFaceDetectionListener(this);
        // Attaches the preview now, since an existing surface will not call surfaceCreated again.
        surfaceCreated(getHolder());
        camera.startPreview();
        // Face detection can only start on a running preview, hence it follows startPreview.
        startFaceDetection(faceDetection);
    }

    public void startFaceDetection(boolean start) {
        faceDetection = start;
        if (camera != null) {
            if (start) {
                camera.startFaceDetection();
            } else {
                camera.stopFaceDetection();
            }
        }
    }

    // The photo is the last preview frame, turned upright.
    public void shot() {
        callback.OnShot(crop(new Rect(0, 0, size.width, size.height)));
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        frame = data;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        Rect face = null;
        if (faces.length > 0 && frame != null) {
            // Face bounds run from -1000 to 1000 across the frame.
            Rect r = faces[0].rect;
            // Maps each edge by (e + 1000) * side / 2000: on a 640x480 preview, -500,-500,500,500
            // becomes 160,120,480,360, a 320x240 crop.
            face = new Rect((r.left + 1000) * size.width / 2000, (r.top + 1000) * size.height / 2000,
                    (r.right + 1000) * size.width / 2000, (r.bottom + 1000) * size.height / 2000);
            // intersect clips the box to the frame and returns false if they do not overlap; the
            // face then counts as unseen.
            if (!face.intersect(0, 0, size.width, size.height)) {
                face = null;
            }
        }
        callback.OnFaceDetect(face == null ? null : crop(face));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                // The preview runs on, unseen.
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void select(int facing) {
        // When no camera has the wanted facing, cameraId stays unchanged.
        for (int i = 0; i < getCameraNums(); i++) {
            if (info(i).facing == facing) {
                cameraId = i;
                return;
            }
        }
    }

    private Camera.CameraInfo info() {
        return info(cameraId);
    }

    private Camera.CameraInfo info(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return info;
    }

    private void release() {
        if (camera != null) {
            // Clearing the callback first stops frames arriving for a released camera. Dropping
            // frame keeps stale images out of later face crops.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            frame = null;
            // Without a camera no face is seen.
            callback.OnFaceDetect(null);
        }
    }

    // Converts the part r of the NV21 frame to an upright bitmap.
    private Bitmap crop(Rect r) {
        int[] pixels = new int[r.width() * r.height()];
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int lum = frame[y * size.width + x] & 0xff;
                // NV21 holds width*height luma bytes, then one V,U pair per 2x2 block. For pixel
                // (5,3) of 640x480: luma 1925, V 307200 + 640 + 4 = 307844, U 307845.
                int vu = size.width * size.height + (y / 2) * size.width + (x & ~1);
                int v = (frame[vu] & 0xff) - 128;
                int u = (frame[vu + 1] & 0xff) - 128;
                pixels[(y - r.top) * r.width() + x - r.left] = Color.rgb(
                        clamp(lum + 1.402 * v), clamp(lum - 0.344 * u - 0.714 * v), clamp(lum + 1.772 * u));
            }
        }
        Matrix upright = new Matrix();
        // Rotating by the sensor orientation swaps the sides at 90, so a 320x240 crop comes out
        // 240x320.
        upright.postRotate(info().orientation);
        return Bitmap.createBitmap(Bitmap.createBitmap(pixels, r.width(), r.height(), Bitmap.Config.ARGB_8888),
                0, 0, r.width(), r.height(), upright, true);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
