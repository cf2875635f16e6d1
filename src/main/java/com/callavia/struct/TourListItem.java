/*
 * Holds the display data for one tour in a list, either built empty or copied from a Tour with
 * empty strings and missing values normalized. The getters turn raw values into display text such
 * as "12 stops", "3 min" or "528 feet away", and getThumbnail falls back to the video still. Only
 * the distance from the user changes through setDistance after construction; name and coordinates
 * also have setters.
 */
package com.callavia.struct;

import com.callavia.app.Prefs;

import java.text.DecimalFormat;

public class TourListItem {
	/**
	 * The three section priorities are public, static and not final; setSection assigns only
	 * SECTION_PRIORITY_OWNED.
	 */
	public static int SECTION_PRIORITY_OWNED = 3;
	public static int SECTION_PRIORITY_PREVIEW = 2;
	public static int SECTION_PRIORITY_AVAILABLE = 1;
	

	private String name;
	private String id;
	/**
	 * Int flags such as this one are passed through from Tour as numbers and are not converted to
	 * booleans here.
	 */
	private int isowned;
	private double latitude;
	private double longitude;
	private int isdownloaded;
	private String category;
	
	private String thumbnail;
	private String vidstill;
	
	private int numstops;
	private String smallimage;
	private int isfree;
	/**
	 * Held as a float in the same unit myDistanceToString expects, where values below 0.25 are
	 * shown in feet.
	 */
	private float distancefromuser;
	private int indoortour;
	
	/**
	 * Kept apart from numstops: the Tour constructor fills both from NumStops, but the empty
	 * constructor starts this at 1 and numstops at 0.
	 */
	private int stopcount;
	private String location;
	
	private double rating;
	private int ratingcount;
	
	private int isfeatured;
	private int isfeaturedorder;
	
	private int isfavorite;
	
	private int tourlevel;
	
	
	private String audiolength;
	
	private String routedistance;
	
	private int sectionpriority;
	
	/**
	 * Builds an empty item with "0" as the id, no location and non-member level; audio length and
	 * route distance stay null.
	 */
	public TourListItem()
	{
		name = "";
		id = "0";
		isowned = 0;
		latitude = 0.0;
		longitude = 0.0;
		isdownloaded = 0;
		category = null;
		thumbnail = null;
		vidstill = null;
		numstops = 0;
		smallimage = null;
		isfree = 0;
		indoortour = 0;
		stopcount = 1;
		location = null;
		rating = 0;
		ratingcount = 0;
		isfeatured = Tour.IS_FEATURED_NO;
		isfeaturedorder = 0;
		isfavorite = Tour.IS_FAVORITE_NO;
		
		tourlevel = Prefs.USER_LEVEL_NON_MEMBER;
		
		setSection();
	}

	/**
	 * Copies the tour's fields and replaces a missing audio length or route distance with "?", so
	 * the getters show "? min" and "? miles".
	 */
	public TourListItem(Tour tour)
	{
		name = tour.Title;
		category = tour.Category;
		id = tour.TourID;
		isowned = tour.IsOwned;
		latitude = tour.Lat;
		longitude = tour.Lon;
		isdownloaded = tour.IsDownloaded;
		
		audiolength = tour.AudioDuration;
		if(audiolength==null || audiolength.length()<1)
		{
			audiolength="?";
		}
		
		routedistance = tour.RouteDistance;
		if(routedistance==null || routedistance.length()<1)
		{
			routedistance="?";
		}
		
		distancefromuser = tour.DistanceFromUser;
		
		
		
		thumbnail = tour.Thumbnail;
		vidstill = tour.VidStill;
		
		numstops = tour.NumStops;
		smallimage = tour.SmallImage;
		isfree  = tour.IsFree;
		indoortour = tour.IndoorTour;
		
		stopcount = tour.NumStops;
		rating = tour.Rating;
		ratingcount = tour.RatingCount;
		
		tourlevel = tour.TourLevel;
		// Joins city and state with a comma when both are non-empty, for example "Springfield" and
		// "IL" give "Springfield, IL"; if only the state is present it is used alone, and with
		// neither, location stays null.
		String sLoc = null;
		if(tour.AddressCity!=null && tour.AddressCity.length()>0)
		{
			sLoc = tour.AddressCity;
		}
		if(tour.AddressState!=null && tour.AddressState.length()>0)
		{
			if(sLoc!=null)
			{
				sLoc += ", " + tour.AddressState;
			}else
			{
				sLoc = tour.AddressState;
			}
		}
		location = sLoc;
		isfeatured = tour.IsFeatured;
		isfeaturedorder = tour.IsFeaturedOrder;
		isfavorite = tour.IsFavorite;
		
		setSection();
		
	}
	/**
	 * Copies most fields from liFrom, but not audiolength, routedistance, distancefromuser,
	 * tourlevel or sectionpriority, which keep this item's values.
	 */
	public void copyFrom(TourListItem liFrom)
	{
		name = liFrom.name;
		id = liFrom.id;
		isowned = liFrom.isowned;
		latitude = liFrom.latitude;
		longitude = liFrom.longitude;
		isdownloaded = liFrom.isdownloaded;
		category = liFrom.category;
		thumbnail = liFrom.thumbnail;
		vidstill = liFrom.vidstill;
		numstops = liFrom.numstops;
		smallimage = liFrom.smallimage;
		isfree  = liFrom.isfree;
		indoortour = liFrom.indoortour;
		
		stopcount = liFrom.stopcount;
		location = liFrom.location;
		
		rating = liFrom.rating;
		ratingcount = liFrom.ratingcount;
		isfeatured = liFrom.isfeatured;
		isfeaturedorder = liFrom.isfeaturedorder;
		isfavorite = liFrom.isfavorite;
	}
	
	/**
	 * Returns the thumbnail when it is non-empty and otherwise the video still, which may itself
	 * be null.
	 */
	public String getThumbnail()
	{
		if(thumbnail!=null && thumbnail.length()>0)
		{
			return thumbnail;
		}else
		{
			return vidstill;
		}
	}
	public String getLocation()
	{
		return location;
	}
	private void setSection()
	{
		sectionpriority = SECTION_PRIORITY_OWNED;
	}
	public String getSmallImage()
	{
		return smallimage;
	}
	public String getName() {
		return name;
	}
	
	public String getRouteDistance()
	{
		return routedistance + " miles";
	}
	/**
	 * Formats the stored distance through myDistanceToString, so it reflects the last setDistance
	 * call.
	 */
	public String getDistanceFromUser()
	{
		return myDistanceToString(distancefromuser);
	}
	public String getAudioLength()
	{
		return audiolength + " min";
	}
	
	public String getNumStops()
	{
		return String.valueOf(numstops) + " stops";
	}
	public String getID()
	{
		return id;
	}
	public int getIsOwned()
	{
		return isowned;
		
	}
	
	public int getIndoorTour()
	{
		return indoortour;
	}
	
	public int getSectionPriority() {
		return sectionpriority;
	}
	public int getIsDownloaded() {
		return isdownloaded;
	}

	public int getIsFree() {
		return isfree;
	}
	public void setName(String name)
	{
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	
	public int getStopCount() {
		return stopcount;
	}

	@Override
	public String toString() {
		return "Tour [name=" + name + ", latitude=" + latitude + ", longitude="
				+ longitude + "]";
	}

	
	/**
	 * Turns a distance into text with digit grouping, building new formatters on each call.
	 */
	public String myDistanceToString(double dist)
	{
		String s = "";
	
		DecimalFormat df_one = new DecimalFormat("###,###,##0.0");
		DecimalFormat df_none = new DecimalFormat("###,###,##0");
		
		if("miles".equals("miles"))
		{
			// Under a quarter mile the value is multiplied by 5280 and shown as whole feet, so 0.1
			// gives "528 feet away"; from 0.25 up it keeps one decimal, so 1234.56 gives "1,234.6
			// miles away".
			if(dist<0.25)
			{
				s = df_none.format(dist*5280) + " feet away";
			}else
			{
				s = df_one.format(dist) + " miles away";
			}
		}else
		{
			//Calculate km...
			if(dist<0.5)
			{
				s = df_none.format(dist*1000) + " meters";
			}else
			{
				s = df_one.format(dist) + " km.";
			}
		}
		return s;
		
	}
	
	
	public int getIsFavorite() {
		return isfavorite;
	}
	public int getIsFeatured() {
		return isfeatured;
	}
	public int getFeaturedOrder()
	{
		return isfeaturedorder;
	}
	
	public double getRating()
	{
		return rating;
	}
	public int getRatingCount()
	{
		return ratingcount;
	}
	public String getCategory()
	{
		return category;
	}
	
	/**
	 * True only when the stored level equals the member level from Prefs; any other level counts
	 * as open to all.
	 */
	public boolean isMemberOnly()
	{
		if(tourlevel==Prefs.USER_LEVEL_MEMBER)
		{
			return true;
		}
		
		return false;
	}
	public int getLevel()
	{
		return tourlevel;
	}
	
	public void setDistance(float dist) {
		distancefromuser = dist;
	}

}
