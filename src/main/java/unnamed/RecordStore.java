/*
 * Provides a record store API over one SQLite file, rms.db, kept in the directory given to
 * setContext, which must run before open or delete. Each store is a table of rows with an id
 * INTEGER PRIMARY KEY and a binary value column, and the rms table lists the store names. open
 * builds an instance that keeps its own connection until close; after that, instance methods throw
 * RecordStoreClosedException. SQLite errors are rethrown as RecordStoreException or
 * RecordNotFoundException.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import javax.microedition.midlet.MIDlet;

/**
 * RMS实现 使用Sqlite数据库进行封装
 */
public class RecordStore {
    private String tableName = null;
    private SQLiteDatabase database = null;
    /**
     * Shared by every store and null until setContext runs.
     */
    private static String storagePath = null;

    /**
     * Rejects a null or empty name, then makes sure both the rms registry and the named table
     * exist.
     */
    private RecordStore(String table, boolean create) throws RecordStoreException {
        if (table == null || table.length() <= 0) {
            throw new RecordStoreException();
        }

        ensureDirectory();

        database = SQLiteDatabase.openOrCreateDatabase(storagePath + "/rms.db", null);
        tableName = table;

        boolean tableExists = true;
        // Existence is tested by probing with a query: a missing table makes the query throw, and
        // the registry table rms is then created on first use.
        try {
            database.rawQuery("SELECT * FROM rms", null).close();
        } catch (Exception e) {
            tableExists = false;
        }
        if (tableExists == false) {
            database.execSQL("CREATE TABLE rms (name TEXT)");
        }

        tableExists = true;
        try {
            database.rawQuery("SELECT * FROM " + tableName, null).close();
        } catch (Exception e) {
            tableExists = false;
        }

        // A missing store is created only when create is true; otherwise the connection opened
        // above is closed before RecordNotFoundException is thrown.
        if (tableExists == false) {
            if (create) {
                try {
                    database.execSQL("CREATE TABLE " + tableName + " (id INTEGER PRIMARY KEY,value COLLATE BINARY)");
                    database.execSQL("INSERT INTO rms(name) VALUES(?)", new Object[]{tableName});
                } catch (RuntimeException e) {
                    // Closing before rethrowing keeps a failed constructor from leaving the
                    // database open, because no instance exists that could close it.
                    database.close();
                    throw e;
                }
            } else {
                database.close();
                throw new RecordNotFoundException();
            }
        }
    }

    //// 公共方法

    /**
     * 打开一个存档
     */
    public static RecordStore open(String name, boolean create) throws RecordStoreException {
        return new RecordStore(name, create);
    }

    /**
     * Drops the store's table and removes its name from rms; any failure, such as an unknown
     * table, becomes RecordNotFoundException, and the connection is closed either way.
     */
    public static void delete(String name) throws RecordNotFoundException {
        SQLiteDatabase db = null;
        ensureDirectory();

        try {
            db = SQLiteDatabase.openOrCreateDatabase(storagePath + "/rms.db", null);
            db.execSQL("DROP TABLE " + name);
            db.execSQL("DELETE FROM rms WHERE name=?", new Object[]{name});
        } catch (Exception e) {
            throw new RecordNotFoundException();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public static void setContext(MIDlet activity) {
        storagePath = activity.getFilesDir().getPath();
    }

    /**
     * 创建存储目录
     */
    private static void ensureDirectory() {
        // Needs storagePath from setContext; a null path makes the File constructor throw
        // NullPointerException.
        File f = new File(storagePath);
        if (!f.exists()) {
            f.mkdir();
        }
    }

    /**
     * 读取存档内容
     */
    public int readRecord(int id, byte[] record, int offset) throws RecordStoreException {
        if (record == null) {
            throw new RecordStoreClosedException();
        }

        if (offset < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // 获取记录
        byte[] data = getRecord(id);

        // Copies at most record.length bytes, reading from data at offset into record from index
        // 0; with a 10-byte record, an 8-byte buffer and offset 4, l becomes 6 and data[4..9] fill
        // record[0..5].
        int l = record.length;

        // 检查长度
        if (l > data.length - offset) {
            l = data.length - offset;
        }

        // 写缓存
        for (int i = 0; i < l; i++) {
            record[i] = data[offset + i];
        }

        // Returns 0 whatever was copied; the byte count is not reported.
        return 0;
    }

    /**
     * 增加一个存档内容
     */
    public int addRecord(byte[] data, int offset, int len) throws RecordStoreException {
        Cursor cursor = null;
        int result = -1;

        // 检查存档是否已打开
        if (database == null) {
            throw new RecordStoreClosedException();
        }

        // 检查参数
        if (offset < 0 || len <= 0) {
            // A non-positive len or a negative offset inserts nothing and returns -1 instead of
            // throwing.
            return result;
        }

        // 复制数据片段
        if (offset != 0 || len != data.length) {
            // Only a sub-range is copied: for offset 2 and len 4 the blob holds data[2..5], while
            // a whole array is stored as it is.
            byte[] tmp = new byte[len];
            for (int i = 0; i < len; i++) {
                tmp[i] = data[offset + i];
            }
            data = tmp;
        }

        // 生成插入参数
        ContentValues values = new ContentValues();
        values.put("value", data);

        // 插入并返回ID
        try {
            if (database.insert(tableName, null, values) == -1) {
                // An insert failure reported as -1 is turned into an exception here and rewrapped
                // by the catch below.
                throw new RecordStoreException();
            }
            // The new id is taken from the last row that the unordered full-table query returns.
            cursor = database.rawQuery("SELECT * FROM " + tableName, null);
            cursor.moveToLast();
            result = cursor.getInt(cursor.getColumnIndex("id"));
        } catch (Exception e) {
            throw new RecordStoreException();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * 关闭一个存档
     */
    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public void deleteRecord(int id) throws RecordStoreException {
        if (database == null) {
            throw new RecordStoreClosedException();
        }

        try {
            // Deleting an id that has no row succeeds silently; only SQL errors become
            // RecordStoreException.
            database.execSQL("DELETE FROM " + tableName + " WHERE id=" + id);
        } catch (Exception e) {
            throw new RecordStoreException();
        }
    }

    public void updateRecord(int id, byte[] newData, int offset, int len) throws RecordStoreClosedException {
        if (database == null) {
            throw new RecordStoreClosedException();
        }

        // Bad arguments return without updating or signalling anything.
        if (newData == null || offset < 0 || len <= 0) {
            return;
        }

        if (offset != 0 || len != newData.length) {
            byte[] tmp = new byte[len];
            System.arraycopy(newData, offset, tmp, 0, len);
            newData = tmp;
        }

        ContentValues values = new ContentValues();
        values.put("value", newData);

        // The number of rows changed is not checked, so an unknown id updates nothing and raises
        // no error.
        database.update(tableName, values, "id=" + id, null);
    }

    /**
     * 获取下一个记录ID
     */
    public int getNextId() throws RecordStoreException {
        Cursor cursor = null;
        int result = 1;

        if (database == null) {
            throw new RecordStoreClosedException();
        }

        try {
            cursor = database.rawQuery("SELECT * FROM " + tableName, null);
            // The next id is one past the last row's id, e.g. 8 after a last id of 7, or 1 for an
            // empty store.
            if (cursor.moveToLast() == true) {
                result = cursor.getInt(cursor.getColumnIndex("id")) + 1;
            } else {
                result = 1;
            }
        } catch (Exception e) {
            throw new RecordStoreException();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }


    /**
     * 读取存档内容
     */
    public byte[] getRecord(int id) throws RecordStoreException {
        byte[] result = null;
        Cursor cursor = null;

        // 检查存档是否已打开
        if (database == null) {
            throw new RecordStoreClosedException();
        }

        // 检查ID是否有效
        if (id <= 0) {
            // Ids of zero or below are rejected before any query.
            throw new InvalidRecordIdException();
        }

        // 读取记录
        try {
            cursor = database.rawQuery("SELECT * FROM " + tableName + " WHERE id=" + id, null);
            // An id with no row leaves result null rather than throwing.
            if (cursor.moveToFirst()) {
                result = cursor.getBlob(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
            throw new RecordStoreException();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * 获取存档中的数据数量
     */
    public int getNumRecords() throws RecordStoreException {
        Cursor cursor = null;

        // 检查存档是否已打开
        if (database == null) {
            throw new RecordStoreClosedException();
        }

        try {
            // 遍历存档
            cursor = database.rawQuery("SELECT * FROM " + tableName, null);
            // Counts by pulling every row into a cursor; the finally block still closes it after
            // the return value is computed.
            return cursor.getCount();
        } catch (Exception e) {
            throw new RecordStoreException();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 获取指定数据的长度
     */
    public int getRecordSize(int id) throws RecordStoreException {
        byte[] data = getRecord(id);

        // A missing record reports size 0.
        return data != null ? data.length : 0;
    }
}
