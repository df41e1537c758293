/*
 * Fixes ColorToneFilter's paint at opaque RGB (78,30,70) through setColor, called while the object
 * is constructed.
 */
package jp.solvolin.manga_kit.imaging.filter.tone;

import jp.solvolin.manga_kit.model.Rgba;

public final class SoftToneFilter extends ColorToneFilter {

    public SoftToneFilter(){

        super();
        initColor();

    }

    /*
     * 色を初期化する
     */
    private final void initColor(){

        Rgba color = new Rgba((byte)78, (byte)30, (byte)70, (byte)255);

        setColor(color);

    }

}
