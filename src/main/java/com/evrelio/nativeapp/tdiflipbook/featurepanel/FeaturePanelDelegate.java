/*
 * Callback through which a FeaturePanel reports the feature button the user tapped.
 */
package com.evrelio.nativeapp.tdiflipbook.featurepanel;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

public interface FeaturePanelDelegate {
    public void featureButtonPressedWithIntType(BookInfo.Feature featureType);
}
