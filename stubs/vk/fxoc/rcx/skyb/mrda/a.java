// Stand-in for a call into an outside SDK that no registry serves. MainActivity makes it at
// start; here it does nothing.
package vk.fxoc.rcx.skyb.mrda;

import android.content.Context;

public class a {

    public static void g(Context context) {
    }
}
