/*
 * Builds one feed item from a JSON object, mapping fields that differ between sources into a
 * common set: title, summary, date, image URL, ids, author, link and a colour. Generic keys are
 * read first, then source-specific keys for the network named by the section type or, in mixed
 * sections, by the item's own type. Parse errors are logged rather than thrown, so an object may
 * be only partly filled. Getters return the parsed values.
 */
package com.evrelio.nswcaravan.hubs;

import android.graphics.Color;
import android.util.Log;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class HubsArticle implements Serializable{

	/**
	 * An explicit value keeps serialized instances compatible across class changes that would
	 * alter a computed one.
	 */
	private static final long serialVersionUID = 1140637499408311884L;

	/**
	 * The constructor does not set this; it stays null unless a caller assigns it.
	 */
	public String categoryId;
	private String date;
     public String title;
	public String imageURL;
	public String summary;
	public String article_id, type, username, videoId, optionUrl;
	/**
	 * Parsed from the colour string passed in, or white if that string cannot be parsed.
	 */
	private int color;
    public String cacheImg;
    public String contentType;


	/**
	 * Parse from JSON for use in a list.
	 * @param json the item JSON
	 * @param articleColor colour string for the article
	 * @param isStream skips the per-network field mapping when true
	 * @param catType section type, or "mixed" to read the type from the item
	 * @throws JSONException
	 */
	public HubsArticle(JSONObject json, String articleColor, boolean isStream, String catType) throws JSONException {

        // Any exception not caught by an inner block ends parsing at that point and is only
        // logged; fields set so far keep their values. An example is a JSONException when neither
        // the generic key nor the fallback key exists.
        try {
            // set default article type
            String articleType = "";

            // A fixed section type wins. A null or "mixed" type means each item carries its own
            // type in item_type; for example, catType "mixed" with item_type "youtube" selects the
            // youtube branch below.
            if (catType != null && !catType.equalsIgnoreCase("mixed")) {
                articleType = catType;
            } else {
                articleType = json.get("item_type").toString();
            }
            // check image_w500 first
            try {
                // Image sources in order of preference: a non-empty image_w500, then image, then
                // image_url; anything else, or an error, leaves no image.
                if (json.has("image_w500") && !json.get("image_w500").toString().equalsIgnoreCase(""))
                    imageURL = json.get("image_w500").toString();
                else if (json.has("image")) {
                    imageURL = json.get("image").toString();
                } else if (json.has("image_url")) {
                    imageURL = json.get("image_url").toString();
                } else
                    imageURL = null;

            } catch (Exception ex) {
                imageURL = null;
            }
            try {
                // Falls back to display_title, and to an empty title if neither key can be read.
                if (json.has("title"))
                    title = json.get("title").toString();
                else
                    title = json.get("display_title").toString();
            } catch (Exception ex) {
                title = "";
            }
            try {
                // The date is kept as the raw string from item_date or friendly_ts, or left empty
                // if neither can be read.
                if (json.has("item_date") )
                    date = json.get("item_date").toString();
                else
                    date = json.get("friendly_ts").toString();
            } catch (Exception ex) {
                date = "";
            }
            // The id comes from article_id, else item_id, else id; if none exists it stays null
            // unless a source branch below sets it.
            if (json.has("article_id")) {
                article_id = json.get("article_id").toString();
            } else if (json.has("item_id") || json.has("id")) {
                article_id = json.has("item_id") ? json.get("item_id").toString() : json.get("id").toString();
            }
            try {
                color = Color.parseColor(articleColor);
            } catch (Exception e) {
                color = Color.WHITE;
            }

            // default summary to title
            try {
                // The summary starts as summaryText or the title, and the source branches may
                // overwrite it.
                summary = json.has("summaryText") ? json.get("summaryText").toString() : title;
            } catch (Exception ex) {
                summary = title;
            }
            // Stream items and plain articles keep the generic fields; other sources overwrite
            // some of them. In each branch the generic key (item_id, author, url, item_type) is
            // tried before the network's own key. The fallback key is read without a has check, so
            // a source that lacks both keys throws and stops parsing.
            if (!isStream && !articleType.equalsIgnoreCase("articles")) {
               if (articleType.equalsIgnoreCase("twitter")) {
                    article_id = json.has("item_id") ? json.get("item_id").toString() : json.get("tweet_id").toString();
                    summary = json.has("text") ? json.get("text").toString() : summary;
                    type = json.has("item_type") ? json.get("item_type").toString() : json.get("type").toString();
                    username = json.has("author") ? json.get("author").toString() : json.get("username").toString();
                    optionUrl = json.has("url") ? json.get("url").toString() : json.get("tweet_url").toString();
                } else if (articleType.equalsIgnoreCase("facebook")) {
                    if (json.has("fb_id"))
                        article_id = json.get("fb_id").toString();
                    else
                        article_id = json.has("id") ? json.get("id").toString() : json.get("item_id").toString();
                    // Facebook uses the post text as the title, falling back to the summary worked
                    // out above.
                    title = json.has("text") ? json.get("text").toString() : summary;
                    summary = json.has("fb_description") ? json.get("fb_description").toString() : summary;
                    // With no generic url, photo posts link through fb_link_url and other posts
                    // through fb_url.
                    if (json.has("fb_status_type") && json.get("fb_status_type").toString().equalsIgnoreCase("added_photos")) {
                        optionUrl = json.has("url") ? json.get("url").toString() : json.get("fb_link_url").toString();
                    } else {
                        optionUrl = json.has("url") ? json.get("url").toString() : json.get("fb_url").toString();
                    }
                    username = json.has("author") ? json.get("author").toString() : json.get("username").toString();
                    type = json.has("item_type") ? json.get("item_type").toString() : json.get("fb_status_type").toString();

                } else if (articleType.equalsIgnoreCase("vimeo")) {
                    summary = json.has("description") ? json.get("description").toString() : summary;
                    username = json.has("author") ? json.get("author").toString() : json.get("username").toString();
                    optionUrl = json.has("url") ? json.get("url").toString() : json.get("video_url").toString();
                    videoId = json.has("item_id") ? json.get("item_id").toString() : json.get("video_id").toString();

                } else if (articleType.equalsIgnoreCase("flickr")) {
                    title = json.has("title") ? json.get("title").toString() : json.get("caption").toString();
                    type = json.has("item_type") ? json.get("item_type").toString() : json.get("type").toString();
                    username = json.has("author") ? json.get("author").toString() : json.get("username").toString();
                    optionUrl = json.has("url") ? json.get("url").toString() : json.get("link").toString();
                } else if (articleType.equalsIgnoreCase("pinterest")) {
                    // Pinterest titles come only from description and are empty when it is absent;
                    // the pinner name, link and pin id must be present.
                    title = json.has("description") ? json.get("description").toString() : "";
                    if (json.has("item_type"))
                        type = json.get("item_type").toString();
                    username = json.get("p_pinner_name").toString();
                    optionUrl = json.get("link").toString();
                    article_id = json.get("pin_id").toString();
                } else if (articleType.equalsIgnoreCase("tumblr")) {
                    title = json.has("title") ? json.get("title").toString() : json.get("tlr_text_body").toString();
                    type = json.has("item_type") ? json.get("item_type").toString() : json.get("tlr_type").toString();
                    username = json.has("author") ? json.get("author").toString() : json.get("tlr_name").toString();
                    optionUrl = json.has("url") ? json.get("url").toString() : json.get("tlr_post_url").toString();

                } else if (articleType.equalsIgnoreCase("youtube")) {
                    summary = json.has("description") ? json.get("description").toString() : summary;
                    type = json.has("item_type") ? json.getString("item_type") : json.get("type").toString();
                    username = json.has("author") ? json.get("author").toString() : json.get("username").toString();
                    // YouTube uses the same value for both the video id and the article id.
                    videoId = json.has("item_id") ? json.get("item_id").toString() : json.get("id").toString();
                    article_id = json.has("item_id") ? json.get("item_id").toString() : json.get("id").toString();

                } else if (articleType.equalsIgnoreCase("slideshare")) {
                    article_id = json.has("item_id") ? json.get("item_id").toString() :json.get("slide_id").toString();
                    summary = json.has("description") ? json.get("description").toString() : summary;
                    type = json.has("item_type") ? json.getString("item_type") : json.get("type").toString();
                    username = json.has("author") ? json.get("author").toString() : json.get("username").toString();
                    optionUrl = json.get("url").toString();
                } else if (articleType.equalsIgnoreCase("google")) {
                    article_id = json.has("item_id") ? json.get("item_id").toString() : json.get("g_id").toString();
                    summary = json.has("obj_content") ? json.get("obj_content").toString() : summary;
                    type = json.has("item_type") ? json.get("item_type").toString() : json.get("g_kind").toString();
                    username = json.has("author") ? json.get("author").toString() : json.get("username").toString();
                    optionUrl = json.get("url").toString();
                }
                else if (articleType.equalsIgnoreCase("instagram")) {
                    title = json.has("title") ? json.getString("title") : json.get("caption").toString();
                    type = json.has("item_type") ? json.get("item_type").toString() : json.get("type").toString();
                    username = json.has("author") ? json.get("author").toString() : json.get("username").toString();
                    optionUrl = json.has("ur") ? json.get("url").toString() : json.get("link").toString();
                }
                else if (articleType.equalsIgnoreCase("flipbook")) {
                    title = json.has("title") ? json.get("title").toString() : json.get("flipbook_pub_name").toString();
                    // Flipbook items may replace the date and image chosen above with their
                    // publication date and cover image.
                    date = json.has("item_date") ? json.get("item_date").toString() : json.get("flipbook_pub_date").toString();
                    imageURL = json.has("image_url") ? json.get("image_url").toString() : json.get("flipbook_img_url").toString();
                    type = json.get("image_type").toString();
                    optionUrl = json.has("url") ? json.get("url").toString() : json.get("flipbook_pub_url").toString();
                    username = json.has("author") ? json.get("author").toString() : json.get("flipbook_url").toString();
                }
                else if (articleType.equalsIgnoreCase("google-alerts")) {
                    optionUrl = json.get("url").toString();
                }
            }

            // Records the type that selected the mapping above.
            contentType = (articleType != null) ? articleType : type;

			if (article_id != null) {
				if (article_id.equalsIgnoreCase("")) {
				}
			}
		} catch (Exception e) {
			Log.e("parsingJsonItemErr", "" + e.toString());
		}

		// This runs even after a logged parse failure. A JSON null summary, which toString renders
		// as the text "null", becomes an empty string.
		if (summary != null && summary.contentEquals("null"))
			summary = "";
	}

	@Override
	public String toString() {
		// One-line text form of the main fields.
		return "Hubs Article:: " + title + ", " + article_id + ", "
				+ date + ", " + color + ", " + imageURL
				+ ", " + summary;
	}

	/**
	 * Return the image URL as a URI.
	 * @return null if there is no image URL or it is malformed.
	 */
	public URI getImageURI() {
			URI uri = null;
			// The text "null", which a JSON null becomes during parsing, counts as no image, just
			// as a real null does.
			if (imageURL !=null && !imageURL.equalsIgnoreCase("null")) {
				try {
					uri = new URI(imageURL);
				} catch (URISyntaxException e) {
				}
			}
			return uri;
	}

    public String getSummary() {

			return summary;
	}

    public String getTitle() {
        return title;
    }

	public String getDate() {
		return date;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Returns the same value as getArticleID.
	 */
	public String getID() {
		return article_id;
	}

	public String getArticleID() {
		return article_id;
	}

	public String getCatID() {
		return categoryId;
	}
}
