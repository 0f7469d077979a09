// Stand-in for Forge's hooks class: loot modification needs the loot modifier manager, which is
// only there once a level has loaded. Built into the sample's Forge jar.
package net.minecraftforge.common;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.Map;
import java.util.function.UnaryOperator;

public final class ForgeHooks {
    /** Loot modifiers by id; null until a level loads them. */
    private static Map<String, UnaryOperator<ObjectArrayList<String>>> lootModifiers;

    private ForgeHooks() {
    }

    public static ObjectArrayList<String> modifyLoot(String id, ObjectArrayList<String> generatedLoot, Object context) {
        for (UnaryOperator<ObjectArrayList<String>> modifier : lootModifiers.values()) {
            generatedLoot = modifier.apply(generatedLoot);
        }
        return generatedLoot;
    }
}
