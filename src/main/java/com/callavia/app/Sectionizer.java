package com.callavia.app;

public interface Sectionizer<T> {
	
	/*
	 * Assuming each item in a section has a name or title field.
	 */
	
  String getSectionTitleForItem(T datum);
}
