package jp.solvolin.manga_kit.imaging.filter.tone;

import org.opencv.core.Mat;

import jp.solvolin.manga_kit.effect.MatEffect;

/**
 * 何もせずに画像をそのまま返す
 */
public final class PassThroughFilter extends MatEffect {

    /**
     * 画像の複製を返す
     * @param image 画像の mat
     * @param colorValue 色の値
     * @param edgeValue エッジの値
     * @return 画像の複製
     */
    @Override
    protected final Mat applyMat(Mat image, int colorValue, int edgeValue){
        // This returns a copy rather than the input, so the caller can release the result without
        // touching the source image.
        return image.clone();
    }
}
