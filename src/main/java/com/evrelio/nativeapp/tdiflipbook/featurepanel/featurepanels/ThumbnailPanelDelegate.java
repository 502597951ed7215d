/*
 * Callbacks a ThumbnailPanelFragment uses to get the page count, the thumbnail height and each
 * page's thumbnail path, and to report which page index was selected.
 */
package com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels;

public interface ThumbnailPanelDelegate {
    public int numberOfPagesInPublication(ThumbnailPanelFragment provider);
    public float heightForThumbnails(ThumbnailPanelFragment provider);
    String imagePathForPageThumbnailAtIndex(int i, ThumbnailPanelFragment provider);
    public void thumbnailPanelSelectedPageAtIndex(int index, ThumbnailPanelFragment provider);
}
