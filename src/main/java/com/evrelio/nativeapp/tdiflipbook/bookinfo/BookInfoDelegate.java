/*
 * Declares what a host supplies to a BookInfo: whether the device is a smartphone, whether the
 * network is up, and a files directory for each flipbook name. The other methods are
 * notifications, each passing the BookInfo concerned, for retrieved images and colors, the start,
 * end or failure of XML reading, downloaded and preloaded pages, and an invalid magazine.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

public interface BookInfoDelegate {

	public boolean isDeviceSmartphone();
	
	public boolean networkAvailable();
	
	public String getFilesDirectoryForFlipbook(String name);
	
	public void bookinfoRetrievedBackgroundImageWithLocalPath(String localPath, BookInfo myBookinfo);
	
	public void BookinfoRetrievedPreloaderImageWithLocalPath(String localPath, BookInfo myBookinfo);
	
	public void BookinfoRetrievedPreloaderTextColor(int color, BookInfo myBookinfo);
	
	public void BookinfoRetrievedBackgroundColor(int color, BookInfo myBookinfo);
	
	public void BookinfoDidFinishReadingXml(BookInfo myBookinfo);
	
	public void BookinfoDidStartReadingXml(BookInfo myBookinfo);
	
	public void BookinfoFailedToReadXml(BookInfo myBookinfo);
	
	public void BookinfoFinishedDownloadingPage (int page, BookInfo myBookInfo);
	
	public void BookinfoFinishedPreloadingPages(int page, BookInfo myBookinfo);
	
	public void magazineIsNotValidForBookinfo( BookInfo bkInfo );
}
