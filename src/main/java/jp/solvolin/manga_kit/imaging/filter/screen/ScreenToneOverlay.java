/*
 * Lays a screen-tone pattern over the dark parts of an image. The stored bitmap is converted to a
 * Mat and tiled enough times to cover the image, then resized to its exact size. The tiles are
 * copied only where the grayscale image is at or below a fixed threshold. applyMat reads the
 * bitmap, so it must run before release.
 */
package jp.solvolin.manga_kit.imaging.filter.screen;

import android.graphics.Bitmap;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import jp.solvolin.manga_kit.imaging.util.MatUtils;
import jp.solvolin.manga_kit.effect.MatEffect;

/**
 * 網化用ビットマップを重ねるフィルタ。
 * これは元画像と同じ大きさの網化されたビットマップを返す
 *
 */
public final class ScreenToneOverlay extends MatEffect {

    private Bitmap bitmap;
    private final int tileSize;

    /**
     * 渡されたビットマップを元に網化されたビットマップ
     * @param image
     * @param tileSize
     */
    public ScreenToneOverlay(Bitmap image, int tileSize){

        bitmap = image;
        this.tileSize = tileSize;

    }

    /**
     * メンバのビットマップを解放する
     */
    @Override
    public final void release(){

        // Recycles only a live bitmap and clears the field in both branches; afterward applyMat
        // would pass null to MatUtils.toMat.
        if(bitmap != null){
            if(bitmap.isRecycled() == false){
                bitmap.recycle();
                bitmap = null;
            }else{
                bitmap = null;
            }
        }

    }

    /**
     * 網化する
     * @param image 画像の mat
     * @param colorValue 色の値
     * @param edgeValue エッジの値
     * @return 網化された画像(マット)
     */
    @Override
    protected final Mat applyMat(Mat image, int colorValue, int edgeValue){

        //ビットマップを OpenCV の Mat に変換する
        Mat source = MatUtils.toMat(bitmap);

        //元画像を覆うのに必要なタイルの数を求める
        int colSize = image.cols() / source.cols();
        // Rounds the tile count up: a 1000-pixel-wide image with a 300-pixel tile gives 3 with
        // remainder 100, so 4 tiles.
        colSize = (image.cols() % source.cols() > 0) ? colSize + 1 : colSize;
        int rowSize = image.rows() / source.rows();
        rowSize = (image.rows() % source.rows() > 0) ? rowSize + 1 : rowSize;

        //ビットマップをタイル状に複製する
        Mat tiled = new Mat();
        Mat dest = new Mat();

        //タイルを並べた画像を元画像の大きさに合わせる
        Core.repeat(source, rowSize, colSize, tiled);
        // The 1200-pixel strip from that example is scaled down to 1000, so tiles shrink rather
        // than being cropped.
        Imgproc.resize(tiled, dest, image.size());

        //元画像を 1 チャンネルの画像にする
        Mat copied = MatUtils.toGray(image);

        //固定の閾値で二値化してマスクを作る
        Mat mask = new Mat();
        // THRESH_BINARY_INV sets the mask to 255 where gray is at or below the threshold and to 0
        // above it.
        Imgproc.threshold(copied, mask, 229.4999996200204, 255.0, Imgproc.THRESH_BINARY_INV);

        //マスクを使ってタイルの画像を写す
        Mat merged = new Mat();

        // merged starts empty, so copyTo allocates it at dest's size and type and zero-fills
        // pixels the mask excludes.
        dest.copyTo(merged, mask);


        //メモリを解放する
        mask.release();
        copied.release();
        source.release();
        dest.release();
        tiled.release();

        return merged;

    }

}
