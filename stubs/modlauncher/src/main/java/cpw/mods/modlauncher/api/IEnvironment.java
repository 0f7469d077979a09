// Stand-in for ModLauncher's environment, written from OptiForge's callers.
package cpw.mods.modlauncher.api;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

/** The launch's typed properties and its module layers. */
public interface IEnvironment {
    <T> Optional<T> getProperty(Key<T> key);

    Optional<IModuleLayerManager> findModuleLayerManager();

    /** A typed property name. */
    final class Key<T> {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    final class Keys {
        private static final Key<Path> GAME_DIR = new Key<>("gamedir");
        /** The game directory. */
        public static final Supplier<Key<Path>> GAMEDIR = () -> GAME_DIR;

        private Keys() {
        }
    }
}
