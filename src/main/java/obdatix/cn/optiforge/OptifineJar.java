/*
 * Builds an immutable summary of an OptiFine jar from a single pass over its zip entries, without
 * loading any class from it. read() sorts each file entry by its path into counters, flags and
 * lists, reads buildof.txt and the META-INF/services files as text, and then takes the file size
 * and a SHA-256 hash once the zip is closed. looksLikeOptifine() combines those stored results
 * into a yes-or-no test on the jar's layout.
 */
package obdatix.cn.optiforge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An OptiFine jar, inspected once and then treated as data from then on.
 *
 * <p>Build date, entry counts and the contents of its {@code patch/} trees,
 * read straight from the zip without loading any of its classes.
 */
public final class OptifineJar {

    /**
     * Matched only at the zip root; its text is decoded as US-ASCII and trimmed to become
     * buildDate.
     */
    public static final String MARKER_BUILDOF = "buildof.txt";

    /** Found by name, never executed: no static initialiser is ever run. */
    public static final String MARKER_INSTALLER = "optifine/Installer.class";

    /**
     * An entry with this prefix and SUFFIX_XDELTA counts towards patchSrg, and the text between
     * the two is the target class name.
     */
    public static final String PREFIX_PATCH_SRG = "patch/srg/";

    public static final String PREFIX_PATCH_NOTCH = "patch/notch/";

    public static final String PREFIX_PATCH_ASSETS = "patch/assets/";

    /**
     * Holds for srg, notch and flat class patches; asset patches need only the shorter ".xdelta"
     * ending.
     */
    public static final String SUFFIX_XDELTA = ".class.xdelta";

    /** Upper bound on the number of entries kept in {@link #forgePatchTargets}. */
    private static final int MAX_FORGE_TARGETS = 400;

    /**
     * The file that was scanned; its size is taken with Files.size after the zip has been closed.
     */
    public final Path path;
    public final long size;

    /**
     * Uppercase hex digest, or the text "unavailable(ExceptionName)" when hashing failed, so it is
     * not always hex.
     */
    public final String sha256;
    /** Trimmed contents of {@code buildof.txt}, or null if absent. */
    public final String buildDate;
    /**
     * Counts file entries only; directory entries are skipped before counting.
     */
    public final int entryCount;

    /** Entries under {@code patch/srg/}. */
    public final int patchSrg;
    /** Entries under {@code patch/notch/}. */
    public final int patchNotch;
    /** Flat {@code patch/X.class.xdelta} entries. */
    public final int patchFlat;
    /**
     * Entries under patch/assets/ ending in ".xdelta"; the name need not end in ".class".
     */
    public final int patchAssets;

    /** Class names ({@code net/minecraftforge/...}) among the srg patches. */
    public final List<String> forgePatchTargets;

    /** OptiFine's own classes, by the namespace they are written in. */
    public final int srgOwnClasses;
    /**
     * The two Forge counts are subsets of the srg/ and notch/ totals, so an entry under
     * srg/net/minecraftforge/ counts in both srgOwnClasses and srgForgeOwnClasses.
     */
    public final int notchOwnClasses;
    public final int srgForgeOwnClasses;
    public final int notchForgeOwnClasses;
    /** Classes under {@code net/optifine/}. */
    public final int rootOwnClasses;

    /** {@code service-file = providers} from META-INF/services. */
    public final List<String> services;

    /**
     * Each flag is set by an exact, root-level match on the entry name.
     */
    public final boolean hasPatchCfg;
    public final boolean hasPatch2Cfg;
    public final boolean hasModsToml;

    /** Whether {@code optifine/Installer.class} is present. */
    public final boolean hasInstaller;

    /**
     * Reached only through read(); the two lists are exposed as unmodifiable views over the lists
     * read() built.
     */
    private OptifineJar(Path path,
                        long size,
                        String sha256,
                        String buildDate,
                        int entryCount,
                        int patchSrg,
                        int patchNotch,
                        int patchFlat,
                        int patchAssets,
                        List<String> forgePatchTargets,
                        int srgOwnClasses,
                        int notchOwnClasses,
                        int srgForgeOwnClasses,
                        int notchForgeOwnClasses,
                        int rootOwnClasses,
                        List<String> services,
                        boolean hasPatchCfg,
                        boolean hasPatch2Cfg,
                        boolean hasModsToml,
                        boolean hasInstaller) {
        this.path = path;
        this.size = size;
        this.sha256 = sha256;
        this.buildDate = buildDate;
        this.entryCount = entryCount;
        this.patchSrg = patchSrg;
        this.patchNotch = patchNotch;
        this.patchFlat = patchFlat;
        this.patchAssets = patchAssets;
        this.forgePatchTargets = Collections.unmodifiableList(forgePatchTargets);
        this.srgOwnClasses = srgOwnClasses;
        this.notchOwnClasses = notchOwnClasses;
        this.srgForgeOwnClasses = srgForgeOwnClasses;
        this.notchForgeOwnClasses = notchForgeOwnClasses;
        this.rootOwnClasses = rootOwnClasses;
        this.services = Collections.unmodifiableList(services);
        this.hasPatchCfg = hasPatchCfg;
        this.hasPatch2Cfg = hasPatch2Cfg;
        this.hasModsToml = hasModsToml;
        this.hasInstaller = hasInstaller;
    }

    public String fileName() {
        return path.getFileName().toString();
    }

    /** Read the markers off the jar; raises only if the file is unreadable. */
    public static OptifineJar read(Path path) throws IOException {
        // Accumulators for the one pass over the entries; they stay at zero, false or null when
        // the matching entries are absent.
        String buildOf = null;
        int entries = 0;
        int srg = 0;
        int notch = 0;
        int flat = 0;
        int assets = 0;
        int srgOwn = 0;
        int notchOwn = 0;
        int srgForge = 0;
        int notchForge = 0;
        int rootOwn = 0;
        List<String> forgeTargets = new ArrayList<String>();
        List<String> serviceEntries = new ArrayList<String>();
        boolean patchCfg = false;
        boolean patch2Cfg = false;
        boolean modsToml = false;
        boolean installer = false;

        // Closing the zip here comes before the size and hash are taken in the return statement
        // below.
        try (ZipFile zip = new ZipFile(path.toFile())) {
            Enumeration<? extends ZipEntry> all = zip.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                entries = entries + 1;
                String name = entry.getName();

                // After buildof.txt is read the loop moves to the next entry, so that entry is
                // never tested against the patterns below.
                if (name.equals(MARKER_BUILDOF)) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        buildOf = new String(J8.readAll(in), StandardCharsets.US_ASCII).trim();
                    }
                    continue;
                }

                // These names and the pattern chain further down never match the same entry, so
                // each service or config entry is counted in one place only.
                if (name.equals("patch.cfg")) {
                    patchCfg = true;
                } else if (name.equals("patch2.cfg")) {
                    patch2Cfg = true;
                } else if (name.equals("META-INF/mods.toml")) {
                    modsToml = true;
                } else if (name.equals(MARKER_INSTALLER)) {
                    installer = true;
                } else if (name.startsWith("META-INF/services/")) {
                    // For example, "a\r\nb\n" is trimmed to "a\r\nb", loses the carriage return
                    // and becomes "a,b". A stream error records "<unreadable>" for that file and
                    // does not stop read().
                    try (InputStream in = zip.getInputStream(entry)) {
                        String text = new String(J8.readAll(in), StandardCharsets.UTF_8)
                                .trim().replace("\r", "").replace("\n", ",");
                        serviceEntries.add(name.substring("META-INF/services/".length())
                                + " = " + text);
                    } catch (IOException unreadable) {
                        serviceEntries.add(name.substring("META-INF/services/".length())
                                + " = <unreadable>");
                    }
                }

                // The else-if order keeps every class or asset entry in one category at most, and
                // the srg/ and notch/ trees are checked before the flat test.
                if (name.startsWith(PREFIX_PATCH_SRG) && name.endsWith(SUFFIX_XDELTA)) {
                    srg = srg + 1;
                    // For example, patch/srg/net/minecraftforge/Foo.class.xdelta yields
                    // net/minecraftforge/Foo.
                    String target = name.substring(
                            PREFIX_PATCH_SRG.length(),
                            name.length() - SUFFIX_XDELTA.length());
                    // Once 400 names are kept, further Forge targets are dropped, but srg still
                    // counts every srg patch.
                    if (target.startsWith("net/minecraftforge/")
                            && forgeTargets.size() < MAX_FORGE_TARGETS) {
                        forgeTargets.add(target);
                    }
                } else if (name.startsWith(PREFIX_PATCH_NOTCH) && name.endsWith(SUFFIX_XDELTA)) {
                    notch = notch + 1;
                } else if (name.startsWith("patch/") && name.endsWith(SUFFIX_XDELTA)
                        && name.indexOf('/', "patch/".length()) < 0) {
                    flat = flat + 1;
                } else if (name.startsWith(PREFIX_PATCH_ASSETS) && name.endsWith(".xdelta")) {
                    assets = assets + 1;
                } else if (name.startsWith("srg/") && name.endsWith(".class")) {
                    srgOwn = srgOwn + 1;
                    // Counted in addition to srgOwn, not instead of it.
                    if (name.startsWith("srg/net/minecraftforge/")) {
                        srgForge = srgForge + 1;
                    }
                } else if (name.startsWith("net/optifine/") && name.endsWith(".class")) {
                    rootOwn = rootOwn + 1;
                } else if (name.startsWith("notch/") && name.endsWith(".class")) {
                    notchOwn = notchOwn + 1;
                    if (name.startsWith("notch/net/minecraftforge/")) {
                        notchForge = notchForge + 1;
                    }
                }
            }
        }

        // Both Files.size and sha256 open the file again on their own; a failure inside sha256
        // becomes text, while a failing Files.size still throws.
        return new OptifineJar(path,
                Files.size(path),
                sha256(path),
                buildOf,
                entries,
                srg,
                notch,
                flat,
                assets,
                forgeTargets,
                srgOwn,
                notchOwn,
                srgForge,
                notchForge,
                rootOwn,
                serviceEntries,
                patchCfg,
                patch2Cfg,
                modsToml,
                installer);
    }

    /** A heuristic on the jar's shape, not a definition of OptiFine. */
    public boolean looksLikeOptifine() {
        // All three parts must hold. For example, patch.cfg plus 5 net/optifine classes and 3 flat
        // patches gives true, while patch.cfg with only asset patches gives false, because assets
        // are not part of the sum.
        return hasPatchCfg
                && (hasInstaller || srgOwnClasses > 0 || rootOwnClasses > 0)
                && (patchSrg + patchNotch + patchFlat) > 0;
    }

    private static String sha256(Path path) {
        try {
            // Reads the file in 64 KiB blocks, so memory use does not grow with the jar's size;
            // the loop ends when read returns -1 at end of stream.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(path)) {
                byte[] block = new byte[1 << 16];
                int read;
                while ((read = in.read(block)) > 0) {
                    digest.update(block, 0, read);
                }
            }
            StringBuilder out = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two uppercase hex digits per byte, giving 64 characters for the 32-byte SHA-256
                // digest.
                out.append(String.format("%02X", b));
            }
            return out.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            // Failures become a descriptive string instead of an exception, so read() still
            // returns an object when hashing fails.
            return "unavailable(" + e.getClass().getSimpleName() + ")";
        }
    }
}
