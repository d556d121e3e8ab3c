/*
 * Keeps a local SQLite store of almanac entries and their media in two tables, Almanac and
 * AlmanacMedia, linked by AlmanacMedia.log_id holding the Almanac row id. Every method reaches the
 * database through the static instance field, so getInstance must run before any other call.
 * Inserts write the entry row first and then each media row. Loads read entries by user, class
 * section and type and attach each entry's media. The status columns form a cycle: insertMedia
 * writes -1, updateMedia writes 0 with the S3 bucket id and url, and resetAlmanacStatus turns
 * every 0 back to -1 in both tables.
 */
package app.almanac.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.storage.StorageLocation;
import com.zennolix.models.Almanac;
import com.zennolix.models.LogMedia;

import java.util.ArrayList;

public class AlmanacDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "UDTApp";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored old version the next time
     * the database is opened.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * The single shared helper; instance methods read this field instead of this, so it must
     * already be set by getInstance.
     */
    private static AlmanacDatabase instance;

    /**
     * Private so that every caller goes through getInstance.
     */
    private AlmanacDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Removes every media row whose log_id matches; zero matches is not an error. Only
     * deleteAlmanac calls it, after the entry row is gone.
     */
    private void deleteMediaForLog(@NonNull int log_id) {
        SQLiteDatabase db = instance.getReadableDatabase();

        db.beginTransaction();
        db.delete("AlmanacMedia", "log_id = ?", new String[]{String.valueOf(log_id)});
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Synchronized so two threads arriving first cannot build two helpers; the application context
     * is kept so the long-lived singleton does not hold an activity.
     */
    public static synchronized AlmanacDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AlmanacDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Rows whose status is anything other than 0 are left unchanged; only resetAlmanacStatus calls
     * this.
     */
    private void resetMediaStatus() {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = instance.getWritableDatabase();

        db.beginTransaction();
        // The string "-1" is stored as integer -1 because the status column has INTEGER affinity,
        // so later status=0 matches and getInt reads behave as for a number.
        cv.put("status", "-1");
        db.update("AlmanacMedia", cv, "status=0", null);

        cv.clear();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The entry and its media are deleted in two separate transactions, so the entry removal is
     * committed before the media rows are touched.
     */
    public void deleteAlmanac(@NonNull int id) {
        SQLiteDatabase db = instance.getReadableDatabase();

        db.beginTransaction();
        db.delete("Almanac", "id = ?", new String[]{String.valueOf(id)});
        db.setTransactionSuccessful();
        db.endTransaction();

        deleteMediaForLog(id);
    }

    /**
     * Appends to the caller's list rather than replacing it, and runs one extra media query per
     * matching entry. The ints are joined into the SQL, e.g. user 7, section 3, type 1 gives
     * "user_id=7 and class_section_id=3 and activity_type=1".
     */
    public void loadAlmanacs(@NonNull ArrayList<Almanac> almanacs, @NonNull int user_id,
                             @NonNull int classsecID, int type) {
        SQLiteDatabase db = instance.getReadableDatabase();
        String qry = "Select * From Almanac where user_id=" + user_id + " and class_section_id=" + classsecID + " and activity_type=" + type;
        Cursor c = db.rawQuery(qry, null);

        if (c.getCount() > 0) {
            // The cursor starts before the first row, so moveToNext visits each row exactly once.
            while (c.moveToNext()) {
                Almanac al = new Almanac();
                al.logId = c.getInt(c.getColumnIndex("id"));
                al.type = c.getInt(c.getColumnIndex("activity_type"));
                al.classSectionId = c.getInt(c.getColumnIndex("class_section_id"));
                al.status = c.getInt(c.getColumnIndex("status"));
                al.percentage = c.getInt(c.getColumnIndex("percentage"));
                al.noticeFor = c.getInt(c.getColumnIndex("notice_for"));
                al.sentToUserIds = c.getString(c.getColumnIndex("send_to_user_ids"));
                al.title = c.getString(c.getColumnIndex("title"));
                al.description = c.getString(c.getColumnIndex("description"));
                al.date = c.getString(c.getColumnIndex("local_created"));
                // Media for this entry are appended to al.images, keyed by the row id read just
                // above.
                loadMediaForLog(al.images, al.logId);
                almanacs.add(al);
            }
        }
        c.close();
    }

    /**
     * Appends each AlmanacMedia row for log_id to medias; the list is unchanged when there are
     * none.
     */
    public void loadMediaForLog(ArrayList<LogMedia> medias, int log_id) {
        SQLiteDatabase db = instance.getReadableDatabase();
        String qry = "select * From AlmanacMedia where log_id=" + log_id;
        Cursor c = db.rawQuery(qry, null);
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                LogMedia media = new LogMedia();
                media.id = c.getInt(c.getColumnIndex("id"));
                media.extension = c.getString(c.getColumnIndex("extension"));
                // valueOf needs the stored text to equal a StorageLocation constant name exactly,
                // otherwise it throws IllegalArgumentException; insertMedia stores
                // getSourceType().toString().
                media.storageLocation = StorageLocation.valueOf(c.getString(c.getColumnIndex("sourceType")));
                media.type = c.getInt(c.getColumnIndex("mediaType"));
                media.mimeType = c.getString(c.getColumnIndex("mimeType"));
                media.path = c.getString(c.getColumnIndex("path"));
                media.thumbnail = c.getString(c.getColumnIndex("thumb"));
                media.fileName = c.getString(c.getColumnIndex("name"));
                // The s3_bucket_id and s3_bucket_url columns are written only by updateMedia.
                media.transferId = c.getInt(c.getColumnIndex("s3_bucket_id"));
                media.status = c.getInt(c.getColumnIndex("status"));
                media.url = c.getString(c.getColumnIndex("s3_bucket_url"));
                medias.add(media);
            }
        }
        c.close();
    }

    /**
     * The percentage always starts at 0. The insert's row id is written back into almanac.logId, and
     * a failed insert gives -1. Media rows are inserted only after the Almanac transaction has
     * committed, each in its own transaction, and their ids are written back into each LogMedia.
     */
    public long insertAlmanac(int userId, Almanac almanac) {
        long log_id;

        ContentValues cv = new ContentValues();
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();

        cv.put("user_id", userId);
        cv.put("activity_type", almanac.getActivityType());
        cv.put("class_section_id", almanac.getClassSectionId());
        cv.put("local_created", almanac.getLocalCreated());
        cv.put("description", almanac.getDescription());
        cv.put("title", almanac.title);
        cv.put("notice_for", almanac.noticeFor);
        cv.put("send_to_user_ids", almanac.sentToUserIds);
        cv.put("percentage", 0);
        cv.put("status", almanac.status);

        log_id = db.insert("Almanac", null, cv);
        almanac.logId = (int) log_id;

        cv.clear();

        db.setTransactionSuccessful();
        db.endTransaction();

        // Each media row receives this entry's row id as log_id, which is what loadMediaForLog and
        // deleteMediaForLog match on.
        for (LogMedia media : almanac.getMediaList()) {
            media.id = (int) insertMedia(log_id, media);
        }
        return log_id;
    }

    /**
     * Inserts one media row with status -1 and no bucket id or url, and returns the new row id or
     * -1 when the insert fails.
     */
    public long insertMedia(long log_id, LogMedia media) {
        long media_id;

        ContentValues cv = new ContentValues();
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();

        cv.put("path", media.getPath());
        cv.put("name", media.getName());
        cv.put("extension", media.getExtension());
        cv.put("thumb", media.getThumb());
        cv.put("sourceType", media.getSourceType().toString());
        cv.put("mediaType", media.getMediaType());
        cv.put("mimeType", media.mimeType);
        cv.put("log_id", log_id);
        cv.put("status", -1);
        media_id = db.insert("AlmanacMedia", null, cv);

        cv.clear();
        db.setTransactionSuccessful();
        db.endTransaction();
        return media_id;
    }

    /**
     * Matches the row by media.id, so it must be the row id that insertMedia returned; status 0
     * marks the row as one that resetAlmanacStatus will return to -1.
     */
    public void updateMedia(@NonNull LogMedia media) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();

        cv.put("s3_bucket_id", media.getS3BucketId());
        cv.put("s3_bucket_url", media.getS3BucketUrl());
        // TextUtils.isEmpty is true for null and "", so the thumb column holds "" rather than null
        // after this update.
        cv.put("thumb", TextUtils.isEmpty(media.getThumb()) ? "" : media.getThumb());
        cv.put("status", 0);
        db.update("AlmanacMedia", cv, "id=" + media.id, null);

        cv.clear();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Turns every Almanac row with status 0 into -1 and then does the same for media, in two
     * separate transactions.
     */
    public void resetAlmanacStatus() {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = instance.getWritableDatabase();
        db.beginTransaction();

        cv.put("status", "-1");
        db.update("Almanac", cv, "status=0", null);

        cv.clear();

        db.setTransactionSuccessful();
        db.endTransaction();

        resetMediaStatus();
    }

    public void updateMediaStatus(int media_id, int status) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = instance.getWritableDatabase();

        cv.put("status", status);
        String update_qry = "id=" + media_id;

        // Locks on the shared SQLiteDatabase object; no other method here takes this lock.
        synchronized (db) {
            db.beginTransaction();
            db.update("AlmanacMedia", cv, update_qry, null);
            cv.clear();
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Sets the status of the one Almanac row whose id equals log_id; no row changes when none
     * matches.
     */
    public void updateAlmanacStatus(int log_id, @NonNull int status) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = instance.getWritableDatabase();

        db.beginTransaction();
        cv.put("status", status);
        db.update("Almanac", cv, "id=" + log_id, null);

        cv.clear();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Runs only when the database file does not exist yet, creating both tables with notice_for,
     * title and send_to_user_ids already present, so fresh installs never reach onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String insertQry = "create table Almanac(id integer primary key autoincrement,user_id integer,activity_type integer,class_section_id text,local_created text,description text,status integer,notice_for text,title text,send_to_user_ids text,percentage integer);";
        sqLiteDatabase.execSQL(insertQry);

        insertQry = "create table AlmanacMedia(id integer primary key autoincrement, log_id integer, mediaType integer,path text, extension text,thumb text, sourceType text, name text,mimeType text,s3_bucket_url text, s3_bucket_id integer, status integer);";
        sqLiteDatabase.execSQL(insertQry);
    }

    /**
     * Upgrading from 1 to 3 runs all three ALTERs; from 2 to 3 only send_to_user_ids is added.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE Almanac ADD COLUMN  notice_for integer");
            db.execSQL("ALTER TABLE Almanac ADD COLUMN  title text");
        }
        if (oldVersion != newVersion) {
            db.execSQL("ALTER TABLE Almanac ADD COLUMN  send_to_user_ids text");
        }
    }
}
