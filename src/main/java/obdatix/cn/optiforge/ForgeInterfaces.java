package obdatix.cn.optiforge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * An index of the classes on the runtime classpath, and removal of Forge
 * interfaces from a class when that index cannot satisfy them.
 */
public final class ForgeInterfaces {

    private ForgeInterfaces() {
    }

    /**
     * All class names available on the runtime classpath, read from the jar
     * indexes once. Never touches a class loader.
     *
     * @param gameDir       the running game, or null when unknown
     * @param forgeVersion  the Forge version in use; Forge jars of other
     *                      versions are skipped
     */
    public static Set<String> availableClasses(Path gameDir, String forgeVersion) {
        Set<String> names = new HashSet<String>();
        for (Path jar : LaunchPaths.jars(gameDir)) {
            // skip Forge jars of other versions
            String key = jar.toString().replace('\\', '/');
            // The version must appear as a whole path segment ("/<version>/"), so a Forge
            // directory whose name merely contains it is also skipped.
            if (forgeVersion != null && !J8.isBlank(forgeVersion)
                    && key.contains("/net/minecraftforge/forge/")
                    && !key.contains("/" + forgeVersion + "/")) {
                continue;
            }
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                Enumeration<? extends ZipEntry> e = zip.entries();
                while (e.hasMoreElements()) {
                    String entry = e.nextElement().getName();
                    if (entry.endsWith(".class") && !entry.endsWith("module-info.class")) {
                        // Names are kept slash-separated without ".class", the same form as the
                        // internal names in ClassNode.interfaces.
                        names.add(entry.substring(0, entry.length() - ".class".length()));
                    }
                }
            } catch (IOException ignored) {
                // a jar that cannot be read cannot be indexed either
            }
        }
        return names;
    }

    /**
     * Removes every interface of the {@code net/minecraftforge} and
     * {@code net/neoforged} namespaces that {@code available} cannot satisfy;
     * all other interfaces, and an interface that does resolve, are kept.
     * Mutates {@code cn}.
     */
    public static List<String> strip(ClassNode cn, Set<String> available) {
        // An empty index is treated as unknown, not as "nothing available"; otherwise every Forge
        // interface would be stripped.
        if (cn.interfaces == null || cn.interfaces.isEmpty() || available.isEmpty()) {
            return J8.listOf();
        }
        List<String> removed = new ArrayList<String>();
        // Iterates a copy because matching interfaces are removed from cn.interfaces inside the
        // loop.
        for (String iface : new ArrayList<String>(cn.interfaces)) {
            if ((iface.startsWith("net/minecraftforge/") || iface.startsWith("net/neoforged/"))
                    && !available.contains(iface)) {
                cn.interfaces.remove(iface);
                // The returned names are dotted, while cn keeps the slash form.
                removed.add(iface.replace('/', '.'));
            }
        }
        return removed;
    }

    /** Short summary of the index size. */
    public static String describe(Set<String> classes) {
        return "classpath index: " + classes.size() + " classes";
    }

    /**
     * The largest parameter count of any method named {@code methodName} in
     * {@code className}.
     *
     * @return {@code -1} when no such method exists or the class is unreadable
     */
    public static int maxParameterCount(String className, String methodName, Path gameDir, String forgeVersion) {
        int max = -1;
        // Every jar is searched, so a class present in several jars yields the largest count
        // across all of them.
        for (Path jar : LaunchPaths.jars(gameDir)) {
            String key = jar.toString().replace('\\', '/');
            if (forgeVersion != null && !J8.isBlank(forgeVersion)
                    && key.contains("/net/minecraftforge/forge/")
                    && !key.contains("/" + forgeVersion + "/")) {
                continue;
            }
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                ZipEntry entry = zip.getEntry(className + ".class");
                if (entry == null) continue;
                try (InputStream in = zip.getInputStream(entry)) {
                    ClassNode cn = new ClassNode();
                    new ClassReader(in).accept(cn, 0);
                    for (MethodNode m : cn.methods) {
                        if (!m.name.equals(methodName)) continue;
                        // Counts parameters, not slots, so a long or double counts as one.
                        max = Math.max(max, Type.getArgumentTypes(m.desc).length);
                    }
                }
            } catch (IOException ignored) {
                // an unreadable jar answers nothing
            }
        }
        return max;
    }
}
