package com.elroza.symbioses;

import static com.elroza.symbioses.Console.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Bonding to a host by using it in native form, controlling it, the bond over time and unbonding, from the console. */
class BondingTest {
    private static String at(String listLine) { return listLine.replaceFirst(".* at (\\([^)]*\\)).*", "$1"); }

    private static double coordinate(String listLine, int axis) { return Double.parseDouble(at(listLine).replaceAll("[()]", "").split(", ")[axis]); }

    /** Dev in a native venom body, unbonded, on the hotbar's first slot, looking along +z (an unbond leaves it with the host's yaw). */
    private static void nativeDev() {
        run("/SymbiosesUnbond", "/Symbioses Dev venom", "slot 0", "tick 1");
        Matcher yaw = Pattern.compile("yaw (-?[\\d.]+)").matcher(run("look 0 0"));
        assertTrue(yaw.find());
        run("look " + -Double.parseDouble(yaw.group(1)) / 0.15 + " 0");
    }

    @Test
    void usingAZombieHidesTheControllerInsideItBehindTheBondCameraAndBars() {
        nativeDev();
        String zombie = runId("/summon minecraft:zombie ~3 ~ ~");
        assertTrue(run("use " + zombie).contains("[chat Dev] Bonded to minecraft:zombie"));
        run("tick 21");
        String dev = line("Dev"), host = line(zombie);
        assertTrue(dev.contains("invisible no-gravity") && at(dev).equals(at(host)), dev + "\n" + host);
        String frame = run("frame");
        assertTrue(frame.contains(String.format(java.util.Locale.ROOT, "camera at %.2f 66.66 %.2f", coordinate(host, 0), coordinate(host, 2))), frame);
        assertTrue(frame.contains("] " + zombie + " minecraft:zombie canceled by RenderLivingEvent.Pre"), frame);
        assertTrue(frame.contains("[hud] Host Integrity: 100%") && frame.contains("[hud] Bond: "), frame);
        // the unbond key (keypad *) hands back the native body and the own camera
        assertTrue(run("key 332").contains("[chat Dev] The Symbiote bond was released"));
        frame = run("tick 1", "frame");
        assertTrue(frame.contains(" 65.28 ") && !frame.contains("Host Integrity") && frame.contains("] " + zombie + " minecraft:zombie drawn"), frame);
        assertFalse(line("Dev").contains("no-gravity"), line("Dev"));
    }

    @Test
    void anIllagerHostLendsTheControllerItsInventoryAndKeepsIt() {
        nativeDev();
        run("/give Dev minecraft:cookie 2");
        String pillager = runId("/summon minecraft:pillager ~-3 ~ ~");
        assertTrue(run("use " + pillager, "tick 2").contains("Bonded to minecraft:pillager"));
        assertFalse(line("Dev").contains("cookie"), line("Dev"));
        // the pillager's arrows lie next to the selected slot; taking control and picking slot 2 puts them in its hand
        run("key take_give_control", "tick 2", "key hotbar.2", "tick 2");
        assertTrue(line(pillager).contains("holding 64 minecraft:arrow"), line(pillager));
        run("key 332", "tick 2");
        assertTrue(line("Dev").contains("holding 2 minecraft:cookie"), line("Dev"));
        assertTrue(line(pillager).contains("SymbiosesIllagerInventory") && !line(pillager).contains("holding"), line(pillager));
    }

    @Test
    void aPlayerHostStartsTheAdaptiveBondAndIsPossessed() {
        nativeDev();
        String ada = runId("join Ada");
        assertTrue(run("use " + ada, "tick 2").contains("[chat Dev] Bonded to Ada"));
        String frame = run("frame");
        assertTrue(frame.contains("[hud] SYM") && frame.contains("] " + ada + " minecraft:player canceled by RenderPlayerEvent.Pre"), frame);
        run("key 332", "tick 1", "/SymbiosesBodyReturn Dev");
        // Dev as the host of a player without a client: Dev's side hides the possessing controller, not another bonded one
        String bea = runId("join Bea"), cid = runId("join Cid"), villager = runId("/summon minecraft:villager ~ ~ ~-3");
        run("/Symbioses Bea venom", "/Symbioses Cid venom");
        assertTrue(run("as Bea use " + line("Dev").replaceFirst("^#(\\d+) .*", "$1")).contains("[chat Bea] Bonded to Dev"));
        assertTrue(run("as Cid use " + villager).contains("[chat Cid] Bonded to minecraft:villager"));
        frame = run("tick 2", "frame");
        assertTrue(frame.contains("] " + bea + " minecraft:player canceled by RenderPlayerEvent.Pre") && frame.contains("] " + cid + " minecraft:player drawn by PlayerRenderer (invisible)"), frame);
        // the host logging out releases its controller
        assertTrue(run("leave Dev").contains("[chat Bea] The Symbiote bond was released"));
        run("join Dev", "/SymbiosesUnbond Cid", "leave Bea", "leave Cid");
    }

    @Test
    void anOccupiedHostASymbioteAndAHostJustReleasedAreRefused() {
        nativeDev();
        String zombie = runId("/summon minecraft:zombie ~ ~ ~-3"), villager = runId("/summon minecraft:villager ~-3 ~ ~-3");
        String dan = runId("join Dan");
        runId("join Eli");
        run("/Symbioses Dan venom", "/Symbioses Eli carnage");
        assertTrue(run("as Eli use " + zombie).contains("[chat Eli] Bonded to minecraft:zombie"));
        String refused = "[chat Dev] A Symbiote cannot bond to another Symbiote or an occupied host.";
        assertTrue(run("tick 1", "use " + zombie).contains(refused));
        assertTrue(run("use " + dan).contains(refused));
        assertTrue(run("use " + villager).contains("Bonded to minecraft:villager"));
        run("tick 1", "key 332");
        assertFalse(run("use " + villager, "tick 1").contains("Bonded"));
        assertTrue(run("tick 100", "use " + villager).contains("[chat Dev] Bonded to minecraft:villager"));
        run("tick 1", "key 332", "/SymbiosesUnbond Eli", "leave Dan", "leave Eli");
    }

    @Test
    void theControllersKeysMouseAndClicksMoveTurnAndSwingAMobHost() {
        nativeDev();
        String zombie = runId("/summon minecraft:zombie ~ ~ ~-6"), villager = runId("/summon minecraft:villager ~ ~ ~-4.5");
        run("use " + zombie, "tick 1", "key take_give_control", "tick 25");
        double z = coordinate(line(zombie), 2);
        run("click left", "tick 2");
        assertFalse(line(villager).contains("health 20.0/20.0"), line(villager));
        // four walking steps of 0.16 reach the server in five ticks; sneaking slows them to 0.07
        run("key forward 5", "tick 1");
        assertEquals(z + 0.80, coordinate(line(zombie), 2), 1.0E-6, line(zombie));
        run("key sneak down", "key forward 5", "key sneak up", "tick 1");
        assertEquals(z + 1.15, coordinate(line(zombie), 2), 1.0E-6, line(zombie));
        run("key jump", "tick 1");
        assertTrue(coordinate(line(zombie), 1) > 65.3, line(zombie));
        run("tick 15");
        assertEquals(65.0, coordinate(line(zombie), 1), 1.0E-6, "landed on the ground: " + line(zombie));
        // looking turns the host and the camera that follows it
        String frame = run("look 600 0", "key forward 5", "tick 1", "frame");
        String host = line(zombie);
        assertTrue(frame.contains(String.format(java.util.Locale.ROOT, "camera at %.2f 66.66 %.2f, yaw 90.0", coordinate(host, 0), coordinate(host, 2))), frame + host);
        run("key 332", "tick 1");
    }

    @Test
    void aPossessedPlayerHostIsTurnedWalkedByTheControllerAndFollowsTheHotbar() {
        nativeDev();
        String fay = runId("connect Fay");
        run("/give Fay minecraft:cookie 1", "/give Fay minecraft:arrow 2", "/give Fay minecraft:melon_slice 3");
        run("use " + fay, "tick 2", "key take_give_control", "tick 2", "look 600 0", "key hotbar.3", "tick 2");
        assertTrue(line("Fay").contains("holding 3 minecraft:melon_slice"), line("Fay"));
        // the controller's forward walks the host on the server, the way it turned her (yaw 90: towards -x)
        double x = coordinate(line("Fay"), 0);
        run("key forward 5", "tick 2");
        assertTrue(coordinate(line("Fay"), 0) < x - 0.3, line("Fay"));
        String before = at(line("Fay"));
        run("as Fay key forward 5", "tick 2");
        assertEquals(before, at(line("Fay")), "the host's own steps are held while controlled");
        // given back, the host walks again
        run("key take_give_control", "tick 2");
        x = coordinate(line("Fay"), 0);
        run("as Fay key forward 5", "tick 2");
        assertTrue(coordinate(line("Fay"), 0) < x - 0.3, line("Fay"));
        run("key 332", "tick 1", "leave Fay");
    }

    @Test
    void bondStrengthIntegrityAndEvolutionChangeAsTheBondGoesOn() {
        nativeDev();
        String ian = runId("join Ian");
        run("use " + ian);
        // Dev's and Ian's UUIDs share 78 of 128 bits: 61 + 10 = 71%, past the first token threshold and into the bond's effects
        String out = run("tick 21", "frame");
        assertTrue(out.contains("[actionbar Dev] +3 Symbiote Tokens (Bond 70%)") && out.contains("[hud] Bond: 71%"), out);
        assertTrue(line("Ian").matches(".*effects \\[minecraft:strength \\d+t, minecraft:resistance \\d+t, minecraft:health_boost \\d+t\\].*"), line("Ian"));
        // eating the host three times: 5 integrity and 5 bond each; below 90 integrity the host is slowed and weakened
        out = run("key eat_host", "key eat_host", "key eat_host", "tick 20", "frame");
        assertTrue(out.contains("[hud] Host Integrity: 85%") && out.contains("[hud] Bond: 56%"), out);
        assertTrue(line("Ian").contains("minecraft:slowness 40t, minecraft:weakness 40t"), line("Ian"));
        // a day bonded to the same host: evolution strength for both, though the bond's own effects are gone
        run("tick 24000");
        assertTrue(line("Ian").contains("minecraft:strength ") && !line("Ian").contains("resistance"), line("Ian"));
        assertTrue(line("Dev").contains("effects [minecraft:strength "), line("Dev"));
        run("key 332", "tick 1", "leave Ian");
    }

    @Test
    void leavingAndJoiningAgainRestoresBothSides() {
        nativeDev();
        String zombie = runId("/summon minecraft:zombie ~3 ~ ~3");
        run("use " + zombie, "tick 2", "leave Dev", "join Dev", "tick 45");
        assertTrue(line("Dev").contains("SymbiosesNativeMorph") && !line("Dev").contains("no-gravity"), line("Dev"));
        String frame = run("frame");
        assertTrue(frame.contains("] " + zombie + " minecraft:zombie drawn") && !frame.contains("Host Integrity"), frame);
        assertTrue(run("use " + zombie).contains("Bonded to minecraft:zombie"), "the zombie is free again");
        run("tick 1", "key 332", "tick 1");
        // the host leaving hands the controller back its body; the host comes back unpossessed
        String gus = runId("join Gus");
        run("use " + gus, "tick 2");
        assertTrue(run("leave Gus").contains("[chat Dev] The Symbiote bond was released"));
        assertTrue(run("tick 1", "frame").contains(" 65.28 "));
        assertTrue(run("/SymbiosesUnbond").contains("[chat Dev] You are not bonded to a host"));
        gus = runId("join Gus");
        assertTrue(run("tick 1", "use " + gus).contains("[chat Dev] Bonded to Gus"), "Gus is free again");
        run("tick 1", "key 332", "tick 1", "leave Gus");
    }
}
