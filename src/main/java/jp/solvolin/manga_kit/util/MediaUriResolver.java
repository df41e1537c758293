/*
 * Maps a shared or picked image URI to a MediaStore images URI whose file path can be read. A file
 * URI is looked up by its path; a media document becomes a content URI built from its numeric id;
 * any other URI is kept as given. Each non-file result is returned only if a query for DATA gives
 * a first row with a non-null value; otherwise the result is null.
 */
package jp.solvolin.manga_kit.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 共有・選択された画像のURIを、ファイルパス(MediaStore.Images.ImageColumns.DATA)を
 * 引けるメディアストアのURIに変換します<br>
 */
public class MediaUriResolver {
    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

    /**
     * @return 変換後のURI。ファイルパスを引けない場合は null
     */
    public static Uri resolveUri(Context context, Uri uri) {
        // A file URI has no MediaStore id, so the row whose DATA equals the path supplies one;
        // when no row matches, the result is null.
        if ("file".equals(uri.getScheme())) {
            // file:// はメディアストアのエントリをパスで探す
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.ImageColumns._ID },
                    MediaStore.Images.ImageColumns.DATA + "=?", new String[] { uri.getPath() }, null);
            Uri resolved = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    resolved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                }
                cursor.close();
            }
            return resolved;
        }
        if (MEDIA_DOCUMENTS.equals(uri.getAuthority()) && DocumentsContract.isDocumentUri(context, uri)) {
            // "image:123" の形式
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(split[split.length - 1]));
        }
        // This query only checks that a path can be read; the URI itself is returned unchanged.
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
        if (cursor == null) {
            return null;
        }
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return path != null ? uri : null;
    }
}
