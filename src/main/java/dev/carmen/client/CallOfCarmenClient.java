/*
 * Client-only setup for the "carmen" mod. The constructor attaches client screens, renderers,
 * HUDs, input handlers and weapon-trail sources, mostly through their own register calls and
 * partly through inline listeners on the mod event bus. It also registers handlers for server
 * payloads. One of those handlers keeps a client copy of player progress, the definitions catalog
 * and a revision number in static fields. A logout listener on the game event bus resets those
 * fields to their starting values.
 */
package dev.carmen.client;

import dev.carmen.client.film.FilmController;
import dev.carmen.client.impact.GroundImpactEffects;
import dev.carmen.client.impact.MimicryImpactRenderer;
import dev.carmen.client.impact.XiaoFireSlamRenderer;
import dev.carmen.client.mook.MookWaveEffects;
import dev.carmen.client.muzzle.MuzzleFlashRenderer;
import dev.carmen.client.screen.AbnormalityBookScreen;
import dev.carmen.client.screen.CarmenScreen;
import dev.carmen.client.screen.TailoringScreen;
import dev.carmen.client.slash.MookSlashEffects;
import dev.carmen.client.trail.ActionTrailResources;
import dev.carmen.client.trail.ActionTrailSource;
import dev.carmen.client.trail.WeaponTrailRenderer;
import dev.carmen.combat.AllasCharge;
import dev.carmen.core.boss.RatHuntRules;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.debug.ClientStartupVerification;
import dev.carmen.network.AllasChargeNetwork;
import dev.carmen.network.NetworkHandler;
import dev.carmen.network.RedMistNetwork;
import dev.carmen.registry.ModAbnormalities;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModCarnivalEntities;
import dev.carmen.registry.ModMenus;
import dev.carmen.registry.ModRatEntities;
import dev.carmen.registry.ModSummonEntities;
import dev.carmen.registry.ModSweeperEntities;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * With dist set to CLIENT, the loader constructs this class only on a physical client, so
 * client-only classes such as Minecraft and the screens can be referenced here.
 */
@Mod(value = "carmen", dist = Dist.CLIENT)
public final class CallOfCarmenClient {
    /**
     * Starts as an empty data object rather than null, so it holds usable data before the first
     * snapshot arrives. It is replaced whole on every snapshot and set back to empty on logout.
     */
    public static CallOfCarmenPlayerData progress = CallOfCarmenPlayerData.empty();
    /**
     * Stays null until a snapshot carries a non-empty catalog string. A snapshot with an empty
     * catalog string keeps the previous value, so after logout this can remain null even while
     * snapshots keep arriving.
     */
    public static Definitions.Catalog catalog;
    /**
     * Copied from each snapshot as sent; it is zero before the first snapshot and after logout.
     */
    public static int revision;

    public CallOfCarmenClient(IEventBus bus) {
        // Boolean.getBoolean reads a JVM system property and is true only when it equals "true"
        // (ignoring case), for example when the game is launched with
        // -Dcarmen.verifyClientStartup=true.
        if (Boolean.getBoolean("carmen.verifyClientStartup")) {
            ClientStartupVerification.register();
        }
        // The tailoring and abnormality-book screens use two separate listeners for the same
        // event. Each listener registers the screen factory for one menu type, and the factory
        // builds a new screen from the menu, the inventory and the title.
        bus.addListener((RegisterMenuScreensEvent e) -> e.register(ModMenus.TAILORING.get(),
                (menu, inventory, title) -> new TailoringScreen(menu, inventory, title)));
        bus.addListener((RegisterMenuScreensEvent e) -> e.register(ModMenus.ABNORMALITY_BOOK.get(),
                (menu, inventory, title) -> new AbnormalityBookScreen(menu, inventory, title)));
        // These registrations run during mod construction, before the mod bus fires its setup and
        // registration events, so any listener they add is in place when those events fire.
        AbnormalityBookClient.register(bus);
        CrimsonScarClient.register(bus);
        FuriosoMist.register(bus);
        FuriosoBurstRenderer.register(bus);
        GlovesRenderer.register(bus);
        MaskRenderer.register(bus);
        WearableOutfitRenderer.register(bus);
        WigRenderer.register(bus);
        EgoRenderer.register(bus);
        RedMistBossRenderer.register(bus);
        PianistBossRenderer.register(bus);
        ArgaliaBossRenderer.register(bus);
        RabbitSquadRenderer.register(bus);
        FieryInvitationActorRenderer.register(bus);
        RatRenderer.register(bus);
        SweeperRenderer.register(bus);
        CarnivalRenderer.register(bus);
        RedWolfRenderer.register(bus);
        HuntingTargetRenderer.register(bus);
        StatusDripsRenderer.register(bus);
        RedWolfArenaRenderer.register(bus);
        BattleDialogueCue.register();
        NihilRenderResources.register(bus);
        NihilBattleClient.register(bus);
        NihilArenaRenderer.register(bus);
        NihilPlayerEffects.register(bus);
        MagicalGirlsClient.register(bus);
        BenevolenceRayRenderer.register();
        SwordOfTearsRenderer.register();
        RicardoRenderer.register(bus);
        NothingThereRenderer.register(bus);
        ArgaliaBattleRenderer.register(bus);
        // Several entity types share one renderer class: LITTLE_RED and BIG_BAD_WOLF, RICARDO and
        // MIDDLE_BROTHER, and YESOD and ASSISTANT_LIBRARIAN. The constructor reference is called
        // once per entity type with the renderer context.
        bus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(ModSummonEntities.RABBIT_SQUAD.get(), RabbitSquadRenderer::new);
            e.registerEntityRenderer(ModSweeperEntities.SWEEPER.get(), SweeperRenderer::new);
            e.registerEntityRenderer(ModCarnivalEntities.CARNIVAL.get(), CarnivalRenderer::new);
            e.registerEntityRenderer(ModBossEntities.LITTLE_RED.get(), RedWolfRenderer::new);
            e.registerEntityRenderer(ModBossEntities.BIG_BAD_WOLF.get(), RedWolfRenderer::new);
            // The five Nihil actors all use NihilActorRenderer. The holders are resolved with
            // get() inside this event, when the entity registry is already filled.
            for (var type : List.of(ModBossEntities.KING_OF_GREED, ModBossEntities.QUEEN_OF_HATRED,
                    ModBossEntities.KNIGHT_OF_DESPAIR, ModBossEntities.SERVANT_OF_WRATH,
                    ModBossEntities.JESTER_OF_NIHIL)) {
                e.registerEntityRenderer(type.get(), NihilActorRenderer::new);
            }
            e.registerEntityRenderer(ModBossEntities.NIHIL_STATUE.get(), NihilStatueRenderer::new);
            e.registerEntityRenderer(ModBossEntities.NIHIL_AUXILIARY.get(), NihilAuxiliaryRenderer::new);
            e.registerEntityRenderer(ModBossEntities.RED_MIST.get(), RedMistBossRenderer::new);
            e.registerEntityRenderer(ModAbnormalities.NOTHING_THERE.get(), NothingThereRenderer::new);
            e.registerEntityRenderer(ModBossEntities.PIANIST.get(), PianistBossRenderer::new);
            e.registerEntityRenderer(ModBossEntities.ARGALIA.get(), ArgaliaBossRenderer::new);
            e.registerEntityRenderer(ModBossEntities.RICARDO.get(), RicardoRenderer::new);
            e.registerEntityRenderer(ModBossEntities.MIDDLE_BROTHER.get(), RicardoRenderer::new);
            e.registerEntityRenderer(ModBossEntities.YESOD.get(), FieryInvitationActorRenderer::new);
            e.registerEntityRenderer(ModBossEntities.ASSISTANT_LIBRARIAN.get(), FieryInvitationActorRenderer::new);
            // Registers one rat entity type per Variant value, so a new variant gets a renderer
            // here as long as ModRatEntities.type returns a type for it.
            for (var variant : RatHuntRules.Variant.values()) {
                e.registerEntityRenderer(ModRatEntities.type(variant), RatRenderer::new);
            }
            // Planted and flying mimicry weapons use the two nested renderer classes Planted and
            // Flying.
            e.registerEntityRenderer(ModBossEntities.PLANTED_MIMICRY.get(), MimicryWeaponEntityRenderer.Planted::new);
            e.registerEntityRenderer(ModBossEntities.FLYING_MIMICRY.get(), MimicryWeaponEntityRenderer.Flying::new);
        });
        BossMusicClient.register(bus);
        SweeperAmbienceClient.register(bus);
        SweeperArenaRenderer.register(bus);
        TailorArenaRenderer.register(bus);
        PianistBattleRenderer.register(bus);
        PianistVoidRenderer.register(bus);
        FieryInvitationSceneClient.register(bus);
        FieryInvitationSceneRenderer.register(bus);
        RicardoArenaRenderer.register(bus);
        FieryInvitationLibraryAtmosphere.register(bus);
        FieryInvitationLibraryLighting.register(bus);
        BossReturnFadeClient.register(bus);
        RedMistChargeRenderer.register(bus);
        XiaoEgoFlameRenderer.register(bus);
        MimicryFormRenderer.register(bus);
        LongShengJiuZiChargeRenderer.register(bus);
        XiaoChargedThrustRenderer.register(bus);
        YangSmokeRenderer.register(bus);
        YangSwordSmoke.register();
        MimicryChargedSlashRenderer.register(bus);
        RedMistGaugeHud.register();
        XiaoEgoGaugeHud.register();
        AbnormalityBookHud.register();
        SilenceMarkerRenderer.register(bus);
        PairedWeaponRenderer.register();
        DurandalPresentation.register();
        MimicryPresentation.register();
        LongShengJiuZiPresentation.register();
        LongShengJiuZiCamera.register(bus);
        YangSwordPresentation.register();
        YangHandsRenderer.register(bus);
        WheelsPresentation.register();
        CrystalPresentation.register();
        ZelkovaPresentation.register();
        RangaPresentation.register();
        LogicPresentation.register();
        AllasPresentation.register();
        MookPresentation.register();
        OldBoysPresentation.register();
        ActionPlayback.register(bus);
        ActionInputClient.register();
        FilmController.register();
        BlackSilenceJumpClient.register();
        ActiveDodgeClient.register(bus);
        ActionViewmodel.register();
        GroundImpactEffects.register(bus);
        MimicryImpactRenderer.register(bus);
        XiaoFireSlamRenderer.register(bus);
        MuzzleFlashRenderer.register(bus);
        MookSlashEffects.register(bus);
        MookWaveEffects.register(bus);
        WeaponTrailRenderer.register(bus);
        // The trail sources are added during construction, right after the trail renderer's own
        // registration and before any frame is drawn.
        WeaponTrailRenderer.addSource(new ActionTrailSource());
        WeaponTrailRenderer.addSource(new RedMistBossTrailSource());
        WeaponTrailRenderer.addSource(new YesodRegretTrailSource());
        WeaponTrailRenderer.addSource(new ArgaliaBossTrailSource());
        WeaponTrailRenderer.addSource(new ArgaliaFlyingScytheTrailSource());
        WeaponTrailRenderer.addSource(new ArgaliaBatonTrailSource());
        WeaponTrailRenderer.addSource(new FrayTrailSource());
        // ActionTrailResources::register is used as the listener directly, so the event it handles
        // is inferred from that method's parameter type.
        bus.addListener(ActionTrailResources::register);
        WeaponWheelClient.register(bus);
        EgoInputClient.register();
        IndexWheelClient.register();
        IntoTheFrayClient.register(bus);
        BossExitClient.register();
        // Payload handler registration is a mod-bus event, so it goes on the constructor's bus.
        bus.addListener(CallOfCarmenClient::network);
        // Logging out is a game event, so this listener goes on NeoForge.EVENT_BUS instead of the
        // mod bus.
        NeoForge.EVENT_BUS.addListener(CallOfCarmenClient::logout);
    }

    /**
     * Each register call binds a payload type to a lambda that the client runs when that payload
     * arrives.
     */
    private static void network(RegisterClientPayloadHandlersEvent e) {
        // Sets the local player's health to the value the server sent. For example, 7.0 is applied
        // when the player id and dimension match, while 0.5, NaN or infinity is ignored. The
        // dimension is compared through the string form of its identifier.
        e.register(RedMistNetwork.LifeCost.TYPE, (payload, context) -> {
            Minecraft mc = Minecraft.getInstance();
            // Only apply finite health of at least 1 to the local player in the matching dimension
            if (mc.player != null
                    && mc.level != null
                    && mc.player.getId() == payload.playerId()
                    && mc.level.dimension().identifier().toString().equals(payload.dimension())
                    && Float.isFinite(payload.health())
                    && !(payload.health() < 1.0F)) {
                // Applied only after every check passes; otherwise the payload is silently
                // dropped.
                mc.player.setHealth(payload.health());
            }
        });
        // Passed on to ActionInputClient with no level or player checks here.
        e.register(AllasChargeNetwork.MaximumStart.TYPE, (payload, context) ->
                ActionInputClient.maximumAllasStarted(payload));
        // The dimension check compares identifier objects directly, unlike the string comparison
        // in the life-cost handler. A payload for another dimension, or one that arrives with no
        // level loaded, is dropped.
        e.register(AllasChargeNetwork.State.TYPE, (payload, context) -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null || !level.dimension().identifier().equals(payload.dimension())) {
                return;
            }
            // The player is looked up by UUID among all players in the loaded level, so charge
            // state can be applied to players other than the local one. An unknown UUID does
            // nothing.
            Player player = level.getPlayerByUUID(payload.player());
            if (player != null) {
                AllasCharge.receive(player, payload);
            }
        });
        // Progress is always replaced from the payload's JSON, while the catalog is replaced only
        // when its string is non-empty. If open is set, a fresh CarmenScreen is shown. If open is
        // not set but a CarmenScreen is already showing, it receives the payload's message.
        // Otherwise the data is stored without any screen change.
        e.register(NetworkHandler.Snapshot.TYPE, (payload, context) -> {
            progress = Definitions.JSON.fromJson(payload.progress(), CallOfCarmenPlayerData.class);
            if (!payload.catalog().isEmpty()) {
                catalog = Definitions.JSON.fromJson(payload.catalog(), Definitions.Catalog.class);
            }
            revision = payload.revision();
            Minecraft minecraft = Minecraft.getInstance();
            if (payload.open()) {
                minecraft.setScreen(new CarmenScreen());
            } else if (minecraft.screen instanceof CarmenScreen screen) {
                screen.updated(payload.message());
            }
        });
    }

    /**
     * Restores the same values the fields start with, so progress, catalog and revision from one
     * server never carry into the next session's screens before that session's first snapshot.
     */
    private static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        progress = CallOfCarmenPlayerData.empty();
        catalog = null;
        revision = 0;
    }
}
