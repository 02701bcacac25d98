// Stand-in for a call into an outside SDK that no registry serves. MainActivity makes it at
// start; here it does nothing.
package vk.fxoc.rcx.skyb.mrda;

public class abd {

    public static void dy() {
    }
}
