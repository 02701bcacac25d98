// Stand-in for a call into an outside SDK that no registry serves. MainActivity makes it at
// the end of its start; here it does nothing.
package ajq.ryhf.kwfss;

import android.content.Context;

public class nmfy {

    public static void init(Context context) {
    }
}
