/*
 * Data holder for one menu entry; text fields default to empty strings, and colour defaults to a
 * resource id.
 */
package com.evrelio.nswcaravan.helper;

public class MenuItem {
    public String id = "";
    public String name = "";
    public String url = "";
    public String background = "";
    public int color = android.R.color.background_light;
    public String imagename = "";
}
