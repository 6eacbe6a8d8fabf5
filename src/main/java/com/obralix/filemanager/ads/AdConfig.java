/*
 * Turns an ad placement key into an ordered list of ad unit ids. getAdUnitIds picks the matching
 * string resource, and parseList splits it on commas and trims each piece. The banner,
 * interstitial and open-app ad classes use these lists as fallback orders.
 */
package com.obralix.filemanager.ads;

import android.content.Context;

import com.utils.Logger;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanagerpro.v2.R;

import java.util.ArrayList;

public class AdConfig {

    // Splits a comma separated list of ad unit ids; returns an empty list on failure
    public static ArrayList<String> parseList(String value) {
        // A null value, which getAdUnitIds passes for an unknown key, makes split throw and so
        // ends in the catch. String.split keeps inner empty pieces but drops trailing ones, so "
        // a, b," gives two items and "a,,b" gives three with an empty middle one.
        try {
            String[] list = value.split(",");
            ArrayList<String> result = new ArrayList<>(list.length);
            for (String v : list) {
                v = v.trim();
                result.add(v);
            }
            // An empty string still splits into one empty item, so get(0) does not throw for it.
            Logger.log("Parse list id : " + result.size() + ", first item : " + result.get(0));
            return result;
        } catch (Exception e){
            return new ArrayList<>();
        }
    }

    public static ArrayList<String> getAdUnitIds(String key){
        // Stays null for any key not in the switch, which parseList turns into an empty list.
        String id = null;
        Context context = BaseApplication.getInstance().getApplicationContext();
        switch (key){
            case "ads_small_banner":
                id = context.getString(R.string.ads_small_banner);
                break;

            case "ads_medium_banner_quit_dialog":
                id = context.getString(R.string.ads_medium_banner_quit_dialog);
                break;

            case "ads_medium_banner_empty_screen":
                id = context.getString(R.string.ads_medium_banner_empty_screen);
                break;

            case "ads_medium_banner_newfile_dialog":
                id = context.getString(R.string.ads_medium_banner_newfile_dialog);
                break;

            case "ads_interstitial":
                id = context.getString(R.string.ads_interstitial);
                break;

            case "ads_interstitial_gift":
                id = context.getString(R.string.ads_interstitial_gift);
                break;

            case "ads_interstitial_opa":
                id = context.getString(R.string.ads_interstitial_opa);
                break;
        }
        return parseList(id);
    }
}
