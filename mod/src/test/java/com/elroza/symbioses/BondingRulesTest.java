package com.elroza.symbioses;

import static com.elroza.symbioses.Console.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules a bond rests on: pushing, a host's hunger, the controller's drops and pickups, attacks and targeting. */
class BondingRulesTest {
    @Test
    void aPossessedHostAndItsControllerNeitherPushNorArePushed() {
        // a host and a plain player each walk away from spawn, and a villager stands against each
        String host = runId("join Hal");
        runId("join Ivo");
        runId("join Jon");
        run("/Symbioses Jon venom", "as Hal key forward 60", "as Ivo key back 60");
        assertTrue(run("as Jon use " + host).contains("[chat Jon] Bonded to Hal"));
        String byHost = runId("/summon minecraft:villager 0.5 65 6.3"), byPlayer = runId("/summon minecraft:villager 0.5 65 -5.3");
        run("tick 2");
        assertFalse(line(byHost).contains("moving"), line(byHost));
        assertTrue(line(byPlayer).contains("moving (0.00, 0.00, 0."), line(byPlayer));
        run("/SymbiosesUnbond Jon", "tick 2");
        assertTrue(line(byHost).contains("moving (0.00, 0.00, -"), "released, the host pushes: " + line(byHost));
        run("leave Hal", "leave Ivo", "leave Jon");
    }

    @Test
    void aPossessedHostsOwnClientAimsPastItsHiddenController() {
        String host = runId("connect Ora"); // the host plays on a client of its own
        run("/tp Ora 10.5 65 -10.5", "/tp Dev 10.5 65 -10.5", "/give Ora fsang:symbiote_block 2", "tick 1");
        assertTrue(run("/Symbioses Dev venom", "tick 2", "use " + host, "tick 5").contains("Bonded to Ora"));
        run("as Ora look 0 600", "tick 1", "as Ora click right", "tick 2"); // down at its feet, where Dev is parked
        assertTrue(line("Ora").contains("holding 1 fsang:symbiote_block"), "the click reaches the floor, not the hidden controller: " + line("Ora"));
        run("/SymbiosesUnbond Dev", "leave Ora", "/setblock 10 65 -10 minecraft:air");
    }

    @Test
    void aBondedPlayerHostGetsHungryAtHalfTheRate() {
        String host = runId("join Kai"), plain = runId("join Lea");
        runId("join Max");
        runId("join Ned");
        run("/Symbioses Ned venom", "as Ned use " + host, "as Max attack " + host, "as Max attack " + plain);
        assertTrue(line("Kai").contains("exhaustion 0.050"), line("Kai"));
        assertTrue(line("Lea").contains("exhaustion 0.100"), line("Lea"));
        run("/SymbiosesUnbond Ned", "leave Kai", "leave Lea", "leave Max", "leave Ned");
    }

    @Test
    void aControllerInControlDropsFromTheHostsEyesAndPicksUpAroundIt() {
        run("/SymbiosesUnbond", "/Symbioses Dev venom", "slot 0", "/give Dev minecraft:arrow 2");
        String villager = runId("/summon minecraft:villager ~-2 ~ ~-2");
        run("use " + villager, "tick 1", "key take_give_control", "tick 2", "key drop", "tick 1");
        String host = line(villager);
        assertTrue(host.contains("holding 1 minecraft:arrow"), host);
        String eyes = host.replaceFirst(".* at \\(([-\\d.]+), 65.00, ([-\\d.]+)\\).*", "$1 $2");
        double x = Double.parseDouble(eyes.split(" ")[0]), z = Double.parseDouble(eyes.split(" ")[1]);
        // thrown from the host's eyes (1.66 up, less 0.25) and 0.35 along its look (yaw 0: +z)
        assertTrue(run("list").contains(String.format(java.util.Locale.ROOT, "minecraft:item 'minecraft:item' at (%.2f, 66.41, %.2f)", x, z + 0.35)), run("list"));
        // once it may be picked up, the item next to the host goes to the controller
        run("tick 45");
        assertTrue(line("Dev").contains("holding 2 minecraft:arrow") && !run("list").contains("minecraft:item"), run("list"));
        run("key 332", "tick 1");
    }

    @Test
    void insideABondNeitherSideIsHurtAndMobsDoNotTurnOnAPassiveController() {
        String nia = runId("join Nia");
        runId("join Ola");
        String host = runId("/summon minecraft:zombie 8 65 8"), other = runId("/summon minecraft:zombie 10 65 8"), third = runId("/summon minecraft:zombie 12 65 8");
        run("/Symbioses Nia venom", "as Nia use " + host);
        run("as Nia attack " + host, "as Ola attack " + nia, "as Nia attack " + other, "as Ola attack " + third, "tick 1");
        assertTrue(line(host).contains("health 20.0/20.0"), "the controller's own host: " + line(host));
        assertTrue(line("Nia").contains("health 20.0/20.0"), "a passive controller: " + line("Nia"));
        // a zombie hurt by the controller does not take it as its target; one hurt by a player does
        assertTrue(!line(other).contains("health 20.0/20.0") && !line(other).contains("targeting"), line(other));
        assertTrue(line(third).contains("targeting #"), line(third));
        run("/SymbiosesUnbond Nia", "leave Nia", "leave Ola");
    }

    @Test
    void aPassiveControllerShrinksToAPointOnTheServerAndItsOwnClientUntilItTakesControl() {
        run("/SymbiosesUnbond", "key 332", "tick 1");
        bond(runId("/summon minecraft:zombie 8 65 -8"), 3);
        // the Dimensions mixins: 0.01 x 0.01 on the server, and the same on Dev's client (no "client size" differs)
        assertTrue(line("Dev").contains(" size 0.01x0.01") && !line("Dev").contains("client size"), line("Dev"));
        run("key take_give_control", "tick 2");
        assertFalse(line("Dev").contains(" size "), "in control, full size on both sides: " + line("Dev"));
        run("key 332", "tick 1");
    }

    @Test
    void aHorseSuitControllerIsNotPushedOnItsClientByItsOwnRider() {
        run("/SymbiosesUnbond", "key 332", "tick 1");
        bond(runId("/summon minecraft:horse -8 65 8"), 3);
        run("key palladium.ability_1", "tick 3");
        String rider = runId("join Pia");
        run("tick 1", "as Pia use 1", "tick 20");
        assertTrue(line(rider).contains("riding #"), line(rider));
        // the rider sits a block behind, inside the controller's box: Dev's client does not push them apart
        assertTrue(line("Dev").contains("at (-8.00, 65.00, 8.00)"), line("Dev"));
        run("leave Pia", "key unbond 30", "tick 2");
    }

    @Test
    void aHorseSuitControllerAndAPlayerBesideItDoNotPushEachOther() {
        run("/SymbiosesUnbond", "key 332", "tick 1");
        bond(runId("/summon minecraft:horse 8 65 8"), 3);
        run("key palladium.ability_1", "tick 3");
        String beside = runId("connect Rex"); // on a client of its own, inside the suit's box
        String list = run("/tp Rex 9 65 8", "tick 10", "list");
        assertTrue(line(list, "1").contains("at (8.00, 65.00, 8.00)") && line(list, beside).contains("at (9.00, 65.00, 8.00)"), list);
        run("leave Rex", "key unbond 30", "tick 2");
    }
}
