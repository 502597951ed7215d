/*
 * Holds one grid row and carries it between components as a Parcelable, flattening every field to
 * a string in a fixed eight-slot array.
 */
package com.evrelio.nswcaravan.enterprise;

import android.os.Parcel;
import android.os.Parcelable;

public class SlidingGridItem implements Parcelable {

	public String id;
	public String title;
	public String tagline;
	public Boolean isApp;
	public String appID;
	public String cellImage;
	public String pos;
	public Boolean isQuestion;

	/**
	 * The numeric id is kept as its decimal string, e.g. 42 becomes "42".
	 */
	public SlidingGridItem(int id, String title, String tagline, Boolean isApp, String appID, String cellImage, String pos, Boolean isQuestion){
		this.id = String.valueOf(id);
		this.title = title;
		this.tagline = tagline;
		this.isApp = isApp;
		this.isQuestion = isQuestion;
		this.appID = appID;
		this.cellImage = cellImage;
		this.pos = pos;
	}

	/**
	 * Slots must be read in the order writeToParcel writes them; the Booleans come back through
	 * Boolean.valueOf, so a null isApp or isQuestion, written as "null", returns as false.
	 */
	public SlidingGridItem(Parcel in) {
		String[] data = new String[8];
		in.readStringArray(data);
		this.id = data[0];
		this.title = data[1];
		this.tagline = data[2];
		this.isApp = Boolean.valueOf(data[3]);
		this.appID = data[4];
		this.cellImage = data[5];
		this.pos = data[6];
		this.isQuestion = Boolean.valueOf(data[7]);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public SlidingGridItem createFromParcel(Parcel in) {
			return new SlidingGridItem(in);
		}

		public SlidingGridItem[] newArray(int size) {
			return new SlidingGridItem[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags apply.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] {this.id,
				this.title,
				this.tagline,
				String.valueOf(this.isApp),
				this.appID,
				this.cellImage,
				this.pos,
				String.valueOf(this.isQuestion)});

	}

}
