package com.vallalio.base;

import android.os.Build;

import java.io.File;

public class SystemUtil {

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * True only on the BlueStacks emulator.
	 */
	public static boolean isBlueStacks() {
		return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("bluestacks")
				|| Build.MODEL != null && Build.MODEL.toLowerCase().contains("bluestacks");
	}
}
