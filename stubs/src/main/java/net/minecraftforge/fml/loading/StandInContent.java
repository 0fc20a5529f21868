// Part of the stand-in game: the content it adds as Minecraft, the fsang mod and the other mods would (vanilla mobs and commands, fsang's block, item, structure, powers and their render layers, Curios slots, Remorphed's kill count).
package net.minecraftforge.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Arrays;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.*;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.threetag.palladium.client.renderer.renderlayer.PackRenderLayer;
import net.threetag.palladium.client.renderer.renderlayer.PackRenderLayerManager;
import net.threetag.palladium.client.renderer.renderlayer.SkinOverlayPackRenderLayer;
import net.threetag.palladium.command.AbilityCommand;
import net.threetag.palladium.compat.geckolib.renderlayer.GeckoRenderLayer;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import top.theillusivec4.curios.api.CuriosApi;
import tocraft.remorphed.handler.LivingDeathHandler;

final class StandInContent {
    private static final ResourceLocation METEOR = new ResourceLocation("fsang", "meteor_symbiote");
    private static RegistryObject<Block> symbioteBlock;

    private StandInContent() {}

    /** Minecraft's bootstrap: blocks and items, then the vanilla entity types the mod meets (hosts and others), with their attributes. */
    static void bootstrap() {
        if (Blocks.f_50016_ == null || Items.f_41852_ == null || MobEffects.f_19596_ == null) throw new IllegalStateException("vanilla blocks, items and effects did not load");
        ForgeRegistries.BLOCKS.register(new ResourceLocation("bell"), new net.minecraft.world.level.block.BellBlock(new Block.Properties().m_60913_(5.0F, 5.0F)));
        Block dirt = new Block(new Block.Properties().m_60913_(0.5F, 0.5F));
        ForgeRegistries.BLOCKS.register(new ResourceLocation("dirt"), dirt);
        ForgeRegistries.ITEMS.register(new ResourceLocation("dirt"), new BlockItem(dirt, new Item.Properties()));
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("player"), EntityType.f_20532_);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("item"), EntityType.f_20461_);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("vex"), EntityType.f_20491_);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("evoker_fangs"), EntityType.f_20453_);
        mob("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.23D).m_22268_(Attributes.f_22284_, 2.0D));
        mob("villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F, Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.5D));
        mob("wandering_trader", WanderingTrader::new, MobCategory.CREATURE, 0.6F, 1.95F, Mob.m_21552_());
        mob("pillager", Pillager::new, MobCategory.MONSTER, 0.6F, 1.95F, Monster.m_33035_().m_22268_(Attributes.f_22276_, 24.0D).m_22268_(Attributes.f_22281_, 5.0D));
        mob("vindicator", Vindicator::new, MobCategory.MONSTER, 0.6F, 1.95F, Monster.m_33035_().m_22268_(Attributes.f_22276_, 24.0D).m_22268_(Attributes.f_22281_, 5.0D));
        mob("evoker", Evoker::new, MobCategory.MONSTER, 0.6F, 1.95F, Monster.m_33035_().m_22268_(Attributes.f_22276_, 24.0D));
        mob("horse", Horse::new, MobCategory.CREATURE, 1.3965F, 1.6F, Mob.m_21552_().m_22268_(Attributes.f_22276_, 53.0D).m_22268_(Attributes.f_22279_, 0.225D));
        mob("silverfish", Silverfish::new, MobCategory.MONSTER, 0.4F, 0.3F, Silverfish.m_33551_());
        mob("dolphin", Dolphin::new, MobCategory.CREATURE, 0.9F, 0.6F, Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0D).m_22268_(Attributes.f_22279_, 1.2D));
    }

    private static <T extends LivingEntity> void mob(String id, EntityType.EntityFactory<T> factory, MobCategory category, float width, float height, AttributeSupplier.Builder attributes) {
        EntityType<T> type = EntityType.Builder.m_20704_(factory, category).m_20699_(width, height).m_20712_("minecraft:" + id);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(id), type);
        DefaultAttributes.SUPPLIERS.put(type, attributes.m_22265_());
    }

    /** The fsang mod's content the symbioses mod looks up by id, registered on the mod bus as that mod would. */
    static void fsang(IEventBus modBus) {
        DeferredRegister<Block> blocks = DeferredRegister.create(ForgeRegistries.BLOCKS, "fsang");
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "fsang");
        symbioteBlock = blocks.register("symbiote_block", () -> new Block(new Block.Properties().m_60913_(50.0F, 1200.0F)));
        items.register("symbiote_block", () -> new BlockItem(symbioteBlock.get(), new Item.Properties()));
        items.register("symbiote_empty_dna", () -> new Item(new Item.Properties().m_41487_(16)));
        blocks.register(modBus);
        items.register(modBus);
    }

    /** Data the server loads (and syncs to the client): fsang's structure and superpowers; Curios slot types; Remorphed's death hook. */
    static void serverData(ServerLevel level, Level clientLevel) {
        level.m_9598_().m_175515_(Registries.f_256944_).register(METEOR, new Structure());
        for (Level side : List.of(level, clientLevel)) {
            PowerManager powers = PowerManager.getInstance(side);
            powers.register(new Power(new ResourceLocation("fsang_secondary", "symbiote_natural"),
                    List.of(new AbilityConfiguration("symbiote_suit_up_purchase", true), new AbilityConfiguration("symbiote_suit_up_switch_base", true)), SUIT_LAYERS));
            powers.register(new Power(new ResourceLocation("fsang", "space_power"), List.of(new AbilityConfiguration("space_flight", false))));
            powers.register(new Power(new ResourceLocation("fsang", "viltrumite"), List.of(new AbilityConfiguration("flight", false), new AbilityConfiguration("strength", false))));
            powers.register(new Power(new ResourceLocation("fsang", "spiderman"), List.of(new AbilityConfiguration("wall_crawling", false))));
        }
        CuriosApi.SLOT_TYPES.put("ring", 2);
        CuriosApi.SLOT_TYPES.put("necklace", 1);
        CuriosApi.SLOT_TYPES.put("back", 1);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, e -> LivingDeathHandler.INSTANCE.die(e.getEntity(), e.getSource()));
    }

    /** fsang's symbiote suit render layers (its pack's palladium/render_layers): the suit, its skin overlay and the symbiote hair (a GeckoLib model). */
    private static final List<ResourceLocation> SUIT_LAYERS = List.of(new ResourceLocation("fsang", "symbiote_suit"), new ResourceLocation("fsang", "symbiote_suit_overlay"), new ResourceLocation("fsang", "symbiote_hair"));

    /** The client's resources: fsang's render layers; then Palladium adds its layer to the player renderers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void renderLayers(EntityRenderersEvent.AddLayers event) {
        PackRenderLayerManager.register(SUIT_LAYERS.get(0), new PackRenderLayer((EntityModel) new PlayerModel<>(new EntityModelSet().m_171103_(ModelLayers.f_171162_), false),
                new ResourceLocation("fsang", "textures/models/skin/symbiote_venom2.png")));
        PackRenderLayerManager.register(SUIT_LAYERS.get(1), new SkinOverlayPackRenderLayer(new ResourceLocation("fsang", "textures/models/skin/symbiote2.png")));
        PackRenderLayerManager.register(SUIT_LAYERS.get(2), new GeckoRenderLayer(new ResourceLocation("fsang", "geo/symbiote_hair.geo.json"), new ResourceLocation("fsang", "textures/models/symbiote_hair.png")));
        PackRenderLayerManager.addLayers(event);
    }

    // ---- commands: plain stand-ins for the vanilla ones the game needs, Palladium's superpower and ability commands

    private interface Run { void run(CommandSourceStack source, String[] args) throws CommandSyntaxException; }

    static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        command(dispatcher, "summon", StandInContent::summon);
        command(dispatcher, "give", StandInContent::give);
        command(dispatcher, "setblock", StandInContent::setblock);
        command(dispatcher, "effect", StandInContent::effect);
        command(dispatcher, "damage", StandInContent::damage);
        command(dispatcher, "kill", StandInContent::kill);
        command(dispatcher, "place", StandInContent::place);
        command(dispatcher, "gamemode", StandInContent::gamemode);
        command(dispatcher, "tp", StandInContent::tp);
        command(dispatcher, "scoreboard", StandInContent::scoreboard);
        command(dispatcher, "tellraw", StandInContent::tellraw);
        command(dispatcher, "superpower", StandInContent::superpower);
        AbilityCommand.register(dispatcher);
    }

    private static void command(CommandDispatcher<CommandSourceStack> dispatcher, String name, Run run) {
        // Each command takes its arguments as one greedy string split on whitespace, always
        // returns 1 and offers no tab completion, unlike vanilla's typed arguments, whose result
        // counts the affected targets.
        dispatcher.register(Commands.m_82127_(name).requires(s -> s.m_6761_(2)).then(Commands.m_82129_("arguments", StringArgumentType.greedyString())
                .executes(c -> { run.run(c.getSource(), StringArgumentType.getString(c, "arguments").trim().split("\\s+")); return 1; })));
    }

    private static void tell(CommandSourceStack source, String text) { source.m_288197_(() -> Component.m_237113_(text), true); }

    private static ResourceLocation id(String text, boolean known, String what) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocation.m_135820_(text);
        if (id == null || !known) throw new CommandSyntaxException("Unknown " + what + ": " + text);
        return id;
    }

    /**
     * Unlike vanilla, local ^ coordinates are not read, because parseDouble throws on them. A
     * plain whole number is not moved to the block centre as vanilla does for x and z, so 10 gives
     * 10.0, not 10.5.
     */
    private static double coordinate(String text, double base) { return text.startsWith("~") ? base + (text.length() > 1 ? Double.parseDouble(text.substring(1)) : 0) : Double.parseDouble(text); }

    private static Vec3 position(CommandSourceStack source, String[] a, int from) {
        Vec3 p = source.getPosition();
        return a.length < from + 3 ? p : new Vec3(coordinate(a[from], p.f_82479_), coordinate(a[from + 1], p.f_82480_), coordinate(a[from + 2], p.f_82481_));
    }

    private static ServerLevel level(CommandSourceStack source) { return source.getServer().m_129783_(); }

    /** summon <entity id> [x y z [nbt]]: of the entity data, CustomName (a JSON text) and Tags are read, as the entity's load would. */
    private static void summon(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocation.m_135820_(a[0]);
        id(a[0], id != null && ForgeRegistries.ENTITY_TYPES.containsKey(id), "entity");
        Entity e = ForgeRegistries.ENTITY_TYPES.getValue(id).m_20615_(level(source));
        Vec3 p = position(source, a, 1);
        if (e == null) throw new CommandSyntaxException("Unable to summon entity");
        if (a.length > 4) {
            StringReader r = new StringReader(String.join(" ", Arrays.copyOfRange(a, 4, a.length)));
            if (!(snbt(r) instanceof CompoundTag nbt) || r.canRead()) throw new CommandSyntaxException("Expected entity data {...}");
            if (nbt.m_128441_("CustomName")) e.m_6593_(text(nbt.m_128461_("CustomName")));
            for (Tag t : nbt.m_128437_("Tags", Tag.TAG_STRING)) e.m_20049_(t.m_7916_());
        }
        // When no entity data is given, vanilla summon also finishes a mob's spawn: equipment,
        // variants and random facing. Here the entity faces yaw 0, pitch 0 and gets none of that.
        e.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, 0.0F, 0.0F);
        if (!level(source).m_7967_(e)) throw new CommandSyntaxException("Unable to summon entity");
        tell(source, "Summoned new " + e.m_5446_().getString() + " as #" + e.m_19879_());
    }

    /** A JSON text: a quoted string, or an object with "text". */
    private static Component text(String json) throws CommandSyntaxException {
        try {
            JsonElement text = JsonParser.parseString(json);
            // Vanilla reads a full text component. Here only the plain top-level text is kept:
            // styling, extra and translate parts are not read, and a form with no text to take
            // throws and becomes this error.
            return Component.m_237113_(text.isJsonObject() ? text.getAsJsonObject().get("text").getAsString() : text.getAsString());
        } catch (RuntimeException e) { throw new CommandSyntaxException("Invalid chat component: " + json); }
    }

    /** tellraw <player> <message>: the message, a JSON text, reaches the player as a system line. */
    private static void tellraw(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        new EntitySelector(a[0]).findSinglePlayer(source).m_213846_(text(String.join(" ", Arrays.copyOfRange(a, 1, a.length))));
    }

    /** SNBT as commands take it: {key:value,...}, [value,...], quoted or bare strings (numbers are kept as text: nothing here reads one). */
    private static Tag snbt(StringReader r) throws CommandSyntaxException {
        while (r.canRead() && r.peek() == ' ') r.skip();
        char open = r.canRead() ? r.peek() : ' ', close = open == '{' ? '}' : ']';
        if (open != '{' && open != '[') return StringTag.m_129297_(r.readString());
        CompoundTag compound = new CompoundTag();
        ListTag list = new ListTag();
        for (r.skip(); !r.canRead() || r.peek() != close; ) {
            if (open == '[') list.add(snbt(r));
            else {
                while (r.canRead() && r.peek() == ' ') r.skip();
                String key = r.readString();
                if (!r.canRead() || r.read() != ':') throw new CommandSyntaxException("Expected ':' after " + key);
                compound.m_128365_(key, snbt(r));
            }
            while (r.canRead() && r.peek() == ' ') r.skip();
            if (r.canRead() && r.peek() == ',') r.skip();
            else if (!r.canRead() || r.peek() != close) throw new CommandSyntaxException("Expected ',' or '" + close + "' at '" + r.getRemaining() + "'");
        }
        r.skip();
        return open == '{' ? compound : list;
    }

    /** give <player> <item id> [count] */
    private static void give(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        ServerPlayer player = new EntitySelector(a[0]).findSinglePlayer(source);
        ResourceLocation id = ResourceLocation.m_135820_(a.length > 1 ? a[1] : "");
        id(a.length > 1 ? a[1] : "", id != null && ForgeRegistries.ITEMS.containsKey(id), "item");
        int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        // The whole count goes into one stack. Vanilla splits a count above the item's maximum
        // stack size into several stacks and caps the total.
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(id), count);
        player.m_150109_().m_36054_(stack);
        if (!stack.m_41619_()) player.m_36176_(stack, false);
        tell(source, "Gave " + count + " [" + id + "] to " + player.m_36316_().getName());
    }

    /** effect give <player> <effect id> [seconds] [amplifier] */
    private static void effect(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        // Only the give form exists. Vanilla also has effect clear and accepts infinite as a
        // duration, which Integer.parseInt rejects here.
        if (a.length < 3 || !a[0].equals("give")) throw new CommandSyntaxException("effect give <player> <effect id> [seconds] [amplifier]");
        ServerPlayer player = new EntitySelector(a[1]).findSinglePlayer(source);
        ResourceLocation id = ResourceLocation.m_135820_(a[2]);
        id(a[2], id != null && ForgeRegistries.MOB_EFFECTS.containsKey(id), "effect");
        MobEffectInstance instance = new MobEffectInstance(ForgeRegistries.MOB_EFFECTS.getValue(id), (a.length > 3 ? Integer.parseInt(a[3]) : 30) * 20, a.length > 4 ? Integer.parseInt(a[4]) : 0);
        if (!player.m_7292_(instance)) throw new CommandSyntaxException("Unable to apply this effect (target is either immune to effects, or has something stronger)");
        tell(source, "Applied effect " + id + " to " + player.m_36316_().getName());
    }

    /** damage <player> <amount> [damage type id, e.g. minecraft:fall] */
    private static void damage(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        if (a.length < 2) throw new CommandSyntaxException("damage <player> <amount> [damage type]");
        // The target must resolve to a single player here. Vanilla damage accepts any entity and
        // an optional attacker or source position.
        ServerPlayer player = new EntitySelector(a[0]).findSinglePlayer(source);
        ResourceLocation type = ResourceLocation.m_135820_(a.length > 2 ? a[2] : "generic");
        // Any well-formed id passes because the damage type is never looked up. Vanilla refuses a
        // type that is missing from the damage_type registry.
        if (type == null) throw new CommandSyntaxException("Unknown damage type: " + a[2]);
        float amount = Float.parseFloat(a[1]);
        if (!player.m_6469_(new DamageSource(ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("damage_type")), type), null, null), amount))
            throw new CommandSyntaxException("Target is either invulnerable or not damageable");
        tell(source, "Applied " + amount + " damage to " + player.m_36316_().getName());
    }

    /** setblock <x y z> <block id> */
    private static void setblock(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        if (a.length < 4) throw new CommandSyntaxException("setblock <x y z> <block id>");
        BlockPos pos = BlockPos.m_274446_(position(source, a, 0));
        ResourceLocation id = ResourceLocation.m_135820_(a[3]);
        id(a[3], id != null && ForgeRegistries.BLOCKS.containsKey(id), "block");
        if (!level(source).m_7731_(pos, ForgeRegistries.BLOCKS.getValue(id).m_49966_(), 3)) throw new CommandSyntaxException("Could not set the block");
        tell(source, "Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_());
    }

    /** place structure <id> [x y z]: at the source's position or the one given; fsang's meteor has its mysterious block in the ground at its centre. */
    private static void place(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        if (a.length < 2 || !a[0].equals("structure")) throw new CommandSyntaxException("place structure <id> [x y z]");
        ServerLevel level = level(source);
        ResourceLocation id = ResourceLocation.m_135820_(a[1]);
        Holder<Structure> structure = id == null ? null : level.m_9598_().m_175515_(Registries.f_256944_).m_203636_(ResourceKey.m_135785_(Registries.f_256944_, id)).orElse(null);
        if (structure == null) throw new CommandSyntaxException("Unknown structure: " + a[1]);
        BlockPos pos = BlockPos.m_274446_(position(source, a, 2));
        // Nothing is generated: the structure is only recorded at this position, while vanilla
        // builds its pieces in the world. For the meteor, a single block is set one below.
        level.m_7726_().m_8481_().placedStructures.put(pos, structure);
        if (id.equals(METEOR)) level.m_7731_(pos.m_7495_(), symbioteBlock.get().m_49966_(), 3);
        tell(source, "Generated " + id + " at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_());
    }

    /** kill <player | @e[type=<entity id>]> */
    private static void kill(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        List<Entity> targets = new java.util.ArrayList<>();
        // Only a selector yielding one player, or exactly @e[type=id], is understood. Vanilla kill
        // also runs with no argument, killing the source, and takes any selector.
        if (!a[0].matches("@e\\[type=.+]")) targets.add(new EntitySelector(a[0]).findSinglePlayer(source));
        else for (Entity e : level(source).m_8583_()) if (e.m_6095_().toString().equals(ResourceLocation.m_135820_(a[0].substring(8, a[0].length() - 1)) + "")) targets.add(e);
        if (targets.isEmpty()) throw new CommandSyntaxException("No entity was found");
        targets.forEach(Entity::m_6074_);
        tell(source, targets.size() == 1 ? "Killed " + targets.get(0).m_5446_().getString() : "Killed " + targets.size() + " entities");
    }

    /** tp <player> <x y z> [yaw pitch] */
    private static void tp(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        if (a.length < 4) throw new CommandSyntaxException("tp <player> <x y z> [yaw pitch]");
        ServerPlayer player = new EntitySelector(a[0]).findSinglePlayer(source);
        // Relative ~ coordinates come from the teleported player's position, while vanilla
        // resolves them from the command's source. Rotations must be plain numbers, without
        // vanilla's ~.
        Vec3 p = position(player.m_20203_(), a, 1);
        float yaw = a.length > 5 ? Float.parseFloat(a[4]) : player.m_146908_(), pitch = a.length > 5 ? Float.parseFloat(a[5]) : player.m_146909_();
        player.m_8999_(player.m_284548_(), p.f_82479_, p.f_82480_, p.f_82481_, yaw, pitch);
        tell(source, String.format(java.util.Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f", player.m_36316_().getName(), p.f_82479_, p.f_82480_, p.f_82481_));
    }

    /** gamemode <survival|creative|adventure|spectator> [player] */
    private static void gamemode(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        // Mode names match in any case here, while vanilla accepts only the lowercase names.
        GameType mode = Arrays.stream(GameType.values()).filter(t -> t.name().equalsIgnoreCase(a[0])).findFirst().orElseThrow(() -> new CommandSyntaxException("Unknown game mode: " + a[0]));
        ServerPlayer player = a.length > 1 ? new EntitySelector(a[1]).findSinglePlayer(source) : source.m_81375_();
        player.m_143403_(mode);
        tell(source, "Set " + player.m_36316_().getName() + "'s game mode to " + mode.name().charAt(0) + mode.name().substring(1).toLowerCase(java.util.Locale.ROOT) + " Mode");
    }

    /** scoreboard objectives add <name> <criteria>, or scoreboard players set|add|get <player> <objective> [n]: on the level's scoreboard */
    private static void scoreboard(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        Scoreboard board = level(source).m_6188_();
        if (a.length >= 3 && a[0].equals("objectives") && a[1].equals("add")) {
            if (board.m_83477_(a[2]) != null) throw new CommandSyntaxException("An objective already exists by that name");
            // The criteria word is neither checked nor kept, and it may be left out. Vanilla
            // requires a known criterion such as dummy.
            board.addObjective(a[2]);
            tell(source, "Created new objective [" + a[2] + "]");
            return;
        }
        if (a.length < 4 || !a[0].equals("players") || !List.of("set", "add", "get").contains(a[1]) || !a[1].equals("get") && a.length < 5)
            throw new CommandSyntaxException("scoreboard objectives add <name> <criteria> | scoreboard players set|add|get <player> <objective> [n]");
        String holder = new EntitySelector(a[2]).findSinglePlayer(source).m_6302_();
        Objective objective = board.m_83477_(a[3]);
        if (objective == null) throw new CommandSyntaxException("Unknown scoreboard objective '" + a[3] + "'");
        Score score = board.m_83471_(holder, objective);
        if (a[1].equals("get")) { tell(source, holder + " has " + score.m_83400_() + " [" + a[3] + "]"); return; }
        score.m_83402_((a[1].equals("add") ? score.m_83400_() : 0) + Integer.parseInt(a[4]));
        tell(source, (a[1].equals("add") ? "Added " + a[4] + " to [" + a[3] + "] for " + holder + " (now " + score.m_83400_() + ")" : "Set [" + a[3] + "] for " + holder + " to " + a[4]));
    }

    /** superpower add|remove [player] <power id>, or superpower <player> <power id> (adds) */
    private static void superpower(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        boolean remove = a[0].equals("remove");
        String[] r = remove || a[0].equals("add") ? Arrays.copyOfRange(a, 1, a.length) : a;
        if (r.length == 0) throw new CommandSyntaxException("superpower add|remove [player] <power id>");
        ServerPlayer player = r.length > 1 ? new EntitySelector(r[0]).findSinglePlayer(source) : source.m_81375_();
        ResourceLocation id = ResourceLocation.m_135820_(r[r.length - 1]);
        if (id == null || !(remove ? SuperpowerUtil.removeSuperpower(player, id) : SuperpowerUtil.addSuperpower(player, id)))
            throw new CommandSyntaxException(player.m_36316_().getName() + (remove ? " does not have the superpower " : " cannot get the superpower ") + r[r.length - 1]);
        tell(source, (remove ? "Removed the superpower " : "Gave the superpower ") + id + (remove ? " from " : " to ") + player.m_36316_().getName());
    }
}
