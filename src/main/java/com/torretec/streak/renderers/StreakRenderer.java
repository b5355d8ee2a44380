/*
 * Draws a light-painting camera effect with OpenGL ES 2.0. Camera frames arrive in an external
 * texture through a SurfaceTexture, and each frame is blended with the image built up so far,
 * keeping the per-channel maximum (or the minimum when inverted) after a gamma curve. Two 2D
 * textures act as a ping-pong pair attached in turn to one framebuffer, so each streak frame reads
 * the older one and writes the other. The public setters only change volatile fields, mainly
 * mState, and onDrawFrame acts on that state once per frame. onSurfaceChanged must run before
 * drawing, because it builds the camera configuration, shader programs, textures and
 * SurfaceTexture that every draw path uses.
 */
package com.torretec.streak.renderers;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Size;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.sedigital.selogutil.SELogUtil;
import com.torretec.streak.managers.store.StoreManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class StreakRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener, AutoFocusCallback {

	/**
	 * Drawing mode chosen each frame by onDrawFrame. RESET and SAVE last one frame and then move
	 * on to PREVIEW and DISPLAY. ERROR draws nothing until setupSurfaceTexture succeeds and sets
	 * PREVIEW again.
	 */
	private enum State{
		DISPLAY,
		PREVIEW,
		STREAK,
		SAVE,
		RESET,
		ERROR;
	}

	private final SELogUtil log = new SELogUtil(StreakRenderer.class);

	private final static int FLOAT_SIZE_BYTES = 4;
	/**
	 * Each vertex is five floats (X, Y, Z, U, V), so consecutive vertices are 20 bytes apart.
	 */
	private final static int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
	private final static int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
	/**
	 * Counted in floats, not bytes, because it is used as a FloatBuffer position; UV therefore
	 * starts at the fourth float of each vertex.
	 */
	private final static int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;

	private Camera mCamera;
	private int mWidth;
	private int mHeight;
	private volatile File mSaveImagePath;
	private IntBuffer texBuffer;
	/**
	 * Set true when a STREAK frame is drawn and cleared only by RESET; toggleEffectInvert reads it
	 * to decide whether to repaint.
	 */
	private volatile boolean mStreak = false;

	/**
	 * Written by the public setters and read once per frame in onDrawFrame; it starts in PREVIEW
	 * so the live camera shows first.
	 */
	private volatile State mState = State.PREVIEW;

	/**
	 * Index (0 or 1) into renderTex of the texture written last; the other texture is the blend
	 * source for the next composite.
	 */
	private int mTextureIndex;
	private int[] fb;
	private int[] renderTex;

	/**
	 * Full-screen quad drawn as a triangle strip; UV runs from 0 to 1 so the whole texture covers
	 * the viewport.
	 */
	private final float[] mTriangleVerticesData = {
		// X, Y, Z, U, V
		-1.0f, -1.0f, 0, 0.f, 0.f,
		1.0f, -1.0f, 0, 1.f, 0.f,
		-1.0f,  1.0f, 0, 0.f, 1.f,
		1.0f,  1.0f, 0, 1.f, 1.f,
	};

	private final FloatBuffer mTriangleVertices;

	private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

	/**
	 * Copies a 2D accumulation texture to the screen using the untransformed quad coordinates.
	 */
	private final String mDisplayFragmentShader =
			"precision mediump float;\n" +
					"varying vec2 vTextureCoord;\n" +
					"varying vec2 bTextureCoord;\n" +
					"uniform sampler2D sTexture;\n" +
					"void main() {\n" +
					"  vec4 color = texture2D(sTexture, bTextureCoord);\n" +
					"  gl_FragColor = color;\n" +
					"}\n";

	/**
	 * With gamma 0.5 the exponent 1/gamma is 2, so a channel value of 0.5 becomes 0.25; this
	 * darkens mid tones before the max or min blend.
	 */
	private final String mCompositeFragmentShader =
					"#extension GL_OES_EGL_image_external : require\n" +
					"precision mediump float;\n" +
					"varying vec2 bTextureCoord;\n" +//background
					"varying vec2 vTextureCoord;\n" +//input texture (camera)
					"uniform samplerExternalOES sTexture;\n" +//input texture (camera)
					"uniform sampler2D bufferTexture;\n" +//the background texture (previously rendered frame)
					"uniform float gamma; \n" +//gamma applied to the camera image
					"uniform int invert; \n" +
					"void main() {\n" +
					"  vec4 camera = texture2D(sTexture, vTextureCoord);\n" +
					"  camera.r = pow(camera.r, 1.0/gamma);\n" +
					"  camera.g = pow(camera.g, 1.0/gamma);\n" +
					"  camera.b = pow(camera.b, 1.0/gamma);\n" +
					"  vec4 bg = texture2D(bufferTexture, bTextureCoord);\n" +
					"  vec3 color;\n" +
					"  if (invert == 1) {\n" +
					"      color = min(camera.rgb, bg.rgb);\n" +
					"  } else {\n" +
					"      color = max(camera.rgb, bg.rgb);\n" +
					"  }\n" +
					"  gl_FragColor = vec4(color,1.0);\n" +
					"}\n";

	/**
	 * Identity matrix passed to the display program.
	 */
	private float[] mSTMatrix = new float[16];
	/**
	 * Filled by SurfaceTexture.getTransformMatrix on each latched camera frame and used only by
	 * the composite program.
	 */
	private float[] mSTCameraMatrix = new float[16];
	private SurfaceTexture mSurface;
	/**
	 * Set by onFrameAvailable and consumed by updateSurface; both read and write it while
	 * synchronized on this.
	 */
	private boolean updateSurface = false;

	private int mTextureID;

	private int displayProgram;
	private int compositeProgram;

	private int mDisplayaPositionHandle;
	private int mDisplayaTextureHandle;
	private int mDisplayuSTMatrixHandle;
	private int maPositionHandle;
	private int maTextureHandle;
	private int muSTMatrixHandle;
	//effects
	private volatile float mGamma = 0.5f;
	private int mGammaHandle;
	private volatile int mEffectInvert = 0;
	private int mEffectInvertHandle;


	/**
	 * The vertex data goes into a direct, native-order buffer because glVertexAttribPointer reads
	 * it from native memory. No GL objects are created here; they are created in onSurfaceChanged.
	 */
	public StreakRenderer(Camera camera) {
		mTriangleVertices = ByteBuffer.allocateDirect(
				mTriangleVerticesData.length * FLOAT_SIZE_BYTES).order(
				ByteOrder.nativeOrder()).asFloatBuffer();
		mTriangleVertices.put(mTriangleVerticesData).position(0);

		Matrix.setIdentityM(mSTMatrix, 0);
		Matrix.setIdentityM(mSTCameraMatrix, 0);

		mCamera = camera;
	}

	public void setCamera(Camera camera) {
		log.d("setCamera");
		mCamera = camera;
		// In ERROR the whole camera and GL setup is rebuilt with the last known surface size.
		// Otherwise a non-null camera is reconfigured and reattached to the existing
		// SurfaceTexture.
		if (mState == State.ERROR) {
			//need to reset everything
			onSurfaceChanged(null, mWidth, mHeight);
		} else if (camera != null) {
			setupCamera();
			setupSurfaceTexture();
		}
	}

	@Override
	public void onDrawFrame(GL10 glUnused) {
		try {
			// Each case draws at most one frame to the screen. A GL error thrown by checkGlError
			// is caught below, so a bad frame is logged instead of ending the render thread.
			switch (mState) {
				case RESET:
					mStreak = false;
					// Clearing both textures leaves mTextureIndex at 1, so the preview that
					// follows blends with renderTex[0], which now holds the clear color.
					clearTexture(0);
					clearTexture(1);
					mState = State.PREVIEW;
					updateSurface();
					renderPreview();
					break;
				case PREVIEW:
					updateSurface();
					renderPreview();
					break;
				case STREAK:
					mStreak = true;
					updateSurface();
					// The result is shown only when the framebuffer was complete; otherwise this
					// frame draws nothing new to the screen.
					if (renderToTexture()) {
						renderTextureToScreen();
					}
					break;
				case DISPLAY:
					// Redraws the last accumulated texture without latching new camera frames,
					// which freezes the picture.
					renderTextureToScreen();
					break;
				case SAVE:
					log.d("saveImage");
					renderTextureToScreen();
					// captureScreenShot reads the framebuffer, so the frame must finish rendering
					// before the read-back.
					glFinish();//wait for the render
					StoreManager.saveBitmap(captureScreenShot(), mSaveImagePath);
					// After saving, the frozen image stays on screen until another state is
					// requested.
					mState = State.DISPLAY;
					break;
				default:
					break;
			}
		} catch(RuntimeException e) {
			log.e("onDrawFrame", e);
		}
		glFinish();
	}

	private void updateSurface() {
		synchronized (this) {
			// updateTexImage has to run on the thread that owns the GL context, so the listener
			// only sets a flag and the latch happens here. If no new frame has arrived, the
			// previous camera image and matrix are reused.
			if (updateSurface) {
				mSurface.updateTexImage();
				mSurface.getTransformMatrix(mSTCameraMatrix);
				updateSurface = false;
			}
		}
	}

	/**
	 * Shows renderTex[mTextureIndex], the most recently written accumulation texture, on the
	 * default framebuffer using the display program and the identity matrix.
	 */
	private void renderTextureToScreen() {
// Render the square to the default back buffer (the screen)
		glBindFramebuffer(GL_FRAMEBUFFER, 0);//the default frame buffer

		// Set the background frame color
		glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		glClear(GL_COLOR_BUFFER_BIT);

		glUseProgram(displayProgram);
		checkGlError("glUseProgram");

		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, renderTex[mTextureIndex]);

		// One interleaved buffer feeds both attributes: its position selects the first component,
		// and the 20-byte stride steps to the next vertex.
		mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
		glVertexAttribPointer(mDisplayaPositionHandle, 3, GL_FLOAT, false,
				TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
		checkGlError("glVertexAttribPointer maPosition");
		glEnableVertexAttribArray(mDisplayaPositionHandle);
		checkGlError("glEnableVertexAttribArray maPositionHandle");

		mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);

		// Two components, U and V, are read from each vertex.
		glVertexAttribPointer(mDisplayaTextureHandle, 2, GL_FLOAT, false,
				TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
		checkGlError("glVertexAttribPointer maTextureHandle");
		glEnableVertexAttribArray(mDisplayaTextureHandle);
		checkGlError("glEnableVertexAttribArray maTextureHandle");

		glUniformMatrix4fv(mDisplayuSTMatrixHandle, 1, false, mSTMatrix, 0);


		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("glDrawArrays");
	}

	/**
	 * Render the current point into the next texture
	 * @return true if the framebuffer was complete and the frame was rendered
	 */
	private boolean renderToTexture() {
		boolean rendered = false;
		// Alternates between 0 and 1. For example, index 1 becomes 0, so this frame writes
		// renderTex[0] while renderComposite reads renderTex[1].
		mTextureIndex = (mTextureIndex + 1) % 2;
		// Bind frame buffer and render texture

		glBindFramebuffer(GL_FRAMEBUFFER, fb[0]);
		// Both textures share one framebuffer object, so the target texture is reattached every
		// frame.
		glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
				GL_TEXTURE_2D, renderTex[mTextureIndex], 0);

		int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
		if (status == GL_FRAMEBUFFER_COMPLETE) {
			renderComposite();
			rendered = true;
		}
		return rendered;
	}

	/**
	 * Fills one accumulation texture with the blend's neutral start: black for max blending, or
	 * white for min blending when inverted, so the first camera frame wins in either mode. It also
	 * leaves mTextureIndex pointing at the cleared texture.
	 */
	private void clearTexture(int textureIndex) {
		mTextureIndex = textureIndex;
		glBindFramebuffer(GL_FRAMEBUFFER, fb[0]);
		int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
		if (status != GL_FRAMEBUFFER_COMPLETE) {
			log.e("clearTexture, glBindFramebuffer error " + status);
		}
		glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
				GL_TEXTURE_2D, renderTex[mTextureIndex], 0);

		status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
		if (status != GL_FRAMEBUFFER_COMPLETE) {
			log.e("clearTexture, glFramebufferTexture2D error " + status);
		} else {
			if (mEffectInvert == 1) {
				glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
			} else {
				glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			}
			glClear(GL_COLOR_BUFFER_BIT);
		}
	}

	private void renderComposite() {
// Render the square to texture
		// Set the background frame color
		glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		glClear(GL_COLOR_BUFFER_BIT);

		glUseProgram(compositeProgram);
		checkGlError("glUseProgram");

		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_EXTERNAL_OES, mTextureID);

		//setup blend texture
		glActiveTexture(GL_TEXTURE1);
		// The background is the texture not being written, which holds the previous accumulation;
		// in GLES, sampling a texture while it is attached as the render target is undefined.
		glBindTexture(GL_TEXTURE_2D, renderTex[(mTextureIndex + 1) % 2]);
		// Points the bufferTexture sampler at unit 1, while sTexture keeps the default unit 0
		// where the camera texture is bound.
		int bufferTextureHandle = GLES20.glGetUniformLocation(compositeProgram, "bufferTexture");
		GLES20.glUniform1i(bufferTextureHandle, 1);

		mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
		glVertexAttribPointer(maPositionHandle, 3, GL_FLOAT, false,
				TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
		checkGlError("glVertexAttribPointer maPosition");
		glEnableVertexAttribArray(maPositionHandle);
		checkGlError("glEnableVertexAttribArray maPositionHandle");

		mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);

		glVertexAttribPointer(maTextureHandle, 2, GL_FLOAT, false,
				TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
		checkGlError("glVertexAttribPointer maTextureHandle");
		glEnableVertexAttribArray(maTextureHandle);
		checkGlError("glEnableVertexAttribArray maTextureHandle");

		// Camera coordinates go through the SurfaceTexture transform, while bTextureCoord for the
		// background stays untransformed.
		glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTCameraMatrix, 0);
		//gamma
		glUniform1f(mGammaHandle, mGamma);
		checkGlError("glUniform1f mGammaHandle");
		//invert
		glUniform1i(mEffectInvertHandle, mEffectInvert);
		checkGlError("glUniform1f mEffectInvertHandle");

		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("glDrawArrays");
	}

	/**
	 * Same composite as renderComposite, but drawn straight to the screen. The live camera appears
	 * blended over the older accumulation texture, and neither texture is changed.
	 */
	private void renderPreview() {
		checkGlError("glUseProgram start");
		glBindFramebuffer(GL_FRAMEBUFFER, 0);//frame buffer 0 is the screen
		checkGlError("glBindFramebuffer");

		// Set the background frame color
		glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
		checkGlError("glClear");

		glUseProgram(compositeProgram);
		checkGlError("glUseProgram");

		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_EXTERNAL_OES, mTextureID);

		//setup blend texture
		glActiveTexture(GL_TEXTURE1);
		glBindTexture(GL_TEXTURE_2D, renderTex[(mTextureIndex + 1) % 2]);
		int bufferTextureHandle = GLES20.glGetUniformLocation(compositeProgram, "bufferTexture");
		GLES20.glUniform1i(bufferTextureHandle, 1);

		mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
		glVertexAttribPointer(maPositionHandle, 3, GL_FLOAT, false,
				TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
		checkGlError("glVertexAttribPointer maPosition");
		glEnableVertexAttribArray(maPositionHandle);
		checkGlError("glEnableVertexAttribArray maPositionHandle");

		mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
		glVertexAttribPointer(maTextureHandle, 2, GL_FLOAT, false,
				TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
		checkGlError("glVertexAttribPointer maTextureHandle");
		glEnableVertexAttribArray(maTextureHandle);
		checkGlError("glEnableVertexAttribArray maTextureHandle");

		glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTCameraMatrix, 0);
		checkGlError("glUniformMatrix4fv muSTMatrixHandle");
		//gamma
		glUniform1f(mGammaHandle, mGamma);
		checkGlError("glUniform1f mGammaHandle");
		//invert
		glUniform1i(mEffectInvertHandle, mEffectInvert);
		checkGlError("glUniform1f mEffectInvertHandle");

		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("glDrawArrays");
	}

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		log.d("onSurfaceChanged, width=" + width + ", height=" + height);
		mWidth = width;
		mHeight = height;
		// Without a camera only setupSurfaceTexture runs; it then fails on the null camera and
		// leaves the renderer in ERROR until setCamera supplies one.
		if (mCamera != null) {
			log.d("camera not null");
			Size size = setupCamera();
			if (size == null) {
				mState = State.ERROR;
				return;
			}
			// now setup the GL renderer
			if (setupRenderer(size)) {
				mState = State.ERROR;
				return;
			}
		}
		setupSurfaceTexture();
		glFinish();
	}

	/**
	 * Picks a preview size, turns the flash off, sets the recording hint and raises exposure
	 * compensation to its maximum. Returns null and sets ERROR if any camera call throws,
	 * including on an empty size list.
	 */
	private Size setupCamera() {
		log.d("setupCamera");
		Size size = null;
		try {
			Camera.Parameters parms = mCamera.getParameters();
			List<Size> sizes = parms.getSupportedPreviewSizes();

			size = findHighestRes(sizes);
			// Starts from the tallest size, then settles on the shortest height that is still at
			// least the surface height. For heights 480, 720 and 1080 with a 700-pixel surface the
			// result is 720; if no other size reaches the surface height, the tallest is kept.
			for(Size s : sizes){
				//test lower res smaller than highest, primarily we want to avoid really large image sizes
				//size is width x height
				if (s.height < size.height && s.height >= mHeight) {
					size = s;
				}
			}
			parms.setPreviewSize(size.width, size.height);

			parms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			parms.setRecordingHint(true);

			int maxExposureComp = parms.getMaxExposureCompensation();
			// A maximum of 0 means the camera has no exposure compensation range.
			if (maxExposureComp > 0) {
				log.d("maxExposureCompensation=" + maxExposureComp);
				parms.setExposureCompensation(maxExposureComp);
			} else {
				log.d("Exposure Compensation not supported");
			}

			mCamera.setParameters(parms);
		} catch (RuntimeException e) {
			log.e("setup Camera",e);
			mState = State.ERROR;
			size = null;
		}
		return size;
	}

	/**
	 * Stops the preview and, if no SurfaceTexture exists yet, builds the GL side first. It then
	 * attaches the SurfaceTexture as the preview target and restarts preview and autofocus; on
	 * success ERROR goes back to PREVIEW.
	 */
	private void setupSurfaceTexture() {
		log.d("setupSurfaceTexture");
		try {
			mCamera.stopPreview();
			if (mSurface == null) {
				Size size = setupCamera();
				setupRenderer(size);
			}
			mCamera.setPreviewTexture(mSurface);
			mCamera.startPreview();
			mCamera.autoFocus(this);
			if (mState == State.ERROR) {
				mState = State.PREVIEW;
			}
		} catch (IOException ioe) {
			log.e("error setting preview texture");
			mState = State.ERROR;
		} catch (NullPointerException npe) {
			log.e("setupSurfaceTexture",npe);
			// A null mCamera reaches this branch through stopPreview.
			mState = State.ERROR;
		}
		synchronized (this) {
			// Clears the pending-frame flag; the next onFrameAvailable sets it again.
			updateSurface = false;
		}
	}

	/**
	 * Builds both programs from one vertex shader, looks up their attribute and uniform handles,
	 * and creates the external camera texture, the two accumulation textures and the
	 * SurfaceTexture bound to the camera texture. Returns true when setup failed: a program that
	 * fails to compile or link leaves the result true, while a missing handle or a GL error throws
	 * instead.
	 */
	private boolean setupRenderer(Size size) {
		log.d("setupRenderer");
		boolean error = true;//setup fail until proven otherwise
		// The preview size is written into the vertex shader source, so size must be non-null
		// here.
		final String vertexShader = createVertexShader(size);
		displayProgram = createProgram(vertexShader, mDisplayFragmentShader);
		if (displayProgram != 0) {
			mDisplayaPositionHandle = glGetAttribLocation(displayProgram, "aPosition");
			checkGlError("glGetAttribLocation aPosition");
			if (maPositionHandle == -1) {
				throw new RuntimeException("Could not get attrib location for aPosition");
			}
			mDisplayaTextureHandle = glGetAttribLocation(displayProgram, "aTextureCoord");
			checkGlError("glGetAttribLocation aTextureCoord");
			if (maTextureHandle == -1) {
				throw new RuntimeException("Could not get attrib location for aTextureCoord");
			}

			mDisplayuSTMatrixHandle = glGetUniformLocation(displayProgram, "uSTMatrix");
			checkGlError("glGetUniformLocation uSTMatrix");
			if (muSTMatrixHandle == -1) {
				throw new RuntimeException("Could not get attrib location for uSTMatrix");
			}

			compositeProgram = createProgram(vertexShader, mCompositeFragmentShader);

			if (compositeProgram != 0) {
				maPositionHandle = glGetAttribLocation(compositeProgram, "aPosition");
				checkGlError("glGetAttribLocation aPosition");
				if (maPositionHandle == -1) {
					throw new RuntimeException("Could not get attrib location for aPosition");
				}
				maTextureHandle = glGetAttribLocation(compositeProgram, "aTextureCoord");
				checkGlError("glGetAttribLocation aTextureCoord");
				if (maTextureHandle == -1) {
					throw new RuntimeException("Could not get attrib location for aTextureCoord");
				}

				muSTMatrixHandle = glGetUniformLocation(compositeProgram, "uSTMatrix");
				checkGlError("glGetUniformLocation uSTMatrix");
				if (muSTMatrixHandle == -1) {
					throw new RuntimeException("Could not get attrib location for uSTMatrix");
				}
				//gamma
				mGammaHandle = glGetUniformLocation(compositeProgram, "gamma");
				checkGlError("glGetUniformLocation gamma");
				if (mGammaHandle == -1) {
					throw new RuntimeException("Could not get attrib location for gamma");
				}
				//invert
				mEffectInvertHandle = glGetUniformLocation(compositeProgram, "invert");
				checkGlError("glGetUniformLocation invert");
				if (mEffectInvertHandle == -1) {
					throw new RuntimeException("Could not get attrib location for invert");
				}

				int[] textures = new int[1];
				glGenTextures(1, textures, 0);

				mTextureID = textures[0];
				glBindTexture(GL_TEXTURE_EXTERNAL_OES, mTextureID);
				checkGlError("glBindTexture mTextureID");

				// Can't do mipmapping with camera source
				glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER,
						GL_NEAREST);
				// Linear interpolation
				glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER,
						GL_LINEAR);
				// The accumulation textures match the surface size, which is also the area
				// captureScreenShot reads back.
				setupRenderToTexture(mWidth, mHeight);

				// Create a SurfaceTexture, with an external texture, in this
				// EGL context.
				mSurface = new SurfaceTexture(mTextureID);
				mSurface.setOnFrameAvailableListener(this);
				error = false;
			}
		}
		return error;
	}

	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		log.d("onSurfaceCreated");
	}

	/**
	 * find the highest resolution supported for preview
	 */
	private Size findHighestRes(List<Size> sizes) {
		// Throws IndexOutOfBoundsException on an empty list, which setupCamera catches. On a tie
		// the earlier entry is kept, because only a strictly greater height replaces it.
		Size size = sizes.get(0);
		for(Size s : sizes){
			if (s.height > size.height) {
				size = s;
			}
		}
		return size;
	}

	/**
	 * Writes the preview aspect ratio into the shader as float literals. For a 1920x1080 preview
	 * the y coordinate is scaled by 1080.0 / 1920.0 = 0.5625 before the SurfaceTexture matrix is
	 * applied.
	 */
	private String createVertexShader(Size size) {
		//scales the y texture coordinate by the preview aspect ratio and applies the camera transform matrix
		return "uniform mat4 uSTMatrix;\n" +
				"attribute vec4 aPosition;\n" +
				"attribute vec4 aTextureCoord;\n" +
				"varying vec4 tempCoords;" +
				"varying vec2 vTextureCoord;\n" +
				"varying vec2 bTextureCoord;\n" +
				"void main() {\n" +
				"  gl_Position = aPosition;\n" +
				"  bTextureCoord = aTextureCoord.xy;\n" +
				"  tempCoords = aTextureCoord;\n" +
				"  tempCoords.y = aTextureCoord.y * ("+size.height+".0 / "+size.width+".0);\n" +//scale by the preview aspect ratio
				"  vTextureCoord = (uSTMatrix * tempCoords).xy;\n" +
				"}\n";
	}

	@Override
	public synchronized void onFrameAvailable(SurfaceTexture st) {
		updateSurface = true;
	}

	/**
	 * Returns the compiled shader handle, or 0 if creation or compilation fails; on a compile
	 * failure it logs the compiler output and deletes the shader.
	 */
	private int loadShader(int shaderType, String source) {
		int shader = glCreateShader(shaderType);
		if (shader != 0) {
			glShaderSource(shader, source);
			glCompileShader(shader);
			int[] compiled = new int[1];
			glGetShaderiv(shader, GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0) {
				log.e("Could not compile shader " + shaderType + ":");
				log.e(glGetShaderInfoLog(shader));
				glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	/**
	 * Returns 0 when either shader fails to compile or the link fails; setupRenderer treats 0 as
	 * failure.
	 */
	private int createProgram(String vertexSource, String fragmentSource) {
		int pixelShader;
		int vertexShader = loadShader(GL_VERTEX_SHADER, vertexSource);
		if (vertexShader == 0) {
			return 0;
		}
		pixelShader = loadShader(GL_FRAGMENT_SHADER, fragmentSource);
		if (pixelShader == 0) {
			return 0;
		}

		int program = glCreateProgram();
		if (program != 0) {
			glAttachShader(program, vertexShader);
			checkGlError("glAttachShader");
			glAttachShader(program, pixelShader);
			checkGlError("glAttachShader");
			glLinkProgram(program);
			int[] linkStatus = new int[1];
			glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
			if (linkStatus[0] != GL_TRUE) {
				log.e("Could not link program: ");
				log.e(glGetProgramInfoLog(program));
				glDeleteProgram(program);
				program = 0;
			}
		}
		return program;
	}

	/**
	 * Each texture is allocated at width x height in RGB 565 from a zero-filled direct buffer, so
	 * both start black; texBuffer ends up holding the second buffer allocated.
	 */
	private void setupRenderToTexture(int width, int height) {
		log.d("setupRenderToTexture width=" + width + " height=" + height);
		// Create the framebuffer and the two textures to render to.
		fb = new int[1];
		renderTex = new int[2];
		glGenFramebuffers(1, fb, 0);
		glGenTextures(2, renderTex, 0);

		// Initialize the texture to render.
		glBindTexture(GL_TEXTURE_2D, renderTex[0]);
		
		// Clamp-to-edge wrapping and linear filtering without mipmaps keep the textures complete
		// at non-power-of-two sizes in GLES 2.0.
		glTexParameteri(GLES20.GL_TEXTURE_2D, GL_TEXTURE_WRAP_S,
				GL_CLAMP_TO_EDGE);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GL_TEXTURE_WRAP_T,
				GL_CLAMP_TO_EDGE);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
				GLES20.GL_LINEAR);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				GLES20.GL_LINEAR);
		int[] pixelsBuffer = new int[width*height];
		texBuffer =  ByteBuffer.allocateDirect(pixelsBuffer.length * 4)
				.order(ByteOrder.nativeOrder()).asIntBuffer();
		GLES20.glTexImage2D(GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0,
				GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, texBuffer);

		glBindTexture(GL_TEXTURE_2D, renderTex[1]);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GL_TEXTURE_WRAP_S,
				GL_CLAMP_TO_EDGE);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GL_TEXTURE_WRAP_T,
				GL_CLAMP_TO_EDGE);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
				GLES20.GL_LINEAR);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				GLES20.GL_LINEAR);

		texBuffer =  ByteBuffer.allocateDirect(pixelsBuffer.length * 4)
				.order(ByteOrder.nativeOrder()).asIntBuffer();
		GLES20.glTexImage2D(GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0,
				GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, texBuffer);
		checkGlError("setupRenderToTexture");
	}

	/**
	 * Reads back the current framebuffer at surface size and converts it to an ARGB_8888 Bitmap.
	 */
	private Bitmap captureScreenShot() {
		log.d("captureScreenShot");
		int alphaMask = 0xff000000;
		int blueMask = 0x00ff0000;
		int greenMask = 0x0000ff00;
		int redMask = 0x000000ff;
		int width = mWidth;
		int height = mHeight;
		ByteBuffer bb = ByteBuffer.allocateDirect(width * height * 4);
		bb.order(ByteOrder.nativeOrder());
		glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, bb);
		checkGlError("glReadPixels");
		int pixelsBuffer[] = new int[width * height];
		// When the native order is little-endian, each RGBA pixel reads as an int laid out ABGR
		// from the high byte to the low byte.
		bb.asIntBuffer().get(pixelsBuffer);
		//GLES texture is upside down converting to bitmap ARGB
		for(int i=0; i < width*height; i++)
		{
			// Swaps the red and blue bytes to get Android's ARGB int. For example, opaque red read
			// as 0xFF0000FF becomes 0xFFFF0000. Masking before the right shift keeps the sign bit
			// out of the result.
			pixelsBuffer[i] = ((pixelsBuffer[i] & (alphaMask | greenMask)) | ((pixelsBuffer[i] & (blueMask)) >> 16) | ((pixelsBuffer[i] & (redMask))<<16));
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		//flip the image
		bitmap.setPixels(pixelsBuffer, width * (height - 1), -width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Throws on the first pending GL error, so the loop body runs at most once; onDrawFrame
	 * catches and logs the exception.
	 */
	private void checkGlError(String op) {
		int error;
		while ((error = glGetError()) != GL_NO_ERROR) {
			log.e(op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	/**
	 * Start streaking until false
	 */
	public void setStreaking(boolean streaking) {
		// Leaving STREAK keeps the accumulated textures; only RESET clears them.
		mState = streaking ? State.STREAK : State.PREVIEW;
	}

	public void setGamma(float gamma) {
		log.d("setGamma " + gamma);
		// Takes effect on the next composite draw, where 1/gamma is the exponent; a gamma of 0
		// would make that exponent infinite.
		this.mGamma = gamma;
	}

	public void toggleEffectInvert() {
		synchronized (this) {
			// Flips 0 to 1 and 1 to 0.
			this.mEffectInvert = -this.mEffectInvert + 1;
		}
		// Before any streak frame, the accumulation is reset so its clear color matches the new
		// blend mode; once streaking has happened, the drawn image is kept.
		if (!mStreak) {
			//repaint painting if user is not streaking
			mState = State.RESET;
		}
	}

	/**
	 * Save image and display
	 * @param saveImagePath
	 */
	public void saveAndDisplay(File saveImagePath) {
		// The path is stored before the state changes, so the GL thread already has it when it
		// handles SAVE.
		mSaveImagePath = saveImagePath;
		mState = State.SAVE;
	}

	/**
	 * Clear the coloring
	 */
	public void reset() {
		// Takes effect on the next frame, which clears both textures and returns to PREVIEW.
		mState = State.RESET;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		log.d("auto focus =" + success);
	}
}
