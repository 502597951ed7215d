/*
 * Callbacks that report a BookInfo download's start, its progress as a float, and its completion.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

public interface BookInfoDownloadDelegate {

	public void bookInfoDownloadedingStarted (BookInfo myBkInfo);
	
	public void bookInfoUpdatingProgress(float progress, BookInfo myBkInfo);
	
	public void bookInfoDownloadCompleted(BookInfo myBkInfo);
	
	
}
