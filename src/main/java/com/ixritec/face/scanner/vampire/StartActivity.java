/*
 * Sets up the full-screen window and the objects the scanner screens share: the camera view, game
 * state, sharing, settings, and an ad that is shown as soon as it has loaded. init stores this
 * activity as the MainActivity instance and runs its init before the other shared objects are
 * built; the subclass's onCreate then uses the camera, which is assigned last. It also forwards
 * camera pause and resume, screen animation ends and permission results to MainActivity.
 * requestPermission lets callers run an action at once, or after the permission dialog.
 */
package com.ixritec.face.scanner.vampire;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Calendar;

import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzTrackedActivity;

public class StartActivity extends AppCompatActivity
        implements GameState.GameStateCallback, WazzTrackedActivity {

    private static String LOG_TAG = "";
    public boolean DEBUG_MODE = false;

    public GAdv adV;
    public SFun sFun;

    private Point displaySize;

    public Share shareAll;

    public GameState gameState;
    public CameraView camera;

    public WazzAdvertising wazzAdvertising;
    // Holds the delayed resumeCamera of onResume, dropped in onPause.
    private Handler resumeHdl = new Handler();
    /**
     * Runs WazzWaitRun; its callbacks are removed in onStop and when start or more is clicked.
     */
    public Handler WazzWaitHdl = new Handler();
    // Shows the ad once it is ready, polling every 500 ms until then
    public Runnable WazzWaitRun = new Runnable() {
        @Override
        public void run() {
            if (wazzAdvertising.isAdReady()) {
                wazzAdvertising.showAd();
                Calendar c = Calendar.getInstance();
                long curTime = c.getTimeInMillis();
                // Records when the ad was shown, as milliseconds since the epoch in string form.
                sFun.setVar("wazzad_showtime", String.valueOf(curTime));
            } else {
                WazzWaitHdl.postDelayed(this, 500);
            }
        }
    };

    /**
     * Request codes passed to requestPermissions and handed back to onRequestPermissionsResult;
     * MainActivity.resultRequest acts on the camera and write codes.
     */
    public final int REQUEST_CAMERA = 1;
    public final int REQUEST_WRITE = 2;
    public final int REQUEST_READ = 3;
    public final int REQUEST_RECORD = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set, so these calls come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
    }

    private void init() {
        LOG_TAG = getString(R.string.log_tag) + this.getClass().getSimpleName();

        setSizes();

        // The cast fails unless this activity is a MainActivity. Its init runs here, before
        // shareAll, gameState and camera are assigned below.
        MainActivity.instance = (MainActivity)this;
        MainActivity.getInstance().init();

        adV = new GAdv(this);

        shareAll = new Share(this);
        sFun = new SFun(this);

        wazzAdvertising = new WazzAdvertising(this);
        wazzAdvertising.loadAd(true);
        // Starts polling at once; the first check runs when the main thread's queue reaches it.
        WazzWaitHdl.post(WazzWaitRun);

        gameState = new GameState(this);
        gameState.setCallback(this);

        // camera is assigned last, after MainActivity.init, so MainActivity.onCreate is the first
        // code that can use it.
        camera = (CameraView) findViewById(R.id.camera);
    }

    private void setSizes()
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        displaySize = new Point(displaymetrics.widthPixels, displaymetrics.heightPixels);
    }

    public Point getDisplaySize(){
        return displaySize;
    }

    protected void onStop() {
        super.onStop();

        // Stops the ad poll once the activity is no longer visible.
        WazzWaitHdl.removeCallbacks(WazzWaitRun);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (shareAll.activityResultVK(requestCode, resultCode, data) == 1) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (camera != null) {
            camera.onResume();
        }

        // resumeCamera runs 500 ms after onResume, separately from camera.onResume above, unless
        // onPause comes first.
        resumeHdl.postDelayed(new Runnable() {
            @Override
            public void run() {
                camera.resumeCamera();
            }
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Passing null removes every pending callback, including a resumeCamera that onResume
        // posted less than 500 ms ago.
        resumeHdl.removeCallbacksAndMessages(null);
        if (camera != null) {
            camera.onPause();
        }
    }

    @Override
    public void onAnimEnd(GameState.GameStateAnim screen) {
        switch (screen) {
            default: {
                // Every screen falls to default and is forwarded to the MainActivity instance.
                MainActivity.getInstance().onAnimEnd(screen);
                break;
            }
        }
    }

    @Override
    public String getActivityName() {
        return "MainActivity";
    }

    /**
     * Only permission[0] is checked. It returns true when that permission is already granted;
     * otherwise it starts the system request and returns false, and the answer arrives in
     * onRequestPermissionsResult with requestCode.
     */
    public boolean requestPermission(String[] permission, int requestCode) {
        if (ActivityCompat.checkSelfPermission(this, permission[0]) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, permission, requestCode);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
            case REQUEST_WRITE:
            case REQUEST_READ:
            case REQUEST_RECORD: {
                // An empty grantResults, as when the request is interrupted, counts as denied, and
                // only the first result is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MainActivity.getInstance().resultRequest(requestCode);
                    Toast.makeText(StartActivity.this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(StartActivity.this, R.string.permission_notgranted, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
