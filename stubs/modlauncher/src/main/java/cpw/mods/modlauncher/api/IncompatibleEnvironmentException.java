// Stand-in for ModLauncher's exception for an environment a service cannot run in.
package cpw.mods.modlauncher.api;

public class IncompatibleEnvironmentException extends Exception {
    public IncompatibleEnvironmentException(String message) {
        super(message);
    }
}
