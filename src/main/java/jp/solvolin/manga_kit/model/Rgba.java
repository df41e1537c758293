/*
 * Four public, mutable byte channels of a color; values above 0x7f are stored as negative Java
 * bytes.
 */
package jp.solvolin.manga_kit.model;

public final class Rgba {
    public byte red;
    public byte green;
    public byte blue;
    public byte alpha;

    public Rgba(final byte red, final byte green, final byte blue, final byte alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * Copies all four bytes, so later edits to either color leave the other unchanged.
     */
    public Rgba(final Rgba source) {
        this.red = source.red;
        this.green = source.green;
        this.blue = source.blue;
        this.alpha = source.alpha;
    }
}
