package jp.solvolin.manga_kit.imaging.filter.lut;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import jp.solvolin.manga_kit.imaging.util.MatUtils;
import jp.solvolin.manga_kit.effect.MatEffect;
import jp.solvolin.manga_kit.model.Rgba;

/**
 * LutFilter は Look Up Table の略
 * OpenCV の LookUp Table API を用いて、RGBA のチャンネルごとに色の割り当てを変える
 */
public class LutFilter extends MatEffect {

    //各色の最大値を格納する。
    private final Rgba maxColor;

    /**
     *
     * @param max RGBA 形式の LUT の最大値を定義する
     */
    protected LutFilter(Rgba max){

        // The colour is copied, so the caller's Rgba can change later without affecting this
        // filter.
        maxColor = new Rgba(max);

    }


    @Override
    protected Mat applyMat(Mat image, int colorValue, int edgeValue){

        //元画像をチャンネルごとに分ける
        ArrayList<Mat> channels = new ArrayList<Mat>();
        Core.split(image, channels);


        //各色ごとに LUT を適用する
        List<Mat> lutApplied = applyChannelLuts(channels);


        //分けたチャンネルを解放する
        releaseMats(channels);

        // The merged Mat keeps the input's size and type, so the channel count must match the
        // input.
        Mat merged = new Mat(image.size(), image.type(), new Scalar(0,0,0,0));
        Core.merge(lutApplied, merged);

         //LUT を適用したチャンネルを解放する
        releaseMats(lutApplied);

        return merged;

    }

    /*
     * 既に使い終わった Mat オブジェクトを解放するための補助メソッド。
     * この Mat オブジェクトのリストは消去される
     */
    public void releaseMats(List<Mat> mats){

        for(Mat mat : mats){
            mat.release();
        }

        // The list is cleared so that released Mats cannot be used again through it.
        mats.clear();

    }


    /**
     * 各色の成分に対して個別に LUT を適用する。
     * @param mats 画像 Mat の各成分のリスト。順番が狂うと色が狂う。順番は RGBA の順番で決まる
     */
    public List<Mat> applyChannelLuts(List<Mat> mats){

        List<Mat> result = new ArrayList<Mat>();

        //色の最大値の配列を作っておく
        final int[] maxValues = {
            maxColor.red & 0xff, //符号を消しておく、そうしないと -1 と 255 の区別がつかない
            maxColor.green & 0xff,
            maxColor.blue & 0xff,
            maxColor.alpha & 0xff,
        };


        // maxValues holds four entries, so an image with more than four channels throws an
        // exception here.
        for(int i = 0; i < mats.size(); i++){

            //Mat の配列のインデックスに従って LUT の最大値が決定する
            byte[] list = buildLut(maxValues[i]);
            // The order of channel i decides which maximum it gets; the RGBA order must match the
            // split.
            Mat applied = MatUtils.applyLookupTable(mats.get(i), list);

            result.add(applied);

        }

        return result;

    }

    /*
     * 設定に応じた LookUp Table を作成する。
     */
    protected byte[] buildLut(final int max){

        final int total = 0x00000100;
        final int thMax = 0x000000ff;
        final int thMin = 0x00000000;
        final int minColor = 0x00000000;
        // This is the scale factor: with max 0xeb (235), dist is about 0.92, so input 255 maps to
        // 235.
        final float dist = max / 255.0f;

        //0 を基本として初期化
        byte[] list = new byte[total];

        for(int i = 0; i < list.length; i++){

            //LUT の最大値を決定する
            Integer value = (int)(i * dist);
            // The clamps keep each value in 0..255 before narrowing to a byte; with max ≤ 255
            // neither clamp ever fires.
            value = (value > thMax) ? thMax : value;
            value = (value < minColor) ? thMin : value;

            list[i] = value.byteValue();

        }

        return list;

    }

}
