/*
 * Sets ColorToneFilter's paint to opaque RGB (30,30,30) during construction, before applyMat can
 * use it.
 */
package jp.solvolin.manga_kit.imaging.filter.tone;

import jp.solvolin.manga_kit.model.Rgba;

public final class GrayToneFilter extends ColorToneFilter {

    public GrayToneFilter(){

        super();
        initColor();

    }

    /*
     * 色を初期化する
     */
    private final void initColor(){

        Rgba color = new Rgba((byte)30, (byte)30, (byte)30, (byte)255);

        setColor(color);

    }

}
