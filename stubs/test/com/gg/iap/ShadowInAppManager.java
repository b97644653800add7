// Stand-in for the game's native side (not rebuilt here), for Robolectric runs: it records each
// event that InAppManager sends through its native notifyInAppEventType.
package com.gg.iap;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InAppManager.class)
public class ShadowInAppManager {
    public static final List<Integer> types = new ArrayList<Integer>();
    public static final List<String> params = new ArrayList<String>();

    @Implementation
    protected static void notifyInAppEventType(int iType, String param) {
        types.add(iType);
        params.add(param);
    }

    public static void clear() {
        types.clear();
        params.clear();
    }
}
