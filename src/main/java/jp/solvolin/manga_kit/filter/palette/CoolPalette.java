/*
 * Fixes the palette at construction by passing four opaque colors to setColors in shadow, mid,
 * highlight and light order; all image work is inherited from PaletteFilterBase.
 */
package jp.solvolin.manga_kit.filter.palette;

import jp.solvolin.manga_kit.model.Rgba;

public final class CoolPalette extends PaletteFilterBase {
    public CoolPalette() {
        initColors();
    }

    private final void initColors() {
        super.setColors(
            new Rgba((byte)0x0a, (byte)0x0a, (byte)0x32, (byte)0xff),
            new Rgba((byte)0x56, (byte)0x72, (byte)0x9b, (byte)0xff),
            new Rgba((byte)0xee, (byte)0xb6, (byte)0xb6, (byte)0xff),
            new Rgba((byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff));
    }
}
