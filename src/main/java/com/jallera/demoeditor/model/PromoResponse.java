/*
 * Gson fills results from the JSON "results" array of PromoItems; the empty default list stays
 * when that key is absent.
 */
package com.jallera.demoeditor.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Parses out 'results' from json.
 */
public class PromoResponse {
    @SerializedName("results")
    @Expose
    private ArrayList<PromoItem> results = new ArrayList<PromoItem>();

    public ArrayList<PromoItem> getResults(){
        return results;
    }
}
