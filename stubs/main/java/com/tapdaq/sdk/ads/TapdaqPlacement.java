/*
 * Stand-in for the Tapdaq ad SDK, which no registry here serves: only the members that the
 * SDK calls.
 */
package com.tapdaq.sdk.ads;

import com.tapdaq.sdk.CreativeType;

import java.util.ArrayList;
import java.util.List;

/**
 * A placement tag with the creative types it shows.
 */
public class TapdaqPlacement {
    private final List<CreativeType> mCreativeTypes;
    private final String mTag;

    private TapdaqPlacement(List<CreativeType> creativeTypes, String tag) {
        mCreativeTypes = new ArrayList<>(creativeTypes);
        mTag = tag;
    }

    public static TapdaqPlacement createPlacement(List<CreativeType> creativeTypes, String tag) {
        return new TapdaqPlacement(creativeTypes, tag);
    }
}
