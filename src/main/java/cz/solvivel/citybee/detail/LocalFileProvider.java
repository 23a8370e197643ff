/*
 * Serves the files that DetailDataManager keeps in its cache directory to other components through
 * content URIs, read-only. openFile makes sure the directory is known by creating the
 * DetailDataManager instance if needed, takes the URI's last path segment as the file name, and
 * opens that file for reading.
 */
package cz.solvivel.citybee.detail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Provider of the authority citybee.localfile: content://citybee.localfile/NAME opens the file NAME
 * stored by DetailDataManager in its cache dir (the downloaded images of stored details), read-only.
 */
public class LocalFileProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Nothing is prepared here, because the cache directory is resolved in openFile, which
		// creates the DetailDataManager instance when the directory is still unset.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// staticCacheDir is set once DetailDataManager exists
		if (DetailDataManager.staticCacheDir == null) {
			DetailDataManager.getInstance(getContext());
		}
		String name = uri.getLastPathSegment();
		if (name == null) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(DetailDataManager.staticCacheDir, name);
		// A missing name and a directory both end here, so the caller gets FileNotFoundException
		// instead of a descriptor.
		if (!file.isFile()) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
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
