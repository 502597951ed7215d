package com.evrelio.nswcaravan.tdi;

import android.graphics.Color;

import com.evrelio.nswcaravan.helper.CustomComparator;
import com.evrelio.nswcaravan.hubs.HubsCategoryInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One publication of a library and its issues, newest first. It is listed in the side panel like
 * a hub section.
 */
public class TdiPublication implements Serializable, HubsCategoryInterface {

	private static final long serialVersionUID = 6120845637719023514L;

	public String title;
	public ArrayList<TdiIssue> issues;

	public TdiPublication(String title) {
		this.title = title;
		this.issues = new ArrayList<TdiIssue>();
	}

	/**
	 * The new issue goes before the first issue dated before it, so the list stays newest first
	 * and issues with equal dates keep their feed order. An issue without a date goes last. A
	 * library reload lists its issues again: an issue already held (same title, so the same local
	 * folder) is kept with its download state.
	 */
	public void addIssue(String title, Date date, String url, String publicationName, String color) {
		for (TdiIssue held : issues) {
			if (held.title.equalsIgnoreCase(title)) {
				return;
			}
		}
		TdiIssue issue = new TdiIssue(title, date, url, publicationName, color);
		CustomComparator comparator = new CustomComparator();
		int i = issues.size();
		if (date != null) {
			i = 0;
			while (i < issues.size() && issues.get(i).date != null && !comparator.compare(issues.get(i), issue)) {
				i++;
			}
		}
		issues.add(i, issue);
	}

	/**
	 * Pauses the issues that are downloading. pauseDownloading needs the views bound through
	 * updateViews, so issues without them (e.g. just deserialized) are skipped.
	 */
	public void pauseAllIssues() {
		for (TdiIssue issue : issues) {
			if (issue.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADING && issue.progressBar != null
					&& issue.dateText != null) {
				issue.pauseDownloading();
			}
		}
	}

	/*
	 * HubsCategoryInterface: a publication shows as its capital letter on black.
	 */

	public int getColor() {
		return Color.BLACK;
	}

	public String getLargeIcon() {
		return null;
	}

	public String getSmallIcon() {
		return null;
	}

	public String getCapitalLetter() {
		return (title == null || title.length() == 0) ? "" : title.substring(0, 1);
	}

	public IconType iconType() {
		return IconType.LETTER;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return "publication";
	}

	public String getCategoryID() {
		return title;
	}

	public long numToLoad() {
		return issues.size();
	}
}
