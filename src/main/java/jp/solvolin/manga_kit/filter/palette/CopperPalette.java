/*
 * Sets its four colors once, in the constructor, through setColors; the casts keep the hex bit
 * patterns, so values such as 0xc5 become negative Java bytes.
 */
package jp.solvolin.manga_kit.filter.palette;

import jp.solvolin.manga_kit.model.Rgba;

public final class CopperPalette extends PaletteFilterBase {
    public CopperPalette() {
        initColors();
    }

    private final void initColors() {
        super.setColors(
            new Rgba((byte)0x6b, (byte)0x4a, (byte)0x2b, (byte)0xff),
            new Rgba((byte)0x98, (byte)0x81, (byte)0x58, (byte)0xff),
            new Rgba((byte)0xc5, (byte)0xae, (byte)0x85, (byte)0xff),
            new Rgba((byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff));
    }
}
