package com.bridetra.platform.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridetra.platform.account.UserRecord;
import com.bridetra.platform.entry.DkBaseUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts that logged in on this device, in SQLite. Each row holds uid, user name, session
 * id, login type (1 guest, 2 account, 3 not logged in), bind phone, whether it is the current
 * user, and a login sequence number: the last user is the one with the highest. DkPlatform.init
 * opens it.
 */
public class UserStore {
    /** getUserByType: the guest account of this device. */
    public static final int USER_GUEST = 1;
    /** getUserByType: the user logged in now. */
    public static final int USER_CURRENT = 2;

    private static UserStore instance;
    private final SQLiteOpenHelper helper;

    private UserStore(Context context) {
        this.helper = new SQLiteOpenHelper(context, "dk_users.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE users (uid TEXT PRIMARY KEY, user_name TEXT, session_id TEXT, login_type INTEGER, bind_phone TEXT, is_current INTEGER, login_seq INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void init(Context context) {
        if (instance != null) {
            instance.helper.close();
        }
        instance = new UserStore(context);
    }

    public static synchronized UserStore getInstance() {
        return instance;
    }

    /** The users the selection picks, last logged in first. */
    private List<DkBaseUserInfo> readUsers(String selection, String limit) {
        List<DkBaseUserInfo> users = new ArrayList<>();
        Cursor c = this.helper.getReadableDatabase().query("users", new String[]{"uid", "user_name", "session_id"}, selection, null, null, null, "login_seq DESC", limit);
        try {
            while (c.moveToNext()) {
                DkBaseUserInfo info = new DkBaseUserInfo();
                info.setUid(c.getString(0));
                info.setUserName(c.getString(1));
                info.setSessionId(c.getString(2));
                users.add(info);
            }
        } finally {
            c.close();
        }
        return users;
    }

    private DkBaseUserInfo readUser(String selection) {
        List<DkBaseUserInfo> users = readUsers(selection, "1");
        return users.isEmpty() ? null : users.get(0);
    }

    public synchronized DkBaseUserInfo getUserByType(int type) {
        if (type == USER_GUEST) {
            return readUser("login_type = 1");
        }
        return readUser("is_current = 1");
    }

    public synchronized UserRecord getAccount(String uid) {
        if (uid == null) {
            return null;
        }
        Cursor c = this.helper.getReadableDatabase().query("users", new String[]{"user_name", "session_id", "login_type", "bind_phone"}, "uid = ?", new String[]{uid}, null, null, null);
        try {
            return c.moveToFirst() ? new UserRecord(c.getString(0), c.getString(1), c.getInt(2), c.getString(3)) : null;
        } finally {
            c.close();
        }
    }

    public String getBindPhone(String uid) {
        UserRecord account = getAccount(uid);
        return account == null ? null : account.getBindPhone();
    }

    /** 3 (not logged in) for a uid the store does not hold. */
    public int getLoginType(String uid) {
        UserRecord account = getAccount(uid);
        return account == null ? 3 : account.getLoginType();
    }

    /** Stores the account and makes it the current and the last user. */
    public synchronized void saveUser(String uid, String userName, String sessionId, int loginType, String bindPhone) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.beginTransaction();
        try {
            long seq = 1;
            Cursor c = db.rawQuery("SELECT MAX(login_seq) FROM users", null);
            try {
                if (c.moveToFirst() && !c.isNull(0)) {
                    seq = c.getLong(0) + 1;
                }
            } finally {
                c.close();
            }
            ContentValues notCurrent = new ContentValues();
            notCurrent.put("is_current", 0);
            db.update("users", notCurrent, null, null);
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("user_name", userName);
            values.put("session_id", sessionId);
            values.put("login_type", loginType);
            values.put("bind_phone", bindPhone);
            values.put("is_current", 1);
            values.put("login_seq", seq);
            db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized int deleteUser(String uid) {
        return this.helper.getWritableDatabase().delete("users", "uid = ?", new String[]{uid});
    }

    /** No user is current afterwards; the accounts and the last user stay. */
    public synchronized void clearCurrentUser() {
        ContentValues notCurrent = new ContentValues();
        notCurrent.put("is_current", 0);
        this.helper.getWritableDatabase().update("users", notCurrent, null, null);
    }

    public synchronized String getLastUserId() {
        DkBaseUserInfo last = readUser(null);
        return last == null ? null : last.getUid();
    }

    public synchronized List<DkBaseUserInfo> getAllUsers() {
        return readUsers(null, null);
    }
}
