// Stand-in for the OptiFine jar's patcher, written from OptiForge's callers. patch.cfg maps a
// pattern of target names to the base entry the target is patched from; a patch is a GDIFF
// delta, applied with javaxdelta.
package optifine;

import com.nothome.delta.GDiffPatcher;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Patcher {
    private Patcher() {
    }

    /** patch.cfg as pattern -> base entry ($1... name the pattern's groups); # starts a comment. */
    public static Map<String, String> getConfigurationMap(ZipFile jar) throws IOException {
        ZipEntry cfg = jar.getEntry("patch.cfg");
        if (cfg == null) {
            throw new IOException("no patch.cfg in " + jar.getName());
        }
        Map<String, String> map = new LinkedHashMap<>();
        try (InputStream in = jar.getInputStream(cfg)) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq <= 0) {
                    continue;
                }
                map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return map;
    }

    public static Pattern[] getConfigurationPatterns(Map<String, String> map) {
        Pattern[] patterns = new Pattern[map.size()];
        int i = 0;
        for (String key : map.keySet()) {
            patterns[i++] = Pattern.compile(key);
        }
        return patterns;
    }

    /** The target's bytes: the delta applied to the base entry of the first pattern matching the name. */
    public static byte[] applyPatch(String name, byte[] delta, Pattern[] patterns, Map<String, String> map,
                                    IResourceProvider provider) throws IOException {
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(name);
            if (!matcher.matches()) {
                continue;
            }
            String baseName = matcher.replaceFirst(map.get(pattern.pattern()));
            try (InputStream in = provider.getResourceStream(baseName)) {
                if (in == null) {
                    throw new IOException("no base entry " + baseName + " for " + name);
                }
                return new GDiffPatcher().patch(in.readAllBytes(), delta);
            }
        }
        throw new IOException("no patch.cfg pattern matches " + name);
    }
}
