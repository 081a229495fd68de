/*
 * Binds Black Silence mask stacks to the first player they are handed to, and lets that player
 * invalidate every mask bound so far in one step. A server-wide ledger, kept in the overworld's
 * data storage, maps each player UUID string to a random generation token. bindIfUnclaimed stamps
 * the owner and that player's current token into an unowned mask's custom data. revoke swaps in a
 * fresh token, and isRevoked compares a stack's stamped token against the ledger, so masks stamped
 * before the latest revoke stop matching.
 */
package dev.carmen.core.player;

import com.mojang.serialization.Codec;

import dev.carmen.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class BlackSilenceMaskGrants extends SavedData {
    private static final String OWNER = "carmen_mask_grant_owner";
    private static final String TOKEN = "carmen_mask_grant_token";
    /**
     * The ledger is saved as a flat string-to-string map; decoding goes through the private
     * constructor and encoding takes a snapshot of the live map.
     */
    public static final Codec<BlackSilenceMaskGrants> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(BlackSilenceMaskGrants::new, value -> Map.copyOf(value.generations));
    private static final SavedDataType<BlackSilenceMaskGrants> TYPE = new SavedDataType<>(Identifier.parse("carmen:black_silence_mask_grants"), BlackSilenceMaskGrants::new, CODEC);

    private final Map<String, String> generations;

    public BlackSilenceMaskGrants() {
        this(Map.of());
    }

    private BlackSilenceMaskGrants(Map<String, String> generations) {
        // Copying into a HashMap keeps the ledger mutable even when the codec hands over an
        // immutable map.
        this.generations = new HashMap<>(generations);
    }

    public static BlackSilenceMaskGrants get(MinecraftServer server) {
        // Builds an empty ledger with the no-arg constructor the first time, then returns the same
        // stored instance on later calls.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public static void bindIfUnclaimed(ServerPlayer player, ItemStack stack) {
        // Non-mask stacks and masks that already name an owner are left as they are, so a mask
        // passed on to someone else keeps its first owner.
        if (!stack.is(ModItems.BLACK_SILENCE_MASK.get()) || !owner(stack).isEmpty()) return;
        String owner = player.getUUID().toString();
        BlackSilenceMaskGrants ledger = get(player.level().getServer());
        // An existing token is reused, so all masks bound by one player share a generation; only a
        // newly created token marks the ledger dirty for saving.
        String token = ledger.generations.computeIfAbsent(owner, ignored -> {
            ledger.setDirty();
            return UUID.randomUUID().toString();
        });
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(OWNER, owner);
            tag.putString(TOKEN, token);
        });
    }

    public static void revoke(ServerPlayer player) {
        BlackSilenceMaskGrants ledger = get(player.level().getServer());
        // Overwriting with a fresh token revokes every mask stamped with the old one, while masks
        // bound afterwards pick up the new token.
        ledger.generations.put(player.getUUID().toString(), UUID.randomUUID().toString());
        ledger.setDirty();
    }

    public boolean isRevoked(ItemStack stack) {
        if (!stack.is(ModItems.BLACK_SILENCE_MASK.get())) return false;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String owner = tag.getStringOr(OWNER, "");
        // Unowned masks are not revoked. An owner with no ledger entry makes get return null, so
        // the stack counts as revoked; e.g. a mask stamped with token A after revoke set the entry
        // to B returns true.
        return !owner.isEmpty() && !tag.getStringOr(TOKEN, "").equals(generations.get(owner));
    }

    public static boolean belongsToOrUnclaimed(ServerPlayer player, ItemStack stack) {
        // Any non-mask stack yields false, so this check never approves other items.
        if (!stack.is(ModItems.BLACK_SILENCE_MASK.get())) return false;
        String owner = owner(stack);
        return owner.isEmpty() || owner.equals(player.getUUID().toString());
    }

    private static String owner(ItemStack stack) {
        // Missing custom data and a missing owner key both come back as an empty string, which
        // callers read as unclaimed.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr(OWNER, "");
    }
}
