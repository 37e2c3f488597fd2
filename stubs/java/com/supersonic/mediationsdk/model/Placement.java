// Stand-in for Supersonic's rewarded video placement: a name and a reward amount.
package com.supersonic.mediationsdk.model;

public class Placement {

    private final String placementName;
    private final int rewardAmount;

    public Placement(String placementName, int rewardAmount) {
        this.placementName = placementName;
        this.rewardAmount = rewardAmount;
    }

    public String getPlacementName() {
        return placementName;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    @Override
    public String toString() {
        return "Placement(" + placementName + ", reward " + rewardAmount + ")";
    }
}
