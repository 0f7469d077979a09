// Stand-in sample builder: writes a small game directory as a Forge launcher would leave it, with
// the vanilla client, Forge, the client-extra assets jar and (unless --no-optifine) an OptiFine jar
// whose payload is real GDIFF deltas against the vanilla classes. Every class in it comes from the
// game and OptiFine stand-ins compiled in stubs/, carried in this jar under payload/.
package optiforge.stubs;

import com.nothome.delta.Delta;
import com.nothome.delta.GDiffPatcher;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Builds a sample game directory from the entries carried under payload/ in its own jar or class
 * folder. It writes a vanilla jar of the net/minecraft/ entries, a Forge universal jar of the
 * net/minecraftforge/ entries plus an access transformer, a client extra jar holding a transparent
 * 16x16 glass texture, and an empty mods folder. Unless OptiFine is turned off, it also writes an
 * OptiFine jar with these contents: the net/optifine/ payload classes moved under srg/, the
 * javaxdelta classes, and patch.cfg. For each CHANGED class it adds a GDIFF delta from the vanilla
 * class to a copy whose named method first calls Config.hook, with the MD5 of that copy. A delta
 * turns the glass texture into a tinted CTM texture. Each delta is checked by applying it to its
 * base before it is stored.
 */
public final class SampleBuilder {
    /** The classes the OptiFine payload changes, and the method each change hooks. */
    static final Map<String, String> CHANGED = Map.of(
            "net/minecraft/CrashReport", "m_127526_",
            "net/minecraft/client/Minecraft", "runTick");
    static final String CTM_ASSET = "assets/minecraft/optifine/ctm/default/glass.png";
    static final String GLASS = "assets/minecraft/textures/block/glass.png";
    static final String PATCH_CFG = "# target name pattern = base entry it is patched from\n"
            + "srg/(.*)\\.class=$1.class\n"
            + "assets/minecraft/optifine/ctm/default/(.*)=assets/minecraft/textures/block/$1\n";
    /** Forge's grant on a changed class: f_91080_ is not declared, its alternate name is. */
    static final String ACCESS_TRANSFORMER = "public net.minecraft.client.Minecraft f_91080_ # screen\n";

    private SampleBuilder() {
    }

    public static void main(String[] args) throws IOException {
        Path out = null;
        String mc = "1.21";
        String forge = "51.0.33";
        boolean optifine = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--out": out = Paths.get(args[++i]); break;
                case "--mc": mc = args[++i]; break;
                case "--forge": forge = args[++i]; break;
                case "--no-optifine": optifine = false; break;
                default: throw new IllegalArgumentException("unknown argument: " + args[i]);
            }
        }
        if (out == null) {
            throw new IllegalArgumentException("usage: SampleBuilder --out <dir> [--mc <v>] [--forge <v>] [--no-optifine]");
        }
        build(out, mc, forge, optifine);
    }

    /** Writes the sample game directory; returns the OptiFine jar, or null without one. */
    public static Path build(Path out, String mc, String forge, boolean withOptifine) throws IOException {
        Map<String, byte[]> game = payload("payload/game/");
        Map<String, byte[]> vanilla = select(game, "net/minecraft/");
        writeJar(out.resolve("versions").resolve(mc).resolve(mc + ".jar"), "minecraft", vanilla);
        Map<String, byte[]> forgeEntries = select(game, "net/minecraftforge/");
        forgeEntries.put("META-INF/accesstransformer.cfg", ACCESS_TRANSFORMER.getBytes(StandardCharsets.UTF_8));
        String line = mc + "-" + forge;
        writeJar(out.resolve("libraries/net/minecraftforge/forge").resolve(line)
                .resolve("forge-" + line + "-universal.jar"), "net.minecraftforge.forge", forgeEntries);
        byte[] glass = png(new Color(0, 0, 0, 0));
        String client = mc + "-20240613.152323";
        writeJar(out.resolve("libraries/net/minecraft/client").resolve(client)
                .resolve("client-" + client + "-extra.jar"), null, new TreeMap<>(Map.of(GLASS, glass)));
        Files.createDirectories(out.resolve("mods"));
        System.out.println("sample game written to " + out + " (Minecraft " + mc + ", Forge " + forge + ")");
        if (!withOptifine) {
            return null;
        }

        Map<String, byte[]> jar = new TreeMap<>();
        payload("payload/optifine/").forEach((name, bytes) ->
                jar.put(name.startsWith("net/optifine/") ? "srg/" + name : name, bytes));
        jar.putAll(deltaClasses());
        jar.put("patch.cfg", PATCH_CFG.getBytes(StandardCharsets.UTF_8));
        jar.put("buildof.txt", "20240613-152323\n".getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, String> change : CHANGED.entrySet()) {
            byte[] base = vanilla.get(change.getKey() + ".class");
            byte[] changed = hook(base, change.getValue());
            jar.put("patch/srg/" + change.getKey() + ".class.xdelta", delta(base, changed));
            jar.put("patch/srg/" + change.getKey() + ".class.md5", md5(changed).getBytes(StandardCharsets.US_ASCII));
        }
        jar.put("assets/minecraft/optifine/renderer.properties",
                "# OptiFine renderer defaults\nfastRender=true\n".getBytes(StandardCharsets.UTF_8));
        jar.put("patch/" + CTM_ASSET + ".xdelta", delta(glass, png(new Color(200, 230, 255, 96))));
        Path optifineJar = out.resolve("optiforge").resolve("OptiFine_" + mc + "_HD_U_J1.jar");
        writeJar(optifineJar, null, jar);
        System.out.println("OptiFine stand-in written to " + optifineJar);
        return optifineJar;
    }

    /** OptiFine's change to a class: the method first calls net.optifine.Config.hook("<class>.<method>"). */
    static byte[] hook(byte[] classBytes, String method) {
        ClassNode node = new ClassNode();
        new ClassReader(classBytes).accept(node, 0);
        for (MethodNode m : node.methods) {
            if (m.name.equals(method)) {
                InsnList call = new InsnList();
                call.add(new LdcInsnNode(node.name + "." + method));
                call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "net/optifine/Config", "hook",
                        "(Ljava/lang/String;)V", false));
                m.instructions.insert(call);
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** A GDIFF delta from base to target, checked by applying it. */
    static byte[] delta(byte[] base, byte[] target) throws IOException {
        byte[] delta = new Delta().compute(base, target);
        if (!MessageDigest.isEqual(new GDiffPatcher().patch(base, delta), target)) {
            throw new IOException("delta does not reproduce its target");
        }
        return delta;
    }

    static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A blank 16x16 placeholder texture of one colour. */
    static byte[] png(Color colour) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** The patcher's delta classes, which travel in the OptiFine jar with it. */
    static Map<String, byte[]> deltaClasses() throws IOException {
        Map<String, byte[]> out = new TreeMap<>();
        try (ZipFile zip = new ZipFile(location(GDiffPatcher.class).toFile())) {
            zip.stream().filter(e -> e.getName().matches("com/nothome/delta/[^/]+\\.class"))
                    .forEach(e -> out.put(e.getName(), read(zip, e)));
        }
        return out;
    }

    /** The entries under a folder of this jar (or class folder), keyed without the folder. */
    static Map<String, byte[]> payload(String folder) throws IOException {
        Map<String, byte[]> out = new TreeMap<>();
        Path here = location(SampleBuilder.class);
        if (Files.isDirectory(here)) {
            Path root = here.resolve(folder);
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    out.put(root.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
                }
            }
        } else {
            try (ZipFile zip = new ZipFile(here.toFile())) {
                zip.stream().filter(e -> !e.isDirectory() && e.getName().startsWith(folder))
                        .forEach(e -> out.put(e.getName().substring(folder.length()), read(zip, e)));
            }
        }
        if (out.isEmpty()) {
            throw new IOException("no " + folder + " in " + here + "; build with mvn verify");
        }
        return out;
    }

    private static Map<String, byte[]> select(Map<String, byte[]> entries, String prefix) {
        Map<String, byte[]> out = new TreeMap<>();
        entries.forEach((name, bytes) -> {
            if (name.startsWith(prefix)) {
                out.put(name, bytes);
            }
        });
        return out;
    }

    private static Path location(Class<?> type) throws IOException {
        try {
            return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static byte[] read(ZipFile zip, ZipEntry entry) {
        try (InputStream in = zip.getInputStream(entry)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A jar of the entries; a module name makes it that automatic module. */
    static void writeJar(Path jar, String moduleName, Map<String, byte[]> entries) throws IOException {
        Files.createDirectories(jar.getParent());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (moduleName != null) {
            manifest.getMainAttributes().putValue("Automatic-Module-Name", moduleName);
        }
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
    }
}
