/*
 * Holds a reward type and quantity. toString puts the quantity first, so type "coins" with
 * quantity 50 prints as "50 coins".
 */
package com.dordenix.aether.plugin.mediation;

/**
 * A reward granted by a placement: its type and quantity.
 */
public class RewardItem {
    private final String mRewardType;
    private final int mRewardQty;

    public RewardItem(String rewardType, int rewardQty) {
        mRewardType = rewardType;
        mRewardQty = rewardQty;
    }

    public String getRewardType() { return mRewardType; }

    public int getRewardQty() { return mRewardQty; }

    @Override
    public String toString() {
        return mRewardQty + " " + mRewardType;
    }
}
