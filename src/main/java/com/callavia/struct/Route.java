/*
 * Holds one row of the Route table: a tour id, a sequence number and four latitude/longitude
 * pairs, each stored as its own double column. The static strings supply the table name, column
 * list and create statement. getFieldList gives the query projection that populateFromCursor reads
 * by position. getContentValues gives the columns to insert, without _id.
 */
package com.callavia.struct;

import android.content.ContentValues;
import android.database.Cursor;

public class Route
{
    public static final String DATABASE_TABLE_ROUTE = "Route";

    public static final String ROUTE_FIELD_LIST    = "_id, "+"tourid, seq, lat1, lon1, lat2, lon2, lat3, lon3, lat4, lon4";

    public static final String ROUTE_CREATE = "create table " + DATABASE_TABLE_ROUTE + " (_id integer primary key autoincrement, "
            + "tourid text, seq int, lat1 double, lon1 double, lat2 double, lon2 double, lat3 double, lon3 double, lat4 double, lon4 double"
            + ");";

    // ROUTE
    public Long                 DBID;
    public String               TourID;
    public int                  Seq;
    /**
     * The coordinates are boxed Doubles, unlike the primitive Seq. clearValues gives each one 0.0,
     * so none is null after construction.
     */
    public Double               Lat1;
    public Double               Lon1;
    public Double               Lat2;
    public Double               Lon2;
    public Double               Lat3;
    public Double               Lon3;
    public Double               Lat4;
    public Double               Lon4;

    public Route()
    {
        clearValues();
    }

    public void copyFrom(Route sFrom)
    {
        DBID = sFrom.DBID;
        TourID = sFrom.TourID;
        Seq = sFrom.Seq;
        Lat1 = sFrom.Lat1;
        Lon1 = sFrom.Lon1;
        Lat2 = sFrom.Lat2;
        Lon2 = sFrom.Lon2;
        Lat3 = sFrom.Lat3;
        Lon3 = sFrom.Lon3;
        Lat4 = sFrom.Lat4;
        Lon4 = sFrom.Lon4;
    }

    /**
     * Writes ten columns: tourid, seq and the eight coordinates. _id is left out, so the
     * autoincrement key supplies it and DBID is not stored.
     */
    public ContentValues getContentValues()
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("tourid",       TourID);
        initialValues.put("seq",          Seq);
        initialValues.put("lat1",         Lat1);
        initialValues.put("lon1",         Lon1);
        initialValues.put("lat2",         Lat2);
        initialValues.put("lon2",         Lon2);
        initialValues.put("lat3",         Lat3);
        initialValues.put("lon3",         Lon3);
        initialValues.put("lat4",         Lat4);
        initialValues.put("lon4",         Lon4);

        return initialValues;
    }

    /**
     * A cleared route has DBID zero, TourID "^" and all four points at 0.0, 0.0.
     */
    public void clearValues()
    {
        DBID  = (long)0;
        TourID= "^";
        Seq   = 0;
        Lat1  = 0.0;
        Lon1  = 0.0;
        Lat2  = 0.0;
        Lon2  = 0.0;
        Lat3  = 0.0;
        Lon3  = 0.0;
        Lat4  = 0.0;
        Lon4  = 0.0;
    }

    public String[] getFieldList()
    {
        String[] FieldList =
                {"_id", "tourid", "seq", "lat1", "lon1", "lat2", "lon2", "lat3", "lon3", "lat4", "lon4"};
        return FieldList;
    }

    /**
     * Indices 0 to 10 follow getFieldList, which matches ROUTE_FIELD_LIST and the create
     * statement. Changing the column order means keeping all four in step.
     */
    public void populateFromCursor(Cursor mCursor)
    {
        DBID  = mCursor.getLong(0);
        TourID= mCursor.getString(1);
        Seq   = mCursor.getInt(2);
        Lat1  = mCursor.getDouble(3);
        Lon1  = mCursor.getDouble(4);
        Lat2  = mCursor.getDouble(5);
        Lon2  = mCursor.getDouble(6);
        Lat3  = mCursor.getDouble(7);
        Lon3  = mCursor.getDouble(8);
        Lat4  = mCursor.getDouble(9);
        Lon4  = mCursor.getDouble(10);
    }
}
