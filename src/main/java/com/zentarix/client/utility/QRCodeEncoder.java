package com.zentarix.client.utility;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a barcode (the app uses QR codes of plain text) into a square black-on-white Bitmap.
 */
public final class QRCodeEncoder
{
	/** Quiet zone, in modules, around the code when a margin is asked for (the QR standard's 4) */
	private static final int MARGIN_MODULES = 4;

	private final String mContents;
	private final BarcodeFormat mFormat;
	private final int mDimension;

	/**
	 * @param data text to encode
	 * @param bundle extra data of structured types; text ("TEXT_TYPE") needs none
	 * @param type kind of data; only "TEXT_TYPE" is used, it encodes data as it is
	 * @param format name of a BarcodeFormat, e.g. BarcodeFormat.QR_CODE.toString()
	 * @param dimension side of the bitmap, pixels
	 */
	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension)
	{
		mContents = data;
		mFormat = BarcodeFormat.valueOf(format);
		mDimension = dimension;
	}

	/**
	 * @param withMargin true keeps the white quiet zone around the code inside the bitmap, false
	 * lets the code fill the bitmap
	 */
	public Bitmap encodeAsBitmap(boolean withMargin) throws WriterException
	{
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// Text outside ISO-8859-1 (e.g. a Cyrillic Wi-Fi name) is encoded as UTF-8.
		if (!isLatin1(mContents))
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, withMargin ? MARGIN_MODULES : 0);

		BitMatrix matrix = new MultiFormatWriter().encode(mContents, mFormat, mDimension, mDimension, hints);
		final int width = matrix.getWidth();
		final int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
		{
			final int offset = y * width;
			for (int x = 0; x < width; x++)
				pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private static boolean isLatin1(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) > 0xFF)
				return false;
		}
		return true;
	}
}
