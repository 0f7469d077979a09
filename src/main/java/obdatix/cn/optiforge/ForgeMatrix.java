/*
 * Loads a CSV table of OptiFine builds, from the bundled classpath resource or a file on disk, and
 * answers lookups by jar file name. Parsing fills two indexes from the same rows: one keyed by the
 * exact lowercased file name, where a later duplicate replaces the earlier one, and one keyed by
 * the canonical name, where the first row wins. A lookup tries the exact key first and then the
 * canonical one. A separate static helper compares dotted version strings numerically.
 */
package obdatix.cn.optiforge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * OptiFine 构建与 Forge 兼容性的对照表。
 * {@code optifine-forge-matrix.csv} 标注了每个构建的 Forge 值及其是否 Forge 兼容；
 * 按文件名查询。
 */
public final class ForgeMatrix {

    /**
     * The leading slash makes Class.getResourceAsStream resolve this from the classpath root, not
     * relative to this class's package.
     */
    public static final String RESOURCE = "/optiforge/optifine-forge-matrix.csv";

    /** 矩阵中的一行 （一个 OptiFine build）. */
    public static final class Row {
        public final String mcVersion;
        public final String fileName;
        public final String type;
        public final String patch;
        public final String forgeRaw;
        public final boolean forgeOk;        // 标注为 Forge 兼容
        public final String forgeVersion;

        Row(String mcVersion, String fileName, String type, String patch,
            String forgeRaw, boolean forgeOk, String forgeVersion) {
            this.mcVersion = mcVersion;
            this.fileName = fileName;
            this.type = type;
            this.patch = patch;
            this.forgeRaw = forgeRaw;
            this.forgeOk = forgeOk;
            this.forgeVersion = forgeVersion;
        }

        /** 矩阵中存在该构建的 Forge 值. */
        public boolean known() { return !forgeRaw.isEmpty(); }

        public String describe() {
            if (!known()) return "no mirror value (build never listed on optifine.net)";
            return forgeRaw + (forgeOk ? " (Forge-compatible)" : " (NOT Forge-compatible)");
        }
    }

    /** 空矩阵. */
    public static ForgeMatrix empty() {
        return new ForgeMatrix();
    }

    /**
     * Keyed by the trimmed, lowercased file name; size() and rows() read only this map, so they
     * count distinct file names in first-insertion order.
     */
    private final Map<String, Row> byFileName = new LinkedHashMap<String, Row>();
    /** {@link #canonicalName}(fileName) 到第一个匹配行的二级索引. */
    private final Map<String, Row> byCanonicalName = new LinkedHashMap<String, Row>();

    /** 将文件名归一化：转小写，从最后一个 {@code optifine_} 处截取，并去掉 {@code .jar} 后缀. */
    public static String canonicalName(String fileName) {
        // Example: "mods/OptiFine_1.12.2_HD_U_G5.JAR" becomes "optifine_1.12.2_hd_u_g5"; a name
        // without optifine_ keeps its whole lowercased text, and null becomes an empty string.
        if (fileName == null) return "";
        String s = fileName.toLowerCase(Locale.ROOT);
        int i = s.lastIndexOf("optifine_");
        if (i >= 0) s = s.substring(i);
        if (s.endsWith(".jar")) s = s.substring(0, s.length() - 4);
        return s;
    }

    /** 加载自带的矩阵资源. 资源缺失或读取失败时返回空矩阵. */
    public static ForgeMatrix loadBundled() {
        ForgeMatrix m = new ForgeMatrix();
        try (InputStream in = ForgeMatrix.class.getResourceAsStream(RESOURCE)) {
            // A missing resource yields an empty matrix; an IOException mid-read is swallowed, so
            // rows parsed before it stay in the returned matrix.
            if (in == null) return m;
            m.parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException ignored) {
        }
        return m;
    }

    /** 从磁盘文件加载矩阵。 */
    public static ForgeMatrix loadFile(Path csv) throws IOException {
        ForgeMatrix m = new ForgeMatrix();
        try (BufferedReader r = Files.newBufferedReader(csv, StandardCharsets.UTF_8)) {
            m.parse(r);
        }
        return m;
    }

    public Row lookup(String fileName) {
        if (fileName == null) return null;
        // The argument is lowercased but not trimmed, while index keys were trimmed; null comes
        // back when neither the exact key nor the canonical key matches.
        Row r = byFileName.get(fileName.toLowerCase(Locale.ROOT));
        return r != null ? r : byCanonicalName.get(canonicalName(fileName));
    }

    public int size() { return byFileName.size(); }

    public List<Row> rows() { return new ArrayList<Row>(byFileName.values()); }

    private void parse(BufferedReader r) throws IOException {
        String line;
        boolean header = true;
        while ((line = r.readLine()) != null) {
            if (J8.isBlank(line) || line.startsWith("#")) continue;
            if (header) {
                header = false;
                // Only the first non-blank, non-comment line is tested as a header; if it does not
                // start with mcversion, it is parsed as data.
                if (line.toLowerCase(Locale.ROOT).startsWith("mcversion")) continue;
            }
            List<String> f = splitCsv(line);
            if (f.size() < 7) continue;
            // forgeOk is true only for the text true in any letter case; a blank or any other
            // value reads as not compatible.
            Row row = new Row(f.get(0).trim(), f.get(1).trim(), f.get(2).trim(),
                    f.get(3).trim(), f.get(4).trim(), "true".equalsIgnoreCase(f.get(5).trim()),
                    f.get(6).trim());
            byFileName.put(f.get(1).trim().toLowerCase(Locale.ROOT), row);
            byCanonicalName.putIfAbsent(canonicalName(f.get(1).trim()), row);
        }
    }

    /** 分割带引号的 CSV 行。 */
    private static List<String> splitCsv(String line) {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Quote characters toggle quoting and are never copied, so a,"b,c",d splits into a,
            // b,c and d.
            if (c == '"') inQuotes = !inQuotes;
            else if (c == ',' && !inQuotes) { out.add(cur.toString()); cur.setLength(0); }
            else cur.append(c);
        }
        out.add(cur.toString());
        return out;
    }

    /**
     * 比较两个点分版本字符串 （如 {@code "1.6.1"} vs {@code "1.6.5"}）.
     * 返回负数表示 {@code a < b}，正数表示 {@code a > b}，0 表示任一为 null/不可解析
     * 或相等. 不可解析的版本比较结果为 0；调用方应分别处理未知情况。
     */
    public static int compareVersions(String a, String b) {
        int[] pa = parse(a), pb = parse(b);
        if (pa == null || pb == null) return 0;
        // Missing trailing parts count as 0, so "1.6" equals "1.6.0"; for "1.6.1" vs "1.6.5" the
        // third parts 1 < 5 give -1.
        for (int i = 0, n = Math.max(pa.length, pb.length); i < n; i++) {
            int x = i < pa.length ? pa[i] : 0;
            int y = i < pb.length ? pb[i] : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static int[] parse(String v) {
        if (v == null) return null;
        String s = v.trim();
        if (s.isEmpty()) return null;
        String[] parts = s.split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Keeps only each part's leading digits, so "5-pre" reads as 5, while a part starting
            // with a non-digit such as "U" makes the whole version unparseable.
            String digits = parts[i].replaceAll("[^0-9].*$", "");
            if (digits.isEmpty()) return null;
            try { out[i] = Integer.parseInt(digits); } catch (NumberFormatException e) { return null; }
        }
        return out;
    }
}
