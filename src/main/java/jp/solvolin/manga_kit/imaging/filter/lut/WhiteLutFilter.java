/*
 * All maxima are 255, so buildLut's scale is 1 and every table maps i to i.
 */
package jp.solvolin.manga_kit.imaging.filter.lut;

import jp.solvolin.manga_kit.model.Rgba;

public final class WhiteLutFilter extends LutFilter {

    public WhiteLutFilter(){

        super(new Rgba((byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff));

    }

}
