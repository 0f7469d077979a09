package obdatix.cn.optiforge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Drops non-SRG members whose name and descriptor equal the official name and descriptor of an
 * SRG-named member in the same class, so only the SRG member remains.
 */
public final class CollisionFixer {

    /**
     * Whole-name match, so f_123_ or m_45_ count as SRG, while m_45_x or plain names do not.
     */
    private static final Pattern SRG = Pattern.compile("[fm]_\\d+_");

    private CollisionFixer() {
    }

    /**
     * Fixes one class. Returns the given bytes unchanged when no member was dropped or no
     * remap is available.
     */
    public static byte[] fix(byte[] bytes, SrgRemap srg) {
        if (srg == null) {
            return bytes;
        }
        ClassNode cn = new ClassNode();
        // Read with flags 0 so existing frames stay as they are; only whole members are removed,
        // which leaves every remaining method body untouched.
        new ClassReader(bytes).accept(cn, 0);
        List<String> dropped = new ArrayList<>();

        // Fields: official name of each SRG-named field -> drop the non-SRG field that uses it.
        Map<String, String> officialFields = new HashMap<>();
        for (FieldNode fn : cn.fields) {
            if (!SRG.matcher(fn.name).matches()) {
                continue;
            }
            String official = srg.officialName(fn.name);
            if (official != null && !official.equals(fn.name)) {
                // The key joins name and descriptor, e.g. "tick|()V", so a same-named member with
                // a different descriptor is kept.
                officialFields.put(official + "|" + fn.desc, fn.name);
            }
        }
        // Iterates a copy because members are removed from cn.fields inside the loop.
        for (FieldNode fn : new ArrayList<>(cn.fields)) {
            if (SRG.matcher(fn.name).matches()) {
                continue; // SRG-named members stay
            }
            if (officialFields.containsKey(fn.name + "|" + fn.desc)) {
                cn.fields.remove(fn);
                dropped.add("field " + fn.name);
            }
        }

        // Methods: same rule.
        Map<String, String> officialMethods = new HashMap<>();
        for (MethodNode mn : cn.methods) {
            if (!SRG.matcher(mn.name).matches()) {
                continue;
            }
            String official = srg.officialName(mn.name);
            if (official != null && !official.equals(mn.name)) {
                officialMethods.put(official + "|" + mn.desc, mn.name);
            }
        }
        for (MethodNode mn : new ArrayList<>(cn.methods)) {
            if (SRG.matcher(mn.name).matches()) {
                continue;
            }
            if (officialMethods.containsKey(mn.name + "|" + mn.desc)) {
                cn.methods.remove(mn);
                dropped.add("method " + mn.name + mn.desc);
            }
        }

        // Returns the caller's array itself, so callers can tell by identity that nothing changed.
        if (dropped.isEmpty()) {
            return bytes;
        }
        System.out.println("[OptiForge] collision fix in " + cn.name + ": dropped " + dropped);
        // No frame or max recomputation is needed, since no method body was edited.
        ClassWriter cw = new ClassWriter(0);
        cn.accept(cw);
        return cw.toByteArray();
    }
}
