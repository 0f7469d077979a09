// Stand-in for ModLauncher's vote results, written from OptiForge's callers.
package cpw.mods.modlauncher.api;

public enum TransformerVoteResult {
    YES, NO, DEFER
}
