package org.opencv.a;

import java.util.List;

import org.opencv.core.Mat;

public class a_2 {
    /**
     * <p>
     * vector_Mat converted to 32SC2 Mat.
     */
    public static Mat vector_Mat_to_Mat(List<Mat> mats) {
        // A null list is treated the same as an empty one and yields an empty Mat.
        int cnt = mats != null ? mats.size() : 0;
        Mat res;
        if (cnt > 0) {
            res = new Mat(cnt, 1, org.opencv.core.CvType.CV_32SC2);
            // Each native address takes two ints, so 3 Mats need 6 ints in a cnt x 1 two-channel
            // matrix.
            int index[] = new int[cnt * 2];
            for (int i = 0; i < cnt; i++) {
                long addr = mats.get(i).nativeObj;
                int upper = (int) (addr >> 32) & -1;
                int lower = (int) addr & -1;
                index[i * 2] = upper;      // write upper 32bits of long
                index[i * 2 + 1] = lower;  // write lower 32bits of long
            }
            res.put(0, 0, index);
        } else {
            res = new Mat();
        }
        return res;
    }

    /**
     * <p>
     * 32SC2 Mat converted to vector_Mat.
     */
    public static void Mat_to_vector_Mat(Mat m, List<Mat> mats) {
        if (mats == null)
            throw new java.lang.IllegalArgumentException("mats == null");
        // Rows count the addresses: each row holds one address split into two 32-bit channels.
        int cnt = m.rows();
        if (org.opencv.core.CvType.CV_32SC2 != m.type() || m.cols() != 1)
            throw new java.lang.IllegalArgumentException(
                    "CvType.CV_32SC2 != m.type() ||  m.cols()!=1\n" + m.toString());
        mats.clear();
        int index[] = new int[cnt * 2];
        m.get(0, 0, index);
        for (int i = 0; i < cnt; i++) {
            long upper = index[i * 2]; // read upper 32bits of long
            long lower = index[i * 2 + 1]; // read lower 32bits of long
            // The lower half is masked so its sign bit does not spread, e.g. lower -1 becomes
            // 0xffffffff instead of setting all upper bits.
            long addr = (upper << 32) | (lower & 0xffffffffL);
            // Each Mat is built around an existing native address, so the entries refer to the
            // same native objects as those that were packed.
            mats.add(new Mat(addr));
        }
    }
}
