/*
 * Holds one hub article's fields and can be serialized whole. The constructor cleans the given
 * image address by cutting any width parameter and escaping spaces. It then passes the address
 * through getImageToStore, which swaps each http .png or .jpg src attribute it finds for an inline
 * base64 data URI, so building one can open network connections. The remaining methods only read
 * fields.
 */
package com.evrelio.nswcaravan.hubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evrelio.nswcaravan.content.AppDetails;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HubsArticleFromFile implements Serializable{



	private static final long serialVersionUID = -2127304932746923113L;

	public String optionUrl;
	public String title;
	public String username;
	public String type;
	public String videoId;
	private String date;
	private int color;
	public String categoryId;
	public String summary;
	public String imageURL;
	private String encodedImage;
	public String article_id;
	public String contentType;

	/**
	 * Scans the text for src="..." or src='...' attributes (case-insensitive, spaces allowed
	 * around the equals sign) and returns the text with each downloadable image replaced inline. A
	 * plain address with no src attribute matches nothing and comes back unchanged.
	 */
	private String getImageToStore(String urlIn){
		String output = urlIn;
		Pattern p = Pattern.compile("src\\s*=\\s*['\"]([^'\"]+)['\"]",Pattern.CASE_INSENSITIVE);
		ArrayList<String> allMatches = new ArrayList<String>();
		Matcher m = p.matcher(output);
		while (m.find()) {
			allMatches.add(m.group());
		}
		// m.group() is the whole match, so the src= prefix, quotes and any angle brackets are
		// stripped to leave the bare address, and only matches containing http go on.
		for (String imgSrc : allMatches){
			if (imgSrc.contains("http")){
				imgSrc = imgSrc.replace("src=","").replace("\"","").replace("'","").replace(">","").replace("<","");
				String newURL = imgSrc;
				if (newURL.contains(".png") || newURL.contains(".jpg")){
					Log.e("Image Cacher", "Found URL"+newURL);
					// Any failure in download, decoding or encoding is swallowed, so that address
					// stays as it was in the output. The format follows the extension: a .png
					// address is re-encoded as PNG, and anything else that passed the check is
					// re-encoded as JPEG.
					try {
						URL imageURL = new URL(newURL);
						URLConnection conn = imageURL.openConnection();
						InputStream is = conn.getInputStream();

						Bitmap bmp = BitmapFactory.decodeStream(is);
						if (newURL.contains(".png")){
							String base = AppDetails.encodeTobase64PNG(bmp);
							newURL = "data:image/png;base64,"+base;
						}else{
							String base = AppDetails.encodeTobase64JPEG(bmp);
							newURL = "data:image/jpeg;base64,"+base;
						}
						output = output.replace(imgSrc,newURL);
					} catch (Exception e) {

					}
				}
			}


		}




		return output;
	}
	@Override
	public String toString(){
		return "Hubs Article:: "+title+", "+article_id+", "+date+", "+color+", "+imageURL+", "+encodedImage+", "+summary;
	}
	/**
	 * Returns null when no image address was stored, when it is the text null in any case, or when
	 * it does not parse as a URI.
	 */
	public URI getImageURI(){
		URI uri = null;
		if (imageURL != null && !imageURL.equalsIgnoreCase("null")){

			try {
				uri = new URI(imageURL);
			} catch (URISyntaxException e) {

			}
		}
		return uri;
	}
	public String getEncodedImage(){
		return encodedImage;
	}
	public String getSummary(){
		return summary;
	}
	public String getTitle(){
		return title;
	}
	public String getDate(){
		return date;
	}
	public int getColor(){
		return color;
	}
	public String getArticleID(){
		return article_id;
	}
	public String getCatID(){
		return categoryId;
	}
	/**
	 * Integer.parseInt throws NumberFormatException if article_id is null or not a decimal
	 * integer.
	 */
	public int getIntegerID(){
		return Integer.parseInt(article_id);
	}
	public HubsArticleFromFile(String title_in, String date_in, String image_in, String id_in, int colour_in, String summary_in, String type_in){
		this.title = title_in;
		this.date = date_in;
		this.summary = summary_in;
		// An address containing null is left out of imageURL, though it still reaches
		// getImageToStore below. Example: a?x=1&w=300 becomes a?x=1, and a b.jpg becomes
		// a%20b.jpg.
		if (image_in != null && image_in.indexOf("null") == -1){
			if (image_in.contains("&w=")){
				image_in = image_in.substring(0,image_in.indexOf("&w="));
			}
			if (image_in.contains(" ")){
				image_in = image_in.replace(" ","%20");
			}
			this.imageURL = image_in;
		}
		this.encodedImage = image_in != null ? getImageToStore(image_in) : null;
		this.article_id = id_in;
		this.color = colour_in;
		this.type = type_in;
	}



}
