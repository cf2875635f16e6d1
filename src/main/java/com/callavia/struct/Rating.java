/*
 * Holds one row of the Rating table: tour id, free-text comments and an integer rating, plus
 * InAppID, which lives only in memory. Rows are read by querying with getFieldList and passing the
 * cursor to populateFromCursor. They are written with getContentValues, which leaves _id to the
 * autoincrement key.
 */
package com.callavia.struct;

import android.content.ContentValues;
import android.database.Cursor;

public class Rating
{
    public static final String DATABASE_TABLE_RATING = "Rating";

    public static final String RATING_FIELD_LIST = "_id, "+"tourid, comments, rating ";

    public static final String RATING_CREATE = "create table " + DATABASE_TABLE_RATING + " (_id integer primary key autoincrement, " + "tourid text, comments text, rating int);";

    // Rating
    public Long                 DBID;
    public String               TourID;
    public String               Comments;
    public int                  Rating;

    // Rating (not in DB )
    public String               InAppID;

    public Rating()
    {
        clearValues();
    }

    /**
     * Copies only the four stored fields; InAppID keeps whatever this object already held.
     */
    public void copyFrom(Rating rFrom)
    {
        DBID              = rFrom.DBID;
        TourID            = rFrom.TourID;
        Comments          = rFrom.Comments;
        Rating            = rFrom.Rating;
    }

    public ContentValues getContentValues()
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("tourid", TourID);
        initialValues.put("comments", Comments);
        initialValues.put("rating", Rating);

        return initialValues;
    }

    /**
     * Comments starts as an empty string rather than null, and InAppID is not reset here.
     */
    public void clearValues()
    {
        DBID              = (long)0;
        TourID            = "^";
        Comments          = "";
        Rating            = 0;
    }

    public String[] getFieldList()
    {
        String[] FieldList =
                {"_id", "tourid", "comments", "rating" };
        return FieldList;
    }

    /**
     * Indices 0 to 3 follow getFieldList, which matches RATING_FIELD_LIST and the create
     * statement.
     */
    public void populateFromCursor(Cursor mCursor)
    {
        DBID                  = mCursor.getLong(0);
        TourID                = mCursor.getString(1);
        Comments              = mCursor.getString(2);
        Rating                = mCursor.getInt(3);
    }
}
