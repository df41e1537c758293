/*
 * Reduces an image to one color on a transparent base. The image is grayed, then raised along a
 * sine curve whose levels are floored to multiples of 5. An adaptive threshold, with a block size
 * that grows with edgeValue, splits it into black and white. Inverting that makes the dark parts
 * the mask through which color is painted.
 */
package jp.solvolin.manga_kit.imaging.filter.tone;

import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

import jp.solvolin.manga_kit.imaging.util.MatUtils;
import jp.solvolin.manga_kit.effect.MatEffect;
import jp.solvolin.manga_kit.model.Rgba;

/**
 * 色調フィルタ。
 * 色を変える場合はこのクラスを継承して setColor で色を設定する。
 *
 */
public class ColorToneFilter extends MatEffect {

    /**
     * Stays null until a subclass calls setColor, which each shown subclass does in its
     * constructor.
     */
    private Rgba color;

    /**
     * 共通の色フィルタを定義する
     * @param color 加えたい色
     */
    protected final void setColor(Rgba color){

        this.color = color;

    }

    /**
     * 色を付ける(元画像の色はグレーになる)
     * @param image 画像の mat
     * @return 色調フィルタが付いた画像
     */
    @Override
    protected final Mat applyMat(Mat image, int colorValue, int edgeValue){

        //トーンカーブを掛ける
        Mat curve = toneCurve(image, colorValue, edgeValue);

        //色を加える
        Mat colored = blendColor(curve, image.size(), image.type());

        curve.release();

        return colored;

    }

    /*
     * トーンカーブを掛ける内部処理。
     */
    private final Mat toneCurve(Mat original, int colorValue, int edgeValue){

        //1 チャンネルの画像にする
        Mat gray = MatUtils.toGray(original);

        //トーンカーブを掛ける
        Mat curve = MatUtils.applyCurve(gray, 0, 255.0f, 5);

        //エッジの値に応じたブロックサイズで閾値処理をする
        Mat threshold = MatUtils.adjustThreshold(curve, (int)(edgeValue * 0.3f));

        curve.release();
        gray.release();

        return threshold;

    }

    /*
     * 色調を乗算する内部処理
     */
    private final Mat blendColor(Mat curve, Size size, int type){

        //画像の色を反転する
        Mat inverse = MatUtils.applyRampLut(curve);

        //色を加える
        Mat base = new Mat(size, type, new Scalar(0,0,0,0));
        // Pixels that were dark after thresholding are 255 in inverse, so only they take color;
        // the rest keep base's zeros.
        Mat colored = MatUtils.tintWithColor(base, inverse, color);

        inverse.release();
        base.release();

        return colored;

    }

}
