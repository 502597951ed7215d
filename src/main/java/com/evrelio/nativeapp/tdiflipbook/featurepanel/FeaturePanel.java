/*
 * Lays out one FeaturePanelItem per enabled feature and relays taps on them to a
 * FeaturePanelDelegate. Each item points back to this panel as its click target, and the panel
 * passes the item's feature type on to the delegate. Both of these links are weak references. The
 * panel also records its last laid-out height for callers.
 */
package com.evrelio.nativeapp.tdiflipbook.featurepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FeaturePanel extends LinearLayout {

    private ArrayList<FeaturePanelItem> buttons = new ArrayList<FeaturePanelItem>();
    /**
     * Weak so the panel does not keep its listener alive; it stays null until setDelegate is
     * called, and taps are dropped while it is null.
     */
    private WeakReference<FeaturePanelDelegate> delegate;
    private float height;

    public FeaturePanel(Context context) {
        super(context);
    }

    public FeaturePanel(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public FeaturePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDelegate(FeaturePanelDelegate nDelegate) {
        delegate = new WeakReference<FeaturePanelDelegate>(nDelegate);
    }

    /**
     * Rebuilds the children in list order; an empty list leaves the panel empty.
     */
    public void setEnabledFeatures(ArrayList<BookInfo.Feature> enabledFeatures) {
        // remove existing button views
        removeAllViews();

        // add new button views
        for (BookInfo.Feature feature : enabledFeatures) {
            FeaturePanelItem item = new FeaturePanelItem(getContext(), feature);
            item.setDelegate(this);
            item.setPadding(10,5,10,5);
            addView(item);
        }
    }


    public void buttonClick(FeaturePanelItem item) {
        if (delegate != null) {
            FeaturePanelDelegate del = delegate.get();
            del.featureButtonPressedWithIntType(item.getFeatureType());
        }
    }


    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored as a float; it stays 0 until the first layout.
        this.height = h;

    }


    // --- PUBLIC PROPERTIES

    public float getAccurateHeight() {
        return height;
    }
}
