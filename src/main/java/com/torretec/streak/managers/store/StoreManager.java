/*
 * Saves bitmaps as timestamped PNG files in a folder under the public DCIM directory, and keeps a
 * launch counter in private shared preferences. getSaveImagePath builds the target File, which
 * callers pass with the bitmap to saveBitmap. saveBitmap writes the image on a background thread.
 * Back on the main thread it then has the media scanner index the file, records a media store path
 * on the application object, or shows an error. The counter methods wrap getInt and putInt, which
 * both use one preferences file reached through the application singleton.
 */
package com.torretec.streak.managers.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.sedigital.selogutil.SELogUtil;
import com.torretec.streak.MApplication;
import com.torretec.streak.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StoreManager {

    private static final SELogUtil log = new SELogUtil(StoreManager.class);

    private static final String KEY_LAUNCH_COUNT = "launchCount";

    /**
     * Builds a new File on each call but does not create it, and the name only goes down to the
     * second, so two calls in the same second return the same path.
     */
    public static File getSaveImagePath() {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // mkdirs result is ignored; if the folder cannot be made, the later write fails and
        // saveBitmap tells the user.
        File saveDir = new File(dcim.getAbsolutePath(), "Camera Streak");
        saveDir.mkdirs();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date(System.currentTimeMillis());
        String fileName = String.format("Camera_Streak_%s.png", formatter.format(date));

        return new File(saveDir, fileName);
    }

    /**
     * Returns at once, and the result is handled later on the main thread. The file branch uses
     * params[0] and the media store branch uses the captured bitmap, which are the same object
     * passed to execute.
     */
    public static void saveBitmap(final Bitmap bitmap, final File file) {
        new AsyncTask<Bitmap, Void, String>() {
            @Override
            protected String doInBackground(Bitmap... params) {
                String path = null;
                String dirState = Environment.getExternalStorageState();

                if (Environment.MEDIA_MOUNTED.equals(dirState)){
                    try {
                        FileOutputStream outStream = new FileOutputStream(file);
                        params[0].compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        outStream.close();
                        // This line is reached only after close returns, so an exception from
                        // opening or closing the stream leaves path null and onPostExecute reports
                        // the failure.
                        path =  file.getAbsolutePath();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }else {
                    // No external storage: hand the image to the media store instead
                    path = MediaStore.Images.Media.insertImage(MApplication.getInstance().getContentResolver(),
                            bitmap, file.getName(), "Created with Camera Streak");

                }
                return path;
            }

            @Override
            protected void onPostExecute(final String imgPath) {

                // A null path means that neither the file nor the media store took the image: the
                // user is told, and no earlier URL is kept for sharing. Otherwise a written file is
                // handed to the scanner so the gallery sees it, or the media store path is stored.
                if (imgPath == null) {
                    log.e("image not saved: " + file);
                    Toast.makeText(MApplication.getInstance(), R.string.save_error, Toast.LENGTH_LONG).show();
                    MApplication.getInstance().setSaveImgUrl(null);
                } else if (file.exists()){
                    MediaScannerConnection.scanFile(MApplication.getInstance(), new String[]{imgPath}, new String[]{"image/*"}, null);
                }else {
                    MApplication.getInstance().setSaveImgUrl(imgPath);
                }
            }
        }.execute(bitmap);
    }


    public static int getLaunchCount(){
        // Returns 0 until setLaunchCount has stored a value.
        return getInt(KEY_LAUNCH_COUNT, 0);
    }

    public static void setLaunchCount(int num){
        putInt(KEY_LAUNCH_COUNT, num);
    }

    public static void putInt(String key, int value) {
        // commit writes synchronously, so the calling thread waits until the value is saved.
        getSharedPreferences().edit().putInt(key, value).commit();
    }

    public static int getInt(String key, int defaultValue) {
        return getSharedPreferences().getInt(key, defaultValue);
    }

    /**
     * Each call looks up the same private file, named after MApplication's simple class name.
     */
    public static SharedPreferences getSharedPreferences() {
        return MApplication.getInstance().getSharedPreferences(MApplication.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
