/*
 * Declares the mod's sound events as deferred entries in the "carmen" namespace, one public holder
 * per sound, all queued on the shared SOUNDS register. Three private helpers build each name:
 * register adds the "roland." prefix, registerPath uses the path as given, and registerNihil adds
 * "nihil." and fixes the hearing range at 64 blocks. Static fields run top to bottom, so SOUNDS
 * must stay declared above every holder, or the first helper call would dereference a null
 * register. A holder resolves to its SoundEvent only after SOUNDS has been given an event bus and
 * registration has run; the resulting id is the key the client looks up in the namespace's
 * sounds.json.
 */
package dev.carmen.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    /**
     * Single register shared by every holder below; NeoForge's DeferredRegister rejects a repeated
     * name, so a duplicate path makes this class fail to initialize.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "carmen");

    /**
     * Goes through registerPath with no prefix, so the id is
     * carmen:abnormalities.nothing_there.hello.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> NOTHING_THERE_HELLO = registerPath(
            "abnormalities.nothing_there.hello");

    /**
     * These nine fields go through register, which prefixes "roland.", so "slash" becomes the id
     * carmen:roland.slash.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SLASH = register("slash");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEAVY_SWING = register("heavy_swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> GROUND_IMPACT = register("ground_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> GROUND_SWING = register("ground_swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOOK_DRAW = register("mook_draw");
    public static final DeferredHolder<SoundEvent, SoundEvent> PARRY = register("parry");
    public static final DeferredHolder<SoundEvent, SoundEvent> DODGE = register("dodge");
    public static final DeferredHolder<SoundEvent, SoundEvent> REVOLVER = register("revolver");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHOTGUN = register("shotgun");
    /**
     * No prefix is added here, so the id is exactly carmen:r_corp.rabbit.shoot and the dots stay
     * part of the path.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RABBIT_SHOOT =
            registerPath("r_corp.rabbit.shoot");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWEEPER_ATTACK =
            registerPath("sweepers.attack");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARNIVAL_THRUST =
            registerPath("carnival.thrust");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARNIVAL_CLEAVE =
            registerPath("carnival.cleave");
    public static final DeferredHolder<SoundEvent, SoundEvent> CARNIVAL_SWEEP =
            registerPath("carnival.sweep");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWEEPER_CROWD =
            registerPath("sweepers.crowd");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWEEPER_BATTLE =
            registerPath("sweepers.battle");
    public static final DeferredHolder<SoundEvent, SoundEvent> MIMICRY_VERTICAL =
            registerPath("mimicry.vertical");
    public static final DeferredHolder<SoundEvent, SoundEvent> MIMICRY_HORIZONTAL =
            registerPath("mimicry.horizontal");
    public static final DeferredHolder<SoundEvent, SoundEvent> MIMICRY_THRUST =
            registerPath("mimicry.thrust");
    public static final DeferredHolder<SoundEvent, SoundEvent> KALI_CHANGE =
            registerPath("kali.change");
    public static final DeferredHolder<SoundEvent, SoundEvent> XIAO_EGO_CHANGE =
            registerPath("xiao.ego_change");
    public static final DeferredHolder<SoundEvent, SoundEvent> XIAO_CHARGED_HORIZONTAL =
            registerPath("xiao.charged_horizontal");
    public static final DeferredHolder<SoundEvent, SoundEvent> XIAO_CHARGED_CLEAVE =
            registerPath("xiao.charged_cleave");
    public static final DeferredHolder<SoundEvent, SoundEvent> XIAO_HORIZONTAL =
            registerPath("xiao.horizontal");
    public static final DeferredHolder<SoundEvent, SoundEvent> XIAO_CLEAVE =
            registerPath("xiao.cleave");
    public static final DeferredHolder<SoundEvent, SoundEvent> FERVENT_EMOTIONS =
            registerPath("xiao.fervent_emotions");
    public static final DeferredHolder<SoundEvent, SoundEvent> YANG_HANDS_PUNCH =
            registerPath("yang.hands.punch");
    public static final DeferredHolder<SoundEvent, SoundEvent> YANG_HANDS_CLAW =
            registerPath("yang.hands.claw");
    public static final DeferredHolder<SoundEvent, SoundEvent> YANG_HANDS_SLAM =
            registerPath("yang.hands.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> YANG_HANDS_CAPTURE =
            registerPath("yang.hands.capture");
    public static final DeferredHolder<SoundEvent, SoundEvent> YANG_HANDS_GUARD =
            registerPath("yang.hands.guard");
    /**
     * The boss.* entries use the same volume-scaled range as the combat sounds; only registerNihil
     * switches to a fixed range.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_MIST_BOSS =
            registerPath("boss.red_mist");
    public static final DeferredHolder<SoundEvent, SoundEvent> YESOD_BATTLE =
            registerPath("boss.yesod_battle");
    public static final DeferredHolder<SoundEvent, SoundEvent> KETER_BATTLE =
            registerPath("boss.keter_battle");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOD_BATTLE =
            registerPath("boss.hod_battle");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABNORMALITY_BATTLE_2 =
            registerPath("boss.abnormality_battle_2");
    /**
     * These three use registerPath with a "boss." prefix, not registerNihil, so they get no
     * "nihil." prefix and keep the variable range.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_BATTLE_1 =
            registerPath("boss.nihil_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_BATTLE_2 =
            registerPath("boss.nihil_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_BATTLE_3 =
            registerPath("boss.nihil_3");
    /**
     * Each registerNihil call becomes "nihil." plus the argument, so "angry_hori" is registered as
     * nihil.angry_hori with id carmen:nihil.angry_hori and a 64-block range.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_ANGRY_HORI = registerNihil("angry_hori");
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_ANGRY_VERT = registerNihil("angry_vert");
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_ANGRY_DECAY = registerNihil("angry_decay");
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_MAGICAL_CAST = registerNihil("magical_cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_MAGICAL_GUN = registerNihil("magical_gun");
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_DESPAIR_STAB = registerNihil("despair_stab");
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_GREED_STAB = registerNihil("greed_stab");
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_GREED_VERT = registerNihil("greed_vert");
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_GREED_STRONG = registerNihil("greed_strong");
    /**
     * The helper prefixes again, so this name ends up as nihil.nihil_effect, not nihil.effect.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_EFFECT = registerNihil("nihil_effect");
    public static final DeferredHolder<SoundEvent, SoundEvent> NIHIL_FILTER = registerNihil("nihil_filter");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_WOLF_SCYTHE =
            registerPath("red_wolf.scythe");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_WOLF_GUN =
            registerPath("red_wolf.gun");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_WOLF_RED_RAGE =
            registerPath("red_wolf.red_rage");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_WOLF_UPRIGHT =
            registerPath("red_wolf.upright");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_WOLF_FOG =
            registerPath("red_wolf.fog");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_WOLF_BITE =
            registerPath("red_wolf.bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_WOLF_CLAW =
            registerPath("red_wolf.claw");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_WOLF_TAIL =
            registerPath("red_wolf.tail");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_WOLF_HOWL =
            registerPath("red_wolf.howl");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_WOLF_CHARGE =
            registerPath("red_wolf.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> IRON_LOTUS =
            registerPath("boss.iron_lotus");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIERY_AWAKENING_VOICE_1 =
            registerPath("boss.fiery_awakening_voice_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIERY_AWAKENING_VOICE_2 =
            registerPath("boss.fiery_awakening_voice_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIERY_AWAKENING_VOICE_3 =
            registerPath("boss.fiery_awakening_voice_3");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIERY_AWAKENING_VOICE_4 =
            registerPath("boss.fiery_awakening_voice_4");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIERY_AWAKENING_VOICE_5 =
            registerPath("boss.fiery_awakening_voice_5");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIERY_AWAKENING_VOICE_6 =
            registerPath("boss.fiery_awakening_voice_6");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIERY_AWAKENING_DOWN =
            registerPath("boss.fiery_awakening_down");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARGALIA_BOSS =
            registerPath("boss.argalia");
    public static final DeferredHolder<SoundEvent, SoundEvent> RICARDO_BOSS =
            registerPath("boss.ricardo");
    /**
     * Each numbered punch and kick is its own event with its own id, so sounds.json needs a
     * separate entry for every number.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RICARDO_PUNCH_1 = registerPath("ricardo.punch_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> RICARDO_PUNCH_2 = registerPath("ricardo.punch_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> RICARDO_PUNCH_3 = registerPath("ricardo.punch_3");
    public static final DeferredHolder<SoundEvent, SoundEvent> RICARDO_KICK_1 = registerPath("ricardo.kick_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> RICARDO_KICK_2 = registerPath("ricardo.kick_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> RICARDO_KICK_3 = registerPath("ricardo.kick_3");
    public static final DeferredHolder<SoundEvent, SoundEvent> RICARDO_SLAM_CHARGE =
            registerPath("ricardo.slam_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> RICARDO_SLAM_IMPACT =
            registerPath("ricardo.slam_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> RICARDO_SLAM_VOICE =
            registerPath("ricardo.slam_voice");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARGALIA_STEP_SLASH =
            registerPath("argalia.step_slash");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARGALIA_REVERSE_SLASH =
            registerPath("argalia.reverse_slash");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARGALIA_REACH_HOOK =
            registerPath("argalia.reach_hook");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARGALIA_PURSUIT_CLEAVE =
            registerPath("argalia.pursuit_cleave");
    public static final DeferredHolder<SoundEvent, SoundEvent> PIANIST_BOSS = registerPath("boss.pianist");
    public static final DeferredHolder<SoundEvent, SoundEvent> PIANIST_BATTLE = registerPath("boss.pianist_battle");

    /**
     * Shorthand for the roland group; "parry" becomes registerPath("roland.parry").
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return registerPath("roland." + name);
    }

    /**
     * The same string serves as the registry name and the identifier path, so the holder's id and
     * the event's location always agree. A variable-range event is heard farther as volume rises:
     * volume 2.0 gives 32 blocks, while any volume up to 1.0 gives 16. The supplier runs at
     * registration time, not when this field is initialized.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> registerPath(String path) {
        return SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(
                Identifier.fromNamespaceAndPath("carmen", path)));
    }

    /**
     * Parsing "carmen:nihil." plus the path gives the same id as the registry entry. A path with
     * characters not allowed in an identifier, such as uppercase letters or spaces, makes parsing
     * throw. The fixed 64-block range ignores volume: a play at 0.5 is still heard 64 blocks away,
     * where a variable event would reach 16.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> registerNihil(String path) {
        return SOUNDS.register("nihil." + path, () -> SoundEvent.createFixedRangeEvent(
                Identifier.parse("carmen:nihil." + path), 64.0F));
    }

    /**
     * Only static holders live here; no instance is ever made.
     */
    private ModSounds() {
    }
}
