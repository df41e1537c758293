// Stand-in for OpenCV's Android helper Utils: converts pixels between a Bitmap and an 8-bit Mat
// in Java. bitmapToMat makes an RGBA CV_8UC4 Mat; matToBitmap reads CV_8UC4 (RGBA), CV_8UC3
// (RGB, opaque) or CV_8UC1 (gray, opaque) Mats of the bitmap's size.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class Utils {
	private Utils() {
	}

	public static void bitmapToMat(Bitmap bitmap, Mat mat) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] bytes = new byte[pixels.length * 4];
		for (int p = 0, j = 0; p < pixels.length; p++, j += 4) {
			int color = pixels[p];
			bytes[j] = (byte) (color >> 16);
			bytes[j + 1] = (byte) (color >> 8);
			bytes[j + 2] = (byte) color;
			bytes[j + 3] = (byte) (color >>> 24);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, bytes);
	}

	public static void matToBitmap(Mat mat, Bitmap bitmap) {
		int width = mat.cols();
		int height = mat.rows();
		int channels = mat.channels();
		if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
			throw new IllegalArgumentException("Mat " + width + "x" + height + " does not match Bitmap "
					+ bitmap.getWidth() + "x" + bitmap.getHeight());
		}
		if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
			throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4: " + CvType.typeToString(mat.type()));
		}
		Mat source = mat.isContinuous() ? mat : mat.clone();
		byte[] bytes = new byte[width * height * channels];
		source.get(0, 0, bytes);
		if (source != mat) {
			source.release();
		}
		int[] pixels = new int[width * height];
		for (int p = 0, j = 0; p < pixels.length; p++, j += channels) {
			int r = bytes[j] & 0xff;
			int g = channels == 1 ? r : bytes[j + 1] & 0xff;
			int b = channels == 1 ? r : bytes[j + 2] & 0xff;
			int a = channels == 4 ? bytes[j + 3] & 0xff : 0xff;
			pixels[p] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
