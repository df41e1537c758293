/*
 * Constant-only catalog of eleven texture drawable resource IDs from the generated R class, each
 * wrapped in an IntHolder and collected in textures.
 */
package jp.solvolin.manga_kit.registry;

import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.model.IntHolder;

public interface TextureCatalog {
    public static final IntHolder texture01 = new IntHolder(R.drawable.tx_01);
    public static final IntHolder texture02 = new IntHolder(R.drawable.tx_02);
    public static final IntHolder texture03 = new IntHolder(R.drawable.tx_03);
    public static final IntHolder texture04 = new IntHolder(R.drawable.tx_04);
    public static final IntHolder texture05 = new IntHolder(R.drawable.tx_05);
    public static final IntHolder texture06 = new IntHolder(R.drawable.tx_06);
    public static final IntHolder texture07 = new IntHolder(R.drawable.tx_07);
    public static final IntHolder texture08 = new IntHolder(R.drawable.tx_08);
    public static final IntHolder texture09 = new IntHolder(R.drawable.tx_09);
    public static final IntHolder texture10 = new IntHolder(R.drawable.tx_10);
    public static final IntHolder texture11 = new IntHolder(R.drawable.tx_11);
    /**
     * Order matches the numbering, so textures[i] holds tx_(i+1): index 0 is tx_01 and index 10 is
     * tx_11. The holders are mutable and shared, so writing a value changes it for every reader.
     */
    public static final IntHolder[] textures = {
            texture01,
            texture02,
            texture03,
            texture04,
            texture05,
            texture06,
            texture07,
            texture08,
            texture09,
            texture10,
            texture11
        };
}
