/*
 * Keeps the app's local SQLite store: it creates the tables and reads and writes rows for users,
 * advertisements and their version, per-id download versions, and divinations. A single shared
 * helper is handed out by getInstance. Most methods open a database, run one statement through
 * execSQL or a cursor, and close it before returning. getDownloadPicVersion and getAdvVersion are
 * different: they query a database the caller passes in and leave it open.
 */
package com.midevo.ieileen.app.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.midevo.ieileen.app.common.model.Advertisement;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.divination.module.Divination;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DBNAME = "ieileen";
    /**
     * Schema version stored in the database file; raising it makes SQLiteOpenHelper call onUpgrade
     * on existing installs.
     */
    private static final int VERSION = 3;
    private static DBHelper db;

    private DBHelper(Context context) {
        super(context, DBNAME, null, VERSION);
    }

    /**
     * Lazily builds one instance. The context from the first call is the one kept, and later
     * contexts are ignored.
     */
    public static DBHelper getInstance(Context context) {
        if (db == null)
            db = new DBHelper(context);
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS user (user_id string primary key, user_name varchar(20),"
                        + "phone varchar(20),avatar varchar,email varchar,user_type string)"
        );

        // Column order matters: addAdvertisement inserts ten positional values in exactly this
        // order.
        db.execSQL("CREATE TABLE IF NOT EXISTS advertisement (adv_id INTEGER PRIMARY KEY AUTOINCREMENT, adv_name TEXT,"
                + "start_time TEXT,end_time TEXT,image_url TEXT,link_url TEXT,show_type TEXT,times INTEGER,run_times INTEGER,"
                + "image BLOB)");

        db.execSQL("CREATE TABLE IF NOT EXISTS adv_version (id INTEGER PRIMARY KEY AUTOINCREMENT,version TEXT)");
        // These version tables key rows by _id, so the REPLACE INTO writers below keep at most one
        // row per id.
        db.execSQL("CREATE TABLE IF NOT EXISTS download_pic_info(_id INTEGER PRIMARY KEY, version INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS download_manuscript_info(_id TEXT PRIMARY KEY, version TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS download_gallery_info(_id TEXT PRIMARY KEY, version TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS divination(_id TEXT PRIMARY KEY, user_id TEXT,pais TEXT,score TEXT,result TEXT,question TEXT,master_answer TEXT,isPublish TEXT)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Creates only these two tables. IF NOT EXISTS makes it a no-op when they exist, and the
        // other tables and their columns are left as they are.
        db.execSQL("CREATE TABLE IF NOT EXISTS download_gallery_info(_id TEXT PRIMARY KEY, version TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS divination(_id TEXT PRIMARY KEY, user_id TEXT,pais TEXT,score TEXT,result TEXT,question TEXT,master_answer TEXT,isPublish TEXT)");
    }

    //DownloadGalleryInfo
    public String getDownloadGalleryInfoVersion(String id) {
        // Returns the string "-1" when no row exists for the id, so callers get a value even
        // before any version was saved.
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select * from download_gallery_info where _id = ?";
        Cursor c = db.rawQuery(sql, new String[]{id});
        String version = "-1";
        if (c.moveToFirst()) {
            version = c.getString(c.getColumnIndex("version"));
        }
        c.close();
        db.close();
        return version;
    }

    public void updateDownloadGalleryInfoVersion(String id, String version) {
        // REPLACE deletes any row with the same _id before inserting. Because of the "" +
        // concatenation, a null version is stored as the text "null".
        String sql = "REPLACE INTO  download_gallery_info VALUES(?,?)";
        execSQL(sql, new Object[]{id, "" + version});
    }

    //downloadManuscriptInfo
    public String getDownloadManuscriptInfoVersion(String id) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select * from download_manuscript_info where _id = ?";
        Cursor c = db.rawQuery(sql, new String[]{id});
        String version = "-1";
        if (c.moveToFirst()) {
            version = c.getString(c.getColumnIndex("version"));
        }
        c.close();
        db.close();
        return version;
    }

    public void updateDownloadManuscriptInfoVersion(String id, String version) {
        String sql = "REPLACE INTO  download_manuscript_info VALUES(?,?)";
        execSQL(sql, new Object[]{id, "" + version});
    }

    //downloadPicInfo
    public void updateDownloadPicInfo(int type, int version) {
        String sql = "REPLACE INTO  download_pic_info VALUES(?,?)";
        // Both values are bound as text, but the columns' integer affinity stores numeric text
        // such as "5" as the integer 5.
        execSQL(sql, new Object[]{"" + type, "" + version});
    }

    /**
     * Reads from the caller's database and does not close it. It returns -1 when there is no row
     * for the type or when the query throws.
     */
    public int getDownloadPicVersion(Context context, int type, SQLiteDatabase db) {

        int dbVersion = -1;
        String sql = "select * from download_pic_info where _id=?";
        Cursor c = null;

        try {
            c = db.rawQuery(sql, new String[]{"" + type});
            if (!c.isClosed() && c.moveToFirst()) {
                dbVersion = c.getInt(c.getColumnIndex("version"));
                c.close();
            }
        } catch (Exception e) {
            return dbVersion;
        }

        return dbVersion;

    }

    //user
    public void insertUser(User user) {
        // Positional insert in table column order. A second user with the same user_id breaks the
        // primary key, and execSQL throws SQLException.
        String sql = "insert into user values(?,?,?,?,?,?)";
        execSQL(sql, new Object[]{
                user.getUserid(),
                user.getName(),
                user.getPhone(),
                user.getAvatar(),
                user.getEmail(),
                user.getUserType()
        });
    }

    public void deleteUser(String userId) {
        String sql = "delete from user where user_id=?";
        execSQL(sql, new Object[]{userId});
    }


    /**
     * Shared write path: opens the database, runs one statement with bound arguments, then closes
     * it, so every call pays an open and close.
     */
    public void execSQL(String sql, Object[] args) {
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL(sql, args);
        db.close();
    }


    public void addAdvertisement(String advName,String startTime,String endTime,String imgUrl,String linkUrl,
                                 String showType,int times,byte[] image){
        // Binding null for adv_id lets AUTOINCREMENT assign it. run_times starts at 0 and is
        // raised only by updateAdvertisementPlayTimes.
        String sql = "insert into advertisement values(?,?,?,?,?,?,?,?,?,?)";
        execSQL(sql,new Object[]{
                null,
                advName,
                startTime,
                endTime,
                imgUrl,
                linkUrl,
                showType,
                times,
                0,
                image
        });
    }

    public void clearAdvertisement(){
        SQLiteDatabase db = getReadableDatabase();
        // Null where-clause deletes every advertisement row.
        db.delete("advertisement", null, null);
        db.close();
    }
    public Advertisement getAdvertisementByName(String advName){
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select * from advertisement where adv_name = ?";
        Cursor c = db.rawQuery(sql, new String[]{advName});
        Advertisement ad = null;
        // Only the first matching row is used if several share a name. It returns null when there
        // is none, and adv_id is never read.
        if(db.isOpen() && c.moveToFirst()){
            String advNameGet= c.getString(c.getColumnIndex("adv_name"));
            String startTime = c.getString(c.getColumnIndex("start_time"));
            String endTime = c.getString(c.getColumnIndex("end_time"));
            String imgUrl = c.getString(c.getColumnIndex("image_url"));
            String linkUrl = c.getString(c.getColumnIndex("link_url"));
            String showType = c.getString(c.getColumnIndex("show_type"));
            int times = c.getInt(c.getColumnIndex("times"));

            int runTimes = c.getInt(c.getColumnIndex("run_times"));
            byte[] image = c.getBlob(c.getColumnIndex("image"));
            db.close();
            ad = new Advertisement(advNameGet,startTime,endTime,imgUrl,linkUrl,
                    showType,times,runTimes,image);
        }else{
            db.close();
        }

        return ad;
    }
    public void updateAdvertisementPlayTimes(String advName){
       // The increment happens inside SQL, so no count is read first. An unknown name updates
       // nothing.
       String sql = "update advertisement set run_times=run_times+1 where adv_name=?";
       execSQL(sql,new Object[]{advName});
    }
    /**
     * Returns the version of the first row, or null when the table is empty or the read throws.
     * The database stays open for the caller.
     */
    public String getAdvVersion(SQLiteDatabase db){
        String sql = "select * from adv_version";
        Cursor c = db.rawQuery(sql, null);
        String version = null;
        try {
            if(c.moveToFirst()){
                version = c.getString(c.getColumnIndex("version"));
            }
            c.close();
        } catch (Exception e) {
            return version;
        }
        return version;
    }

    public void updateAdvVersion(String version){
        SQLiteDatabase db = getReadableDatabase();
        // Deleting before the insert keeps at most one row in adv_version, which is why
        // getAdvVersion reads only the first row.
        db.delete("adv_version", null, null);
        db.execSQL("insert into adv_version values(?,?)",new Object[]{null,version});
        db.close();
    }

    public void addDivination(Divination divination){
        String sql = "insert into divination values(?,?,?,?,?,?,?,?)";
        execSQL(sql,new Object[]{
                divination.getId(),
                divination.getUserId(),
                divination.getPais(),
                divination.getScores(),
                divination.getResult(),
                divination.getQuestion(),
                divination.getMasterAnswer(),
                divination.isPublished()
        });
    }

    public List<Divination> getDivinationsByUserId(String userId,Context context){
        // Returns null, not an empty list, when the id is empty or no user is logged in. A
        // logged-in user with no rows gets an empty list.
        if(TextUtils.isEmpty(userId) || AvosUserUtils.getCurrentUser() == null){
            return null;
        }
        List<Divination> divinations = new ArrayList<>();
        String sql = "select * from divination where user_id = ?";
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery(sql, new String[]{userId});

        while(c.moveToNext()){
            Divination d = new Divination();
            d.setId(c.getString(c.getColumnIndex("_id")));
            d.setUserId(c.getString(c.getColumnIndex("user_id")));
            d.setPais(c.getString(c.getColumnIndex("pais")));
            d.setScores(c.getString(c.getColumnIndex("score")));
            d.setResult(c.getString(c.getColumnIndex("result")));
            d.setQuestion(c.getString(c.getColumnIndex("question")));
            d.setMasterAnswer(c.getString(c.getColumnIndex("master_answer")));
            // booleans are bound as 1/0 when written
            String isPublish = c.getString(c.getColumnIndex("isPublish"));
            // Accepts both stored forms: "1" and "true" (any case) give true, while "0", "false"
            // or null give false.
            d.setPublished("1".equals(isPublish) || Boolean.parseBoolean(isPublish));

            // The name comes from the application's current user, not from the table, so every row
            // gets the same name.
            d.setUserName(UserUtils.getUserFromApplication(context).getName());
            divinations.add(d);
        }
        c.close();
        db.close();
        return divinations;
    }

    public void updateDivinationPublish(String id,boolean isPublished){
        String sql = "update divination set isPublish=? where _id=?";
        // The boolean is bound the same way as in addDivination, so the reader above decodes it.
        execSQL(sql,new Object[]{isPublished,id});
    }

    public void deleteDivination(String id){
        String sql = "delete from divination where _id=?";
        execSQL(sql,new Object[]{id});
    }

}
