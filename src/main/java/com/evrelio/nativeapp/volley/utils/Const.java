/*
 * Holds fixed request URLs for sample JSON array, plain string, JSON object and image fetches;
 * there is no logic here.
 */
package com.evrelio.nativeapp.volley.utils;

public class Const {

	public static final String URL_JSON_ARRAY = "http://api.androidhive.info/volley/person_array.json";
	public static final String URL_STRING_REQ = "http://api.androidhive.info/volley/string_response.html";
	public static final String URL_JSON_OBJECT = "http://api.androidhive.info/volley/person_object.json";
	public static final String URL_IMAGE = "https://samples.publisher.example/flipbooks/magazine-samples/demo/files/pages/smartphone/1.jpg";
}
