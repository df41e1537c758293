/*
 * Layers several effects over one source bitmap. setPreset builds the primary and secondary
 * effects, setPostEffect and setOverlayTexture add optional stages, and two setters hold the
 * integers passed to every effect. applyEffects runs the primary effect, draws the overlay and
 * then the secondary result onto that output, and finally runs the post effect. Each stage's old
 * effect is released before it is replaced, and reset releases all four.
 */
package jp.solvolin.manga_kit.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.imaging.filter.screen.ScreenToneOverlay;
import jp.solvolin.manga_kit.model.ClassPair;
import jp.solvolin.manga_kit.model.FilterClassHolder;
import jp.solvolin.manga_kit.model.IntHolder;
import jp.solvolin.manga_kit.registry.FilterRegistry;
import jp.solvolin.manga_kit.registry.PaletteRegistry;

public final class EffectPipeline {

	private Effect secondaryEffect;
	private Effect primaryEffect;
	private ClassPair preset;
	private Effect postEffect;
	private Effect overlayEffect;
	private int edgeValue;
	private int colorValue;
	private IntHolder overlayTexture;
	private final Paint paint;
	
	/**
	 * The second setPreset replaces the first, and releaseSecondary then drops the secondary
	 * effect it built, so a new pipeline has only a primary effect.
	 */
	public EffectPipeline() {
		super();
		setPreset(FilterRegistry.DEFAULT);
		setPreset(PaletteRegistry.DEFAULT);
		releaseOverlay();
		releaseSecondary();
		paint = new Paint();
	}

	public final void setPreset(ClassPair preset) {
		this.preset = preset;
		
		// The two checked exceptions are rethrown wrapped. Any other exception is only printed,
		// which can leave primaryEffect or secondaryEffect null.
		try {
			initPrimaryEffect(preset);
			initSecondaryEffect(preset);
		} catch (Exception e) {
			if(e instanceof IllegalAccessException || e instanceof InstantiationException){
				throw new RuntimeException(e);
			}
			e.printStackTrace();
		}
	}

	private final void initPrimaryEffect(ClassPair preset) throws IllegalAccessException, InstantiationException {
		if(primaryEffect != null){
			primaryEffect.release();
			primaryEffect = null;
		}
		primaryEffect = preset.first.newInstance();
	}

	private final void initSecondaryEffect(ClassPair preset) throws  IllegalAccessException, InstantiationException {
		if(secondaryEffect != null){
			secondaryEffect.release();
			secondaryEffect = null;
		}
		// Only a preset identical to FilterRegistry.DEFAULT gets no secondary effect.
		secondaryEffect = preset == FilterRegistry.DEFAULT?null:preset.second.newInstance();
	}

	public final void setPostEffect(final FilterClassHolder filterClassHolder) {
		if(postEffect != null){
			postEffect.release();
			postEffect = null;
		}
		// Unlike setPreset, every failure here is rethrown, and postEffect stays null.
		try {
			postEffect = filterClassHolder.filterClass.newInstance();
		} catch (Exception e) {
			if(e instanceof IllegalAccessException || e instanceof InstantiationException){
				throw new RuntimeException(e);
			}
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public final void setEdgeValue(int edgeValue) {
		this.edgeValue = edgeValue;
	}

	public final void setColorValue(int colorValue) {
		this.colorValue = colorValue;
	}

	public final void setOverlayTexture(IntHolder overlayTexture, Resources resources) {
		this.overlayTexture = overlayTexture;
		if(overlayEffect != null){
			overlayEffect.release();
			overlayEffect = null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Marking the resource as high density lets BitmapFactory scale the texture to the device
		// density.
		options.inDensity = DisplayMetrics.DENSITY_HIGH;
		this.overlayEffect = new ScreenToneOverlay(BitmapFactory.decodeResource(resources, overlayTexture.value, options), 1);
	}

	public final Bitmap applyEffects(Bitmap bitmap) {
		// With no primary effect, an immutable copy is returned, so the caller still gets a new
		// bitmap of its own.
		if(primaryEffect == null){
			return bitmap.copy(bitmap.getConfig(), false);
		}

		Bitmap primaryEffectApplied = primaryEffect.apply(bitmap, colorValue, edgeValue);

		// The Canvas needs the primary effect to return a mutable bitmap. Overlay and secondary
		// layers are drawn into that bitmap in place.
		Canvas canvas = new Canvas(primaryEffectApplied);
		if(overlayEffect != null){
			drawOverlay(canvas, primaryEffectApplied);
		}
		// The secondary effect starts from the untouched input, not the primary output, and is
		// drawn last at full alpha.
		if(secondaryEffect != null){
			drawSecondary(canvas, bitmap);
		}

		final Bitmap ret;
		if(postEffect != null){
			ret = postEffect.apply(primaryEffectApplied, colorValue, edgeValue);
			// The intermediate bitmap is recycled once the post effect has produced its own. The
			// input bitmap is never recycled here.
			primaryEffectApplied.recycle();
		}else{
			ret = primaryEffectApplied;
		}
		return ret;
	}

	private final void drawOverlay(Canvas canvas, Bitmap primaryEffectApplied) {
		final Bitmap overlayApplied = overlayEffect.apply(primaryEffectApplied, colorValue, edgeValue);
		// The shared paint's alpha is set on every draw, so one layer's alpha never carries over
		// to another: 70 for texture tx_09, 190 for all others.
		if(R.drawable.tx_09 == overlayTexture.value){
			paint.setAlpha(70);
		}else{
			paint.setAlpha(190);
		}
		canvas.drawBitmap(overlayApplied, canvas.getMatrix(), paint);
		overlayApplied.recycle();
	}

	private final void drawSecondary(Canvas canvas, Bitmap bitmap) {
		final Bitmap secondaryApplied = secondaryEffect.apply(bitmap, colorValue, edgeValue);
		paint.setAlpha(255);
		canvas.drawBitmap(secondaryApplied, canvas.getMatrix(), paint);
		secondaryApplied.recycle();
	}

	/**
	 * The preset, texture and integer values are kept. Until setPreset runs again, applyEffects
	 * just returns copies.
	 */
	public final void reset() {
		releasePostEffect();
		releaseOverlay();
		releasePrimary();
		releaseSecondary();
	}

	private final void releasePostEffect() {
		if(postEffect != null){
			postEffect.release();
			postEffect = null;
		}
	}

	private final void releaseSecondary() {
		if(secondaryEffect != null){
			secondaryEffect.release();
			secondaryEffect = null;
		}
	}

	private final void releasePrimary() {
		if(primaryEffect != null){
			primaryEffect.release();
			primaryEffect = null;
		}
	}

	private final void releaseOverlay() {
		if(overlayEffect != null){
			overlayEffect.release();
			overlayEffect = null;
		}
	}

}
