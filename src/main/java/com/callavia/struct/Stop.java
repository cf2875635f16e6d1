/*
 * Holds one row of the Stop table: a tour stop's position, sequence, text, image and audio
 * references, donation settings, visibility, heading, play and measured distances, video fields
 * and a category. The static strings define the table name, the 27-column list and the create
 * statement, and three extra fields hold per-language audio only in memory. Rows are read by
 * querying with getFieldList and handing the cursor to populateFromCursor, and written with
 * getContentValues. copyFrom duplicates the stored fields between instances. The constructor calls
 * clearValues, so every text field except TourID starts empty rather than null.
 */
package com.callavia.struct;

import android.content.ContentValues;
import android.database.Cursor;

public class Stop
{
    public static final String DATABASE_TABLE_STOP = "Stop";

    public static final String STOP_FIELD_LIST    = "_id, "+"tourid, seq, lat, lon, title, subtitle, description, image, audio, smallimage, image2, image3, image4, altseq, donate_yn, tour_paypal_email, default_donate_amount, stop_id, stop_type, " +
                                                                                                                               "is_visible, directional_heading, play_distance, vid_type, vid_external, distance, category";

    /**
     * Column order here matches STOP_FIELD_LIST and getFieldList, so positions 0 to 26 mean the
     * same in all three. directional_heading, vid_type and vid_external are text, while
     * play_distance and distance are double.
     */
    public static final String STOP_CREATE = "create table " + DATABASE_TABLE_STOP + " (_id integer primary key autoincrement, "
                                                + "tourid text, seq int, lat double, lon double, title text, subtitle text, "
                                                + "description text, image text, audio text, smallimage text, image2 text, image3 text, image4 text"
                                                + ", altseq int, donate_yn int, tour_paypal_email text, default_donate_amount int, stop_id int, stop_type int, "
                                                + "is_visible int, directional_heading text, play_distance double, vid_type text, vid_external text, distance double, category int"
                                                + ");";

    // STOP
    public Long                 DBID;
    public String               TourID;
    public int                  Seq;
    /**
     * Lat and Lon are boxed Doubles while PlayDistance and Distance are primitives. clearValues
     * sets the boxed pair to 0.0, so they are not null after construction.
     */
    public Double               Lat;
    public Double               Lon;
    public String               Title;
    public String               Subtitle;
    public String               Description;
    public String               Image;
    public String               Audio;
    public String               SmallImage;
    public String               Image2;
    public String               Image3;
    public String               Image4;
    public int                  AltSeq;
    public int                  DonateYN;
    public String               PaypalEmail;
    public int                  DefaultDonateAmount;
    public int                  StopID;
    public int                  StopType;
    public int                  IsVisible;
    /**
     * Held as text both here and in the directional_heading column, so it is stored and read back
     * as a string rather than a number.
     */
    public String               DirectionalHeading;
    public double               PlayDistance;
    public String               VidType;
    public String               VidExternal;
    public double               Distance;
    public int                  Category;

    // STOP (not in DB)
    public String               StopLanguageAudio1;
    public String               StopLanguageAudio2;
    public String               StopLanguageAudio3;

    public Stop()
    {
        clearValues();
    }

    /**
     * Copies the 27 stored fields, DBID included. The three StopLanguageAudio fields are not
     * copied and keep the target's own values.
     */
    public void copyFrom(Stop sFrom)
    {
        DBID                = sFrom.DBID;
        TourID              = sFrom.TourID;
        Seq                 = sFrom.Seq;
        Lat                 = sFrom.Lat;
        Lon                 = sFrom.Lon;
        Title               = sFrom.Title;
        Subtitle            = sFrom.Subtitle;
        Description         = sFrom.Description;
        Image               = sFrom.Image;
        Audio               = sFrom.Audio;
        SmallImage          = sFrom.SmallImage;
        Image2              = sFrom.Image2;
        Image3              = sFrom.Image3;
        Image4              = sFrom.Image4;
        AltSeq              = sFrom.AltSeq;
        DonateYN            = sFrom.DonateYN;
        PaypalEmail         = sFrom.PaypalEmail;
        DefaultDonateAmount = sFrom.DefaultDonateAmount;
        StopID              = sFrom.StopID;
        StopType            = sFrom.StopType;
        IsVisible           = sFrom.IsVisible;
        DirectionalHeading  = sFrom.DirectionalHeading;
        PlayDistance        = sFrom.PlayDistance;
        VidType             = sFrom.VidType;
        VidExternal         = sFrom.VidExternal;
        Distance            = sFrom.Distance;
        Category            = sFrom.Category;
    }

    /**
     * Builds 26 column values, everything except _id, so an insert lets the autoincrement key
     * assign the row id and DBID is never written.
     */
    public ContentValues getContentValues()
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("tourid",              TourID);
        initialValues.put("seq",                 Seq);
        initialValues.put("lat",                 Lat);
        initialValues.put("lon",                 Lon);
        initialValues.put("title",               Title);
        initialValues.put("subtitle",            Subtitle);
        initialValues.put("description",         Description);
        initialValues.put("image",               Image);
        initialValues.put("audio",               Audio);
        initialValues.put("smallimage",          SmallImage);
        initialValues.put("image2",              Image2);
        initialValues.put("image3",              Image3);
        initialValues.put("image4",              Image4);
        initialValues.put("altseq",              AltSeq);
        initialValues.put("donate_yn",           DonateYN);
        initialValues.put("tour_paypal_email",   PaypalEmail);
        initialValues.put("default_donate_amount",DefaultDonateAmount);
        initialValues.put("stop_id",             StopID);
        initialValues.put("stop_type",           StopType);
        initialValues.put("is_visible",          IsVisible);
        initialValues.put("directional_heading", DirectionalHeading);
        initialValues.put("play_distance",       PlayDistance);
        initialValues.put("vid_type",            VidType);
        initialValues.put("vid_external",        VidExternal);
        initialValues.put("distance",            Distance);
        initialValues.put("category",            Category);

        return initialValues;
    }

    /**
     * Most fields reset to zero or empty text, but IsVisible starts at 1, PlayDistance at 10.0 and
     * Distance at 99999.0. A fresh stop keeps those values until a row or a caller overwrites
     * them.
     */
    public void clearValues()
    {
        DBID                =(long)0;
        TourID              = "^";
        Seq                 = 0;
        Lat                 = 0.0;
        Lon                 = 0.0;
        Title               = "";
        Subtitle            = "";
        Description         = "";
        Image               = "";
        Audio               = "";
        SmallImage          = "";
        Image2              = "";
        Image3              = "";
        Image4              = "";
        AltSeq              = 0;
        DonateYN            = 0;
        PaypalEmail         = "";
        DefaultDonateAmount = 0;
        StopID              = 0;
        StopType            = 0;
        IsVisible           = 1 ;
        DirectionalHeading  = "";
        PlayDistance        = 10.0;
        VidType             = "";
        VidExternal         = "";
        Distance            = 99999.0;
        Category            = 0;
    }

    /**
     * Each name's position is the cursor index that populateFromCursor reads; for example
     * "stop_id" sits at 18 and feeds StopID.
     */
    public String[] getFieldList()
    {
        String[] FieldList =
                {"_id", "tourid", "seq", "lat", "lon", "title", "subtitle", "description", "image", "audio", "smallimage",
                    "image2", "image3", "image4", "altseq", "donate_yn", "tour_paypal_email", "default_donate_amount", "stop_id", "stop_type",
                    "is_visible", "directional_heading", "play_distance", "vid_type", "vid_external", "distance", "category"};
        return FieldList;
    }

    /**
     * Reads by position, 0 through 26, so the cursor must come from getFieldList's projection.
     * Adding a column means changing the create statement, both field lists, getContentValues,
     * copyFrom and this method together.
     */
    public void populateFromCursor(Cursor mCursor)
    {
        DBID              = mCursor.getLong(0);
        TourID            = mCursor.getString(1);
        Seq               = mCursor.getInt(2);
        Lat               = mCursor.getDouble(3);
        Lon               = mCursor.getDouble(4);
        Title             = mCursor.getString(5);
        Subtitle          = mCursor.getString(6);
        Description       = mCursor.getString(7);
        Image             = mCursor.getString(8);
        Audio             = mCursor.getString(9);
        SmallImage        = mCursor.getString(10);
        Image2            = mCursor.getString(11);
        Image3            = mCursor.getString(12);
        Image4            = mCursor.getString(13);
        AltSeq            = mCursor.getInt(14);
        DonateYN          = mCursor.getInt(15);
        PaypalEmail       = mCursor.getString(16);
        DefaultDonateAmount= mCursor.getInt(17);
        StopID            = mCursor.getInt(18);
        StopType          = mCursor.getInt(19);
        IsVisible         = mCursor.getInt(20);
        DirectionalHeading= mCursor.getString(21);
        PlayDistance      = mCursor.getDouble(22);
        VidType           = mCursor.getString(23);
        VidExternal       = mCursor.getString(24);
        Distance          = mCursor.getDouble(25);
        Category          = mCursor.getInt(26);
    }
}
