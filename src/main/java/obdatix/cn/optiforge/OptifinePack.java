/*
 * Builds the patched OptiFine class set that a Forge game loads. It finds the OptiFine jar and a
 * vanilla client jar that the payload is confirmed to patch against, and it decides the runtime
 * naming scheme. prepare then patches every payload class, remaps names, runs a chain of bytecode
 * fixes and writes the result to a cache directory named by a content key. prepare sets the static
 * mcVersion and availableClasses that the later staging steps read, and it reads the public static
 * forgeVersion into the key and the Forge class index, so forgeVersion needs to hold the launch's
 * Forge version before prepare runs. The finished pack keeps patched bytes in memory and own
 * classes as files, which the locator methods hand out as URLs. A library mod jar is written into
 * mods/ through a temp file that is moved into place once complete.
 */
package obdatix.cn.optiforge;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_MANDATED;
import static org.objectweb.asm.Opcodes.ACC_MODULE;
import static org.objectweb.asm.Opcodes.ACC_OPEN;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC_PHASE;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.RETURN;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Produces, caches and exposes the patched OptiFine payload.
 */
public final class OptifinePack {

    /**
     * Matches srg-style member ids such as m_12_ or f_345_. It is used with find(), so the id may
     * sit anywhere inside a member name.
     */
    private static final Pattern SRG =
            Pattern.compile("[fm]_\\d+_");
    /**
     * Matches the older numbered func_/field_ ids, for example func_123_ inside func_123_a.
     * detectInJars tests SRG first, so a name matching both patterns is counted as srg.
     */
    private static final Pattern MCP =
            Pattern.compile("(?:func|field)_\\d+_");

    public final Path optifineJar;
    public final Path baseJar;
    /**
     * Null when prepare had no game dir; the own classes then live in a temp directory instead of
     * under the cache.
     */
    public final Path cacheDir;
    /** dotted class name -> patched (and remapped) class bytes */
    public final Map<String, byte[]> patchedClasses;
    /** dotted class name -> own class on disk */
    public final Map<String, Path> ownClasses;
    /**
     * Fixed to the size of patchedClasses at construction, so later changes to that map are not
     * reflected here.
     */
    public final int patchedCount;
    /**
     * Number of payload targets whose patch threw; a pack built from the cache reports zero.
     */
    public final int patchFailures;
    /**
     * Token totals from the srg remap of the patched payload only; own-class renames are logged
     * but not counted here, and a cache hit reports zero.
     */
    public final int renamedTokens;
    public final int unmappedTokens;
    /**
     * True when an SrgRemap table was loaded for this preparation, on a cache hit as well.
     */
    public final boolean remapApplied;
    /**
     * The cache key; it is also the last path element of cacheDir.
     */
    public final String key;

    /**
     * Keeps references to the given maps rather than copying them.
     */
    private OptifinePack(Path optifineJar, Path baseJar, Path cacheDir,
                         Map<String, byte[]> patchedClasses, Map<String, Path> ownClasses,
                         int patchFailures, int renamedTokens, int unmappedTokens,
                         boolean remapApplied, String key) {
        this.optifineJar = optifineJar;
        this.baseJar = baseJar;
        this.cacheDir = cacheDir;
        this.patchedClasses = patchedClasses;
        this.ownClasses = ownClasses;
        this.patchedCount = patchedClasses.size();
        this.patchFailures = patchFailures;
        this.renamedTokens = renamedTokens;
        this.unmappedTokens = unmappedTokens;
        this.remapApplied = remapApplied;
        this.key = key;
    }

    /** Patched bytes for a class if it exists in this pack, else null. */
    public byte[] patched(String name) { return patchedClasses.get(name); }

    /**
     * Dotted prefixes with the trailing dot, so a package such as optifinex does not match
     * optifine.
     */
    public static final Set<String> CLASS_PREFIXES = J8.setOf("optifine.", "net.optifine.");
    public static final Set<String> RESOURCE_PREFIXES = J8.setOf("assets/");
    /**
     * Volatile so a value set on one thread is seen by the locator hooks on another.
     */
    public static volatile List<String> parentModules = J8.listOf();
    /**
     * Assigned by prepare from its runtimeMc argument; an empty string stands for an unknown
     * version throughout this class.
     */
    public static volatile String mcVersion = "";
    public static volatile String forgeVersion = "";

    /** Bounded diagnostics for the class/resource locator hooks. */
    private int locatorHits, locatorMisses;

    /** URL of an own class, or empty. */
    public Optional<URL> ownClassUrl(String binaryOrInternal) {
        // Accepts both "net/optifine/Foo.class" and "net.optifine.Foo": the six-character suffix
        // is cut and slashes become dots, matching the dotted keys of ownClasses.
        String name = binaryOrInternal;
        if (name.endsWith(".class")) name = name.substring(0, name.length() - 6);
        name = name.replace('/', '.');
        Path p = ownClasses.get(name);
        if (p == null) {
            // Only the first five misses and the first three hits are printed per pack, so a
            // loader probing many names cannot flood the console.
            if (locatorMisses < 5) {
                locatorMisses++;
                System.out.println("[OptiForge] class locator miss: requested \"" + binaryOrInternal
                        + "\" (normalized " + name + "), ownClasses=" + ownClasses.size());
            }
            return Optional.empty();
        }
        if (locatorHits < 3) {
            locatorHits++;
            System.out.println("[OptiForge] class locator hit: " + name);
        }
        // A file URI converts to a file: URL; a MalformedURLException is an IOException and yields
        // empty.
        try { return Optional.of(p.toUri().toURL()); } catch (IOException e) { return Optional.empty(); }
    }

    /** The jar: URL of an entry inside the OptiFine jar, or empty. */
    public Optional<URL> resourceUrl(String path) {
        // The jar is opened only to check that the entry exists, so a missing entry gives empty
        // instead of a URL that fails when opened.
        try (ZipFile z = new ZipFile(optifineJar.toFile())) {
            if (z.getEntry(path) == null) return Optional.empty();
        } catch (IOException e) { return Optional.empty(); }
        try {
            // Example: "assets/minecraft/x.png" becomes
            // jar:file:/.../OptiFine.jar!/assets/minecraft/x.png, which the JDK jar handler can
            // open.
            return Optional.of(new URL("jar:" + optifineJar.toUri().toURL() + "!/" + path));
        } catch (IOException e) { return Optional.empty(); }
    }

    // ------------------------------------------------------------------
    // Runtime namespace detection
    // ------------------------------------------------------------------

    /** Naming scheme of the running game. */
    public enum Namespace { OFFICIAL, SRG, MCP, UNKNOWN }

    /**
     * Which namespace the running game uses, decided from CrashReport in the
     * launch jars, with the base jar as a fallback.
     */
    public static Namespace detectRuntimeNamespace(RuntimeInfo rt, Path gameRoot,
                                                   Path baseJar, StringBuilder log) {
        // A null RuntimeInfo becomes empty version strings, which are passed to LaunchPaths
        // unchanged.
        String mc = rt == null ? "" : rt.mcVersion;
        String forge = rt == null ? "" : rt.forgeVersion;
        List<Path> launch = LaunchPaths.runtimeJars(gameRoot, mc, forge);

        // The launch jars are tried first; the base jar is read only when none of them decides.
        Namespace fromLaunch = detectInJars(launch, "launch jars", log);
        if (fromLaunch != null) return fromLaunch;

        if (baseJar != null) {
            Namespace fromBase = detectInJars(J8.listOf(baseJar), "base jar fallback", log);
            if (fromBase != null) return fromBase;
        }

        // Reached only when neither the launch jars nor the base jar held a CrashReport with at
        // least one member; the message lists what was checked.
        log.append("runtime namespace: unknown - no srg-named net/minecraft/crash/").append("CrashReport ")
           .append("in the launch jars (checked ").append(launch.size()).append(" jar(s) of MC ")
           .append(mc.isEmpty() ? "<unknown>" : mc).append(" / Forge ")
           .append(forge.isEmpty() ? "<unknown>" : forge).append(")")
           .append(baseJar == null ? "" : "; base jar " + baseJar.getFileName()
                   + " is the vanilla obf form and cannot be classified")
           .append(" - remap stays disabled, which is the safe outcome for an srg payload\n");
        return Namespace.UNKNOWN;
    }

    /**
     * Classify the runtime namespace by counting srg, mcp and plain member
     * names of CrashReport in the first jar that carries it; null when no jar
     * decides.
     */
    private static Namespace detectInJars(List<Path> jars, String source, StringBuilder log) {
        for (Path jar : jars) {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                byte[] cr = null;
                String entry = null;
                // Both the flat and the crash/ package locations are probed, and the first one
                // present is read.
                for (String e : new String[] {"net/minecraft/CrashReport.class",
                                              "net/minecraft/crash/CrashReport.class"}) {
                    ZipEntry z = zip.getEntry(e);
                    if (z == null) continue;
                    try (InputStream in = zip.getInputStream(z)) { cr = J8.readAll(in); }
                    entry = e;
                    break;
                }
                // A jar without CrashReport is skipped; the loop moves to the next jar instead of
                // returning.
                if (cr == null) continue;
                ClassNode cn = new ClassNode();
                new ClassReader(cr).accept(cn, 0);

                int srgCount = 0, mcpCount = 0, otherCount = 0;
                for (MethodNode mn : cn.methods) {
                    // Constructors and static initialisers start with "<" and are left out, so
                    // they are not counted as plain names.
                    if (mn.name.startsWith("<")) continue;
                    // Each method lands in exactly one bucket, srg being tested before mcp.
                    if (SRG.matcher(mn.name).find()) srgCount++;
                    else if (MCP.matcher(mn.name).find()) mcpCount++;
                    else otherCount++;
                }
                // Fields get the same three-way count as methods; no field name starts with "<",
                // so none are skipped.
                for (FieldNode fn : cn.fields) {
                    if (SRG.matcher(fn.name).find()) srgCount++;
                    else if (MCP.matcher(fn.name).find()) mcpCount++;
                    else otherCount++;
                }

                // MCP wins ties with srg once at least one func_/field_ name exists. Example: 4
                // mcp, 4 srg and 30 plain gives MCP, while 0 mcp never does.
                if (mcpCount > 0 && mcpCount >= srgCount) {
                    log.append("runtime namespace: MCP/SRG func_/field_ names (")
                       .append(jar.getFileName()).append(" via ").append(entry).append(", ")
                       .append(mcpCount).append(" mcp / ").append(srgCount).append(" srg / ")
                       .append(otherCount).append(" plain) - matches the payload, no remap\n")
                       .append("namespace decided by: ").append(jar).append(" (").append(source).append(")\n");
                    return Namespace.MCP;
                }
                // Otherwise srg names must strictly outnumber plain ones: 10 srg against 10 plain
                // falls through to OFFICIAL.
                if (srgCount > otherCount) {
                    log.append("runtime namespace: SRG names (")
                       .append(jar.getFileName()).append(", ")
                       .append(srgCount).append(" srg / ").append(otherCount).append(" plain)\n")
                       .append("namespace decided by: ").append(jar).append(" (").append(source).append(")\n");
                    return Namespace.SRG;
                }
                // A class with no counted members decides nothing, and the next jar is tried.
                if (otherCount > 0) {
                    log.append("runtime namespace: official names (")
                       .append(jar.getFileName()).append(", ")
                       .append(otherCount).append(" plain / ").append(srgCount).append(" srg)\n")
                       .append("namespace decided by: ").append(jar).append(" (").append(source).append(")\n");
                    return Namespace.OFFICIAL;
                }
            } catch (IOException ignored) {}
        }
        // Null means undecided; an unreadable jar is skipped through the empty catch rather than
        // ending the search.
        return null;
    }

    /**
     * Bundled srg->official table for this runtime MC version, extracted to a
     * temp file, or null when none applies or MC is unobfuscated.
     */
    public static Path pickMapping(String mcVer, StringBuilder log) {
        // Only index lines shaped like 1.18 or 1.18.2 are kept, so blank lines, comments and other
        // text drop out.
        List<String> available = new ArrayList<>();
        try (InputStream idx = OptifinePack.class
                .getResourceAsStream("/optiforge/mappings/index.txt")) {
            if (idx != null) {
                for (String l : new String(J8.readAll(idx), StandardCharsets.UTF_8).split("\\R")) {
                    l = l.trim();
                    if (l.matches("^\\d+\\.\\d+(\\.\\d+)?$")) available.add(l);
                }
            }
        } catch (IOException ignored) {}
        if (mcVer != null && mcVer.startsWith("26.")) {
            log.append("mapping table: not applicable (").append(mcVer)
               .append(" is unobfuscated)\n");
            return null;
        }
        String want = null;
        if (!J8.isBlank(mcVer) && available.contains(mcVer)) {
            want = mcVer;  // an exact table wins outright when one ships
        }
        // Otherwise the longest bundled version that prefixes the runtime version.
        if (want == null && !J8.isBlank(mcVer)) {
            // The longest bundled version that prefixes the runtime one wins. Example: runtime
            // 1.18.2 with tables 1.18 and 1.1 picks 1.18; a plain startsWith means 1.1 also
            // prefixes 1.18.2.
            for (String v : available) {
                if (mcVer.startsWith(v) && (want == null || v.length() > want.length())) want = v;
            }
            if (want != null) {
                log.append("mapping table: no exact table for ").append(mcVer)
                   .append(", using the ").append(want).append(" table\n");
            }
        }
        // A single bundled table serves any runtime.
        if (want == null && available.size() == 1) {
            want = available.get(0);
            log.append("mapping table: no table for ").append(mcVer == null || mcVer.isEmpty() ? "<unknown>" : mcVer)
               .append(", using the only bundled one (").append(want).append(")\n");
        }
        if (want == null) {
            log.append("mapping table: none available for ").append(mcVer == null || mcVer.isEmpty() ? "<unknown>" : mcVer).append('\n');
            return null;
        }
        // The table is copied out of the jar to a temp file because callers take a Path. A version
        // listed in the index but not shipped returns null without a log line.
        try (InputStream in = OptifinePack.class
                .getResourceAsStream("/optiforge/mappings/" + want + "-srg-to-official.tsv")) {
            if (in == null) return null;
            Path out = Files.createTempFile("optiforge-map-", ".tsv");
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            return out;
        } catch (IOException e) {
            log.append("mapping table: could not extract: ").append(e).append('\n');
            return null;
        }
    }

    /** Heuristic: an OptiFine release jar carries net/optifine classes, possibly under srg/ or notch/. */
    static boolean looksLikeOptifineJar(Path jar) {
        // Stops at the first entry under one of the three roots; an unreadable or non-zip file
        // counts as not OptiFine.
        try (ZipFile z = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> en = z.entries();
            while (en.hasMoreElements()) {
                String n = en.nextElement().getName();
                if (n.startsWith("net/optifine/") || n.startsWith("srg/net/optifine/")
                        || n.startsWith("notch/net/optifine/")) return true;
            }
        } catch (IOException ignored) {}
        return false;
    }

    /**
     * Locates the OptiFine jar:
     *  <ol>
     *    <li>{@code -Doptiforge.optifine=<path>}</li>
     *    <li>{@code <gameDir>/optiforge/}</li>
     *  </ol>
     * An OptiFine jar in {@code mods/} is never used, only reported.
     */
    public static Path findOptifineJar(Path gameDir, String property, StringBuilder log) {
        // A property that names no regular file is logged, and the search falls through to the
        // optiforge/ folder.
        if (property != null && !J8.isBlank(property)) {
            Path p = Paths.get(property);
            if (Files.isRegularFile(p)) return p;
            log.append("optiforge.optifine points at ").append(p).append(" but it is not a file\n");
        }

        if (gameDir != null) {
            Path op = gameDir.resolve("optiforge");
            if (Files.isDirectory(op)) {
                // A listing error is logged and leaves whatever jars were collected so far.
                List<Path> jars = new ArrayList<>();
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(op, "*.jar")) {
                    for (Path p : ds) jars.add(p);
                } catch (IOException e) {
                    log.append("could not list ").append(op).append(": ").append(e).append('\n');
                }
                // name hint first, then contents
                jars.sort(Comparator.comparing(
                        /* contains "optifine" wins */ p -> !p.getFileName().toString()
                                .toLowerCase(Locale.ROOT).contains("optifine")));
                // Sorting on the negated name test puts names containing "optifine" first, because
                // false sorts before true, with directory order kept among equals. Such a jar is
                // accepted without being opened; other jars are opened and scanned, and each
                // rejected one is logged.
                for (Path p : jars) {
                    if (p.getFileName().toString().toLowerCase(Locale.ROOT).contains("optifine")
                            || looksLikeOptifineJar(p)) return p;
                    log.append("ignoring ").append(p.getFileName()).append(" (not an OptiFine jar)\n");
                }
            }

            // Report OptiFine copies in mods/; they are never used from there.
            Path md = gameDir.resolve("mods");
            // mods/ is only scanned to warn; a jar found there is never returned.
            if (Files.isDirectory(md)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(md, "*.jar")) {
                    for (Path p : ds) {
                        String nm = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        if (nm.contains("optifine")) {
                            log.append("WARNING: ").append(p.getFileName())
                                    .append(" is in mods/ - OptiFine's own transformation service will run too.")
                                    .append(" Move it to optiforge/ so OptiForge can prepare it alone.\n");
                        }
                    }
                } catch (IOException ignored) {}
            }
        }
        // Null when neither the property nor the optiforge/ folder yields a jar.
        return null;
    }

    // ------------------------------------------------------------------
    // Vanilla client jar discovery
    // ------------------------------------------------------------------

    /**
     * Locate the vanilla client jar the OptiFine patcher runs against: the
     * optiforge.vanilla property, versions/ folders of the game dir and its
     * parents, the launched version, Forge client jars and the class path.
     */
    public static Path findBaseJar(RuntimeInfo rt, Path gameDir, Path optifineJar, String property,
                                   StringBuilder log) {
        // A null RuntimeInfo leaves both versions empty, which turns off every version-based guess
        // below.
        String mc = rt == null ? "" : rt.mcVersion;
        String forge = rt == null ? "" : rt.forgeVersion;
        List<Path> vanilla = new ArrayList<>();
        // The property path goes first into the vanilla group, so it is the first vanilla
        // candidate tried.
        if (!J8.isBlank(property)) {
            Path p = Paths.get(property);
            if (Files.isRegularFile(p)) {
                vanilla.add(p);
            } else {
                log.append("optiforge.vanilla points at ").append(p).append(" but it is not a file\n");
            }
        }
        // the game dir and up to three parents, the libraries parent, and ~/.minecraft
        List<Path> roots = new ArrayList<>();
        if (gameDir != null) {
            Path r = gameDir.toAbsolutePath();
            // Adds the game dir and up to three ancestors. Example: /a/b/c/d gives d, then /a/b/c,
            // /a/b and /a; a shallower path stops once getParent returns null.
            for (int i = 0; i < 4 && r != null; r = r.getParent(), i++) {
                roots.add(r);
            }
        }
        // The parent of the optiforge.libraries folder is added as a root, because versions/ and
        // libraries/ are both looked up under each root.
        String libraries = System.getProperty("optiforge.libraries", "");
        if (!J8.isBlank(libraries)) {
            Path parent = Paths.get(libraries).toAbsolutePath().getParent();
            if (parent != null) roots.add(parent);
        }
        String home = System.getProperty("user.home", "");
        if (!J8.isBlank(home)) {
            roots.add(Paths.get(home).resolve(".minecraft"));
        }
        // Every guess in this block needs a known MC version.
        if (!J8.isBlank(mc)) {
            if (gameDir != null) {
                // gameDir is also the first root, so this path can appear twice; dedupe removes
                // the repeat later.
                vanilla.add(gameDir.resolve("versions").resolve(mc).resolve(mc + ".jar"));
            }
            for (Path r : roots) {
                vanilla.add(r.resolve("versions").resolve(mc).resolve(mc + ".jar"));
            }
            // Class path entries named exactly <mc>.jar, ignoring case, are taken unless they are
            // the OptiFine jar itself; entries that Paths cannot parse are skipped.
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (J8.isBlank(entry)) continue;
                Path p;
                try {
                    p = Paths.get(entry);
                } catch (RuntimeException e) {
                    continue;
                }
                String fileName = p.getFileName() == null ? "" : p.getFileName().toString();
                if (fileName.equalsIgnoreCase(mc + ".jar") && !sameFile(p, optifineJar)) {
                    vanilla.add(p);
                }
            }
            // newest non-Forge version jar under each root
            for (Path r : roots) {
                Path versions = r.resolve("versions");
                if (!Files.isDirectory(versions)) continue;
                Path newest = null;
                long newestTime = Long.MIN_VALUE;
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(versions)) {
                    for (Path dir : ds) {
                        if (!Files.isDirectory(dir)) continue;
                        String id = dir.getFileName().toString();
                        // Version folders whose id contains "forge" in any case are skipped, and a
                        // folder counts only when it holds <id>.jar.
                        if (id.toLowerCase(Locale.ROOT).contains("forge")) continue;
                        Path jar = dir.resolve(id + ".jar");
                        if (!Files.isRegularFile(jar)) continue;
                        long modified = Files.getLastModifiedTime(jar).toMillis();
                        // The most recently modified jar wins per root. It may belong to another
                        // MC version; the MD5 confirmation below rejects a jar that does not
                        // match.
                        if (modified > newestTime) {
                            newestTime = modified;
                            newest = jar;
                        }
                    }
                } catch (IOException ignored) {}
                if (newest != null) vanilla.add(newest);
            }
        }
        List<Path> launched = new ArrayList<>();
        String launchId = launchVersionId();
        // Launched-version candidates need both a --version value and a known MC version.
        if (!J8.isBlank(launchId) && !J8.isBlank(mc)) {
            if (gameDir != null) {
                launched.add(gameDir.resolve("versions").resolve(launchId).resolve(launchId + ".jar"));
            }
            for (Path r : roots) {
                launched.add(r.resolve("versions").resolve(launchId).resolve(launchId + ".jar"));
            }
        }
        List<Path> forgeJars = new ArrayList<>();
        if (!J8.isBlank(mc) && !J8.isBlank(forge)) {
            String mcForge = mc + "-" + forge;
            for (Path r : roots) {
                Path p = r.resolve("libraries").resolve("net").resolve("minecraftforge").resolve("forge")
                        .resolve(mcForge).resolve("forge-" + mcForge + "-client.jar");
                if (Files.isRegularFile(p)) forgeJars.add(p);
            }
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (J8.isBlank(entry)) continue;
                Path p;
                try {
                    p = Paths.get(entry);
                } catch (RuntimeException e) {
                    continue;
                }
                String fileName = p.getFileName() == null ? "" : p.getFileName().toString();
                // Unlike the vanilla match above, this file name comparison is case-sensitive.
                if (fileName.equals("forge-" + mcForge + "-client.jar") && !sameFile(p, optifineJar)) {
                    forgeJars.add(p);
                }
            }
        }
        // Modern launches try the launched version and Forge client jars first.
        List<Path> ordered = new ArrayList<>();
        boolean unobfuscated = mc != null && mc.startsWith("26.");
        // Order matters because the first confirmed candidate wins. Legacy launches and 26.x
        // versions try plain vanilla jars first; other launches lead with the launched version and
        // Forge client jars.
        if (!Bootstrap.legacy() && !unobfuscated) {
            ordered.addAll(launched);
            ordered.addAll(forgeJars);
            ordered.addAll(vanilla);
        } else {
            ordered.addAll(vanilla);
            ordered.addAll(launched);
            ordered.addAll(forgeJars);
        }
        // dedupe drops missing files, repeats and the OptiFine jar itself, keeping the order built
        // above.
        List<Path> candidates = dedupe(ordered, optifineJar);
        try (OptifinePatcher patcher = new OptifinePatcher(optifineJar)) {
            Map<String, Integer> targets = patcher.payload();
            List<String> order = new ArrayList<>(targets.keySet());
            // Targets are sorted by ascending payload() value, with names breaking ties; a target
            // with no value counts as 0.
            order.sort((a, b) -> {
                Integer pa = targets.get(a);
                Integer pb = targets.get(b);
                int d = (pa == null ? 0 : pa) - (pb == null ? 0 : pb);
                return d != 0 ? d : a.compareTo(b);
            });
            // CrashReport is moved to the front when it is a target, so it is always one of the at
            // most eight classes tried per candidate.
            if (order.remove("net/minecraft/CrashReport")) {
                order.add(0, "net/minecraft/CrashReport");
            }
            for (Path p : candidates) {
                // Re-checked here although dedupe already filtered on it; a file removed in
                // between is skipped.
                if (!Files.isRegularFile(p)) continue;
                // A candidate passes when any one of the first eight ordered classes patches to
                // OptiFine's expected MD5. The same order is used for every candidate.
                String confirmed = confirmBase(patcher, order, p);
                if (confirmed == null) {
                    log.append("base jar candidate rejected: ").append(p)
                       .append(" (no payload class matches OptiFine's MD5 against it)\n");
                    continue;
                }
                log.append("base jar: ").append(p.getFileName()).append(" (confirmed by ").append(confirmed).append(")\n");
                return p;
            }
        } catch (IOException e) {
            // A patcher that cannot be opened ends the search; the candidate count is still logged
            // below.
            log.append("could not open the OptiFine patcher: ").append(e).append('\n');
        }
        // candidates is the deduplicated list, so the count leaves out missing files and repeats.
        log.append("could not find the vanilla client jar; tried ").append(candidates.size())
           .append(" candidate(s). pass -Doptiforge.vanilla=<path to versions/<mc>/<mc>.jar>\n");
        return null;
    }

    /** First of up to eight classes whose patch against the candidate matches OptiFine's MD5, or null. */
    private static String confirmBase(OptifinePatcher patcher, List<String> order, Path candidate) {
        // tried counts every attempt, including ones that throw, so at most eight patches run per
        // candidate.
        int tried = 0;
        for (String cls : order) {
            if (tried >= 8) break;
            tried++;
            try {
                // An exception from patching or hashing counts as a mismatch for that class only,
                // and the next class is tried.
                if (OptifinePatcher.sha(patcher.apply(cls, candidate), "MD5").equals(patcher.expectedMd5(cls))) {
                    return cls;
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    /** Value following --version in the launch command, or empty. */
    private static String launchVersionId() {
        // sun.java.command holds the main class and its arguments split by single spaces. Example:
        // "Main --username x --version 1.20.1-forge-47" yields "1.20.1-forge-47"; a --version with
        // nothing after it yields empty.
        String cmd = System.getProperty("sun.java.command", "");
        String[] tok = cmd.split(" ");
        for (int i = 0; i + 1 < tok.length; i++) {
            if ("--version".equals(tok[i])) return tok[i + 1];
        }
        return "";
    }

    /** true when both paths name the same file (normalized absolute). */
    private static boolean sameFile(Path a, Path b) {
        // Either path being null counts as different, so a null payload excludes nothing in
        // dedupe.
        if (a == null || b == null) return false;
        return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
    }

    /** Stable dedupe by normalized absolute path. Input order decides what wins. */
    private static List<Path> dedupe(List<Path> candidates, Path payload) {
        List<Path> out = new ArrayList<>();
        for (Path candidate : candidates) {
            // A null, missing or non-regular candidate, or the payload jar itself, is dropped
            // before the duplicate check.
            if (candidate == null || !Files.isRegularFile(candidate) || sameFile(candidate, payload)) continue;
            boolean dup = false;
            // Each candidate is compared with every kept one, so the first occurrence in input
            // order wins.
            for (Path o : out) { if (sameFile(candidate, o)) { dup = true; break; } }
            if (!dup) out.add(candidate);
        }
        return out;
    }

    /** A Forge jar by its file name, or by Forge classes inside it. */
    private static boolean isForgeClientJar(Path p) {
        // A file name starting with "forge-" or containing "-forge-" decides without opening the
        // jar; otherwise two Forge entries are probed, and an unreadable jar gives false.
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        if (n.startsWith("forge-") || n.contains("-forge-")) return true;
        try (ZipFile z = new ZipFile(p.toFile())) {
            if (z.getEntry("net/minecraftforge/client/extensions/IForgeBlockModel") != null) return true;
            if (z.getEntry("net/minecraftforge/common/ForgeMod.class") != null) return true;
        } catch (IOException ignored) {}
        return false;
    }

    /** Patches, remaps and caches the OptiFine payload, then stages the library mod. */
    public static OptifinePack prepare(Path gameDir, Path optifineJar, Path baseJar,
                                       Path mappingTable, boolean namingSrg,
                                       String runtimeMc, StringBuilder log) throws IOException {
        // Set first, because the key, the renumber check, pack_format and the asset-jar lookup all
        // read this field.
        mcVersion = runtimeMc == null ? "" : runtimeMc;
        // Besides the jars, the key covers what else shapes the payload: the remap decision with
        // its table, the game and Forge lines and the switches read below.
        String key = key(optifineJar, baseJar, (namingSrg && mappingTable != null ? hashFile(mappingTable, 8) : "-")
                + "|" + mcVersion + "|" + forgeVersion + "|" + System.getProperty("optiforge.skipClasses", "")
                + "|" + System.getProperty("optiforge.moduleReads", "") + "|" + System.getProperty("optiforge.renumber", ""));
        // The settings part is, for example, "-|1.20.1|47.2.0|||" when no srg table applies; its
        // String.hashCode becomes the key's last eight hex digits. Each key gets its own directory
        // under optiforge/pack/, and without a game dir nothing is cached.
        Path cacheDir = gameDir == null ? null : gameDir.resolve("optiforge").resolve("pack").resolve(key);

        SrgRemap remap = null;
        // Remapping needs both the srg request and a regular table file; without a table the
        // payload keeps its names.
        if (namingSrg && mappingTable != null && Files.isRegularFile(mappingTable)) {
            remap = SrgRemap.load(mappingTable);
        } else if (namingSrg) {
            log.append("remap requested but no mapping table is available; emitting payload as-is\n");
        }

        if (cacheDir != null) {
            // A hit skips all patching. The remap is passed only so that remapApplied is reported,
            // and a load error falls through to a full preparation.
            OptifinePack cached = loadFromCache(optifineJar, baseJar, cacheDir, key, remap, log);
            if (cached != null) {
                // Even on a cache hit the library mod is restaged, against the same class index
                // a full preparation builds.
                if (gameDir != null && !cached.ownClasses.isEmpty()) {
                    // availableClasses must be refreshed before writeLibraryMod, since the own
                    // classes are rewritten through OwnRefs against it.
                    availableClasses = forgeClassIndex(gameDir);
                    writeLibraryMod(gameDir, key, cached.ownClasses, optifineJar, cacheDir, log);
                }
                return cached;
            }
        }

        // Patch every payload class against the vanilla base jar.
        Map<String, byte[]> payloadRaw = new LinkedHashMap<>();
        // Failures are counted per target; only the first five messages are kept for the log.
        int failures = 0;
        List<String> failureSamples = new ArrayList<>();
        // Stays null unless the payload is notch-named; its presence also switches writeOwnClasses
        // to the net/optifine/ root.
        ObfNamespaceRemap obfRemap = null;
        try (OptifinePatcher patcher = new OptifinePatcher(optifineJar)) {
            Map<String, Integer> targets = patcher.payload();
            Map<String, String> configMap = patcher.configurationMap();
            // The patterns come from OptiFine's own configuration map and are built once for all
            // targets.
            Pattern[] patterns = patcher.patterns(configMap);

            // A notch-named payload needs the obf->runtime bridge.
            if (patcher.mode() == OptifinePatcher.Mode.NOTCH) {
                // A notch payload cannot proceed without the bridge, so preparation fails here
                // with an IOException instead of emitting classes in the wrong namespace.
                obfRemap = loadObfRemap(optifineJar, baseJar, log);
                if (obfRemap == null) {
                    throw new IOException("the 1.13-style payload needs the obf->runtime mapping; build the oldml artifact with tools/build-oldml.ps1");
                }
            }

            // One ZipFile serves every patch target.
            try (ZipFile base = new ZipFile(baseJar.toFile())) {
                // One resource provider over the already open base jar is shared across all
                // targets.
                Object provider = patcher.newResourceProvider(base);
                for (String rel : targets.keySet()) {
                    try {
                        byte[] patched = patcher.applyWith(provider, patterns, configMap, rel);
                        // The bridge runs on each patched class before its name is read, so the
                        // key uses the runtime name.
                        if (obfRemap != null) patched = obfRemap.remap(patched);
                        // The key is the name read from the patched bytes, falling back to the
                        // target path, so a class renamed by the bridge is stored under its new
                        // dotted name. Two targets resolving to one name keep only the later one.
                        payloadRaw.put(classNameOf(patched, rel), patched);
                    } catch (Exception e) {
                        // A failing target is skipped without stopping the loop; it is left out of
                        // the payload entirely.
                        failures++;
                        if (failureSamples.size() < 5) failureSamples.add(rel + " : " + e.getMessage());
                    }
                }
            }
        }
        if (obfRemap != null) log.append("namespace bridge: ").append(obfRemap.describe()).append('\n');

        // SRG -> runtime, with member collisions fixed first.
        Map<String, byte[]> payload = new LinkedHashMap<>();
        int renamed = 0, unmapped = 0, collisionFixed = 0;
        for (Map.Entry<String, byte[]> e : payloadRaw.entrySet()) {
            byte[] b = e.getValue();
            if (remap != null) {
                // Collisions are fixed before the srg remap so that renamed members do not clash.
                // The fixer returns the same array when nothing changed, so the reference
                // comparison below counts changed classes.
                byte[] fixed = CollisionFixer.fix(b, remap);
                if (fixed != b) collisionFixed++;
                SrgRemap.Result r = remap.remap(fixed);
                renamed += r.renamed;
                unmapped += r.unmapped;
                // Without a remap the raw bytes pass through unchanged and no tokens are counted.
                b = r.bytes;
            }
            payload.put(e.getKey(), b);
        }
        log.append("collision fixes: ").append(collisionFixed).append(" class(es)\n");
        Set<String> unrenamed = J8.setOf();
        int accessFixed = 0;

        // Re-apply Forge access transformers over the remapped payload.
        List<String> accessSamples = new ArrayList<>();
        final boolean unobfuscated = mcVersion.startsWith("26.");
        // With no transformer entries found, the whole pass is skipped.
        ForgeAccessTransformers at = ForgeAccessTransformers.load(remap, gameDir, unobfuscated, mcVersion, forgeVersion, log);
        if (!at.isEmpty()) {
            for (Map.Entry<String, byte[]> e : payload.entrySet()) {
                // Changes are detected by array identity; at most 24 class names are kept for the
                // log line, which then ends in ", ..." when more were changed.
                byte[] fixed = at.transform(e.getValue(), e.getKey());
                if (fixed != e.getValue()) {
                    payload.put(e.getKey(), fixed);
                    accessFixed++;
                    if (accessSamples.size() < 24) accessSamples.add(e.getKey());
                }
            }
        }

        // Module reads edges; -Doptiforge.moduleReads=false opts out.
        if (!"false".equalsIgnoreCase(System.getProperty("optiforge.moduleReads", "true"))) {
            for (Map.Entry<String, byte[]> e : payload.entrySet()) {
                byte[] b = e.getValue();
                // Replacing the value of an existing key while iterating is allowed, since the
                // map's structure does not change.
                byte[] widened = Bootstrap.moduleReads(b, e.getKey());
                if (widened != b) payload.put(e.getKey(), widened);
            }
        }

        boolean modern = mcVersion != null && mcVersion.startsWith("26.");
        log.append("modern window fix: ").append(modern).append(" (mc=").append(mcVersion).append(")\n");

        // Drop interfaces absent from the installed Forge.
        boolean versionsKnown = !mcVersion.isEmpty() && !forgeVersion.isEmpty();
        String mcForge = versionsKnown ? mcVersion + "-" + forgeVersion : "";
        // Built once and published to availableClasses for writeLibraryMod; it is empty when
        // either version is unknown, so no interface is dropped then.
        Set<String> visible = forgeClassIndex(gameDir);
        availableClasses = visible;
        if (modern && versionsKnown) {
            // A parameter count from 1 to 5 turns on the bypass; 0, or 6 and up, leaves it off.
            // The flag is static and must be set before CompatFixes.apply runs below.
            int arity = ForgeInterfaces.maxParameterCount("net/minecraftforge/client/event/ForgeEventFactoryClient",
                    "fireRenderNameTagEvent", gameDir, mcForge);
            CompatFixes.bypassNameplateEvent = arity > 0 && arity < 6;
            log.append("nameplate event arity: ").append(arity)
               .append(CompatFixes.bypassNameplateEvent ? " (reflector bypassed)" : "").append('\n');
        }
        int interfacesDropped = 0;
        // Each class is parsed to a tree, stripped of interfaces missing from the index, and
        // rewritten only when something was dropped.
        for (Map.Entry<String, byte[]> e : payload.entrySet()) {
            ClassNode cn = new ClassNode();
            new ClassReader(e.getValue()).accept(cn, 0);
            List<?> dropped = ForgeInterfaces.strip(cn, visible);
            if (dropped.isEmpty()) continue;
            // Flags 0 write frames and max stack and locals as they were read, without recomputing
            // them.
            ClassWriter cw = new ClassWriter(0);
            cn.accept(cw);
            payload.put(e.getKey(), cw.toByteArray());
            interfacesDropped++;
            System.out.println("[OptiForge] dropped absent interface(s) " + dropped + " from " + e.getKey());
        }
        int superCalls = 0;
        // Same parse and rewrite pattern as the loop above; superCalls counts declared entries
        // rather than classes.
        for (Map.Entry<String, byte[]> e : payload.entrySet()) {
            ClassNode cn = new ClassNode();
            new ClassReader(e.getValue()).accept(cn, 0);
            List<?> declared = SuperInterfaceFixer.fix(cn, visible);
            if (declared.isEmpty()) continue;
            ClassWriter cw = new ClassWriter(0);
            cn.accept(cw);
            payload.put(e.getKey(), cw.toByteArray());
            superCalls += declared.size();
        }
        log.append("interface super-calls declared: ").append(superCalls).append('\n');
        log.append(versionsKnown
                ? "classpath index: " + visible.size() + " classes; absent Forge interfaces dropped: "
                        + interfacesDropped + " class(es)\n"
                : "classpath index: skipped (launch versions unknown), no interface dropped\n");

        // Classes removed on request (-Doptiforge.skipClasses=a.B,c/D).
        String skip = System.getProperty("optiforge.skipClasses", "");
        // The property is read again here although it already went into the key, so a changed list
        // selects a different cache directory.
        if (!J8.isBlank(skip)) {
            for (String raw : skip.split(",")) {
                String name = raw.trim();
                if (name.isEmpty()) continue;
                String dotted = name.replace('/', '.');
                String slashed = name.replace('.', '/');
                // Both spellings are tried because the payload keys are dotted while users may
                // pass slashed names such as c/D.
                if (payload.remove(dotted) == null) payload.remove(slashed);
                // The line is logged whenever the name is absent under both spellings afterwards,
                // which includes names that were never in the payload.
                if (!payload.containsKey(dotted) && !payload.containsKey(slashed)) {
                    log.append("skipped (per -Doptiforge.skipClasses): ").append(dotted).append('\n');
                    System.out.println("[OptiForge] skipped " + dotted);
                }
            }
        }

        // Compatibility fixes.
        int compatFixed = 0;
        for (Map.Entry<String, byte[]> e : payload.entrySet()) {
            // Runs after the nameplate flag is set and after every structural fix, with the modern
            // flag choosing the window fix.
            byte[] fixed = CompatFixes.apply(e.getValue(), e.getKey(), modern);
            if (fixed != e.getValue()) {
                payload.put(e.getKey(), fixed);
                compatFixed++;
            }
        }
        log.append("compat fixes: ").append(compatFixed).append(" class(es)\n");
        log.append("access transformers re-applied to ").append(accessFixed).append(" class(es)");
        if (!accessSamples.isEmpty()) {
            log.append(": ").append(String.join(", ", accessSamples));
            if (accessFixed > accessSamples.size()) log.append(", ...");
        }
        log.append('\n');

        // payload.size() is taken after the skipped classes are removed, so it can be smaller than
        // the patched count.
        log.append("patched ").append(payload.size()).append(" classes, ")
           .append(failures).append(" failure(s)\n");
        for (int i = 0; i < Math.min(5, failureSamples.size()); i++) {
            log.append("  failed: ").append(failureSamples.get(i)).append('\n');
        }
        if (remap != null) {
            log.append("remapped ").append(renamed).append(" SRG token(s), ")
               .append(unmapped).append(" unmapped, ").append(unrenamed.size()).append(" left unrenamed to avoid collisions\n");
        }
        // 1.17.1 post-map: renumber SRG ids; see loadSrgRenumber.
        SrgRemap renumberMap = loadSrgRenumber(log);
        // Renumbered bytes go into a side map first, so the payload stays unchanged when the
        // threshold below decides against renumbering.
        if (renumberMap != null) {
            Map<String, byte[]> map = new LinkedHashMap<>();
            int n = 0;
            for (Map.Entry<String, byte[]> e : payload.entrySet()) {
                SrgRemap.Result r = renumberMap.remap(e.getValue());
                if (r.renamed > 0) {
                    map.put(e.getKey(), r.bytes);
                    n += r.renamed;
                }
            }
            // Fewer than 64 renames means the payload already uses the final ids.
            if (n < 64) {
                // Clearing renumberMap also keeps the own classes from being renumbered in
                // writeOwnClasses.
                log.append("SRG renumber: skipped (payload already uses final ids; ")
                   .append(n).append(" coincidental token(s) left untouched)\n");
                renumberMap = null;
            } else {
                // Only classes with at least one rename were put in the side map, so the others
                // keep their bytes.
                payload.putAll(map);
                log.append("SRG renumber: ").append(n).append(" token(s) in ")
                   .append(map.size()).append(" patched class(es)\n");
            }
        }

        // Write cache + collect own classes.
        Map<String, Path> owns = new LinkedHashMap<>();
        // writeCache also extracts the own classes into cacheDir/own, and they are read back from
        // there so their paths live inside the cache.
        if (cacheDir != null) {
            writeCache(cacheDir, key, payload, optifineJar, remap, obfRemap, renumberMap, log, unrenamed);
            // own classes read straight back from disk
            owns = collectOwnClasses(cacheDir, log);
        }
        // Reached without a cache dir, or when the cache held no own classes after writing; the
        // classes are then extracted to a fresh temp dir.
        if (owns.isEmpty()) {
            owns = writeOwnToTemp(optifineJar, remap, obfRemap, renumberMap, log, unrenamed);
        }
        if (gameDir != null && !owns.isEmpty()) {
            writeLibraryMod(gameDir, key, owns, optifineJar, cacheDir, log);
        }
        // failures, renamed and unmapped count the payload only; the own-class renames are only
        // logged.
        return new OptifinePack(optifineJar, baseJar, cacheDir, payload, owns, failures,
                renamed, unmapped, remap != null, key);
    }

    /** Class index of the installed Forge line, or empty while the launch versions are unknown. */
    private static Set<String> forgeClassIndex(Path gameDir) {
        // The index is built only when both versions are known, otherwise an empty set is
        // returned.
        return !mcVersion.isEmpty() && !forgeVersion.isEmpty()
                ? ForgeInterfaces.availableClasses(gameDir, mcVersion + "-" + forgeVersion) : J8.setOf();
    }

    // ------------------------------------------------------------------
    // Library mod production
    // ------------------------------------------------------------------

    // Class index of the live Forge install, filled by prepare().
    private static volatile Set<String> availableClasses = J8.setOf();
    // Version ranges written into mods.toml.
    static volatile String minecraftRange = "[1.17,)";
    /**
     * These ranges are read on every modToml call, so setting them before staging changes the
     * written metadata.
     */
    static volatile String loaderVersionRange = "[1,)";
    /**
     * Class file major versions: 61 marks Java 17 and 52 marks Java 8, as written by
     * moduleDescriptor and generatedModClass.
     */
    private static final int CLASS_FILE_JAVA_17 = 61;
    private static final int CLASS_FILE_JAVA_8 = 52;
    /**
     * Leads the cache key, so changing it moves every pack into a fresh cache directory.
     */
    private static final String PACK_VERSION = "v12";

    /** mods.toml of the staged mod. */
    static String modToml() {
        // The dependency ranges come from the two static fields and the mod version from
        // Diagnose.VERSION; the rest is fixed text.
        return "modLoader=\"javafml\"\n"
                + "loaderVersion=\"" + loaderVersionRange + "\"\n"
                + "license=\"MPL 2.0\"\n"
                + "\n"
                + "[[mods]]\n"
                + "modId=\"optiforge\"\n"
                + "version=\"" + Diagnose.VERSION + "\"\n"
                + "displayName=\"OptiForge\"\n"
                + "authors=\"Sam Example\"\n"
                + "credits=\"OptiFine by Alex Sample\"\n"
                + "description=\"OptiFine on Forge, with Forge Mod Loader loaded alongside.\"\n"
                + "logoFile=\"optiforge_icon.png\"\n"
                + "displayURL=\"https://code.example/optiforge\"\n"
                + "issueTrackerURL=\"https://code.example/optiforge/issues\"\n"
                + "\n"
                + "[[dependencies.optiforge]]\n"
                + "modId=\"forge\"\n"
                + "mandatory=true\n"
                + "versionRange=\"[1,)\"\n"
                + "ordering=\"NONE\"\n"
                + "side=\"BOTH\"\n"
                + "\n"
                + "[[dependencies.optiforge]]\n"
                + "modId=\"minecraft\"\n"
                + "mandatory=true\n"
                + "versionRange=\"" + minecraftRange + "\"\n"
                + "ordering=\"NONE\"\n"
                + "side=\"BOTH\"\n";
    }

    /**
     * A missing icon fails staging with an IOException before the jar is moved into place.
     */
    static byte[] iconBytes() throws IOException {
        try (InputStream in = OptifinePack.class.getResourceAsStream("/optiforge/optiforge_icon.png")) {
            if (in == null) throw new IOException("optiforge_icon.png is missing from the OptiForge jar");
            return J8.readAll(in);
        }
    }

    /** File name of the staged mod jar. */
    static String stagedJarName() {
        // The version is part of the file name, so each OptiForge version stages its own jar name
        // in mods/.
        return "OptiForge-" + Diagnose.VERSION + "-classes.jar";
    }

    /** Deletes the staged jar written under its old name. */
    static void removeLegacyStagedJar(Path gameDir) {
        if (gameDir == null) return;
        try {
            // Only this one fixed name is removed; a missing file is not an error.
            Files.deleteIfExists(gameDir.resolve("mods").resolve("optiforge-optifine-classes.jar"));
        } catch (IOException ignored) {}
    }

    /** Stages a mod jar carrying only the metadata, the generated mod class and the notice. */
    static void stageNoticeOnly(Path gameDir, StringBuilder log) throws IOException {
        // Creates mods/ when it does not exist yet.
        Path modsDir = gameDir.resolve("mods");
        Files.createDirectories(modsDir);
        Path staged = modsDir.resolve(stagedJarName());
        log.append("staging notice mod ").append(staged.getFileName()).append('\n');

        // The zip is written to a .tmp sibling and moved over the final name only after it is
        // closed, so mods/ does not hold a half-written jar under the real name.
        Path tmp = modsDir.resolve(staged.getFileName() + ".tmp");
        try (ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(tmp))) {
            // Manifest lines end in CRLF, and the empty line closes the main section.
            put(zo, "META-INF/MANIFEST.MF", (
                    "Manifest-Version: 1.0\r\n"
                    + "Implementation-Title: OptiForge\r\n"
                    + "Implementation-Version: " + Diagnose.VERSION + "\r\n"
                    + "Implementation-Vendor: Sam Example\r\n"
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
            put(zo, "META-INF/mods.toml", modToml().getBytes(StandardCharsets.UTF_8));
            put(zo, "optiforge_icon.png", iconBytes());
            // pack_format follows the shared mcVersion, so prepare or its caller should set that
            // field before this runs.
            put(zo, "pack.mcmeta", ("{\"pack\":{\"pack_format\":" + packFormat(mcVersion) + ",\"description\":\"OptiForge\"}}\n")
                    .getBytes(StandardCharsets.UTF_8));
            put(zo, "optiforge/generated/GeneratedMod.class", generatedModClass());
            put(zo, "optiforge/generated/Notice.class", relocatedNotice());
        }
        // REPLACE_EXISTING overwrites a jar staged on an earlier launch.
        Files.move(tmp, staged, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Notice.class re-emitted under optiforge/generated/. */
    static byte[] relocatedNotice() {
        // Only the Notice class's own internal name is rewritten to optiforge/generated/Notice;
        // every other reference in it keeps its name.
        try (InputStream in = OptifinePack.class
                .getResourceAsStream("/obdatix/cn/optiforge/Notice.class")) {
            if (in == null) throw new IOException("Notice.class is missing from the OptiForge jar");
            byte[] b = J8.readAll(in);
            ClassWriter cw = new ClassWriter(0);
            Remapper relocation = new Remapper() {
                @Override public String map(String internalName) {
                    return "obdatix/cn/optiforge/Notice".equals(internalName)
                            ? "optiforge/generated/Notice" : internalName;
                }
            };
            new ClassReader(b).accept(new ClassRemapper(cw, relocation), 0);
            return cw.toByteArray();
        } catch (IOException e) {
            // The failure is rethrown unchecked, so it escapes callers that only declare
            // IOException.
            throw new IllegalStateException("could not read Notice.class", e);
        }
    }

    /** Switch: anything but none/off/false keeps the staged-asset pass on. */
    static boolean stagedAssetsEnabled() {
        // Example values: "Off" and " NONE " disable staging after trim and lowercase; "yes" or an
        // empty string keep it on.
        String v = System.getProperty("optiforge.assets", "staged").trim().toLowerCase(Locale.ROOT);
        return !(v.equals("none") || v.equals("off") || v.equals("false"));
    }

    /** Notice printed when OptiFine CTM payloads are about to be staged for the first time. */
    private static void announceFirstStaging(Path cacheDir) {
        try {
            // The count file written by ensureAssetPayloads marks a finished run, so the notice is
            // shown only while it is missing.
            if (cacheDir != null
                    && Files.isRegularFile(cacheDir.resolve("assets").resolve("payload-count.txt"))) {
                return; // already staged
            }
        } catch (RuntimeException ignored) {}
        String msg = "[OptiForge] first launch with this OptiFine jar: staging its CTM texture payloads now; "
                + "on 1.13-1.16 the first resource reload can take a few minutes (cached afterwards). "
                + "-Doptiforge.assets=none skips staging if you do not need connected textures.";
        // Printed to the console and also appended to the bootstrap report.
        System.out.println(msg);
        Bootstrap.appendReport("first launch: staging OptiFine CTM texture payloads (one-time; -Doptiforge.assets=none skips)");
    }

    /**
     * Stages OptiFine's asset payloads, patched against the client assets jar,
     * into the cache dir. The count file marks a completed run.
     */
    private static void ensureAssetPayloads(Path gameDir, Path cacheDir, Path optifineJar, StringBuilder log) {
        // The switch and a missing game or cache dir both end the pass before anything is written.
        if (!stagedAssetsEnabled()) return;
        if (gameDir == null || cacheDir == null) return;
        Path assetsDir = cacheDir.resolve("assets");
        Path marker = assetsDir.resolve("payload-count.txt");
        // Any existing marker, even one holding 0, stops the pass, so each pack key is staged at
        // most once.
        if (Files.isRegularFile(marker)) return; // previously staged for this pack key

        // The client assets jar is looked up for the shared mcVersion.
        Path clientJar = LaunchPaths.assetsJar(gameDir, mcVersion);
        if (clientJar == null) {
            log.append("OptiFine asset payloads: no client-*-extra.jar found for ").append(mcVersion)
               .append("; CTM default textures stay unstaged\n");
            try {
                Files.createDirectories(assetsDir);
                // Writing a 0 marker also keeps this pass from running again for this key if an
                // assets jar appears later.
                Files.write(marker, "0\n".getBytes(StandardCharsets.UTF_8)); // avoid retrying every launch
            } catch (IOException ignored) {}
            return;
        }

        int staged = 0, failed = 0;
        try (OptifinePatcher patcher = new OptifinePatcher(optifineJar)) {
            // The targets and the configuration both come from the OptiFine jar, like the class
            // payload in prepare.
            List<String> targets = patcher.assetTargets();
            Map<String, String> cfg = patcher.configurationMap();
            Pattern[] pats = patcher.patterns(cfg);
            Files.createDirectories(assetsDir);
            try (ZipFile base = new ZipFile(clientJar.toFile())) {
                Object prov = patcher.newResourceProvider(base);
                for (String t : targets) {
                    try {
                        byte[] out = patcher.applyAssetWith(prov, pats, cfg, t);
                        // Target names use slashes; converting them to the platform separator
                        // gives the nested path under assetsDir.
                        Path dest = assetsDir.resolve(t.replace('/', File.separatorChar));
                        Files.createDirectories(dest.getParent());
                        Files.write(dest, out);
                        staged++;
                    } catch (Exception e) {
                        // Every failure is counted, but only the first three are logged.
                        if (++failed <= 3) {
                            log.append("  asset payload failed: ").append(t).append(" : ")
                               .append(e.getMessage()).append('\n');
                        }
                    }
                }
            }
            // Writing the marker last means a run that dies earlier leaves none, and the next
            // launch retries the whole pass.
            Files.write(marker, (staged + "\n").getBytes(StandardCharsets.UTF_8)); // marker last
            log.append("OptiFine asset payloads: ").append(staged).append(" file(s) from ")
               .append(clientJar.getFileName()).append(", ").append(failed).append(" failure(s)\n");
        } catch (IOException e) {
            // An IOException here also skips the marker, so staging is retried on the next launch.
            log.append("OptiFine asset payloads skipped: ").append(e).append('\n');
        }
    }

    /**
     * Writes the library mod jar to mods/: metadata, generated classes, the
     * own classes, the OptiFine jar's assets and the staged asset payloads.
     */
    private static void writeLibraryMod(Path gameDir, String key, Map<String, Path> owns,
                                        Path optifineJar, Path cacheDir, StringBuilder log) throws IOException {
        // Asset payloads are staged before the jar is written.
        boolean assetsEnabled = stagedAssetsEnabled();
        // With staging off no payloads are produced or copied, and only the jar's plain assets/ go
        // in.
        if (!assetsEnabled) {
            log.append("OptiFine asset payloads: disabled (-Doptiforge.assets=none); plain assets/ only\n");
        } else {
            // The notice comes first, because ensureAssetPayloads writes the marker it checks.
            announceFirstStaging(cacheDir);
            ensureAssetPayloads(gameDir, cacheDir, optifineJar, log);
        }
        Path modsDir = gameDir.resolve("mods");
        Files.createDirectories(modsDir);
        Path staged = modsDir.resolve(stagedJarName());
        log.append("staging library mod ").append(staged.getFileName()).append('\n');

        // Only the value "false", case ignored, leaves the own classes out; the jar then carries
        // metadata and assets only.
        boolean stageClasses = !"false".equalsIgnoreCase(System.getProperty("optiforge.stageClasses", "true"));

        Path tmp = modsDir.resolve(staged.getFileName() + ".tmp");
        try (ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(tmp))) {
            put(zo, "META-INF/MANIFEST.MF", (
                    "Manifest-Version: 1.0\r\n"
                    + "Implementation-Title: OptiForge\r\n"
                    + "Implementation-Version: " + Diagnose.VERSION + "\r\n"
                    + "Implementation-Vendor: Sam Example\r\n"
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
            put(zo, "META-INF/mods.toml", modToml().getBytes(StandardCharsets.UTF_8));
            put(zo, "optiforge_icon.png", iconBytes());
            put(zo, "pack.mcmeta", ("{\"pack\":{\"pack_format\":" + packFormat(mcVersion) + ",\"description\":\"OptiForge - OptiFine resources\"}}\n")
                    .getBytes(StandardCharsets.UTF_8));
            // JPMS descriptor: opt-in only (-Doptiforge.moduleInfo).
            if (!Bootstrap.legacy() && Boolean.getBoolean("optiforge.moduleInfo")) {
                put(zo, "module-info.class", moduleDescriptor());
            }
            put(zo, "optiforge/generated/GeneratedMod.class", generatedModClass());
            put(zo, "optiforge/generated/Notice.class", relocatedNotice());
            int nClasses = 0;
            if (stageClasses) {
                for (Map.Entry<String, Path> e : owns.entrySet()) {
                    // Dotted names become entry paths, for example net.optifine.Config becomes
                    // net/optifine/Config.class; each class is filtered through OwnRefs against
                    // the Forge class index.
                    put(zo, e.getKey().replace('.', '/') + ".class",
                            OwnRefs.apply(Files.readAllBytes(e.getValue()), e.getKey(), availableClasses));
                    nClasses++;
                }
            }
            int nAssets = 0;
            Set<String> seenEntries = new HashSet<>();
            // Every non-directory entry under assets/ is copied, and its name is remembered so
            // that a staged payload with the same path is not added twice.
            try (ZipFile jar = new ZipFile(optifineJar.toFile())) {
                Enumeration<? extends ZipEntry> en = jar.entries();
                while (en.hasMoreElements()) {
                    ZipEntry e = en.nextElement();
                    if (e.isDirectory()) continue;
                    String n = e.getName();
                    if (!n.startsWith("assets/")) continue;
                    try (InputStream in = jar.getInputStream(e)) {
                        put(zo, n, J8.readAll(in));
                    }
                    seenEntries.add(n);
                    nAssets++;
                }
            }

            // Staged OptiFine asset payloads; they never shadow the jar's own assets.
            int nPayloads = 0;
            // Payloads are taken from the cache only when staging is enabled and a cache dir
            // exists.
            Path assetsDir = assetsEnabled && cacheDir != null ? cacheDir.resolve("assets") : null;
            if (assetsDir != null && Files.isDirectory(assetsDir)) {
                try (Stream<Path> walk = Files.walk(assetsDir)) {
                    List<Path> files = walk.filter(p -> Files.isRegularFile(p))
                            .collect(Collectors.toList());
                    for (Path f : files) {
                        String n = assetsDir.relativize(f).toString().replace('\\', '/');
                        // The marker file is not copied, and any path already supplied by the
                        // OptiFine jar is skipped, so payloads never replace the jar's own assets.
                        if (n.equals("payload-count.txt") || seenEntries.contains(n)) continue;
                        put(zo, n, Files.readAllBytes(f));
                        seenEntries.add(n);
                        nPayloads++;
                    }
                }
            }
            log.append("library mod: ").append(staged.getFileName())
               .append(" (").append(nClasses).append(" classes, ").append(nAssets).append(" jar assets, ")
               .append(nPayloads).append(" OptiFine payload assets)\n");
        }
        // Replaces the previous staged jar only after the new one is complete.
        Files.move(tmp, staged, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes one whole entry. ZipOutputStream rejects a repeated entry name, which is why the
     * asset loops track the names they have written.
     */
    private static void put(ZipOutputStream zo, String name, byte[] bytes) throws IOException {
        zo.putNextEntry(new ZipEntry(name));
        zo.write(bytes);
        zo.closeEntry();
    }

    /** Open module descriptor for the staged mod. */
    static byte[] moduleDescriptor() {
        // The module-info class uses the Java 17 class file version, and ACC_OPEN opens every
        // package of the module for reflection.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(CLASS_FILE_JAVA_17, ACC_MODULE, "module-info", null, null, null);
        ModuleVisitor m = cw.visitModule("optiforge", ACC_OPEN, null);
        // java.base is marked ACC_MANDATED, as the implicit dependency every module has.
        m.visitRequire("java.base", ACC_MANDATED, null);
        for (String module : new String[] {
                "net.minecraftforge.eventbus",
                "net.minecraftforge.forgespi",
                "net.minecraftforge.fmlloader",
                "net.minecraftforge.coremod",
                "net.minecraftforge.mergetool.api",
                "net.minecraftforge.earlydisplay",
                "org.apache.logging.log4j",
                "org.apache.logging.log4j.core"}) {
            // These are plain requires, so each of these modules must be present when the module
            // graph is resolved.
            m.visitRequire(module, 0, null);
        }
        // Game and library modules are required static; those required plainly above are not
        // required again, since a module may name each module once.
        for (String module : new String[] {
                "minecraft",
                "net.minecraftforge.forge",
                "net.minecraftforge.fmlcore",
                "net.neoforged.bus",
                "net.neoforged.neoforge",
                "org.slf4j",
                "com.google.gson",
                "com.google.common",
                "org.objectweb.asm",
                "org.objectweb.asm.tree",
                "it.unimi.dsi.fastutil",
                "datafixerupper",
                "brigadier",
                "authlib",
                "org.joml",
                "org.lwjgl",
                "org.lwjgl.opengl"}) {
            // ACC_STATIC_PHASE makes each of these requirements optional at run time, so for
            // example a missing NeoForge or Forge module does not fail resolution.
            m.visitRequire(module, ACC_STATIC_PHASE, null);
        }
        m.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    /** The @Mod("optiforge") entry class; its constructor starts the notice watch. */
    static byte[] generatedModClass() {
        ClassWriter cw = new ClassWriter(0);
        // Legacy launches get a Java 8 class file and other launches Java 17, so the class matches
        // the runtime it is loaded on.
        cw.visit(Bootstrap.legacy() ? CLASS_FILE_JAVA_8 : CLASS_FILE_JAVA_17, ACC_PUBLIC | ACC_FINAL,
                "optiforge/generated/GeneratedMod", null, "java/lang/Object", null);
        MethodVisitor ctor = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        ctor.visitCode();
        // The constructor calls Object's constructor and then the static startWatch on the
        // relocated Notice, which must therefore be in the same jar.
        ctor.visitVarInsn(ALOAD, 0);
        ctor.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        ctor.visitMethodInsn(INVOKESTATIC, "optiforge/generated/Notice", "startWatch", "()V", false);
        ctor.visitInsn(RETURN);
        // One stack slot and one local, both for this; they are given by hand because the writer
        // was created with flags 0 and computes nothing.
        ctor.visitMaxs(1, 1);
        ctor.visitEnd();
        AnnotationVisitor mod =
                cw.visitAnnotation("Lnet/minecraftforge/fml/common/Mod;", true);
        mod.visit("value", "optiforge");
        mod.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    /** {@code pack_format} for a MC version; 15 when the version is unknown. */
    static int packFormat(String mc) {
        // A null version gets 15, the same as any version not listed.
        if (mc == null) return 15;
        String v = mc.trim();
        // Prefix tests cover every patch release of 1.13 to 1.16; from 1.20 on, exact matches are
        // needed.
        if (v.startsWith("1.13") || v.startsWith("1.14")) return 4;
        if (v.startsWith("1.15")) return 5;
        if (v.startsWith("1.16")) return 6;
        switch (v) {
            case "1.20": case "1.20.1": return 15;
            case "1.20.2":              return 18;
            case "1.20.3": case "1.20.4": return 22;
            case "1.20.5": case "1.20.6": return 32;
            case "1.21": case "1.21.1": return 34;
            case "1.21.2": case "1.21.3": return 42;
            case "1.21.4":              return 46;
            case "1.21.5":              return 55;
            case "1.21.6":              return 63;
            case "1.21.7": case "1.21.8": return 64;
            case "1.21.9":              return 69;
            case "1.21.10":             return 71;
            case "1.21.11":             return 75;
            default:
                // Versions that are not listed, such as 1.17 to 1.19 or a future 1.21 patch, fall
                // back to 15; any 26.x version gets 80.
                return v.startsWith("26.") ? 80 : 15;
        }
    }

    private static String classNameOf(byte[] classBytes, String fallbackPath) {
        try {
            ClassNode cn = new ClassNode();
            // Only the class name is needed, so debug info, frames and code are skipped while
            // parsing.
            new ClassReader(classBytes).accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES | ClassReader.SKIP_CODE);
            return cn.name.replace('/', '.');
        } catch (RuntimeException e) {
            // Bytes that ASM cannot parse fall back to the target path in dotted form.
            return fallbackPath.replace('/', '.');
        }
    }

    /**
     * The bundled 1.13.2 obf->srg table bound to the base jar, with the
     * OptiFine class hierarchy preloaded, or null.
     */
    private static ObfNamespaceRemap loadObfRemap(Path payloadJar, Path baseJar, StringBuilder log) {
        // The table is a bundled resource; an artifact without it cannot prepare a notch payload.
        String res = "/optiforge/mappings/1.13.2-obf-to-srg.tsrg";
        try (InputStream in = OptifinePack.class.getResourceAsStream(res)) {
            if (in == null) {
                log.append("no ").append(res).append(" in this artifact; the 1.13.2 payload cannot be renamed into the Forge runtime namespace\n");
                return null;
            }
            // The table is bound to the base jar when it is loaded.
            ObfNamespaceRemap remap = ObfNamespaceRemap.load(in, baseJar);
            try (ZipFile zf = new ZipFile(payloadJar.toFile())) {
                // The hierarchy of the payload jar's net/optifine/ classes is preloaded before any
                // remap runs.
                remap.preloadHierarchy(zf, "net/optifine/");
            }
            return remap;
        } catch (Exception e) {
            // Any exception, including runtime ones from loading or preloading, is logged and
            // yields null, which prepare turns into an IOException.
            log.append("could not load the obf->runtime mapping: ").append(e).append('\n');
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Cache
    // ------------------------------------------------------------------

    private static String key(Path optifineJar, Path baseJar, String settings) {
        // The key has the form "v12-" + 16 hex digits of the OptiFine jar's SHA-256 + "-" + 8 hex
        // digits of the base jar's + "-" + 8 hex digits of the settings' hash. A change to either
        // jar, to the settings, or to PACK_VERSION, selects a fresh cache directory.
        return PACK_VERSION + "-" + hashFile(optifineJar, 16) + "-" + hashFile(baseJar, 8)
                + "-" + String.format(Locale.ROOT, "%08x", settings.hashCode());
    }

    /**
     * Hex SHA-256 cut to take characters: 16 for the OptiFine jar and 8 for the base jar and the
     * mapping table. Any failure, including a null path, yields "nohash", so two unreadable files
     * give the same key part.
     */
    private static String hashFile(Path file, int take) {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte, 64 characters in all before truncation.
            for (byte b : md.digest()) sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.substring(0, Math.min(take, sb.length()));
        } catch (Exception e) {
            return "nohash";
        }
    }

    private static OptifinePack loadFromCache(Path optifineJar, Path baseJar, Path cacheDir,
                                              String key, SrgRemap remap, StringBuilder log) {
        Path manifest = cacheDir.resolve("manifest.txt");
        // manifest.txt is what marks a hit; writeCache writes it last, after the patched and own
        // files.
        if (!Files.isRegularFile(manifest)) return null;
        try {
            String meta = J8.readString(manifest);
            Map<String, byte[]> patched = new LinkedHashMap<>();
            Path patchedDir = cacheDir.resolve("patched");
            if (Files.isDirectory(patchedDir)) {
                try (Stream<Path> s = Files.walk(patchedDir)) {
                    List<Path> files = s.filter(p -> Files.isRegularFile(p)).collect(Collectors.toList());
                    for (Path p : files) {
                        String rel = patchedDir.relativize(p).toString().replace('\\', '/');
                        // Every file under patched/ is taken to end in .class, as writeCache
                        // writes them; the last six characters are cut without checking.
                        String cls = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
                        patched.put(cls, Files.readAllBytes(p));
                    }
                }
            }
            Map<String, Path> owns = collectOwnClasses(cacheDir, log);
            log.append("pack cache hit: ").append(cacheDir).append('\n');
            // The cached manifest lines are copied into the log in place of the counts a full run
            // prints.
            log.append(meta);
            // Failure and token counts are zero on a cache hit because they are not stored in the
            // cache.
            return new OptifinePack(optifineJar, baseJar, cacheDir, patched, owns, 0, 0, 0, remap != null, key);
        } catch (IOException e) {
            log.append("could not read pack cache: ").append(e).append('\n');
            return null;
        }
    }

    /** Dotted class name -> extracted own-class file under {@code <cache>/own/}. */
    private static Map<String, Path> collectOwnClasses(Path cacheDir, StringBuilder log) {
        Map<String, Path> owns = new LinkedHashMap<>();
        Path ownDir = cacheDir.resolve("own");
        // A missing own/ directory gives an empty map, which makes prepare fall back to a temp
        // dir.
        if (!Files.isDirectory(ownDir)) return owns;
        try (Stream<Path> s = Files.walk(ownDir)) {
            List<Path> files = s.filter(p -> Files.isRegularFile(p)).collect(Collectors.toList());
            for (Path p : files) {
                String rel = ownDir.relativize(p).toString().replace('\\', '/');
                // Files under own/ that do not end in .class are ignored.
                if (!rel.endsWith(".class")) continue;
                String cls = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
                owns.put(cls, p);
            }
        } catch (IOException e) {
            log.append("could not read cached own classes: ").append(e).append('\n');
        }
        // The empty case is also logged when the walk failed part way.
        if (owns.isEmpty()) log.append("pack cache has no own classes\n");
        return owns;
    }

    /**
     * The SRG renumber table for a 1.17.1 runtime, or null for other versions
     * or with -Doptiforge.renumber=off.
     */
    private static SrgRemap loadSrgRenumber(StringBuilder log) {
        // Only an exact "1.17.1" runtime uses the renumber table.
        if (!"1.17.1".equals(mcVersion)) return null;
        // Only "off", trimmed and case ignored, disables it; any other value, including the
        // default "auto", loads the table, and prepare then applies its 64-token threshold.
        if ("off".equalsIgnoreCase(System.getProperty("optiforge.renumber", "auto").trim())) return null;
        String res = "/optiforge/mappings/1.17.1-srg-renumber.tsv";
        try (InputStream in = OptifinePack.class.getResourceAsStream(res)) {
            // A missing resource returns null without a log line.
            if (in == null) return null;
            SrgRemap m = SrgRemap.loadRenumber(in);
            log.append("SRG renumber table: ").append(res).append(" (").append(m.size()).append(" entries)\n");
            return m;
        } catch (IOException e) {
            log.append("could not load ").append(res).append(": ").append(e).append('\n');
            return null;
        }
    }

    private static void writeCache(Path cacheDir, String key, Map<String, byte[]> payload,
                                   Path optifineJar, SrgRemap remap, ObfNamespaceRemap obfRemap, SrgRemap renumber,
                                   StringBuilder log, Set<String> unrenamed) {
        try {
            // Each patched class is written under patched/ at its package path, e.g.
            // net.optifine.Config becomes patched/net/optifine/Config.class.
            Files.createDirectories(cacheDir.resolve("patched"));
            for (Map.Entry<String, byte[]> e : payload.entrySet()) {
                Path out = cacheDir.resolve("patched").resolve(e.getKey().replace('.', File.separatorChar) + ".class");
                Files.createDirectories(out.getParent());
                Files.write(out, e.getValue());
            }
            // Own classes are extracted with the same remaps the payload received, including the
            // renumber map only when prepare kept it.
            int nOwn = writeOwnClasses(optifineJar, remap, obfRemap, renumber, cacheDir.resolve("own"), log, unrenamed);
            // The manifest is written last, so a write that fails earlier leaves no manifest and
            // the next launch treats the key as a miss.
            J8.writeString(cacheDir.resolve("manifest.txt"), "optifine=" + optifineJar.getFileName()
                    + "\npatched=" + payload.size() + "\nown=" + nOwn + "\n");
        } catch (IOException e) {
            // Write errors are logged and not rethrown, so preparation continues with the
            // in-memory payload.
            log.append("could not write pack cache: ").append(e).append('\n');
        }
    }

    /** Renames own classes into a fresh temp dir when caching is unavailable. */
    private static Map<String, Path> writeOwnToTemp(Path optifineJar, SrgRemap remap, ObfNamespaceRemap obfRemap,
                                                    SrgRemap renumber, StringBuilder log, Set<String> unrenamed) throws IOException {
        // A new temp directory is created on every call; nothing here deletes it.
        Path tmp = Files.createTempDirectory("optiforge-own-");
        // The returned count is not used; the map is built from what the walk finds on disk.
        writeOwnClasses(optifineJar, remap, obfRemap, renumber, tmp, log, unrenamed);
        Map<String, Path> owns = new LinkedHashMap<>();
        // Files not ending in .class are skipped, and names are turned dotted in the same way as
        // collectOwnClasses.
        try (Stream<Path> s = Files.walk(tmp)) {
            List<Path> files = s.filter(p -> Files.isRegularFile(p)).collect(Collectors.toList());
            for (Path p : files) {
                String rel = tmp.relativize(p).toString().replace('\\', '/');
                if (!rel.endsWith(".class")) continue;
                owns.put(rel.substring(0, rel.length() - ".class".length()).replace('/', '.'), p);
            }
        }
        return owns;
    }

    /**
     * Extracts the own classes from the OptiFine jar into outDir and returns
     * their count: the srg/ tree with its prefix stripped and srg-remapped,
     * or for an obf payload the net/optifine/ tree kept in place and
     * obf->runtime remapped; the 1.17.1 renumber applies to both.
     */
    private static int writeOwnClasses(Path optifineJar, SrgRemap remap, ObfNamespaceRemap obfRemap, SrgRemap renumber,
                                       Path outDir, StringBuilder log, Set<String> unrenamed) throws IOException {
        int n = 0;
        int renamed = 0;
        // A notch payload keeps its classes under net/optifine/, while an srg payload carries them
        // under srg/.
        String prefix = obfRemap != null ? "net/optifine/" : "srg/";
        try (ZipFile zf = new ZipFile(optifineJar.toFile())) {
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                String name = e.getName();
                // Only class entries below the chosen root are extracted; resources and other
                // classes are left out.
                if (name.startsWith(prefix) && name.endsWith(".class")) {
                    byte[] b;
                    try (InputStream in = zf.getInputStream(e)) {
                        b = J8.readAll(in);
                    }
                    // The obf bridge takes precedence, and the srg remap applies only when there
                    // is no bridge.
                    if (obfRemap != null) {
                        b = obfRemap.remap(b);
                    } else if (remap != null) {
                        SrgRemap.Result r = remap.remap(b, unrenamed);
                        renamed += r.renamed;
                        b = r.bytes;
                    }
                    // The renumber table runs after the naming remap, as it does for the patched
                    // payload in prepare.
                    if (renumber != null) {
                        SrgRemap.Result r = renumber.remap(b);
                        renamed += r.renamed;
                        b = r.bytes;
                    }
                    // Example: srg/net/optifine/Config.class is written as
                    // net/optifine/Config.class under outDir, while a notch payload keeps the full
                    // entry name.
                    Path out = outDir.resolve((obfRemap != null ? name : name.substring(prefix.length())).replace('/', File.separatorChar));
                    Files.createDirectories(out.getParent());
                    Files.write(out, b);
                    n++;
                }
            }
        }
        log.append("own classes: ").append(n)
                .append(obfRemap != null ? " (root net/optifine, obf->runtime remapped)" : "")
                .append(", remapped tokens ").append(renamed).append('\n');
        // For a notch payload the bridge's interface override mismatches are reported after all
        // classes are remapped.
        if (obfRemap != null) {
            log.append("own class interface assertions: ").append(obfRemap.overrideMisses()).append(" mismatch(es)");
            if (!obfRemap.overrideMissExamples().isEmpty()) {
                log.append(' ').append(obfRemap.overrideMissExamples());
            }
            log.append('\n');
        }
        // The count covers every class written, whether or not it was renamed.
        return n;
    }

    /**
     * Reads baseJar's file name, so the pack needs a non-null base jar here.
     */
    public String summary() {
        return "pack " + key + ": " + patchedCount + " patched classes (failures " + patchFailures + "), "
                + ownClasses.size() + " own classes, remap " + (remapApplied ? "on" : "off")
                + " [" + renamedTokens + " renamed, " + unmappedTokens + " unmapped], base " + baseJar.getFileName();
    }
}
