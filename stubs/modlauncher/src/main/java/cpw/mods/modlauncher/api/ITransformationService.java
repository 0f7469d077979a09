// Stand-in for ModLauncher's transformation service API, written from OptiForge's callers.
package cpw.mods.modlauncher.api;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/** A service the host finds through META-INF/services and calls in order. */
public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    void onLoad(IEnvironment env, Set<String> otherServices) throws IncompatibleEnvironmentException;

    @SuppressWarnings("rawtypes")
    List<ITransformer> transformers();

    /** Class name prefixes and the function that finds their class files; null offers none. */
    default Map.Entry<Set<String>, Supplier<Function<String, Optional<URL>>>> additionalClassesLocator() {
        return null;
    }

    /** Resource name prefixes and the function that finds them; null offers none. */
    default Map.Entry<Set<String>, Supplier<Function<String, Optional<URL>>>> additionalResourcesLocator() {
        return null;
    }
}
