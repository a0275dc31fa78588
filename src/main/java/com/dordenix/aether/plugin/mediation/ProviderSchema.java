/*
 * Wraps a provider's JSON configuration and names the keys that providers read from it. getRewards
 * does the only parsing here: it turns the optional rewards array into RewardItem objects.
 */
package com.dordenix.aether.plugin.mediation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base class/schema for the mediation providers to extend for unified config storage.
 */
public class ProviderSchema {

    public static final String s_APPID = "appid";
    public static final String s_TAGS = "tags";

    // Standard set of data elements for ad reward items
    public static final String s_REWARDS = "rewards";
    public static final String s_TYPE = "type";
    public static final String s_QTY = "qty";

    public static final String s_PLACEMENT = "placement";
    public static final String s_KEY = "key";
    public static final String s_SIG = "sig";
    public static final String s_MSG = "msg";
    public static final String s_ADREQUEST = "adrequest";
    public static final String s_ADUNIT = "adunit";
    public static final String s_ADTYPE = "adtype";
    public static final String s_ADSIZE = "size";
    public static final String s_ADPOS = "pos";
    public static final String s_TESTDEVICES = "testdevices";
    public static final String s_DEBUG = "debug";

    /**
     * Held by reference; getConfig returns this same object, so changes through either reference
     * are shared.
     */
    protected JSONObject mConfig;
    public ProviderSchema(JSONObject config)
    {
        mConfig = config;
    }

    public JSONObject getConfig() {
        return mConfig;
    }

    public List<RewardItem> getRewards()
    {
        List<RewardItem> rewards = new ArrayList<>();
        // A missing rewards key gives an empty list.
        try {
            if(mConfig.has(s_REWARDS)) {
                JSONArray jsarr = mConfig.getJSONArray(s_REWARDS);
                for(int idx = 0; idx < jsarr.length(); ++idx) {
                    JSONObject rwd = jsarr.getJSONObject(idx);
                    // Each entry needs a string type and an integer qty; for example
                    // {"type":"coins","qty":5} gives RewardItem("coins", 5).
                    rewards.add(new RewardItem(rwd.getString(s_TYPE), rwd.getInt(s_QTY)));
                }
            }
        }
        catch(JSONException e)
        {
        }
        // A malformed entry stops parsing there, but items read before it are still returned; if
        // the second of three entries lacks qty, the list holds one item.
        return rewards;
    }
}
