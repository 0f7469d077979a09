/*
 * Holds process-wide startup state and resolves the OptiFine pack once a game directory is known.
 * ensurePack takes the game directory from the launcher environment or the launch arguments, finds
 * the OptiFine and base jars, decides whether to remap, and calls OptifinePack.prepare. Along the
 * way it collects notes that finish prints and writes to the report file. The target factory,
 * module-reads hook and installer must be set through their setters before transformer(),
 * moduleReads or ensureModuleReads can use them. transformer() builds its instance lazily from the
 * prepared pack.
 */
package obdatix.cn.optiforge;

import cpw.mods.modlauncher.api.IEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared startup state. Prepares the OptiFine pack once, either from the launcher environment or
 * from the launch arguments, and writes the diagnose report.
 */
public final class Bootstrap {

    /**
     * Report text built up while the Bootstrap lock is held, and copied under its own lock in
     * finish.
     */
    private static final StringBuilder NOTES = new StringBuilder();
    /**
     * Set before the preparation work runs, so a failure partway through still counts as prepared
     * and later calls just return the current pack.
     */
    private static volatile boolean prepared;
    private static volatile Path gameDir;
    private static volatile Path reportFile;
    private static volatile RuntimeInfo info;
    private static volatile OptifinePack pack;
    private static volatile OptifineClassTransformer transformer;
    private static volatile TargetFactory targetFactory;
    private static volatile ModuleReadsHook moduleReadsHook;
    private static volatile Runnable moduleReadsInstaller;
    /**
     * Makes the module-reads installer run at most once, even when several threads call at the
     * same time.
     */
    private static final AtomicBoolean READS_INSTALLED = new AtomicBoolean();
    private static volatile boolean legacy;

    private Bootstrap() {
    }

    /**
     * Selects the legacy (ModLauncher 2-8) code path and the matching Minecraft and loader
     * version ranges.
     */
    public static void setLegacy(boolean flag) {
        legacy = flag;
        // Example: setLegacy(true) gives minecraftRange "[1.13,)" and loaderVersionRange "[14,)",
        // while false gives "[1.17,)" and "[1,)"; both are static fields shared by every caller.
        OptifinePack.minecraftRange = flag ? "[1.13,)" : "[1.17,)";
        OptifinePack.loaderVersionRange = flag ? "[14,)" : "[1,)";
    }

    public static boolean legacy() {
        return legacy;
    }

    /** Sets the factory used when the shared transformer is built. */
    public static void setTargetFactory(TargetFactory factory) {
        targetFactory = factory;
    }

    /** Sets the hook applied by {@link #moduleReads}. */
    public static void setModuleReadsHook(ModuleReadsHook hook) {
        moduleReadsHook = hook;
    }

    /** Sets the installer run once by {@link #ensureModuleReads}. */
    public static void setModuleReadsInstaller(Runnable installer) {
        moduleReadsInstaller = installer;
    }

    /** Runs the installed hook on the bytes, or returns them unchanged if none is installed. */
    static byte[] moduleReads(byte[] bytes, String module) {
        ModuleReadsHook hook = moduleReadsHook;
        // The volatile field is read once into a local, so the null check and the call use the
        // same hook.
        return hook == null ? bytes : hook.apply(bytes, module);
    }

    /** Prepares (once) and returns the pack, or {@code null} if no OptiFine could be resolved. */
    public static OptifinePack ensurePack(IEnvironment environment) {
        // Fast path without the lock, then the check is repeated inside it so only one thread does
        // the preparation.
        if (prepared) {
            return pack;
        }
        synchronized (Bootstrap.class) {
            if (prepared) {
                return pack;
            }
            // The environment is asked only while the game directory is unknown; any throwable
            // from the lookup is swallowed.
            if (gameDir == null && environment != null) {
                try {
                    gameDir = environment.getProperty(IEnvironment.Keys.GAMEDIR.get()).orElse(null);
                } catch (Throwable ignored) {
                    // Falls back to the launch arguments below.
                }
            }
            // Launch arguments fill in whichever of gameDir and info is still missing; for a game
            // directory /mc the report file becomes /mc/optiforge/diagnose.txt.
            if (gameDir == null || info == null) {
                RuntimeInfo fromArgs = RuntimeInfo.fromLaunchArguments(gameDir);
                if (gameDir == null) {
                    gameDir = fromArgs.gameDir;
                }
                if (info == null) {
                    info = fromArgs;
                }
                if (reportFile == null && gameDir != null) {
                    reportFile = gameDir.resolve("optiforge").resolve("diagnose.txt");
                }
            }
            // Returns before prepared is set and without calling finish, so nothing is reported
            // and a later call can try again.
            if (gameDir == null) {
                // No game directory: nothing to prepare.
                return null;
            }
            prepared = true;
            try {
                if (info == null) {
                    info = RuntimeInfo.fromLaunchArguments(gameDir);
                }
                OptifinePack.mcVersion = info.mcVersion;
                NOTES.append("OptiForge ").append(Diagnose.VERSION).append('\n')
                        .append(info.describe()).append('\n')
                        .append(legacy ? "artifact: oldml (Java 8, ModLauncher 2-8)\n" : "");

                // The optiforge.optifine system property is passed on as an explicit jar location,
                // ahead of the search in the game directory.
                Path optifineJar = OptifinePack.findOptifineJar(gameDir,
                        System.getProperty("optiforge.optifine"), NOTES);
                if (optifineJar == null) {
                    NOTES.append("no OptiFine jar: put it in <game>/optiforge/ (or pass -Doptiforge.optifine=)\n");
                    // Flags the missing jar and stages only the notice mod.
                    System.setProperty("optiforge.missingOptifine", "true");
                    // The absolute game directory is published as a system property in both the
                    // missing and the found branch.
                    System.setProperty("optiforge.gameDir", gameDir.toAbsolutePath().toString());
                    try {
                        Files.createDirectories(gameDir.resolve("optiforge"));
                        OptifinePack.removeLegacyStagedJar(gameDir);
                        OptifinePack.stageNoticeOnly(gameDir, NOTES);
                    } catch (IOException e) {
                        NOTES.append("could not stage the notice mod: ").append(e).append('\n');
                    }
                    finish();
                    return null;
                }
                // Clears the missing-jar flag so it matches what this run found.
                System.clearProperty("optiforge.missingOptifine");
                System.setProperty("optiforge.gameDir", gameDir.toAbsolutePath().toString());
                OptifinePack.removeLegacyStagedJar(gameDir);

                Path base = OptifinePack.findBaseJar(info, gameDir, optifineJar,
                        System.getProperty("optiforge.vanilla"), NOTES);
                // With no base jar the notes are still printed and written, but no pack is
                // returned.
                if (base == null) {
                    finish();
                    return null;
                }

                OptifinePack.Namespace ns = OptifinePack.detectRuntimeNamespace(info, gameDir, base, NOTES);
                Path mapping = OptifinePack.pickMapping(info.mcVersion, NOTES);
                // Remapping needs both an OFFICIAL runtime namespace and a mapping; for example,
                // OFFICIAL with no mapping logs "remap: disabled (runtime=OFFICIAL,
                // mapping=none)".
                boolean remap = (ns == OptifinePack.Namespace.OFFICIAL) && (mapping != null);
                NOTES.append("remap: ").append(remap ? "enabled" : "disabled")
                        .append(" (runtime=").append(ns)
                        .append(", mapping=").append(mapping == null ? "none" : mapping.getFileName())
                        .append(")\n");

                // Static version fields are set before prepare is called.
                OptifinePack.forgeVersion = info.forgeVersion;
                pack = OptifinePack.prepare(gameDir, optifineJar, base, mapping, remap, info.mcVersion, NOTES);
                NOTES.append(pack.summary()).append('\n');
            } catch (Throwable t) {
                NOTES.append("OptiForge failed to prepare the pack: ").append(t).append('\n');
                t.printStackTrace(System.out);
            }
            finish();
            return pack;
        }
    }

    /** Lazily-built shared transformer, or {@code null} without a pack. */
    public static OptifineClassTransformer transformer() {
        // Called with no environment, so it depends on state already resolved or on the launch
        // arguments.
        OptifinePack p = ensurePack(null);
        if (p == null) {
            return null;
        }
        // Built on the first call that finds a pack; without a factory installed this throws
        // IllegalStateException.
        if (transformer == null) {
            TargetFactory factory = targetFactory;
            if (factory == null) {
                throw new IllegalStateException("no TargetFactory installed for this artifact");
            }
            transformer = new OptifineClassTransformer(p, factory);
        }
        return transformer;
    }

    /** The prepared pack, if any. */
    public static OptifinePack pack() {
        return pack;
    }

    public static RuntimeInfo info() {
        return info;
    }

    public static Path reportFile() {
        return reportFile;
    }

    /** Appends one line to the on-disk report. */
    public static void appendReport(String line) {
        // With no report file, for example when no game directory was found, appending does
        // nothing.
        Path file = reportFile;
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            J8.appendString(file, line + System.lineSeparator());
        } catch (IOException e) {
            // Write failures are only logged and never thrown.
            System.out.println("[OptiForge] could not append to " + file + ": " + e);
        }
    }

    /** Runs the installed module-reads installer at most once; failures are logged. */
    public static void ensureModuleReads() {
        Runnable installer = moduleReadsInstaller;
        // The flag flips before the installer runs, so a failing installer is not retried; while
        // no installer is set the flag stays false, so one set later still runs.
        if (installer != null && READS_INSTALLED.compareAndSet(false, true)) {
            try {
                installer.run();
            } catch (Throwable t) {
                System.out.println("[OptiForge] module reads failed: " + t);
            }
        }
    }

    private static void finish() {
        String report;
        // The notes are copied under their own lock so printing and writing use one consistent
        // copy.
        synchronized (NOTES) {
            report = NOTES.toString();
        }
        // Every report line gets the prefix; "a\nb" prints as "[OptiForge] a" and "[OptiForge] b".
        System.out.println("[OptiForge] " + report.replace("\n", "\n[OptiForge] "));
        Path file = reportFile;
        if (file != null) {
            try {
                Files.createDirectories(file.getParent());
                // Replaces the whole report file each time finish runs, unlike appendReport, which
                // adds lines.
                J8.writeString(file, report);
            } catch (IOException e) {
                System.out.println("[OptiForge] could not write " + file + ": " + e);
            }
        }
    }

    /** Rewrites class bytes for the given name. */
    public interface ModuleReadsHook {
        /**
         * Takes class bytes and a module name and returns the bytes to use in their place.
         */
        byte[] apply(byte[] bytes, String module);
    }
}
