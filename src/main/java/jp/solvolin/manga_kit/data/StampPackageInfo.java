/*
 * Carries the metadata and resource name lists of one stamp package, which
 * StampDatabase.saveStampPackage writes into package_info_table and the three resource tables. It
 * implements Parcelable so it can be placed in Android Intents and Bundles. The private Parcel
 * constructor reads fields in exactly the order writeToParcel writes them. Fields default to empty
 * strings, zeros and empty arrays, so a fresh instance saves with no resource rows.
 */
package jp.solvolin.manga_kit.data;

import android.os.Parcel;
import android.os.Parcelable;

public class StampPackageInfo implements Parcelable
{
    /** 識別子 */
    public String identifier = "";
    /** 作者ID */
    public String author = "";
    /** タイトル */
    public String title = "";
    /** 作品解説 */
    public String detail = "";
    /** 表示開始日 */
    public long visibleFromDate = 0;
    /** 表示終了日 */
    public long visibleToDate = 0;
    /** 課金要フラグ */
    public boolean purchaseRequired = false;
    /** 金額 */
    public int purchasePrice = 0;
    /** チェックサム */
    public String packageCheckSum = "";
    /** 利用終了日 */
    public long packageUsableToDate = 0;

    /** フレーム名 */
    public String[] frames = new String[0];
    /** 効果名 */
    public String[] effects = new String[0];
    /** スタンプ名 */
    public String[] stamps = new String[0];

    /**
     * Android finds this static field by the name CREATOR when it rebuilds the object from a
     * Parcel.
     */
    public static final Parcelable.Creator<StampPackageInfo> CREATOR = new Parcelable.Creator<StampPackageInfo>()
    {
        @Override
        public StampPackageInfo createFromParcel(Parcel source)
        {
            return new StampPackageInfo(source);
        }

        @Override
        public StampPackageInfo[] newArray(int size)
        {
            return new StampPackageInfo[size];
        }
    };

    public StampPackageInfo()
    {
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The parcel stores no field names, so reading out of order, or adding a field on one side
     * only, shifts every later value.
     */
    private StampPackageInfo(Parcel source)
    {
        this.identifier = source.readString();
        this.author = source.readString();
        this.title = source.readString();
        this.detail = source.readString();
        this.visibleFromDate = source.readLong();
        this.visibleToDate = source.readLong();
        // The flag arrives as the one-element boolean array that writeToParcel writes, so index 0
        // holds it.
        this.purchaseRequired = source.createBooleanArray()[0];
        this.purchasePrice = source.readInt();
        this.packageCheckSum = source.readString();
        this.packageUsableToDate = source.readLong();
        this.frames = source.createStringArray();
        this.effects = source.createStringArray();
        this.stamps = source.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.identifier);
        dest.writeString(this.author);
        dest.writeString(this.title);
        dest.writeString(this.detail);
        dest.writeLong(this.visibleFromDate);
        dest.writeLong(this.visibleToDate);
        dest.writeBooleanArray(new boolean[] {this.purchaseRequired});
        dest.writeInt(this.purchasePrice);
        dest.writeString(this.packageCheckSum);
        dest.writeLong(this.packageUsableToDate);
        dest.writeStringArray(this.frames);
        dest.writeStringArray(this.effects);
        dest.writeStringArray(this.stamps);
    }
}
