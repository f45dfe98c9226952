package com.ralvador.chbbs.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes QR code images that a phone scans to open a page of the forum.
 */
public class QRCodeUtil {

	private static final String TAG = "QRCodeUtil";

	/**
	 * Encodes content as a QR code of widthPix x heightPix pixels (black on white) and writes it
	 * as a PNG to filePath, making its folder when needed. With a logo, the logo is drawn in the
	 * middle at a fifth of the code's width (the code then uses the highest error correction so
	 * that it still reads). Returns false when nothing was written.
	 */
	public static boolean createQRImage(String content, int widthPix, int heightPix, Bitmap logoBm, String filePath) {
		if (content == null || content.length() == 0 || widthPix <= 0 || heightPix <= 0 || filePath == null) {
			return false;
		}
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, logoBm != null ? ErrorCorrectionLevel.H : ErrorCorrectionLevel.M);
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);

			int[] pixels = new int[widthPix * heightPix];
			for (int y = 0; y < heightPix; y++) {
				for (int x = 0; x < widthPix; x++) {
					pixels[y * widthPix + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);

			if (logoBm != null && logoBm.getWidth() > 0 && logoBm.getHeight() > 0) {
				int logoW = widthPix / 5;
				int logoH = logoW * logoBm.getHeight() / logoBm.getWidth();
				int left = (widthPix - logoW) / 2;
				int top = (heightPix - logoH) / 2;
				new Canvas(bitmap).drawBitmap(logoBm, null, new Rect(left, top, left + logoW, top + logoH), null);
			}

			File file = new File(filePath);
			File dir = file.getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
				return false;
			}
			// written aside and then renamed, so a screen reading the file never sees half of it
			File part = File.createTempFile(file.getName(), ".part", dir);
			FileOutputStream out = new FileOutputStream(part);
			try {
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					return false;
				}
			} finally {
				out.close();
			}
			return part.renameTo(file);
		} catch (WriterException e) {
			Log.w(TAG, "encode " + content + ": " + e);
		} catch (IOException e) {
			Log.w(TAG, "write " + filePath + ": " + e);
		}
		return false;
	}
}
