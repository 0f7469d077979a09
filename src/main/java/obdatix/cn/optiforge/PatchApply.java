/*
 * Command-line tool with three modes that share one OptifinePatcher opened on the payload jar.
 * --namespace samples the base jar and reports the member-name style it finds; --all applies every
 * payload entry to the base jar and tallies MD5 matches, mismatches and failures; --class applies
 * one entry, compares its MD5, can remap it from SRG to official names with SrgRemap, and can
 * write it out. The patcher is opened once and closed by try-with-resources, whichever mode
 * returns.
 */
package obdatix.cn.optiforge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

/** Command-line tool: applies payload patches to a base jar and checks the results. */
public final class PatchApply {

    public static void main(String[] args) throws Exception {
        Path optifine = null, base = null, out = null, srgToOfficial = null;
        String logical = null;
        boolean all = false, namespace = false;
        int sample = 40;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--optifine": optifine = Paths.get(args[++i]); break;
                case "--base":     base = Paths.get(args[++i]); break;
                case "--class":    logical = args[++i]; break;
                case "--out":      out = Paths.get(args[++i]); break;
                case "--map":      srgToOfficial = Paths.get(args[++i]); break;
                case "--all":      all = true; break;
                case "--namespace": namespace = true; break;
                // A non-numeric --sample value makes parseInt throw NumberFormatException.
                case "--sample":   sample = Integer.parseInt(args[++i]); break;
                case "--help":
                case "-h":
                    System.out.println("usage: PatchApply --optifine <jar> --base <jar>"
                            + " (--class <logical> [--out < file>] [--map <srg-to-official.tsv>]"
                            + " | --all | --namespace [--sample n])");
                    return;
                default:
                    throw new IllegalArgumentException("unknown argument: " + args[i]);
            }
        }
        // If several mode flags are given, --namespace wins over --all and --all wins over
        // --class, because of the order of the checks below.
        if (optifine == null || base == null || (!all && !namespace && logical == null)) {
            throw new IllegalArgumentException("--optifine, --base and one of --class/--all/--namespace are required");
        }
        try (OptifinePatcher patcher = new OptifinePatcher(optifine)) {
            System.out.println("optifine : " + optifine.getFileName());
            System.out.println("base     : " + base.getFileName());
            Map<String, ?> payload = patcher.payload();
            System.out.println("payload  : " + payload.size() + " patch/srg entries");

            if (namespace) {
                OptifinePatcher.Namespace ns = patcher.namespace(base, sample);
                System.out.println("sample   : " + ns.describe());
                for (String failed : ns.failures) System.out.println("  failed: " + failed);
                // Checked in order, SRG first, then MCP, otherwise official, so a sample that
                // shows both SRG and MCP styles is reported as SRG.
                String verdict = ns.srg()      ? "SRG member names - needs an SRG->official remap on an official-name runtime"
                               : ns.mcp()      ? "MCP/SRG func_/field_ names - matches the 1.14-1.16 Forge runtime, no remap"
                               :                 "official member names - usable as-is on an official-name runtime";
                System.out.println("RESULT   : " + verdict);
                return;
            }

            if (all) {
                int ok = 0, mismatch = 0, failed = 0;
                for (String key : payload.keySet()) {
                    // Exceptions are caught per entry, so one bad entry is counted as failed and
                    // the loop goes on to the rest.
                    try {
                        byte[] result = patcher.apply(key, base);
                        String expected = patcher.expectedMd5(key);
                        String got = md5(result);
                        if (expected.equals(got)) ok++;
                        else if (mismatch++ < 15) {
                            System.out.println("  MD5 MISMATCH " + key + " expected " + expected + " got " + got);
                        }
                    } catch (Exception e) {
                        if (failed++ < 15) {
                            // Some exceptions carry no message, and toString still gives at least
                            // the exception's class name.
                            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                            System.out.println("  FAILED       " + key + " : " + msg);
                        }
                    }
                }
                System.out.println("RESULT   : " + ok + " match, " + mismatch
                                   + " md5-mismatch, " + failed + " failed, of " + payload.size());
                if (ok + mismatch + failed != payload.size()) {
                    // Every entry lands in exactly one bucket, so this should not happen.
                    System.out.println("RESULT   : INCONSISTENT COUNT - treat as a bug in this tool");
                }
                return;
            }

            // In --class mode exceptions are not caught here, so they propagate out of main.
            byte[] patched = patcher.apply(logical, base);
            String expected = patcher.expectedMd5(logical);
            String got = md5(patched);
            System.out.println("class    : " + logical);
            System.out.println("md5      : expected " + expected + " / actual " + got
                               + (expected.equals(got) ? "  (MATCH)" : "  (MISMATCH)"));

            // The MD5 above is taken before remapping, so it checks the raw patch output and not
            // the renamed bytes.
            if (srgToOfficial != null) {
                SrgRemap remap = SrgRemap.load(srgToOfficial);
                SrgRemap.Result result = remap.remap(patched);
                System.out.println("remap    : table " + remap.size() + " rows, renamed "
                                   + result.renamed + ", unmapped srg tokens " + result.unmapped);
                // Replacing patched makes the size line and the written file reflect the remapped
                // bytes.
                patched = result.bytes;
            }
            System.out.println("size     : " + patched.length + " bytes");

            if (out != null) {
                // toAbsolutePath gives a bare file name such as out.class a parent directory; on
                // the relative path, getParent would return null.
                Files.createDirectories(out.toAbsolutePath().getParent());
                Files.write(out, patched);
                System.out.println("written  : " + out);
            }
        }
    }

    /**
     * Returns the digest as lowercase hex with two digits per byte, 32 characters in all; %02x
     * formats a negative byte such as -1 as ff, and Locale.ROOT keeps the digits ASCII.
     */
    static String md5(byte[] bytes) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        StringBuilder sb = new StringBuilder();
        for (byte value : md.digest(bytes)) sb.append(String.format(Locale.ROOT, "%02x", value));
        return sb.toString();
    }
}
