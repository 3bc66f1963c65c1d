/*
 * Drives MainActivity under Robolectric along each user path: launch, scanning, face feedback,
 * camera switching, photo to result, leaving and returning, back handling, tilt, saving, sharing,
 * More and activity results. The helpers build on each other. scan() adds two fake cameras and
 * grants CAMERA before launching and pressing start. face() feeds a frame and a detection.
 * analyse() takes a photo starting from the menu. result() waits past the analysis. Time moves
 * only through idle, and click waits a second so that GameState's 300 ms fades finish.
 */
package com.ixritec.face.scanner.vampire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Animations then run as the clock goes, not all at once.
        ShadowChoreographer.setPaused(true);
        // Every media source gets a 10-second duration and no preparation delay, so players can
        // prepare and play without real sound files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    // The README's start command: the menu as a person sees it, saved as target/menu.png.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launchShowsMenuAndAd() throws Exception {
        launch();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        // The camera switch button stays hidden while the menu shows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.useOtherCamera).getVisibility());
        // Launch must have written wazzad_showtime into the SFun preferences, the store that
        // SFun.setVar uses.
        assertNotNull(activity.getSharedPreferences("SFun", Context.MODE_PRIVATE)
                .getString("wazzad_showtime", null));

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels at the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/menu.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void startWithCameraGrantedScansWithFrontCamera() {
        Camera camera = scan();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(GameState.GameStateAnim.Game, activity.gameState.gameState);
        // Id 1 is the front camera set up in scan(), so the activity chose the front camera before
        // opening it.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void startWithCameraDeniedOpensNoCamera() {
        launch();
        click(R.id.button1_start);
        // Plays the answer the permission dialog would give; a denial must leave the camera
        // unopened.
        activity.onRequestPermissionsResult(activity.REQUEST_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        assertNull(camera());
    }

    @Test
    public void faceFeedbackFollowsTheFace() {
        Camera camera = scan();
        face(camera, true);
        // Full alpha and a shown crop mean a face is in view; half alpha and a hidden crop mean
        // none is.
        assertEquals(1f, activity.findViewById(R.id.photo).getAlpha(), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.iv)).getDrawable());
        face(camera, false);
        assertEquals(0.5f, activity.findViewById(R.id.photo).getAlpha(), 0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv).getVisibility());
    }

    @Test
    public void switchCameraTogglesFrontAndBack() {
        scan();
        // Each switch reopens the camera: front 1 to back 0, then back to 1, and the reopened
        // camera previews.
        click(R.id.useOtherCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        click(R.id.useOtherCamera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void photoWithFaceAnalysesThenShowsResult() {
        result();
        assertNotNull(((ImageView) activity.findViewById(R.id.analyzing_photo)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.share_img)).getDrawable());
        assertTrue(((TextView) activity.findViewById(R.id.share_text)).getText().toString().matches("\\d+%"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_layout).getVisibility());
        // end is the activity's player field; it must be playing once the result shows.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "end")).isPlaying());
    }

    @Test
    public void photoWithoutFaceDoesNothing() {
        face(scan(), false);
        click(R.id.photo);
        // Five seconds is longer than the 4 s analysis, so any delayed switch would already have
        // happened.
        idle(5000);
        assertEquals(GameState.GameStateAnim.Game, activity.gameState.gameState);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.flash).getVisibility());
    }

    @Test
    public void leavingReleasesCameraAndComingBackPreviews() {
        Camera first = scan();
        controller.pause().stop();
        assertTrue(shadowOf(first).isReleased());
        // Leaving again within half a second of coming back keeps the camera released.
        controller.restart().resume().pause();
        idle(1000);
        assertNull(camera());
        controller.resume();
        // After this resume the camera is open again and previewing.
        idle(1000);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void backReturnsToMenuFromEveryScreen() {
        scan();
        click(R.id.back);
        assertEquals(GameState.GameStateAnim.Start, activity.gameState.gameState);

        // analyse() starts from the menu, which the back click has just reached.
        analyse();
        click(R.id.back2);
        idle(5000);
        // The analysis was cancelled: no result follows.
        assertEquals(GameState.GameStateAnim.Start, activity.gameState.gameState);

        analyse();
        activity.onBackPressed();
        idle(5000);
        assertEquals(GameState.GameStateAnim.Start, activity.gameState.gameState);

        analyse();
        idle(5000);
        // repeat leaves the result for the menu.
        click(R.id.repeat);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());

        activity.onBackPressed();
        // Back on the menu finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clickDuringSwitchIsIgnored() {
        launch();
        // There is no idle between the clicks, so back arrives mid-switch and is ignored; the
        // state ends as Game.
        activity.findViewById(R.id.button1_start).performClick();
        activity.findViewById(R.id.back).performClick();
        idle(1000);
        assertEquals(GameState.GameStateAnim.Game, activity.gameState.gameState);
    }

    @Test
    public void tiltWarningOnlyWhileScanning() {
        scan();
        // A sideways acceleration of 6 either way shows the reset warning, and 4 hides it.
        assertEquals(View.VISIBLE, tilt(6));
        assertEquals(View.VISIBLE, tilt(-6));
        assertEquals(View.INVISIBLE, tilt(4));
        click(R.id.back);
        // On the menu the warning stays hidden whatever the tilt.
        assertEquals(View.INVISIBLE, tilt(6));
    }

    @Test
    public void saveStoresPictureOnlyWithPermission() {
        result();
        click(R.id.save);
        activity.onRequestPermissionsResult(activity.REQUEST_WRITE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        // A denied write request inserts nothing into MediaStore.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());

        // With the permission already held, save stores the picture directly: one insert.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.save);
        assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void shareSendsPictureAndTextToTheApp() throws Exception {
        result();
        click(R.id.vk);
        // VK and Instagram get the send intent aimed at their package.
        assertEquals("com.vkontakte.android", sent(shadowOf(activity).getNextStartedActivity()).getPackage());
        click(R.id.in);
        assertEquals("com.instagram.android", sent(shadowOf(activity).getNextStartedActivity()).getPackage());
        click(R.id.share);
        chosen();

        // Without VK and Instagram the user picks an app.
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes intents with no handler throw ActivityNotFoundException.
        // Only a chooser handler exists here, so VK and Instagram fail and Share falls back to the
        // chooser.
        handles(new IntentFilter(Intent.ACTION_CHOOSER));
        click(R.id.vk);
        chosen();
        click(R.id.in);
        chosen();
    }

    @Test
    public void moreOpensStorePageElseWebPage() throws Exception {
        launch();
        click(R.id.button2_more);
        // Without checkActivities the market URI starts as it is.
        assertEquals("market://developer?id=ExampleDev", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        // Now only http has a handler, so the market start fails and the web page opens.
        handles(web);
        click(R.id.button2_more);
        assertEquals("http://play.google.com/store/apps/developer?id=ExampleDev",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void activityResultsReachSuperUnlessShareOwnsThem() {
        final int[] reached = {0};
        // The delegate counts onActivityResult calls that reach it, and the test reads each as a
        // result passed to the superclass. Its permission hook returns false, leaving requests on
        // the normal path.
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(Activity a, String[] permissions, int requestCode) {
                return false;
            }

            @Override
            public boolean onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
                reached[0]++;
                return false;
            }
        });
        result();
        click(R.id.vk);
        // Replays a result for the request code Share used for VK; Share claims it, so the count
        // stays 0.
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_OK, null);
        assertEquals(0, reached[0]);
        // 7 is a code that Share does not own, so this result goes on.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        assertTrue(reached[0] > 0);
        // Cleared so that later tests run without the delegate.
        ActivityCompat.setPermissionCompatDelegate(null);
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible; the idle then lets
        // startup posts run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(1000);
    }

    // Steps of 100 ms, so that each animation frame comes in its time.
    private void idle(long millis) {
        // Rounds up to whole steps: idle(1000) runs ten steps, and idle(150) would run two, 200
        // ms.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    // Clicks as a finger would, then waits past the screen switch.
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(1000);
    }

    private Camera camera() {
        // Reads CameraView's camera field, which is null when no camera is open.
        return ReflectionHelpers.getField(activity.camera, "camera");
    }

    // A back camera 0 and a front camera 1, CAMERA granted, and the scanning screen.
    private Camera scan() {
        // Facing 0 is back and 1 is front, so each id matches its facing; both cameras report
        // orientation 90.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launch();
        click(R.id.button1_start);
        return camera();
    }

    // One preview frame, then the device's face detection result.
    private void face(Camera camera, boolean seen) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A full NV21 frame is width*height*3/2 bytes, 460800 for 640x480; it fills CameraView's
        // frame before the face arrives.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        Camera.Face face = new Camera.Face();
        // Covers the middle half of the -1000..1000 face space. The listener is taken from
        // Camera's mFaceListener field and called as the device would call it.
        face.rect = new Rect(-500, -500, 500, 500);
        ((Camera.FaceDetectionListener) ReflectionHelpers.getField(camera, "mFaceListener"))
                .onFaceDetection(seen ? new Camera.Face[]{face} : new Camera.Face[0], camera);
    }

    // A photo of a face: the analysing screen, with the result 4 s later.
    private void analyse() {
        // The photo needs a face seen just before it.
        click(R.id.button1_start);
        face(camera(), true);
        click(R.id.photo);
        assertEquals(GameState.GameStateAnim.Analyzing, activity.gameState.gameState);
    }

    private void result() {
        scan();
        // scan() ends on the scanning screen, but analyse() must start from the menu.
        click(R.id.back);
        analyse();
        // Covers the 4 s analysis and the switch to the result.
        idle(5000);
        assertEquals(GameState.GameStateAnim.Finish, activity.gameState.gameState);
    }

    private int tilt(float x) {
        // The values are x, y, z acceleration: gravity sits on z while x varies, like a sideways
        // tilt.
        activity.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, 0, 9.8f}).build());
        return activity.findViewById(R.id.reset).getVisibility();
    }

    private Intent sent(Intent intent) {
        // sharerText is the activity's field that holds the share text.
        assertEquals(ReflectionHelpers.getField(activity, "sharerText"), intent.getStringExtra(Intent.EXTRA_TEXT));
        // MediaStore.insertImage returns a content URI, which becomes the stream.
        assertEquals("content", ((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        return intent;
    }

    private void chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent with no package, so the user picks the app.
        assertNull(sent((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }

    private void handles(IntentFilter filter) throws Exception {
        // Implicit activity starts resolve only to filters that include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName other = new ComponentName("other.app", "other.app.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, filter);
    }
}
