/*
 * Watches system chat messages and plays a lever-click UI sound when either of the two rage keys
 * arrives while the client is in the arena dimension.
 */
package dev.carmen.client;

import dev.carmen.registry.ModWorldgen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Plays a client-side cue when Red Wolf rage messages arrive in the arena. */
public final class BattleDialogueCue {
   /** Registers the system chat listener at lowest priority. */
   public static void register() {
      // The false argument means canceled messages are not received.
      NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
         BattleDialogueCue::chat);
   }

   private static void chat(ClientChatReceivedEvent.System event) {
      Minecraft minecraft = Minecraft.getInstance();

      ClientLevel level = minecraft.level;

      // Action-bar overlay messages are ignored. A null level means the client is not in a world
      // yet.
      if (!event.isOverlay() && level != null && level.dimension().equals(
               ModWorldgen.RED_WOLF_ARENA)) {

         // Only translatable messages match, so literal text with the same wording does not.
         if (event.getMessage().getContents()
            instanceof TranslatableContents text && (text.getKey()
            .equals("message.carmen.red_wolf_red_rage")

            || text.getKey().equals("message.carmen.red_wolf_black_rage"))) {

               play();
         }
      }
   }

   /** Plays the lever click as a UI sound. */
   public static void play() {
      // The sound is non-positional and plays at pitch 1.0.
      Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
         .forUI(SoundEvents.LEVER_CLICK, 1.0F));
   }

   private BattleDialogueCue() {
   }
}
