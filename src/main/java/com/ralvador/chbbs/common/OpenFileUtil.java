package com.ralvador.chbbs.common;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Intents that open a downloaded file with the app that handles its type, chosen by the file's
 * extension; an apk opens the package installer.
 */
public class OpenFileUtil {

	private static final String APK_TYPE = "application/vnd.android.package-archive";

	/** Extension and MIME type pairs; other extensions are looked up in MimeTypeMap. */
	private static final String[][] TYPES = {
		{"apk", APK_TYPE},
		{"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"},
		{"jpg", "image/*"}, {"jpeg", "image/*"}, {"png", "image/*"}, {"gif", "image/*"}, {"bmp", "image/*"},
		{"mp3", "audio/*"}, {"wav", "audio/*"}, {"ogg", "audio/*"}, {"m4a", "audio/*"}, {"amr", "audio/*"},
		{"mp4", "video/*"}, {"3gp", "video/*"}, {"avi", "video/*"}, {"mkv", "video/*"}, {"rmvb", "video/*"},
		{"ts", "video/*"}, {"flv", "video/*"},
		{"pdf", "application/pdf"}, {"doc", "application/msword"}, {"docx", "application/msword"},
		{"xls", "application/vnd.ms-excel"}, {"xlsx", "application/vnd.ms-excel"},
		{"ppt", "application/vnd.ms-powerpoint"}, {"pptx", "application/vnd.ms-powerpoint"},
		{"chm", "application/x-chm"}, {"zip", "application/zip"}, {"rar", "application/x-rar-compressed"},
	};

	/** A view Intent for the file at filePath, typed by its extension (any type when unknown). */
	public static Intent openFile(String filePath) {
		return viewIntent(filePath, getMimeType(filePath));
	}

	/** The package installer's Intent for the apk at filePath. */
	public static Intent getApkFileIntent(String filePath) {
		return viewIntent(filePath, APK_TYPE);
	}

	private static Intent viewIntent(String filePath, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), type);
		return intent;
	}

	private static String getMimeType(String filePath) {
		String name = new File(filePath).getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return "*/*";
		}
		String ext = name.substring(dot + 1).toLowerCase(Locale.US);
		for (String[] pair : TYPES) {
			if (pair[0].equals(ext)) {
				return pair[1];
			}
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type != null ? type : "*/*";
	}
}
