package com.elroza.symbioses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.main.Main;

/** Drives the stand-in game through its console lines, for the tests. Main.start builds one game per JVM (each test class has a JVM of its own). */
final class Console {
    private static final Pattern ID = Pattern.compile("as #(\\d+)");

    private Console() {}

    /** Starts the game with System.out teed (and left so); returns what it printed while starting, the "loaded" line among it. */
    static String start() {
        PrintStream console = System.out;
        ByteArrayOutputStream started = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { console.write(b); started.write(b); }
        }, true));
        Main.start();
        return started.toString();
    }

    /** Runs the lines one after the other (the first starts the game); returns what they printed. */
    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(Main.start().apply(line));
        return out.toString();
    }

    /** The first entity id the output names ("as #N"); fails when there is none. */
    static String id(String out) {
        Matcher m = ID.matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    /** The last entity id the output names ("as #N"), null when there is none. */
    static String lastId(String out) {
        Matcher m = ID.matcher(out);
        String id = null;
        while (m.find()) id = m.group(1);
        return id;
    }

    /** Runs the line; the first entity id its output names, failing with the line when there is none. */
    static String runId(String line) {
        Matcher m = ID.matcher(run(line));
        assertTrue(m.find(), line);
        return m.group(1);
    }

    /** The line of entity #id in a list ("" when there is none). */
    static String line(String list, String id) { return list.lines().filter(l -> l.startsWith("#" + id + " ")).findFirst().orElse(""); }

    /** The line a frame printed for entity #id ("" when there is none). */
    static String drawn(String frame, String id) { return frame.lines().filter(l -> l.startsWith("[frame] " + id + " ")).findFirst().orElse(""); }

    /** The `list` line of the entity with this id or quoted name, "" when there is none. */
    static String line(String who) {
        String start = who.matches("\\d+") ? "#" + who + " " : null;
        return Arrays.stream(run("list").split("\n")).filter(l -> start != null ? l.startsWith(start) : l.contains("'" + who + "'")).findFirst().orElse("");
    }

    /** The first `list` line that matches the pattern, "" when there is none. */
    static String find(String pattern) { return Arrays.stream(run("list").split("\n")).filter(l -> l.matches(".*" + pattern + ".*")).findFirst().orElse(""); }

    /** Dev takes its native body and bonds to the host by using it, then lets the ticks pass. */
    static void bond(String hostId, int ticks) { assertTrue(run("/Symbioses Dev venom", "tick 2", "use " + hostId, "tick " + ticks).contains("Bonded to"), "bonded"); }

    /** The look line that moves the wheel's freed cursor onto entry i of n (clockwise from the top, 116 GUI pixels out at GUI scale 2). */
    static String aim(int i, int n) {
        double angle = -Math.PI / 2 + 2 * Math.PI * i / n;
        return "look " + Math.round(232 * Math.cos(angle)) + " " + Math.round(232 * Math.sin(angle));
    }

    /** Holds the wheel key, moves onto entry i of n, clicks it, lets go and lets the ticks pass; returns what that printed. */
    static String wheel(int i, int n, int ticks) { return run("key mode_wheel down", "tick 1", aim(i, n), "tick 1", "click left", "key mode_wheel up", "tick " + ticks); }
}
