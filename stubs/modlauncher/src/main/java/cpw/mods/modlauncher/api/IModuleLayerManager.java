// Stand-in for ModLauncher's module layer manager, written from OptiForge's callers.
package cpw.mods.modlauncher.api;

import java.util.Optional;

/** The module layers of the launch, by role. */
public interface IModuleLayerManager {
    Optional<ModuleLayer> getLayer(Layer layer);

    /** BOOT: the JVM's boot layer; PLUGIN: the loader's own modules; GAME: the game's. */
    enum Layer {
        BOOT, PLUGIN, GAME
    }
}
