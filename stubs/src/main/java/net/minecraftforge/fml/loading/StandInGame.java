// Part of the stand-in game (stand-in for Forge's mod loading and Minecraft's integrated server and client): loads the mods on the class path, runs one world with a local player, reads console lines.
package net.minecraftforge.fml.loading;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import tocraft.remorphed.handler.LivingDeathHandler;

public final class StandInGame {
    private static final String LINES = "/<command>, tick [n], frame, key <name|code> [ticks|down|up], click left|right|middle [ticks], scroll <n>, look <dx> <dy>, "
            + "use <id|x y z|item>, attack <id>, mine <x y z>, slot <n>, tooltip <slot>, respawn, join <name>, connect <name>, leave <name>, as <name> <line>, speak <name>, suggest </command>, data <id>, list, quit";
    /** The classes whose static fields are one client's state: each client of this game has its own values (see Client). */
    private static final List<String> CLIENT_CLASSES = List.of("net.minecraft.client.", "com.mojang.blaze3d.", "net.minecraftforge.client.", "net.threetag.palladium.client.",
            "com.elroza.symbioses.SymbiosesClient", "com.elroza.symbioses.client.");
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;", SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;",
            VOICE_PLUGIN = "Lde/maxhenkel/voicechat/api/ForgeVoicechatPlugin;";
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Minecraft mc; // the Minecraft of the client that runs now
    private final long window;
    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel level;
    private final VoicechatServerApi voice = new VoicechatServerApi();
    private final List<String> modIds = new ArrayList<>();
    private final List<KeyMapping> modKeys = new ArrayList<>();
    private final IEventBus modBus;
    private final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();
    /**
     * A client of this game: a player's own Minecraft, as another game on another machine would run it. The first is Dev's; connect adds more.
     * One JVM holds them all, so the client classes' static state (SymbiosesClient's, the key mappings') is saved and swapped in while a client runs.
     */
    private static final class Client {
        final UUID id; // its player
        Minecraft mc;
        double[] sent; // where it last told the server its player is (x, y, z, yaw, pitch); the server moved it when it differs
        Map<Object, Object> statics;
        Client(UUID id, Minecraft mc, Map<Object, Object> statics) { this.id = id; this.mc = mc; this.statics = statics; }
    }
    private final Map<UUID, Client> clients = new LinkedHashMap<>();
    private Client current;
    private Map<Object, Object> initialStatics;
    private List<java.lang.reflect.Field> staticFields = List.of();
    private int staticFieldsOf = -1;
    private final List<ItemStack> foodTab = new ArrayList<>();

    /** Builds the game (see Main.start); the function runs one console line and returns what it printed. */
    public static Function<String, String> start() { return new StandInGame()::run; }

    private StandInGame() {
        PrintStream console = System.out;
        // Output is copied both to the real console and into printed, which run empties before
        // each line and returns after it, so a caller gets only what that one line printed.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { console.write(b); printed.write(b); }
            @Override public void write(byte[] b, int off, int len) { console.write(b, off, len); printed.write(b, off, len); }
            @Override public void flush() { console.flush(); }
        }, true, StandardCharsets.UTF_8));
        StandInContent.bootstrap();
        mc = new Minecraft(ResourceManager.CLASSPATH);
        window = mc.m_91268_().m_85439_();
        modBus = FMLJavaModLoadingContext.get().getModEventBus();
        StandInContent.fsang(modBus);
        List<Class<?>> voicePlugins = loadMods();
        for (ForgeRegistry<?> registry : ForgeRegistry.ALL) modBus.post(new RegisterEvent(registry));
        modBus.post(new EntityAttributeCreationEvent(net.minecraft.world.entity.ai.attributes.DefaultAttributes.SUPPLIERS));
        modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256839_, foodTab));
        modKeys.add(PalladiumKeyMappings.SWITCH_ABILITY_LIST);
        modKeys.addAll(List.of(PalladiumKeyMappings.ABILITY_KEYS));
        modBus.post(new RegisterKeyMappingsEvent(modKeys));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(renderers));
        setUpClient();
        // the integrated server
        ServerLifecycleHooks.handleServerAboutToStart(server);
        level = new ServerLevel(server, Level.f_46428_);
        for (int x = -16; x < 16; x++) for (int z = -16; z < 16; z++) level.m_7731_(new BlockPos(x, 64, z), net.minecraft.world.level.block.Blocks.f_50752_.m_49966_(), 3); // the ground: bedrock around spawn, under the players' feet
        server.commands = new net.minecraft.commands.Commands();
        StandInContent.commands(server.commands.getDispatcher());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.commands.getDispatcher()));
        StandInContent.serverData(level, new ClientLevel(Level.f_46428_));
        for (Class<?> plugin : voicePlugins) voice.addPlugin((VoicechatPlugin) construct(plugin));
        // The packets and chat here take no network path, as they would in the real game;
        // SimpleChannel and ServerPlayer call back into this game to find the running client's
        // server player and to pass chat straight to that client's event bus.
        SimpleChannel.localPlayer = this::localServerPlayer;
        ServerPlayer.toClient = this::chatToClient;
        server.m_6846_().op(profile("Dev"));
        current = new Client(profile("Dev").getId(), mc, null);
        clients.put(current.id, current);
        // This is saved before Dev connects, so every client added later by connect begins with
        // the client-side static state as it was before any player joined.
        initialStatics = saveStatics();
        connectLocal("Dev");
        System.out.println(loadedLine());
    }

    /** A new Minecraft takes the mods' key mappings, entity renderers and render layers. */
    private void setUpClient() {
        // Each new Minecraft gets the same KeyMapping objects from modKeys, so their pressed state
        // would be shared; saveStatics and restoreStatics keep each client's isDown and clickCount
        // apart.
        mc.f_91066_.f_92059_ = Stream.concat(Arrays.stream(mc.f_91066_.f_92059_), modKeys.stream()).toArray(KeyMapping[]::new);
        renderers.forEach(mc.m_91290_()::register);
        EntityRenderersEvent.AddLayers layers = new EntityRenderersEvent.AddLayers(mc.m_91290_().getSkinMap());
        modBus.post(layers);
        StandInContent.renderLayers(layers);
    }

    // ---- clients: each has its own values of the client classes' static fields (those that are not constants) and of the key mappings' states

    /** Lets the given client run: the running one's static state is saved, the given one's put in place. */
    private void use(Client c) {
        if (c == current) return;
        current.statics = saveStatics();
        restoreStatics(c.statics);
        current = c; mc = c.mc;
    }

    /** Lets the player's client run; a new one gets its own Minecraft, begun from the client state the game had before anyone joined. */
    private void client(UUID id) {
        Client c = clients.get(id);
        if (c == null) {
            // use runs before the new Minecraft is built: it saves the running client and puts
            // initialStatics in place, so the new client's static fields start from the pre-join
            // state.
            use(c = new Client(id, null, initialStatics));
            c.mc = mc = new Minecraft(ResourceManager.CLASSPATH);
            setUpClient();
            clients.put(id, c);
        }
        use(c);
    }

    /** The player's client while its player is in a world, else null. */
    private Client online(UUID id) { Client c = clients.get(id); return c != null && c.mc.f_91074_ != null ? c : null; }

    /** A chat line reaches the player's client, as its chat listener takes it: Forge's ClientChatReceivedEvent, which may hide it. Null when the player has no client. */
    private Boolean chatToClient(ServerPlayer p, net.minecraft.network.chat.Component message) {
        Client c = online(p.m_20148_()), was = current;
        if (c == null) return null;
        use(c);
        // The finally block switches back to the client that was running, so whoever triggered the
        // chat keeps its own client state.
        try { return MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ClientChatReceivedEvent(message)); } finally { use(was); }
    }

    /**
     * This is Dev's client, the first one put into the insertion-ordered map; run switches back to
     * it after every line.
     */
    private Client primary() { return clients.values().iterator().next(); }

    private List<java.lang.reflect.Field> clientStatics() {
        List<Class<?>> loaded = MixinLoading.loadedClasses();
        // The field list is rebuilt only when the number of loaded classes changes; staticFieldsOf
        // holds that count and is -1 before the first scan.
        if (loaded.size() == staticFieldsOf) return staticFields;
        List<java.lang.reflect.Field> out = new ArrayList<>();
        for (Class<?> c : loaded) {
            if (CLIENT_CLASSES.stream().noneMatch(c.getName()::startsWith)) continue;
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                Class<?> t = f.getType();
                // A static final field is kept only if it is a map, collection or array, because
                // its contents can still differ between clients. Non-static fields are skipped.
                if (!java.lang.reflect.Modifier.isStatic(m) || java.lang.reflect.Modifier.isFinal(m) && !Map.class.isAssignableFrom(t) && !Collection.class.isAssignableFrom(t) && !t.isArray()) continue;
                f.setAccessible(true);
                out.add(f);
            }
        }
        staticFieldsOf = loaded.size();
        return staticFields = out;
    }

    private Map<Object, Object> saveStatics() {
        Map<Object, Object> saved = new HashMap<>();
        try {
            for (java.lang.reflect.Field f : clientStatics()) {
                Object v = f.get(null);
                // A final container is saved as a copy, because the field keeps the same object
                // and only its contents can change. For example, a final list [a, b] is stored as
                // a new ArrayList [a, b].
                if (java.lang.reflect.Modifier.isFinal(f.getModifiers()) && v != null) {
                    if (v instanceof Map<?, ?> m) v = new LinkedHashMap<>(m);
                    else if (v instanceof Collection<?> c) v = new ArrayList<>(c);
                    else { Object a = java.lang.reflect.Array.newInstance(v.getClass().getComponentType(), java.lang.reflect.Array.getLength(v)); System.arraycopy(v, 0, a, 0, java.lang.reflect.Array.getLength(v)); v = a; }
                }
                saved.put(f, v);
            }
            for (KeyMapping k : Arrays.asList(mc.f_91066_.f_92059_)) saved.put(k, new Object[] {KEY_DOWN.get(k), KEY_CLICKS.get(k)});
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        return saved;
    }

    @SuppressWarnings("unchecked")
    private void restoreStatics(Map<Object, Object> saved) {
        try {
            for (java.lang.reflect.Field f : clientStatics()) {
                if (!saved.containsKey(f)) continue;
                Object v = saved.get(f), now = f.get(null);
                // A non-final field gets its saved value back. A final map or collection is
                // refilled in place, but only when its contents differ. A final array is
                // overwritten for the length of the live array. Fields that are not in saved,
                // because their classes loaded after the save, keep their current values.
                if (!java.lang.reflect.Modifier.isFinal(f.getModifiers())) f.set(null, v);
                else if (now instanceof Map<?, ?> m) { if (!m.equals(v)) { m.clear(); ((Map<Object, Object>) m).putAll((Map<Object, Object>) v); } }
                else if (now instanceof Collection<?> c) { if (!new ArrayList<>(c).equals(v)) { c.clear(); ((Collection<Object>) c).addAll((Collection<Object>) v); } }
                else if (now != null) System.arraycopy(v, 0, now, 0, java.lang.reflect.Array.getLength(now));
            }
            for (Map.Entry<Object, Object> e : saved.entrySet())
                if (e.getKey() instanceof KeyMapping k) { KEY_DOWN.set(k, ((Object[]) e.getValue())[0]); KEY_CLICKS.set(k, ((Object[]) e.getValue())[1]); }
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    private static final java.lang.reflect.Field KEY_DOWN = keyField("isDown"), KEY_CLICKS = keyField("clickCount");

    private static java.lang.reflect.Field keyField(String name) {
        try { java.lang.reflect.Field f = KeyMapping.class.getDeclaredField(name); f.setAccessible(true); return f; }
        catch (NoSuchFieldException e) { throw new IllegalStateException(e); }
    }

    // ---- mod loading, as Forge: mods.toml names the mods of its file; classes are scanned with ASM, not loaded

    private List<Class<?>> loadMods() {
        ClassLoader loader = StandInGame.class.getClassLoader();
        List<Class<?>> voicePlugins = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                List<String> ids = new ArrayList<>();
                String section = "";
                try (InputStream in = url.openStream()) {
                    // Only lines that start with modId under a [[mods]] header are read, and the
                    // id is the text between the first and last double quote on that line, whereas
                    // Forge parses the whole file as TOML.
                    for (String l : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        l = l.trim();
                        if (l.startsWith("[")) section = l;
                        else if (section.equals("[[mods]]") && l.startsWith("modId")) ids.add(l.substring(l.indexOf('"') + 1, l.lastIndexOf('"')));
                    }
                }
                modIds.addAll(ids);
                List<ClassNode> classes = scan(url);
                // An @Mod class is built through its no-argument constructor, and only when its
                // annotation value is one of this file's mod ids.
                for (ClassNode n : classes) if (ids.contains(value(annotation(n, MOD), "value"))) construct(Class.forName(n.name.replace('/', '.'), true, loader));
                for (ClassNode n : classes) {
                    AnnotationNode s = annotation(n, SUBSCRIBER);
                    Object modid = value(s, "modid");
                    // A subscriber with no modid, an empty modid or one of this file's ids is
                    // injected, always for Dist.CLIENT, because this one process holds client and
                    // server together, while Forge passes the side it runs on.
                    if (s != null && (modid == null || "".equals(modid) || ids.contains(modid)))
                        AutomaticEventSubscriber.inject(Class.forName(n.name.replace('/', '.'), true, loader), Dist.CLIENT);
                    if (annotation(n, VOICE_PLUGIN) != null) voicePlugins.add(Class.forName(n.name.replace('/', '.'), true, loader));
                }
            }
        } catch (IOException | ClassNotFoundException | URISyntaxException e) { throw new IllegalStateException("loading the mods failed", e); }
        return voicePlugins;
    }

    private static List<ClassNode> scan(URL modsToml) throws IOException, URISyntaxException {
        String u = modsToml.toString();
        // For a jar, the whole jar is scanned. For a directory, the scan starts two levels above
        // META-INF/mods.toml. Reading skips code, debug data and frames, so only names and
        // annotations are parsed.
        Path root = u.startsWith("jar:") ? FileSystems.newFileSystem(Path.of(URI.create(u.substring(4, u.indexOf("!/"))))).getPath("/")
                : Path.of(modsToml.toURI()).getParent().getParent();
        List<ClassNode> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                ClassNode n = new ClassNode();
                new ClassReader(Files.readAllBytes(p)).accept(n, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                out.add(n);
            }
        }
        return out;
    }

    private static AnnotationNode annotation(ClassNode n, String desc) {
        return n.visibleAnnotations == null ? null : n.visibleAnnotations.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode a, String key) {
        // ASM stores annotation values as a flat list that alternates name and value, hence the
        // step of two.
        if (a != null && a.values != null) for (int i = 0; i < a.values.size(); i += 2) if (key.equals(a.values.get(i))) return a.values.get(i + 1);
        return null;
    }

    private static Object construct(Class<?> type) {
        try { var c = type.getDeclaredConstructor(); c.setAccessible(true); return c.newInstance(); }
        catch (InvocationTargetException e) { throw new IllegalStateException("constructing " + type.getName() + " failed", e.getCause()); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException("cannot construct " + type.getName(), e); }
    }

    private String loadedLine() {
        Map<String, Long> types = count(ForgeRegistries.ENTITY_TYPES.getKeys()), items = count(ForgeRegistries.ITEMS.getKeys());
        String effects = ForgeRegistries.MOB_EFFECTS.getKeys().stream().map(Object::toString).collect(Collectors.joining(", "));
        String channels = NetworkRegistry.channels().entrySet().stream().map(e -> e.getValue().messageCount() + " messages on " + e.getKey()).collect(Collectors.joining(", "));
        Map<String, List<String>> mixins = MixinLoading.appliedMixins();
        long applied = mixins.values().stream().flatMap(List::stream).distinct().count();
        String keys = modKeys.stream().map(StandInGame::keyName).collect(Collectors.joining(" "));
        return "[game] loaded " + modIds + ": entity types " + types + ", items " + items + ", effects [" + effects + "], " + channels + ", " + applied
                + " mixins applied to " + mixins.size() + " classes so far, key mappings: " + keys + ", creative tab food_and_drinks " + foodTab + "; Dev joined as #" + mc.f_91074_.m_19879_();
    }

    private static Map<String, Long> count(Set<ResourceLocation> keys) { return keys.stream().collect(Collectors.groupingBy(ResourceLocation::m_135827_, TreeMap::new, Collectors.counting())); }

    /**
     * For example, key.symbioses.foo and key.foo both become foo.
     */
    private static String keyName(KeyMapping m) { return m.m_90860_().replaceFirst("^key\\.(symbioses\\.)?", ""); }

    // ---- players

    private ServerPlayer localServerPlayer() { return current == null || mc.f_91074_ == null ? null : server.m_6846_().m_11259_(current.id); }

    private ServerPlayer serverJoin(GameProfile profile) {
        ServerPlayer p = new ServerPlayer(server, level, profile);
        new ServerGamePacketListenerImpl(p);
        server.m_6846_().addPlayer(p);
        voice.connect(p.m_20148_(), p);
        return p;
    }

    /**
     * The same name always gives the same UUID, so a player who joins again finds its earlier
     * client in the clients map.
     */
    private static GameProfile profile(String name) { return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name); }

    /** A player joins with its client (Dev's, or a new one): its server player, then the client: level, connection, LocalPlayer and the client login event. */
    @SuppressWarnings("unchecked")
    private void connectLocal(String name) {
        GameProfile profile = profile(name);
        client(profile.getId());
        ServerPlayer sp = serverJoin(profile);
        ClientLevel cl = new ClientLevel(Level.f_46428_);
        // Packets from this client are handled at once by the server player's listener. The player
        // is looked up on every send, so a player object replaced by respawn is still found.
        ClientPacketListener connection = new ClientPacketListener(packet -> {
            ServerPlayer p = server.m_6846_().m_11259_(profile.getId());
            if (p != null) ((Packet<ServerGamePacketListener>) packet).handle(p.f_8906_);
        });
        LocalPlayer lp = new LocalPlayer(mc, cl, profile);
        lp.m_20234_(sp.m_19879_());
        lp.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), sp.m_146909_());
        cl.m_7967_(lp);
        mc.join(connection, cl, lp);
        mc.f_91067_.m_91601_();
        mc.f_91067_.m_91561_(window, 427, 240); // the first cursor position after grabbing only sets the origin
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        syncThisClient();
    }

    private ServerPlayer player(String name) {
        return server.m_6846_().m_11314_().stream().filter(p -> p.m_36316_().getName().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player " + name + " on the server"));
    }

    // ---- ticks

    private void tick() {
        SimpleChannel.deliverToServer();
        server.m_5705_(() -> true);
        for (ServerPlayer p : server.m_6846_().m_11314_()) ((PalladiumPlayerExtension) p).palladium$getFlightHandler().tick();
        Client console = current;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Client c = online(p.m_20148_());
            // Every outbox is drained on each tick, and the packets of a player with no online
            // client are dropped.
            for (Packet<?> packet; (packet = p.f_8906_.outbox.poll()) != null; ) if (c != null) { use(c); toClient(packet); }
        }
        for (Client c : clients.values()) { use(c); clientTick(); }
        use(console);
        SimpleChannel.TO_CLIENT.removeIf(p -> online(p.player().m_20148_()) == null); // no client for them here
    }

    /** One tick of the client that runs now. */
    private void clientTick() {
        LocalPlayer lp = mc.f_91074_;
        if (lp == null) return;
        syncThisClient();
        SimpleChannel.deliverToClient();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        lp.f_19790_ = lp.f_19854_ = lp.m_20185_(); lp.f_19791_ = lp.f_19855_ = lp.m_20186_(); lp.f_19792_ = lp.f_19856_ = lp.m_20189_();
        lp.f_19859_ = lp.m_146908_(); lp.f_19860_ = lp.m_146909_(); lp.f_19797_++;
        lp.m_8119_();
        if (lp.m_20202_() != null) lp.m_20202_().m_7332_(lp);
        ((PalladiumPlayerExtension) lp).palladium$getFlightHandler().tick();
        // The position is recorded before the move packet is sent, so copy can later tell whether
        // the server itself moved or turned this player.
        current.sent = new double[] {lp.m_20185_(), lp.m_20186_(), lp.m_20189_(), lp.m_146908_(), lp.m_146909_()};
        mc.m_91403_().m_104955_(new ServerboundMovePlayerPacket.PosRot(lp.m_20185_(), lp.m_20186_(), lp.m_20189_(), lp.m_146908_(), lp.m_146909_(), lp.m_20096_(), lp.f_19862_));
        mc.f_91072_.m_105287_();
        mc.m_91398_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** The server's vanilla packets for the local player, as the client applies them. */
    private void toClient(Packet<?> packet) {
        if (mc.f_91074_ == null) return;
        // Only these packet types change the client; any other is just printed, whereas the real
        // client applies each packet it receives.
        if (packet instanceof ClientboundSetCarriedItemPacket p) mc.f_91074_.m_150109_().f_35977_ = p.m_132266_();
        else if (packet instanceof ClientboundSetEquipmentPacket p && mc.f_91073_.m_6815_(p.m_133201_()) instanceof LivingEntity e)
            p.m_133203_().forEach(slot -> e.m_8061_(slot.getFirst(), slot.getSecond().m_41777_()));
        else if (packet instanceof ClientboundSetChunkCacheCenterPacket) return; // every chunk is loaded here
        else if (packet instanceof ClientboundBlockDestructionPacket p) System.out.println("[net] block " + p.m_131686_() + " breaking by #" + p.m_131684_() + ": " + p.m_131687_());
        else System.out.println("[net] " + packet.getClass().getSimpleName());
    }

    private void syncClient() {
        Client back = current;
        for (Client c : clients.values()) { use(c); syncThisClient(); }
        use(back);
    }

    /**
     * Entity tracking, plainly: every server entity has a client twin with its id and UUID (other players as RemotePlayer,
     * the local player is the LocalPlayer), which takes the server entity's state; blocks are copied too.
     */
    private void syncThisClient() {
        ClientLevel cl = mc.f_91073_;
        LocalPlayer lp = mc.f_91074_;
        if (cl == null || lp == null) return;
        // Unlike the real game's entity tracking, which works by range and packets, every entity
        // in the server level is mirrored on each call, however far away it is.
        cl.syncBlocks(level);
        Map<Entity, Entity> twins = new LinkedHashMap<>();
        for (Entity s : level.m_8583_()) {
            Entity c = s.m_20148_().equals(current.id) ? lp : cl.m_6815_(s.m_19879_());
            if (c == null) {
                c = s instanceof ServerPlayer p ? new RemotePlayer(cl, p.m_36316_()) : s.m_6095_().m_20615_(cl);
                // Types that create nothing on this client get no twin. Client entities without a
                // server twin are then discarded, except the LocalPlayer.
                if (c == null) continue;
                c.m_20084_(s.m_20148_());
                c.m_7678_(s.m_20185_(), s.m_20186_(), s.m_20189_(), s.m_146908_(), s.m_146909_());
            }
            c.m_20234_(s.m_19879_());
            if (cl.m_7967_(c)) twins.put(s, c);
        }
        for (Entity c : cl.m_104735_()) if (c != lp && !twins.containsValue(c)) c.m_142687_(Entity.RemovalReason.DISCARDED);
        twins.forEach((s, c) -> copy(s, c, c == lp, twins));
    }

    private void copy(Entity s, Entity c, boolean self, Map<Entity, Entity> twins) {
        if (!self) {
            c.m_6034_(s.m_20185_(), s.m_20186_(), s.m_20189_());
            c.f_19854_ = s.f_19854_; c.f_19855_ = s.f_19855_; c.f_19856_ = s.f_19856_; c.f_19790_ = s.f_19790_; c.f_19791_ = s.f_19791_; c.f_19792_ = s.f_19792_;
            c.m_146922_(s.m_146908_()); c.m_146926_(s.m_146909_()); c.f_19859_ = s.f_19859_; c.f_19860_ = s.f_19860_; c.m_5616_(s.m_6080_());
            c.m_20256_(s.m_20184_()); c.m_6853_(s.m_20096_()); c.f_19797_ = s.f_19797_; c.m_6858_(s.m_20142_());
            if (s instanceof LivingEntity sl && c instanceof LivingEntity cl) {
                cl.f_20883_ = sl.f_20883_; cl.f_20884_ = sl.f_20884_; cl.f_20911_ = sl.f_20911_; cl.f_20913_ = sl.f_20913_; cl.f_20912_ = sl.f_20912_; cl.f_20919_ = sl.f_20919_;
            }
        } else {
            double[] now = {s.m_20185_(), s.m_20186_(), s.m_20189_(), s.m_146908_(), s.m_146909_()}; // the server moved or turned its player: the client takes what changed
            double[] sent = current.sent;
            // For example, if sent is (0, 65, 0, 90, 0) and the server has (0, 65, 5, 90, 0), only
            // the position differs. The client moves to (0, 65, 5) and keeps its own yaw and
            // pitch.
            if (sent == null || !Arrays.equals(sent, 0, 3, now, 0, 3)) c.m_7678_(now[0], now[1], now[2], c.m_146908_(), c.m_146909_());
            if (sent == null || !Arrays.equals(sent, 3, 5, now, 3, 5)) { c.m_146922_(s.m_146908_()); c.m_146926_(s.m_146909_()); }
            current.sent = now;
        }
        c.m_20088_().assignValues(s.m_20088_());
        if (c.m_20145_() != s.m_20145_()) c.m_6842_(s.m_20145_());
        c.m_20242_(s.m_20068_()); c.f_19794_ = s.f_19794_; c.m_20225_(s.m_20067_()); c.m_146915_(s.m_142038_()); c.m_20331_(s.m_20147_());
        if (c.m_7770_() != s.m_7770_()) c.m_6593_(s.m_7770_());
        c.m_20340_(s.m_20151_());
        Entity vehicle = s.m_20202_() == null ? null : twins.get(s.m_20202_());
        if (vehicle != c.m_20202_()) { if (vehicle == null) c.m_8127_(); else c.m_7998_(vehicle, true); }
        if (s instanceof ItemEntity si && c instanceof ItemEntity ci && !ItemStack.m_41728_(si.m_32055_(), ci.m_32055_())) ci.m_32045_(si.m_32055_().m_41777_());
        if (s instanceof LivingEntity sl && c instanceof LivingEntity cl) {
            cl.m_21221_().clear();
            sl.m_21221_().forEach((effect, instance) -> cl.m_21221_().put(effect, new MobEffectInstance(instance)));
            sl.attributes().forEach((attribute, si) -> {
                AttributeInstance ci = cl.m_21051_(attribute);
                if (ci == null) return;
                Set<AttributeModifier> wanted = si.m_22122_();
                // Modifiers are compared by equality and removed by the value of m_22209_. The
                // superpowers and power holders that follow are reconciled by id, and each
                // holder's state is copied through NBT.
                for (AttributeModifier m : ci.m_22122_()) if (!wanted.contains(m)) ci.m_22120_(m.m_22209_());
                for (AttributeModifier m : wanted) if (ci.m_22111_(m.m_22209_()) == null) ci.m_22118_(m);
            });
            List<ResourceLocation> powers = SuperpowerUtil.getSuperpowerIds(sl), known = SuperpowerUtil.getSuperpowerIds(cl);
            known.stream().filter(id -> !powers.contains(id)).forEach(id -> SuperpowerUtil.removeSuperpower(cl, id));
            powers.stream().filter(id -> !known.contains(id)).forEach(id -> SuperpowerUtil.addSuperpower(cl, id));
            PowerHandler sh = PowerManager.getPowerHandler(sl).orElseThrow(), ch = PowerManager.getPowerHandler(cl).orElseThrow();
            PowerManager clientPowers = PowerManager.getInstance(cl.m_9236_());
            ch.removeAndAddPowers(ch.getPowerHolders().values().stream().filter(h -> !sh.getPowerHolders().containsKey(h.getPower().getId())).map(h -> h.getPower()).toList(),
                    sh.getPowerHolders().keySet().stream().map(clientPowers::getPower).filter(Objects::nonNull).toList());
            sh.getPowerHolders().forEach((id, h) -> { var twin = ch.getPowerHolders().get(id); if (twin != null) twin.fromNBT(h.toNBT(false)); });
        }
        if (s instanceof Player sp && c instanceof Player cp) {
            Abilities a = sp.m_150110_(), b = cp.m_150110_();
            b.f_35934_ = a.f_35934_; b.f_35935_ = a.f_35935_; b.f_35936_ = a.f_35936_; b.f_35937_ = a.f_35937_;
            cp.m_36324_().m_38705_(sp.m_36324_().m_38702_()); cp.m_36324_().m_38717_(sp.m_36324_().m_38722_());
            for (int i = 0; i < sp.m_150109_().m_6643_(); i++)
                if (!ItemStack.m_41728_(sp.m_150109_().m_8020_(i), cp.m_150109_().m_8020_(i))) cp.m_150109_().m_6836_(i, sp.m_150109_().m_8020_(i).m_41777_());
        }
        if (s.m_213877_()) c.m_142687_(Entity.RemovalReason.DISCARDED); else c.m_6210_();
    }

    // ---- console

    private String run(String line) {
        printed.reset();
        try { line(line.trim(), null); }
        catch (Throwable t) { error(t); }
        finally { use(primary()); }
        System.out.flush();
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** A mistake in the line itself (first frame outside the JDK is the console's) is told in one line; anything else with its stack. */
    private static void error(Throwable t) {
        while ((t instanceof InvocationTargetException || t instanceof ExceptionInInitializerError) && t.getCause() != null) t = t.getCause();
        StackTraceElement at = Arrays.stream(t.getStackTrace()).filter(f -> !f.getClassName().startsWith("java.")).findFirst().orElse(null);
        if (at != null && at.getClassName().equals(StandInGame.class.getName())) { System.out.println("error: " + t.getMessage() + (t instanceof ArrayIndexOutOfBoundsException ? " (argument missing)" : "")); return; }
        System.out.println("error: " + t);
        Arrays.stream(t.getStackTrace()).limit(8).forEach(f -> System.out.println("    at " + f));
        if (t.getCause() != null && t.getCause() != t) { System.out.print("caused by "); error(t.getCause()); }
    }

    /** One console line; as: the player (without a client) who does it, null for the local player. */
    private void line(String line, ServerPlayer as) {
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+");
        String verb = w[0].startsWith("/") ? "/" : w[0];
        boolean client = as == null;
        switch (verb) {
            case "/" -> {
                if (client) needClient(true);
                server.m_129892_().m_230957_((client ? localServerPlayer() : as).m_20203_(), line.substring(1));
                syncClient();
            }
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) tick();
                System.out.println("[game] ticked " + n + " (server tick " + server.m_129921_() + ")");
            }
            case "frame" -> frame();
            case "key" -> { if (client) { needClient(true); key(w[1], w.length > 2 ? w[2] : "1"); } else walk(as, w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1); }
            case "click" -> {
                needClient(client);
                int button = List.of("left", "right", "middle").indexOf(w[1]);
                if (button < 0) throw new IllegalArgumentException("click left|right|middle");
                press(InputConstants.Type.MOUSE, button, w.length > 2 ? w[2] : "1");
            }
            case "scroll" -> { needClient(client); mc.f_91067_.m_91526_(window, 0, Double.parseDouble(w[1])); status(); }
            case "look" -> {
                needClient(client);
                mc.f_91067_.m_91561_(window, mc.f_91067_.m_91589_() + Double.parseDouble(w[1]), mc.f_91067_.m_91594_() + Double.parseDouble(w[2]));
                status();
            }
            case "use", "attack", "mine", "slot" -> { if (client) needClient(true); act(verb, w, as); }
            case "join", "connect" -> { // connect: the player joins with a client of its own; join: Dev (or a player who came by connect) with its client, anyone else without one
                GameProfile profile = profile(w[1]);
                if (server.m_6846_().m_11259_(profile.getId()) != null) throw new IllegalArgumentException(w[1] + " is already on the server");
                if (verb.equals("connect") || clients.containsKey(profile.getId())) connectLocal(w[1]); else serverJoin(profile);
                syncClient();
                System.out.println("[server] " + w[1] + " joined as #" + player(w[1]).m_19879_());
            }
            case "leave" -> {
                ServerPlayer p = player(w[1]);
                Client own = online(p.m_20148_());
                boolean local = own != null;
                if (local) { use(own); MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut()); }
                server.m_6846_().removePlayer(p);
                VoicechatConnection c = voice.getConnectionOf(p.m_20148_());
                if (c != null) c.setConnected(false);
                if (local) { mc.f_91074_ = null; mc.f_91073_ = null; mc.f_91072_ = null; mc.f_91077_ = null; mc.m_91118_(null); }
                syncClient();
                System.out.println("[server] " + p.m_36316_().getName() + " left");
            }
            case "as" -> {
                ServerPlayer p = player(w[1]);
                // The rest of the line is everything after the first occurrence of the name, so
                // "as Alex tick 2" runs "tick 2".
                String rest = line.substring(line.indexOf(w[1]) + w[1].length()).trim();
                Client c = online(p.m_20148_());
                if (c != null) use(c); // the line runs on that player's client
                line(rest, current.id.equals(p.m_20148_()) && mc.f_91074_ != null ? null : p);
            }
            case "speak" -> speak(w[1]);
            case "tooltip" -> { // the mouse rests on an inventory slot: the stack's name, then Forge's ItemTooltipEvent adds lines
                needClient(client);
                ItemStack stack = mc.f_91074_.m_150109_().m_8020_(Integer.parseInt(w[1]));
                List<net.minecraft.network.chat.Component> lines = new ArrayList<>(List.of(stack.m_41720_().m_7626_(stack)));
                MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.ItemTooltipEvent(stack, mc.f_91074_, lines));
                System.out.println("[tooltip] " + lines.stream().map(net.minecraft.network.chat.Component::getString).collect(Collectors.joining(" | ")));
            }
            case "respawn" -> { // the death screen's Respawn button: a new player object at the spawn (Clone, PlayerRespawnEvent)
                if (client) needClient(true);
                ServerPlayer p = client ? localServerPlayer() : as;
                if (p.m_21223_() > 0.0F) throw new IllegalArgumentException(p.m_36316_().getName() + " is not dead");
                p = server.m_6846_().m_11236_(p, false);
                voice.connect(p.m_20148_(), p);
                if (client) mc.f_91074_.f_20919_ = 0;
                syncClient();
                System.out.printf(Locale.ROOT, "[server] %s respawned as #%d at (%.2f, %.2f, %.2f)%n", p.m_36316_().getName(), p.m_19879_(), p.m_20185_(), p.m_20186_(), p.m_20189_());
            }
            case "suggest" -> { // the chat's suggestions for a command typed so far; in double quotes it may end with a space (the next word's)
                ServerPlayer p = client ? localServerPlayer() : as;
                // The first eight characters, "suggest ", are dropped, and surrounding double
                // quotes are stripped; for example, suggest "/give " leaves "/give ", trailing
                // space included.
                String typed = line.substring(8).replaceAll("^\"(.*)\"$", "$1");
                if (p == null || !typed.startsWith("/")) throw new IllegalArgumentException("suggest /<command typed so far>, or suggest \"/<command typed so far> \"");
                var dispatcher = server.m_129892_().getDispatcher();
                List<String> s = dispatcher.getCompletionSuggestions(dispatcher.parse(typed.substring(1), p.m_20203_())).join().getList().stream().map(x -> x.getText()).toList();
                System.out.println("[suggestions] " + (s.isEmpty() ? "none" : String.join(", ", s)));
            }
            case "data" -> data(entity(level, w[1]));
            case "list" -> list();
            case "quit" -> { ServerLifecycleHooks.handleServerStopped(server); System.out.println("[game] bye"); }
            default -> System.out.println("unknown line '" + line + "'; lines: " + LINES);
        }
    }

    private void needClient(boolean client) {
        if (!client) throw new IllegalArgumentException("only Dev and the players who came by connect have a client (keys, mouse)");
        if (mc.f_91074_ == null) throw new IllegalStateException("the local player is not in a world (join Dev)");
    }

    private void status() {
        LocalPlayer p = mc.f_91074_;
        System.out.printf(Locale.ROOT, "[client] %s at (%.2f, %.2f, %.2f) yaw %.1f pitch %.1f slot %d%n", p.m_36316_().getName(), p.m_20185_(), p.m_20186_(), p.m_20189_(),
                p.m_146908_(), p.m_146909_(), p.m_150109_().f_35977_);
    }

    private void frame() {
        try {
            Class<?> frame = Class.forName("net.minecraftforge.fml.loading.StandInFrame", true, StandInGame.class.getClassLoader());
            frame.getMethod("render", Minecraft.class).invoke(null, mc);
        } catch (ClassNotFoundException e) {
            mc.f_91063_.m_109089_(1.0F, System.nanoTime(), new PoseStack());
            System.out.println("[frame] level rendered (no HUD frame here)");
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e instanceof InvocationTargetException t ? t.getCause() : e); }
    }

    /** A key through the KeyboardHandler (mouse buttons through the MouseHandler): by mapping name or GLFW key code. */
    private void key(String name, String how) {
        KeyMapping mapping = Arrays.stream(mc.f_91066_.f_92059_).filter(m -> keyName(m).equals(name) || m.m_90860_().equals(name)).findFirst().orElse(null);
        // A name that is all digits, with an optional minus sign, is taken as a GLFW key code.
        if (mapping == null && !name.matches("-?\\d+")) throw new IllegalArgumentException("no key mapping '" + name + "'; mappings: "
                + Arrays.stream(mc.f_91066_.f_92059_).map(StandInGame::keyName).collect(Collectors.joining(" ")));
        if (mapping == null) press(InputConstants.Type.KEYSYM, Integer.parseInt(name), how);
        else press(mapping.getKey().m_84868_(), mapping.getKey().m_84873_(), how);
    }

    /** The keys of a player without a client here, as its client would send them: drop throws one held item; walking reports each tick a position 0.1 further along its facing (turned for back, left, right). */
    private void walk(ServerPlayer p, String key, int ticks) {
        int turn = List.of("forward", "left", "back", "right").indexOf(key);
        if (key.equals("drop")) p.f_8906_.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.DROP_ITEM, BlockPos.f_121853_, Direction.DOWN));
        else if (turn < 0) throw new IllegalArgumentException("a player without a client only has the keys forward|back|left|right [ticks] and drop");
        for (int i = 0; turn >= 0 && i < ticks; i++) {
            tick();
            // turn is 0 for forward, 1 for left, 2 for back and 3 for right. At yaw 0, forward
            // adds 0.1 to z; left gives a yaw of -90°, so x grows by 0.1.
            double yaw = Math.toRadians(p.m_146908_() - 90 * turn);
            p.f_8906_.m_7185_(new ServerboundMovePlayerPacket.Pos(p.m_20185_() - Math.sin(yaw) * 0.1D, p.m_20186_(), p.m_20189_() + Math.cos(yaw) * 0.1D, true));
        }
        System.out.printf(Locale.ROOT, "[server] %s pressed %s%s, at (%.2f, %.2f, %.2f)%n", p.m_36316_().getName(), key, turn < 0 ? "" : " " + ticks + " ticks", p.m_20185_(), p.m_20186_(), p.m_20189_());
    }

    private void press(InputConstants.Type type, int code, String how) {
        // "down" only presses, "up" only releases, and anything else must be a tick count. For
        // example, "3" presses the key, runs three ticks, then releases it.
        boolean down = !how.equals("up"), up = !how.equals("down");
        int ticks = down && up ? Integer.parseInt(how) : 0;
        if (down) input(type, code, GLFW.GLFW_PRESS);
        for (int i = 0; i < ticks; i++) tick();
        if (up) input(type, code, GLFW.GLFW_RELEASE);
        List<String> done = new ArrayList<>();
        if (down) done.add("pressed");
        if (ticks > 0) done.add("held " + ticks + " ticks");
        if (up) done.add("released");
        System.out.println("[client] " + type + " " + code + " " + String.join(", ", done));
        if (mc.f_91074_ != null) status();
    }

    private void input(InputConstants.Type type, int code, int action) {
        if (type == InputConstants.Type.MOUSE) mc.f_91067_.m_91530_(window, code, action, 0);
        else if (type == InputConstants.Type.SCANCODE) mc.f_91068_.m_90893_(window, -1, code, action, 0);
        else mc.f_91068_.m_90893_(window, code, 0, action, 0);
    }

    /** use/attack/mine/slot: the local player's clicks go through Minecraft and its MultiPlayerGameMode; a player without client sends the same packets. */
    private void act(String verb, String[] w, ServerPlayer as) {
        BlockPos pos = w.length >= 4 ? new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])) : null;
        BlockHitResult blockHit = pos == null ? null : new BlockHitResult(new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D), Direction.UP, pos, false);
        boolean item = verb.equals("use") && w.length == 2 && w[1].equals("item");
        if (as != null) {
            ServerGamePacketListenerImpl c = as.f_8906_;
            switch (verb) {
                case "slot" -> c.handleSetCarriedItem(new ServerboundSetCarriedItemPacket(Integer.parseInt(w[1])));
                case "mine" -> {
                    c.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, Direction.UP));
                    c.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, Direction.UP));
                }
                default -> {
                    if (item) c.handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND));
                    else if (blockHit != null) c.handleUseItemOn(new ServerboundUseItemOnPacket(InteractionHand.MAIN_HAND, blockHit));
                    else {
                        Entity target = entity(level, w[1]);
                        c.handleInteract(verb.equals("attack") ? ServerboundInteractPacket.attack(target) : ServerboundInteractPacket.interact(target, InteractionHand.MAIN_HAND));
                    }
                }
            }
            System.out.println("[server] " + as.m_36316_().getName() + " " + String.join(" ", w));
            return;
        }
        switch (verb) {
            case "slot" -> { mc.f_91074_.m_150109_().f_35977_ = Integer.parseInt(w[1]); mc.f_91072_.m_105287_(); }
            case "mine" -> {
                mc.f_91077_ = blockHit;
                mc.m_91277_();
                // Mining repeats at most 100 times, and stops early once the block is air or the
                // m_105283_ call returns false.
                for (int i = 0; i < 100 && !mc.f_91073_.m_8055_(pos).m_60795_() && mc.f_91072_.m_105283_(pos, Direction.UP); i++) {}
            }
            default -> {
                mc.f_91077_ = item ? BlockHitResult.m_82426_(mc.f_91074_.m_146892_(), Direction.UP, mc.f_91074_.m_20183_())
                        : blockHit != null ? blockHit : new EntityHitResult(entity(mc.f_91073_, w[1]));
                if (verb.equals("attack")) mc.m_91277_(); else mc.m_91276_();
            }
        }
        System.out.println("[client] " + String.join(" ", w) + (pos != null ? " -> " + mc.f_91073_.m_8055_(pos) : ""));
        syncClient();
    }

    private static Entity entity(Level level, String id) {
        Entity e = level.m_6815_(Integer.parseInt(id));
        if (e == null) throw new IllegalArgumentException("no entity #" + id + (level.f_46443_ ? " on the client" : " on the server"));
        return e;
    }

    /** A packet from the named player's microphone; a name with no player on the server speaks with no player connection. */
    private void speak(String name) {
        ServerPlayer speaker = server.m_6846_().m_11314_().stream().filter(p -> p.m_36316_().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        int before = voice.sent.size();
        List<UUID> near = voice.onMicrophone(speaker == null ? null : voice.getConnectionOf(speaker.m_20148_()), profile(name).getId(), new byte[]{1, 2, 3, 4});
        String direct = voice.sent.subList(before, voice.sent.size()).stream().map(s -> name(s.recipient())).collect(Collectors.joining(", "));
        System.out.println("[voice] " + (speaker == null ? name + " (no player connection)" : speaker.m_36316_().getName()) + " speaks: "
                + (near == null ? "cancelled" : "heard near by " + (near.isEmpty() ? "nobody" : near.stream().map(this::name).collect(Collectors.joining(", "))))
                + (direct.isEmpty() ? "" : "; private copy to " + direct));
    }

    private String name(UUID id) { ServerPlayer p = server.m_6846_().m_11259_(id); return p == null ? id.toString() : p.m_36316_().getName(); }

    /** An entity's synched data, named by the accessor fields of its classes (the values the server keeps and the client is sent). */
    private static void data(Entity e) {
        List<String> values = new ArrayList<>();
        try {
            for (Class<?> c = e.getClass(); c != null; c = c.getSuperclass()) {
                List<String> own = new ArrayList<>();
                for (java.lang.reflect.Field f : c.getDeclaredFields())
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == net.minecraft.network.syncher.EntityDataAccessor.class) {
                        f.setAccessible(true);
                        own.add(f.getName() + "=" + e.m_20088_().m_135370_((net.minecraft.network.syncher.EntityDataAccessor<?>) f.get(null)));
                    }
                // Each class's accessors are put before those already gathered, so superclass
                // fields appear first.
                values.addAll(0, own);
            }
        } catch (IllegalAccessException x) { throw new IllegalStateException(x); }
        System.out.println("[data] #" + e.m_19879_() + " " + e.m_6095_() + ": " + String.join(", ", values));
    }

    private static String size(Entity e) { return String.format(Locale.ROOT, "%.2fx%.2f", e.m_20205_(), e.m_20206_()); }

    private void list() {
        for (Entity e : level.m_8583_()) {
            StringBuilder b = new StringBuilder(String.format(Locale.ROOT, "#%d %s '%s' at (%.2f, %.2f, %.2f)", e.m_19879_(), e.m_6095_(), e.m_5446_().getString(), e.m_20185_(), e.m_20186_(), e.m_20189_()));
            if (e instanceof LivingEntity l) b.append(String.format(Locale.ROOT, " health %.1f/%.1f", l.m_21223_(), l.m_21233_())).append(l.m_21230_() > 0 ? " armor " + l.m_21230_() : "");
            if (e.m_20145_()) b.append(" invisible");
            if (e.m_20146_() < e.m_6062_()) b.append(" air ").append(e.m_20146_()).append('/').append(e.m_6062_());
            if (e.m_20068_()) b.append(" no-gravity");
            if (e instanceof Player p && (p.m_150110_().f_35935_ || p.m_150110_().f_35936_)) b.append(p.m_150110_().f_35935_ ? " flying" : " may fly");
            if (e.m_20202_() != null) b.append(" riding #").append(e.m_20202_().m_19879_());
            if (e instanceof LivingEntity l && !SuperpowerUtil.getSuperpowerIds(l).isEmpty()) b.append(" powers ").append(SuperpowerUtil.getSuperpowerIds(l));
            if (e instanceof LivingEntity l && !l.m_21221_().isEmpty()) b.append(" effects ").append(l.m_21221_().values().stream()
                    .map(i -> ForgeRegistries.MOB_EFFECTS.getKey(i.m_19544_()) + (i.m_19564_() > 0 ? " " + (i.m_19564_() + 1) : "") + " " + i.m_19557_() + "t").toList());
            if (!e.getPersistentData().m_128456_()) b.append(" data ").append(new TreeSet<>(e.getPersistentData().m_128431_()));
            Vec3 v = e.m_20184_();
            if (v.m_82556_() > 1.0E-4) b.append(String.format(Locale.ROOT, " moving (%.2f, %.2f, %.2f)", v.f_82479_, v.f_82480_, v.f_82481_));
            if (e instanceof net.minecraft.world.entity.Mob m && m.m_5448_() != null) b.append(" targeting #").append(m.m_5448_().m_19879_());
            if (e instanceof LivingEntity l && !l.m_21205_().m_41619_()) b.append(" holding ").append(l.m_21205_().m_41613_()).append(' ').append(ForgeRegistries.ITEMS.getKey(l.m_21205_().m_41720_()));
            if (e instanceof Player p && (p.m_36324_().m_38702_() < 20 || p.m_36324_().m_38722_() != 5.0F || p.m_36324_().m_150380_() > 0.0F))
                b.append(String.format(Locale.ROOT, " food %d saturation %.1f exhaustion %.3f", p.m_36324_().m_38702_(), p.m_36324_().m_38722_(), p.m_36324_().m_150380_()));
            if (mc.f_91073_ != null && mc.f_91073_.m_6815_(e.m_19879_()) == null) b.append(" (not on the client)");
            String size = size(e), clientSize = mc.f_91073_ == null || mc.f_91073_.m_6815_(e.m_19879_()) == null ? size : size(mc.f_91073_.m_6815_(e.m_19879_()));
            if (!size.equals(String.format(Locale.ROOT, "%.2fx%.2f", e.m_6095_().m_20680_().f_20377_, e.m_6095_().m_20680_().f_20378_))) b.append(" size ").append(size); // width x height, where not the type's
            if (!clientSize.equals(size)) b.append(" client size ").append(clientSize);
            System.out.println(b);
        }
        LivingDeathHandler.KILLS.forEach((player, kills) -> System.out.println("remorphed kills of " + name(player) + ": " + kills));
    }
}
