/*
 * Bootstraps the mod when the loader constructs it. One constructor attaches content registers to
 * the mod's own event bus and gameplay handlers to the shared game bus, then writes one log line.
 * Registrations on the mod bus feed loading-time setup, while listeners on NeoForge.EVENT_BUS run
 * during play. Several weapon-action classes are set up with no bus argument. Nothing is returned
 * or stored here: every effect comes from the calls made, in order, during construction.
 */
package dev.carmen;

import dev.carmen.abnormality.NothingThereDisguise;
import dev.carmen.boss.BossArenaProtection;
import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.BossCombatEvents;
import dev.carmen.boss.FieryInvitationSceneManager;
import dev.carmen.boss.HuntingTarget;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.AllasWeaponActions;
import dev.carmen.combat.BlackSilenceCombat;
import dev.carmen.combat.CombatEventBridge;
import dev.carmen.combat.ComboTestTarget;
import dev.carmen.combat.Corrosion;
import dev.carmen.combat.CrystalWeaponActions;
import dev.carmen.combat.DurandalWeaponActions;
import dev.carmen.combat.EnemyAirSuspension;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.combat.LogicWeaponActions;
import dev.carmen.combat.LongShengJiuZiWeaponActions;
import dev.carmen.combat.MimicryWeaponActions;
import dev.carmen.combat.MookWave;
import dev.carmen.combat.MookWeaponActions;
import dev.carmen.combat.OldBoysSlamFall;
import dev.carmen.combat.OldBoysWeaponActions;
import dev.carmen.combat.PlayerAirSupport;
import dev.carmen.combat.RangaWeaponActions;
import dev.carmen.combat.WheelsWeaponActions;
import dev.carmen.combat.YangGiantHands;
import dev.carmen.combat.YangSwordWeaponActions;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.combat.ZelkovaWeaponActions;
import dev.carmen.core.ability.AbnormalityBookAbilities;
import dev.carmen.core.ability.ActiveDodge;
import dev.carmen.core.ability.BlackSilenceJump;
import dev.carmen.core.ability.CrimsonScarTransformation;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.ability.IndexPrescripts;
import dev.carmen.core.ability.MagicalGirlsTransformation;
import dev.carmen.core.ability.RedMistGauge;
import dev.carmen.core.ability.RedMistTransformation;
import dev.carmen.core.ability.XiaoEgoGauge;
import dev.carmen.core.ability.XiaoEgoTransformation;
import dev.carmen.core.ability.YangHandsTransformation;
import dev.carmen.core.player.CarmenBadgeEvents;
import dev.carmen.core.player.CravingHeart;
import dev.carmen.core.player.FluorescentBracelet;
import dev.carmen.core.player.GlovesEquipment;
import dev.carmen.core.player.MaskCurios;
import dev.carmen.core.player.MimicryArmorEquipment;
import dev.carmen.core.player.PlayerProgressEvents;
import dev.carmen.core.player.RevengeBook;
import dev.carmen.core.player.SoulboundItems;
import dev.carmen.core.player.SweeperTank;
import dev.carmen.core.weapon.RolandWeaponManager;
import dev.carmen.debug.CallOfCarmenDebugCommands;
import dev.carmen.debug.FilmAudit;
import dev.carmen.item.WellCheersVoyage;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModAbnormalities;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModBlocks;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModCarnivalEntities;
import dev.carmen.registry.ModCreativeTabs;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModMenus;
import dev.carmen.registry.ModParticles;
import dev.carmen.registry.ModRatEntities;
import dev.carmen.registry.ModSounds;
import dev.carmen.registry.ModSummonEntities;
import dev.carmen.registry.ModSweeperEntities;
import dev.carmen.registry.ModWorldgen;
import dev.carmen.summon.SummonFollowManager;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotation value has to match the mod id declared in the mod metadata; the loader
 * instantiates this class once and passes in the mod bus.
 */
@Mod(CallOfCarmenMod.MOD_ID)
public final class CallOfCarmenMod {
    public static final String MOD_ID = "carmen";
    private static final Logger LOGGER = LoggerFactory.getLogger(CallOfCarmenMod.class);

    /**
     * The loader supplies modBus, which belongs to this mod alone; the game-wide bus is reached
     * statically through NeoForge.EVENT_BUS. Deferred registers must be attached during mod
     * construction, before the registry events fire, which is why all of this happens in the
     * constructor.
     */
    public CallOfCarmenMod(IEventBus modBus) {
        // Deferred registers attach to the mod bus so their entries are created when the registry
        // events fire. The entity and abnormality groups use static register helpers that take the
        // same bus.
        ModBlocks.BLOCKS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModMenus.TYPES.register(modBus);
        ModWorldgen.GENERATORS.register(modBus);
        ModBossEntities.register(modBus);
        ModRatEntities.register(modBus);
        ModSweeperEntities.register(modBus);
        ModCarnivalEntities.register(modBus);
        ModAbnormalities.register(modBus);
        ModSummonEntities.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        ModSounds.SOUNDS.register(modBus);
        ModParticles.TYPES.register(modBus);
        // Hands each entry of ModItems.ROLAND_WEAPONS to RolandWeaponManager during construction,
        // before any registry event has fired.
        ModItems.ROLAND_WEAPONS.forEach(RolandWeaponManager::register);
        ModEffects.EFFECTS.register(modBus);
        ModAttachments.TYPES.register(modBus);
        // The event type comes from the parameter of NetworkHandler.register, so it is called
        // later, when the mod bus posts that event, not now.
        modBus.addListener(NetworkHandler::register);
        // From here on, most handlers go onto the game bus and run only while the game is posting
        // events. The few calls that receive both buses can also hook loading-time events.
        CarmenBadgeEvents.register(NeoForge.EVENT_BUS);
        NothingThereDisguise.register(NeoForge.EVENT_BUS);
        WellCheersVoyage.register(modBus, NeoForge.EVENT_BUS);
        SummonFollowManager.register(NeoForge.EVENT_BUS);
        BossArenaProtection.register(NeoForge.EVENT_BUS);
        FieryInvitationSceneManager.register(modBus, NeoForge.EVENT_BUS);
        BossCombatEvents.register(NeoForge.EVENT_BUS);
        BossChallengeManager.register(NeoForge.EVENT_BUS);
        SoulboundItems.register(NeoForge.EVENT_BUS);
        MaskCurios.register(NeoForge.EVENT_BUS);
        CravingHeart.register(NeoForge.EVENT_BUS);
        FluorescentBracelet.register(NeoForge.EVENT_BUS);
        SweeperTank.register(NeoForge.EVENT_BUS);
        RevengeBook.register(NeoForge.EVENT_BUS);
        AbnormalityBookAbilities.register(NeoForge.EVENT_BUS);
        CrimsonScarTransformation.register(NeoForge.EVENT_BUS);
        MagicalGirlsTransformation.register(NeoForge.EVENT_BUS);
        HuntingTarget.register(NeoForge.EVENT_BUS);
        // These calls pass no bus, so whatever they set up is handled inside their own classes
        // rather than subscribed here.
        MimicryWeaponActions.register();
        LongShengJiuZiWeaponActions.register();
        YangSwordWeaponActions.register();
        WheelsWeaponActions.register();
        CrystalWeaponActions.register();
        ZelkovaWeaponActions.register();
        ZelkovaStatusEffects.register(NeoForge.EVENT_BUS);
        Corrosion.register(NeoForge.EVENT_BUS);
        FerventEmotions.register(NeoForge.EVENT_BUS);
        BlackSilenceCombat.register(NeoForge.EVENT_BUS);
        RangaWeaponActions.register();
        DurandalWeaponActions.register();
        LogicWeaponActions.register();
        AllasWeaponActions.register();
        MookWeaponActions.register();
        MookWave.register(NeoForge.EVENT_BUS);
        OldBoysWeaponActions.register();
        OldBoysSlamFall.register(NeoForge.EVENT_BUS);
        ActionController.register(NeoForge.EVENT_BUS);
        YangGiantHands.register(NeoForge.EVENT_BUS);
        YangHandsTransformation.register(NeoForge.EVENT_BUS);
        IntoTheFray.register(NeoForge.EVENT_BUS);
        // A direct addListener call subscribes one static method at the default NORMAL priority,
        // with the event type inferred from its parameter.
        NeoForge.EVENT_BUS.addListener(ComboTestTarget::afterTick);
        EnemyAirSuspension.register(NeoForge.EVENT_BUS);
        PlayerAirSupport.register(NeoForge.EVENT_BUS);
        NeoForge.EVENT_BUS.addListener(GlovesEquipment::onToss);
        PlayerProgressEvents.register(NeoForge.EVENT_BUS);
        IndexPrescripts.register(NeoForge.EVENT_BUS);
        BlackSilenceJump.register(NeoForge.EVENT_BUS);
        ActiveDodge.register(NeoForge.EVENT_BUS);
        RedMistTransformation.register(NeoForge.EVENT_BUS);
        XiaoEgoTransformation.register(NeoForge.EVENT_BUS);
        XiaoEgoGauge.register(NeoForge.EVENT_BUS);
        RedMistGauge.register(NeoForge.EVENT_BUS);
        // LOWEST priority makes the death bridge run after listeners at every higher priority.
        // Because it does not opt in to cancelled events, it is skipped if an earlier listener
        // cancels the death.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, CombatEventBridge::onDeath);
        NeoForge.EVENT_BUS.addListener(CombatEventBridge::onIncomingDamage);
        // LOW priority places the mimicry armour check after NORMAL-priority listeners of its
        // event, and it is not called if one of them cancels the event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, MimicryArmorEquipment::beforeDamage);
        // Registered as a game-bus listener, so the debug commands are added whenever the game
        // posts the event this method accepts, not at construction.
        NeoForge.EVENT_BUS.addListener(CallOfCarmenDebugCommands::register);
        FilmAudit.register();
        LOGGER.info("The Call of Carmen environment ready: mod loaded successfully.");
    }
}
