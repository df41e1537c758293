package jp.solvolin.manga_kit.imaging.util;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import jp.solvolin.manga_kit.model.Rgba;

/**
 * OpenCV のヘルパークラス。
 * よく使う加工に使う関数をまとめている
 *
 */
public final class MatUtils {

    /**
     * rgbaToRgb で変換した画像に Imgproc の変換(COLOR_RGB2HSV)を掛ける
     *
     * @param image 元画像
     * @return 変換後の 3 チャンネルの画像
     */
    public static final Mat rgbaToHsv(Mat image){


        final Mat hsv = new Mat(image.size(), CvType.CV_8UC3, new Scalar(0,0,0,0));
        final Mat rgb = rgbaToRgb(image);


        // The RGB Mat is only an intermediate, so it is released once the conversion is done.
        Imgproc.cvtColor(rgb, hsv, Imgproc.COLOR_RGB2HSV);

        rgb.release();


        return hsv;

    }

    /**
     * Imgproc の変換(COLOR_HSV2RGB)を掛けた後に rgbToRgba を適用する
     *
     * @param image フィルタをかける画像
     * @return 変換後の画像
     */
    public static final Mat hsvToRgba(Mat image){

        Mat rgb = new Mat(image.size(), CvType.CV_8UC3, new Scalar(0,0,0,0));


        Imgproc.cvtColor(image, rgb, Imgproc.COLOR_HSV2RGB);


        final Mat rgba = rgbToRgba(rgb);

        rgb.release();

        return rgba;

    }


    /**
     * 画像を 1 チャンネルの画像に変換する
     * @param image
     * @return 加工した後の画像
     */
    public static final Mat toGray(Mat image){

        Mat gray = new Mat(image.size(), CvType.CV_8UC1, new Scalar(0,0,0,0));


        // The two arguments after the destination are passed to Imgproc as they stand; the result
        // replaces the preallocated Mat.
        Imgproc.cvtColor(image, gray, Imgproc.COLOR_RGB2GRAY, 1);

        return gray;

    }

    /**
     * 画像を 4 チャンネルの画像に変換する
     *
     * @param image
     * @return 変換後の画像
     */
    public static final Mat rgbToRgba(Mat image){

        Mat rgba = new Mat(image.size(), CvType.CV_8UC4, new Scalar(0,0,0,0));


        Imgproc.cvtColor(image, rgba, Imgproc.COLOR_RGB2RGBA, 4);

        return rgba;

    }

    /**
     * 画像を 3 チャンネルの画像に変換する
     *
     * @param image 画像の mat
     * @return 変換後の画像の mat
     */
    public static final Mat rgbaToRgb(Mat image){

        Mat rgb = new Mat(image.size(), CvType.CV_8UC3, new Scalar(0,0,0,0));


        Imgproc.cvtColor(image, rgb, Imgproc.COLOR_RGBA2RGB, 3);

        return rgb;

    }

    /**
     * 画像を 4 チャンネルの画像に変換する(COLOR_GRAY2RGBA)
     * @param image 変換したい画像
     * @return 変換後の画像
     */
    public static final Mat grayToRgba(Mat image){

        Mat mat = new Mat(image.size(), CvType.CV_8UC4, new Scalar(0,0,0,0));


        Imgproc.cvtColor(image, mat, Imgproc.COLOR_GRAY2RGBA, 4);

        return mat;

    }

    /**
     * 画像に LookUp Table を適用する
     *
     * @param image LookUp Table を適用する画像
     * @param table 256 要素の LookUp Table
     * @return 適用された画像
     */
    public static final Mat applyLookupTable(Mat image, byte[] table){

        //ルックアップテーブルを作成する
        Mat lookupTable = new Mat(256, 1, image.type(), new Scalar(0,0,0,0));
        Mat result = new Mat(image.size(), CvType.CV_8UC1, new Scalar(0,0,0,0));


        // The table must hold 256 entries for each channel of the image type, or the put call will
        // not fill the table.
        lookupTable.put(0, 0, table);

        //LUT をピクセルに適用する
        Core.LUT(image, lookupTable, result);

        lookupTable.release();

        return result;

    }

    /**
     * 画像の各チャンネルにトーンカーブを掛ける。
     * boundary より小さい値は cos、それ以外は sin で補正し、color の倍数に揃える。
     *
     *
     * @param image 画像
     * @param boundary トーンカーブの境界値
     * @param span 補正の大きさ
     * @param color 値を揃える刻み幅
     * @return トーンカーブを掛けた後の画像
     */
    public static final Mat applyCurve(Mat image, int boundary, float span, int color){

        //マルチチャネルのルックアップテーブルを作る
        final int channels = image.channels();
        // The table uses the image's own type, so there is one entry per channel for each of the
        // 256 levels.
        final Mat lookupTable = new Mat(256, 1, image.type());
        final Mat toned = new Mat(image.size(), CvType.CV_8UC1, new Scalar(0,0,0,0));

        //色ごとの濃さを入れるルックアップテーブルを初期化。配列に色ごとの要素を入れ込む
        final int COLOR_MAX = 256;
        final byte[] lut = new byte[COLOR_MAX * channels];
        int level = 0;


        for(int i = 0; i < COLOR_MAX; i++){

            for(int rgb = 0; rgb < channels; rgb++){

                //黒く飛ぶ
                if(i < boundary){
                    // Below the boundary, values are pulled down by span × cos. With boundary 0
                    // this branch never runs, because i < 0 is always false.
                    level = (int)(i - span * (Math.cos(i * Math.PI/2 / boundary))); // π / 2　はラジアン角数値で 90°
                    // Integer division snaps each value to a multiple of color; with color 5, a
                    // value of 132 becomes 130.
                    level = (level / color) * color;
                    // Negative values are clamped to 0 before the byte cast, so they cannot wrap
                    // around to bright values.
                    lut[i * channels + rgb] = (level < 0) ? 0 : (byte)level;
                }
                else{
                    //白く飛ぶ
                    level = (int)(i + span * (Math.sin((i - boundary) * Math.PI/2 / (COLOR_MAX - boundary))));
                    level = (level / color) * color;
                    // Values above 255 are clamped to 0xff, because the byte cast would otherwise
                    // wrap them to dark values.
                    lut[i * channels + rgb] = (level > 255) ? (byte)0xff : (byte)level;
                }

            }

        }


        //色データをテーブルに入れ込む
        lookupTable.put(0, 0, lut);


        //ルックアップテーブルをコピー先データとして処理を適用する
        Core.LUT(image, lookupTable, toned);

        //メモリを解放する
        lookupTable.release();

        return toned;

    }

    /**
     * ブロックサイズを奇数に調整して画像を閾値処理する
     * @param image 1 チャンネルの画像
     * @param adjusted ブロックサイズの元になる値
     */
    public static final Mat adjustThreshold(Mat image, int adjusted){

        Mat mat = new Mat(image.size(), CvType.CV_8UC1, new Scalar(0,0,0,0));
        //奇数にする
        adjusted = adjusted + (adjusted % 2 ^ 1);
        //1 以下なら 2 を足す
        adjusted = (adjusted <= 1) ? adjusted + 2 : adjusted;


        // The constant passed after the block size is the block size plus 1.
        Imgproc.adaptiveThreshold(image, mat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, adjusted, adjusted + 1);

        return mat;

    }

    /**
     * 画像を色による階調ごとに色のグループを作り、生成された画像を返す
     *
     * @param image グレースケール化されたトーンマップ
     * @param threshold 分布の範囲
     * @return 生成された画像
     */
    public static final Mat applyFourColorMap(final Mat image, final int[] threshold, final Rgba shadowColor, final Rgba midColor, final Rgba highlightColor, final Rgba lightColor){

        final byte[] look = new byte[256 * 4];
        // Only the first three thresholds are read, so the array must hold at least three
        // ascending values in the range 0..256.
        final int[] divisions = new int[threshold.length + 2];
        divisions[0] = 0x00; //0
        // With four thresholds this index would be overwritten by the loop below only if length
        // were 3; it sets the upper bound 256.
        divisions[4] = 0x100;//256
        final Rgba[] colors = {shadowColor, midColor, highlightColor, lightColor};

        for(int i = 0; i < 3; i++){
            divisions[i + 1] = threshold[i];
        }

        //色の階調ごとの lut を作成する
        for(int i = 0; i < 4; i++){
            // Each band fills the levels from its start up to, but not including, the next
            // boundary; bands with reversed bounds stay zero.
            for(int ser = divisions[i]; ser < divisions[i + 1]; ser++){
                look[ser * 4]     = colors[i].red;
                look[ser * 4 + 1] = colors[i].green;
                look[ser * 4 + 2] = colors[i].blue;
                look[ser * 4 + 3] = colors[i].alpha;
            }
        }

        //階調のルックアップ・テーブルを作る
        final Mat lookupTable = new Mat(256, 1, image.type());
        // The table is four-channel because the image has that type, so image must be CV_8UC4 for
        // the put call to fit 1024 bytes.
        lookupTable.put(0, 0, look);


        //ルックアップテーブルの色を変える
        final Mat grouped = new Mat(image.size(), CvType.CV_8UC4, new Scalar(0,0,0,0));
        Core.LUT(image, lookupTable, grouped); //TYPE CV_8UC4

        lookupTable.release();

        return grouped;

    }

    /**
     * Mat を Bitmap に変換する
     * @param image 変換したい画像
     * @return 変換後のビットマップ
     */
    public static final Bitmap toBitmap(Mat image){

        Bitmap bitmap = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.ARGB_8888);

        Utils.matToBitmap(image, bitmap);

        return bitmap;

    }

    /**
     * Bitmap を Mat に変換する
     * @param bitmap
     * @return 変換後の Mat
     */
    public static final Mat toMat(Bitmap bitmap){

        // A collection is requested first because the ARGB_8888 copy allocates a full bitmap.
        System.gc();

        //ARGB_8888 のコピーを作って変換する
        Bitmap source = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        Mat mat = new Mat();

        Utils.bitmapToMat(source, mat);

        // Only the temporary copy is recycled; the caller's bitmap is left untouched.
        source.recycle();

        return mat;

    }

    /**
     * 色を反転させる ルックアップ・テーブルを作る
     * @return 反転用のルックアップ・テーブル
     */
    public static final Mat createInverseRamp(){

        final int entryCount = 256;
        final Mat lookupTable = new Mat(entryCount, 1, CvType.CV_8UC1);
        final byte[] ramp = new byte[entryCount];

        for(int i = 0; i < ramp.length; i++){
            // Entry i maps to 255 - i, so 0 becomes 255 and 200 becomes 55.
            ramp[i] = (byte)(255 - i);
        }

        lookupTable.put(0, 0, ramp);

        return lookupTable;

    }

    /**
     * 画像の階調を反転させる
     * @param src
     * @return 反転させた画像
     */
    public static final Mat applyRampLut(final Mat src){

        Mat mat = src.clone();
        Mat lookupTable = new Mat(256, 1, src.type());
        ArrayList<Mat> list = new ArrayList<Mat>();

        for(int i = 0; i < src.channels(); i++){
            list.add(MatUtils.createInverseRamp());
        }

        // Merging one ramp per channel builds a multichannel table that matches the type of src.
        Core.merge(list, lookupTable);
        Core.LUT(src, lookupTable, mat);

        lookupTable.release();

        for(Mat item : list){
            item.release();
        }

        list.clear();

        return mat;

    }

    /**
     * 色つき画像を描画する作業を補助するメソッド。
     * image を color で塗り、src をマスクにして image の複製に写す。
     * @param image 背景の画像
     * @param src マスクにする画像
     * @param color 塗る色
     * @return 合成した画像
     */
    public static final Mat tintWithColor(Mat image, Mat src, Rgba color){

        Mat merged = image.clone();
        Mat mat = image.clone();
        Mat lookupTable = new Mat(256, 1, CvType.CV_8UC4);

        // The loop writes four bytes per entry, so image must have four channels or the indexes
        // will not match this array.
        byte[] ramp = new byte[256 * image.channels()];

        for(int i = 0; i < 256; i++){
            ramp[i * 4]     = color.red;
            ramp[i * 4 + 1] = color.green;
            ramp[i * 4 + 2] = color.blue;
            // Alpha is forced to 255, so the colour's own alpha is ignored.
            ramp[i * 4 + 3] = (byte)255;
        }

        lookupTable.put(0, 0, ramp);

        Core.LUT(image, lookupTable, mat);
        lookupTable.release();

        // Only the pixels where the mask src is non-zero take the colour; the others keep the copy
        // of image.
        mat.copyTo(merged, src);

        mat.release();

        return merged;

    }

}
