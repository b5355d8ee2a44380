/*
 * Runs MainActivity under Robolectric and checks what a user sees. Each test registers shadow
 * cameras, builds the activity through create, start and resume, and then drives the GL thread by
 * hand by calling the renderer's onSurfaceChanged and onDrawFrame. AsyncTasks go to a paused
 * executor, so saving happens only at runAll, and the main looper runs only when idle is called.
 * Private fields of the activity and renderer are read by reflection. Tracker hits and ad requests
 * are checked through their log lines.
 */
package com.torretec.streak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.torretec.streak.fragments.AlertDialogFragment;
import com.torretec.streak.managers.store.StoreManager;
import com.torretec.streak.renderers.StreakRenderer;
import com.torretec.streak.widgets.CameraSurfaceView;
import com.torretec.streak.widgets.ShutterButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** What a user does with the app, run through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This surface size is passed to onSurfaceChanged, so the saved PNG is expected to be 320 by
     * 240.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    /**
     * Holds every AsyncTask the activity submits until runAll, so tests can inspect state between
     * pressing Done and the file being written.
     */
    private final PausedExecutorService mExecutor = new PausedExecutorService();
    /**
     * The controller, activity and renderer are all set by start and stay null until it runs.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private StreakRenderer mRenderer;

    /** A device whose camera can't be opened. */
    @Implements(Camera.class)
    public static class BrokenCamera extends ShadowCamera {
        /**
         * Opening fails for every id, so the activity takes its camera-error path.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("camera in use");
        }
    }

    /** A device whose second camera is busy. */
    @Implements(Camera.class)
    public static class BusySecondCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Only id 1 fails. Id 0 goes to the normal shadow, so the first camera still opens.
            if (cameraId == 1) {
                throw new RuntimeException("camera in use");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    @Before
    public void setUp() {
        // This runs before every test, so each activity task lands in mExecutor.
        ShadowPausedAsyncTask.overrideExecutor(mExecutor);
    }

    /**
     * Registers cameras with ids 0 to cameras - 1, using default info, and then runs the activity
     * through setup. Every test depends on the field names read here by reflection.
     */
    private void start(int cameras) {
        // Camera info lives in static shadow state, so a second start in the same test would
        // otherwise see the first start's cameras too.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < cameras; id++) {
            ShadowCamera.addCameraInfo(id, new Camera.CameraInfo());
        }
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mRenderer = ReflectionHelpers.getField(mActivity, "mRenderer");
    }

    /** Starts the app and plays the GL thread's surface set-up. */
    private void startWithSurface() {
        start(2);
        // Robolectric runs no GL thread, so surface set-up is played here. Passing null relies on
        // the renderer not using its GL argument.
        mRenderer.onSurfaceChanged(null, WIDTH, HEIGHT);
    }

    private String state() {
        // Gives the state through toString, which these tests compare with PREVIEW, STREAK,
        // DISPLAY, RESET and ERROR.
        return ReflectionHelpers.getField(mRenderer, "mState").toString();
    }

    private Camera camera() {
        return ReflectionHelpers.getField(mActivity, "mCamera");
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private void touchShutter(int action) {
        // Sends one event at (10, 10) with down and event times of 0. The tests show that
        // ACTION_DOWN starts a streak and ACTION_UP ends it.
        view(R.id.btnCamera).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private void idle() {
        // Runs everything queued on the main looper, including results that tasks post back after
        // runAll.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Paints a streak, presses Done and lets the GL thread and the saving task run. */
    private File paintAndSave() {
        // The order matters. The first frame paints while the shutter is held. The frame after
        // Done is where the renderer acts on the request. runAll then runs the saving task, and
        // idle delivers its result on the main thread.
        touchShutter(MotionEvent.ACTION_DOWN);
        mRenderer.onDrawFrame(null);
        touchShutter(MotionEvent.ACTION_UP);
        view(R.id.btnDone).performClick();
        mRenderer.onDrawFrame(null);
        mExecutor.runAll();
        idle();
        // Returns the activity's target path even when the write failed or went to the media
        // store, so callers check exists().
        return ReflectionHelpers.getField(mActivity, "mSaveImageFile");
    }

    private Intent share() {
        view(R.id.btnShare).performClick();
        // Returns the intent that the Share button started.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    /**
     * Log tags are the simple class names of the logging classes, so "EasyTracker" and "AdView"
     * select those classes' lines.
     */
    private List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private RoboMenu menu() {
        // Builds a fresh menu on each call, so its items reflect the cameras registered at that
        // moment.
        RoboMenu menu = new RoboMenu(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        return menu;
    }

    private void selectMenuItem(int id) {
        mActivity.onOptionsItemSelected(menu().findItem(id));
    }

    @Test
    public void startShowsTheMainScreenAndCountsTheLaunch() {
        start(2);

        // Expecting 1 after one start relies on the store starting from zero in each test.
        assertEquals(1, StoreManager.getLaunchCount());
        FrameLayout container = (FrameLayout) view(R.id.container);
        assertTrue(container.getChildAt(0) instanceof CameraSurfaceView);
        assertNotNull(mRenderer);
        assertTrue(view(R.id.btnNew).isShown());
        assertFalse(view(R.id.btnDone).isEnabled());
        // Done starts disabled and dimmed to 30 percent until a streak has been painted.
        assertEquals(.3f, view(R.id.btnDone).getAlpha(), 0);
        assertTrue(view(R.id.gammaLayout).isShown());
        assertEquals(View.GONE, view(R.id.btnShare).getVisibility());
        assertEquals(View.GONE, view(R.id.adView).getVisibility());
        assertEquals(View.GONE, view(R.id.instructions).getVisibility());
        // The camera preview is turned by 90 degrees on start.
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());

        // the shutter draws its ten blades
        final int[] blades = {0};
        ShutterButton shutter = (ShutterButton) view(R.id.btnCamera);
        // Only the drawRect(RectF, Paint) overload is counted, so blades drawn through any other
        // canvas call would go unseen.
        shutter.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                blades[0]++;
            }
        });
        assertEquals(10, blades[0]);
    }

    @Test
    @Config(shadows = BrokenCamera.class)
    public void noCameraShowsADialogWhoseButtonFinishes() {
        // start(1) still registers a camera, but BrokenCamera makes opening it fail. Idling lets
        // the error dialog's fragment show.
        start(1);
        idle();

        AlertDialogFragment fragment = (AlertDialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("camera error");
        // Because the dialog can't be cancelled, back or an outside touch can't skip finishing the
        // activity.
        assertFalse(fragment.isCancelable());
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.camera_error_title), shadowOf(dialog).getTitle());
        assertEquals(mActivity.getString(R.string.camera_error_message), shadowOf(dialog).getMessage());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        assertEquals(mActivity.getString(R.string.camera_error_dismiss),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Clicking the positive button goes through the listener set on the fragment, which is
        // expected to finish the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void holdingTheShutterPaintsAStreak() {
        startWithSurface();
        assertEquals("PREVIEW", state());

        // Pressing the shutter moves the renderer from PREVIEW to STREAK and turns Done fully on.
        touchShutter(MotionEvent.ACTION_DOWN);
        assertEquals("STREAK", state());
        assertTrue(view(R.id.btnDone).isEnabled());
        assertEquals(1f, view(R.id.btnDone).getAlpha(), 0);
        // each frame writes into the other ping-pong texture
        int before = ReflectionHelpers.getField(mRenderer, "mTextureIndex");
        mRenderer.onDrawFrame(null);
        // From index 0 one frame gives 1 and the next gives 0 again. Writing (before + 1) % 2
        // covers either starting index.
        assertEquals((before + 1) % 2, (int) ReflectionHelpers.getField(mRenderer, "mTextureIndex"));
        mRenderer.onDrawFrame(null);
        assertEquals(before, (int) ReflectionHelpers.getField(mRenderer, "mTextureIndex"));

        touchShutter(MotionEvent.ACTION_UP);
        assertEquals("PREVIEW", state());
        // Releasing the shutter sends a timing hit, and the tracker logs it with its fields.
        assertTrue(logs("EasyTracker").toString().contains("timingCategory=streaking"));

        ((SeekBar) view(R.id.gammaSeekBar)).setProgress(150);
        // Progress 150 becomes a gamma of 1.5, so gamma is progress divided by 100, within 1e-6.
        assertEquals(1.5f, (float) ReflectionHelpers.getField(mRenderer, "mGamma"), 1e-6f);
    }

    @Test
    public void doneSavesOnePngAndShowsTheAdOnce() {
        // With storage mounted, the picture goes to a folder under DCIM. The removed-storage case
        // is tested separately.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startWithSurface();

        File file = paintAndSave();
        // After a save the camera stops previewing, editing controls hide, Share appears, and the
        // shutter is disabled.
        assertFalse(shadowOf(camera()).isPreviewing());
        assertEquals(View.GONE, view(R.id.btnDone).getVisibility());
        assertEquals(View.GONE, view(R.id.gammaLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnShare).getVisibility());
        assertFalse(view(R.id.btnCamera).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());

        assertTrue(file.exists());
        // The parent folder is "Camera Streak" under the public DCIM directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera Streak"), file.getParentFile());
        // The saved path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        // a PNG of the surface's size
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath());
        // Matching 320 by 240 shows that the picture is read at the surface size given to
        // onSurfaceChanged.
        assertEquals(WIDTH, saved.getWidth());
        assertEquals(HEIGHT, saved.getHeight());

        // one SAVE writes one file and leaves the picture on display
        assertEquals("DISPLAY", state());
        // The file is deleted, then another frame and all tasks run. If no new file appears, the
        // renderer queues no second save while in DISPLAY.
        assertTrue(file.delete());
        mRenderer.onDrawFrame(null);
        mExecutor.runAll();
        assertFalse(file.exists());

        // the ad is requested once per activity, shown at every Done
        view(R.id.btnNew).performClick();
        // This is a second Done in the same activity.
        paintAndSave();
        // A single AdView log line after two saves shows that the banner's ad load is requested
        // only once.
        assertEquals(1, logs("AdView").size());
        assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
    }

    @Test
    public void shareSendsTheSavedFile() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startWithSurface();
        File file = paintAndSave();

        Intent intent = share();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("image/png", intent.getType());
        assertNotNull(intent.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is the file URI of the path returned by paintAndSave.
        assertEquals(Uri.fromFile(file), intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aFailedSaveIsToldAndSharesNoPicture() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startWithSurface();
        // a file where the save folder should be
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The directories are made first so a plain file can take the save folder's place.
        dcim.mkdirs();
        // The assertion message is the DCIM path, which shows where creation failed.
        assertTrue(dcim.getPath(), new File(dcim, "Camera Streak").createNewFile());

        // With the folder blocked, no file is written, a save_error toast appears, nothing is
        // scanned, and sharing sends no stream.
        assertFalse(paintAndSave().exists());
        assertEquals(mActivity.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertNull(share().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withoutExternalStorageTheMediaStoreUrlIsKeptAndShared() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        startWithSurface();
        File file = paintAndSave();

        // The activity's file path is still set but is never written.
        assertFalse(file.exists());
        String url = MApplication.getInstance().getSaveImgUrl();
        assertTrue(url, url.startsWith("content://"));
        // Share sends the kept URL instead of a file.
        assertEquals(Uri.parse(url), share().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void newStartsOver() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startWithSurface();
        paintAndSave();

        // New returns the controls to their starting state and restarts the preview with
        // autofocus.
        view(R.id.btnNew).performClick();
        assertEquals(View.GONE, view(R.id.btnShare).getVisibility());
        assertEquals(View.GONE, view(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnDone).getVisibility());
        assertFalse(view(R.id.btnDone).isEnabled());
        assertEquals(.3f, view(R.id.btnDone).getAlpha(), 0);
        assertEquals(View.VISIBLE, view(R.id.gammaLayout).getVisibility());
        assertTrue(view(R.id.btnCamera).isEnabled());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        // RESET lasts only until the next frame, after which the renderer is back in PREVIEW.
        assertEquals("RESET", state());
        mRenderer.onDrawFrame(null);
        assertEquals("PREVIEW", state());
    }

    @Test
    public void theMenuFollowsTheNumberOfCameras() {
        start(1);
        // With one camera there is no switch item, while help is still there.
        assertNull(menu().findItem(R.id.action_switch_camera));
        assertNotNull(menu().findItem(R.id.action_help));
        // The first activity is fully torn down before a second one is built with two cameras.
        mController.pause().stop().destroy();

        start(2);
        // With two cameras, both the switch and invert items appear.
        assertNotNull(menu().findItem(R.id.action_switch_camera));
        assertNotNull(menu().findItem(R.id.action_invert));
    }

    @Test
    public void invertResetsThePictureOnlyWhenNotStreaking() {
        startWithSurface();

        // Invert flips mEffectInvert between 0 and 1. Outside a streak it also sets RESET so the
        // picture is redrawn.
        selectMenuItem(R.id.action_invert);
        assertEquals(1, (int) ReflectionHelpers.getField(mRenderer, "mEffectInvert"));
        assertEquals("RESET", state());
        // This frame consumes RESET before the streak starts.
        mRenderer.onDrawFrame(null);

        touchShutter(MotionEvent.ACTION_DOWN);
        mRenderer.onDrawFrame(null);
        // During a streak the effect still flips, but the state stays STREAK, so the streak goes
        // on.
        selectMenuItem(R.id.action_invert);
        assertEquals(0, (int) ReflectionHelpers.getField(mRenderer, "mEffectInvert"));
        assertEquals("STREAK", state());
    }

    @Test
    public void switchCameraHandsTheNextCameraToTheRenderer() {
        startWithSurface();
        Camera first = camera();

        // Switching releases the old camera, opens the next id and gives the renderer the same
        // Camera object the activity holds.
        selectMenuItem(R.id.action_switch_camera);
        assertTrue(shadowOf(first).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertSame(camera(), ReflectionHelpers.getField(mRenderer, "mCamera"));
        assertTrue(shadowOf(camera()).isPreviewing());

        // With two cameras the next id wraps from 1 back to 0.
        selectMenuItem(R.id.action_switch_camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    @Config(shadows = BusySecondCamera.class)
    public void switchingToABusyCameraKeepsTheCurrentOne() {
        startWithSurface();

        // Opening id 1 throws before it reaches the shadow, so the last opened id stays 0. The
        // activity and renderer both keep a previewing camera.
        selectMenuItem(R.id.action_switch_camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertSame(camera(), ReflectionHelpers.getField(mRenderer, "mCamera"));
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void helpTogglesTheInstructions() {
        start(2);
        ImageView instructions = (ImageView) view(R.id.instructions);

        // Help toggles the instructions image on and off.
        selectMenuItem(R.id.action_help);
        assertEquals(View.VISIBLE, instructions.getVisibility());
        assertNotNull(instructions.getDrawable());
        selectMenuItem(R.id.action_help);
        assertEquals(View.GONE, instructions.getVisibility());

        selectMenuItem(R.id.action_help);
        // Tapping the image hides it and also drops its drawable.
        instructions.performClick();
        assertEquals(View.GONE, instructions.getVisibility());
        assertNull(instructions.getDrawable());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeHandsANewOneToTheSameRenderer() throws Exception {
        startWithSurface();
        Camera first = camera();

        // Pausing releases the camera and clears the renderer's reference to it.
        mController.pause();
        assertTrue(shadowOf(first).isReleased());
        assertNull(ReflectionHelpers.getField(mRenderer, "mCamera"));

        // Resuming opens a new camera and gives it to the renderer built in onCreate, rather than
        // to a new one.
        mController.resume();
        assertNotSame(first, camera());
        assertSame(mRenderer, ReflectionHelpers.getField(mActivity, "mRenderer"));
        assertSame(camera(), ReflectionHelpers.getField(mRenderer, "mCamera"));
        assertTrue(shadowOf(camera()).isPreviewing());

        Camera second = camera();
        // The activity's HandlerThread has to end after destroy. The join is capped at one second,
        // so a thread that never quits fails the test without hanging it.
        HandlerThread thread = ReflectionHelpers.getField(mActivity, "mThread");
        mController.pause().stop().destroy();
        assertTrue(shadowOf(second).isReleased());
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void buttonsMenuAndLifecycleReachTheTracker() {
        startWithSurface();
        view(R.id.btnNew).performClick();
        selectMenuItem(R.id.action_help);
        mController.pause().stop();

        // Hits print as maps in insertion order, which keeps the contains checks stable. A null
        // value is left out of the map.
        String hits = logs("EasyTracker").toString();
        assertTrue(hits, hits.contains("activityStart MainActivity"));
        assertTrue(hits, hits.contains("eventCategory=ui_action, eventAction=button_press, eventLabel=btnNew"));
        assertTrue(hits, hits.contains("eventCategory=ui_action, eventAction=action_item_press, eventLabel=help"));
        assertTrue(hits, hits.contains("activityStop MainActivity"));
    }

    @Test
    public void thePreviewSizeIsTheLowestHeightAtLeastTheSurfaceElseTheHighest() {
        start(2);
        Camera.Parameters parameters = camera().getParameters();
        // This empties the supported list so that only the four sizes added below are offered, in
        // unsorted order.
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        shadowOf(parameters).addSupportedPreviewSize(320, 240);

        // For height 700 the tallest sizes are 1080 and 720. The lowest height that is at least
        // 700 is 720.
        mRenderer.onSurfaceChanged(null, 1280, 700);
        assertEquals(720, camera().getParameters().getPreviewSize().height);
        // No size reaches 1200, so the tallest, 1080, is chosen.
        mRenderer.onSurfaceChanged(null, 1280, 1200);
        assertEquals(1080, camera().getParameters().getPreviewSize().height);
    }

    @Test
    public void aCameraWithNoPreviewSizeIsAnErrorThatTheNextCameraMends() {
        start(2);
        Camera.Parameters parameters = camera().getParameters();
        // With an empty list the camera offers no preview size at all.
        shadowOf(parameters).initSupportedPreviewSizes();

        mRenderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        // With no size to choose, the renderer enters ERROR, and a frame doesn't leave it.
        assertEquals("ERROR", state());
        mRenderer.onDrawFrame(null);
        assertEquals("ERROR", state());

        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        // After a size is added, a pause and resume open a camera again, and the renderer returns
        // to PREVIEW at height 480.
        mController.pause().resume();
        assertEquals("PREVIEW", state());
        assertEquals(480, camera().getParameters().getPreviewSize().height);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void theSavePathIsNamedByTheTwentyFourHourTime() {
        start(1);
        TimeZone zone = TimeZone.getDefault();
        try {
            // a time zone in which it is now one in the afternoon
            TimeZone.setDefault(new SimpleTimeZone((int) (TimeUnit.HOURS.toMillis(13)
                    - System.currentTimeMillis() % TimeUnit.DAYS.toMillis(1)), "afternoon"));
            File path = StoreManager.getSaveImagePath();
            // The name is the eight-digit date, an underscore and a time starting with 13. That
            // checks 24-hour time, since 12-hour time would give 01.
            assertTrue(path.getName(), path.getName().matches("Camera_Streak_\\d{8}_13\\d{4}\\.png"));
            // Building the path also creates its parent folder.
            assertTrue(path.getParentFile().isDirectory());
        } finally {
            // The default time zone is JVM-wide, so it is restored even if an assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
