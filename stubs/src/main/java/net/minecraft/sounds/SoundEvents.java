// Stand-in for Minecraft's SoundEvents: the vanilla sounds this mod plays, registered in BuiltInRegistries.SOUND_EVENT.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Holds only six of the game's sounds, each registered on class load with a variable range under
 * the default namespace.
 */
public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> GENERIC_DRINK = holder("entity.generic.drink");
    public static final Holder.Reference<SoundEvent> GENERIC_EAT = holder("entity.generic.eat");
    public static final Holder.Reference<SoundEvent> SHIELD_BLOCK = holder("item.shield.block");
    public static final SoundEvent LEVER_CLICK = holder("block.lever.click").value();
    public static final SoundEvent STONE_BREAK = holder("block.stone.break").value();
    public static final SoundEvent UI_LOOM_TAKE_RESULT = holder("ui.loom.take_result").value();

    private SoundEvents() {
    }

    private static Holder.Reference<SoundEvent> holder(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
