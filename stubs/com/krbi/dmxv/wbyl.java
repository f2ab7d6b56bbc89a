// Stand-in for a third-party start-up call whose code can't be had; nothing tells what it does,
// so it does nothing and only lets TitanActivity.onCreate run.
package com.krbi.dmxv;

import android.app.Activity;

public class wbyl {
    public static void r(Activity activity) {
    }
}
