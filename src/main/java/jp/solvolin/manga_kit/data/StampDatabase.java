/*
 * Stores stamp package metadata and resource lists in one SQLite database, reached through the
 * single instance that getInstance hands out. package_info_table holds one row per package.
 * stamp_table, effect_table, frame_table and stamp_history each hold package_name and tag pairs,
 * tied to a package only by the package name text, with no foreign keys. saveStampPackage writes a
 * package's resource rows and info row in one transaction, and the delete methods remove a package
 * from all five tables the same way. Every query method returns an open cursor that the caller
 * must close.
 */
package jp.solvolin.manga_kit.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import util.log.Logger;

@SuppressWarnings("unused")
public class StampDatabase
{
    // スタンプファイルパッケージデータベース
    private static StampDatabase instance = null;

    private final Context context;
    private DatabaseHelper dbHelper;

    private StampDatabase(Context context)
    {
        this.context = context;
        dbHelper = new DatabaseHelper(this.context);
    }

    /**
     * Synchronized so two threads cannot each build an instance. The first Context passed is kept,
     * and later arguments are ignored.
     */
    public static synchronized StampDatabase getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new StampDatabase(context);
        }
        return instance;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context)
        {
            // Version 1 of mangakit.db; raising this number makes existing installs run onUpgrade.
            super(context, "mangakit.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // package_name and identifier are each UNIQUE, so inserting a package whose name or
            // identifier is already stored fails.
            db.execSQL(
                "CREATE TABLE package_info_table (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                    ",package_name TEXT NOT NULL UNIQUE" +
                    ",created INTEGER" +
                    ",identifier TEXT NOT NULL UNIQUE" +
                    ",author TEXT" +
                    ",title TEXT" +
                    ",detail TEXT" +
                    ",visible_from_date INTEGER" +
                    ",visible_to_date INTEGER" +
                    ",purchase_required INTEGER" +
                    ",purchase_price INTEGER" +
                    ",package_check_sum TEXT" +
                    ",package_usable_to_date INTEGER" +
                    ",resource_frame_count INTEGER" +
                    ",resource_effect_count INTEGER" +
                    ",resource_stamp_count INTEGER" +
                    ",preinstall INTEGER" +
                "" + ");");

            // The four resource tables share one shape and have no uniqueness constraint, so the
            // same package_name and tag pair can be stored more than once.
            db.execSQL(
                "CREATE TABLE stamp_table (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                    ",package_name TEXT NOT NULL" +
                    ",tag TEXT NOT NULL" +
                "" + ");");
            db.execSQL(
                "CREATE TABLE effect_table (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                    ",package_name TEXT NOT NULL" +
                    ",tag TEXT NOT NULL" +
                "" + ");");
            db.execSQL(
                "CREATE TABLE frame_table (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                    ",package_name TEXT NOT NULL" +
                    ",tag TEXT NOT NULL" +
                "" + ");");
            db.execSQL(
                "CREATE TABLE stamp_history (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                    ",package_name TEXT NOT NULL" +
                    ",tag TEXT NOT NULL" +
                "" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Every upgrade drops all five tables and recreates them, so all stored packages and
            // history rows are lost, whatever the version numbers are.
            db.execSQL("DROP TABLE IF EXISTS package_info_table");
            db.execSQL("DROP TABLE IF EXISTS stamp_table");
            db.execSQL("DROP TABLE IF EXISTS effect_table");
            db.execSQL("DROP TABLE IF EXISTS frame_table");
            db.execSQL("DROP TABLE IF EXISTS stamp_history");
            onCreate(db);
        }
    }

    // パッケージ定義取得
    public Cursor queryByPackageName(String packageName, String[] fields)
    {
        String[] selectionArgs = new String[] {packageName};
        // Yields zero or one row, since package_name is UNIQUE.
        return dbHelper.getReadableDatabase().query("package_info_table", fields,
            "package_name = ?", selectionArgs, null, null, null);
    }

    // プリインストール済み・非プリインストール済みの全パッケージが登録されたカーソルを返す
    public Cursor queryByPreinstall(boolean preinstall, String[] fields)
    {
        // The flag is stored as 1 or 0, so true matches only rows saved with preinstall set.
        String[] selectionArgs = new String[] {String.valueOf(booleanToInt(preinstall))};
        return dbHelper.getReadableDatabase().query("package_info_table", fields,
            "preinstall = ?", selectionArgs, null, null, null);
    }

    // 有効期限切れの非プリインストールパッケージが登録されたカーソルを返す
    public Cursor queryExpiredPackages(long checkedDate, String[] fields)
    {
        // Numbers are bound as text. SQLite applies the compared column's INTEGER affinity to
        // them, so they compare as numbers.
        String[] selectionArgs = new String[] {
            String.valueOf(checkedDate), String.valueOf(booleanToInt(true))};
        // Selects packages that are not preinstalled and whose usable-to date is strictly before
        // checkedDate. A date equal to checkedDate still counts as valid here, matching the >=
        // used by the other date queries.
        return dbHelper.getReadableDatabase().query("package_info_table", fields,
            "package_usable_to_date < ? AND preinstall <> ?", selectionArgs, null, null, null);
    }

    // プリインストール済み・非プリインストール済みの有効期限の切れていないスタンプ用のパッケージが登録されたカーソルを返す
    public Cursor queryStampPackages(boolean preinstall, long checkedDate, String[] fields)
    {
        String[] selectionArgs = new String[] {
            String.valueOf(0), String.valueOf(booleanToInt(preinstall)), String.valueOf(checkedDate)};
        // Unlike the effect and frame queries, preinstalled stamp packages also need an unexpired
        // date. With checkedDate 100, a preinstalled row with usable-to 50 is returned by
        // queryEffectPackages but not by this query.
        return dbHelper.getReadableDatabase().query("package_info_table", fields,
            "resource_stamp_count > ? AND preinstall = ? AND package_usable_to_date >= ?",
            selectionArgs, null, null, null);
    }

    // 有効期限の切れていない効果用のパッケージが登録されたカーソルを返す
    public Cursor queryEffectPackages(long checkedDate, String[] fields)
    {
        String[] selectionArgs = new String[] {
            String.valueOf(0), String.valueOf(checkedDate), String.valueOf(booleanToInt(true))};
        // A preinstalled package passes whatever its date; other packages need a usable-to date at
        // or after checkedDate. Both also need at least one effect.
        return dbHelper.getReadableDatabase().query("package_info_table", fields,
            "resource_effect_count > ? AND (package_usable_to_date >= ? OR preinstall = ?)",
            selectionArgs, null, null, null);
    }

    // 有効期限の切れていないフレーム用のパッケージが登録されたカーソルを返す
    public Cursor queryFramePackages(long checkedDate, String[] fields)
    {
        String[] selectionArgs = new String[] {
            String.valueOf(0), String.valueOf(checkedDate), String.valueOf(booleanToInt(true))};
        // Same date rule as queryEffectPackages, applied to the frame count.
        return dbHelper.getReadableDatabase().query("package_info_table", fields,
            "resource_frame_count > ? AND (package_usable_to_date >= ? OR preinstall = ?)",
            selectionArgs, null, null, null);
    }

    // 識別子でパッケージデータを取得する
    public Cursor queryByIdentifier(String identifier, String[] fields)
    {
        String[] selectionArgs = new String[] {identifier};
        return dbHelper.getReadableDatabase().query("package_info_table", fields,
            "identifier = ?", selectionArgs, null, null, null);
    }

    // スタンプデータを取得する
    public Cursor queryStamps(String identifier, String[] fields)
    {
        String[] selectionArgs = new String[] {identifier};
        // The argument is matched against package_name, not the identifier column, here and in the
        // two methods below.
        return dbHelper.getReadableDatabase().query("stamp_table", fields,
            "package_name = ?", selectionArgs, null, null, null);
    }

    // 効果データを取得する
    public Cursor queryEffects(String identifier, String[] fields)
    {
        String[] selectionArgs = new String[] {identifier};
        return dbHelper.getReadableDatabase().query("effect_table", fields,
            "package_name = ?", selectionArgs, null, null, null);
    }

    // フレームデータを取得する
    public Cursor queryFrames(String identifier, String[] fields)
    {
        String[] selectionArgs = new String[] {identifier};
        return dbHelper.getReadableDatabase().query("frame_table", fields,
            "package_name = ?", selectionArgs, null, null, null);
    }

    public Cursor queryStampHistory()
    {
        StringBuilder sql = new StringBuilder();
        // The inner join drops history rows whose package has no row in package_info_table, and it
        // adds that package's usable-to date and preinstall flag to each row. Without ORDER BY,
        // rows come back in no guaranteed order.
        sql.append("SELECT stamp_history._id, stamp_history.package_name, stamp_history.tag" +
            ", package_info_table.package_usable_to_date, package_info_table.preinstall")
            .append(" FROM stamp_history")
            .append(" INNER JOIN package_info_table ON stamp_history.package_name = package_info_table.package_name");
        return dbHelper.getReadableDatabase().rawQuery(sql.toString(), null);
    }

    public void updateUsableToDate(int id, long usableToDate)
    {
        ContentValues values = new ContentValues();
        values.put("package_usable_to_date", usableToDate);
        // Matches by _id, not by package name, and changes nothing when no row has that id.
        dbHelper.getWritableDatabase().update("package_info_table",
            values, "_id = ?", new String[] {String.valueOf(id)});
    }

    public long insertStampHistory(String packageName, String tag)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;
        // The insert and the read-back share one transaction. Returning -1 inside it skips
        // setTransactionSuccessful, so endTransaction rolls the transaction back.
        db.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put("package_name", packageName);
            values.put("tag", tag);
            long rowId = db.insert("stamp_history", null, values);
            if (rowId < 0)
            {
                return -1;
            }

            // _id is an INTEGER PRIMARY KEY and so an alias of ROWID, which makes this lookup
            // yield the same value as rowId.
            Cursor cursor = db.query("stamp_history", new String[] {"_id"}, "ROWID = ?",
                new String[] {String.valueOf(rowId)}, null, null, null);
            if (cursor.moveToFirst())
            {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            else
            {
                id = -1;
            }
            cursor.close();

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        return id;
    }

    public void deleteStampHistory(String packageName, String tag)
    {
        String[] whereArgs = new String[] {packageName, tag};
        // Removes every row with this pair, duplicates included.
        dbHelper.getWritableDatabase().delete("stamp_history",
            "package_name = ? AND tag = ?", whereArgs);
    }

    // スタンプの保存
    public void saveStampPackage(String packageName, long createdTime,
        boolean preinstall, StampPackageInfo packageInfo)
    {
        Logger.log("saveStampPackage start");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // Resource rows are written before the info row. If insertPackageInfo returns false or
            // anything throws, the transaction is never marked successful and the resource rows
            // roll back with it.
            if (packageInfo.effects.length > 0)
            {
                insertResources(db, "effect_table", packageName, packageInfo.effects);
            }
            if (packageInfo.frames.length > 0)
            {
                insertResources(db, "frame_table", packageName, packageInfo.frames);
            }
            if (packageInfo.stamps.length > 0)
            {
                insertResources(db, "stamp_table", packageName, packageInfo.stamps);
            }

            // insertPackageInfo goes through dbHelper again, which returns this same database
            // object, so its query and insert run inside this transaction.
            if (insertPackageInfo(packageName, createdTime, preinstall, packageInfo))
            {
                db.setTransactionSuccessful();
            }
        }
        finally
        {
            db.endTransaction();
        }

        Logger.log("saveStampPackage end");
    }

    // 個別のスタンプの登録
    private void insertResources(SQLiteDatabase db, String tableName, String packageName,
        String[] names)
    {
        // The table name is concatenated into the SQL, so only the fixed table names from
        // saveStampPackage belong here; the values go through bindings.
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(tableName)
            .append(" (package_name,tag) values (?,?);");
        SQLiteStatement statement = db.compileStatement(sql.toString());
        // One compiled statement is rebound and executed for each name. A null name makes
        // bindString throw, which aborts the whole save.
        for (String name : names)
        {
            statement.bindString(1, packageName);
            statement.bindString(2, name);
            statement.execute();
        }
        statement.close();
    }

    // パッケージ情報の登録
    private boolean insertPackageInfo(String packageName, long createdTime,
        boolean preinstall, StampPackageInfo packageInfo)
    {
        // Skips the insert when package_name already exists, which avoids a UNIQUE violation. A
        // duplicate identifier under a new package_name fails inside insert and returns false.
        Cursor cursor = queryByPackageName(packageName, new String[] {"_id"});
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        // An existing package_name counts as success and leaves the stored row unchanged, so
        // saving a package again keeps its old info.
        if (count == 0)
        {
            ContentValues values = new ContentValues();
            values.put("package_name", packageName);
            values.put("created", createdTime);
            values.put("identifier", packageInfo.identifier);
            values.put("author", packageInfo.author);
            values.put("title", packageInfo.title);
            values.put("detail", packageInfo.detail);
            values.put("visible_from_date", packageInfo.visibleFromDate);
            values.put("visible_to_date", packageInfo.visibleToDate);
            // purchase_required and preinstall are stored as 1 or 0 through booleanToInt.
            values.put("purchase_required", booleanToInt(packageInfo.purchaseRequired));
            values.put("purchase_price", packageInfo.purchasePrice);
            values.put("package_check_sum", packageInfo.packageCheckSum);
            values.put("package_usable_to_date", packageInfo.packageUsableToDate);
            values.put("resource_frame_count", packageInfo.frames.length);
            values.put("resource_effect_count", packageInfo.effects.length);
            values.put("resource_stamp_count", packageInfo.stamps.length);
            values.put("preinstall", booleanToInt(preinstall));

            return dbHelper.getWritableDatabase().insert("package_info_table", null, values) >= 0;
        }
        return true;
    }

    // プリインストール済みパッケージが登録されている全テーブルのデータを消す
    public void deleteAllPackages()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // パッケージ名取得
            Cursor cursor = queryByPreinstall(true, new String[] {"package_name"});
            cursor.moveToFirst();
            // Each preinstalled package is passed to deletePackageRows; packages saved with
            // preinstall false are kept. An empty cursor skips the loop, and the transaction still
            // commits.
            if (cursor.moveToFirst())
            {
                do
                {
                    String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                    // deletePackageRows gets the same database object from dbHelper, so its
                    // deletes join this transaction, and an exception anywhere undoes all of them.
                    deletePackageRows(packageName);
                } while (cursor.moveToNext());
            }
            cursor.close();

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public void deletePackage(String packageName)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Wraps the five deletes in one transaction, so the package disappears from every table or
        // from none.
        db.beginTransaction();
        try
        {
            deletePackageRows(packageName);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Removes the package's rows from the four resource tables and then its info row. It opens no
     * transaction of its own and relies on the caller's.
     */
    private void deletePackageRows(String packageName)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("stamp_table", "package_name = ?", new String[] {packageName});
        db.delete("effect_table", "package_name = ?", new String[] {packageName});
        db.delete("frame_table", "package_name = ?", new String[] {packageName});
        db.delete("stamp_history", "package_name = ?", new String[] {packageName});
        db.delete("package_info_table", "package_name = ?", new String[] {packageName});
    }

    public void compact()
    {
        // VACUUM rebuilds the database file to reclaim space freed by deletes. SQLite rejects it
        // while a transaction is open.
        dbHelper.getWritableDatabase().execSQL("vacuum");
    }

    // 以下ユーティリティ
    public static int booleanToInt(boolean b)
    {
        // Booleans live in INTEGER columns as 1 for true and 0 for false.
        return b ? 1 : 0;
    }

    public static boolean intToBoolean(int i)
    {
        // Only 1 reads as true; 0, 2 and -1 all read as false.
        return i == 1;
    }
}
