// Stand-in for Fabric (SDK kit loader): not served; keeps the kits the app
// starts so a run can read them. Sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Fabric {

    public static final List<Object> KITS = new CopyOnWriteArrayList<Object>();

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        if (kits != null) {
            KITS.addAll(Arrays.asList(kits));
        }
        return new Fabric();
    }
}
