// Part of the stand-in game (stand-in for Minecraft 1.20.1 net.minecraft.client.main.Main): the entry point; starts the game through the mixin-applying class loader and reads console lines.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Function;
import net.minecraftforge.fml.loading.MixinLoading;

public class Main {
    private static Function<String, String> game;

    /** Reads console lines until "quit" or the end of input; each line's output is printed as it runs. */
    public static void main(String[] args) throws Exception {
        Function<String, String> run = start();
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (echo) System.out.println("> " + line.trim());
            run.apply(line.trim());
            if (line.trim().equals("quit")) break;
        }
        System.exit(0);
    }

    /** Builds the game once per JVM; the function runs one console line and returns what it printed. */
    @SuppressWarnings("unchecked")
    public static synchronized Function<String, String> start() {
        if (game != null) return game;
        try {
            List<String> configs = new ArrayList<>();
            ClassLoader app = Main.class.getClassLoader();
            for (URL url : Collections.list(app.getResources("META-INF/mods.toml"))) {
                String section = "";
                try (InputStream in = url.openStream()) {
                    for (String l : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        l = l.trim();
                        if (l.startsWith("[")) section = l;
                        else if (section.equals("[[mixins]]") && l.startsWith("config")) configs.add(l.substring(l.indexOf('"') + 1, l.lastIndexOf('"')));
                    }
                }
            }
            configs.add("palladium.mixins.json");
            ClassLoader loader = MixinLoading.createLoader(configs.toArray(String[]::new));
            Thread.currentThread().setContextClassLoader(loader);
            game = (Function<String, String>) Class.forName("net.minecraftforge.fml.loading.StandInGame", true, loader).getMethod("start").invoke(null);
            return game;
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException("The stand-in game did not start", e instanceof java.lang.reflect.InvocationTargetException t ? t.getCause() : e);
        }
    }
}
