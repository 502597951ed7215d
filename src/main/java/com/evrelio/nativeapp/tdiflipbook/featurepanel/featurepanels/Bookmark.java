package com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels;

import java.io.Serializable;

// holds together the index + flipbook path, can be saved to permanent storage
public class Bookmark implements Serializable {

    /**
     * These fields are written by Java serialization into the bookmarks file, so changing them can
     * make existing files fail to load.
     */
    public int pageIndex;
    public int pageNumber;
    public String flipbookUrl;

    /**
     * pIndex is zero-based and pageNumber is one-based; index 0 gives page 1.
     */
    public Bookmark(String fUrl, int pIndex) {
        pageIndex = pIndex;
        pageNumber = pIndex + 1;
        flipbookUrl = fUrl;
    }
}
