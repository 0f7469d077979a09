package obdatix.cn.optiforge;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.IModuleLayerManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds the read edges from the Minecraft game module to the loader modules
 * ({@code net.minecraftforge.*} / {@code net.neoforged.*}) through the reflective
 * {@code Module.implAddReads}, and reports the outcome as a status message.
 *
 * <p>When {@code java.base/java.lang} is not opened to this code the reflective route is
 * unavailable; {@link ModuleReadsInjector} provides the bytecode route for that case.
 */
public final class ModuleReads {
    private ModuleReads() {}

    public static String install(IEnvironment env) {
        List<ModuleLayer> layers = new ArrayList<>();
        // Every layer the manager exposes is collected in enum order. If there is no manager, the
        // list stays empty.
        env.findModuleLayerManager().ifPresent(m -> {
            for (IModuleLayerManager.Layer l : IModuleLayerManager.Layer.values()) { m.getLayer(l).ifPresent(layers::add); }
        });
        if (layers.isEmpty()) { return "module reads: no module layers available"; }

        // This is true only when the system property equals "true", ignoring case.
        boolean dump = Boolean.getBoolean("optiforge.layerDump");
        if (dump) {
            for (ModuleLayer layer : layers) {
                StringBuilder found = new StringBuilder();
                // A layer holds only named modules, so getName is never null here.
                for (Module m : layer.modules()) {
                    String n = m.getName();
                    if (n.startsWith("net.minecraft") || n.startsWith("net.neoforged") || n.startsWith("org.apache.logging") || n.equals("minecraft")) {
                        found.append(n).append("  ");
                    }
                }
                System.out.println("[OptiForge] layer modules=" + layer.modules().size() + " parents=" + layer.parents().size() + " :: " + found);
            }
        }

        // Game module = a module whose descriptor holds the net.minecraft package, or the module
        // named "minecraft" (the last match wins). Collect the loader modules across every layer.
        Module game = null;
        List<Module> targets = new ArrayList<>();
        for (ModuleLayer layer : layers) {
            for (Module m : layer.modules()) {
                String n = m.getName();
                // The continue keeps the game module out of targets even if its name matches a
                // loader prefix.
                if (m.getDescriptor() != null && m.getDescriptor().packages().contains("net.minecraft")) { game = m; continue; }
                if (n.equals("minecraft")) { game = m; continue; }
                if (n.startsWith("net.minecraftforge") || n.startsWith("net.neoforged")) {
                    targets.add(m);
                }
            }
        }
        if (game == null) { return "module reads: could not identify the game module across " + layers.size() + " layers"; }

        Method addReads;
        try {
            addReads = Module.class.getDeclaredMethod("implAddReads", Module.class);
            // This throws unless java.base/java.lang is opened to this module. Catching Throwable
            // turns that into the status message.
            addReads.setAccessible(true);
        } catch (Throwable t) {
            return "module reads: cannot reach Module.implAddReads (" + t.getClass().getSimpleName() + ": " + t.getMessage() + "); the launch does not open java.base/java.lang, so the read has to come from injected game-module code";
        }
        List<String> added = new ArrayList<>();
        for (Module target : targets) {
            // Edges that already exist are skipped, so "already read" equals targets minus added.
            if (game.canRead(target)) { continue; }
            // Method.invoke wraps the callee's exception, so getCause shows the real error. Reads
            // added before a failure remain in place.
            try { addReads.invoke(game, target); added.add(target.getName()); }
            catch (Throwable t) { return "module reads: failed to add " + target.getName() + " (" + t.getCause() + ")"; }
        }
        return "module reads: game module now reads " + added + " (already read " + (targets.size() - added.size()) + ")";
    }
}
