package jp.solvolin.manga_kit.filter.palette;

import jp.solvolin.manga_kit.model.Rgba;

/**
 * Purple-red tinted steps that end in white.
 */
public final class RedPalette extends PaletteFilterBase {
    public RedPalette() {
        initColors();
    }

    private final void initColors() {
        super.setColors(
            new Rgba((byte)0x80, (byte)0x46, (byte)0x78, (byte)0xff),
            new Rgba((byte)0xad, (byte)0x73, (byte)0xa5, (byte)0xff),
            new Rgba((byte)0xda, (byte)0xa0, (byte)0xd2, (byte)0xff),
            new Rgba((byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff));
    }
}
