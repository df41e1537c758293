/*
 * Supplies LutFilter with per-channel maxima; buildLut scales each 0–255 ramp down to them.
 */
package jp.solvolin.manga_kit.imaging.filter.lut;

import jp.solvolin.manga_kit.model.Rgba;

public final class MidLutFilter extends LutFilter {

    public MidLutFilter(){

        super(new Rgba((byte)0xed, (byte)0xd3, (byte)0xd3, (byte)0xff));

    }

}
