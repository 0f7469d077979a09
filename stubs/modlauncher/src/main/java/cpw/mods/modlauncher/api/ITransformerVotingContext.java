// Stand-in for ModLauncher's voting context, written from OptiForge's callers.
package cpw.mods.modlauncher.api;

/** What a transformer sees of the class it votes on. */
public interface ITransformerVotingContext {
    /** The dotted name of the class being loaded. */
    String getClassName();
}
