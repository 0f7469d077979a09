/*
 * Offline check that builds a pack from a payload jar and a vanilla base jar, then reports on it.
 * main parses flags, makes an offline RuntimeInfo, copies its Forge version into OptifinePack's
 * static field, times OptifinePack.prepare, and prints the notes, summary and timing. It then
 * checks the patched CrashReport and Minecraft classes for expected and unwanted member names, and
 * scans a sample of the pack's own classes for SRG tokens, exiting with status 1 if any are found.
 */
package obdatix.cn.optiforge;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

/** Runs {@link OptifinePack#prepare} offline and prints what it found. */
public final class PackBuild {

    /**
     * Matches modern SRG tokens such as m_127521_; the letter just before the first underscore
     * must be f or m, so func_12_ and field_12_ do not match.
     */
    private static final Pattern SRG = Pattern.compile("[fm]_\\d+_");
    /**
     * Matches the older prefixed tokens, such as func_123_ or field_45_, which the SRG pattern
     * above does not catch.
     */
    private static final Pattern MCP = Pattern.compile("(?:func|field)_\\d+_");

    public static void main(String[] args) throws Exception {
        Path optifine = null, base = null, srg = null, gameDir = null;
        String mc = "1.21", forge = "51.0.33";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--optifine":
                    // Each value flag consumes the next argument through ++i, so a flag given last
                    // with no value throws ArrayIndexOutOfBoundsException.
                    optifine = Paths.get(args[++i]);
                    break;
                case "--base":
                    base = Paths.get(args[++i]);
                    break;
                case "--mapping":
                    srg = Paths.get(args[++i]);
                    break;
                case "--gamedir":
                    gameDir = Paths.get(args[++i]);
                    break;
                case "--mc":
                    mc = args[++i];
                    break;
                case "--forge":
                    forge = args[++i];
                    break;
                case "--help":
                case "-h":
                    System.out.println("usage: PackBuild --optifine <jar> --base <vanilla jar>"
                            + " [--mapping <tsv>] [--gamedir <dir>] [--mc <v>] [--forge <v>]");
                    return;
                default:
                    throw new IllegalArgumentException("unknown argument: " + args[i]);
            }
        }
        if (optifine == null || base == null) {
            throw new IllegalArgumentException("--optifine and --base are required");
        }
        if (gameDir != null) Files.createDirectories(gameDir);

        StringBuilder notes = new StringBuilder();
        RuntimeInfo runtime = RuntimeInfo.offline(mc, forge, gameDir);
        // Set on the shared static field before prepare runs, so it holds this run's Forge version
        // for the whole call.
        OptifinePack.forgeVersion = runtime.forgeVersion;
        long t0 = System.nanoTime();
        // The fifth argument is true only when --mapping was given; notes gathers text that is
        // printed after prepare returns.
        OptifinePack pack = OptifinePack.prepare(gameDir, optifine, base, srg,
                                                 srg != null, runtime.mcVersion, notes);
        long ms = (System.nanoTime() - t0) / 1_000_000L;

        System.out.println("=== notes ===");
        System.out.print(notes);
        System.out.println("=== summary ===");
        System.out.println(pack.summary());
        System.out.println("prepared in " + ms + " ms");

        boolean mcpSrg = isLegacyNamespace(mc);
        System.out.println("=== checks ===");
        if (mcpSrg) {
            // MCP/SRG-named runtime: no remap, so the patched class should keep its func_ names.
            checkPatched(pack, "net.minecraft.CrashReport", "func_", "m_");
        } else {
            // On an official-name runtime the check expects the official name forThrowable to be
            // present and the SRG name m_127521_ to be absent.
            checkPatched(pack, "net.minecraft.CrashReport", "forThrowable", "m_127521_");
        }
        checkPatched(pack, "net.minecraft.client.Minecraft", null, null);

        int sampled = 0, withSrg = 0, withMcp = 0;
        for (String logical : pack.ownClasses.keySet()) {
            if (sampled >= 40) break;
            sampled++;
            byte[] original = Files.readAllBytes(pack.ownClasses.get(logical));
            // Class bytes are decoded as UTF-8 only for text search; ASCII member names in the
            // constant pool come through intact, so the patterns can find them.
            String text = new String(original, StandardCharsets.UTF_8);
            if (SRG.matcher(text).find()) withSrg++;
            if (MCP.matcher(text).find()) withMcp++;
        }
        System.out.println("own classes sampled " + sampled
                           + ", modern SRG tokens: " + withSrg
                           + ", MCP/SRG func_/field_ tokens: " + withMcp);
        // Only SRG tokens fail the run; func_/field_ tokens are counted and shown but tolerated,
        // since the legacy runtime expects them.
        boolean ok = withSrg == 0;
        System.out.println("RESULT   : " + (ok
                ? "OK (" + (mcpSrg ? "MCP/SRG namespace, no remap expected"
                                   : "official payload, remap applied") + ")"
                : "FAIL - own classes still SRG-named"));
        if (!ok) System.exit(1);
    }

    /** True for Minecraft 1.13 to 1.16, whose runtime uses MCP/SRG names. */
    private static boolean isLegacyNamespace(String mc) {
        if (mc == null) return false;
        String v = mc.trim();
        return v.startsWith("1.13") || v.startsWith("1.14") || v.startsWith("1.15") || v.startsWith("1.16");
    }

    /**
     * Upper-case MISSING or PRESENT marks the unwanted outcome; a null marker prints as n/a, and a
     * class the pack lacks is reported as not in pack.
     */
    private static void checkPatched(OptifinePack pack, String logical, String present, String absent) {
        byte[] patched = pack.patched(logical);
        if (patched == null) {
            System.out.println(logical + " : not in pack");
            return;
        }
        String text = new String(patched, StandardCharsets.UTF_8);
        String p = present == null ? "n/a" : (text.contains(present) ? "present" : "MISSING");
        String a = absent == null ? "n/a" : (text.contains(absent) ? "PRESENT" : "absent");
        System.out.println(logical + " : " + patched.length + " bytes"
                           + ", " + present + "=" + p + ", " + absent + "=" + a);
    }
}
