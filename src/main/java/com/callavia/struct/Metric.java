/*
 * Holds one row of the Metric SQLite table: tour id, stop number, give, download and like
 * counters, time-in and time-out text, language and playback time. The static strings give the
 * table name, a column list and the create statement. Rows are read by querying with getFieldList
 * and passing the cursor to populateFromCursor. They are written with getContentValues or, for the
 * give counter alone, getContentValuesForGive.
 */
package com.callavia.struct;

import android.content.ContentValues;
import android.database.Cursor;

public class Metric
{
    public static final String DATABASE_TABLE_METRIC = "Metric";

    public static final String METRIC_FIELD_LIST = "_id, "+"tourid, stopnumber, givecount, downloadcount, likecount, timein, timeout, language, playbacktime";

    public static final String METRIC_CREATE = "create table " + DATABASE_TABLE_METRIC + " (_id integer primary key autoincrement, " + "tourid text, stopnumber int, givecount int, downloadcount int, likecount int, timein text, timeout text, language text, playbacktime int);";

    // METRIC
    public Long                 DBID;
    public String               TourID;
    public int                  StopNumber;
    public int                  GiveCount;
    public int                  DownloadCount;
    public int                  LikeCount;
    public String               TimeIn;
    public String               TimeOut;
    public String               Language;
    public int                  PlaybackTime;

    public Metric()
    {
        clearValues();
    }

    public void copyFrom(Metric rFrom)
    {
        DBID          = rFrom.DBID;
        TourID        = rFrom.TourID;
        StopNumber    = rFrom.StopNumber;
        GiveCount     = rFrom.GiveCount;
        DownloadCount = rFrom.DownloadCount;
        LikeCount     = rFrom.LikeCount;
        TimeIn        = rFrom.TimeIn;
        TimeOut       = rFrom.TimeOut;
        Language      = rFrom.Language;
        PlaybackTime  = rFrom.PlaybackTime;
    }

    /**
     * Omits _id, so the autoincrement key assigns the row id and DBID is never written.
     */
    public ContentValues getContentValues()
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("tourid",       TourID);
        initialValues.put("stopnumber",   StopNumber);
        initialValues.put("givecount",    GiveCount);
        initialValues.put("downloadcount",DownloadCount);
        initialValues.put("likecount",    LikeCount);
        initialValues.put("timein",       TimeIn);
        initialValues.put("timeout",      TimeOut);
        initialValues.put("language",     Language);
        initialValues.put("playbacktime", PlaybackTime);

        return initialValues;
    }

    /**
     * Carries only givecount, so an update built from it changes that one counter and leaves the
     * row's other columns as they are.
     */
    public ContentValues getContentValuesForGive()
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("givecount", GiveCount);
        return initialValues;
    }

    public void clearValues()
    {
        // TourID starts as "^" rather than null, while the three text fields stay null.
        DBID          = (long)0;
        TourID        = "^";
        StopNumber    = 0;
        GiveCount     = 0;
        DownloadCount = 0;
        LikeCount     = 0;
        TimeIn        = null;
        TimeOut       = null;
        Language      = null;
        PlaybackTime  = 0;
    }

    /**
     * Its order sets the cursor indices that populateFromCursor reads. Here likecount comes after
     * language, unlike METRIC_FIELD_LIST and the create statement.
     */
    public String[] getFieldList()
    {
        String[] FieldList =
                {"_id", "tourid", "stopnumber", "givecount", "downloadcount", "timein" ,"timeout", "language", "likecount", "playbacktime"};
        return FieldList;
    }

    /**
     * Reads by position, so the cursor must come from getFieldList's projection: index 5 is timein
     * and index 8 is likecount. Reordering one of the two methods without the other moves values
     * into the wrong fields.
     */
    public void populateFromCursor(Cursor mCursor)
    {
        DBID          = mCursor.getLong(0);
        TourID        = mCursor.getString(1);
        StopNumber    = mCursor.getInt(2);
        GiveCount     = mCursor.getInt(3);
        DownloadCount = mCursor.getInt(4);
        TimeIn        = mCursor.getString(5);
        TimeOut       = mCursor.getString(6);
        Language      = mCursor.getString(7);
        LikeCount     = mCursor.getInt(8);
        PlaybackTime  = mCursor.getInt(9);
    }
}
