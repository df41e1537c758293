/*
 * Declares the contract for loaders that produce StampItem results, cached in items, with a shared
 * static maxItems of 30. Subclasses supply all loading logic and receive the Context and a load
 * timestamp through the constructor.
 */
package jp.solvolin.manga_kit.data;

import android.content.Context;

import java.util.List;

public abstract class StampLoader
{
    // 結果格納用のアイテム
    public static class StampItem
    {
        public String name;
        public String value;
        public long id;
    }

    // 最大件数
    protected static int maxItems = 30;

    // コンテキスト
    protected Context context;
    // ロード時刻
    protected long timestamp = 0;
    // 取得結果キャッシュ
    protected List<StampItem> items;

    public StampLoader(Context context, long timestamp)
    {
        this.context = context;
        this.timestamp = timestamp;
    }

    // 利用終了日のセット
    public abstract void setUsableTo(long usableTo);

    // エントリの追加
    public abstract void addEntry(String name, String value);

    // 読み込みの準備完了
    public abstract boolean isReady();

    // データ更新
    public abstract void refresh();

    // 結果取得
    public abstract List<StampItem> getItems();
}
