package obdatix.cn.optiforge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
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
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Rewrites obfuscated-namespace class and member references in bytecode to runtime names, using an
 * obf-&gt;runtime table.
 *
 * <p>A member reference is looked up on its named owner first, then up that owner's superclass and
 * interface chain, so a reference through a subclass still finds the entry of the declaring class.
 * Obfuscated-looking references that match no entry, and interface overrides that did not end up with
 * the expected runtime name, are counted and sampled for the build log.
 */
public final class ObfNamespaceRemap {
    // field member key:  owner \u0000 name
    // method member key: owner \u0000 name \u0000 desc
    private final Map<String, String> classMap;
    private final Map<String, String> fieldMap;
    private final Map<String, String> methodMap;

    /** class -> superclass (internal names), used to find a member's real owner. */
    private final Map<String, String> superMap = new HashMap<>();
    /** class -> directly-implemented interfaces (internal names), also for real-owner resolution. */
    private final Map<String, List<String>> interfaceMap = new HashMap<>();
    /** every interface that some known class implements. */
    private final Set<String> interfaceNames = new HashSet<>();

    private final Remapper remapper;

    private int remappedRefs;
    /** Obf-looking references on mapped classes that no table entry matched -> NOT renamed. */
    private int unresolvedRefs;
    private final List<String> unresolvedExamples = new ArrayList<>();
    /** Interface overrides that do not carry an expected runtime name after renaming. */
    private int overrideMisses;
    private final List<String> overrideMissExamples = new ArrayList<>();
    /** Cap on examples sampled (keeps the build log readable). */
    private static final int MAX_EXAMPLES = 8;

    private ObfNamespaceRemap(Map<String, String> classMap, Map<String, String> fieldMap, Map<String, String> methodMap) {
        this.classMap = classMap;
        this.fieldMap = fieldMap;
        this.methodMap = methodMap;

        this.remapper = new Remapper() {
            @Override
            public String map(String type) {
                String mapped = ObfNamespaceRemap.this.classMap.get(type);
                return mapped != null ? mapped : type;
            }

            @Override
            public String mapFieldName(String owner, String name, String desc) {
                String mapped = ObfNamespaceRemap.this.resolve(owner, name, null, true);
                if (mapped != null) {
                    ObfNamespaceRemap.this.remappedRefs++;
                    return mapped;
                }
                ObfNamespaceRemap.this.countUnresolved(owner, name, true);
                return name;
            }

            @Override
            public String mapMethodName(String owner, String name, String desc) {
                if (name.startsWith("<")) {
                    return name; // <init>/<clinit> keep their names
                }
                String mapped = ObfNamespaceRemap.this.resolve(owner, name, desc, false);
                if (mapped != null) {
                    ObfNamespaceRemap.this.remappedRefs++;
                    return mapped;
                }
                ObfNamespaceRemap.this.countUnresolved(owner, name, false);
                return name;
            }
        };
    }

    /** Parse the obf-&gt;runtime table. Hierarchy comes from the given jar (see {@link #loadHierarchy}). */
    public static ObfNamespaceRemap load(InputStream in, Path rtJarForHierarchy) throws IOException {
        Map<String, String> classMap = new HashMap<>();
        Map<String, String> fieldMap = new HashMap<>();
        Map<String, String> methodMap = new HashMap<>();
        String content = new String(J8.readAll(in), StandardCharsets.UTF_8);
        String currentClass = null;
        for (String line : content.split("\\R")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.charAt(0) != '\t') {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 2) {
                    currentClass = parts[0];
                    classMap.put(parts[0], parts[1]);
                }
            } else {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 3 && parts[1].startsWith("(")) { // method: name desc runtimeName
                    methodMap.put(currentClass + "\0" + parts[0] + "\0" + parts[1], parts[2]);
                } else if (parts.length >= 2) { // field: name runtimeName
                    fieldMap.put(currentClass + "\0" + parts[0], parts[1]);
                }
            }
        }
        ObfNamespaceRemap remap = new ObfNamespaceRemap(classMap, fieldMap, methodMap);
        remap.loadHierarchy(rtJarForHierarchy);
        return remap;
    }

    /** Read class/superclass/interface edges from every class in the jar. Purely structural — no list to maintain. */
    private void loadHierarchy(Path rtJar) throws IOException {
        try (ZipFile zip = new ZipFile(rtJar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!name.endsWith(".class") || name.equals("module-info.class")) {
                    continue;
                }
                // An entry that fails to parse must not abort the whole-jar scan.
                try (InputStream in = zip.getInputStream(entry)) {
                    ClassNode node = new ClassNode();
                    new ClassReader(J8.readAll(in)).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    if (node.superName != null) superMap.put(node.name, node.superName);
                    if (node.interfaces != null && !node.interfaces.isEmpty()) {
                        interfaceMap.put(node.name, new ArrayList<>(node.interfaces));
                        interfaceNames.addAll(node.interfaces);
                    }
                } catch (RuntimeException ignored) {
                    // unparsable entry: skip, keep scanning
                }
            }
        }
    }

    /**
     * Resolve an obfuscated member reference to its runtime name by climbing the hierarchy.
     *
     * <p>The table key {@code owner\0name[\0desc]} holds on the declaring class, but a reference may name
     * a subclass. So when the immediate owner misses we walk up {@code owner -> superclass -> interfaces}.
     * A key that matches nothing anywhere is left untouched.
     */
    private String resolve(String owner, String name, String desc, boolean isField) {
        if (owner == null) {
            return null;
        }
        ArrayDeque<String> queue = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        queue.add(owner);
        while (!queue.isEmpty()) {
            String cls = queue.poll();
            if (!seen.add(cls)) {
                continue;
            }
            String mapped = isField
                    ? fieldMap.get(cls + "\0" + name)
                    : methodMap.get(cls + "\0" + name + "\0" + desc);
            if (mapped != null) {
                return mapped;
            }
            String sup = superMap.get(cls);
            if (sup != null) {
                queue.add(sup);
            }
            List<String> ifaces = interfaceMap.get(cls);
            if (ifaces != null) {
                queue.addAll(ifaces);
            }
        }
        return null;
    }

    /** Count an obf-looking reference that resolved to nothing as "should-have-renamed-but-didn't". */
    private void countUnresolved(String owner, String name, boolean isField) {
        // obf-style identifier AND the owner is a class in the table, yet no member key matched.
        boolean obfName = name.matches("[a-z][a-z0-9]{0,3}") || name.matches("[a-z][a-z0-9]*_[a-z0-9]?");
        if (!obfName || !classMap.containsKey(owner)) {
            return;
        }
        unresolvedRefs++;
        if (unresolvedExamples.size() < MAX_EXAMPLES) {
            String kind = isField ? "field " : "method ";
            unresolvedExamples.add(kind + classMap.get(owner) + "." + name);
        }
    }

    /**
     * Read the hierarchy edges of the classes under {@code prefix} in the given jar. Never overrides an
     * edge already known; unreadable entries are skipped.
     */
    public void preloadHierarchy(ZipFile payload, String prefix) {
        Enumeration<? extends ZipEntry> entries = payload.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            if (!name.startsWith(prefix) || !name.endsWith(".class")) {
                continue;
            }
            try (InputStream in = payload.getInputStream(entry)) {
                ClassNode node = new ClassNode();
                new ClassReader(J8.readAll(in)).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (node.name == null || superMap.containsKey(node.name)) {
                    continue;
                }
                if (node.superName != null) superMap.put(node.name, node.superName);
                if (node.interfaces != null && !node.interfaces.isEmpty()) {
                    interfaceMap.put(node.name, new ArrayList<>(node.interfaces));
                    interfaceNames.addAll(node.interfaces);
                }
            } catch (Exception ignored) {
                // ignore unreadable classes
            }
        }
    }

    /** Remap one class's bytes and return the rewritten class. */
    public byte[] remap(byte[] data) {
        // Add this class's own edges to the hierarchy FIRST so its overrides resolve.
        ClassNode selfNode = new ClassNode();
        new ClassReader(data).accept(selfNode, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (selfNode.name != null && !superMap.containsKey(selfNode.name)) {
            if (selfNode.superName != null) superMap.put(selfNode.name, selfNode.superName);
            if (selfNode.interfaces != null && !selfNode.interfaces.isEmpty()) {
                interfaceMap.put(selfNode.name, new ArrayList<>(selfNode.interfaces));
                interfaceNames.addAll(selfNode.interfaces);
            }
        }

        // Snapshot the names each interface override should carry, BEFORE renaming.
        Map<String, Set<String>> expected = expectedInterfaceOverrides(selfNode);

        ClassWriter writer = new ClassWriter(0);
        new ClassReader(data).accept(new ClassRemapper(writer, remapper), 0);
        byte[] out = writer.toByteArray();

        if (!expected.isEmpty()) {
            verifyOverrides(selfNode.name, out, expected);
        }
        return out;
    }

    /**
     * For every non-private, non-static, non-abstract method of {@code cls} that has a table entry on one
     * of its interfaces (own or inherited), compute the runtime name + remapped descriptor it must carry,
     * so it can be verified after renaming. Keyed by {@code name\0inputDesc}.
     */
    private Map<String, Set<String>> expectedInterfaceOverrides(ClassNode cls) {
        Map<String, Set<String>> result = new HashMap<>();
        Set<String> allIfaces = new LinkedHashSet<>();
        if (cls.interfaces != null) allIfaces.addAll(cls.interfaces);
        // walk the superclass chain so a method can override a grandparent's interface contract
        String cur = cls.superName;
        Set<String> chain = new HashSet<>();
        while (cur != null && chain.add(cur)) {
            List<String> ifaces = interfaceMap.get(cur);
            if (ifaces != null) allIfaces.addAll(ifaces);
            cur = superMap.get(cur);
        }
        if (allIfaces.isEmpty()) return result;
        for (MethodNode mn : cls.methods) {
            if (mn.name.startsWith("<") || (mn.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT)) != 0) {
                continue;
            }
            Set<String> expected = new LinkedHashSet<>();
            ArrayDeque<String> queue = new ArrayDeque<>(allIfaces);
            Set<String> seen = new HashSet<>();
            while (!queue.isEmpty()) {
                String iface = queue.poll();
                if (!seen.add(iface)) continue;
                String mapped = methodMap.get(iface + "\0" + mn.name + "\0" + mn.desc);
                if (mapped != null) {
                    // expected runtime method: mapped name + the remapped descriptor
                    expected.add(mapped + remapper.mapMethodDesc(mn.desc));
                }
                List<String> supers = interfaceMap.get(iface);
                if (supers != null) queue.addAll(supers);
            }
            if (!expected.isEmpty()) {
                result.put(mn.name + "\0" + mn.desc, expected);
            }
        }
        return result;
    }

    /** After renaming, each expected interface method must exist in the OUTPUT bytes. */
    private void verifyOverrides(String className, byte[] out, Map<String, Set<String>> expected) {
        ClassNode after = new ClassNode();
        new ClassReader(out).accept(after, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        Set<String> methods = new HashSet<>();
        for (MethodNode mn : after.methods) {
            // an abstract method implements nothing
            if ((mn.access & Opcodes.ACC_ABSTRACT) != 0) continue;
            methods.add(mn.name + mn.desc);
        }
        for (Map.Entry<String, Set<String>> e : expected.entrySet()) {
            boolean ok = false;
            for (String want : e.getValue()) {
                if (methods.contains(want)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                overrideMisses++;
                if (overrideMissExamples.size() < MAX_EXAMPLES) {
                    overrideMissExamples.add(className + ": " + e.getKey().replace('\0', ' ') + " -> expected " + e.getValue());
                }
            }
        }
    }

    /** Short summary for the build log. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("obf->runtime map: ").append(classMap.size()).append(" classes, ")
                .append(fieldMap.size()).append(" fields, ").append(methodMap.size()).append(" methods")
                .append("; remapped ").append(remappedRefs).append(" member ref(s)");
        if (unresolvedRefs > 0) {
            sb.append(", ").append(unresolvedRefs).append(" obf-looking ref(s) not in the table");
            if (!unresolvedExamples.isEmpty()) {
                sb.append(" e.g. ").append(unresolvedExamples);
            }
        }
        if (overrideMisses > 0) {
            sb.append("; ").append(overrideMisses)
                    .append(" interface override(s) NOT renamed");
            if (!overrideMissExamples.isEmpty()) {
                sb.append(" e.g. ").append(overrideMissExamples);
            }
        }
        return sb.toString();
    }

    public int unresolvedRefs() {
        return unresolvedRefs;
    }

    public int overrideMisses() {
        return overrideMisses;
    }

    public List<String> overrideMissExamples() {
        return overrideMissExamples;
    }
}
