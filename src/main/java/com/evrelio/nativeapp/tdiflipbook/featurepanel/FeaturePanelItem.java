/*
 * Builds a clickable frame holding one ImageView, whose icon is chosen by feature type and tinted
 * solid with the saved feature-panel icon colour. The feature constructor builds the image, reads
 * the colour and applies the tint at once. Taps reach the owning FeaturePanel through a weak
 * reference that FeaturePanel sets after construction.
 */
package com.evrelio.nativeapp.tdiflipbook.featurepanel;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.lang.ref.WeakReference;

/**
 * An item view to be used within a feature panel. Holds a single feature button image view.
 */

public class FeaturePanelItem extends FrameLayout {

    private BookInfo.Feature featureType;
    /**
     * Set by setDelegate after construction; taps before that are ignored by the null check in the
     * click listener.
     */
    private WeakReference<FeaturePanel> delegate;
    private ImageView imageView;
    /**
     * Packed 0xRRGGBB value, read once in the constructor; setImage reuses it rather than reading
     * it again.
     */
    private int iconColor;

    public FeaturePanelItem(Context context) {
        super(context);
    }


    public FeaturePanelItem(Context context, BookInfo.Feature type) {
        super(context);

        this.featureType = type;
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.get().buttonClick(FeaturePanelItem.this);
                }
            }
        });

        // create child for image
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(imageView);

        // set the image & color
        iconColor = BookInfo.getSavedInstance().getFeaturePanelIconColor();
        // Must follow the iconColor assignment, since setImage builds the tint from it.
        setImage();
    }
    
    /**
     * Each measure pass sets the image view's params to MATCH_PARENT both ways, so the icon is
     * centred inside the item's full bounds.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // make image view fill this layout
        imageView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        imageView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
    }
    
    public FeaturePanelItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeaturePanelItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDelegate(FeaturePanel featurePanel) {
        delegate = new WeakReference<FeaturePanel>(featurePanel);
    }

    public BookInfo.Feature getFeatureType() {
        return featureType;
    }

    public void setImage() {
        // Fallback icon, kept when the switch has no case for the type.
        int id = R.drawable.se_light;
        switch (featureType) {
            case SHARING: id = R.drawable.se_light; break;
            case THUMBNAILS: id = R.drawable.ts_light; break;
            case CONTENTS: id = R.drawable.cs_light; break;
            case PRINT: id = R.drawable.pt_light; break;
            case SEARCH: id = R.drawable.shi_light; break;
            case BOOKMARKS: id = R.drawable.bk_light; break;
            case NOTES: id = R.drawable.bk_light; break;
        }
        imageView.setImageResource(id);

        // create color filter
        // Channels come from an RGB int; for example red 0x800000 / 0xFFFF = 128, and blue is
        // simply the low byte.
        int red = (iconColor & 0xFF0000) / 0xFFFF;
        // Example: green 0x8000 / 0xFF = 32768 / 255 = 128 after integer truncation.
        int green = (iconColor & 0xFF00) / 0xFF;
        int blue = iconColor & 0xFF;
        // The rows for R, G, B and A hold five entries each. The colour rows use zero weights and
        // put the channel in the constant offset, and the alpha row copies the source alpha. For
        // example, 0x808080 turns every visible pixel into (128, 128, 128) and keeps its
        // transparency.
        float[] matrix = { 0, 0, 0, 0, red, 0, 0, 0, 0, green, 0, 0, 0, 0, blue, 0, 0, 0, 1, 0 };
        ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(colorFilter);
    }

}
