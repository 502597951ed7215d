/*
 * Fills a grid of hub articles with cells whose layout depends on each article's content type, and
 * opens the article the user taps. getView first settles the article's content type. It then
 * passes the article to one of the layoutFor methods, which inflates or recycles a cell and binds
 * its text. Finally it applies the app's border and text colours and either starts an image load
 * or fills in the summary. Recycling works through a ViewHolder stored as the cell's tag: its
 * contentType, and whether it holds an image view, decide whether an old cell can be reused. The
 * article list, the section and the grid are set in the constructor and can be replaced later
 * through update, which also reattaches the tap listener.
 */
package com.evrelio.nswcaravan.hubs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.content.CustomEventTracker;
import com.evrelio.nswcaravan.hubs.HubsArticle;
import com.evrelio.nswcaravan.hubs.HubsSection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The class keeps its own reference to the article list and reads it in getCount and getView, so
 * the list held by the ArrayAdapter superclass does not drive the cell count or the cell content.
 * Every SimpleDateFormat here is built without an explicit locale, so month names follow the
 * device's default locale.
 */
@SuppressLint("SimpleDateFormat")
public class HubsArticlesAdapter extends ArrayAdapter<HubsArticle> {
	
    /**
     * Obtained from the adapter's context in the constructor. Every layoutFor method uses it to
     * inflate cells for the grid without attaching them to the parent.
     */
    private LayoutInflater inflater; 
    /**
     * The grid this adapter fills. It must be a NonScrollableGridView, because both the
     * constructor and update cast to that type and a plain GridView would throw
     * ClassCastException.
     */
    private NonScrollableGridView containerGrid; 
    /**
     * The list that getCount and getView read. update swaps in a new list, and the positions the
     * grid passes in index into whichever list is current.
     */
    private ArrayList<HubsArticle> articles;
    /**
     * The section being shown. It supplies the fallback content type for articles that lack one,
     * the header text in the article and alert cells, and the section id and title reported when a
     * tap is tracked.
     */
    private HubsSection category;
    /**
     * Static, so a single tracker is shared by every instance of this adapter.
     */
    public static CustomEventTracker eventTracker = new CustomEventTracker();
	
	/**
	 * Opens the tapped article and, when tracking is on, records the tap. It relies on every cell
	 * carrying a ViewHolder tag, which each layoutFor method sets before getView returns the cell.
	 */
	private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() 
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) 
		{
			
			Log.d("cell", "tap on item with pos: " + position  );
			
			// The holder is read from the tapped cell rather than by looking up position in
			// articles, so the article opened is the one most recently bound to that cell.
			ViewHolder holder = (ViewHolder) v.getTag();
			
			if(holder.article!=null){
				// Hands the article to a fragment held statically in AppDetails, so that fragment
				// must exist before any tap arrives.
				AppDetails.hubsArticleFragment.loadArticle(holder.article);
		   }
			
			if(AppDetails.trackingOn){
				// The event label joins article id, title, section id and section title into one
				// comma-separated string. The section used is the one current at tap time, which
				// update may have replaced.
				eventTracker.trackEvent("article_item_pressed", "User UI Action", 
						"Article id: " + holder.article.article_id +
	  					",Article name: "+ holder.article.getTitle() +
	  					",Section Id: "+ category.cat_id +
	  					",Section Name: "+ category.title
						);
			}
       }
	};
	
	/**
	 * Rebinds the adapter to a new section and list without creating a new adapter. The context
	 * and column count parameters are not read here. The section title is copied into thisCat, the
	 * tap listener is attached to the given grid, and notifyDataSetChanged then makes the grid
	 * redraw from the new list.
	 */
	public void update( Context mContext, ArrayList<HubsArticle> articles, GridView containerGrid, int columnCount, HubsSection cat ){
		category = cat;
		// Reading the title here means update needs a non-null section whose title is not null.
		thisCat = category.getTitle().toString();
		this.articles = articles;
		this.containerGrid =  (NonScrollableGridView) containerGrid;
		// Set again because the grid passed in may be a different view from the one given to the
		// constructor.
		this.containerGrid.setOnItemClickListener(clickListener);
		notifyDataSetChanged();
	}
	
	/**
	 * Stores the list, section and grid, attaches the tap listener and fetches the inflater.
	 * thisCat is only set by update, so it stays null until update runs. The id passed to the
	 * superclass is not used to build cells, because getView inflates its own layouts.
	 */
	public HubsArticlesAdapter( Context mContext, ArrayList<HubsArticle> articles, GridView containerGrid,
			 HubsSection cat ) {
		super(mContext, R.id.hubs_article_grid, articles);
		this.articles = articles;
		this.category = cat;
		
		this.containerGrid = (NonScrollableGridView) containerGrid;
		this.containerGrid.setOnItemClickListener(clickListener);
		inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	@Override
    public int getCount() {
        // Counts the field list, so after update the grid sees the new list's size even though the
        // superclass still holds the list given to the constructor.
        return articles.size();
    }
 
    
    @Override
    public void notifyDataSetChanged (){
    	// Only delegates to the superclass. The grid then calls getCount and getView again, and
    	// both read the current articles field.
    	super.notifyDataSetChanged(); 
    }
 
    /**
     * The section title as a string, set by update and used as header text in layoutForArticlesF.
     */
    private String thisCat; 
    
	/**
	 * Builds one cell in four stages: repair a missing content type, choose a layout by that type,
	 * apply the app's colours, then load the image or fill in the summary. The layout method may
	 * reuse convertView or replace it with a new view, so the view returned is always the one that
	 * method gave back.
	 */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		View cell = convertView;
		HubsArticle article = articles.get(position);
        
        // Decoded on every call. It serves as the placeholder when a cell has an image view but
        // the article has no usable image source.
        Bitmap icon = BitmapFactory.decodeResource(AppDetails.appContext.getResources(), R.drawable.loading);

        // Release our imageDownloader object
		if (cell != null) {
			// A recycled cell may still be loading the image of the article it showed before.
			// Cancelling first keeps that old result from landing in the cell after it has been
			// bound to a new article.
			ViewHolder holder = (ViewHolder) cell.getTag();
			if (holder != null && holder.image != null) {
				holder.image.cancel();
			}
		}
		
        // Set the contentype for the article
        if(article==null || article.contentType==null){
        	Log.e("Hubs Articles Adapter", "Problem with article");
        	// Fallback for a missing type. If the section's type is, for example, twitter, a
        	// typeless article in it gets twitter and is laid out by layoutForTwitter. A null or
        	// mixed section type makes the article a plain article and clears its imageURL and
        	// cacheImg.
        	if(article.contentType==null){
	        	if (category.type!=null && !category.type.equalsIgnoreCase("mixed")) { 
	        		article.contentType = category.type;
	        	}else{
	        		article.contentType = "articles";
	        		article.cacheImg = null;
	        		article.imageURL = null;
	        	}
        	}
        }
        
		// Chose which to display based on articletype
        if (article.contentType.equalsIgnoreCase("articles")) {
			cell = layoutForArticles(article, cell, parent);

		} else if (article.contentType.equalsIgnoreCase("trending")) {
			cell = layoutForTrendingArticle(article, cell, parent);

		}else if (article.contentType.equalsIgnoreCase("twitter")) {
			cell = layoutForTwitter(article, cell, parent);

		} else if (article.contentType.equalsIgnoreCase("facebook")) {
			cell = layoutForFacebook(article, cell, parent);

		} else if (article.contentType.equalsIgnoreCase("vimeo")) {
			cell = layoutForVimeo(article, cell, parent);
		} else if (article.contentType.equalsIgnoreCase("flickr")) {
			cell = layoutForFlickr(article, cell, parent);
			
		} else if (article.contentType.equalsIgnoreCase("instagram")) {
			cell = layoutForInstagram(article, cell, parent);

		} else if (article.contentType.equalsIgnoreCase("tumblr")) {
		
			cell = layoutForTumblr(article, cell, parent);

		} else if (article.contentType.equalsIgnoreCase("pinterest")) {
			cell = layoutForPinterest(article, cell, parent);
		} else if (article.contentType.equalsIgnoreCase("youtube")) {
			cell = layoutForYoutube(article, cell, parent);
		} else if (article.contentType.equalsIgnoreCase("slideshare")) {
			cell = layoutForSlideShare(article, cell, parent);
		} else if (article.contentType.equalsIgnoreCase("google")) {
			cell = layoutForGooglePlus(article, cell, parent);
		} else if (article.contentType.equalsIgnoreCase("flipbook")) {
			cell = layoutForArticlesF(article, cell, parent);
		} else if (article.contentType.equalsIgnoreCase("email")) {
			cell = layoutForArticles(article, cell, parent);
		} else if (article.contentType.equalsIgnoreCase("google-alerts")) {
			cell = layoutForAlerts(article, cell, parent);
		} else {
			// A type with no layout of its own, e.g. a new feed kind, is shown as a plain article
			cell = layoutForArticles(article, cell, parent);
		}
		
		// Every layoutFor method sets a ViewHolder as the tag before returning, so holder is not
		// null here.
		ViewHolder holder = (ViewHolder) cell.getTag();
		
		
		// Set again here because layoutForTwitter does not store the article in its holder, and
		// the tap listener reads the article from the holder.
		holder.article = article;

		// Apply the app's border and text colours
		PreviewApp appInfo = PreviewApp.getInstance();
        if (cell != null) {
            // The cast sits outside the try, so each cell layout's background must be a
            // GradientDrawable or null. The stroke is one pixel wide and uses the app's border
            // colour.
            GradientDrawable border = (GradientDrawable) cell.getBackground();
    	    if  (border != null) {
    	    	try{	
    	    		// parseColor throws on a colour string it cannot parse. The empty catch then
    	    		// leaves the layout's own border in place instead of failing the whole row.
    	    		border.setStroke(1, Color.parseColor(appInfo.getMVBrdrCol()));     		
    	    	}catch(Exception e){}
    	   }
    	    
            
            // Only some layouts have a date bar. Where one is present it gets the same one-pixel
            // border, and its background is under the same GradientDrawable requirement, since
            // that cast is also outside the try.
            View dateBar = cell.findViewById(R.id.dateBar);
            
            if(dateBar!=null){
            
	            GradientDrawable dateBarBorder = (GradientDrawable) dateBar.getBackground();
	    	    try{
	    	    	dateBarBorder.setStroke(1, Color.parseColor(appInfo.getMVBrdrCol()));
	    	    }catch(Exception e){}
            }
 
        }
		
   
        
        // A colour value of 0 is treated as unset, so the layout's own colour stays. The summary
        // takes the title colour rather than a colour of its own.
        if (holder.articleSummary != null && appInfo.getMVTitleCol() != 0) {
    			holder.articleSummary.setTextColor(appInfo.getMVTitleCol());
    	}
        
        if (holder.articleTitle != null && appInfo.getMVTitleCol() != 0) {
			holder.articleTitle.setTextColor(appInfo.getMVTitleCol());
		}
    	
        if (holder.header != null && appInfo.getMVHdrCol() != 0) {
			holder.header.setTextColor(appInfo.getMVHdrCol());
		}
        
        // articleUrl holds the date text in most layouts, so it takes the app's date colour.
        if (holder.articleUrl != null && appInfo.getMVDateCol() != 0) {
        	holder.articleUrl.setTextColor(appInfo.getMVDateCol());
		}

		// Pick Images
        try {
	        // An image is attempted only when the cell has an image view and the URL is neither
	        // empty nor the literal string null. Every other case falls through to the summary
	        // branch below.
	        if (holder.image != null && holder.article != null && !holder.article.imageURL.equalsIgnoreCase("null") && !holder.article.imageURL.equalsIgnoreCase("")) {
	        	holder.image.setVisibility(View.VISIBLE);
	        	// The loading drawable is set only when imageSet returns false. A view that
	        	// reports true is left as it is until setImageUrl or setCachedImage replaces its
	        	// image.
	        	if (!holder.image.imageSet()) {
	        		holder.image.setImageResource(R.drawable.loading);
	        	}
		        // Sources are tried in this order: the remote URI when the network is available,
		        // then the cached image, then the placeholder. The false flag and the title are
		        // passed straight through to HubsWebImageView.
		        if (holder.article.getImageURI() != null && !holder.article.getImageURI().toString().contentEquals("") && AppDetails.isNetworkAvailable(AppDetails.appContext)) { 
		        	holder.image.setImageUrl(holder.article.getImageURI().toString(), false, holder.article.getTitle());
		        } else if (holder.article.cacheImg != null && !holder.article.cacheImg.toString().contentEquals("")){
		        	holder.image.setCachedImage(holder.article.cacheImg);
		        	 String imgUrl = holder.article.cacheImg;
		        	 Log.d("CACHE IMAGE USED:", ""+imgUrl);
		        } else {
		        	// Cancelling before the placeholder stops any load started earlier on this
		        	// view before the placeholder is set.
		        	holder.image.cancel();
		        	holder.image.setPlaceholderImage(icon);
		        }
	        } else if (holder != null && holder.article != null) { // Summary Labels
	        	if (holder.articleSummary != null && holder.article.getSummary() != null && !holder.article.getSummary().equalsIgnoreCase("")) {
	        		holder.articleSummary.setText(Html.fromHtml(holder.article.getSummary()));
	        	} else if (holder.articleSummary != null) {
	    		holder.articleSummary.setText(Html.fromHtml(holder.article.getTitle()));
	        	}
	        	
	        	if (holder.article.getImageURI() == null || holder.article.getImageURI().toString().contentEquals("")) {
	        		if (holder.image != null) {
		        		holder.image.cancel();
		        		holder.image.setPlaceholderImage(icon);
	        		}
	        	}
	        }
        }catch(Exception e){
        	e.printStackTrace();
        }

		return cell;
     }
	
	

	/**
	 * Uses the image layout when the article has an image URI and the no-image layout otherwise. A
	 * recycled cell is kept only if its holder was made for the same content type and has the
	 * matching image view: present for the image layout, null for the other. Anything else
	 * inflates a new cell, so the two variants never share a holder. The method then binds the
	 * colour bar, title, section header, summary and date.
	 */
	@SuppressLint("SimpleDateFormat")
	private View layoutForArticles(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;

		if (article.getImageURI() != null) {
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_general, parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.general_image_line);
				holder.articleTitle = (TextView) cell.findViewById(R.id.general_article_title);
				holder.articleUrl = (TextView) cell.findViewById(R.id.general_article_url);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.general_article_image);
			} else {
				
				holder = (ViewHolder) cell.getTag();
				
				// Example: a convertView built for a no-image article has a null image view. When
				// the next article has a URI, this condition is true and a fresh image cell is
				// inflated instead of reusing the old one.
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image == null) {
					cell = inflater.inflate(R.layout.hubscell_general, parent, false);
					holder = new ViewHolder();
					holder.articleLine = (LinearLayout) cell.findViewById(R.id.general_image_line);
					holder.articleTitle = (TextView) cell.findViewById(R.id.general_article_title);
					holder.articleUrl = (TextView) cell.findViewById(R.id.general_article_url);
					holder.image = (HubsWebImageView) cell.findViewById(R.id.general_article_image);
					holder.contentType =article.contentType;
				} 
			}
		} else { // No Image
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_general_noimage, parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.general_noimage_image_line);
				holder.articleTitle = (TextView) cell.findViewById(R.id.general_noimage_article_title);
				holder.articleSummary = (TextView) cell.findViewById(R.id.general_noimage_summary);
				holder.articleUrl = (TextView) cell.findViewById(R.id.general_noimage_article_url);
				holder.header = (TextView) cell.findViewById(R.id.general_noimage_header);
			} else {
				holder = (ViewHolder) cell.getTag();
				
				// The inverse check: a cell that holds an image view cannot serve an article
				// without an image.
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image != null) {
					cell = inflater.inflate(R.layout.hubscell_general_noimage, parent, false);
					holder = new ViewHolder();
					holder.articleLine = (LinearLayout) cell.findViewById(R.id.general_noimage_image_line);
					holder.articleTitle = (TextView) cell.findViewById(R.id.general_noimage_article_title);
					holder.articleSummary = (TextView) cell.findViewById(R.id.general_noimage_summary);
					holder.articleUrl = (TextView) cell.findViewById(R.id.general_noimage_article_url);
					holder.header = (TextView) cell.findViewById(R.id.general_noimage_header);
					holder.contentType = article.contentType;
				}
			}
		}
	
		// The article's colour is the accent for both the side line and the header text.
		holder.articleLine.setBackgroundColor(article.getColor());
		holder.articleTitle.setText(article.getTitle());
		
		if (holder.header != null) {
			// The header shows the section's title, not the article's own title.
			holder.header.setText(category.getTitle());
			holder.header.setTextColor(article.getColor());
		}
		
		
		if (holder.articleSummary != null) {
			holder.articleSummary.setText(article.getSummary());
		}

		// holder.cal is null for this layout's holder and setDateOnView skips null icons, so only
		// the date text appears.
		setDateOnView(article, holder.articleUrl, holder.cal);
		
		holder.article = article;
		// Storing the holder is required when a new cell was inflated above, and has no effect on
		// the views when a recycled cell was kept.
		cell.setTag(holder);

		return cell;
	}

	/**
	 * Flipbook variant: it always uses the flipbook layout, which has an image view, and reuses
	 * cells under the same content-type and image-view rule as layoutForArticles.
	 */
	@SuppressLint("SimpleDateFormat")
	private View layoutForArticlesF(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;

		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_flipbook, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			holder.articleLine = (LinearLayout) cell.findViewById(R.id.flipbook_image_line);
			holder.articleTitle = (TextView) cell.findViewById(R.id.flipbook_article_title);
			holder.articleUrl = (TextView) cell.findViewById(R.id.flipbook_article_url);
			holder.image = (HubsWebImageView) cell.findViewById(R.id.flipbook_article_image);
		} else {
			
			holder = (ViewHolder) cell.getTag();
			
			if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image == null) {
				cell = inflater.inflate(R.layout.hubscell_flipbook, parent, false);
				holder = new ViewHolder();
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.flipbook_image_line);
				holder.articleTitle = (TextView) cell.findViewById(R.id.flipbook_article_title);
				holder.articleUrl = (TextView) cell.findViewById(R.id.flipbook_article_url);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.flipbook_article_image);
				holder.contentType =article.contentType;
			} 
		}
	
		holder.articleLine.setBackgroundColor(article.getColor());
		holder.articleTitle.setText(article.getTitle());
		
		if (holder.header != null) {
			holder.header.setText(thisCat);
			holder.header.setTextColor(article.getColor());
		}
		
		
		if (holder.articleSummary != null) {
			holder.articleSummary.setText(article.getSummary());
		}

		// The date is written without a null check, so the flipbook layout must contain the
		// flipbook_article_url view.
		setDateOnView(article, holder.articleUrl, holder.cal);
		
		holder.article = article;
		cell.setTag(holder);

		return cell;
	}
	
	/**
	 * A single layout, so reuse depends only on the content type; every trending cell has the same
	 * views.
	 */
	private View layoutForTrendingArticle(HubsArticle article, View cell,
			ViewGroup parent) {
		ViewHolder holder;
	
		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_trending, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			
			holder.articleLine = (LinearLayout) cell.findViewById(R.id.trend_image_line);
			holder.articleTitle = (TextView) cell.findViewById(R.id.trend_article_title);
			holder.articleUrl = (TextView) cell.findViewById(R.id.trend_article_url);
			holder.image = (HubsWebImageView) cell.findViewById(R.id.trend_article_image);
		} else {
			
			holder = (ViewHolder) cell.getTag();
			
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_trending, parent, false);
				holder = new ViewHolder();
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.trend_image_line);
				holder.articleTitle = (TextView) cell.findViewById(R.id.trend_article_title);
				holder.articleUrl = (TextView) cell.findViewById(R.id.trend_article_url);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.trend_article_image);
				holder.contentType =article.contentType;
			} 
		}
		
		holder.articleLine.setBackgroundColor(article.getColor());
		holder.articleTitle.setText(article.getTitle());
		
		if (holder.articleUrl != null) {
			setDateOnView(article, holder.articleUrl, holder.cal);
		}
		
		holder.article = article;
		cell.setTag(holder);

		return cell;
	}
	
	
	/**
	 * An image URI counts only if its text contains http; otherwise the plain tweet layout, which
	 * has a header, is used. Reuse follows the same content-type and image-view rule as
	 * layoutForArticles, and the header shows the username prefixed with @.
	 */
	private View layoutForTwitter(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;
		
		if (article.getImageURI() != null && article.getImageURI().toString().contains("http")) { // contains image
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_twitter_with_image, parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.twitter_image_line);
				holder.articleUrl = (TextView) cell.findViewById(R.id.twitter_article_date);
				holder.articleSummary = (TextView) cell.findViewById(R.id.twitter_summary);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.twitter_with_image_imageview);
			} else {
				holder = (ViewHolder) cell.getTag();
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder == null || holder.image == null) {
					cell = inflater.inflate(R.layout.hubscell_twitter_with_image, parent, false);
					holder = new ViewHolder();
					
					holder.articleLine = (LinearLayout) cell.findViewById(R.id.twitter_image_line);
					holder.articleUrl = (TextView) cell.findViewById(R.id.twitter_article_date);
					holder.articleSummary = (TextView) cell.findViewById(R.id.twitter_summary);
					holder.image = (HubsWebImageView) cell.findViewById(R.id.twitter_with_image_imageview);
					holder.contentType =article.contentType;
				}
			}
		} else { // NO Image
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_twitter, parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.twitter_image_line);
				holder.articleUrl = (TextView) cell.findViewById(R.id.twitter_article_date);
				holder.articleSummary = (TextView) cell.findViewById(R.id.twitter_summary);
				holder.header = (TextView) cell.findViewById(R.id.twitter_header);
			} else {
				holder = (ViewHolder) cell.getTag();
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder == null || holder.image != null) {
					cell = inflater.inflate(R.layout.hubscell_twitter, parent, false);
					holder = new ViewHolder();
					
					holder.articleLine = (LinearLayout) cell.findViewById(R.id.twitter_image_line);
					holder.articleUrl = (TextView) cell.findViewById(R.id.twitter_article_date);
					holder.articleSummary = (TextView) cell.findViewById(R.id.twitter_summary);
					holder.header = (TextView) cell.findViewById(R.id.twitter_header);
					holder.contentType =article.contentType;
				}
			}
		}
		
		holder.articleLine.setBackgroundColor(article.getColor());
		
		if (holder.header != null) {
			holder.header.setTextColor(article.getColor());
			holder.header.setText("@"+article.username);
		}
		
		// The summary is wrapped in a div and parsed by Html.fromHtml, and toString then drops the
		// styling, so tags and entities appear as plain text. A null summary is concatenated as
		// the text null.
		String htmlString = "<div>" +article.getSummary()+ "</div>";
		
		holder.articleSummary.setText(Html.fromHtml(htmlString).toString());
		
		if (holder.articleUrl != null) {
			setDateOnView(article, holder.articleUrl, holder.cal);
		}
		
		// Unlike the other layout methods, this one does not set holder.article; getView sets it
		// after this method returns.
		cell.setTag(holder);
		
		return cell;
	}
	
	/**
	 * Chooses the image layout by the same http test as layoutForTwitter. The image layout puts
	 * the summary into the view with the title id and has no label or header. The no-image layout
	 * adds a header with the username and a label chosen from the post type.
	 */
	private View layoutForFacebook(HubsArticle article, View cell, ViewGroup parent) {

		ViewHolder holder;
		
		if (article.getImageURI() != null && article.getImageURI().toString().contains("http")) { // contains image
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_facebook_with_image, parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.facebook_with_image_image_line);
				holder.articleSummary = (TextView) cell.findViewById(R.id.facebook_with_image_article_title);
				holder.articleUrl = (TextView) cell.findViewById(R.id.facebook_image_article_url);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.facebook_with_image_article_image);
				holder.cal = (ImageView) cell.findViewById(R.id.cal);
				
			} else {
				holder = (ViewHolder) cell.getTag();
				// Here the holder null check comes first, so a recycled cell without a tag is
				// replaced instead of causing a failure.
				if (holder == null || !holder.contentType.equalsIgnoreCase(article.contentType) || holder.image == null) {
					cell = inflater.inflate(R.layout.hubscell_facebook_with_image, parent, false);
					holder = new ViewHolder();
					
					holder.articleLine = (LinearLayout) cell.findViewById(R.id.facebook_with_image_image_line);
					holder.articleSummary = (TextView) cell.findViewById(R.id.facebook_with_image_article_title);
					holder.articleUrl = (TextView) cell.findViewById(R.id.facebook_image_article_url);
					holder.image = (HubsWebImageView) cell.findViewById(R.id.facebook_with_image_article_image);
					holder.contentType =article.contentType;
					holder.cal = (ImageView) cell.findViewById(R.id.cal);
				}
			}
		} else { // NO Image
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_facebook, parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				
				holder.articleTitle = (TextView) cell.findViewById(R.id.facebook_noimage_article_title);
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.facebook_noimage_image_line);
				holder.articleSummary = (TextView) cell.findViewById(R.id.facebook_noimage_summary);
				holder.articleUrl = (TextView) cell.findViewById(R.id.facebook_noimage_article_url);
				holder.header = (TextView) cell.findViewById(R.id.facebook_noimage_header);
				holder.cal = (ImageView) cell.findViewById(R.id.cal);
				
			} else {
				holder = (ViewHolder) cell.getTag();
				if (holder == null || !holder.contentType.equalsIgnoreCase(article.contentType) || holder.image != null) {
					cell = inflater.inflate(R.layout.hubscell_facebook, parent, false);
					holder = new ViewHolder();
					holder.contentType = article.contentType;
					
					holder.articleTitle = (TextView) cell.findViewById(R.id.facebook_noimage_article_title);
					holder.articleLine = (LinearLayout) cell.findViewById(R.id.facebook_noimage_image_line);
					holder.articleSummary = (TextView) cell.findViewById(R.id.facebook_noimage_summary);
					holder.articleUrl = (TextView) cell.findViewById(R.id.facebook_noimage_article_url);
					holder.header = (TextView) cell.findViewById(R.id.facebook_noimage_header);
					holder.cal = (ImageView) cell.findViewById(R.id.cal);
				}
			}
		}
		
		holder.articleLine.setBackgroundColor(article.getColor());
		
		if (holder.articleTitle != null) {
			// The label is chosen by substring of article.type. A type containing status_update
			// gives Updated their Status, one containing shared_story gives Shared a story, and
			// any other type gives Posted; status_update is tested first.
			if(article.type.contains("status_update")){
				holder.articleTitle.setText("Updated their Status");
			}else if(article.type.contains("shared_story")){
	    		holder.articleTitle.setText("Shared a story");
	    	}else{
	    		holder.articleTitle.setText("Posted");
	    	}
		}
		
		if (holder.header != null) {
			holder.header.setTextColor(article.getColor());
			holder.header.setText(article.username);
		}
		
		// A non-empty summary is shown as plain text after HTML parsing; otherwise the trimmed
		// title fills the same view.
		if(article.getSummary() != null && !article.getSummary().equalsIgnoreCase(""))
		{
			String htmlString = "<html><div>" +article.getSummary()+ "</div></html>";
			holder.articleSummary.setText(Html.fromHtml(htmlString).toString());
		}
		else
		{
			holder.articleSummary.setText(article.getTitle().trim());
		}
		
		if (holder.articleUrl != null) {
			setDateOnView(article, holder.articleUrl, holder.cal);
		}else{
			// When the layout has no date view, the calendar icon is hidden instead.
			holder.cal.setVisibility(View.GONE);
		}
		
		holder.article = article;
		cell.setTag(holder);
		return cell;
	}

	
	/**
	 * A single layout with a title and an image, reused only for an article with the same content
	 * type.
	 */
	private View layoutForVimeo(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;
		
		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_vimeo, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			
			holder.articleLine = (LinearLayout) cell.findViewById(R.id.vimeo_image_line);
			holder.articleTitle = (TextView) cell.findViewById(R.id.vimeo_article_title);
			holder.image = (HubsWebImageView) cell.findViewById(R.id.vimeo_article_image);
		} else {
			
			holder = (ViewHolder) cell.getTag();
			
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_vimeo, parent, false);
				holder = new ViewHolder();
				
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.vimeo_image_line);
				holder.articleTitle = (TextView) cell.findViewById(R.id.vimeo_article_title);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.vimeo_article_image);
				holder.contentType =article.contentType;
			} 
		}
	
		holder.articleLine.setBackgroundColor(article.getColor());
		holder.articleTitle.setText(article.getTitle());
		
		if (holder.articleUrl != null) {
			setDateOnView(article, holder.articleUrl, holder.cal);
		}
		
		holder.article = article;
		cell.setTag(holder);

		return cell;
	}
	
	/**
	 * Binds only the colour bar and the title; getView loads the picture afterwards into
	 * holder.image.
	 */
	private View layoutForFlickr(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;
		
		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_flickr, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			
			holder.articleLine = (LinearLayout) cell.findViewById(R.id.flickr_image_line);
			holder.articleTitle = (TextView) cell.findViewById(R.id.flickr_article_title);
			holder.image = (HubsWebImageView) cell.findViewById(R.id.flickr_article_image);

		} else {
			
			holder = (ViewHolder) cell.getTag();
			
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_flickr, parent, false);
				holder = new ViewHolder();
				
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.flickr_image_line);
				holder.articleTitle = (TextView) cell.findViewById(R.id.flickr_article_title);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.flickr_article_image);
				holder.contentType =article.contentType;
			} 
		}
	
		holder.articleLine.setBackgroundColor(article.getColor());
		holder.articleTitle.setText(article.getTitle());
		
		holder.article = article;
		
		cell.setTag(holder);

		return cell;
	}
	
	
	/**
	 * Shows a date beneath the image. The title and the date are each set only when the holder has
	 * the view for them.
	 */
	private View layoutForInstagram(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;
		
		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_instagram, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			
			holder.articleLine = (LinearLayout) cell.findViewById(R.id.instagram_image_line);
			holder.articleUrl = (TextView) cell.findViewById(R.id.instagram_article_url);
			holder.image = (HubsWebImageView) cell.findViewById(R.id.instagram_article_image);
		} else {
			
			holder = (ViewHolder) cell.getTag();
			
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_instagram, parent, false);
				holder = new ViewHolder();
				
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.instagram_image_line);
				holder.articleUrl = (TextView) cell.findViewById(R.id.instagram_article_url);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.instagram_article_image);
				holder.contentType =article.contentType;
			} 
		}
	
		holder.articleLine.setBackgroundColor(article.getColor());
		
		if (holder.articleTitle != null) {
			holder.articleTitle.setText(article.getTitle());
		}
		
		if (holder.articleUrl != null) {
			setDateOnView(article, holder.articleUrl, holder.cal);
		}
		
		holder.article = article;
		cell.setTag(holder);

		return cell;
	}
	
	/**
	 * Reuses the tumblr layout and writes the username into its date view instead of a date.
	 * Because reuse compares content types, a tumblr cell is not recycled for a pinterest article
	 * even though the layout is the same.
	 */
	@SuppressLint("DefaultLocale")
	private View layoutForPinterest(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;

		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_tumblr, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			holder.articleLine = (LinearLayout) cell.findViewById(R.id.tumblr_image_line);
			holder.articleUrl = (TextView) cell.findViewById(R.id.tumblr_article_url);
			holder.image = (HubsWebImageView) cell.findViewById(R.id.tumblr_article_image);

		} else {
			holder = (ViewHolder) cell.getTag();
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_tumblr, parent, false);
				holder = new ViewHolder();
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.tumblr_image_line);
				holder.articleUrl = (TextView) cell.findViewById(R.id.tumblr_article_url);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.tumblr_article_image);
				holder.contentType = article.contentType;
			}
		}

		holder.articleLine.setBackgroundColor(article.getColor());
		
		holder.articleUrl.setText(article.username);
		
		holder.article = article;
		cell.setTag(holder);

		return cell;
	}
	
	/**
	 * Same layout as layoutForPinterest, but here the date view gets the formatted date.
	 */
	@SuppressLint("DefaultLocale")
	private View layoutForTumblr(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;

		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_tumblr, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			holder.articleLine = (LinearLayout) cell.findViewById(R.id.tumblr_image_line);
			holder.articleUrl = (TextView) cell.findViewById(R.id.tumblr_article_url);
			holder.image = (HubsWebImageView) cell.findViewById(R.id.tumblr_article_image);

		} else {
			holder = (ViewHolder) cell.getTag();
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_tumblr, parent, false);
				holder = new ViewHolder();
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.tumblr_image_line);
				holder.articleUrl = (TextView) cell.findViewById(R.id.tumblr_article_url);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.tumblr_article_image);
				holder.contentType = article.contentType;
			}
		}

		holder.articleLine.setBackgroundColor(article.getColor());
		
		if (holder.articleUrl != null) {
			setDateOnView(article, holder.articleUrl, holder.cal);
		}
		
		holder.article = article;
		cell.setTag(holder);

		return cell;
	}
	

	/**
	 * A single layout with a title and an image, reused only for an article with the same content
	 * type.
	 */
	private View layoutForYoutube(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;
		
		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_youtube, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			
			holder.articleLine = (LinearLayout) cell.findViewById(R.id.youtube_image_line);
			holder.articleTitle = (TextView) cell.findViewById(R.id.youtube_article_title);
			holder.image = (HubsWebImageView) cell.findViewById(R.id.youtube_article_image);
		} else {
			
			holder = (ViewHolder) cell.getTag();
			
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_youtube, parent, false);
				holder = new ViewHolder();
				
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.youtube_image_line);
				holder.articleTitle = (TextView) cell.findViewById(R.id.youtube_article_title);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.youtube_article_image);
				holder.contentType =article.contentType;
			} 
		}
	
		holder.articleLine.setBackgroundColor(article.getColor());
		holder.articleTitle.setText(article.getTitle());
		
		if (holder.articleUrl != null) {
			setDateOnView(article, holder.articleUrl, holder.cal);
		}
		
		holder.article = article;
		cell.setTag(holder);

		return cell;
	}
	

	/**
	 * A single layout with a title and an image, reused only for an article with the same content
	 * type.
	 */
	private View layoutForSlideShare(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;
		
		if (cell == null) {
			cell = inflater.inflate(R.layout.hubscell_slideshare, parent, false);
			holder = new ViewHolder();
			holder.contentType = article.contentType;
			
			holder.articleLine = (LinearLayout) cell.findViewById(R.id.slideshare_image_line);
			holder.articleTitle = (TextView) cell.findViewById(R.id.slideshare_article_title);
			holder.image = (HubsWebImageView) cell.findViewById(R.id.slideshare_article_image);
		} else {
			
			holder = (ViewHolder) cell.getTag();
			
			if (!holder.contentType.equalsIgnoreCase(article.contentType)) {
				cell = inflater.inflate(R.layout.hubscell_slideshare, parent, false);
				holder = new ViewHolder();
				
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.slideshare_image_line);
				holder.articleTitle = (TextView) cell.findViewById(R.id.slideshare_article_title);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.slideshare_article_image);
				holder.contentType =article.contentType;
			} 
		}
	
		holder.articleLine.setBackgroundColor(article.getColor());
		holder.articleTitle.setText(article.getTitle());
		
		if (holder.articleUrl != null) {
			setDateOnView(article, holder.articleUrl, holder.cal);
		}
		
		holder.article = article;
		cell.setTag(holder);

		return cell;
	}
	
	/**
	 * Picks the image layout by the http test. Both layouts put the parsed summary into the view
	 * stored as articleTitle. Only the no-image layout has a header, which shows the username in
	 * the article's colour.
	 */
	private View layoutForGooglePlus(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;
		
		if (article.getImageURI() != null && article.getImageURI().toString().contains("http")) { // contains image
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_googleplus, parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				
				holder.articleTitle = (TextView) cell.findViewById(R.id.google_without_image_summary);
				holder.articleUrl = (TextView) cell.findViewById(R.id.google_without_image_article_date);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.google_article_image);
			} else {
				holder = (ViewHolder) cell.getTag();
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image == null) {
					cell = inflater.inflate(R.layout.hubscell_googleplus, parent, false);
					holder = new ViewHolder();
					
					holder.articleTitle = (TextView) cell.findViewById(R.id.google_without_image_summary);
					holder.articleUrl = (TextView) cell.findViewById(R.id.google_without_image_article_date);
					holder.image = (HubsWebImageView) cell.findViewById(R.id.google_article_image);
					holder.contentType =article.contentType;
				}
			}
		} else {
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_googleplus_without_image, parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				
				holder.articleTitle = (TextView) cell.findViewById(R.id.google_without_image_summary);
				holder.header = (TextView) cell.findViewById(R.id.google_without_image_header);
				holder.articleUrl = (TextView) cell.findViewById(R.id.google_without_image_article_date);
			} else {
				holder = (ViewHolder) cell.getTag();
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image != null) {
					cell = inflater.inflate(R.layout.hubscell_googleplus_without_image, parent, false);
					holder = new ViewHolder();
					
					holder.articleTitle = (TextView) cell.findViewById(R.id.google_without_image_summary);
					holder.header = (TextView) cell.findViewById(R.id.google_without_image_header);
					holder.articleUrl = (TextView) cell.findViewById(R.id.google_without_image_article_date);
					holder.contentType =article.contentType;
				}
			}
		}
		
		// The summary appears as plain text in the title slot. As with the tweet layout, a null
		// summary is concatenated as the text null.
		String htmlString = "<div>" +article.getSummary()+ "</div>";
		holder.articleTitle.setText(Html.fromHtml(htmlString).toString());
		
		if (holder.header != null) {
			holder.header.setTextColor(article.getColor());
			holder.header.setText(article.username);
		}
		
		if (holder.articleUrl != null) {
			setDateOnView(article, holder.articleUrl, holder.cal);
		}
		
		holder.article = article;
		cell.setTag(holder);
		return cell;
	}

	
	/**
	 * Same structure as layoutForArticles, using the alert layouts. The image variant is used when
	 * the article has an image URI; otherwise the no-image variant, with a summary and the section
	 * title as header, is used.
	 */
	private View layoutForAlerts(HubsArticle article, View cell, ViewGroup parent) {
		ViewHolder holder;
		if (article.getImageURI() != null) {
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_alerts, parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.alert_image_line);
				holder.articleTitle = (TextView) cell.findViewById(R.id.alert_article_title);
				holder.articleUrl = (TextView) cell.findViewById(R.id.alert_article_url);
				holder.image = (HubsWebImageView) cell.findViewById(R.id.alert_article_image);
			} else {
				
				holder = (ViewHolder) cell.getTag();
				
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image == null) {
					cell = inflater.inflate(R.layout.hubscell_alerts, parent, false);
					holder = new ViewHolder();
					holder.articleLine = (LinearLayout) cell.findViewById(R.id.alert_image_line);
					holder.articleTitle = (TextView) cell.findViewById(R.id.alert_article_title);
					holder.articleUrl = (TextView) cell.findViewById(R.id.alert_article_url);
					holder.image = (HubsWebImageView) cell.findViewById(R.id.alert_article_image);
					holder.contentType =article.contentType;
				} 
			}
		} else { // No Image
			if (cell == null) {
				cell = inflater.inflate(R.layout.hubscell_alerts_noimage, parent, false);
				holder = new ViewHolder();
				holder.contentType = article.contentType;
				holder.articleLine = (LinearLayout) cell.findViewById(R.id.alert_noimage_image_line);
				holder.articleTitle = (TextView) cell.findViewById(R.id.alert_noimage_article_title);
				holder.articleUrl = (TextView) cell.findViewById(R.id.alert_noimage_article_url);
				holder.articleSummary = (TextView) cell.findViewById(R.id.alert_noimage_summary);
				holder.header = (TextView) cell.findViewById(R.id.alert_noimage_header);
			} else {
				holder = (ViewHolder) cell.getTag();
				if (!holder.contentType.equalsIgnoreCase(article.contentType) || holder.image != null) {
					cell = inflater.inflate(R.layout.hubscell_alerts_noimage, parent, false);
					holder = new ViewHolder();
					holder.articleLine = (LinearLayout) cell.findViewById(R.id.alert_noimage_image_line);
					holder.articleTitle = (TextView) cell.findViewById(R.id.alert_noimage_article_title);
					holder.articleUrl = (TextView) cell.findViewById(R.id.alert_noimage_article_url);
					holder.articleSummary = (TextView) cell.findViewById(R.id.alert_noimage_summary);
					holder.header = (TextView) cell.findViewById(R.id.alert_noimage_header);
					holder.contentType = article.contentType;
				}
			}
		}
	
		
		holder.articleLine.setBackgroundColor(article.getColor());
		holder.articleTitle.setText(article.getTitle());
		
		
		
		if (holder.header != null) {
			holder.header.setTextColor(article.getColor());
			holder.header.setText(category.getTitle());
		}
		
		if (holder.articleSummary != null) {
			// Reads the summary field directly, where the other layouts call getSummary.
			holder.articleSummary.setText(article.summary);
		}
		
		article.getDate();
		
		// articleUrl is the date view in both alert layouts. cal is null here, and setDateOnView
		// skips it.
		setDateOnView(article, holder.articleUrl, holder.cal);
		
		holder.article = article;
		cell.setTag(holder);

		return cell;
	}
	
	
	/**
	 * Infers the input format from the shape of the string, shows a short month and day when it
	 * parses, and falls back to the raw string when it does not. Afterwards the date view and
	 * every non-null icon are made visible, so a view hidden for an earlier row in a recycled cell
	 * shows again.
	 */
	private void setDateOnView(HubsArticle article, TextView dateView, View... icons) {
		String d = article.getDate();
		SimpleDateFormat inputFormat;

		// A hyphen together with a colon selects year-month-day with 12-hour time. A hyphen alone
		// selects year-month-day. Anything else is read as weekday name, day, full month name and
		// year.
		if (d.contains("-")) {
			if (d.contains(":")) {
				inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			} else {
				inputFormat = new SimpleDateFormat("yyyy-MM-dd");
			}
		} else {
			inputFormat = new SimpleDateFormat("EEEE dd MMMM yyyy");
		}

		Date date = null;
		
		try {
			// A string that does not match leaves date null. The exception is dropped and the raw
			// text is shown below.
			date = inputFormat.parse(d);
		} catch (ParseException e) {
		}

		if (date != null) {
			SimpleDateFormat displayFormat;

			// Tablets get the full month name and phones the abbreviated one, each followed by the
			// day without a leading zero. The year is not shown.
			if (AppDetails.isTablet) {
				displayFormat = new SimpleDateFormat("MMMM d");
			} else {
				displayFormat = new SimpleDateFormat("MMM d");
			}
			
			String dateFinal = displayFormat.format(date);
			dateView.setText(dateFinal);
		} else {
			dateView.setText(d);
		}
		
		dateView.setVisibility(View.VISIBLE);
		// A single null icon such as holder.cal arrives as a one-element array holding null, which
		// the inner check skips.
		if (icons != null && icons.length > 0) {
			for (View icon: icons) {
				if (icon != null) {
					icon.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
    
    /**
     * Per-cell cache of the looked-up views plus the bound article. contentType records which
     * layout family the cell was inflated for, and whether image is null tells the image variants
     * from the no-image variants; the layoutFor methods compare both before recycling a cell.
     * Which fields are filled depends on the layout, so code reading them checks for null.
     */
    private static class ViewHolder {
		public HubsArticle article;
		public TextView articleTitle;
		public TextView articleSummary;
		public TextView articleUrl;
		public TextView header;
		public ImageView playButtonImage;
		public LinearLayout articleLine;
		public HubsWebImageView image;
		public String contentType;
		public WebView cellWebView;
		/**
		 * Calendar icon, looked up only by the Facebook layouts and made visible by setDateOnView.
		 */
		public ImageView cal; 
	}


}
