package jp.solvolin.manga_kit.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's media store (authority "media") for the tests: images are rows of the
 * columns inserted; a row is read by its id URI or found by a "column=?" selection. A file handed
 * to the platform as a file:// URI (a camera's output) is scanned in.
 */
public class MediaStoreProvider extends ContentProvider {
	/**
	 * A row's index plus one is its id, because rows are never removed.
	 */
	final List<ContentValues> rows = new ArrayList<ContentValues>();

	/** Records an image file as the gallery would and returns its id URI. */
	public Uri add(String path) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, path);
		return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// The base images URI means a search by selection; for any other URI the last segment is
		// taken as the id.
		String id = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? null : uri.getLastPathSegment();
		for (ContentValues row : rows) {
			boolean match = id != null ? id.equals(row.getAsString(MediaStore.Images.Media._ID))
					: selection == null || selectionArgs[0].equals(row.getAsString(selection.replace("=?", "")));
			if (match) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// Columns the row does not hold come back as null.
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		// Ids start at 1 and stay unique because delete never removes a row.
		row.put(MediaStore.Images.Media._ID, (long) rows.size() + 1);
		rows.add(row);
		// The id is appended to the URI passed in, whichever URI that is.
		return ContentUris.withAppendedId(uri, rows.size());
	}

	/** MediaStore.scanFile ("scan_file" with the path): records the file and answers with its URI. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// The method name and extras are ignored, so every call adds a new row.
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, add(arg));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
