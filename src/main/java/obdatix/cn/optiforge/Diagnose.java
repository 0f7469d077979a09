/*
 * Builds a plain-text diagnosis of OptiFine jars, taken either from a game's mods folder (through
 * run) or from paths given on the command line (through main). Each jar is parsed with
 * OptifineJar, and only jars that look like OptiFine are kept; jars that fail to read become
 * skipped entries instead of aborting the scan. render then combines the environment, each jar's
 * contents, its ForgeRefs summary, its ForgeMatrix row and its PatchPlan verdict into one string.
 * Both entry points print that string to standard output and can also write it to a report file.
 */
package obdatix.cn.optiforge;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Read-only diagnosis of the OptiFine jars in a <code>mods/</code> folder.
 *
 * <p>For every jar it reports what the jar contains, what {@link ForgeRefs}
 * finds in it, the bundled {@link ForgeMatrix} row for its file name and the
 * {@link PatchPlan} built from it.</p>
 */
public final class Diagnose {

    /**
     * Resolved once at class initialization, so every report from this JVM carries the same
     * version string.
     */
    public static final String VERSION = readVersion();

    private static String readVersion() {
        // The resource stream is null when the file is absent, which falls through to "dev", as an
        // empty trimmed text or an IOException also does.
        try (InputStream in = Diagnose.class.getResourceAsStream("/optiforge/version.txt")) {
            if (in != null) {
                // Trimming drops a trailing newline, so the report header stays on one line.
                String v = new String(J8.readAll(in), StandardCharsets.UTF_8).trim();
                if (!v.isEmpty()) return v;
            }
        } catch (IOException ignored) {
        }
        return "dev";
    }

    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Diagnose() {}

    /** Build, print and (optionally) write a full diagnosis. */
    public static String run(RuntimeInfo info, Path modsDir, Path durableReport) {
        // Jars that parse but do not look like OptiFine are dropped here without a skipped entry.
        List<OptifineJar> jars = new ArrayList<OptifineJar>();
        List<String> skipped = new ArrayList<String>();
        if (modsDir != null && Files.isDirectory(modsDir)) {
            try (DirectoryStream<Path> stream =
                         Files.newDirectoryStream(modsDir, "*.jar")) {
                for (Path jar : stream) {
                    try {
                        OptifineJar o = OptifineJar.read(jar);
                        if (o.looksLikeOptifine()) jars.add(o);
                    } catch (IOException e) {
                        // Only the file name and exception type are recorded, and the loop moves
                        // on to the next jar.
                        skipped.add(jar.getFileName() + " (" + e.getClass().getSimpleName() + ")");
                    }
                }
            } catch (IOException e) {
                // Jars read before the directory iteration failed stay in the list, so the report
                // can be partial.
                skipped.add("mods/: " + e.getMessage());
            }
        } else {
            // When modsDir is null, string concatenation prints "no mods/ directory at null".
            skipped.add("no mods/ directory at " + modsDir);
        }

        ForgeMatrix matrix = ForgeMatrix.loadBundled();
        String text = render(info, matrix, jars, skipped);
        PrintStream out = System.out;
        out.println(text);
        if (durableReport != null) {
            try {
                // A failure to create or write the report is printed rather than thrown, so the
                // caller still receives the text.
                Files.createDirectories(durableReport.getParent());
                J8.writeString(durableReport, text);
                out.println("[OptiForge] report written to " + durableReport);
            } catch (IOException e) {
                out.println("[OptiForge] could not write report to " + durableReport + ": " + e);
            }
        }
        return text;
    }

    /** Render everything to one string. */
    public static String render(RuntimeInfo info, ForgeMatrix matrix,
                                List<OptifineJar> candidates, List<String> skipped) {
        StringBuilder b = new StringBuilder();
        b.append("OptiForge ").append(VERSION).append(" - diagnosis\n");
        b.append("generated ").append(LocalDateTime.now().format(STAMP)).append('\n');
        b.append(J8.repeat("=", 72)).append("\n\n");

        b.append("[environment]\n");
        b.append(info.describe()).append('\n');
        b.append("Java            : ").append(System.getProperty("java.version"))
                .append(" (").append(System.getProperty("java.vm.name")).append(")\n");
        b.append("OS              : ").append(System.getProperty("os.name"))
                .append(' ').append(System.getProperty("os.version"))
                .append(' ').append(System.getProperty("os.arch")).append('\n');
        b.append("matrix rows     : ").append(matrix.size()).append('\n');
        // Unknown versions do not stop the per-jar sections; they only make every verdict
        // inconclusive.
        if (!info.known()) {
            b.append("NOTE            : the Forge/Minecraft versions are unknown, so every matrix\n")
             .append("                  comparison below is reported as inconclusive.\n");
        }
        b.append('\n');

        b.append("[OptiFine jars in mods] (").append(candidates.size()).append(")\n");
        if (candidates.isEmpty()) {
            b.append("  none. OptiForge needs the user's own OptiFine jar in mods/.\n");
        }
        for (OptifineJar j : candidates) {
            b.append("  ").append(j.fileName()).append('\n');
            b.append("    path        : ").append(j.path).append('\n');
            b.append("    size/sha256 : ").append(j.size).append(" / ").append(j.sha256).append('\n');
            b.append("    buildof.txt : ").append(j.buildDate == null ? "<none>" : j.buildDate)
                    .append("   entries: ").append(j.entryCount).append('\n');
            // The shape is decided by hasInstaller alone; any jar without the installer class is
            // labelled processed.
            b.append("    shape       : ").append(j.hasInstaller
                    ? "installer form (optifine/Installer.class present)"
                    : "PROCESSED form - no optifine/Installer.class, some tool rewrote this jar")
                    .append('\n');
            b.append("    payload     : patch/srg=").append(j.patchSrg)
                    .append("  patch/notch=").append(j.patchNotch)
                    .append("  patch/flat=").append(j.patchFlat)
                    .append("  patch/assets=").append(j.patchAssets).append('\n');
            b.append("    own classes : srg/=").append(j.srgOwnClasses)
                    .append(" (forge ").append(j.srgForgeOwnClasses).append(')')
                    .append("  notch/=").append(j.notchOwnClasses)
                    .append(" (forge ").append(j.notchForgeOwnClasses).append(')')
                    .append("  root net/optifine=").append(j.rootOwnClasses).append(")\n");
            b.append("    flags       : patch.cfg=").append(j.hasPatchCfg)
                    .append(" patch2.cfg=").append(j.hasPatch2Cfg)
                    .append(" mods.toml=").append(j.hasModsToml)
                    .append(" Installer.class=").append(j.hasInstaller).append('\n');
            for (String s : j.services) {
                b.append("    service     : ").append(s).append('\n');
            }
            // The ForgeRefs summary may span several lines, so each line is indented by four
            // spaces to sit under this jar.
            for (String line : ForgeRefs.scan(j).summary().split("\n")) {
                b.append("    ").append(line).append('\n');
            }
            // The row is matched on the jar's file name, not on its hash. A missing row is still
            // passed on to PatchPlan.of as null.
            ForgeMatrix.Row row = matrix.lookup(j.fileName());
            if (row == null) {
                b.append("    matrix      : no row for this file name\n");
            } else {
                b.append("    matrix      : mc ").append(row.mcVersion).append(", ")
                        .append(row.describe()).append('\n');
            }
            PatchPlan plan = PatchPlan.of(info, row, j);
            b.append("    plan        : ").append(plan.verdict()).append('\n');
            // The 18 spaces align the plan's detail lines under the value column of the labels
            // above.
            for (String pl : plan.lines) {
                b.append("                  ").append(pl).append('\n');
            }
            b.append('\n');
        }
        // The skipped section appears only when something was actually skipped.
        if (!skipped.isEmpty()) {
            b.append("[skipped]\n");
            for (String s : skipped) b.append("  ").append(s).append('\n');
            b.append('\n');
        }

        b.append("[what this means]\n");
        b.append("  Forge does not load OptiFine as a mod: every jar in mods/ that declares\n")
         .append("  META-INF/services/cpw.mods.modlauncher.api.ITransformationService is taken as a\n")
         .append("  transformation service and excluded from mod discovery (Forge's\n")
         .append("  ModDirTransformerDiscoverer). OptiFine's mods.toml therefore never takes part in\n")
         .append("  any Forge version check; what a build can or cannot patch is decided by its payload\n")
         .append("  and by its precompiled net/minecraftforge-facing classes, which are pinned to the\n")
         .append("  Forge version OptiFine's downloads page names (the \"Forge\" column).\n");
        return b.toString();
    }

    /** Optional standalone entry point. */
    public static void main(String[] argv) throws Exception {
        // Versions default to empty strings, and RuntimeInfo.offline receives them unchanged when
        // the flags are absent.
        String mc = "", forge = "";
        Path gameDir = null;
        Path report = null;
        List<Path> jars = new ArrayList<Path>();
        // Options that take a value consume the next argument with ++i. A value flag given last
        // with nothing after it throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < argv.length; i++) {
            switch (argv[i]) {
                case "--mc": mc = argv[++i]; break;
                case "--forge": forge = argv[++i]; break;
                case "--gamedir": gameDir = Paths.get(argv[++i]); break;
                case "--out": report = Paths.get(argv[++i]); break;
                case "--jar": jars.add(Paths.get(argv[++i])); break;
                case "--help":
                case "-h":
                    // Help prints the usage line and returns before any jar is read or any report
                    // is written.
                    System.out.println("usage: Diagnose --jar < file>... [--forge <version>] [--mc <version>] "
                            + "[--gamedir <dir>] [--out < file>]");
                    return;
                default:
                    throw new IllegalArgumentException("unknown argument: " + argv[i]);
            }
        }
        // The game's mods folder is scanned only when no --jar was given, so explicit jars take
        // precedence. For example, --gamedir g --jar a.jar inspects only a.jar.
        if (jars.isEmpty() && gameDir != null
                && Files.isDirectory(gameDir.resolve("mods"))) {
            try (DirectoryStream<Path> s =
                         Files.newDirectoryStream(gameDir.resolve("mods"), "*.jar")) {
                s.forEach(jars::add);
            }
        }
        // With neither jars nor a readable mods folder, main fails fast instead of rendering an
        // empty report.
        if (jars.isEmpty()) {
            throw new IllegalArgumentException("nothing to inspect: "
                    + "pass --jar < file> or --gamedir <dir>");
        }
        RuntimeInfo info = RuntimeInfo.offline(mc, forge, gameDir);
        ForgeMatrix matrix = ForgeMatrix.loadBundled();
        List<OptifineJar> parsed = new ArrayList<OptifineJar>();
        List<String> skipped = new ArrayList<String>();
        // Unlike run, a jar that parses but is not OptiFine is listed under skipped with a reason.
        for (Path j : jars) {
            try {
                OptifineJar oj = OptifineJar.read(j);
                if (oj.looksLikeOptifine()) parsed.add(oj);
                else skipped.add(j.getFileName() + " (not an OptiFine build)");
            } catch (IOException e) {
                // Here the full path and the exception's toString are kept, which is more detail
                // than run records.
                skipped.add(j + " (" + e + ")");
            }
        }
        String text = render(info, matrix, parsed, skipped);
        System.out.println(text);
        if (report != null) {
            Path reportDir = report.getParent();
            // getParent is null for a bare file name such as report.txt, and in that case no
            // directory is created. Unlike in run, a write failure here propagates out of main.
            if (reportDir != null) Files.createDirectories(reportDir);
            J8.writeString(report, text);
            System.out.println("[OptiForge] report written to " + report);
        }
    }
}
