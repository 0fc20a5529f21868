package com.elroza.symbioses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Voice chat routing through the mod's voice chat plugin (console `speak`), and the Remorphed kill hook. */
class VoiceAndKillsTest {
    private static final Function<String, String> game = Main.start();
    private final List<String> joined = new ArrayList<>();

    private static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(game.apply(line));
        return out.toString();
    }

    private static String id(String out) {
        Matcher m = Pattern.compile("as #(\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    private String join(String name) { joined.add(name); return id(game.apply("join " + name)); }

    /** Dev takes its native body and bonds to the host (a player's or mob's entity id). */
    private static void bond(String hostId) { assertTrue(run("/Symbioses Dev venom", "tick 2", "use " + hostId, "tick 2").contains("Bonded to"), "bonded"); }

    /** Picks a mode wheel entry at (dx, dy) raw mouse pixels from the centre. */
    private static void wheel(int dx, int dy) { run("key mode_wheel down", "tick", "look " + dx + " " + dy, "tick", "click left", "key mode_wheel up", "tick 2"); }

    private static String speak(String name) { return game.apply("speak " + name).trim(); }

    @AfterEach
    void cleanUp() {
        run("key unbond", "tick 5");
        joined.forEach(name -> game.apply("leave " + name));
    }

    @Test
    void privateSymbioteVoiceWithoutRouteIsCancelledButNoPlayerConnectionPasses() {
        join("Pia");
        assertEquals("[voice] Pia speaks: heard near by Dev", speak("Pia"));
        run("/Symbioses Dev venom", "tick 2");
        assertEquals("[voice] Dev speaks: cancelled", speak("Dev"));
        assertEquals("[voice] Ghost (no player connection) speaks: heard near by nobody", speak("Ghost"));
    }

    @Test
    void bondedSymbioteIsHeardOnlyByItsHostPlayerOrByNobody() {
        bond(join("Hana"));
        assertEquals("[voice] Dev speaks: cancelled; private copy to Hana", speak("Dev"));
        run("key unbond", "tick 5");
        bond(id(game.apply("/summon minecraft:zombie 3 65 0")));
        assertEquals("[voice] Dev speaks: cancelled", speak("Dev"));
    }

    @Test
    void silencedArachnidHostSendsNothing() {
        String host = join("Ara");
        game.apply("/superpower add Ara fsang:spiderman");
        bond(host);
        run("key take_give_control", "tick 2");
        assertEquals("[voice] Ara speaks: cancelled", speak("Ara"));
        run("key take_give_control", "tick 2");
        assertEquals("[voice] Ara speaks: heard near by Dev", speak("Ara"));
    }

    @Test
    void possessedHostInFullFormIsHeardByItsControllerAloneUnlessHalfFace() {
        bond(join("Finn"));
        run("key palladium.ability_1", "tick 2");
        assertEquals("[voice] Finn speaks: cancelled; private copy to Dev", speak("Finn"));
        wheel(201, -116); // half face: 2nd of the 6 full-form entries
        assertEquals("[voice] Finn speaks: heard near by Dev", speak("Finn"));
        assertEquals("[voice] Dev speaks: heard near by Finn", speak("Dev"));
    }

    @Test
    void roamingControllerGetsAPrivateCopyOfItsHostsVoice() {
        bond(join("Rory"));
        assertEquals("[voice] Rory speaks: heard near by Dev", speak("Rory"));
        wheel(181, -145); // tendril (roaming) mode: 2nd of 7 entries
        assertEquals("[voice] Rory speaks: heard near by Dev; private copy to Dev", speak("Rory"));
    }

    @Test
    void headModeVoicePassesUnchanged() {
        bond(join("Hugo"));
        wheel(0, -232); // head mode: the top entry
        assertEquals("[voice] Dev speaks: heard near by Hugo", speak("Dev"));
    }

    private static boolean alive(String id) {
        return game.apply("list").lines().anyMatch(l -> l.startsWith("#" + id + " ") && !l.contains("health 0.0/"));
    }

    private static void kill(String killer, String id) {
        for (int i = 0; i < 40 && alive(id); i++) run("as " + killer + " attack " + id, "tick 12");
        assertFalse(alive(id), "#" + id + " killed");
    }

    @Test
    void killingAnFsangSpawnedSymbioteCountsNothing() {
        join("Kira");
        kill("Kira", id(game.apply("/summon minecraft:silverfish 1 65 0 {Tags:[\"fsang:symbiote_spawn\"]}")));
        kill("Kira", id(game.apply("/summon minecraft:silverfish 1 65 0 {CustomName:'\"Symbiote\"'}")));
        assertFalse(game.apply("list").contains("remorphed kills of Kira"));
    }

    @Test
    void killingAnyOtherMobCounts() {
        join("Kai");
        kill("Kai", id(game.apply("/summon minecraft:silverfish 1 65 0 {CustomName:'\"Symbiote Pet\"'}")));
        kill("Kai", id(game.apply("/summon minecraft:zombie 1 65 0 {Tags:[\"fsang:symbiote_spawn\"]}")));
        String kills = game.apply("list").lines().filter(l -> l.startsWith("remorphed kills of Kai:")).findFirst().orElse("");
        assertTrue(kills.contains("minecraft:silverfish=1") && kills.contains("minecraft:zombie=1"), kills);
    }
}
