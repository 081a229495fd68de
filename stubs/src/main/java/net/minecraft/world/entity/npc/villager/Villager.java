// Stand-in for Minecraft's Villager: a villager with its data.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Villager extends PathfinderMob {
    private VillagerData data = new VillagerData(1);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() { return data; }
    public void setVillagerData(VillagerData data) { this.data = data; }

    /** The villager's data is saved with it and read back when it loads. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("VillagerLevel", data.level());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        data = data.withLevel(input.getIntOr("VillagerLevel", data.level()));
    }
}
