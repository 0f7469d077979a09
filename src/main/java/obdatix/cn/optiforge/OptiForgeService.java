package obdatix.cn.optiforge;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.IModuleLayerManager;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The modlauncher transformation service.
 */
public final class OptiForgeService implements ITransformationService {
    public static final String NAME = "optiforge";

    /** modlauncher's environment, captured in {@link #initialize}. */
    private static volatile IEnvironment environment;

    /**
     * Installs the module-read edges OptiFine needs, using the environment captured
     * in {@link #initialize}. Registered with {@link Bootstrap} as the module-reads
     * installer, so it can run again later on demand.
     */
    static void ensureModuleReads() {
        IEnvironment env = environment;
        // Called before initialize there is no environment to install reads against, so the call
        // only logs and returns.
        if (env == null) {
            System.out.println("[OptiForge] module reads: no environment captured");
            return;
        }
        try {
            String report = ModuleReads.install(env);
            System.out.println("[OptiForge] " + report);
        } catch (Throwable t) {
            System.out.println("[OptiForge] module reads failed: " + t);
        }
    }

    @Override
    public String name() {
        return NAME;
    }

    /** Registers the bootstrap hooks, detects the runtime and prepares the pack. */
    @Override
    public void initialize(IEnvironment env) {
        // Stored before the installer is registered below, because that installer reads this
        // field.
        environment = env;
        Bootstrap.setTargetFactory(new ModernTargets());
        Bootstrap.setModuleReadsHook(ModuleReadsInjector::apply);
        Bootstrap.setModuleReadsInstaller(OptiForgeService::ensureModuleReads);
        try {
            // Must be set before the transformer is constructed: its constructor reads mcVersion
            // once to fix the modern flag. On any failure the value is left as it was.
            OptifinePack.mcVersion = RuntimeInfo.fromLaunchArguments(null).mcVersion;
        } catch (Throwable ignored) {
        }
        // Record the relevant modules of the game layer's parent layers for the pack.
        rememberParentModules(env);
        Bootstrap.ensurePack(env);
    }

    static OptifinePack ensurePack() {
        return Bootstrap.ensurePack(environment);
    }

    /** Records the Forge/NeoForge and logging modules of the game layer's parent layers. */
    private static void rememberParentModules(IEnvironment env) {
        try {
            List<String> names = new ArrayList<>();
            env.findModuleLayerManager().ifPresent(mlm ->
                    mlm.getLayer(IModuleLayerManager.Layer.GAME).ifPresent(game -> {
                        for (ModuleLayer parent : game.parents()) {
                            for (Module m : parent.modules()) {
                                String n = m.getName();
                                // The Forge, NeoForge and log4j names match by prefix, but
                                // org.slf4j must match exactly.
                                if (n.startsWith("net.minecraftforge") || n.startsWith("net.neoforged")
                                        || n.startsWith("org.apache.logging.log4j") || n.equals("org.slf4j")) {
                                    names.add(n);
                                }
                            }
                        }
                    }));
            if (!names.isEmpty()) {
                // Assigned only when something matched, so an empty scan keeps any earlier value.
                // The stored list is immutable.
                OptifinePack.parentModules = List.copyOf(names);
                System.out.println("[OptiForge] parent modules: " + names);
            }
        } catch (Throwable t) {
            System.out.println("[OptiForge] parent module discovery failed: " + t);
        }
    }

    /** Hands the target transformer to modlauncher for scheduling. */
    @Override
    public List<ITransformer> transformers() {
        OptifinePack pack = ensurePack();
        if (pack == null) {
            System.out.println("[OptiForge] transformers(): no pack prepared, nothing to transform");
            return List.of();
        }
        // Reuse the transformer the bootstrap already built (see Bootstrap.transformer()).
        OptifineClassTransformer transformer = Bootstrap.transformer();
        // A pack can exist without a transformer, and then modlauncher gets no transformer at all.
        if (transformer == null) {
            return List.of();
        }
        System.out.println("[OptiForge] transformers(): " + pack.patchedClasses.size()
                + " target classes, " + pack.ownClasses.size() + " own classes");
        return List.of(transformer);
    }

    /** Serves OptiFine's own classes to the game layer. */
    @Override
    public Map.Entry<Set<String>, Supplier<Function<String, Optional<URL>>>> additionalClassesLocator() {
        OptifinePack pack = ensurePack();
        if (pack == null) {
            // Returning null offers no extra class locator.
            return null;
        }
        System.out.println("[OptiForge] additionalClassesLocator() requested, prefixes " + OptifinePack.CLASS_PREFIXES);
        // The supplier runs later, when modlauncher asks for it.
        return Map.entry(OptifinePack.CLASS_PREFIXES, () -> {
            System.out.println("[OptiForge] class locator supplier created");
            return pack::ownClassUrl;
        });
    }

    /** Serves OptiFine's own resources to the game layer. */
    @Override
    public Map.Entry<Set<String>, Supplier<Function<String, Optional<URL>>>> additionalResourcesLocator() {
        OptifinePack pack = ensurePack();
        if (pack == null) {
            return null;
        }
        return Map.entry(OptifinePack.RESOURCE_PREFIXES, () -> pack::resourceUrl);
    }

    /** Checks the setup, installs the module reads and reports the pack state. */
    @Override
    public void onLoad(IEnvironment env, Set<String> otherServices) throws IncompatibleEnvironmentException {
        OptifinePack pack = ensurePack();
        System.out.println("[OptiForge] onLoad, alongside " + otherServices
                + (pack == null ? " (no pack)" : " (pack " + pack.key + ")"));
        RuntimeInfo info = Bootstrap.info();
        JarGuide.check(null, "jdk17", info == null ? null : info.mcVersion, 17);
        // Reads are installed here with onLoad's own environment, and the report is kept for
        // diagnostics.
        try {
            String report = ModuleReads.install(env);
            System.out.println("[OptiForge] " + report);
            Bootstrap.appendReport(report);
        } catch (Throwable t) {
            System.out.println("[OptiForge] module reads failed: " + t);
        }
        // This check comes after the module reads so the reads are installed even when no pack was
        // prepared.
        if (pack == null) {
            System.out.println("[OptiForge] NOT ACTIVE: no pack was prepared - see optiforge/diagnose.txt");
            return;
        }
        // Service names are compared ignoring case.
        if (otherServices.stream().anyMatch(s -> s.equalsIgnoreCase("OptiFine"))) {
            System.out.println("[OptiForge] WARNING: OptiFine's own transformation service is also loaded; "
                    + "move the OptiFine jar out of mods/ into optiforge/");
        }
    }

    /** What the last bootstrap detected, for diagnostics. */
    public Optional<RuntimeInfo> lastEnvironment() {
        return Optional.ofNullable(Bootstrap.info());
    }

    /** The prepared pack of the last run, or empty if none. */
    public Optional<OptifinePack> pack() {
        return Optional.ofNullable(Bootstrap.pack());
    }
}
