/*
 * Holds one promo entry that Gson reads from the JSON keys "name", "photo" and "package"; the
 * getters only return these fields.
 */
package com.jallera.demoeditor.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Model object for promo item.
 */
public class PromoItem {

    @Expose
    @SerializedName("name")
    String name;

    @Expose
    @SerializedName("photo")
    String photo;

    @Expose
    @SerializedName("package")
    String packageName;

    public String getName(){return name;}
    public String getPhoto(){return photo;}
    public String getPackageName(){return packageName;}
}
