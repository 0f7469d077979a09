package obdatix.cn.optiforge;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Versions and paths of the running launcher, read from the JVM's launch arguments. */
public final class RuntimeInfo {

    public final String mcVersion;      // e.g. "1.21"
    public final String forgeVersion;   // e.g. "51.0.33"
    public final String fmlVersion;     // may be empty
    public final Path gameDir;
    /** Where the values came from. */
    public final String source;
    /** Set when the versions could not be read. */
    public final String problem;

    private RuntimeInfo(String mcVersion, String forgeVersion, String fmlVersion,
                        Path gameDir, String source, String problem) {
        this.mcVersion = mcVersion;
        this.forgeVersion = forgeVersion;
        this.fmlVersion = fmlVersion;
        this.gameDir = gameDir;
        this.source = source;
        this.problem = problem;
    }

    /** For offline use: every value is supplied by the caller. */
    public static RuntimeInfo offline(String mcVersion, String forgeVersion, Path gameDir) {
        // Values are trimmed and null becomes empty. fmlVersion is always empty, and problem is
        // null even when both versions are empty.
        return new RuntimeInfo(nullToEmpty(mcVersion), nullToEmpty(forgeVersion), "",
                               gameDir, "offline (explicit arguments)", null);
    }

    public static RuntimeInfo fromLaunchArguments(Path fallbackGameDir) {
        // sun.java.command holds the main class followed by its arguments in a single string. When
        // it is absent, an empty map is returned and every value falls back.
        Map<String, String> args = parseLaunchArguments(System.getProperty("sun.java.command"));

        String mc = args.getOrDefault("fml.mcVersion", "");
        String forge = args.getOrDefault("fml.forgeVersion", "");
        String fml = args.getOrDefault("fml.fmlVersion", "");
        String version = args.getOrDefault("version", "");

        // Without the fml.* arguments, fall back to parsing the --version value.
        if (mc.isEmpty() || forge.isEmpty()) {
            // Example: "1.20.1-forge-47.2.0" gives mc "1.20.1" and forge "47.2.0". Only the values
            // still empty are filled.
            Matcher matcher = Pattern.compile("^((?:\\d+\\.)*\\d+?)-forge-(\\d+(?:\\.\\d+)*)$").matcher(version);
            if (matcher.matches()) {
                if (mc.isEmpty()) mc = matcher.group(1);
                if (forge.isEmpty()) forge = matcher.group(2);
            } else {
                // Example: "neoforge-21.1.77" gives mc "1.21.1" and forge "21.1.77".
                matcher = Pattern.compile("^neoforge-(\\d+(?:\\.\\d+)*)$").matcher(version);
                if (matcher.matches()) {
                    String neoforgeVersion = matcher.group(1);
                    // This form fills mc only when forge was missing too; if forge already came
                    // from fml.forgeVersion, mc stays empty.
                    if (forge.isEmpty()) {
                        // The first two NeoForge version parts give the Minecraft version "1.<a>.<b>".
                        String[] parts = neoforgeVersion.split("\\.");
                        // A single-part value such as "neoforge-21" leaves both mc and forge
                        // unset.
                        if (parts.length >= 2) {
                            mc = mc.isEmpty() ? "1." + parts[0] + "." + parts[1] : mc;
                            forge = neoforgeVersion;
                        }
                    }
                }
            }
        }

        // System properties override the parsed values.
        mc = orDefault(System.getProperty("optiforge.mc"), mc);
        // Blank properties are ignored, and non-blank ones are trimmed.
        forge = orDefault(System.getProperty("optiforge.forge"), forge);

        Path gameDir = fallbackGameDir;
        String gameDirArg = args.get("gameDir");
        if (gameDirArg != null && !J8.isBlank(gameDirArg)) {
            // Paths.get throws InvalidPathException, a RuntimeException, for a malformed path.
            try { gameDir = Paths.get(gameDirArg); } catch (RuntimeException ignored) { /* keep fallback */ }
        }

        String problem = null;
        // The problem is computed after the overrides, so setting the optiforge.mc and
        // optiforge.forge properties clears it.
        if (mc.isEmpty() || forge.isEmpty()) {
            problem = "could not read the Minecraft/Forge versions from sun.java.command"
                    + (version.isEmpty() ? "" : " (--version was \"" + version + "\")");
        }
        return new RuntimeInfo(mc, forge, fml, gameDir,
                               "sun.java.command (" + args.size() + " args)", problem);
    }

    private static String orDefault(String explicit, String fallback) {
        return explicit == null || J8.isBlank(explicit) ? fallback : explicit.trim();
    }

    public boolean known() {
        return !mcVersion.isEmpty() && !forgeVersion.isEmpty();
    }

    /**
     * Collects {@code --key value} and {@code --key=value} pairs from a command line split on whitespace.
     *
     * <p>It is not a general shell-word parser - it cannot tell a value that starts with
     * {@code --} from the next option.
     */
    static Map<String, String> parseLaunchArguments(String commandLine) {
        Map<String, String> out = new LinkedHashMap<>();
        if (commandLine == null) return out;
        // A value containing spaces is split into several tokens. Tokens not starting with "--"
        // are skipped, which includes the main class and the empty token from leading whitespace.
        String[] parts = commandLine.split("\\s+");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (!part.startsWith("--")) continue;
            String key = part.substring(2);
            int eq = key.indexOf('=');
            // Only the first '=' splits, so "--a=b=c" stores key "a" with value "b=c".
            if (eq >= 0) {
                out.put(key.substring(0, eq), key.substring(eq + 1));
            } else if (i + 1 < parts.length) {
                out.put(key, parts[++i]);
            }
        }
        return out;
    }

    /** Multi-line summary of the resolved values. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("Minecraft       : ").append(mcVersion.isEmpty() ? "<unknown>" : mcVersion).append('\n');
        sb.append("Forge           : ").append(forgeVersion.isEmpty() ? "<unknown>" : forgeVersion).append('\n');
        sb.append("FML             : ").append(fmlVersion.isEmpty() ? "<unknown>" : fmlVersion).append('\n');
        sb.append("Game directory  : ").append(gameDir == null ? "<unknown>" : gameDir).append('\n');
        sb.append("Resolved from   : ").append(source).append('\n');
        if (problem != null) {
            sb.append("Problem         : ").append(problem).append('\n');
        }
        return sb.toString();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public String shortId() {
        // Example: "mc1.21-forge51.0.33"; the whole id is lowercased.
        return ("mc" + (mcVersion.isEmpty() ? "unknown" : mcVersion) + "-forge"
                + (forgeVersion.isEmpty() ? "unknown" : forgeVersion)).toLowerCase(Locale.ROOT);
    }
}
