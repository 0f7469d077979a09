package obdatix.cn.optiforge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import optiforge.stubs.SampleBuilder;

/** Sample games, jars, captured output and launches through the stand-in host, for the tests. */
final class Samples {
    static final String FORGE = "51.0.33";

    private Samples() {
    }

    interface Action {
        void run() throws Exception;
    }

    /** A sample game at dir; returns its OptiFine jar (null without one). */
    static Path game(Path dir, String mc, boolean optifine) throws IOException {
        return SampleBuilder.build(dir, mc, FORGE, optifine);
    }

    static Path vanilla(Path dir, String mc) {
        return dir.resolve("versions").resolve(mc).resolve(mc + ".jar");
    }

    /** What the action printed to System.out. */
    static String out(Action action) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(saved);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Starts the game on dir through the stand-in launcher, as a Forge launch passes its arguments. */
    static String launch(Path dir, String mc, String extraClassPath, String... jvmOptions) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
                "-Dstdout.encoding=UTF-8", "-cp", System.getProperty("java.class.path")
                        + (extraClassPath == null ? "" : java.io.File.pathSeparator + extraClassPath)));
        command.addAll(Arrays.asList(jvmOptions));
        command.addAll(List.of("optiforge.stubs.Launcher", "--gameDir", dir.toString(),
                "--version", mc + "-forge-" + FORGE, "--fml.mcVersion", mc, "--fml.forgeVersion", FORGE));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output;
        try (InputStream in = process.getInputStream()) {
            output = in.readAllBytes();
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new String(output, StandardCharsets.UTF_8);
    }

    static void assertHas(String text, String... parts) {
        for (String part : parts) {
            org.junit.jupiter.api.Assertions.assertTrue(text.contains(part), () -> "missing \"" + part + "\" in:\n" + text);
        }
    }

    /** A Forge client jar that is no vanilla client, where launches list it before the vanilla jar. */
    static Path forgeClientJar(Path dir, String mc) throws IOException {
        Path forgeDir = dir.resolve("libraries/net/minecraftforge/forge").resolve(mc + "-" + FORGE);
        return Files.copy(forgeDir.resolve("forge-" + mc + "-" + FORGE + "-universal.jar"),
                forgeDir.resolve("forge-" + mc + "-" + FORGE + "-client.jar"));
    }

    static void writeZip(Path zip, Map<String, byte[]> entries) throws IOException {
        Files.createDirectories(zip.toAbsolutePath().getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
    }

    /** Every entry of the zip with its bytes, in the zip's order. */
    static Map<String, byte[]> contents(Path zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                entries.put(e.getName(), z.getInputStream(e).readAllBytes());
            }
        }
        return entries;
    }

    static List<String> entries(Path zip) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            return z.stream().map(ZipEntry::getName).toList();
        }
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
