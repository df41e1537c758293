/*
 * Passes fixed maxima to LutFilter, which maps level i to i × max / 255.
 */
package jp.solvolin.manga_kit.imaging.filter.lut;

import jp.solvolin.manga_kit.model.Rgba;

public final class SoftLutFilter extends LutFilter {

    public SoftLutFilter(){

        super(new Rgba((byte)0xdd, (byte)0xef, (byte)0xea, (byte)0xff));

    }

}
