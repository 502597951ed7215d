/*
 * Feeds rows of SlidingGridItem to a grid, styling each cell from settings held by the hosting
 * ParentAppView. getView inflates a cell only when no recycled view is given, caches its child
 * views in a ViewHolder stored as the view's tag, and refreshes them through setCatContents. Each
 * item supplies title, image URL, position string and app flag, while the activity supplies
 * colours, alphas and the arrow. The context passed to the constructor must be a ParentAppView,
 * because getView casts it.
 */
package com.evrelio.nswcaravan.enterprise;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.hubs.ui.HubsWebImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SlidingGridAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	Context context; // Interface to global information about an application environment.

	/**
	 * May be null, which getCount reports as zero; setItems and setItemsList only swap the array
	 * and do not refresh the view themselves.
	 */
	private SlidingGridItem[] items;

	// pass values in constructor
	public SlidingGridAdapter(Context context, SlidingGridItem[] items) {
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.items = items;
	}

	public SlidingGridItem[] getItems(){
		return items;
	}

	public void setItems(SlidingGridItem[] items){
		this.items = items;
	}

	@Override
	public int getCount() {
		return items != null ? items.length : 0;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		if(items != null && position >= 0 && position < getCount()){
			return items[position];
		} else {
			return null;
		}

	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	/**
	 * Child views of one inflated cell, looked up once so recycled cells skip findViewById.
	 */
	public class ViewHolder {
		public ImageView imageView;
		public TextView textTitle;
		public LinearLayout divider;
		public TextView taglineRight;
		public TextView taglineBottom;
		public ImageView nextArrow;
		public ImageView nextImage;
		public RelativeLayout gridCell;
	}


	public void cancelDownloadTask(){

	}

	/**
	 * Downloads the bitmap whose URL is the image view's tag and sets it on that view on the main
	 * thread; a failed download sets a null bitmap, clearing the image.
	 */
	public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {

		ImageView imageView = null;
		private boolean running = true;
		@Override
		protected Bitmap doInBackground(ImageView... imageViews) {
			this.imageView = imageViews[0];
			return download_Image((String)imageView.getTag());
		}

		@Override
		protected void onCancelled() {
			running = false;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			imageView.setImageBitmap(result);
		}

		/**
		 * Any exception, including a malformed URL or a stream that can't be opened, yields null.
		 */
		private Bitmap download_Image(String url) {
			Bitmap bmp =null;
			try{
				URL imageUrl = new URL(url);
				HttpURLConnection con = (HttpURLConnection)imageUrl.openConnection();
				InputStream is = con.getInputStream();
				bmp = BitmapFactory.decodeStream(is);
			}catch (Exception e) {}
			return bmp;
		}
	}

	/**
	 * Same bounds check as getItem; no items or an out-of-range position gives null.
	 */
	public String getGridItemId(int position) {
		if(items != null && position >= 0 && position < getCount()){
			return items[position].id;
		} else {
			return null;
		}
	}

	public void setItemsList(SlidingGridItem[] items) {
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder viewHolder;
		if (vi == null) {
			vi = mInflater.inflate(R.layout.custom_grid_cell, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.imageView =  (ImageView)vi.findViewById(R.id.sgrid_item_image);
			viewHolder.divider = (LinearLayout)vi.findViewById(R.id.sgrid_divider);
			viewHolder.textTitle = (TextView)vi.findViewById(R.id.sgrid_item_label);
			viewHolder.taglineRight = (TextView)vi.findViewById(R.id.sgrid_tagline_right);
			viewHolder.taglineBottom = (TextView)vi.findViewById(R.id.sgrid_tagline_bottom);
			viewHolder.nextArrow = (ImageView)vi.findViewById(R.id.sgrid_arrow_right);
			viewHolder.nextImage = (ImageView)vi.findViewById(R.id.sgrid_right_image);
			viewHolder.gridCell = (RelativeLayout)vi.findViewById(R.id.sgrid_cell);
			vi.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)vi.getTag();
		}

		SlidingGridItem gridItem = items[position];

		// Throws ClassCastException if the adapter was built with any other context.
		ParentAppView activity = (ParentAppView) context;

		setCatContents(position, vi, viewHolder, gridItem.title, gridItem.tagline, activity.cellTagLineColor, activity.cellTaglinePosition, activity.cellAlpha, activity.dividerColor, activity.dividerOpacity, activity.cellTextColor, gridItem.cellImage, activity.cellArrowColor, activity.cellArrowImage, activity.cellColor, gridItem.pos, gridItem.isApp, gridItem.isQuestion);

		return vi;
	}

	/**
	 * Alpha strings are percentages, so a cAlpha or divAlpha of "40" becomes 0.4; colour strings
	 * go through Color.parseColor, which throws on text it can't parse.
	 */
	private void setCatContents(final int pos, View view, ViewHolder viewHolder, String catTitle, String tagline, String taglineCol, String taglinePos, String cAlpha, String divColor, String divAlpha, String textColor, String cellImage, String arrowColor, BitmapDrawable arrowImage, String color, String posIn, Boolean isApp, Boolean isQuestion){
		// Load the cell image if an image-url is present, otherwise hide the image view
		if(cellImage != null){
			if(!cellImage.contentEquals("")){
				HubsWebImageView cellView = (HubsWebImageView)viewHolder.imageView;
				cellView.setImageBitmap(null);
				// A recycled cell may have hidden its image view for a row without an image.
				cellView.setVisibility(View.VISIBLE);
				// The URL tag is the address DownloadImagesTask reads when it is used on this
				// view.
				cellView.setTag(cellImage);
				cellView.setImageUrl(cellImage,false,"");
				cellView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			} else {
				viewHolder.imageView.setVisibility(View.GONE);
			}
		} else {
			viewHolder.imageView.setVisibility(View.GONE);
		}
		viewHolder.textTitle.setText(catTitle);

		if(textColor != null){
			viewHolder.textTitle.setTextColor(Color.parseColor(textColor));
		}

		if(divColor != null){
			viewHolder.divider.setBackgroundColor(Color.parseColor(divColor));
		}
		if(divAlpha != null){
			Float dva = Float.parseFloat(divAlpha);
			viewHolder.divider.setAlpha(dva/100);
		}

		if(color != null){

			int cellCol = Color.parseColor(color);
			// When cAlpha is null, cca stays 100, so the cell is opaque as with the colour set
			// below.
			Float cca = (float) 100;

			if(cAlpha != null){
				cca = Float.parseFloat(cAlpha);
				int transparent =AppDetails.adjustAlpha(cellCol, cca/100);
				view.setBackgroundColor(transparent);
			} else {
				int transparent =AppDetails.adjustAlpha(cellCol, 1);
				view.setBackgroundColor(transparent);
			}

			// Extract each color component.
			int cRed   = (cellCol & 0x00FF0000) / 0xFFFF;
			int cGreen = (cellCol & 0x0000FF00) /   0xFF;
			int cBlue  = (cellCol & 0x000000FF);
			// Same percentage as the background alpha, e.g. "40" gives 0.4 as the alpha scale in
			// the matrix.
			float calpha = cca/100;

			// Matrix that replaces the background's colour with the cell colour and scales its alpha.
			float[] cmatrix = {
					0, 		0, 		0, 		0, 	cRed,
					0, 		0, 		0, 		0, 	cGreen,
					0, 		0, 		0, 		0, 	cBlue,
					0, 		0, 		0, 		calpha, 	0,
			};

			ColorFilter cColorFilter = new ColorMatrixColorFilter(cmatrix);

			// "first" rounds the top corners, "last" the bottom and "single" all, the last two
			// hiding the divider; any other value keeps the colour background set above with a
			// divider, and null uses square corners.
			if(posIn != null){
				if(posIn.contentEquals("first")){
					view.setBackgroundResource(R.drawable.rounded_top_corners);
					viewHolder.divider.setVisibility(View.VISIBLE);
				}else if(posIn.contentEquals("last")){
					view.setBackgroundResource(R.drawable.rounded_bottom_corners);
					viewHolder.divider.setVisibility(View.INVISIBLE);
				}else if(posIn.contentEquals("single")){
					view.setBackgroundResource(R.drawable.rounded_corners);
					viewHolder.divider.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.divider.setVisibility(View.VISIBLE);
				}
			}else {
				view.setBackgroundResource(R.drawable.non_rounded_cell);
				viewHolder.divider.setVisibility(View.VISIBLE);
			}

			// Applied after the background is chosen, because setBackgroundResource replaces the
			// drawable and would drop a filter set earlier.
			view.getBackground().setColorFilter(cColorFilter);

			Drawable arrowDrawable = context.getResources().getDrawable(R.drawable.arrow_right);

			// Parsed with no null check, so arrowColor must be set whenever color is.
			int iColor = Color.parseColor(arrowColor);

			// Extract each color component.
			int red   = (iColor & 0x00FF0000) / 0xFFFF;
			int green = (iColor & 0x0000FF00) /   0xFF;
			int blue  = (iColor & 0x000000FF);

			// Matrix that replaces the arrow's colour with the arrow colour.
			float[] matrix = {
					0, 		0, 		0, 		0, 	red,
					0, 		0, 		0, 		0, 	green,
					0, 		0, 		0, 		0, 	blue,
					0, 		0, 		0, 		1, 	0,
			};
			ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);

			if(arrowDrawable != null){
				arrowDrawable.setColorFilter(colorFilter);
			}

			// Below Jelly Bean the tinted arrow is set as the view's background, from Jelly Bean
			// on as its image.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				viewHolder.nextArrow.setBackgroundDrawable(arrowDrawable);
			}	else {
				viewHolder.nextArrow.setImageDrawable(arrowDrawable);
			}
		}

		// A custom arrow image replaces the tinted arrow.
		if(arrowImage != null){
			viewHolder.nextImage.setImageDrawable(arrowImage);
			viewHolder.nextArrow.setVisibility(View.INVISIBLE);
			viewHolder.nextImage.setVisibility(View.VISIBLE);
		}

		// isApp is unboxed here, so it must not be null; app rows show no arrow of either kind.
		if(isApp){
			viewHolder.nextArrow.setVisibility(View.GONE);
			viewHolder.nextImage.setVisibility(View.GONE);
		} else if(arrowImage == null){
			// A cell recycled from an app row had its arrow hidden.
			viewHolder.nextArrow.setVisibility(View.VISIBLE);
		}
	}
}
