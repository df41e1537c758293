/*
 * Lets the user place, move, scale, rotate, flip and delete bitmap stamps inside a FrameLayout,
 * and flattens them into one bitmap. Children are told apart by their Integer tag: 0, 1 and 2 are
 * the three shared handle views, and stamps get tags from 3 upward, which the scanning loops use
 * to pick them out. Selecting a stamp re-adds it as the last child and lays the handles on its
 * corners. The bottom-right handle drives scale and rotation, the top-right one deletes and the
 * bottom-left one flips. Touching the bare canvas clears the selection, and disable and enable
 * switch all touch handling off and on.
 */
package jp.solvolin.manga_kit.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.solvolin.android.lib.view.DragListener;
import jp.solvolin.android.lib.view.DragTouchListener;
import jp.solvolin.android.lib.view.StampView;

public class StampManager {
	private StampView activeStamp;
	private FrameLayout canvas;
	private Context context;
	private ImageView rightTopHandle;
	private ImageView leftBottomHandle;
	private ImageView rightBottomHandle;
	/**
	 * Negated angle of the unrotated image's bottom-right corner from its centre, y up; set in
	 * selectStamp and added to the handle angle, so an unmoved handle gives rotation 0.
	 */
	private double baseRotation;
	private double defaultScale = 1;
	private double defaultRotation = 0;
	/**
	 * Tags below 3 are reserved for the handles, so stamp tags start here and only grow.
	 */
	private int nextTag = 3;
	private boolean suspended = false;

	private DragListener resizeListener = new DragListener() {
		@Override
		public void onDragStart(View view) {
			// NO-OP
		}

		@Override
		public void onDragMove(View view, int x, int y, int prevX , int prevY) {
			// Scale is the handle centre's distance from the stamp centre divided by half the
			// original diagonal, and rotation is the handle's angle plus baseRotation. For a
			// 200x100 stamp the half diagonal is about 111.8, so a handle 223.6 from the centre
			// gives scale 2. At offset (100, 50) the angle is atan2(-50, 100), about -26.57, and
			// baseRotation is +26.57, so rotation is 0.
			int[] targetPos = new int[2];
			targetPos[0] = view.getWidth() / 2 + prevX;
			targetPos[1] = view.getHeight() / 2 + prevY;
			int[] center = activeStamp.getStampCenterPosition();

			int[] stampSize = activeStamp.getOriginalStampSize();
			double defaultDistance = computeDistance(stampSize[0] / 2, stampSize[1] / 2, 0, 0);
			double newDistance = computeDistance
					(targetPos[0], targetPos[1], center[0], center[1]);
			double scale = newDistance / defaultDistance;

			double angle = computeAngle
					(targetPos[0] - center[0], (targetPos[1] - center[1]) * -1);
			double rotate = angle + baseRotation;

			activeStamp.setStampScale(scale);
			activeStamp.setStampRotate(rotate);
			int[] boundingSize = computeBoundingSize(stampSize, scale, rotate);
			FrameLayout.LayoutParams lpa = (FrameLayout.LayoutParams) activeStamp.getLayoutParams();

			// Margins move back by half the growth of the bounding box so the stamp's centre stays
			// put; e.g. width 200 to 300 moves leftMargin left by 50. These two lines must run
			// before width and height are overwritten, since they read the old size.
			lpa.leftMargin -= (boundingSize[0] - lpa.width) / 2;
			lpa.topMargin -= (boundingSize[1] - lpa.height) / 2;
			lpa.width = boundingSize[0];
			lpa.height = boundingSize[1];
			activeStamp.setLayoutParams(lpa);
			placeRightTopHandle();
			placeLeftBottomHandle();
		}

		@Override
		public void onDragEnd(View view) {
			// NO-OP
		}
	};

	private DragListener moveListener = new DragListener() {
		@Override
		public void onDragStart(View view) {
			StampView stamp = (StampView) view;
			selectStamp(stamp);
		}

		@Override
		public void onDragMove(View view, int x, int y, int prevX , int prevY) {
			// All three handles shift by prevX - x and prevY - y, the same delta for each, so they
			// keep their layout relative to one another.
			int offsetX = prevX - x;
			int offsetY = prevY - y;
			moveView(rightBottomHandle, offsetX, offsetY);
			moveView(rightTopHandle, offsetX, offsetY);
			moveView(leftBottomHandle, offsetX, offsetY);
		}

		@Override
		public void onDragEnd(View view) {
			// NO-OP
		}
	};

	private View.OnTouchListener selectTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
				// Lifting a finger on the top-right handle deletes the active stamp and selects
				// the topmost one left.
				case MotionEvent.ACTION_UP:
					deselectStamp(activeStamp);
					break;
			}
			return true;
		}
	};

	private View.OnTouchListener flipTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					flipSelectedStamp();
					break;
			}
			return true;
		}
	};

	/**
	 * Any touch on the empty canvas, whatever its action, clears the selection; returning true
	 * consumes the event.
	 */
	private View.OnTouchListener canvasTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			clearSelection();
			return true;
		}
	};

	public StampManager(Context context, FrameLayout parent,
						int rightBottomResId, int rightTopResId, int leftBottomResId) {
		this.canvas = parent;
		this.context = context;
		this.canvas.setOnTouchListener(canvasTouchListener);

		createRightBottomHandle(rightBottomResId);
		createRightTopHandle(rightTopResId);
		createLeftBottomHandle(leftBottomResId);
	}

	public void setDefaultScale(double scale) {
		defaultScale = scale;
	}

	public void addStampFromFile(String path) {
		addStamp(decodeFile(path));
	}

	public void addStamp(Bitmap bitmap) {
		StampView stamp = new StampView(context, bitmap);
		stamp.setStampScale(defaultScale);
		stamp.setStampRotate(defaultRotation);
		stamp.setTag(nextTag);
		nextTag += 1;

		int[] boundingSize = computeBoundingSize
				(stamp.getOriginalStampSize(), defaultScale, defaultRotation);
		FrameLayout.LayoutParams lpa = new FrameLayout.LayoutParams(boundingSize[0], boundingSize[1]);
		// New stamps start 10 px from the top-left corner, sized to their scaled, rotated bounding
		// box.
		lpa.leftMargin = 10;
		lpa.topMargin = 10;
		stamp.setLayoutParams(lpa);
		stamp.setDragControllerListener(moveListener);

		// selectStamp is what adds the stamp to the canvas; until then it is not a child.
		selectStamp(stamp);
	}

	public void clearSelection() {
		removeHandleByTag(2);
		removeHandleByTag(1);
		removeHandleByTag(0);
		if (activeStamp != null) {
			activeStamp.setActive(false);
			activeStamp.invalidate();
		}
		activeStamp = null;
		canvas.invalidate();
	}

	public void disable() {
		// The suspended flag makes repeated disable or enable calls no-ops, so listeners are not
		// detached or attached twice in a row.
		if (!suspended) {
			suspended = true;
			// Every child with a tag of 3 or more is cast to StampView, and every tag is cast to
			// Integer, so any other view on this canvas needs a null tag or an Integer below 3.
			int count = canvas.getChildCount();
			for (int index = 0; index < count; ++index) {
				Integer tag = (Integer) (canvas.getChildAt(index)).getTag();
				if (tag != null && tag >= 3) {
					final StampView stamp = (StampView) canvas.getChildAt(index);
					stamp.detachTouchListener();
					stamp.setActive(false);
					stamp.invalidate();
				}
			}
			removeHandleByTag(2);
			removeHandleByTag(1);
			removeHandleByTag(0);
			activeStamp = null;
			canvas.setOnTouchListener(null);
			canvas.invalidate();
		}
	}

	public void enable() {
		if (suspended) {
			suspended = false;
			int count = canvas.getChildCount();
			for (int index = 0; index < count; ++index) {
				Integer tag = (Integer) (canvas.getChildAt(index)).getTag();
				if (tag != null && tag >= 3) {
					final StampView stamp = (StampView) canvas.getChildAt(index);
					stamp.attachTouchListener();
				}
			}
			canvas.setOnTouchListener(canvasTouchListener);
			canvas.invalidate();
		}
	}

	private void attachRightTopHandle() {
		placeRightTopHandle();
		canvas.addView(rightTopHandle);
	}

	/**
	 * Centres the handle on the corner point reported by the stamp by subtracting half the
	 * handle's own size from each coordinate.
	 */
	private void placeRightTopHandle() {
		int[] position = activeStamp.getStampRightTopPosition();
		FrameLayout.LayoutParams lpa =
				(FrameLayout.LayoutParams) rightTopHandle.getLayoutParams();
		lpa.leftMargin = position[0] - lpa.width / 2;
		lpa.topMargin = position[1] - lpa.height / 2;
		rightTopHandle.setLayoutParams(lpa);
	}

	private void attachLeftBottomHandle() {
		placeLeftBottomHandle();
		canvas.addView(leftBottomHandle);
	}

	private void placeLeftBottomHandle() {
		int[] position = activeStamp.getStampLeftBottomPosition();
		FrameLayout.LayoutParams lpa =
				(FrameLayout.LayoutParams) leftBottomHandle.getLayoutParams();
		lpa.leftMargin = position[0] - lpa.width / 2;
		lpa.topMargin = position[1] - lpa.height / 2;
		leftBottomHandle.setLayoutParams(lpa);
	}

	private void attachRightBottomHandle() {
		int[] position = activeStamp.getStampRightBottomPosition();
		FrameLayout.LayoutParams lpa =
				(FrameLayout.LayoutParams) rightBottomHandle.getLayoutParams();
		lpa.leftMargin = position[0] - lpa.width / 2;
		lpa.topMargin = position[1] - lpa.height / 2;
		rightBottomHandle.setLayoutParams(lpa);
		canvas.addView(rightBottomHandle);
	}

	private void selectStamp(StampView stamp) {
		// Runs only when a different stamp, compared by tag, is chosen; reselecting the active
		// stamp changes nothing.
		if (activeStamp == null
				|| ((Integer) activeStamp.getTag()).intValue() != ((Integer) stamp.getTag()).intValue()) {
			clearSelection();
			// Removing the stamp's own view before re-adding it moves it to the end of the child
			// list, so it draws on top and findTopStamp finds it first.
			removeHandleByTag(((Integer) stamp.getTag()).intValue());
			activeStamp = stamp;
			activeStamp.setActive(true);

			int[] stampSize = activeStamp.getOriginalStampSize();
			// For a 200x100 image this is -atan2(-100, 200), about +26.57 degrees.
			baseRotation = computeAngle(stampSize[0], stampSize[1] * -1) * -1;

			canvas.addView(stamp);
			// Handles are added after the stamp so they draw above it.
			attachRightBottomHandle();
			attachLeftBottomHandle();
			attachRightTopHandle();
			canvas.invalidate();
		}
	}

	private void deselectStamp(StampView stamp) {
		// Removes the stamp view and recycles its image, then selects the last remaining stamp or,
		// if none is left, removes the handles.
		removeHandleByTag(((Integer) stamp.getTag()).intValue());
		stamp.recycleStamp();
		StampView topStamp = findTopStamp();
		if (topStamp != null) {
			selectStamp(topStamp);
		} else {
			removeHandleByTag(2);
			removeHandleByTag(1);
			removeHandleByTag(0);
		}
	}

	private void removeAllStamps() {
		// Recycles each stamp's image, then removes every child, handles included, so the canvas
		// is empty afterwards.
		int count = canvas.getChildCount();
		for (int index = 0; index < count; ++index) {
			Integer tag = (Integer) (canvas.getChildAt(index)).getTag();
			if (tag != null && tag >= 3) {
				final StampView stamp = (StampView) canvas.getChildAt(index);
				stamp.recycleStamp();
			}
		}
		canvas.removeAllViews();
		activeStamp = null;
	}

	private StampView findTopStamp() {
		StampView topStamp = null;
		int count = canvas.getChildCount();
		// Scans from the last child backward because later children draw on top.
		for (int index = count - 1; index >= 0; --index) {
			Integer tag = (Integer) (canvas.getChildAt(index)).getTag();
			if (tag != null && tag >= 3) {
				topStamp = (StampView) canvas.getChildAt(index);
				break;
			}
		}
		return topStamp;
	}

	private void flipSelectedStamp() {
		if (activeStamp != null) {
			activeStamp.toggleFlipHorizontal();
			activeStamp.invalidate();
		}
	}

	public void release() { removeAllStamps(); }

	/**
	 * Only the first child with a matching tag is removed; the loop stops right after, so the
	 * shifted indices are never read.
	 */
	private void removeHandleByTag(int resourceTag) {
		int count = canvas.getChildCount();
		for (int index = 0; index < count; ++index) {
			Integer tag = (Integer) (canvas.getChildAt(index)).getTag();
			if (tag != null && tag == resourceTag) {
				canvas.removeViewAt(index);
				break;
			}
		}
	}

	private Bitmap decodeFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	private Bitmap decodeResource(int resourceId) {
		return BitmapFactory.decodeResource(context.getResources(), resourceId);
	}

	private void createRightBottomHandle(int resourceId) {
		rightBottomHandle = new ImageView(context);
		final Bitmap srcBitmap = decodeResource(resourceId);
		rightBottomHandle.setImageBitmap(srcBitmap);

		DragTouchListener dragListener = new DragTouchListener();
		dragListener.setDragListener(resizeListener);
		rightBottomHandle.setOnTouchListener(dragListener);
		rightBottomHandle.setTag(1);
		FrameLayout.LayoutParams lpa = new FrameLayout.LayoutParams
				(srcBitmap.getWidth(), srcBitmap.getHeight());
		rightBottomHandle.setLayoutParams(lpa);
	}

	private void createRightTopHandle(int resourceId) {
		rightTopHandle = new ImageView(context);
		final Bitmap srcBitmap = decodeResource(resourceId);
		rightTopHandle.setImageBitmap(srcBitmap);
		rightTopHandle.setOnTouchListener(selectTouchListener);
		rightTopHandle.setTag(0);
		FrameLayout.LayoutParams lpa = new FrameLayout.LayoutParams(srcBitmap.getWidth(), srcBitmap.getHeight());
		rightTopHandle.setLayoutParams(lpa);
	}

	private void createLeftBottomHandle(int resourceId) {
		leftBottomHandle = new ImageView(context);
		final Bitmap srcBitmap = decodeResource(resourceId);
		leftBottomHandle.setImageBitmap(srcBitmap);
		leftBottomHandle.setOnTouchListener(flipTouchListener);
		leftBottomHandle.setTag(2);
		FrameLayout.LayoutParams lpa = new FrameLayout.LayoutParams
				(srcBitmap.getWidth(), srcBitmap.getHeight());
		leftBottomHandle.setLayoutParams(lpa);
	}

	private void moveView(View view, int diffX, int diffY) {
		FrameLayout.LayoutParams lpa =
				(FrameLayout.LayoutParams) view.getLayoutParams();
		lpa.leftMargin += diffX;
		lpa.topMargin += diffY;
		view.setLayoutParams(lpa);
	}

	/**
	 * Width and height of the box around a rectangle scaled by scale and rotated by angle degrees:
	 * w|cos|+h|sin| by w|sin|+h|cos|, truncated to int. A 200x100 stamp at scale 1 gives 200x100
	 * at 0 degrees, 100x200 at 90 and 212x212 at 45.
	 */
	private int[] computeBoundingSize(final int[] srcSize, final double scale, final  double angle) {
		double newValue;
		int[] margin = new int[2];
		double newAngle = Math.toRadians(angle);

		newValue = srcSize[0] * scale * Math.abs(Math.cos(newAngle)) +
				srcSize[1] * scale * Math.abs(Math.sin(newAngle));
		margin[0] = (int) newValue;

		newValue = srcSize[0] * scale * Math.abs(Math.sin(newAngle)) +
				srcSize[1] * scale * Math.abs(Math.cos(newAngle));
		margin[1] = (int) newValue;

		return margin;
	}

	/**
	 * Takes x before y and swaps them for atan2; the result is in degrees from -180 to 180.
	 */
	private double computeAngle(int x, int y) { return Math.toDegrees(Math.atan2(y, x)); }

	private double computeDistance(int x1, int y1, int x2, int y2) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		return Math.sqrt(dx * dx + dy * dy);
	}

	public Bitmap renderStamps(int width, int height) {
		Bitmap image = null;
		if (canvas != null) {
			List<StampView> stampList = new ArrayList<>();
			int count = canvas.getChildCount();
			for (int index = 0; index < count; ++index) {
				Integer tag = (Integer) (canvas.getChildAt(index)).getTag();
				if (tag != null && tag >= 3) {
					stampList.add((StampView) canvas.getChildAt(index));
				}
			}

			if (stampList.size() >= 1) {
				// The output scale comes from the width ratio alone, so height only sizes the
				// bitmap; e.g. a 1000 px wide canvas rendered at 2000 px doubles every stamp's
				// size and margins.
				double renderScale = (double)width / canvas.getWidth();
				image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				final Canvas drawingCanvas = new Canvas(image);
				Bitmap stampRendered;
				Canvas stampCanvas;
				Rect stampRect = new Rect();
				for (StampView currentStamp : stampList) {
					double stampScale = currentStamp.getStampScale();
					double stampRotate = currentStamp.getStampRotate();
					boolean stampFlipH = currentStamp.getFlipHorizontal();

					double scale = stampScale * renderScale;
					int[] originalSize = currentStamp.getOriginalStampSize();
					int[] boundingSize = computeBoundingSize
							(originalSize, scale, stampRotate);
					stampRendered = Bitmap.createBitmap(boundingSize[0], boundingSize[1],
							Bitmap.Config.ARGB_8888);
					stampCanvas = new Canvas(stampRendered);
					// The canvas turns by the negated angle because Canvas.rotate turns clockwise
					// while stamp angles here count counterclockwise; the flip is applied about
					// the same centre.
					stampCanvas.rotate((float)(stampRotate * -1), boundingSize[0] / 2, boundingSize[1] / 2);
					if (stampFlipH) {
						stampCanvas.scale(-1, 1, boundingSize[0] / 2, boundingSize[1] / 2);
					}
					// Centres the scaled image inside the bounding box; for a 200x100 image at
					// scale 1 and 90 degrees, the box is 100x200 and the rect runs from (-50, 50)
					// to (150, 150) before rotation.
					stampRect.set((int)((boundingSize[0] - originalSize[0] * scale) / 2),
							(int)((boundingSize[1] - originalSize[1] * scale) / 2),
							(int)((boundingSize[0] - originalSize[0] * scale) / 2 + originalSize[0] * scale),
							(int)((boundingSize[1] - originalSize[1] * scale) / 2 + originalSize[1] * scale));
					BitmapDrawable bd = currentStamp.getStampDrawable();
					bd.setBounds(stampRect);
					bd.draw(stampCanvas);
					FrameLayout.LayoutParams lpa = (FrameLayout.LayoutParams) currentStamp.getLayoutParams();
					// The stamp's margins, scaled like its size, place the box's top-left corner
					// in the output.
					drawingCanvas.drawBitmap(stampRendered,
							(int)(lpa.leftMargin * renderScale), (int)(lpa.topMargin * renderScale), null);
					stampRendered.recycle();
				}
			}
		}
		return image;
	}
}
