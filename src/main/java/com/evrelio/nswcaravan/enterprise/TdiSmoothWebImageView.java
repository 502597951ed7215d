package com.evrelio.nswcaravan.enterprise;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.hubs.ui.HubsWebImageView;

import java.io.File;

/**
 * Background image of the parent-app screen: the large local copy when there is one, otherwise a
 * blurred small copy at once while the large image downloads and replaces it.
 */
public class TdiSmoothWebImageView extends HubsWebImageView {

	public TdiSmoothWebImageView(Context context) {
		super(context);
	}

	public TdiSmoothWebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TdiSmoothWebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Drops the previous style's image and stops its download.
	 */
	public void clearBackground() {
		cancel();
		setImageDrawable(null);
	}

	/**
	 * The download saves the image to localLargePath, so the next call shows it directly.
	 */
	public void setImageWithUrlUsingBlur(String onlineUrl, String localLargePath, String localSmallPath) {
		if (localLargePath != null && !localLargePath.contentEquals("") && new File(localLargePath).exists()) {
			setCachedImage(localLargePath);
			return;
		}
		if (localSmallPath != null && !localSmallPath.contentEquals("") && new File(localSmallPath).exists()) {
			Bitmap small = BitmapFactory.decodeFile(localSmallPath);
			if (small != null) {
				setPlaceholderImage(AppDetails.blur(small));
			}
		}
		if (onlineUrl != null && !onlineUrl.contentEquals("")) {
			setImageUrl(onlineUrl, true, "background", localLargePath);
		}
	}
}
