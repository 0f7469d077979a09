package obdatix.cn.optiforge;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 扫描 {@code srg/...} 中的每个 {@code .class}，收集它对
 * {@code net/minecraftforge/**} 的引用目标。
 *
 * <p>按引用类型分两类：</p>
 * <ul>
 *   <li><b>hard</b> —— 作为 {@code CONSTANT_Class}（或 {@code Methodref}/
 *       {@code InterfaceMethodref} 的所有者）出现。这个类在类链接期由 JVM 强制解析；
 *       若无法适配，就是致命 {@link NoClassDefFoundError}。</li>
 *   <li><b>probe</b> —— 仅作为一个普通 {@code CONSTANT_Utf8} 出现，例如
 *       {@code Class.forName(String)} 动态探测。JVM 在常量池中解析 {@code String}
 *       时不会解析类。</li>
 * </ul>
 *
 * <p>任何同时出现在两类中的目标，都按 <b>hard</b> 处理（策略取更严格的一方）。</p>
 */
public final class ForgeRefs {

    public static final String PREFIX = "net/minecraftforge/";
    public static final String PACKAGE = "net/minecraftforge";

    /** 单条引用：{@code ownClass} 引用 {@code target}. */
    public static final class Ref {
        public final String ownClass;       // jar 内条目名 （srg/...class）
        public final String target;         // net/minecraftforge/...
        public final boolean classConstant; // true => hard reference

        Ref(String ownClass, String target, boolean classConstant) {
            this.ownClass = ownClass; this.target = target; this.classConstant = classConstant;
        }

        public String describe() {
            return ownClass + " -> " + target + (classConstant ? "  [CLASS]" : "  [utf8]");
        }
    }

    public final List<Ref> refs;
    /** 至少被一个 CONSTANT_Class 引用的目标 （真正的链接依赖）. */
    public final Set<String> hardTargets;
    /** 目标 仅以 CONSTANT_Utf8 字面量的形式出现（反射 probe）. */
    public final Set<String> probeTargets;
    /** {@code srg/} 类中，有至少一条 forge 目标引用的类的数量. */
    public final int classesWithRefs;
    /** 已扫描的 {@code srg/} 类总数. */
    public final int classesScanned;
    /** 打开或遍历 jar 时的错误， 或 null. */
    public final String problem;

    private ForgeRefs(List<Ref> refs, Set<String> hard, Set<String> probe,
                      int classesWithRefs, int classesScanned, String problem) {
        this.refs = Collections.unmodifiableList(refs);
        this.hardTargets = Collections.unmodifiableSet(hard);
        this.probeTargets = Collections.unmodifiableSet(probe);
        this.classesWithRefs = classesWithRefs;
        this.classesScanned = classesScanned;
        this.problem = problem;
    }

    /** 扫描 {@code jar} 的 {@code srg/} 树. 遍历过程永不抛出异常 （记录 {@code problem}）。 */
    public static ForgeRefs scan(OptifineJar jar) {
        List<Ref> refs = new ArrayList<Ref>();
        Set<String> hard = new LinkedHashSet<String>();
        Set<String> probe = new LinkedHashSet<String>();
        int scanned = 0, withRefs = 0;
        String problem = null;

        // If the jar cannot be opened, problem is set and both counts stay 0; a failure part-way
        // through keeps the counts reached so far.
        try (ZipFile zf = new ZipFile(jar.path.toFile())) {
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                String name = e.getName();
                if (!name.startsWith("srg/") || !name.endsWith(".class")) continue;
                // This is counted before reading, so an entry whose bytes cannot be read still
                // adds to classesScanned but contributes no refs.
                scanned++;
                byte[] data;
                try (InputStream in = zf.getInputStream(e)) {
                    data = J8.readAll(in);
                } catch (IOException ioe) {
                    continue;
                }
                Set<String> classTargets = new LinkedHashSet<String>();
                boolean hasClass = false;
                for (Ref r : scanClass(name, data)) {
                    // scanClass yields each target once per class, so this sorts each target into
                    // hard or probe by its single Ref from this class; a target already hard from
                    // an earlier class stays hard only.
                    if (classTargets.add(r.target)) {
                        if (r.classConstant) { hard.add(r.target); hasClass = true; }
                        else if (!hard.contains(r.target)) probe.add(r.target);
                    }
                    refs.add(r);
                }
                if (!classTargets.isEmpty()) withRefs++;
                // drop probe targets that also have a hard class reference
                if (hasClass) probe.removeAll(hard);
            }
        } catch (IOException ioe) {
            problem = ioe.toString();
        }
        return new ForgeRefs(refs, hard, probe, withRefs, scanned, problem);
    }

    /** 从单个 {@code .class} 字节流中提取 forge 目标。 */
    private static List<Ref> scanClass(String entryName, byte[] bytes) {
        List<Ref> out = new ArrayList<Ref>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // Bytes without the class-file magic yield no refs.
            if (in.readInt() != 0xCAFEBABE) return out;
            // The version numbers are read only to advance the stream; any class version is
            // scanned.
            in.readUnsignedShort();          // minor
            in.readUnsignedShort();          // major
            int cpCount = in.readUnsignedShort();
            // Both arrays are indexed by constant-pool slot; slot 0 is never filled because the
            // pool is 1-based.
            String[] utf8 = new String[cpCount];
            int[] classNameIndex = new int[cpCount];
            for (int i = 1; i < cpCount; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1: {
                        int len = in.readUnsignedShort();
                        // A truncated entry makes a later read throw EOFException. Because out is
                        // filled only after the whole pool is read, such a class yields no refs.
                        byte[] buf = J8.readN(in, len);
                        utf8[i] = new String(buf, StandardCharsets.UTF_8);
                        break;
                    }
                    case 7: classNameIndex[i] = in.readUnsignedShort(); break; // CONSTANT_Class
                    case 8: in.skipBytes(2); break;                            // CONSTANT_String
                    case 3: case 4: in.skipBytes(4); break;                    // Integer/Float
                    // Long and Double take two pool slots, so the next index is skipped; without
                    // this, every later index would be off by one.
                    case 5: case 6: in.skipBytes(8); i++; break;               // Long/Double
                    case 9: case 10: case 11: case 12:                         // *ref/NameAndType
                    case 17: case 18: in.skipBytes(4); break;                  // Dynamic/InvokeDynamic
                    case 15: in.skipBytes(3); break;                           // MethodHandle
                    case 16: case 19: case 20: in.skipBytes(2); break;         // MethodType/Module/Pkg
                    // With an unknown tag the rest of the pool can't be walked, so the class
                    // yields nothing.
                    default: return out;                                       // Unknown tag: bail on class
                }
            }
            // every forge Utf8 starts as a probe; CONSTANT_Class targets are then marked hard
            Map<String, Boolean> hard = new TreeMap<String, Boolean>();
            for (int i = 1; i < cpCount; i++) {
                String u = utf8[i];
                // This matches names under the package and also the bare package name itself.
                if (u != null && (u.startsWith(PREFIX) || u.equals(PACKAGE))) {
                    // The merge keeps any existing value, so this pass only ever enters FALSE.
                    hard.merge(u, Boolean.FALSE, (a, b) -> a); // ensure present
                }
            }
            for (int i = 1; i < cpCount; i++) {
                int name = classNameIndex[i];
                // An index outside the pool, or one pointing at a non-Utf8 slot, finds no string
                // and is ignored.
                if (name > 0 && name < cpCount) {
                    String u = utf8[name];
                    if (u != null && (u.startsWith(PREFIX) || u.equals(PACKAGE))) hard.put(u, Boolean.TRUE);
                }
            }
            for (Map.Entry<String, Boolean> ent : hard.entrySet())
                out.add(new Ref(entryName, ent.getKey(), ent.getValue()));
        } catch (IOException ignored) {
            // corrupt class => return what we have
        }
        return out;
    }

    /** 生成一段紧凑的人类可读列表，供 log 使用。 */
    public String summary() {
        StringBuilder sb = new StringBuilder();
        sb.append("forge refs  : ").append(classesWithRefs).append(" of ").append(classesScanned)
          .append(" srg/ classes name " + PACKAGE);
        if (problem != null) sb.append(" (").append(problem).append(')');
        sb.append('\n');
        sb.append("              hard Class constants: ").append(hardTargets.size())
          .append(", string probes: ").append(probeTargets.size()).append('\n');
        Map<String, Integer> byTarget = new LinkedHashMap<String, Integer>();
        // Counts the classes that reference each target, in order of first appearance.
        for (Ref r : refs) byTarget.merge(r.target, 1, Integer::sum);
        int shown = 0;
        for (Map.Entry<String, Integer> e : byTarget.entrySet()) {
            // At most 12 targets are listed; with 15 targets, the 13th iteration prints "... 3
            // more target(s)" and stops.
            if (shown++ >= 12) { sb.append("              ... ").append(byTarget.size() - 12).append(" more target(s)\n"); break; }
            sb.append("              ").append(e.getKey()).append(" x").append(e.getValue())
              .append(hardTargets.contains(e.getKey()) ? "  [CLASS]" : "").append('\n');
        }
        return sb.toString();
    }

}
