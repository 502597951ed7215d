/*
 * Holds one page-linked entry of type, target, text and link strings, all set once by the
 * constructor and read through the getters; the page number is stored but has no getter.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

public class AutoStartPageItem {
	int page;
	String type;
	String textContent;
	String target;
	String tgLink;

	public AutoStartPageItem(int pageIn, String typeIn, String targetIn, String textContentIn, String tgLinkIn) {
		page = pageIn;
		type = typeIn;
		target = targetIn;
		textContent = textContentIn;
		tgLink = tgLinkIn;
	}

	public String getAutoType() {
		return type;
	}

	public String getAutoTarget() {
		return target;
	}

	public String getAutoTextContent() {
		return textContent;
	}

	public String getAutoTgLink() {
		return tgLink;
	}
}
