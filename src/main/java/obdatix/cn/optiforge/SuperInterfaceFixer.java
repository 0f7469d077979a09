/*
 * Adds each interface that the class's methods call through an interface-flagged invokespecial but
 * the class does not yet declare, logging each addition. An empty validInterfaces set accepts
 * every such owner, while a non-empty one limits additions to its members. The returned list holds
 * the added owners in the order first met.
 */
package obdatix.cn.optiforge;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class SuperInterfaceFixer {
    private SuperInterfaceFixer() {}

    public static List<String> fix(ClassNode client, Set<String> validInterfaces) {
        // A null list is replaced so that the additions below have a list to go into.
        if (client.interfaces == null) client.interfaces = new ArrayList<>();
        List<String> fixed = new ArrayList<>();
        for (MethodNode method : client.methods) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (!(insn instanceof MethodInsnNode call)
                        || call.getOpcode() != Opcodes.INVOKESPECIAL
                        || !call.itf) {
                    continue;
                }
                String owner = call.owner;
                // Owners already present or already added are skipped, and the class never lists
                // itself.
                if (client.interfaces.contains(owner)
                        || fixed.contains(owner)
                        || owner.equals(client.name)
                        || (!validInterfaces.isEmpty() && !validInterfaces.contains(owner))) {
                    continue;
                }
                client.interfaces.add(owner);
                fixed.add(owner);
                System.out.println("[OptiForge] declared missing interface "
                        + owner.replace('/', '.')
                        + " on "
                        + client.name.replace('/', '.')
                        + " (invokespecial requirement)");
            }
        }
        return fixed;
    }
}
