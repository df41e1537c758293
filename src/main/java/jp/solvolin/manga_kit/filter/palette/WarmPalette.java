/*
 * Final palette effect: its constructor passes four opaque RGBA colors to setColors, ordered from
 * shadow to light, and leaves the curve and the color mapping to PaletteFilterBase.
 */
package jp.solvolin.manga_kit.filter.palette;

import jp.solvolin.manga_kit.model.Rgba;

public final class WarmPalette extends PaletteFilterBase {
    public WarmPalette() {
        initColors();
    }

    private final void initColors() {
        super.setColors(
            new Rgba((byte)0, (byte)0, (byte)0, (byte)0xff),
            new Rgba((byte)0x55, (byte)0x55, (byte)0x55, (byte)0xff),
            new Rgba((byte)0xaa, (byte)0xaa, (byte)0xaa, (byte)0xff),
            new Rgba((byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff));
    }
}
