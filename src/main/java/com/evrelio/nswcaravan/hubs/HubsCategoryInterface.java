/*
 * Contract a hub category implements: colour, large and small icons, a capital letter, which
 * IconType to draw, title, type, category id and a load count.
 */
package com.evrelio.nswcaravan.hubs;

public interface HubsCategoryInterface {


	enum IconType{
		IMAGE,
		SVG,
		LETTER,

	}
	public abstract int getColor();
	public abstract String getLargeIcon();
	public abstract String getSmallIcon();
	public abstract String getCapitalLetter();
	public abstract IconType iconType();
	public abstract String getTitle();
	public abstract String getType();
	public abstract String getCategoryID();
	public abstract long numToLoad();
}
