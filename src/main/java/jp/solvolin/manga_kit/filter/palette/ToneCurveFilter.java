/*
 * Each replaced channel comes from a 256-entry table that buildWaveCurve makes from a linear ramp
 * between min and max plus a sine wave, clamped to 0..255. Only the channel 1 table depends on
 * attackFactor.
 */
package jp.solvolin.manga_kit.filter.palette;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import jp.solvolin.manga_kit.effect.MatEffect;
import jp.solvolin.manga_kit.imaging.util.MatUtils;

/**
 * Applies lookup curves to HSV channels 1 and 2, then converts the merged image to RGBA.
 */
public final class ToneCurveFilter extends MatEffect {

    @Override
    protected Mat applyMat(final Mat src, final int attackFactor, final int resistFactor) {
        Mat hsv = MatUtils.rgbaToHsv(src);
        // チャンネルごとに分割し、1番と2番のチャンネルをトーンカーブで補正する
        List<Mat> list = new ArrayList <Mat>();
        Core.split(hsv, list);
        // Core.split writes new per-channel Mats into list, so hsv can be freed here.
        hsv.release();

        Mat saturation = adjustFirstChannel(list.get(1), attackFactor);
        // remove returns the old channel Mat so it can be released, and the adjusted Mat is
        // inserted at the same index to keep the channel order for merge.
        list.remove(1).release();
        list.add(1, saturation);
        Mat value = adjustSecondChannel(list.get(2), attackFactor);
        list.remove(2).release();
        list.add(2, value);

        Mat dst = new Mat(
                list.get(0).size(),
                CvType.CV_8UC3,
                new Scalar(0.0, 0.0, 0.0, 0.0)
        );
        // marge
        Core.merge(list, dst);
        Mat rgba = MatUtils.hsvToRgba(dst);

        // The lists' channel Mats and dst are freed. Only rgba is returned to the caller.
        for (Mat item: list) {
            item.release();
        }
        list.clear();
        dst.release();
        return rgba;
    }

    /**
     * channel 1 curve adjust
     */
    private Mat adjustFirstChannel(final Mat src, final int attackFactor) {
        // attackFactor / 2 and / 5 are integer divisions done before the float conversion. For
        // example, attackFactor 100 gives min -150, max 380, amplitude 20 and phase 0.75 of a
        // cycle, so entry 0 is -150 + (int)(20·sin(1.5π)) = -170, which is clamped to 0.
        float min = attackFactor - 250;
        float max = 430 - attackFactor / 2;
        float tyouten = 0.75f;
        float ishikisa = attackFactor / 5;

        return MatUtils.applyLookupTable(
                src,
                buildWaveCurve(min, max, tyouten, ishikisa, 1.0f)

        );
    }

    /**
     * channel 2 curve adjust
     */
    private Mat adjustSecondChannel(final Mat src, final int attackFactor) {
        // Zero amplitude leaves a pure ramp from 0 toward 330 with step 330/255≈1.294: entry 197
        // maps to 254, and every entry from 198 on is clamped to 255.
        float min = 0.0f;
        float max = 155.0f + 175.0f;
        float tyouten = 0.0f;
        float ishikisa = 0.0f;

        return MatUtils.applyLookupTable(
                src,
                buildWaveCurve(min, max, tyouten, ishikisa, 1.0f)
        );
    }

    /**
     * ルックアップテーブル波形作成
     * @param min 最小値
     * @param max 最大値
     * @param tyouten 位相
     * @param ishiki 振幅
     * @param count カウント
     */
    private byte[] buildWaveCurve(final float min, final float max, final float tyouten, final float ishiki, final float count) {
        int[] linear = buildLinearRamp(min, max);
        byte[] dst = new byte[256];
        // count full sine periods span the 256 entries, and tyouten shifts the phase by that
        // fraction of a cycle; the int cast truncates toward zero.
        for(int i = 0 ; i<256; i++) {
            // 波を作る
            int wave = (int)(ishiki * Math.sin( 2.0f * count * (float) Math.PI * i / 256 + 2.0f * tyouten * (float) Math.PI));
            dst[i]= clampToByte(wave + linear[i]);
        }
        return dst;
    }

    /**
     * 線形グラデーションを作成
     * @param min 最小値
     * @param max 最大値
     */
    private int[] buildLinearRamp(final float min, final float max) {
        int[] dst = new int[256];
        float amount =  (max - min) / 255.0f;
        for(int i = 0 ; i<256; i++) {
            dst[i] =(int)(i*amount + min);
        }
        return dst;
    }

    private byte clampToByte(int val) {
        if (val < 0) {
            val = 0;
        }
        if (val > 255) {
            val = 255;
        }
        // byteValue keeps the low 8 bits, so 200 is stored as the Java byte -56 with the same bit
        // pattern.
        return Integer.valueOf(val).byteValue();
    }
}
