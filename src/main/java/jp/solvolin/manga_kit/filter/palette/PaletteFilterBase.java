/*
 * Base for four-color palette effects: the image is turned to gray, reshaped by a curve driven by
 * attackFactor, turned back into RGBA and then mapped onto the four colors a subclass stores
 * through setColors. The color fields stay null until setColors runs, so a subclass must set them
 * before the first apply.
 */
package jp.solvolin.manga_kit.filter.palette;

import org.opencv.core.Mat;

import jp.solvolin.manga_kit.effect.MatEffect;
import jp.solvolin.manga_kit.model.Rgba;
import jp.solvolin.manga_kit.imaging.util.MatUtils;

public abstract class PaletteFilterBase extends MatEffect {

    private Rgba shadowColor;
    private Rgba midColor;
    private Rgba highlightColor;
    private Rgba lightColor;

    /**
     * The intermediate RGBA Mat is released after mapping, so only the mapped result leaves this
     * method, and the caller owns it.
     */
    @Override
    protected final Mat applyMat(final Mat src, final int attackFactor, final int resistFactor) {
        Mat threshold = applyThreshold(src, attackFactor);
        Mat termination = applyPaletteMap(threshold);
        threshold.release();
        return termination;
    }

    /**
     * Gray conversion and a curve driven by attackFactor, then conversion to RGBA. Intermediate Mats
     * are released once the next Mat exists.
     */
    private final Mat applyThreshold(final Mat src, final int attackFactor) {
        Mat gray = MatUtils.toGray(src);
        Mat threshold = MatUtils.applyCurve(gray, attackFactor, 255.0f, 5);
        Mat rgba = MatUtils.grayToRgba(threshold);
        threshold.release();
        gray.release();
        return rgba;
    }

    private final Mat applyPaletteMap(final Mat src) {
        return MatUtils.applyFourColorMap(src, new int[]{10,127,245}, shadowColor, midColor, highlightColor, lightColor);
    }

    /**
     * Keeps the given references without copying them; since Rgba fields are public, later edits
     * to these objects change this filter's colors.
     */
    public final void setColors(final Rgba shadowColor, final  Rgba midColor, final Rgba highlightColor, final Rgba lightColor) {
        this.shadowColor = shadowColor;
        this.midColor = midColor;
        this.highlightColor = highlightColor;
        this.lightColor = lightColor;
    }
}
