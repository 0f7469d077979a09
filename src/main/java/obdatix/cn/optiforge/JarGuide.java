package obdatix.cn.optiforge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 不同 MC 版本需要不同的 OptiForge artifact 与 Java 版本：
 * <ul>
 *   <li>{@code jdk17} （1.17+）: {@code OptiForge-<ver>.jar}。</li>
 *   <li>{@code oldml} （1.13.2-1.16.5）: {@code OptiForge-<ver>-oldml.jar}，Java 8。</li>
 *   <li>{@code legacy17} （<=1.7.10）: {@code OptiForge-<ver>-legacy17.jar}。</li>
 *   <li>{@code legacy} （1.8.9-1.12.2）: {@code OptiForge-<ver>-legacy.jar}。</li>
 * </ul>
 * <p>{@link #check} 对 artifact、运行时 Java 与目标 MC 版本之间的不匹配给出警告。</p>
 */
public final class JarGuide {

    private JarGuide() {}

    /** 运行当前代码的 Java 主版本 （8、17、21、…）； 当属性不可用时返回 0。 */
    public static int javaMajor() {
        String v = System.getProperty("java.specification.version", "");
        try {
            // "1.8" gives 8, and "17" gives 17; an empty or non-numeric property gives 0.
            if (v.startsWith("1.")) return Integer.parseInt(v.substring(2)); // 1.8 => 8
            int dot = v.indexOf('.');
            return Integer.parseInt(dot < 0 ? v : v.substring(0, dot));       // 21, 17, ...
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** MC 版本的代号: 1.x 返回 x，其他返回首段主版本号；不可解析时返回 0. */
    static int mcEra(String mc) {
        if (mc == null) return 0;
        String s = mc.trim();
        if (s.isEmpty()) return 0;
        try {
            int dot = s.indexOf('.');
            int major = Integer.parseInt(dot < 0 ? s : s.substring(0, dot));
            // Non-1.x versions return their first part; a bare "1" with no dot returns 1.
            if (major != 1 || dot <= 0) return major;                  // 26.1 => 26
            int dot2 = s.indexOf('.', dot + 1);
            String mid = dot2 < 0 ? s.substring(dot + 1) : s.substring(dot + 1, dot2);
            // "1.7.10" gives 7 and "1.21.4" gives 21; a non-numeric middle part gives 0.
            return Integer.parseInt(mid);                               // 1.21 => 21
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** 为目标 MC版本选择的artifact. */
    public static String expectedArtifact(String mc) {
        int era = mcEra(mc);
        String m = mc == null ? "?" : mc;
        // Unparseable versions fall back to the 1.17+ artifact.
        if (era == 0)        return "OptiForge-<ver>.jar (1.17+)";
        if (era >= 17)       return "OptiForge-<ver>.jar (1.17+)";
        // This test must come before the <=12 branch. Eras up to 7 map to legacy17, eras 8 to 12 to
        // legacy, and eras 13 to 16 reach oldml.
        if (era <= 7)        return "OptiForge-<ver>-legacy17.jar (<=1.7.10)";
        if (era <= 12)       return "OptiForge-<ver>-legacy.jar (1.8.9-1.12.2)";
        return                   "OptiForge-<ver>-oldml.jar (1.13.2-1.16.5)";
    }

    /** 目标 MC 版本 {@code mc} 期望的 Java 版本. */
    public static String expectedJava(String mc) {
        int era = mcEra(mc);
        // Eras 21 to 25 map to 21 and eras 17 to 20 map to 17; everything lower, including an
        // unparseable 0, maps to 8.
        if (era >= 26) return "25";
        if (era >= 21) return "21";
        if (era >= 17) return "17";
        return "8";
    }

    /**
     * 检查本 jar 的标记 MC 版本、artifact 的 Java 目标与运行时 Java、以及 artifact
     * 与 MC 版本是否匹配。
     *
     * <p>存在不匹配时打印警告、追加到 {@code out}（非 null 时）并返回 {@code true}。
     * {@code modLoader} 取值： {@code "jdk17" | "oldml" | "legacy17" | "legacy"}。</p>
     */
    public static boolean check(StringBuilder out, String modLoader, String mcVersion, int minJava) {
        int host = javaMajor();
        String want = expectedArtifact(mcVersion);
        String wantJava = expectedJava(mcVersion);

        boolean worth = false;
        StringBuilder sb = new StringBuilder();

        // 本 jar 标记的目标 MC 版本与游戏版本不一致
        if (mcVersion != null && !mcVersion.isEmpty()) {
            String stamped = targetMarker();
            // The comparison is an exact string match, so "1.20" and "1.20.0" count as different.
            if (!stamped.isEmpty() && !stamped.equals(mcVersion)) {
                worth = true;
                sb.append("this file was built for Minecraft ").append(stamped)
                  .append(" but the game is ").append(mcVersion)
                  .append("; download the file whose name ends with +mc")
                  .append(mcVersion).append(".jar");
            }
        }
        // Skipped when the runtime version is unknown (0), or when minJava is neither 17 nor 8.
        if (host != 0 && minJava == 17 && host < 17) {
            worth = true;
            if (sb.length() > 0) sb.append("; ");
            sb.append("this ").append(modLoader)
              .append(" artifact is Java 17 bytecode but the runtime is Java ").append(host)
              .append("; use the artifact for this line: ").append(want);
        } else if (host != 0 && minJava == 8 && host > 8) {
            worth = true;
            if (sb.length() > 0) sb.append("; ");
            sb.append("this ").append(modLoader)
              .append(" artifact targets Java 8 and the runtime is Java ").append(host)
              .append("; Forge for 1.13-1.16 is only supported on Java 8, so switch the")
              .append(" instance's Java to 8 if anything looks wrong");
        }

        // artifact 与 MC 版本是否匹配
        if (mcVersion != null && !mcVersion.isEmpty()) {
            // legacy17 must be tested before the legacy default, because its text also contains
            // "legacy".
            String have = want.startsWith("OptiForge-<ver>.jar") ? "jdk17"
                        : want.contains("oldml")  ? "oldml"
                        : want.contains("legacy17") ? "legacy17" : "legacy";
            if (!have.equals(modLoader)) {
                worth = true;
                if (sb.length() > 0) sb.append("; ");
                sb.append("MC ").append(mcVersion)
                  .append(" (").append(wantJava).append(") expects ").append(want)
                  .append(" but this jar is the ").append(modLoader).append(" artifact");
            }
        }

        if (!worth) return false;
        String body = "[OptiForge] WARNING: " + sb + "\n";
        // The console copy is trimmed; out keeps the trailing newline, so repeated calls stack as
        // separate lines.
        System.out.println(body.trim());
        if (out != null) out.append(body);
        return true;
    }

    /**
     * 读取资源 {@code /optiforge/target-mc.txt} 中标记的目标 MC 版本（第一行非空内容，
     * 可带 {@code mc=} 前缀）；资源缺失、为空或读取失败时返回空串。
     */
    private static String targetMarker() {
        // Throwable is caught, so any failure reads as no marker.
        InputStream in = null;
        try {
            in = JarGuide.class.getResourceAsStream("/optiforge/target-mc.txt");
            if (in == null) return "";
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[256]; int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            // \R splits on any line break, including CRLF; "mc=1.20.1" yields "1.20.1".
            for (String line : new String(buf.toByteArray(), "UTF-8").split("\\R")) {
                String t = line.trim();
                if (!t.isEmpty()) return t.startsWith("mc=") ? t.substring(3) : t;
            }
        } catch (Throwable ignored) {
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
        }
        return "";
    }
}
