package com.vallalio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

	/**
	 * Decodes the image sampled down toward the screen width times scale.
	 */
	public static Bitmap decodeSampleBitMapFromFile(Context context, String path, float scale) {
		int width = (int) (context.getResources().getDisplayMetrics().widthPixels * scale);
		return decodeSampleBitMap(context, path, width, width);
	}

	/**
	 * Decodes the image with the largest power-of-two sample size that keeps it at least reqW x
	 * reqH; null when the file is missing or no image.
	 */
	public static Bitmap decodeSampleBitMap(Context context, String path, int reqW, int reqH) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * A readable file path for a file or content Uri; a content Uri without a file behind it is
	 * copied into the cache folder first.
	 */
	public static String getPath(Context context, Uri uri) throws IOException {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
			return uri.getPath();
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			try {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null
						&& new File(cursor.getString(column)).canRead()) {
					return cursor.getString(column);
				}
			} finally {
				cursor.close();
			}
		}
		File file = new File(context.getCacheDir(), "picked_image");
		try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
		}
		return file.getPath();
	}

	public static boolean CopySdcardFile(String fromFile, String toFile) {
		try (InputStream in = new FileInputStream(fromFile); OutputStream out = new FileOutputStream(toFile)) {
			copy(in, out);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static Bitmap getBitmapFromAssets(Context context, String path) {
		try (InputStream in = context.getAssets().open(path)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
