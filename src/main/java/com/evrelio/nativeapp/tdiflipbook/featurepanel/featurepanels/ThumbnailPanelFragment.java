package com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.lang.ref.WeakReference;

/**
 * Grid of page thumbnails. The page count, thumbnail paths, cell height and page selection all
 * come from the delegate. It is held through a WeakReference, so this fragment does not keep it
 * alive.
 */
public class ThumbnailPanelFragment extends Fragment {
	private WeakReference<ThumbnailPanelDelegate> delegate;
	private GridView gridView;
	private final String TAG = "ThumbnailPanelFragment";

	public void ThumbnailPanelFragment(
			WeakReference<ThumbnailPanelDelegate> delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflate the layout for this fragment
		View viewLayout = inflater.inflate(R.layout.feature_thumbnail,
				container, false);
		gridView = (GridView) viewLayout
				.findViewById(R.id.ft_thumb_grid_view);
        // setup the adapter for the grid
        gridView.setAdapter(new ThumbsAdapter(getContext(), R.layout.thumbnailpager_cell, R.id.thumbnailTextViewHidden));
        // The background follows the saved book's skin theme: black for the dark theme, white for
        // any other.
        BookInfo bookInfo = BookInfo.getSavedInstance();
        if(bookInfo.getSkinTheme().equals(BookInfo.SkinTheme.DARK_THEME)){
            gridView.setBackgroundColor(Color.parseColor("#000000"));
        } else {
            gridView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        Log.e(TAG, "Thumbnail panel loaded");
		return viewLayout;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Delegate for communication
	 */
	public void setDelegate(ThumbnailPanelDelegate delegate) {

		if (delegate != null) {
			this.delegate = new WeakReference<ThumbnailPanelDelegate>(delegate);
		} else {
			this.delegate = null;
		}
	}

	/**
	 * Return the delegate
	 */
	private ThumbnailPanelDelegate getDelegate() {
		// Null when no delegate was set, it was cleared, or it has already been collected.
		return (this.delegate != null) ? this.delegate.get() : null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drop the reference so no later callback reaches the delegate once the fragment is
		// destroyed.
		if (this.delegate != null) {
			this.delegate.clear();
			this.delegate = null;
		}
	}

	/**
	 * Thumbnail viewer adapter
	 * 
	 */
	private class ThumbsAdapter extends ArrayAdapter<String> {
		public ThumbsAdapter(Context context, int resource,
				int textViewResouce) {
			super(context, resource, textViewResouce);
		}

		/**
		 * With no delegate the adapter reports zero cells, so the grid asks for no views.
		 */
		public int getCount() {
			return (ThumbnailPanelFragment.this.getDelegate() != null) ? getDelegate()
					.numberOfPagesInPublication(ThumbnailPanelFragment.this)
					: 0;
		}

        /**
		 * Handles the values of each cell in the grid view.
		 * 
		 * @param position
		 *            the index that we should get a view for.
		 * @param convertView
		 *            a view that we can reuse instead of creating a new one.
		 * @param parent
		 *            the parent list we get inflated from.
		 * @return the view that we end up returning containing the thumbnail
		 *         image.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String imagePath = ThumbnailPanelFragment.this.getDelegate().imagePathForPageThumbnailAtIndex(position, ThumbnailPanelFragment.this);

			// first we need to build a cell
			if (convertView == null) {
				// no cell so get an inflator
				LayoutInflater viewInflator = LayoutInflater.from(getContext());
				// inflate the layout from our xml file
				convertView = viewInflator.inflate(
						R.layout.thumbnailpager_cell, null, false);
			}

            // in order to speed things up we will recycle views
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // if we have a null holder then we have not recycled
            if (holder == null) {
                // A fresh cell gets its holder and click listener once. Recycled cells carry both
                // on the tag and skip this.
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.thumbnailImageView);
                // the click listener is only added once, when the cell is first created
                convertView.setOnClickListener(clickListener);
            }

            holder.imageView.setImageURI(Uri.parse("file://" + imagePath));
            // The position is rewritten on every bind because a recycled cell moves to another
            // page. The click listener reads it back from the tag.
            holder.position = position;
            // Each cell fills the column width and takes its height from the delegate, truncated
            // to whole pixels, e.g. 120.7 becomes 120.
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, (int) ThumbnailPanelFragment.this.getDelegate().heightForThumbnails(ThumbnailPanelFragment.this)));

            // set holder to cell for recycling
            convertView.setTag(holder);
			return convertView;
		}
	}

    /**
     * Response to the click event on the cell
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only cells bound by the adapter carry a holder. A click on anything else does
            // nothing.
            ViewHolder holder = (ViewHolder) v.getTag();
            if(holder != null) {
                ThumbnailPanelFragment.this.getDelegate().thumbnailPanelSelectedPageAtIndex(holder.position, ThumbnailPanelFragment.this);
                // After the page is reported, the delegate is cast to FullScreenViewActivity to
                // close the popup panel. The delegate must therefore be that activity.
                FullScreenViewActivity fullScreenActivity = (FullScreenViewActivity) delegate.get();
                fullScreenActivity.closePopUpPanel();
            }
        }
    };

    /**
     * Class for recycling views
     */
    private class ViewHolder {
        public ImageView imageView;
        public int position;
    }


}
