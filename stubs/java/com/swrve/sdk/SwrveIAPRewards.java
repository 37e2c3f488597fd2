// Stand-in for Swrve's purchase rewards: keeps the currencies added, shown by toString when
// SwrveSDK.iap logs them.
package com.swrve.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class SwrveIAPRewards {

    private final Map<String, Long> currencies = new LinkedHashMap<>();

    public void addCurrency(String name, long amount) {
        currencies.put(name, amount);
    }

    @Override
    public String toString() {
        return "SwrveIAPRewards" + currencies;
    }
}
