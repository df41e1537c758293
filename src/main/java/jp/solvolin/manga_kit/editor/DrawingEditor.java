/*
 * Keeps a drawing view and an effect pipeline in step with the user's material choices. Lookup
 * maps are built from parallel name and material arrays at construction, before the view exists.
 * Each setter for screen, tone, pattern, edge or color records the choice in a SelectionState,
 * pushes that one setting into the pipeline, then runs the whole pipeline again on the untouched
 * base bitmap. Stroke, pen color, tone bitmap and mode settings skip the pipeline and go straight
 * to the view. release must be the last call, since it nulls the view and pipeline that the other
 * methods use.
 */
package jp.solvolin.manga_kit.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import jp.solvolin.android.lib.view.PaintView;
import jp.solvolin.manga_kit.data.MaterialLists;
import jp.solvolin.manga_kit.effect.EffectPipeline;
import jp.solvolin.manga_kit.model.ClassPair;
import jp.solvolin.manga_kit.model.FilterClassHolder;
import jp.solvolin.manga_kit.model.IntHolder;

/**
 * Wraps a PaintView added to the container and re-renders its base bitmap through an
 * EffectPipeline whenever a screen, tone, pattern, edge value or color value is chosen.
 */
public class DrawingEditor {
	/**
	 * Last chosen value for each control; starts at the first entry of each material name list and
	 * at 0 for the two numeric values.
	 */
	public static class SelectionState {
		public String screenName = MaterialLists.inkThumbNames[0];
		public String toneName = MaterialLists.paperThumbNames[0];
		public String patternName = MaterialLists.textureThumbNames[0];
		public int edgeValue = 0;
		public int colorValue = 0;
	}

	private Context context;
	private FrameLayout container;
	private Bitmap baseBitmap;
	private PaintView drawView;
	private EffectPipeline composer;
	/**
	 * Name-to-material lookups; a name absent from its list maps to null, which the setters pass
	 * on to the pipeline unchanged.
	 */
	private final Map<String, ClassPair> screenByName;
	private final Map<String, FilterClassHolder> toneByName;
	private final Map<String, IntHolder> patternByName;
	private SelectionState state;

	public DrawingEditor(Context context, FrameLayout container, Bitmap baseBitmap) {
		this.context = context;
		this.container = container;
		this.baseBitmap = baseBitmap;
		this.screenByName = createScreenMap();
		this.toneByName = createToneMap();
		this.patternByName = createPatternMap();

		initViews();
	}

	private void initViews() {
		this.composer = new EffectPipeline();
		this.state = new SelectionState();

		// The view starts on the raw base bitmap; no effect is applied until a setter or
		// applyDefaults renders.
		this.drawView = new PaintView(context, baseBitmap);
		FrameLayout.LayoutParams lpa = new FrameLayout.LayoutParams
				(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		this.container.addView(drawView, lpa);
	}

	/**
	 * Resets screen, tone, edge value and color value to their first entries and renders once; the
	 * pattern is left as it was.
	 */
	public void applyDefaults() {
		state.screenName = MaterialLists.inkThumbNames[0];
		ClassPair classPair = screenByName.get(state.screenName);
		composer.setPreset(classPair);

		state.toneName = MaterialLists.paperThumbNames[0];
		FilterClassHolder fch = toneByName.get(state.toneName);
		composer.setPostEffect(fch);

		state.edgeValue = 0;
		composer.setEdgeValue(state.edgeValue);

		state.colorValue = 0;
		composer.setColorValue(state.colorValue);

		// One render after all four settings, where the single setters each render on their own.
		Bitmap effectBitmap = composer.applyEffects(baseBitmap);
		drawView.setBaseBitmap(effectBitmap);
		effectBitmap.recycle();
	}

	public void setScreen(String name) {
		state.screenName = name;
		ClassPair classPair = screenByName.get(name);
		composer.setPreset(classPair);
		// The pipeline is always applied to the original baseBitmap, never to an earlier result,
		// so choices replace rather than stack: picking screen A then screen B renders baseBitmap
		// with B only, plus the tone, pattern and values already set.
		Bitmap effectBitmap = composer.applyEffects(baseBitmap);
		drawView.setBaseBitmap(effectBitmap);
		effectBitmap.recycle();
	}

	public void setTone(String name) {
		state.toneName = name;
		FilterClassHolder fch = toneByName.get(name);
		composer.setPostEffect(fch);
		Bitmap effectBitmap = composer.applyEffects(baseBitmap);
		drawView.setBaseBitmap(effectBitmap);
		effectBitmap.recycle();
	}

	public void setPattern(String name) {
		state.patternName = name;
		IntHolder ih = patternByName.get(name);
		// Unlike the other pipeline settings, the pattern also needs the context's Resources,
		// passed here with the looked-up entry.
		composer.setOverlayTexture(ih, context.getResources());
		Bitmap effectBitmap = composer.applyEffects(baseBitmap);
		drawView.setBaseBitmap(effectBitmap);
		effectBitmap.recycle();
	}

	public void setEdgeValue(int edgeValue) {
		state.edgeValue = edgeValue;
		composer.setEdgeValue(edgeValue);
		Bitmap effectBitmap = composer.applyEffects(baseBitmap);
		drawView.setBaseBitmap(effectBitmap);
		effectBitmap.recycle();

	}

	public void setColorValue(int colorValue) {
		state.colorValue = colorValue;
		composer.setColorValue(colorValue);
		Bitmap effectBitmap = composer.applyEffects(baseBitmap);
		drawView.setBaseBitmap(effectBitmap);
		effectBitmap.recycle();
	}

	public void setPenStroke(float width) {
		drawView.setPenStroke(width);
	}

	public void setPenColor(int color) {
		drawView.setPenColor(color);
	}

	public void setToneStroke(float width) {
		drawView.setToneStroke(width);
	}

	public void setEraserStroke(float width) {
		drawView.setEraserStroke(width);
	}

	public void setToneBitmap(Bitmap bmp) {
		drawView.setToneBitmap(bmp);
	}

	public void setToneResource(int resId) {
		// Decodes the resource as ARGB_8888, hands it to the view through setToneBitmap, then
		// recycles the decoded copy.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap tmp = BitmapFactory.decodeResource(context.getResources(), resId, opts);
		setToneBitmap(tmp);
		tmp.recycle();
	}

	public void setDrawMode(int mode) {
		drawView.setDrawMode(mode);
	}

	public void setPenDrawEnable(boolean enable) {
		drawView.setPenDrawEnable(enable);
	}

	/**
	 * Delegates to PaintView.renderBitmap, which returns the rendered bitmap.
	 */
	public Bitmap renderBitmap(int width, int height) {
		return drawView.renderBitmap(width, height);
	}

	/**
	 * Frees the view's bitmaps and resets the pipeline, then drops both references; the container
	 * still holds the view, and baseBitmap is left to the caller.
	 */
	public void release() {
		drawView.recycleAll();
		drawView = null;

		composer.reset();
		composer = null;
	}

	/**
	 * Pairs names with materials by index, so inkMaterials must be at least as long as
	 * inkThumbNames; a duplicated name keeps the material of its last index.
	 */
	private Map<String, ClassPair> createScreenMap() {
		Map<String, ClassPair> map = new HashMap<>();
		for (int i = 0; i < MaterialLists.inkThumbNames.length; ++i) {
			map.put(MaterialLists.inkThumbNames[i], MaterialLists.inkMaterials[i]);
		}
		return map;
	}

	private Map<String, FilterClassHolder> createToneMap() {
		Map<String, FilterClassHolder> map = new HashMap<>();
		for (int i = 0; i < MaterialLists.paperThumbNames.length; ++i) {
			map.put(MaterialLists.paperThumbNames[i], MaterialLists.paperMaterials[i]);
		}
		return map;
	}

	private Map<String, IntHolder> createPatternMap() {
		Map<String, IntHolder> map = new HashMap<>();
		for (int i = 0; i < MaterialLists.textureThumbNames.length; ++i) {
			map.put(MaterialLists.textureThumbNames[i], MaterialLists.textureMaterials[i]);
		}
		return map;
	}
}
