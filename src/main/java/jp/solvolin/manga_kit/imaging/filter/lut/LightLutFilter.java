/*
 * Gives LutFilter fixed maxima, so each channel's table tops out at its maximum.
 */
package jp.solvolin.manga_kit.imaging.filter.lut;

import jp.solvolin.manga_kit.model.Rgba;

public final class LightLutFilter extends LutFilter {

    public LightLutFilter(){

        super(new Rgba((byte)0xeb, (byte)0xeb, (byte)0xeb, (byte)0xff));

    }

}
