/*
 * Writes a bitmap as a JPEG off the main thread. Back on the main thread, it hides the snapshot
 * view and shows a toast with the saved path, or a failure message when the path comes back null.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 保存截图: writes the picture to the pictures folder and tells the media scanner, then hides
 * the snapshot and says where it went.
 */
public class ImageSaveTask extends AsyncTask<Void, Void, String> {
    private final Context mContext;
    private final View mSnapshot;
    private final Bitmap mBitmap;

    public ImageSaveTask(Context context, View snapshot, Bitmap bitmap) {
        mContext = context.getApplicationContext();
        mSnapshot = snapshot;
        mBitmap = bitmap;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The file goes in the app's own pictures folder, named from the current time in
        // milliseconds.
        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "shot_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality is 90 on a scale of 0 to 100.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        // The scan runs after try-with-resources has closed the stream, so the scanner sees the
        // whole file. The nulls mean no mime type and no callback.
        MediaScannerConnection.scanFile(mContext, new String[]{file.getPath()}, null, null);
        return file.getPath();
    }

    @Override
    protected void onPostExecute(String path) {
        // The snapshot hides whether the save worked or failed.
        mSnapshot.setVisibility(View.GONE);
        Toast.makeText(mContext, path != null ? "截图已保存: " + path : "截图保存失败", Toast.LENGTH_SHORT).show();
    }
}
