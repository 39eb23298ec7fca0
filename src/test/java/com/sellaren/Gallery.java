package com.sellaren;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The phone's gallery and media store, another program: the picture a user picks is the one file
 * picture() writes, and its file path is what the media store answers for any picture's Uri.
 */
public class Gallery extends ContentProvider {
	private static String sPath;

	/** Puts the picture in the phone's gallery, under the activity's files. */
	public static void picture(Activity activity, byte[] bytes) throws Exception {
		File file = new File(activity.getFilesDir(), "DCIM/photo-" + Integer.toHexString(Arrays.hashCode(bytes)) + ".jpg");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		sPath = file.getPath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
		cursor.addRow(new Object[] { sPath });
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
