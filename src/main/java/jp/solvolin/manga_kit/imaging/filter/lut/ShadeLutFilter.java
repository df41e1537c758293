/*
 * Sets LutFilter's per-channel maxima, compressing each channel's range to end at its maximum.
 */
package jp.solvolin.manga_kit.imaging.filter.lut;

import jp.solvolin.manga_kit.model.Rgba;

public final class ShadeLutFilter extends LutFilter {

    public ShadeLutFilter(){

        super(new Rgba((byte)0xed, (byte)0xed, (byte)0xbb, (byte)0xff));

    }

}
