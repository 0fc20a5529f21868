/*
 * Checks what the client renders by reading the text printed by the `frame` console line. That
 * text holds per-entity "[frame] id ..." lines, AFTER_ENTITIES draws, first-person hand lines and
 * "[hud]" drawing calls. Tests bond Dev to a summoned mob or a joined player with Console's bond,
 * pick a mode with wheel, and press key 294 to switch the camera toward third person. The joined
 * list and the @AfterEach reset undo each test's bond, body, players and camera, so the next test
 * starts in first person with no bond.
 */
package com.elroza.symbioses;

import static com.elroza.symbioses.Console.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the client draws each frame: entities, layers, hands and the HUD, read from the "frame" console line. */
class FrameTest {
    /**
     * Names joined by this test, for reset to make them leave. A test whose player leaves on its
     * own clears the list.
     */
    private final List<String> joined = new ArrayList<>();

    /**
     * The name is recorded before joining, so reset sees it even when id's assertion fails.
     */
    private String join(String name) { joined.add(name); return id(run("join " + name)); }

    @AfterEach
    void reset() {
        // Releases the wheel key, unbonds Dev and returns the body, with ticks between so each
        // takes effect. These lines also run when nothing is bonded.
        run("key mode_wheel up", "/SymbiosesUnbond Dev", "tick 3", "/SymbiosesBodyReturn Dev", "tick 3");
        for (String name : joined) run("leave " + name);
        // Key 294 steps the camera. It is pressed until the frame no longer reports third person,
        // at most three times, so the loop cannot run forever.
        for (int i = 0; i < 3 && run("frame").contains("third person"); i++) run("key 294");
    }

    @Test
    void nativeBodyDrawsItsTendrilClumpAlsoOnThePlayerInThirdPerson() {
        String first = run("/Symbioses Dev venom", "tick 2", "frame");
        // In first person Dev's own player, entity 1, is hidden as the camera. The native body has
        // its own renderer, and its vertex count is left open.
        assertTrue(first.contains("[frame] 1 minecraft:player hidden: camera entity in first person"), first);
        assertTrue(first.matches("(?s).*symbioses:venom_symbiote drawn by PureSymbioteRenderer with minecraft:textures/block/white_concrete.png \\(\\d+ vertices\\).*"), first);
        // In third person the player renderer is cancelled, and the tendril mesh is drawn in its
        // place.
        String third = run("key 294", "frame");
        assertTrue(drawn(third, "1").matches("\\[frame] 1 minecraft:player canceled by RenderPlayerEvent.Pre \\(PlayerRenderer\\) with minecraft:textures/block/white_concrete.png \\(\\d+ vertices\\)"), third);
    }

    @Test
    void floatingHeadDrawsTendrilsToItsHostAndTheHostBodyHidesOnlyWhileItHoldsTheCamera() {
        // ~2 ~ ~ places the zombie two blocks from Dev along x.
        String zombie = id(run("/summon minecraft:zombie ~2 ~ ~"));
        bond(zombie, 5);
        String bonded = run("frame");
        // While the host holds Dev's camera, its body is cancelled before rendering.
        assertTrue(drawn(bonded, zombie).contains("canceled by RenderLivingEvent.Pre (VanillaMobRenderer)"), bonded);
        // Choosing the top entry of a six-entry wheel spawns a symbiote_head entity, whose id is
        // read from `list`.
        wheel(0, 6, 3);
        String head = run("frame");
        Matcher m = Pattern.compile("#(\\d+) symbioses:symbiote_head").matcher(run("list"));
        assertTrue(m.find(), "the head entity");
        String headId = m.group(1);
        // With the camera on the head, the zombie is drawn normally again. The head model has 1536
        // vertices, and third person adds the venom skin texture.
        assertTrue(drawn(head, zombie).contains("drawn by VanillaMobRenderer"), head);
        assertTrue(drawn(head, headId).endsWith("drawn by SymbioteHeadRenderer with minecraft:textures/block/white_concrete.png (1536 vertices)"), head);
        assertTrue(drawn(run("key 294", "frame"), headId).endsWith("(1536 vertices), fsang:textures/models/skin/symbiote_venom2.png"), "the head model in third person");
    }

    @Test
    void partialFormAndHeadCoverageLayerOnThePlayerHost() {
        String cleo = join("Cleo");
        bond(cleo, 5);
        // Partial arms on the player host Cleo, seen in third person, add the
        // PartialTransformationLayer and the symbiote2 skin after her own skin.
        String arms = run("key 294", "key partial_form", "tick 2", "frame");
        assertTrue(drawn(arms, cleo).endsWith("drawn by PlayerRenderer with minecraft:textures/entity/player/slim/alex.png, fsang:textures/models/skin/symbiote2.png; layers PartialTransformationLayer"), arms);
        String off = run("key partial_form", "tick 2", "key partial_form", "tick 2", "frame");
        assertFalse(drawn(off, cleo).contains("layers"), "arms, legs, then off: " + off);
        // Entry 2 of a seven-entry wheel covers the host's head, which brings the same layer back.
        wheel(2, 7, 3);
        String covered = run("frame");
        assertTrue(drawn(covered, cleo).endsWith("; layers PartialTransformationLayer"), "head coverage: " + covered);
    }

    @Test
    void roamingTendrilIsDrawnAfterEntities() {
        bond(join("Dana"), 5);
        // Entry 1 of seven sends out a roaming tendril, drawn in the AFTER_ENTITIES stage with one
        // of the numbered segment textures.
        wheel(1, 7, 3);
        String roaming = run("frame");
        assertTrue(roaming.matches("(?s).*\\[frame] AFTER_ENTITIES drew with symbioses:textures/entity/tendril/tendril_segmet_\\d.png \\(\\d+ vertices\\).*"), roaming);
    }

    @Test
    void fullSuitTendrilIsDrawnAfterEntitiesOnceItReachesOut() {
        bond(join("Gus"), 5);
        // The zombie stands 2.5 blocks away along z. After suit-up and the top entry of six,
        // nothing is drawn until a left click makes the tendril reach out, and the zombie is still
        // drawn then.
        String zombie = id(run("/summon minecraft:zombie ~ ~ ~2.5"));
        run("key palladium.ability_1", "tick 5");
        wheel(0, 6, 3);
        assertFalse(run("frame").contains("AFTER_ENTITIES drew"), "no full-suit tendril before it reaches out");
        String reached = run("click left", "tick 1", "frame");
        assertTrue(reached.matches("(?s).*AFTER_ENTITIES drew with symbioses:textures/entity/tendril/tendril_segmet_\\d.png \\(\\d+ vertices\\).*"), reached);
        assertTrue(drawn(reached, zombie).contains("drawn by"), reached);
    }

    @Test
    void parachuteIsBuiltFromItsModelFileAndHidesTheHands() {
        String eli = join("Eli");
        bond(eli, 5);
        wheel(5, 7, 3);
        String chute = run("frame");
        assertTrue(chute.contains("[frame] AFTER_ENTITIES drew with minecraft:textures/block/white_concrete.png (64 vertices)"), "3 elements, 16 faces: " + chute);
        // The hand line ends straight after RenderHandEvent with no texture named, unlike the
        // mob-host hand lines.
        assertTrue(chute.contains("[frame] hand main_hand canceled by RenderHandEvent\n"), chute);
    }

    @Test
    void horseSuitIsTheGeckoModelWithItsTintedTexture() {
        String horse = id(run("/summon minecraft:horse ~2 ~ ~"));
        assertTrue(run("/Symbioses Dev carnage", "tick 2", "use " + horse, "tick 5").contains("Bonded to"));
        String first = run("key palladium.ability_1", "tick 5", "frame");
        // The horse tint texture's name ends in a number matched by \d+. The geo suit is seen only
        // after switching to third person.
        assertFalse(first.contains("symbioses_horse_tint"), "not drawn around the first-person camera: " + first);
        String suit = run("key 294", "frame");
        assertTrue(suit.matches("(?s).*AFTER_ENTITIES drew with .*minecraft:dynamic/symbioses_horse_tint_c61337_\\d+ \\(168 vertices\\).*"), "7 cubes of the geo model: " + suit);
    }

    @Test
    void palladiumSuitLayersWithHalfFaceAndHairHidden() {
        bond(join("Bea"), 5);
        String suit = run("key palladium.ability_1", "tick 5", "key 294", "frame");
        // endsWith fixes the order of the textures, so a change in the layer order fails the test.
        assertTrue(drawn(suit, "1").endsWith("drawn by PlayerRenderer with fsang:textures/models/skin/symbiote2.png, fsang:textures/models/skin/symbiote_venom2.png, "
                + "fsang:textures/models/symbiote_hair.png; layers PackRenderLayerManager"), "full-body skin, suit, overlay and hair: " + suit);
        // Entry 1 of six while suited shows half the face. Dev's own skin comes with a 4-vertex
        // suit patch, then the host's skin follows, and the hair overlay is dropped.
        wheel(1, 6, 3);
        String half = drawn(run("frame"), "1");
        assertTrue(half.startsWith("[frame] 1 minecraft:player drawn by PlayerRenderer with minecraft:textures/entity/player/wide/steve.png, fsang:textures/models/skin/symbiote_venom2.png (4 vertices), "
                + "minecraft:textures/entity/player/slim/alex.png, fsang:textures/models/skin/symbiote2.png;"), "own skin, suit with the host's half face: " + half);
        assertFalse(half.contains("symbiote_hair"), half);
    }

    @Test
    void handsShowTheHostsSkinArmAndHeldItem() {
        String zombie = id(run("/summon minecraft:zombie ~2 ~ ~"));
        bond(zombie, 5);
        // A zombie host lends its zombie texture to the cancelled first-person hand.
        assertTrue(run("frame").contains("[frame] hand main_hand canceled by RenderHandEvent with minecraft:textures/entity/zombie/zombie.png\n"), "the zombie's arm");
        run("/SymbiosesUnbond Dev", "tick 3");
        String pillager = id(run("/summon minecraft:pillager ~2 ~ ~"));
        bond(pillager, 5);
        // Pillager arms use a painted dynamic texture whose name goes on past this prefix, so only
        // the prefix is matched.
        assertTrue(run("frame").contains("[frame] hand main_hand canceled by RenderHandEvent with minecraft:dynamic/symbioses_pillager_first_person_arm_"), "the painted pillager arm");
        run("/SymbiosesUnbond Dev", "tick 3");
        bond(join("Finn"), 5);
        String partial = run("key partial_form", "tick 2", "frame");
        // Partial arms on the player Finn draw the arm with the symbiote2 skin.
        assertTrue(partial.contains("[frame] hand main_hand: arm with fsang:textures/models/skin/symbiote2.png\n"), "partial arms skin: " + partial);
        // Two more presses turn the form off, and Finn is given a cookie for the hand to show.
        run("key partial_form", "tick 2", "key partial_form", "tick 2", "/give Finn minecraft:cookie", "tick 6");
        try { Thread.sleep(400); } catch (InterruptedException e) { throw new AssertionError(e); } // the bond's 0.35 s settling
        assertTrue(run("frame").contains("[frame] hand main_hand: 1 minecraft:cookie\n"), "the host's held item");
        // Suit-up switches the hand back to the symbiote skin arm while the host still holds the
        // cookie.
        assertTrue(run("key palladium.ability_1", "tick 5", "frame").contains("[frame] hand main_hand: arm with fsang:textures/models/skin/symbiote2.png\n"), "full-body skin");
    }

    @Test
    void bondedHudReplacesTheVanillaBarsWithTheHostsAndDrawsTheWheel() {
        String zombie = id(run("/summon minecraft:zombie ~2 ~ ~"));
        bond(zombie, 5);
        String hud = run("tick 25", "frame");
        // Twenty-five ticks in, every vanilla bar overlay is cancelled and the host's bars are
        // drawn instead.
        assertTrue(hud.contains("[frame] overlays: hotbar canceled, player_health canceled, armor_level canceled, food_level canceled, experience_bar canceled"), hud);
        // The blit lines are compared as one exact block, so any change in the HUD's drawing order
        // breaks the test.
        assertTrue(hud.contains("[hud] blit minecraft:textures/gui/widgets.png 0,0 182x22\n[hud] blit minecraft:textures/gui/widgets.png 0,22 24x22\n"
                + "[hud] 10 x blit minecraft:textures/gui/icons.png 16,0 9x9\n[hud] 10 x blit minecraft:textures/gui/icons.png 52,0 9x9\n"
                + "[hud] 10 x blit minecraft:textures/gui/icons.png 16,9 9x9\n[hud] blit minecraft:textures/gui/icons.png 34,9 9x9\n"), "hotbar, 10 hearts, 1 armour: " + hud);
        assertTrue(hud.contains("[hud] fill 182x5 #ff261814\n[hud] 10 fills 15x3 #ffb85c4d\n"), "phenethylamine gauge: " + hud);
        assertTrue(hud.matches("(?s).*\\[hud] Host Integrity: 100%\n.*\\[hud] Bond: \\d+%\n.*"), hud);
        String opened = run("key mode_wheel down", "tick 1", "frame");
        // Holding the wheel key opens it with the Cancel hint in the centre and the Head Mode
        // entry.
        assertTrue(opened.contains("[hud] Cancel\n[hud] release to cancel\n") && opened.contains("[hud] Head Mode\n"), opened);
    }

    @Test
    void playerHostHudHasFoodAndThePowerSetBoxAndUnbondedSymbioteItsDeathBar() {
        String hana = join("Hana");
        bond(hana, 5);
        String hud = run("frame");
        // A player host adds a row of ten food icons and the power-set box showing J and SYM.
        assertTrue(hud.contains("[hud] 10 x blit minecraft:textures/gui/icons.png 52,27 9x9\n"), "the host's food: " + hud);
        assertTrue(hud.contains("[hud] J \u2194\n[hud] SYM\n"), hud);
        run("/SymbiosesUnbond Dev", "tick 3", "/SymbiosesBodyReturn Dev", "tick 3");
        // After unbonding and returning, a fresh native form that is not bonded draws its Death
        // Bar at 100% with a 90x4 background and fill.
        assertTrue(run("/Symbioses Dev venom", "tick 20", "frame").contains("[hud] Death Bar: 100%\n[hud] fill 90x4 #aa303030\n[hud] fill 90x4 #ffffffff\n"));
    }

    @Test
    void capturedSymbioteSeesTheContainersIntegrityThenBlack() {
        run("/Symbioses Dev venom");
        join("Lia");
        // Lia uses the empty DNA item on entity 1, Dev in venom form, and a left click on Dev's
        // client then shows the container at 99%.
        run("/give Lia fsang:symbiote_empty_dna", "tick 2", "as Lia use 1", "tick 3");
        assertTrue(run("click left", "tick 1", "frame").contains("[hud] Container Integrity at 99%"));
        String lost = run("leave Lia", "tick 2", "frame");
        joined.clear();
        // When Lia leaves with the container, Dev's whole 427x240 GUI turns black, drawn before
        // the overlays line. joined is cleared because she has already left.
        assertTrue(lost.indexOf("[hud] fill 427x240 #ff000000\n") < lost.indexOf("[frame] overlays") && lost.contains("427x240 #ff000000"), "black before the other layers: " + lost);
        run("tick 25");
    }

    @Test
    void bellRingsShowTheSonicExposure() {
        join("Oto");
        run("/Symbioses Dev venom", "/setblock 4 64 4 minecraft:bell", "tick 2");
        String bell = "4 64 4";
        // Four rings of the bell at 4 64 4 beside Dev's venom form give no overlay yet.
        for (int i = 0; i < 4; i++) run("as Oto use " + bell);
        assertFalse(run("frame").contains("427x18"), "not before the fifth ring");
        String exposed = run("as Oto use " + bell, "tick 1", "frame");
        // The fifth ring adds a full-screen wash, whose alpha the regex leaves open, then 427x7
        // and 427x18 bands.
        assertTrue(exposed.matches("(?s).*\\[hud] fill 427x240 #[0-9a-f]{2}2a2933\n\\[hud] (\\d+ fills|fill) 427x7 #242a2933\n\\[hud] 2 fills 427x18 #462a2933\n.*"), exposed);
    }
}
