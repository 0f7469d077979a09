/*
 * Classifies a jar against a Forge matrix row and the running Forge version into a Kind, and
 * assembles human-readable report lines. The static factory of is the only way to build a plan: it
 * picks the Kind, appends matrix, payload and own-class lines, adds a ranked list of candidate
 * causes whenever the Kind is not OK, and stores the jar's Forge patch targets and Forge own-class
 * counts. verdict turns the Kind into a one-line label.
 */
package obdatix.cn.optiforge;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares the optifine.net matrix row for a jar with the running Forge and lists the findings.
 */
public final class PatchPlan {

    /**
     * of chooses the value in a fixed order: a missing or unknown row first, then a declared
     * incompatibility, then an empty version, then the version comparison.
     */
    public enum Kind {
        /** The row's Forge build is the build actually running. */
        OK,
        /** The row explicitly says this build is not compatible with Forge. */
        DECLARED_INCOMPATIBLE,
        /** The row names a Forge build, but not the one that is running. */
        FORGE_MISMATCH,
        /** No usable row for this exact build. */
        UNKNOWN
    }

    public final Kind kind;
    /**
     * Report text in output order: the matrix line, the payload lines, the own-class line, and
     * then the action list when kind is not OK.
     */
    public final List<String> lines;
    public final List<String> forgePatchTargets;
    public final int srgForgeClasses;
    public final int notchForgeClasses;

    private PatchPlan(Kind kind, List<String> lines, List<String> forgePatchTargets,
                      int srgForgeClasses, int notchForgeClasses) {
        this.kind = kind;
        this.lines = J8.copyOf(lines);
        this.forgePatchTargets = J8.copyOf(forgePatchTargets);
        this.srgForgeClasses = srgForgeClasses;
        this.notchForgeClasses = notchForgeClasses;
    }

    /**
     * A row with forgeOk false yields DECLARED_INCOMPATIBLE whatever its version, because that
     * flag is tested before the version; a null row, or one whose known() is false, yields
     * UNKNOWN.
     */
    public static PatchPlan of(RuntimeInfo runtime, ForgeMatrix.Row row, OptifineJar jar) {
        List<String> lines = new ArrayList<>();
        Kind kind;
        if (row != null && row.known()) {
            if (!row.forgeOk) {
                kind = Kind.DECLARED_INCOMPATIBLE;
                lines.add("matrix: " + row.forgeRaw + " - OptiFine states this build is NOT compatible with Forge");
            } else if (row.forgeVersion.isEmpty()) {
                kind = Kind.UNKNOWN;
                lines.add("matrix: " + row.forgeRaw + " (no version to compare)");
            } else {
                // The running version is the first argument, so a positive result is reported as
                // the running build being newer.
                int compare = ForgeMatrix.compareVersions(runtime.forgeVersion, row.forgeVersion);
                if (compare == 0) {
                    kind = Kind.OK;
                    lines.add("matrix: " + row.forgeRaw + " - matches the running Forge exactly");
                } else {
                    kind = Kind.FORGE_MISMATCH;
                    lines.add("matrix: built for Forge " + row.forgeVersion
                              + ", running Forge " + runtime.forgeVersion
                              + " (" + (compare > 0 ? "running is newer" : "running is older")
                              + "; the page names one build, not a range)");
                }
            }
        } else {
            kind = Kind.UNKNOWN;
            lines.add("matrix: no row for " + jar.fileName()
                      + " - never listed on optifine.net, so its Forge status is undocumented");
        }
        // The payload and own-class lines are added for every kind, including UNKNOWN.
        lines.add("payload: " + jar.patchSrg + " patch/srg targets, "
                  + jar.patchNotch + " patch/notch, " + jar.patchAssets + " patch/assets");
        if (jar.forgePatchTargets.isEmpty()) {
            lines.add("         no target is a net/minecraftforge class, so Forge-version drift"
                      + " is not expressed in the xdelta payload");
        } else {
            // At most 8 targets are listed: with 11, the first 8 are shown followed by ", ...";
            // with 5, all are shown and there is no ellipsis.
            int show = Math.min(8, jar.forgePatchTargets.size());
            lines.add("         Forge targets: " + String.join(", ", jar.forgePatchTargets.subList(0, show))
                      + (jar.forgePatchTargets.size() > show ? ", ..." : ""));
        }
        lines.add("own classes: srg/=" + jar.srgOwnClasses + " (net/minecraftforge: " + jar.srgForgeOwnClasses + ")"
                  + ", notch/=" + jar.notchOwnClasses + " (net/minecraftforge: " + jar.notchForgeOwnClasses + ")"
                  + " - the notch/ Forge classes belong to the installer/LaunchWrapper form,"
                  + " which the ModLauncher path does not read");
        if (kind != Kind.OK) {
            lines.add("action: M1, not implemented in this build. Candidates, in the order the first"
                      + " real launch log (optiforge/diagnose.txt) can rank them:");
            lines.add("  1. OptiFine's reflective probes of net/minecraftforge.* names (Reflector, ReflectorForge)");
            lines.add("  2. hard net/minecraftforge Class constants inside OptiFine's own srg/ classes");
            lines.add("  3. the patched vanilla classes vs Forge's own patches of the same classes");
            lines.add("  4. the jar's buildof/META-INF metadata, if Forge turns out to inspect it at all");
        }
        return new PatchPlan(kind, lines, jar.forgePatchTargets,
                             jar.srgForgeOwnClasses, jar.notchForgeOwnClasses);
    }

    /**
     * Every branch of of assigns kind, so the default branch is reached only for UNKNOWN.
     */
    public String verdict() {
        switch (kind) {
            case OK:                   return "OK: build states Forge compatibility with the running version";
            case DECLARED_INCOMPATIBLE: return "INCOMPATIBLE: OptiFine states no Forge support for this build";
            case FORGE_MISMATCH:       return "MISMATCH: build was pinned to a different Forge version";
            default:                   return "UNKNOWN: no matrix row for this build";
        }
    }
}
