/*
 * Rows are keyed by url and thread_id. saveInfos inserts them, getInfos reads them back,
 * updataInfos changes only compelete_size, and delete drops every row of a url. Each method opens
 * its database through the shared helper.
 */
package com.midevo.ieileen.app.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.midevo.ieileen.app.common.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-thread progress of Downloader, kept in its own database "download.db".
 * The Downloader threads share one Dao, so every method is synchronized.
 */
public class Dao {

    private SQLiteOpenHelper helper;

    public Dao(Context context) {
        // Version 1 with an empty onUpgrade: the table is created once, on first open, and never
        // migrated.
        helper = new SQLiteOpenHelper(context, "download.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE download_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, "
                        + "start_pos INTEGER, end_pos INTEGER, compelete_size INTEGER, url TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** true when thread infos are stored for the url */
    public synchronized boolean isHasInfors(String url) {
        Cursor c = helper.getReadableDatabase().rawQuery(
                "select count(*) from download_info where url=?", new String[]{url});
        // count(*) always yields exactly one row, so moveToFirst has a row to land on.
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count > 0;
    }

    public synchronized void saveInfos(List<DownloadInfo> infos) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Each row is a separate insert outside a transaction, and nothing checks for existing
        // rows, so saving the same url twice duplicates its thread rows.
        for (DownloadInfo info : infos) {
            db.execSQL("insert into download_info(thread_id,start_pos,end_pos,compelete_size,url) values (?,?,?,?,?)",
                    new Object[]{info.getThreadId(), info.getStartPos(), info.getEndPos(),
                            info.getCompeleteSize(), info.getUrl()});
        }
    }

    public synchronized List<DownloadInfo> getInfos(String url) {
        List<DownloadInfo> list = new ArrayList<DownloadInfo>();
        Cursor c = helper.getReadableDatabase().rawQuery(
                "select thread_id,start_pos,end_pos,compelete_size,url from download_info where url=?",
                new String[]{url});
        // The query has no ORDER BY, so the rows carry no guaranteed thread order.
        while (c.moveToNext()) {
            list.add(new DownloadInfo(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4)));
        }
        c.close();
        return list;
    }

    public synchronized void updataInfos(int threadId, int compeleteSize, String url) {
        // Matches thread_id and url together. With duplicate rows every match is updated; with no
        // match nothing changes and no error is raised.
        helper.getWritableDatabase().execSQL(
                "update download_info set compelete_size=? where thread_id=? and url=?",
                new Object[]{compeleteSize, threadId, url});
    }

    public synchronized void delete(String url) {
        helper.getWritableDatabase().execSQL("delete from download_info where url=?", new Object[]{url});
    }

    public synchronized void closeDb() {
        // Closes any open database; a later call reopens it through the helper.
        helper.close();
    }
}
