/*
 * Hands LutFilter fixed per-channel maxima; level i becomes i × max / 255, truncated.
 */
package jp.solvolin.manga_kit.imaging.filter.lut;

import jp.solvolin.manga_kit.model.Rgba;

public final class DarkLutFilter extends LutFilter {

    public DarkLutFilter(){

        super(new Rgba((byte)0xff, (byte)0xf0, (byte)0xd7, (byte)0xff));

    }

}
