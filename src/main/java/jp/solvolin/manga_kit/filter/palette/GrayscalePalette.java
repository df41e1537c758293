/*
 * Supplies four fixed opaque colors to PaletteFilterBase through setColors during construction;
 * these values are the only thing that sets this filter's output apart from the other palettes.
 */
package jp.solvolin.manga_kit.filter.palette;

import jp.solvolin.manga_kit.model.Rgba;

public final class GrayscalePalette extends PaletteFilterBase {
    public GrayscalePalette() {
        initColors();
    }

    private final void initColors() {
        super.setColors(
            new Rgba((byte)0x20, (byte)0x20, (byte)0x20, (byte)0xff),
            new Rgba((byte)0xbe, (byte)0x32, (byte)0x28, (byte)0xff),
            new Rgba((byte)0xf5, (byte)0x32, (byte)0x28, (byte)0xff),
            new Rgba((byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff));
    }
}
