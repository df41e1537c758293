/*
 * Returns a deep copy of src, so the result can be released independently of the source.
 */
package jp.solvolin.manga_kit.filter.palette;

import org.opencv.core.Mat;

import jp.solvolin.manga_kit.effect.MatEffect;

public final class PassThroughFilter extends MatEffect {
    @Override
    protected final Mat applyMat(final Mat src, final int attackFactor, final int resistFactor) {
        return src.clone();
    }
}
