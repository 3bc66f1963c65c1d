/*
 * Runs the scanner's screens on top of the camera, game state and sharing objects that
 * StartActivity builds. init wires up the views, the share text, the sounds and the accelerometer,
 * and onClick then drives the flow. Pressing start turns on face detection and sets needScan.
 * OnFaceDetect lights the photo button when a face is found, and clicking it plays a shutter
 * sound, flashes the screen and calls camera.shot. OnShot shows the captured image, picks a random
 * picture and percentage for the result, and sweeps a line over the photo for four seconds before
 * switching to the Finish screen.
 */
package com.ixritec.face.scanner.vampire;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class MainActivity extends StartActivity
        implements SensorEventListener, CameraView.CameraViewCallback {

    private static String LOG_TAG = "";

    /**
     * Action buttons of the result screen, looked up by setViews.
     */
    public HImageView repeat, save, vk, insta, share;
    private HImageView butPhoto;
    public PercentRelativeLayout screenMenu, screenResult, screenAnalyze;

    /**
     * Makes sure the square sizing in onWindowFocusChanged happens only once.
     */
    private boolean inited = false;

    private FrameLayout resetView;
    private Sensor senAccelerometer;
    private SensorManager senSensorManager;

    public  static MainActivity instance;
    public  static MainActivity getInstance(){
        return  instance;
    }

    private String sharerText;
    /**
     * Scan-line animator of the running analysis; it is null before the first shot and after a
     * cancel.
     */
    private ObjectAnimator oa;

    private MediaPlayer end;
    private AlphaAnimation flashAnim;

    private MediaPlayer cameraClick;

    /**
     * True from pressing start until a shot is taken or back is pressed; it gates the photo button
     * and the tilt warning in onSensorChanged.
     */
    private boolean needScan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // camera is assigned in StartActivity.init, which super.onCreate has already run, so it is
        // not null here.
        camera.setCallback(this);
        if (camera.getCameraNums() > 1) {
            camera.setFrontCamera();
        } else {
            // With a single camera there is nothing to switch to, so the switch button is hidden.
            findViewById(R.id.useOtherCamera).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called from StartActivity.init before shareAll, gameState and camera are assigned, so these
     * setup steps must not use them.
     */
    public void init(){
        LOG_TAG = getString(R.string.log_tag) + this.getClass().getSimpleName();

        setViews();
        setTexts();
        setSizes();
        setMusic();
        setSensors();
    }

    public void onClick(View _v)
    {
        // Clicks are ignored while gameState.yesClick is false.
        if (gameState.yesClick) {
            switch (_v.getId()) {
                // No break: repeat falls through to the back handling and returns to the start
                // screen the same way.
                case R.id.repeat: {
                }

                case R.id.back:
                case R.id.back2: {
                    gameState.startAnim(GameState.GameStateAnim.Start);
                    camera.startFaceDetection(false);
                    needScan = false;
                    // Cancelling triggers onAnimationCancel, which nulls oa, so a scan that is
                    // under way does not reach the result screen.
                    if (oa != null) {
                        oa.cancel();
                    }
                    findViewById(R.id.analyzing_line).clearAnimation();
                    break;
                }
                case R.id.useOtherCamera: {
                    camera.toggleCamera();
                    break;
                }
                case R.id.photo: {
                    // A photo is taken only while scanning and after OnFaceDetect has made the
                    // button fully opaque, meaning a face is in view. needScan is cleared at once
                    // so repeated taps do not fire a second shot.
                    if (needScan == true && findViewById(R.id.photo).getAlpha() == 1) {
                        needScan = false;

                        if (cameraClick.isPlaying()) {
                            cameraClick.pause();
                        }

                        // Rewinding to 0 restarts the shutter sound even if a previous click is
                        // still playing.
                        cameraClick.seekTo(0);
                        cameraClick.start();
                        ImageView flash = (ImageView) findViewById(R.id.flash);
                        flash.setVisibility(View.VISIBLE);
                        flash.clearAnimation();
                        flash.startAnimation(flashAnim);
                        // The captured image comes back through OnShot.
                        camera.shot();
                    }
                    break;
                }
                case R.id.save: {
                    // If the permission is already held, the image is saved at once; otherwise
                    // resultRequest runs later from onRequestPermissionsResult after a grant.
                    if (requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_WRITE)) {
                        resultRequest(REQUEST_WRITE);
                    }
                    break;
                }
                case R.id.vk: {
                    shareAll.shareButtons(createShareImg(), Share.ShareType.VK, sharerText);
                    break;
                }
                case R.id.in: {
                    shareAll.shareButtons(createShareImg(), Share.ShareType.INSTA, sharerText);
                    break;
                }
                case R.id.share: {
                    shareAll.shareButtons(createShareImg(), Share.ShareType.SHARE, sharerText);
                    break;
                }
                case R.id.button1_start: {
                    // Stops the pending ad poll so an ad does not appear over the scan.
                    WazzWaitHdl.removeCallbacks(WazzWaitRun);

                    gameState.startAnim(GameState.GameStateAnim.Game);
                    needScan = true;
                    camera.startFaceDetection(true);
                    // The camera is opened only once the camera permission is held, either now or
                    // after the permission dialog.
                    if (requestPermission(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA)) {
                        resultRequest(REQUEST_CAMERA);
                    }
                    break;
                }
                case R.id.button2_more: {
                    WazzWaitHdl.removeCallbacks(WazzWaitRun);

                    try {
                        // Opens the developer page in the store app, and falls back to the web
                        // page when no activity handles the market scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://developer?id=ExampleDev")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/developer?id=ExampleDev")));
                    }
                    break;
                }
            }
        }
    }

    private void setViews()
    {
        repeat = (HImageView)findViewById(R.id.repeat);
        save = (HImageView)findViewById(R.id.save);
        vk = (HImageView)findViewById(R.id.vk);
        insta = (HImageView)findViewById(R.id.in);
        share = (HImageView)findViewById(R.id.share);

        screenMenu = (PercentRelativeLayout)findViewById(R.id.menu);
        screenResult = (PercentRelativeLayout)findViewById(R.id.share_layout);
        screenAnalyze = (PercentRelativeLayout)findViewById(R.id.analyzing_layout);

        butPhoto = ((HImageView)findViewById(R.id.photo));

        resetView = (FrameLayout)findViewById(R.id.reset);

        // The flash fades from opaque to clear in 200 ms; setFillAfter keeps it clear, and the end
        // listener hides it again.
        flashAnim = new AlphaAnimation(1f,0f);
        flashAnim.setDuration(200);
        flashAnim.setFillAfter(true);
        flashAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.flash).setVisibility(View.INVISIBLE);
            }
        });
    }

    private void setTexts()
    {
        // The share message is built once from string resources joined by single spaces, and every
        // share call passes it.
        sharerText = getString(R.string.iplay) + " " + getString(R.string.inapp) + " "
                + getString(R.string.app_name) + " " + getString(R.string.hash) + " "
                + getString(R.string.share_link);
    }

    private void setSizes()
    {
    }

    private void setMusic(){
        // Both players live as long as the activity and are released in onDestroy.
        end = MediaPlayer.create(MainActivity.this, R.raw.ok);
        cameraClick = MediaPlayer.create(MainActivity.this, R.raw.camera_click);
    }

    private void setSensors()
    {
        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // This registration is undone in onPause and made again in onResume.
        senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Captures share_inner as a bitmap with the share frame swapped in, then puts the normal frame
     * back, so only the captured image shows the share frame. The drawing cache is enabled just
     * around the capture.
     */
    private Bitmap createShareImg()
    {
        ((ImageView)findViewById(R.id.share_frame)).setImageResource(R.drawable.frame_share);

        findViewById(R.id.share_inner).setDrawingCacheEnabled(true);
        Bitmap  bitmap_sh = Bitmap.createBitmap(findViewById(R.id.share_inner).getDrawingCache());
        findViewById(R.id.share_inner).setDrawingCacheEnabled(false);

        ((ImageView)findViewById(R.id.share_frame)).setImageResource(R.drawable.frame);

        return bitmap_sh;
    }

    public void onWindowFocusChanged(boolean _hasFocus)
    {
        // Runs at the first focus gain, when layout has given the views their widths. It sets
        // share_inner and analyzing_photo to be as tall as they are wide, so a view 720 px wide
        // becomes 720 px tall.
        if (_hasFocus == true && inited == false)
        {
            inited = true;

            int h = findViewById(R.id.share_inner).getWidth();
            findViewById(R.id.share_inner).getLayoutParams().height = h;

            h = findViewById(R.id.analyzing_photo).getWidth();
            findViewById(R.id.analyzing_photo).getLayoutParams().height = h;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Outside the start screen, back acts like the back button and returns to the start
        // screen; on the start screen it leaves the activity.
        if (gameState.gameState != GameState.GameStateAnim.Start)
        {
            onClick(findViewById(R.id.back));
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sensor updates stop while the activity is not in front.
        senSensorManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        end.release();
        cameraClick.release();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;

        // The tilt warning resetView can appear only while scanning; at all other times it is
        // hidden.
        if (needScan == true) {
            if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = sensorEvent.values[0];
                float y = sensorEvent.values[1];
                float z = sensorEvent.values[2];

                // x is the acceleration along the device's horizontal axis in m/s², where gravity
                // adds up to about 9.8 when the phone is turned sideways. A reading with |x| = 6.2
                // shows the warning and 3.0 hides it.
                if (Math.abs(x) > 5) {
                    resetView.setVisibility(View.VISIBLE);
                } else {
                    resetView.setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            resetView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result reaches the superclass only when shareAll.activityResultVK returns 1.
        if (shareAll.activityResultVK(requestCode, resultCode, data) == 1) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void OnShot(Bitmap img) {
        ((ImageView)findViewById(R.id.analyzing_photo)).setImageBitmap(img);

        gameState.startAnim(GameState.GameStateAnim.Analyzing);
        findViewById(R.id.iv).setVisibility(View.INVISIBLE);


        Random rv = new Random();
        Random rp = new Random();

        // irv picks one of ten result pictures, numbered 1 to 10, and percent ranges from 0 to
        // 100. For example, nextInt(10) returning 3 selects the drawable named vampire4.
        int irv = rv.nextInt(10) + 1;
        if (irv > 10){
            irv = 10;
        }

        int percent = rp.nextInt(101);
        if (percent > 100 ){
            percent = 100;
        }

        ((ImageView)findViewById(R.id.share_img)).setImageResource(
                getResources().getIdentifier("vampire" + irv, "drawable", getPackageName())
        );
        ((TextView)findViewById(R.id.share_text)).setText(String.valueOf(percent)+"%");

        // Face detection stops so OnFaceDetect no longer changes the photo button during analysis.
        camera.startFaceDetection(false);

        // The line slides from the photo's top y to its bottom over 4000 ms at constant speed.
        // With the photo at y = 100 and 600 px tall, it moves from 100 to 700.
        oa = ObjectAnimator
                .ofFloat(findViewById(R.id.analyzing_line), "y",
                        findViewById(R.id.analyzing_photo).getY(),
                        findViewById(R.id.analyzing_photo).getY() + findViewById(R.id.analyzing_photo).getHeight());
        oa.setDuration(4000);
        oa.setInterpolator(new LinearInterpolator());
        oa.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // oa is cleared on cancel, so a cancelled scan doesn't show the result
                if (oa != null) {
                    gameState.startAnim(GameState.GameStateAnim.Finish);


                    // The finish sound is rewound so it plays from the start on every completed
                    // scan.
                    if (end.isPlaying()) {
                        end.pause();
                    }

                    end.seekTo(0);
                    end.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                oa = null;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        oa.start();
    }

    @Override
    public void OnFaceDetect(Bitmap img) {
        // A non-null image means a face was found: the preview is shown and the photo button
        // becomes fully opaque, which onClick requires before shooting. A null image dims the
        // button to half.
        if (img != null) {
            butPhoto.setAlpha(1f);
            findViewById(R.id.iv).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.iv)).setImageBitmap(img);
        }
        else {
            butPhoto.setAlpha(0.5f);
            findViewById(R.id.iv).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimEnd(GameState.GameStateAnim screen)
    {
        // None of the screens needs any work when its animation ends.
        switch (screen)
        {
            case Start:
            {
                break;
            }
            case Game: {
                break;
            }
            case Finish: {
                break;
            }
        }
    }

    /**
     * Runs the action behind a permission request code. It is called directly after
     * requestPermission returns true, or from onRequestPermissionsResult after a grant; codes with
     * no case here do nothing.
     */
    public void resultRequest(int code){
        switch (code){
            case REQUEST_CAMERA: {
                camera.open();
                break;
            }
            case REQUEST_WRITE: {
                shareAll.shareButtons(createShareImg(), Share.ShareType.SAVE, sharerText);
                break;
            }
        }


    }
}
