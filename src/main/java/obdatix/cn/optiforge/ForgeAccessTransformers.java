package obdatix.cn.optiforge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Forge's access transformers, read from the
 * {@code META-INF/accesstransformer.cfg} files of the running line and
 * applied to class bytes through {@link #transform}.
 */
public final class ForgeAccessTransformers {

    /**
     * One parsed config line. member is "" for a class-level grant and "*" for a wildcard over
     * every field and method.
     */
    private static final class Grant {
        final String member;     // member name, "" for class grants, "*" = all
        final String descriptor; // descriptor to match, "" matches any
        final int access;        // new access level (ASM constants)
        final boolean clearFinal;
        final boolean wildcard;
        /** Name given after '#' in the config line; matched besides {@link #member}. */
        String alternate = "";

        Grant(String member, String descriptor, int access, boolean clearFinal) {
            this.member = member;
            this.descriptor = descriptor;
            this.access = access;
            this.clearFinal = clearFinal;
            this.wildcard = "*".equals(member);
        }
    }

    /**
     * Keyed by dotted class name so it matches the dotName given to transform; grants for a class
     * are applied in config order.
     */
    private final Map<String, List<Grant>> grants = new HashMap<String, List<Grant>>();

    private SrgRemap remap;
    private boolean widenOnly;

    /**
     * Gathers the access transformers of the running line.
     *
     * <p>Configs are read from the runtime jars, every jar next to one of
     * them and the jars in the game's {@code mods/} directory. When none of
     * those carries an {@code accesstransformer.cfg}, the classpath jars of
     * the {@code <mc>-<forge>} line are tried, then
     * {@code libraries/net/minecraftforge/forge/<mc>-<forge>/} under the game
     * directory or any of its parents. A summary line is appended to
     * {@code provenance}.</p>
     */
    public static ForgeAccessTransformers load(SrgRemap remap, Path gameDir, boolean widenOnly,
                                               String mc, String forge,
                                               StringBuilder provenance) {
        ForgeAccessTransformers at = new ForgeAccessTransformers();
        at.widenOnly = widenOnly;
        at.remap = remap;
        int grantCount = 0, fileCount = 0;
        // Runtime jars of the line, plus every jar in the same directories.
        LinkedHashSet<Path> chosen = new LinkedHashSet<Path>(LaunchPaths.runtimeJars(gameDir, mc, forge));
        // Iterates a copy because chosen grows inside the loop. Only directories of the original
        // runtime jars are listed, so siblings do not pull in their own neighbours.
        for (Path sibling : new ArrayList<Path>(chosen)) {
            Path parent = sibling.getParent();
            if (parent != null && Files.isDirectory(parent)) {
                try (DirectoryStream<Path> dir = Files.newDirectoryStream(parent, "*.jar")) {
                    for (Path p : dir) {
                        if (!chosen.contains(p)) chosen.add(p);
                    }
                } catch (IOException e) {
                }
            }
        }
        // The game's own mod jars.
        if (gameDir != null) {
            Path modsDir = gameDir.resolve("mods");
            if (Files.isDirectory(modsDir)) {
                try (DirectoryStream<Path> dir = Files.newDirectoryStream(modsDir, "*.jar")) {
                    for (Path p : dir) chosen.add(p);
                } catch (IOException e) {
                }
            }
        }
        // All chosen jars are parsed and their grants accumulate; the same config in two jars is
        // counted twice, though applying an identical grant twice gives the same flags.
        for (Path jar : new ArrayList<Path>(chosen)) {
            grantCount += at.parseConfig(jar);
            if (at.foundIn(jar)) fileCount++;
        }
        // Runs only when nothing so far carried a config. With a blank mc or forge the line is "",
        // and every classpath jar is tried.
        if (fileCount == 0) {
            // No selected jar carries a config: try the classpath jars of the
            // running line (all of them when the line is unknown).
            String line = !J8.isBlank(mc) && !J8.isBlank(forge) ? mc + "-" + forge : "";
            for (Path jar : LaunchPaths.jars(gameDir)) {
                if (chosen.contains(jar)) continue;
                // Backslashes are normalised so Windows paths match the "/forge/<line>/" and
                // "/versions/<line>/" tests.
                String key = jar.toString().replace('\\', '/');
                if (!line.isEmpty() && !key.contains("/forge/" + line + "/")
                        && !key.contains("/versions/" + line + "/")) {
                    continue;
                }
                grantCount += at.parseConfig(jar);
                if (at.foundIn(jar)) fileCount++;
            }
        }
        if (fileCount == 0) {
            // Last resort: a libraries/ directory holding the Forge distribution
            // for the running line (libraries/net/minecraftforge/forge/<mc>-<forge>/).
            String line = !J8.isBlank(mc) && !J8.isBlank(forge) ? mc + "-" + forge : "";
            // This stage needs both versions; without them there is no directory name to look for.
            if (!line.isEmpty()) {
                // Walk up from the game directory; each ancestor may hold a libraries/ directory.
                for (Path anc = gameDir; anc != null; anc = anc.getParent()) {
                    Path cand = anc.resolve("libraries").resolve("net").resolve("minecraftforge")
                            .resolve("forge").resolve(line);
                    if (Files.isDirectory(cand)) {
                        try (DirectoryStream<Path> dir = Files.newDirectoryStream(cand, "*.jar")) {
                            for (Path p : dir) {
                                if (chosen.contains(p)) continue;
                                grantCount += at.parseConfig(p);
                                if (at.foundIn(p)) fileCount++;
                            }
                        } catch (IOException e) {
                        }
                        // Stops at the nearest ancestor that yielded a config; an ancestor whose
                        // directory holds no config lets the walk continue upward.
                        if (fileCount > 0) break;
                    }
                }
            }
        }
        // For example "access transformers: 12 grant(s) from 1 config file(s) of the running line
        // (1.20.1-47.2.0)".
        provenance.append("access transformers: ").append(grantCount).append(" grant(s) from ")
                  .append(fileCount).append(" config file(s) of the running line");
        if (!J8.isBlank(mc)) {
            provenance.append(" (").append(mc);
            if (!J8.isBlank(forge)) provenance.append("-").append(forge);
            provenance.append(')');
        }
        provenance.append('\n');
        return at;
    }

    /** Whether {@code jar} carried an access transformer config. */
    private boolean foundIn(Path jar) {
        // the caller checks existence of the cfg through this marker
        return configJars.contains(jar);
    }

    /**
     * Instance initialisers run at construction, so this set exists before load calls parseConfig,
     * despite being declared below it.
     */
    private final Set<Path> configJars = new HashSet<Path>();

    /**
     * Returns the number of grants added. A jar is marked as found even when its config yields no
     * grant. An unreadable jar counts 0 and is not marked.
     */
    private int parseConfig(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry cfg = zip.getEntry("META-INF/accesstransformer.cfg");
            if (cfg == null) return 0;
            configJars.add(jar);
            try (InputStream in = zip.getInputStream(cfg)) {
                return parse(new String(J8.readAll(in), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The "-f" forms share the visibility of their base keyword, and fdefault maps to 0
     * (package-private). -1 makes the caller skip the line.
     */
    private static int accessFor(String keyword) {
        if ("public".equals(keyword) || "public-f".equals(keyword)) return Opcodes.ACC_PUBLIC;
        if ("protected".equals(keyword) || "protected-f".equals(keyword)) return Opcodes.ACC_PROTECTED;
        if ("private".equals(keyword) || "private-f".equals(keyword)) return Opcodes.ACC_PRIVATE;
        if ("fdefault".equals(keyword) || "fdefault-f".equals(keyword)) return 0;
        return -1;
    }

    private int parse(String cfg) {
        int count = 0;
        // \R splits on any line break, so CRLF and LF configs parse alike.
        for (String rawLine : cfg.split("\\R")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String alt = "";
            // For "public <class> <field> # <word> ...", alt becomes <word>; text after the first
            // space of the comment is dropped.
            int hash = line.indexOf('#');
            if (hash >= 0) {
                // the first word after "#" is kept as an alternate member name
                String comment = line.substring(hash + 1).trim();
                int sp = comment.indexOf(' ');
                alt = sp > 0 ? comment.substring(0, sp) : comment;
                line = line.substring(0, hash).trim();
            }
            if (line.isEmpty()) continue;
            String[] parts = line.split("\\s+");
            // A class-level grant never gets an alternate, because only the member grants below
            // read alt.
            if (parts.length == 2) {
                // class-level grant: <access> <classname>
                String kw = parts[0];
                int access = accessFor(kw);
                if (access < 0) continue;
                String owner = parts[1].replace('/', '.');
                grants.computeIfAbsent(owner, k -> new ArrayList<Grant>())
                        .add(new Grant("", "", access, kw.endsWith("-f")));
                count++;
                continue;
            }
            if (parts.length < 3) continue;
            String kw = parts[0];
            int access = accessFor(kw);
            if (access < 0) continue;
            boolean clearFinal = kw.endsWith("-f");
            // grants are keyed by dotted class name
            String owner = parts[1].replace('/', '.');
            String member = parts[2];
            String desc = "";
            // A method descriptor may be glued to the name, as in "name(I)V", or given as a fourth
            // token; without either, desc stays "" and matches every overload.
            int paren = member.indexOf('(');
            if (paren >= 0) {
                desc = member.substring(paren);
                member = member.substring(0, paren);
            } else if (parts.length >= 4) {
                desc = parts[3];
            }
            // Wildcards skip the remap and the alternate, since they match every member by
            // definition.
            if (member.equals("*")) {
                grants.computeIfAbsent(owner, k -> new ArrayList<Grant>())
                        .add(new Grant("*", "", access, clearFinal));
                count++;
                continue;
            }
            // use the official name when the remap knows the configured one
            if (remap != null) {
                String official = remap.officialName(member);
                if (official != null) member = official;
            }
            Grant grant = new Grant(member, desc, access, clearFinal);
            grant.alternate = alt;
            grants.computeIfAbsent(owner, k -> new ArrayList<Grant>()).add(grant);
            count++;
        }
        return count;
    }

    /** True when no grant exists for any class. */
    public boolean isEmpty() {
        return grants.isEmpty();
    }

    /** Applies the grants for {@code dotName}; returns {@code bytes} unchanged when none applies. */
    public byte[] transform(byte[] bytes, String dotName) {
        List<Grant> gs = grants.get(dotName);
        // Returns the caller's own array, unparsed, when the class has no grants.
        if (gs == null || gs.isEmpty()) return bytes;
        ClassNode node = new ClassNode();
        // Flags 0 keep frames and debug info, which ClassWriter(0) then writes back unchanged.
        new ClassReader(bytes).accept(node, 0);
        int applied = 0;
        for (Grant g : gs) {
            // Class-level grants follow the configured widenOnly and are never forced to
            // widen-only.
            if (g.member.isEmpty()) {
                node.access = widen(node.access, g.access, g.clearFinal, widenOnly);
                applied++;
                continue;
            }
            // wildcard grants are always applied widen-only
            boolean onlyWiden = widenOnly || g.wildcard;
            for (FieldNode f : node.fields) {
                if ((g.wildcard || f.name.equals(g.member) || f.name.equals(g.alternate))
                        && (g.descriptor.isEmpty() || f.desc.equals(g.descriptor))) {
                    f.access = widen(f.access, g.access, g.clearFinal, onlyWiden);
                    applied++;
                }
            }
            for (MethodNode m : node.methods) {
                if ((g.wildcard || m.name.equals(g.member) || m.name.equals(g.alternate))
                        && (g.descriptor.isEmpty() || m.desc.equals(g.descriptor))) {
                    m.access = widen(m.access, g.access, g.clearFinal, onlyWiden);
                    applied++;
                }
            }
        }
        // applied counts matches, not changes, so a match that leaves every flag equal still
        // re-serialises the class.
        if (applied == 0) return bytes;
        // only access flags changed, so frames and maxs are written as read
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * The access level the member ends up with.
     *
     * <p>The visibility bits of {@code current} are replaced by
     * {@code granted}. With {@code widenOnly}, the member never loses visibility
     * (private, package-private, protected, public in rising order). {@code clearFinal} also
     * drops {@code ACC_FINAL}.</p>
     */
    private int widen(int current, int granted, boolean clearFinal, boolean widenOnly) {
        final int MASK = Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED;
        int widened = granted & MASK;
        int now = current & MASK;
        // Examples: public granted private or fdefault stays public; protected granted private
        // stays protected; package-private granted private stays package-private.
        if (widenOnly && rank(widened) < rank(now)) {
            widened = now;
        }
        // Bits outside the visibility mask, such as static or synthetic, are carried over
        // untouched.
        int result = (current & ~MASK) | widened;
        // "-f" grants remove ACC_FINAL
        return clearFinal ? result & ~Opcodes.ACC_FINAL : result;
    }

    /** The place of a visibility level in the order private, package-private, protected, public. */
    private static int rank(int visibility) {
        switch (visibility) {
            case Opcodes.ACC_PUBLIC: return 3;
            case Opcodes.ACC_PROTECTED: return 2;
            case Opcodes.ACC_PRIVATE: return 0;
            default: return 1;
        }
    }
}
