/*
 * Builds one node of a contents tree with a title, a page number and an optional url, and keeps
 * its children in the order they were added.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import java.util.ArrayList;

public class ContentsItem {
	private ArrayList<ContentsItem> children;
	public String title;
	public int pageNumber;
	public String url;

	public ContentsItem(String Title, int Number, String theUrl) {
		title = Title;
		pageNumber = Number;
		url = theUrl;
		children = new ArrayList<ContentsItem>();
	}

	public void addChild(ContentsItem child) {
		children.add(child);
	}

	/**
	 * Returns the live list, so anything added through it changes the tree.
	 */
	public ArrayList<ContentsItem> getChildren() {
		return children;
	}
}
