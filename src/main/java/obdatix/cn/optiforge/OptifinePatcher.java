package obdatix.cn.optiforge;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Drives OptiFine's built-in {@code optifine.Patcher} through reflection.
 *
 * <p>The jar is loaded in its own class loader and its patch payload is applied
 * against the game's own bytes, one class or asset at a time.
 */
public final class OptifinePatcher implements AutoCloseable {

    /** Which symbol set a jar's own {@code patch/} tree is written against. */
    public enum Mode { SRG, NOTCH }

    /**
     * Owns the loader for the jar; close() releases it, and every Method below belongs to classes
     * it loaded.
     */
    private final URLClassLoader loader;
    private final Class<?> patcherClass;
    private final Class<?> providerClass;
    private final Method getConfigurationMap;
    private final Method getConfigurationPatterns;
    private final Method applyPatch;
    private final Path optifineJar;
    private final Mode mode;

    public OptifinePatcher(Path optifineJar) throws IOException {
        this.optifineJar = optifineJar;
        this.loader = new URLClassLoader(new URL[] { optifineJar.toUri().toURL() },
                J8.platformOrBootstrap());
        try {
            patcherClass = loader.loadClass("optifine.Patcher");
            providerClass = loader.loadClass("optifine.IResourceProvider");
            // getMethod finds only public methods. A jar whose Patcher lacks these exact
            // signatures fails here with an IOException.
            getConfigurationMap = patcherClass.getMethod("getConfigurationMap", ZipFile.class);
            getConfigurationPatterns = patcherClass.getMethod("getConfigurationPatterns", Map.class);
            applyPatch = patcherClass.getMethod("applyPatch",
                    String.class, byte[].class, Pattern[].class, Map.class, providerClass);
            // Mode is fixed once, at construction, and every path helper below depends on it.
            mode = detectMode(optifineJar);
        } catch (ReflectiveOperationException e) {
            loader.close();
            throw new IOException("OptiFine's patcher API is not where it should be in "
                    + optifineJar, e);
        } catch (IOException e) {
            loader.close();
            throw e;
        }
    }

    /** Any {@code patch/srg/} class patch means SRG; otherwise flat
     *  {@code patch/X.class.xdelta} entries mean NOTCH; default SRG. */
    private static Mode detectMode(Path optifineJar) throws IOException {
        boolean plainPatch = false;
        try (ZipFile zip = new ZipFile(optifineJar.toFile())) {
            Enumeration<? extends ZipEntry> it = zip.entries();
            while (it.hasMoreElements()) {
                String name = it.nextElement().getName();
                // Returns on the first srg class patch, so SRG wins even if flat patches appeared
                // earlier in the enumeration.
                if (name.startsWith("patch/srg/") && name.endsWith(".class.xdelta")) {
                    return Mode.SRG;
                }
                // Flat means directly under patch/: patch/a.class.xdelta is flat,
                // patch/notch/a.class.xdelta is not.
                if (name.startsWith("patch/") && name.endsWith(".class.xdelta")
                        && name.indexOf('/', "patch/".length()) < 0) {
                    plainPatch = true;
                }
            }
        }
        // A jar with neither kind of class patch also reports SRG.
        return plainPatch ? Mode.NOTCH : Mode.SRG;
    }

    public Mode mode() {
        return mode;
    }

    /**
     * For className a/B, SRG gives patch/srg/a/B.class.xdelta and NOTCH gives
     * patch/a/B.class.xdelta.
     */
    private String payloadPath(String className) {
        return mode == Mode.SRG ? "patch/srg/" + className + ".class.xdelta"
                : "patch/" + className + ".class.xdelta";
    }

    private String md5Path(String className) {
        return mode == Mode.SRG ? "patch/srg/" + className + ".class.md5"
                : "patch/" + className + ".class.md5";
    }

    /**
     * The name handed to the patcher: srg/a/B.class in SRG mode, a/B.class in NOTCH mode.
     */
    private String targetName(String className) {
        return mode == Mode.SRG ? "srg/" + className + ".class" : className + ".class";
    }

    /** OptiFine's own configuration map, as its patcher reads it from the jar. */
    public Map<String, String> configurationMap() throws IOException {
        try (ZipFile zip = new ZipFile(optifineJar.toFile())) {
            @SuppressWarnings("unchecked")
            Map<String, String> config = (Map<String, String>)
                    getConfigurationMap.invoke(null, zip);
            return config;
        } catch (ReflectiveOperationException e) {
            throw unwrap("getConfigurationMap", e);
        }
    }

    public Pattern[] patterns(Map<String, String> config) throws IOException {
        try {
            return (Pattern[]) getConfigurationPatterns.invoke(null, config);
        } catch (ReflectiveOperationException e) {
            throw unwrap("getConfigurationPatterns", e);
        }
    }

    /** The patched bytes for one class, or the exception OptiFine threw. */
    public byte[] apply(String className, Path gameJar) throws IOException {
        // Each call reads the configuration, reopens both jars and builds a fresh provider. For
        // many classes, newResourceProvider with applyWith reuses all of these.
        Map<String, String> config = configurationMap();
        Pattern[] patterns = patterns(config);
        byte[] xdelta = readEntry(optifineJar, payloadPath(className));
        try (ZipFile game = new ZipFile(gameJar.toFile())) {
            Object provider;
            try {
                // The provider wraps game and is usable only inside this try, before the game jar
                // is closed.
                provider = loader.loadClass("optifine.ZipResourceProvider")
                        .getConstructor(ZipFile.class).newInstance(game);
            } catch (ReflectiveOperationException e) {
                throw unwrap("ZipResourceProvider", e);
            }
            try {
                return (byte[]) applyPatch.invoke(null,
                        targetName(className), xdelta, patterns, config, provider);
            } catch (InvocationTargetException e) {
                // An InvocationTargetException with no cause is reported as itself.
                Throwable cause = e.getCause() == null ? e : e.getCause();
                throw new IOException("patcher refused " + className + " against "
                        + gameJar.getFileName() + ": "
                        + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
            } catch (ReflectiveOperationException e) {
                throw unwrap("applyPatch", e);
            }
        }
    }

    /** The md5 the patch payload commits to for this class, as lowercase hex. */
    public String expectedMd5(String className) throws IOException {
        byte[] md5 = readEntry(optifineJar, md5Path(className));
        // Trimmed and lowercased so it compares equal to the output of sha(..., "MD5").
        return new String(md5, StandardCharsets.US_ASCII).trim().toLowerCase(Locale.ROOT);
    }

    /** A provider over a ZipFile the caller keeps open and closes itself. */
    public Object newResourceProvider(ZipFile zip) throws IOException {
        // The caller owns zip; the provider is usable only while zip stays open.
        try {
            return loader.loadClass("optifine.ZipResourceProvider")
                    .getConstructor(ZipFile.class).newInstance(zip);
        } catch (ReflectiveOperationException e) {
            throw unwrap("ZipResourceProvider", e);
        }
    }

    /**
     * Like apply, but it reuses the caller's provider, patterns and config and reads only the
     * xdelta per call. Failures here carry no class or jar name.
     */
    public byte[] applyWith(Object provider, Pattern[] patterns, Map<String, String> config,
                            String className) throws IOException {
        byte[] xdelta = readEntry(optifineJar, payloadPath(className));
        try {
            return (byte[]) applyPatch.invoke(null,
                    targetName(className), xdelta, patterns, config, provider);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new IOException(cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
        } catch (ReflectiveOperationException e) {
            throw unwrap("applyPatch", e);
        }
    }

    /** Asset names ({@code assets/...}) that have a {@code patch/assets/...xdelta} entry. */
    public List<String> assetTargets() throws IOException {
        List<String> targets = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(optifineJar.toFile())) {
            Enumeration<? extends ZipEntry> it = zip.entries();
            while (it.hasMoreElements()) {
                String name = it.nextElement().getName();
                if (name.startsWith("patch/assets/") && name.endsWith(".xdelta")) {
                    // Keeps the assets/ part: patch/assets/x/y.png.xdelta gives assets/x/y.png,
                    // which is both the patch lookup name and the target name in applyAssetWith.
                    targets.add(name.substring("patch/".length(),
                            name.length() - ".xdelta".length()));
                }
            }
        }
        return targets;
    }

    public byte[] applyAssetWith(Object provider, Pattern[] patterns, Map<String, String> config,
                                 String assetName) throws IOException {
        byte[] xdelta = readEntry(optifineJar, "patch/" + assetName + ".xdelta");
        try {
            // Asset names go to the patcher unchanged, with no srg/ prefix in either mode.
            return (byte[]) applyPatch.invoke(null, assetName, xdelta, patterns, config, provider);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new IOException(cause.getClass().getSimpleName() + ": "
                    + cause.getMessage(), cause);
        } catch (ReflectiveOperationException e) {
            throw unwrap("applyPatch", e);
        }
    }

    /** {@code class-name -> xdelta byte length} for the jar's class patch tree. */
    public Map<String, Integer> payload() throws IOException {
        // Insertion order, so keys follow the order of entries in the jar.
        Map<String, Integer> out = new LinkedHashMap<String, Integer>();
        // In NOTCH mode the tree is all of patch/, so names with a further slash (the srg, notch
        // and assets subtrees) are skipped below.
        String tree = mode == Mode.SRG ? "patch/srg/" : "patch/";
        try (ZipFile zip = new ZipFile(optifineJar.toFile())) {
            Enumeration<? extends ZipEntry> it = zip.entries();
            while (it.hasMoreElements()) {
                ZipEntry entry = it.nextElement();
                String name = entry.getName();
                if (!name.startsWith(tree) || !name.endsWith(".class.xdelta")) {
                    continue;
                }
                if (mode == Mode.NOTCH && name.indexOf('/', tree.length()) >= 0) {
                    continue;
                }
                // Keys are class names without prefix or suffix. The value is ZipEntry.getSize(),
                // which is -1 when the size is not recorded.
                out.put(name.substring(tree.length(),
                        name.length() - ".class.xdelta".length()), (int) entry.getSize());
            }
        }
        return out;
    }

    /** What a sample of the patch tree did to one game jar. */
    public static final class Namespace {
        public int sampled;
        public int applied;
        public int md5Mismatch;
        public int failed;
        /** Member tokens the applied output refers to, summed over the sample:
         *  {@code [fm]_<n>_} for SRG, {@code func_}/{@code field_} for MCP. */
        public int srgMemberTokens;
        public int mcpMemberTokens;
        public int officialMemberTokens;
        public final List<String> failures = new ArrayList<String>();

        public boolean srg() { return srgMemberTokens > 0; }
        public boolean mcp() { return mcpMemberTokens > 0; }

        public String describe() {
            return sampled + " sampled, " + applied + " applied, "
                    + md5Mismatch + " md5-mismatch, " + failed + " failed; "
                    + "srg tokens " + srgMemberTokens + ", mcp tokens " + mcpMemberTokens
                    + ", official tokens " + officialMemberTokens
                    + (srg() ? " -> SRG namespace"
                            : mcp() ? " -> MCP/SRG func_/field_ namespace"
                            : " -> official namespace");
        }
    }

    /**
     * Apply up to {@code sample} class patches against {@code gameJar}, always
     * under an {@code srg/} target name, and count which namespace the outputs
     * whose md5 matches refer to.
     */
    public Namespace namespace(Path gameJar, int sample) throws IOException {
        Namespace result = new Namespace();
        // The sample is the first entries of payload(), in jar order.
        Map<String, Integer> payload = payload();
        try (ZipFile game = new ZipFile(gameJar.toFile())) {
            Object provider;
            try {
                provider = loader.loadClass("optifine.ZipResourceProvider")
                        .getConstructor(ZipFile.class).newInstance(game);
            } catch (ReflectiveOperationException e) {
                throw unwrap("ZipResourceProvider", e);
            }
            Map<String, String> config = configurationMap();
            Pattern[] patterns = patterns(config);
            int tried = 0;
            for (String className : payload.keySet()) {
                // At most sample entries are processed; a sample of zero or less processes none.
                if (tried++ >= sample) break;
                result.sampled++;

                byte[] xdelta = readEntry(optifineJar, payloadPath(className));
                byte[] patched;
                try {
                    // Always an srg/ target name, even in NOTCH mode, unlike targetName.
                    patched = (byte[]) applyPatch.invoke(null,
                            "srg/" + className + ".class", xdelta, patterns, config, provider);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    result.failed++;
                    // Only the first 10 failure messages are kept, but failed counts every
                    // failure.
                    if (result.failures.size() < 10) {
                        result.failures.add(className + " : " + cause.getMessage());
                    }
                    continue;
                } catch (ReflectiveOperationException e) {
                    throw unwrap("applyPatch", e);
                }

                // Tokens are counted only for outputs whose md5 matches the payload's. A class
                // with no .md5 entry makes expectedMd5 throw, which ends the whole sample.
                if (!expectedMd5(className).equals(sha(patched, "MD5"))) {
                    result.md5Mismatch++;
                } else {
                    result.applied++;
                    int[] toks = memberTokens(patched);
                    result.srgMemberTokens += toks[0];
                    result.mcpMemberTokens += toks[1];
                    result.officialMemberTokens += toks[2];
                }
            }
        }
        return result;
    }

    /** Raw constant-pool scan of {@code bytes}: returns
     *  {@code [srg_tokens, mcp_tokens, official_tokens]} over Utf8 entries.
     *  {@code [fm]_<id>_} is the SRG member rename; {@code (?:func|field)_<id>_<suffix>}
     *  is MCP's. Bytes that do not parse as a class give zeros rather than
     *  an exception. */
    static int[] memberTokens(byte[] bytes) {
        int srg = 0;
        int mcp = 0;
        int official = 0;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // Anything without the class-file magic returns zeros before the pool is read.
            if (in.readInt() != 0xCAFEBABE) {
                return new int[] { 0, 0, 0 };
            }
            in.readUnsignedShort();          // minor
            in.readUnsignedShort();          // major
            int poolCount = in.readUnsignedShort();
            // Pool indices run from 1 to poolCount-1. Slot 0 and the slots of non-Utf8 entries
            // stay null and are skipped below.
            String[] utf8 = new String[poolCount];
            for (int i = 1; i < poolCount; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1: {
                        // The length is a count of bytes, not characters.
                        int len = in.readUnsignedShort();
                        utf8[i] = new String(J8.readN(in, len), StandardCharsets.UTF_8);
                        break;
                    }
                    // Integer, Float, Fieldref..NameAndType, Dynamic,
                    // InvokeDynamic -- all exactly four bytes
                    case 3: case 4: case 9: case 10: case 11: case 12:
                    case 17: case 18: {
                        in.skipBytes(4);
                        break;
                    }
                    case 5:                  // Long
                    case 6: {                // Double (occupy two slots)
                        in.skipBytes(8);
                        // Long and Double take two pool slots, so the index also steps over the
                        // next one.
                        i++;
                        break;
                    }
                    case 7: case 8: case 16: case 19: case 20: {  // 2-byte tags
                        in.skipBytes(2);
                        break;
                    }
                    case 15: {
                        // MethodHandle is a one-byte kind plus a two-byte index.
                        in.skipBytes(3);
                        break;
                    }
                    default:
                        return new int[] { srg, mcp, official };   // unknown tag: bail out safely
                }
            }
            // Each Utf8 entry counts at most once, in the first category it matches: f_1234_ is
            // SRG, and func_1234_a is MCP rather than official.
            for (int i = 1; i < poolCount; i++) {
                String u = utf8[i];
                if (u == null) {
                    continue;
                }
                if (u.matches("[fm]_\\d+_")) {
                    srg++;
                } else if (u.matches("(?:func|field)_\\d+_[a-zA-Z]*")) {
                    mcp++;
                } else if (u.matches("[a-z][a-zA-Z0-9_]{2,}") && !u.contains("/")) {
                    // unrenamed member-name heuristic: lowercase camelCase,
                    // no slash (those are classes, not member names)
                    official++;
                }
            }
        } catch (IOException truncated) {
            // malformed class: fall through with the counts as they are
        }
        return new int[] { srg, mcp, official };
    }

    @Override
    public void close() throws IOException {
        // After close, no further classes or resources can be loaded through this loader.
        loader.close();
    }

    /**
     * Opens the jar afresh for each entry. A missing entry raises an IOException that names both
     * the entry and the jar.
     */
    static byte[] readEntry(Path jar, String name) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry(name);
            if (entry == null) {
                throw new IOException("no entry " + name + " in " + jar);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return J8.readAll(in);
            }
        }
    }

    static String sha(byte[] bytes, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            StringBuilder text = new StringBuilder();
            // Lowercase hex, so MD5 gives 32 characters matching the expectedMd5 form.
            for (byte b : digest.digest(bytes)) {
                text.append(String.format(Locale.ROOT, "%02x", b));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and SHA-256, so only other algorithm names
            // reach here.
            throw new IllegalStateException(e);
        }
    }

    /** Wraps a reflection failure in an IOException, preferring the target's
     *  own exception when the invoked method threw. */
    private static IOException unwrap(String what, ReflectiveOperationException e) {
        Throwable cause = e instanceof InvocationTargetException && e.getCause() != null
                ? e.getCause() : e;
        return new IOException(what + " failed: " + cause, cause);
    }
}
