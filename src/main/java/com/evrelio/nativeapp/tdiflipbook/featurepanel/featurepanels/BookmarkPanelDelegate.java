/*
 * Supplies the bookmarks panel with the flipbook URL, the current page index, thumbnail paths and
 * cell height, and receives the page the user picks.
 */
package com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels;

public interface BookmarkPanelDelegate {

    public void bookmarkPanelSelectedPageAtIndex(int index, BookmarksPanelFragment panel);
    public int indexOfCurrentPage(BookmarksPanelFragment panel);
    public String imagePathForPageThumbnailAtIndex(int index, BookmarksPanelFragment panel);
    public String filesUrlOfCurrentFlipbook(BookmarksPanelFragment panel);
    public float heightForThumbnails(BookmarksPanelFragment panel);

}
