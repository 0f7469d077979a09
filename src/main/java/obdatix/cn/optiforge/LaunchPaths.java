package obdatix.cn.optiforge;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Enumerates the game's jar set - the launch classpath/module-path plus the on-disk
 * {@code libraries/} tree - derived from system properties of the running process.
 */
public final class LaunchPaths {

    private LaunchPaths() {
    }

    /** The launch jar set plus the forge library jars, without filtering. */
    public static List<Path> jars() {
        return jars(null);
    }

    /**
     * The launch class/module path entries plus every jar found under
     * {@code net/minecraftforge/forge/<version>/} in each library root.
     */
    public static List<Path> jars(Path gameDir) {
        // The insertion-ordered set keeps launch entries ahead of library jars, and a jar reached
        // from both appears once.
        Set<Path> paths = new LinkedHashSet<>();
        addLaunchPathEntries(paths);
        for (Path libraries : libraryRoots(gameDir)) {
            Path forge = libraries.resolve("net").resolve("minecraftforge").resolve("forge");
            if (!Files.isDirectory(forge)) {
                continue;
            }
            try (DirectoryStream<Path> versions = Files.newDirectoryStream(forge)) {
                for (Path version : versions) {
                    if (!Files.isDirectory(version)) {
                        continue;
                    }
                    // An IOException here leaves the outer try as well, so the remaining version
                    // directories of this root are skipped.
                    try (DirectoryStream<Path> jars = Files.newDirectoryStream(version, "*.jar")) {
                        for (Path jar : jars) {
                            paths.add(jar);
                        }
                    }
                }
            } catch (IOException ignored) {
                // An unreadable directory contributes nothing; the other roots still do.
            }
        }
        // Class path directories and stale entries are dropped here, so only jar files reach the
        // caller.
        return existingFiles(paths);
    }

    /**
     * The launch jar set narrowed to one game/loader line, plus the jars of that forge version
     * and of the matching {@code net/minecraft/client} directories under each library root.
     */
    public static List<Path> runtimeJars(Path gameDir, String minecraftVersion, String forgeVersion) {
        LinkedHashSet<Path> paths = new LinkedHashSet<>();
        addLaunchPathEntries(paths, minecraftVersion, forgeVersion);
        // hasForge depends on hasMinecraft, so a forge version given alone adds nothing from the
        // library roots.
        boolean hasMinecraft = !J8.isBlank(minecraftVersion);
        boolean hasForge = hasMinecraft && !J8.isBlank(forgeVersion);
        // For example, "1.20.1" and "47.2.0" give the directory name "1.20.1-47.2.0".
        String forgeLine = hasForge ? minecraftVersion + "-" + forgeVersion : "";
        for (Path libraries : libraryRoots(gameDir)) {
            if (hasForge) {
                addJars(paths, libraries.resolve("net").resolve("minecraftforge").resolve("forge").resolve(forgeLine));
            }
            if (hasMinecraft) {
                Path client = libraries.resolve("net").resolve("minecraft").resolve("client");
                if (!Files.isDirectory(client)) {
                    // The forge jars of this root were already added above, so skipping the rest
                    // of this root loses only client jars.
                    continue;
                }
                try (DirectoryStream<Path> versions = Files.newDirectoryStream(client)) {
                    for (Path version : versions) {
                        // The "-" suffix keeps "1.20" from matching "1.20.1-x". A directory named
                        // exactly "1.20" is not matched here, unlike in assetsJar.
                        if (version.getFileName().toString().startsWith(minecraftVersion + "-")) {
                            addJars(paths, version);
                        }
                    }
                } catch (IOException ignored) {
                    // An unreadable directory contributes nothing.
                }
            }
        }
        return existingFiles(paths);
    }

    /**
     * The first regular {@code client-*extra*.jar} under a {@code net/minecraft/client} directory
     * for the given version, or {@code null} when absent.
     */
    public static Path assetsJar(Path gameDir, String minecraftVersion) {
        if (J8.isBlank(minecraftVersion)) {
            return null;
        }
        for (Path libraries : libraryRoots(gameDir)) {
            Path client = libraries.resolve("net").resolve("minecraft").resolve("client");
            if (!Files.isDirectory(client)) {
                continue;
            }
            try (DirectoryStream<Path> versions = Files.newDirectoryStream(client)) {
                for (Path version : versions) {
                    String dirName = version.getFileName().toString();
                    // An exact directory name or a "<version>-" prefix both match, so "1.20"
                    // accepts "1.20" and "1.20-x" but not "1.20.1-x".
                    if (!dirName.equals(minecraftVersion) && !dirName.startsWith(minecraftVersion + "-")) {
                        continue;
                    }
                    try (DirectoryStream<Path> extras = Files.newDirectoryStream(version, "client-*extra*.jar")) {
                        for (Path jar : extras) {
                            if (Files.isRegularFile(jar)) {
                                // The first hit wins. Roots are searched in libraryRoots order,
                                // but directory stream order within a root is not specified.
                                return jar;
                            }
                        }
                    }
                }
            } catch (IOException ignored) {
                // An unreadable directory contributes nothing.
            }
        }
        return null;
    }

    /** The class + module paths of the running JVM and its application command line. */
    private static void addLaunchPathEntries(Set<Path> paths) {
        // Empty versions disable filtering in addSplitFiltered, so every entry is added.
        addLaunchPathEntries(paths, "", "");
    }

    private static void addLaunchPathEntries(Set<Path> paths, String minecraftVersion, String forgeVersion) {
        addSplitFiltered(paths, System.getProperty("java.class.path", ""), minecraftVersion, forgeVersion);
        addSplitFiltered(paths, System.getProperty("jdk.module.path", ""), minecraftVersion, forgeVersion);
        // The command line is split on whitespace, so a module path is recognised only as a single
        // token. Both "-p X" and "--module-path=X" forms are handled.
        String[] command = System.getProperty("sun.java.command", "").split("\\s+");
        for (int i = 0; i < command.length; i++) {
            if (command[i].equals("--module-path") || command[i].equals("-p")) {
                // A trailing flag with no value is ignored rather than reading past the array.
                if (i + 1 < command.length) {
                    addSplitFiltered(paths, command[i + 1], minecraftVersion, forgeVersion);
                }
            } else if (command[i].startsWith("--module-path=")) {
                addSplitFiltered(paths, command[i].substring("--module-path=".length()), minecraftVersion, forgeVersion);
            }
        }
    }

    private static void addJars(Set<Path> paths, Path directory) {
        // A missing directory adds nothing, so callers need not check first.
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(directory, "*.jar")) {
            for (Path jar : jars) {
                paths.add(jar);
            }
        } catch (IOException ignored) {
            // An unreadable directory contributes nothing.
        }
    }

    /** Only existing jars: the set is built from properties and a directory tree, both of which can over-report. */
    private static List<Path> existingFiles(Set<Path> paths) {
        List<Path> result = new ArrayList<>();
        for (Path path : paths) {
            // The ".jar" match is case-sensitive.
            if (Files.isRegularFile(path) && path.getFileName().toString().endsWith(".jar")) {
                result.add(path);
            }
        }
        return result;
    }

    /**
     * The {@code libraries} directories to search, in order: an explicit
     * {@code -Doptiforge.libraries}, the game directory and up to three of its parents, and the
     * user's {@code .minecraft}. Every root is returned, not just the first that exists.
     */
    private static List<Path> libraryRoots(Path gameDir) {
        List<Path> roots = new ArrayList<>();
        // The explicit root is checked first, so it takes precedence wherever the first match is
        // used, as in assetsJar.
        String explicit = System.getProperty("optiforge.libraries", "");
        if (!J8.isBlank(explicit)) {
            roots.add(Paths.get(explicit));
        }
        if (gameDir != null) {
            // The path is made absolute first so getParent can climb above the start of a relative
            // path.
            Path dir = gameDir.toAbsolutePath();
            // This covers the game directory plus three parents. For example, /a/b/c/game yields
            // game, c, b and a "libraries". The walk stops early when it reaches the filesystem
            // root.
            for (int hops = 0; hops < 4 && dir != null; hops++) {
                roots.add(dir.resolve("libraries"));
                dir = dir.getParent();
            }
        }
        String userHome = System.getProperty("user.home", "");
        if (!J8.isBlank(userHome)) {
            roots.add(Paths.get(userHome).resolve(".minecraft").resolve("libraries"));
        }
        return roots;
    }

    private static void addSplit(Set<Path> paths, String value) {
        if (J8.isBlank(value)) {
            return;
        }
        for (String piece : value.split(File.pathSeparator)) {
            if (!J8.isBlank(piece)) {
                try {
                    paths.add(Paths.get(piece));
                } catch (RuntimeException ignored) {
                    // A malformed entry contributes nothing.
                }
            }
        }
    }

    /**
     * Adds the entries of a path list. When both versions are given, only the entries that
     * belong to that game/loader line are added; otherwise every entry is.
     */
    private static void addSplitFiltered(Set<Path> paths, String value,
            String minecraftVersion, String forgeVersion) {
        if (J8.isBlank(value)) {
            return;
        }
        boolean filter = !J8.isBlank(minecraftVersion) && !J8.isBlank(forgeVersion);
        String forgeLine = filter ? minecraftVersion + "-" + forgeVersion : "";
        // File.pathSeparator is ";" or ":", and neither is special in a regex, so split treats it
        // literally.
        for (String piece : value.split(File.pathSeparator)) {
            if (J8.isBlank(piece)) {
                continue;
            }
            // Backslashes are normalised so Windows entries can match the "/"-based patterns in
            // belongsToLine.
            if (filter && !belongsToLine(piece.replace('\\', '/'), minecraftVersion, forgeLine)) {
                continue;
            }
            try {
                // Paths.get rejects malformed strings with an unchecked InvalidPathException.
                paths.add(Paths.get(piece));
            } catch (RuntimeException ignored) {
                // A malformed entry contributes nothing.
            }
        }
    }

    /** True when a libraries-relative path belongs to the requested game/loader line. */
    private static boolean belongsToLine(String path, String minecraftVersion, String forgeLine) {
        // The closing "/" keeps "1.20.1" from matching "/versions/1.20.10/".
        if (path.contains("/versions/" + forgeLine + "/")) {
            return true;
        }
        if (path.contains("/versions/" + minecraftVersion + "/")) {
            return true;
        }
        if (path.contains("/net/minecraftforge/forge/" + forgeLine + "/")) {
            return true;
        }
        // When filtering, any entry outside these four layouts is dropped, including unrelated
        // libraries.
        int client = path.indexOf("/net/minecraft/client/");
        if (client >= 0) {
            String clientVersion = path.substring(client + "/net/minecraft/client/".length());
            // For example, "/net/minecraft/client/1.20.1-x/..." matches "1.20.1", while
            // "1.20.10-x" does not.
            return clientVersion.startsWith(minecraftVersion + "-");
        }
        return false;
    }
}
