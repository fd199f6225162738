// Stand-in for Fabric: with() only logs which kits were named.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) Log.i("Fabric", "with " + kit.getClass().getSimpleName());
    }
}
