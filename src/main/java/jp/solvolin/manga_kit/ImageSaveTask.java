/*
 * Merges one or more bitmaps into a single image and saves it. Each non-null bitmap is drawn in
 * order, stretched to the first bitmap's size, onto a new ARGB canvas. The result is written as a
 * PNG named by a millisecond timestamp in the app directory and registered in MediaStore. The
 * callback gets onStart on the UI thread before the work. onResult then receives the file path
 * (null on failure or cancel) and the path part of the content URI.
 */
package jp.solvolin.manga_kit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import util.log.Logger;
import jp.solvolin.manga_kit.util.AppStorage;

public class ImageSaveTask extends AsyncTask<Bitmap, Void, String> {

    public interface ImageSaveCallback {
        void onStart();

        void onResult(String imagePath, String contentPath);
    }

    public ImageSaveTask(Context context, ImageSaveCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private final ImageSaveCallback callback;
    private final Context context;

    private String contentPath;

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground.
        callback.onStart();
    }

    @Override
    protected String doInBackground(Bitmap... params) {
        return saveBitmap(params);
    }

    @Override
    protected void onCancelled() {
        // After a cancel, onPostExecute is not called, so the result is reported here with a null
        // image path.
        callback.onResult(null, contentPath);
    }

    @Override
    protected void onPostExecute(String result) {
        onSaved(result);
    }

    protected String saveBitmap(Bitmap... params) {
        String path = null;

        if (params == null || params.length < 1) {
            return null;
        }

        // The first bitmap sets the output size and must be non-null. Example: a first bitmap of
        // 600x800 and a second of 300x400 both end up drawn at 600x800.
        int w = params[0].getWidth();
        int h = params[0].getHeight();

        Bitmap composition = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composition);
        // Later bitmaps are drawn over earlier ones, and null entries are skipped.
        for (Bitmap item : params) {
            if (item != null) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), item);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(canvas);
            }
        }

        // 画像ファイルを保存
        FileOutputStream out = null;
        try {
            final String name = createFileName();
            path = AppStorage.getAppDirectory().getPath() + "/" + name;
            out = new FileOutputStream(path);
            // PNG is lossless, so Android ignores the quality value 100.
            composition.compress(Bitmap.CompressFormat.PNG, 100, out);

            /*
             * ContentProviderに保存
             */

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // The DATA column points the media entry at the file just written.
            values.put(MediaStore.Images.Media.DATA, path);

            ContentResolver cr = context.getContentResolver();
            Uri contentUri
                    = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI is turned into an IOException, so the catch reports failure. The PNG
            // already written stays on disk.
            if (contentUri == null) {
                throw new IOException("MediaStore insert failed: " + path);
            }

            // Kept in a field, because onSaved and onCancelled read it on the UI thread after this
            // background step.
            contentPath = contentUri.getPath();
            Logger.debug("contentPath: %s", contentPath);
        } catch (IOException e) {
            // Any IOException makes the reported path null. contentPath keeps whatever value it
            // had.
            path = null;
            Logger.error(e, "Catch!");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }

        // Reached on success and on failure, since the catch does not rethrow.
        composition.recycle();

        return path;
    }

    protected void onSaved(String result) {
        callback.onResult(result, contentPath);
    }

    private String createFileName() {
        final Date now = Calendar.getInstance().getTime();
        final SimpleDateFormat format
                = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());

        return format.format(now) + ".png";
    }

}
