/*
 * Constructor-time palette: four opaque colors go to setColors in shadow, mid, highlight and light
 * order, and the inherited applyMat maps the curved gray image onto them.
 */
package jp.solvolin.manga_kit.filter.palette;

import jp.solvolin.manga_kit.model.Rgba;

public final class MaroonPalette extends PaletteFilterBase {
    public MaroonPalette() {
        initColors();
    }

    private final void initColors() {
        super.setColors(
            new Rgba((byte)0x78, (byte)0x32, (byte)0x32, (byte)0xff),
            new Rgba((byte)0xa5, (byte)0x76, (byte)0x76, (byte)0xff),
            new Rgba((byte)0xd2, (byte)0xba, (byte)0xba, (byte)0xff),
            new Rgba((byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff));
    }
}
