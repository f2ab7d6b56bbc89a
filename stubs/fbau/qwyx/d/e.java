// Stand-in for a third-party start-up call whose code can't be had; nothing tells what it does,
// so it does nothing and only lets TitanActivity.onCreate run.
package fbau.qwyx.d;

import android.app.Activity;

public class e {
    public static void a(Activity activity) {
    }
}
