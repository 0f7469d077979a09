// Stand-in for ModLauncher's transformer API, written from OptiForge's callers.
package cpw.mods.modlauncher.api;

import java.util.Set;

/** Rewrites one kind of node (here a class) for the classes its targets name. */
public interface ITransformer<T> {
    T transform(T input, ITransformerVotingContext context);

    TransformerVoteResult castVote(ITransformerVotingContext context);

    Set<Target> targets();

    String[] labels();

    /** A class the transformer asks to see before it is defined. */
    record Target(String className) {
        public static Target targetPreClass(String className) {
            return new Target(className);
        }
    }
}
