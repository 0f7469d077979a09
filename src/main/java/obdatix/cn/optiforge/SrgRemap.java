package obdatix.cn.optiforge;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Minimal SRG-&gt;official class-file remapper. Given the official name for a field or method SRG
 * token it rewrites the class file's Utf8 constant-pool strings in place, leaving the rest of the
 * file bytewise intact.
 *
 * <p>Only Utf8 constants are touched; every other entry is parsed just to advance the cursor. A class
 * whose constant pool contains an unknown tag aborts and is returned unchanged.
 */
public final class SrgRemap {

    /** A field/method SRG token ({@code f_NNN_}/{@code m_NNN_}), excluding classes ({@code class_}). */
    private static final Pattern SRG = Pattern.compile("[fm]_\\d+_");

    /**
     * Keyed by the exact SRG token. Lookups never strip or normalize the name.
     */
    private final Map<String, String> srgToOfficial;

    public SrgRemap(Map<String, String> srgToOfficial) {
        this.srgToOfficial = srgToOfficial;
    }

    /** Loads an SRG-&gt;official table from a file of {@code <srgName><TAB><officialName>} lines. */
    public static SrgRemap load(Path file) throws IOException {
        // A repeated SRG name keeps the value from its last line.
        Map<String, String> map = new HashMap<>(131072);
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            int tab = line.indexOf('\t');
            // A line with no tab, or with a tab in the first column, is skipped. Everything after
            // the first tab is the official name, further tabs included.
            if (tab <= 0) continue;
            map.put(line.substring(0, tab), line.substring(tab + 1));
        }
        return new SrgRemap(map);
    }

    /**
     * Loads a renumber manifest ({@code old\tnew[\t...]} TSV; a {@code old\t…} header line is skipped)
     * as an {@code old-&gt;new} SRG map. Columns after the second are ignored.
     */
    public static SrgRemap loadRenumber(Path file) throws IOException {
        // The stream is closed here. The InputStream overload leaves closing to its caller.
        try (InputStream in = Files.newInputStream(file)) {
            return loadRenumber(in);
        }
    }

    public static SrgRemap loadRenumber(InputStream in) throws IOException {
        Map<String, String> map = new HashMap<>(4096);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            // Any row whose first column is literally old is dropped along with the header.
            if (line.startsWith("old\t")) continue;
            int tab = line.indexOf('\t');
            if (tab <= 0) continue;
            // end is the second tab, if there is one, so only the second column becomes the new
            // name.
            int end = line.indexOf('\t', tab + 1);
            String oldName = line.substring(0, tab);
            String newName = end < 0 ? line.substring(tab + 1) : line.substring(tab + 1, end);
            // Rows with an empty old or new name are dropped. A repeated old name keeps its last
            // row.
            if (!oldName.isEmpty() && !newName.isEmpty()) map.put(oldName, newName);
        }
        return new SrgRemap(map);
    }

    /** The official name for an SRG token, or {@code null} if the map does not know it. */
    public String officialName(String name) {
        return name == null ? null : srgToOfficial.get(name);
    }

    public int size() {
        return srgToOfficial.size();
    }

    /** The class bytes plus how many constants were renamed and how many SRG tokens had no official name. */
    public static final class Result {
        public final byte[] bytes;
        public final int renamed;
        public final int unmapped;

        Result(byte[] bytes, int renamed, int unmapped) {
            this.bytes = bytes;
            this.renamed = renamed;
            this.unmapped = unmapped;
        }
    }

    /**
     * Same as remap with no exempt tokens.
     */
    public Result remap(byte[] data) {
        return remap(data, J8.setOf());
    }

    /**
     * Remaps SRG tokens in the constant pool, leaving the tokens listed in {@code exempt} in their
     * SRG form.
     */
    public Result remap(byte[] data, Set<String> exempt) {
        // Ten bytes cover magic, minor, major and constant_pool_count. Shorter input, or input
        // without the magic, comes back as the same array.
        if (data.length < 10 || readInt(data, 0) != 0xCAFEBABE) return new Result(data, 0, 0);

        // constant_pool_count is one more than the number of entries, so valid indices run from 1
        // to count-1.
        int count = readU2(data, 8);
        int pos = 10;
        List<int[]> spans = new ArrayList<>();
        List<byte[]> replacements = new ArrayList<>();
        int renamed = 0;
        int unmapped = 0;

        for (int i = 1; i < count; i++) {
            int tag = data[pos] & 0xFF;
            int start = pos;
            pos++;
            switch (tag) {
                case 1: { // Utf8
                    int len = readU2(data, pos);
                    pos += 2;
                    String value = new String(data, pos, len, StandardCharsets.UTF_8);
                    pos += len;
                    // Only a Utf8 that is exactly one token is renamed. Tokens inside descriptors,
                    // signatures or longer strings stay as they are.
                    if (SRG.matcher(value).matches()) {
                        String official = srgToOfficial.get(value);
                        // An exempt token stays in its SRG form, for every member and reference
                        // sharing that constant, and is not counted as renamed.
                        if (official != null && exempt.contains(value)) break;
                        if (official != null) {
                            // The span runs from the tag byte to just past the body, so each
                            // replacement must be a whole entry, tag and length included.
                            spans.add(new int[] {start, pos});
                            replacements.add(utf8Entry(official));
                            renamed++;
                        } else {
                            unmapped++;
                        }
                    }
                    break;
                }
                case 7: case 8: case 16: case 19: case 20: pos += 2; break; // class/string/mt/module/pkg
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: pos += 4; break;
                // i++ keeps i equal to the constant-pool index past the unusable second slot.
                case 5: case 6: pos += 8; i++; break; // long/double occupy two slots
                case 15: pos += 3; break; // method handle
                // An unknown tag has no known length, so the cursor cannot go on.
                default:
                    return new Result(data, 0, 0); // unknown constant-pool tag - abort cleanly
            }
        }
        // With nothing to rename, the input array itself is returned, but unmapped is still
        // reported.
        if (renamed == 0) return new Result(data, 0, unmapped);
        // Entries may change length. The class file refers to constants by index, never by byte
        // offset, so splicing keeps every reference valid.
        return new Result(splice(data, spans, replacements), renamed, unmapped);
    }

    private static byte[] splice(byte[] data, List<int[]> spans, List<byte[]> replacements) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 64);
        int copied = 0;
        // Spans are in ascending pool order, which this single forward copy relies on.
        for (int k = 0; k < spans.size(); k++) {
            int start = spans.get(k)[0];
            int end = spans.get(k)[1];
            out.write(data, copied, start - copied);
            byte[] repl = replacements.get(k);
            out.write(repl, 0, repl.length);
            copied = end;
        }
        // Copies the rest of the pool and the whole class body after it.
        out.write(data, copied, data.length - copied);
        return out.toByteArray();
    }

    /**
     * The SRG member names of the class whose official name, with the same descriptor, is also
     * declared by a member of the same kind (field or method) in that class.
     */
    public Set<String> blockedTokens(byte[] data) {
        Set<String> blocked = new HashSet<>();
        // Cursor does no bounds checks. Truncated data throws, and whatever was found so far is
        // returned.
        try {
            Cursor p = new Cursor(data);
            if (p.takeInt() != 0xCAFEBABE) return blocked;
            // minor_version and major_version.
            p.skip(4);
            int count = p.takeU2();
            Map<Integer, String> utf8 = new HashMap<>();
            // The whole pool must be walked, with the same tag lengths as remap, to reach the
            // header after it.
            for (int i = 1; i < count; i++) {
                int tag = p.takeU1();
                switch (tag) {
                    // Keyed by pool index, which is what name_index and descriptor_index point at.
                    case 1: utf8.put(i, p.takeUtf8()); break;
                    case 7: case 8: case 16: case 19: case 20: p.skip(2); break;
                    case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: p.skip(4); break;
                    // i++ keeps i in step with the pool index past the double slot.
                    case 5: case 6: p.skip(8); i++; break;
                    case 15: p.skip(3); break;
                    default: return blocked;
                }
            }
            p.skip(6); // access flags, this_class, super_class
            p.skip(2 * p.takeU2()); // interfaces
            // Fields and methods are checked separately, since a field and a method may share a
            // name and descriptor.
            for (int section = 0; section < 2; section++) { // fields, methods
                int members = p.takeU2();
                List<int[]> nameDescs = new ArrayList<>();
                // All attributes are skipped first. Names are resolved only after the whole
                // section is read.
                for (int m = 0; m < members; m++) {
                    p.skip(2); // access
                    int nameIdx = p.takeU2();
                    int descIdx = p.takeU2();
                    nameDescs.add(new int[] {nameIdx, descIdx});
                    int attrs = p.takeU2();
                    for (int a = 0; a < attrs; a++) {
                        p.skip(2);
                        // attribute_length is a u4.
                        p.skip(p.takeInt());
                    }
                }
                // Every declared (name,desc) of this section, and the SRG-named members among them;
                // an SRG name is blocked when its official name with the same descriptor is declared.
                Set<String> declared = new HashSet<>();
                Set<String> srgNames = new HashSet<>();
                for (int[] e : nameDescs) {
                    String name = utf8.get(e[0]);
                    String desc = utf8.get(e[1]);
                    if (name == null) continue;
                    // The key is name plus descriptor. For example, a method foo with ()V gives
                    // foo()V.
                    declared.add(name + desc);
                    if (SRG.matcher(name).matches()) srgNames.add(name);
                }
                for (String srg : srgNames) {
                    String off = srgToOfficial.get(srg);
                    if (off == null) continue;
                    for (int[] e : nameDescs) {
                        // Blocked when renaming srg to off would give two members of this section
                        // the same name and descriptor, which a class file may not declare.
                        if (srg.equals(utf8.get(e[0])) && declared.contains(off + utf8.get(e[1]))) blocked.add(srg);
                    }
                }
            }
            return blocked;
        } catch (RuntimeException e) {
            return blocked;
        }
    }

    /**
     * Forward-only big-endian reader. Reading past the end throws ArrayIndexOutOfBoundsException.
     */
    private static final class Cursor {
        final byte[] data;
        int pos;

        Cursor(byte[] data) {
            this.data = data;
        }

        int takeU1() {
            return data[pos++] & 0xFF;
        }

        int takeU2() {
            int v = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            pos += 2;
            return v;
        }

        int takeInt() {
            int v = readInt(data, pos);
            pos += 4;
            return v;
        }

        String takeUtf8() {
            int len = takeU2();
            String s = new String(data, pos, len, StandardCharsets.UTF_8);
            pos += len;
            return s;
        }

        void skip(int n) {
            pos += n;
        }
    }

    /** A CONSTANT_Utf8 entry: tag {@code 01}, 2-byte big-endian length, then the bytes. */
    private static byte[] utf8Entry(String value) {
        byte[] body = value.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[3 + body.length];
        out[0] = 0x01;
        // High byte, then low byte. For example, "abc" gives 01 00 03 61 62 63.
        out[1] = (byte) (body.length >> 8);
        out[2] = (byte) body.length;
        System.arraycopy(body, 0, out, 3, body.length);
        return out;
    }

    private static int readU2(byte[] d, int p) {
        return ((d[p] & 0xFF) << 8) | (d[p + 1] & 0xFF);
    }

    private static int readInt(byte[] d, int p) {
        // Big-endian. 0xCAFEBABE reads back as a negative int, which still equals the literal.
        return ((d[p] & 0xFF) << 24) | ((d[p + 1] & 0xFF) << 16) | ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF);
    }
}
