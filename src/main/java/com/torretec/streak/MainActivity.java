/*
 * Runs a camera light-streak screen. It opens a hardware camera on a background handler thread,
 * hands it to a GL renderer drawn in a surface view, and moves the UI between a streaking state
 * and a done state. Holding the camera button turns streaking on in the renderer. Done stops the
 * preview, saves the rendered image and shows the share and ad views; New resets the renderer and
 * restarts the preview. The camera is opened in onResume and released in onPause, with the
 * renderer given null in between, and button, menu and streak-duration analytics are sent
 * throughout.
 */
package com.torretec.streak;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sedigital.sebase.activities.SEActivity;
import com.sedigital.selogutil.SELogUtil;
import com.torretec.streak.fragments.AlertDialogFragment;
import com.torretec.streak.managers.store.StoreManager;
import com.torretec.streak.renderers.StreakRenderer;
import com.torretec.streak.widgets.CameraSurfaceView;

import java.io.File;
import java.io.IOException;

public class MainActivity extends SEActivity implements  View.OnClickListener{

    private static final SELogUtil log = new SELogUtil(MainActivity.class);

    /**
     * Created on the first resume that gets a camera and reused afterwards; later resumes only
     * pass the newly opened camera to its renderer.
     */
    private CameraSurfaceView mCameraView;
    private FrameLayout mContainerView;
    /**
     * Assigned by oldOpenCamera on the handler thread; null when Camera.open failed and after
     * onPause.
     */
    private Camera mCamera;
    /**
     * Created lazily by the first openCamera call and quit in onDestroy.
     */
    private CameraHandlerThread mThread;

    private StreakRenderer mRenderer;
    /**
     * Set in enterDoneState and read by createShareIntent, so Share is only meaningful after Done.
     */
    private File mSaveImageFile;

    /* UI */
    private View mBtnDone;
    private View mBtnNew;
    private View mBtnShare;
    private View mBtnCamera;
    private View mGammaLayout;

    private AdView mAdView;
    /* end UI */

    /* analytics */
    private long mStreakStartTime; // for calculating streak duration
    /* end analytics */

    private boolean mLoadAds = true;

    /**
     * Index passed to Camera.open; switchCamera advances it modulo the camera count, so with two
     * cameras it goes 0, 1, 0.
     */
    private int mCameraIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContainerView = (FrameLayout)findViewById(R.id.container);
        mBtnNew = findViewById(R.id.btnNew);
        mBtnDone = findViewById(R.id.btnDone);
        mBtnShare = findViewById(R.id.btnShare);
        mBtnCamera = findViewById(R.id.btnCamera);
        mAdView = (AdView)findViewById(R.id.adView);
        mGammaLayout = findViewById(R.id.gammaLayout);

        mBtnNew.setOnClickListener(this);
        mBtnDone.setOnClickListener(this);
        mBtnShare.setOnClickListener(this);

        // Done starts disabled and dimmed and is enabled by the first press on the camera button.
        mBtnDone.setEnabled(false);
        mBtnDone.setAlpha(.3f);

        // Press turns streaking on and enables Done; release or cancel turns it off and reports
        // the held time as an analytics timing.
        mBtnCamera.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mStreakStartTime = System.currentTimeMillis();
                        mRenderer.setStreaking(true);
                        mBtnDone.setEnabled(true);
                        mBtnDone.setAlpha(1);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mRenderer.setStreaking(false);

                        // track streak duration
                        EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.this);
                        easyTracker.send(MapBuilder.createTiming("streaking",
                                System.currentTimeMillis() - mStreakStartTime,
                                null,
                                null)
                                .build());
                        break;
                }

                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });

        SeekBar gammaBar = (SeekBar) findViewById(R.id.gammaSeekBar);
        gammaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                log.d("onProgressChanged " + progress);
                // Progress is scaled by 0.01, so progress 100 gives gamma 1.0 and 50 gives 0.5.
                final float gamma = progress * 0.01f;
                // The renderer only exists after a resume that opened a camera, so earlier changes
                // are dropped.
                if(mRenderer != null)
                    mRenderer.setGamma(gamma);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onResume(){
        log.d("onResume");
        super.onResume();

        // openCamera blocks until the handler thread has tried Camera.open, so mCamera is settled
        // when the next line checks it.
        openCamera();
        if(mCamera != null) {
            setCameraOrientation(mCamera);
            if(mCameraView == null){
                mCameraView = new CameraSurfaceView(this);
                log.d("create StreakRenderer");
                mRenderer = new StreakRenderer(mCamera);
                mCameraView.setRenderer(mRenderer);
                mContainerView.addView(mCameraView);
                ((FrameLayout.LayoutParams)mCameraView.getLayoutParams()).gravity = Gravity.CENTER;
                // Shifts the view up by the viewport_offset dimension after it is centred.
                mCameraView.setY(-getResources().getDimension(R.dimen.viewport_offset));
            } else {
                log.d("set camera");
                mRenderer.setCamera(mCamera);
                // Later resumes set continuous rendering again along with the new camera.
                mCameraView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
        } else {
            // Without a camera nothing can run: the dialog cannot be cancelled and its only button
            // finishes the activity.
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.camera_error_title, R.string.camera_error_message, R.string.camera_error_dismiss);
            dialog.setPositiveListener(new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            });
            dialog.setCancelable(false);
            dialog.setIcon(getResources().getDrawable(R.drawable.ic_dialog_error));
            dialog.show(getSupportFragmentManager(), "camera error");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (Camera.getNumberOfCameras() > 1) {
            getMenuInflater().inflate(R.menu.main, menu);
        } else {
            getMenuInflater().inflate(R.menu.main_no_camera_switch, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_invert:
                mRenderer.toggleEffectInvert();
                trackUiEvent("action_item_press", "invert");
                break;
            case R.id.action_switch_camera:
                switchCamera();
                trackUiEvent("action_item_press", "switch_camera");
                break;
            case R.id.action_help:
            {
                trackUiEvent("action_item_press", "help");
                // Help toggles the instructions image; tapping the image hides it and clears its
                // drawable, while hiding it from the menu only changes visibility.
                final ImageView instructions = (ImageView) findViewById(R.id.instructions);
                if (instructions.getVisibility() == View.VISIBLE) {
                    instructions.setVisibility(View.GONE);
                } else {
                    instructions.setImageResource(R.drawable.instructions);
                    instructions.setVisibility(View.VISIBLE);
                    instructions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setVisibility(View.GONE);
                            instructions.setImageDrawable(null);
                        }
                    });
                }
            } break;
            default:
                // Items not handled here go to the superclass, whose result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void trackUiEvent(String action, String label) {
        // Every UI event shares the "ui_action" category; only the action and label vary.
        EasyTracker.getInstance(this).send(MapBuilder.createEvent(
                "ui_action",            // Event category (required)
                action,         // Event action (required)
                label,          // Event label
                null)           // Event value
                .build()
        );
    }

    private void switchCamera() {
        // The current camera must be stopped and released before another index can be opened.
        mCamera.stopPreview();
        mCamera.release();
        final int previousIndex = mCameraIndex;
        mCameraIndex = (mCameraIndex+1) % Camera.getNumberOfCameras();
        openCamera();
        // If the next camera is busy or unavailable, the one just released is opened again.
        if(mCamera == null) {
            mCameraIndex = previousIndex;
            openCamera();
        }
        // Orientation and renderer are updated for whichever camera ended up open.
        setCameraOrientation(mCamera);
        mRenderer.setCamera(mCamera);
    }

    private void setupNewStreak() {
        // Returns the UI to the streaking state: Done is shown but disabled until the next press
        // on the camera button, and share, ads and the camera button are reset.
        mBtnShare.setVisibility(View.GONE);
        mAdView.setVisibility(View.GONE);
        mBtnDone.setEnabled(false);
        mBtnDone.setAlpha(.3f);
        mBtnDone.setVisibility(View.VISIBLE);
        mGammaLayout.setVisibility(View.VISIBLE);
        mBtnCamera.setEnabled(true);
        mBtnCamera.animate().alpha(1);

        mBtnNew.animate().rotation(45)
                .setInterpolator(new OvershootInterpolator());

        // The renderer is reset before the preview restarts, so the previous streak is cleared
        // first.
        mRenderer.reset();

        mCamera.startPreview();
        // The renderer itself is the autofocus callback.
        mCamera.autoFocus(mRenderer);
    }

    private void enterDoneState() {
        // The preview is stopped before saving, so the image is taken from frozen frames.
        mCamera.stopPreview();
        mBtnDone.setVisibility(View.GONE);
        mGammaLayout.setVisibility(View.GONE);
        mBtnShare.setVisibility(View.VISIBLE);
        mBtnCamera.setEnabled(false);
        mBtnCamera.animate().alpha(.5f);
        mBtnNew.animate().rotation(0)
                .setInterpolator(new OvershootInterpolator());

        // The chosen path is kept in mSaveImageFile for the share intent.
        mSaveImageFile = StoreManager.getSaveImagePath();
        mRenderer.saveAndDisplay(mSaveImageFile);

        // An ad is requested only on the first Done; later Done presses just show the ad view
        // again.
        if(mLoadAds)
            loadAds();
        mAdView.setVisibility(View.VISIBLE);
    }

    private void openCamera() {
        if(mThread == null){
            mThread = new CameraHandlerThread();
        }
        // The caller must hold the thread's monitor for the wait() inside
        // CameraHandlerThread.openCamera; wait releases it so notifyCameraOpened can take it.
        synchronized (mThread) {
            mThread.openCamera();
        }
    }

    private void oldOpenCamera() {
        try {
            // Camera.open throws a RuntimeException when the camera is busy or missing; mCamera is
            // then null, which onResume and switchCamera check.
            mCamera = Camera.open(mCameraIndex);
        } catch (RuntimeException e){
            mCamera = null;
        }
    }

    /**
     * Maps display rotation to a preview angle: ROTATION_0 gives 90, ROTATION_90 gives 0,
     * ROTATION_180 gives 270, ROTATION_270 gives 180, and anything else 90.
     */
    private void setCameraOrientation(Camera camera){
        final Display display = getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();
        int angle;

        switch (rotation) {
            case Surface.ROTATION_0: angle = 90; break;
            case Surface.ROTATION_90: angle = 0; break;
            case Surface.ROTATION_180: angle = 270; break;
            case Surface.ROTATION_270: angle = 180; break;
            default: angle = 90;
        }

        log.d("angle: " + angle);
        camera.setDisplayOrientation(angle);
    }

    @Override
    protected void onPause(){
        log.d("onPause");
        // Stops the preview, detaches the texture and releases the camera, then clears both this
        // reference and the renderer's, so the next onResume opens a fresh one.
        if(mCamera != null){
            mCamera.stopPreview();
            try {
                // A failure to detach the texture is only printed; release still follows.
                mCamera.setPreviewTexture(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.release();
            log.d("release camera");
            mCamera = null;
            mRenderer.setCamera(null);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy() {
        log.d("onDestroy");
        super.onDestroy();
        // onPause normally clears mCamera first, so this only runs if a camera is still held here.
        if(mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
        }
        if(mThread != null) {
            // quit stops the handler thread's looper.
            mThread.quit();
        }
    }

    private Intent createShareIntent() {
        log.d("createShareIntent");

        // Sends a PNG with a fixed caption text.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Created with Camera Streak #CameraStreak");
        
        Uri uri;
        // When the saved file is missing, a URL kept by MApplication is attached instead.
        if(mSaveImageFile.exists()) {
            uri = Uri.fromFile(mSaveImageFile);
        }
        else {
            String saveImgUrl = MApplication.getInstance().getSaveImgUrl();
            // No URL is kept when the picture could not be saved, and then none is attached.
            uri = saveImgUrl != null ? Uri.parse(saveImgUrl) : null;
        }

        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        return shareIntent;
    }

    private void loadAds() {
        // The flag is cleared before the request, so each activity instance asks for an ad only
        // once.
        mLoadAds = false;
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("D30457975B4A6B5F96783E00806B5362")
                .addTestDevice("2D5221BE2DE518C35907BA353367697B")
                .build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Runs Camera.open on its own looper thread, so camera callbacks go to that thread rather than
     * the UI thread.
     */
    private class CameraHandlerThread extends HandlerThread {
        Handler mHandler = null;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            // The thread is started before getLooper, which waits until the looper exists.
            start();
            mHandler = new Handler(getLooper());
        }

        /**
         * synchronized is needed because notify requires holding this thread's monitor.
         */
        synchronized void notifyCameraOpened() {
            notify();
        }

        // Opens the camera on this thread and blocks the caller until it is done
        void openCamera() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    oldOpenCamera();
                    notifyCameraOpened();
                }
            });
            try {
                // Blocks the calling thread on this monitor until the posted open calls
                // notifyCameraOpened; an interrupt is only logged.
                wait();
            } catch (InterruptedException e) {
                log.d("wait was interrupted");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Stays "undefined" when the id matches none of the cases.
        String event = "undefined";
        switch (v.getId()) {
            case R.id.btnNew:
                setupNewStreak();
                event = "btnNew";
                break;
            case R.id.btnDone:
                enterDoneState();
                event = "btnDone";
                break;
            case R.id.btnShare:
                startActivity(createShareIntent());
                event = "btnShare";
                break;
        }

        // Every click is tracked, including ones with the "undefined" label.
        trackUiEvent("button_press", event);
    }
}
