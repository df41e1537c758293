/*
 * Stacks up to two full-size images, loaded from file paths, in a view added to the parent frame.
 * The inner view keeps one slot for each image plus a list whose order is the draw order, so the
 * image set most recently is drawn last, on top. On-screen drawing and renderBitmap both stretch
 * every layer over the whole target area. recycle frees the bitmaps but leaves the view in place.
 */
package jp.solvolin.manga_kit.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawingLayer {
	private class ImageLayerView extends View {
		private List<BitmapDrawable> layers;
		private BitmapDrawable screenDrawable;
		private BitmapDrawable toneDrawable;
		private int viewWidth;
		private int viewHeight;
		private Context context;

		public ImageLayerView(Context context) {
			super(context);
			this.layers = new ArrayList<>();
			this.context = context;
		}

		/**
		 * Removing and recycling the old bitmap first means the replacement is appended at the end
		 * of the list and so draws above the other slot's image.
		 */
		public void setScreenImage(String path) {
			if (screenDrawable != null) {
				layers.remove(screenDrawable);
				screenDrawable.getBitmap().recycle();
			}

			if (path == null) {
				screenDrawable = null;
			} else {
				// If decodeFile fails, no drawable is made and the slot stays empty.
				screenDrawable = loadDrawable(path);
				if (screenDrawable != null) {
					layers.add(screenDrawable);
				}
			}

			invalidate();
		}

		public void setToneImage(String path) {
			if (toneDrawable != null) {
				layers.remove(toneDrawable);
				toneDrawable.getBitmap().recycle();
			}

			if (path == null) {
				toneDrawable = null;
			} else {
				toneDrawable = loadDrawable(path);
				if (toneDrawable != null) {
					layers.add(toneDrawable);
				}
			}

			invalidate();
		}

		public void clearScreen() {
			setScreenImage(null);
		}

		public void clearTone() {
			setToneImage(null);
		}


		public List<BitmapDrawable> getLayers() {
			return layers;
		}

		/**
		 * Recycles the bitmaps and empties the layers list, so a later draw or render finds no
		 * layer.
		 */
		public void recycleImages() {
			if (screenDrawable != null) {
				screenDrawable.getBitmap().recycle();
				screenDrawable = null;
			}
			if (toneDrawable != null) {
				toneDrawable.getBitmap().recycle();
				toneDrawable = null;
			}
			layers.clear();
		}

		private BitmapDrawable loadDrawable(String path) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			viewWidth = w;
			viewHeight = h;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Bounds are reset on each draw from the size stored in onSizeChanged, so every layer
			// is stretched to the view regardless of its aspect ratio.
			for (BitmapDrawable bd : layers) {
				bd.setBounds(0, 0, viewWidth, viewHeight);
				bd.draw(canvas);
			}
		}
	}

	private Context context;
	private FrameLayout parent;
	private ImageLayerView layerView;

	public DrawingLayer(Context context, FrameLayout parent) {
		this.context = context;
		this.parent = parent;
		this.layerView = new ImageLayerView(this.context);
		this.parent.addView(layerView, new FrameLayout.LayoutParams
				(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Passes the path to the inner view's tone slot; setTone and the two clear methods likewise
	 * map onto the opposite-named inner methods.
	 */
	public void setScreen(String path) {
		layerView.setToneImage(path);
	}

	public void setTone(String path) {
		layerView.setScreenImage(path);
	}

	public void clearScreen() {
		layerView.clearTone();
	}

	public void clearTone() {
		layerView.clearScreen();
	}

	/**
	 * Returns null when layerView is missing or holds no layers; otherwise a new ARGB_8888 bitmap
	 * of the given size with every layer stretched to fill it in list order.
	 */
	public Bitmap renderBitmap(int width, int height) {
		Bitmap image = null;
		if (layerView != null) {
			List<BitmapDrawable> layers = layerView.getLayers();
			if (layers.size() >= 1) {
				image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(image);
				for (BitmapDrawable bd : layers) {
					bd.setBounds(0, 0, width, height);
					bd.draw(canvas);
				}
			}
		}
		return image;
	}

	/**
	 * Leaves layerView attached to the parent, so it still draws, now with an empty layer list.
	 */
	public void recycle() {
		if (layerView != null) {
			layerView.recycleImages();
		}
	}
}
