// Stand-in for one of the OptiFine jar's own classes: the patched game classes call it.
package net.optifine;

public final class Config {
    private Config() {
    }

    /** Called first thing in each method the OptiFine payload changes. */
    public static void hook(String method) {
        System.out.println("[OptiFine] Config.hook: " + method + " runs OptiFine's code");
    }
}
