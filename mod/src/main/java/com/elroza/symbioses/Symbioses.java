/*
 * Registers a set of named symbiote variants, each with its own creature entity type and capture
 * container item, plus a head entity, a harmful effect, a chocolate food item and a plain visual
 * item. All of these are queued in deferred registers that the constructor attaches to the mod
 * event bus. A definitions map is filled once during class initialisation. It drives the colour
 * lookups, the attribute setup for every variant, the command suggestions and the four server
 * commands. The commands hand their bonding work to BondingManager, and eating the chocolate bar
 * also reports to it.
 */
package com.elroza.symbioses;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod("symbioses")
public final class Symbioses {
    public static final String MOD_ID = "symbioses";
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, MOD_ID);
    public static final RegistryObject<MobEffect> SYMBIOTE_UNSTABLE = EFFECTS.register("symbiote_unstable", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x000000) {});
    /**
     * The head is its own MISC entity with a fixed id string, and ModEvents gives it attributes
     * alongside the variants.
     */
    public static final RegistryObject<EntityType<SymbioteHeadEntity>> SYMBIOTE_HEAD = ENTITIES.register("symbiote_head",
        () -> EntityType.Builder.<SymbioteHeadEntity>m_20704_(SymbioteHeadEntity::new, MobCategory.MISC)
            .m_20699_(0.6F, 0.6F).m_20702_(10).m_20717_(1).m_20712_("symbioses:symbiote_head"));
    /**
     * Keyed by the lowercase display name with spaces kept, e.g. "host rider". LinkedHashMap keeps
     * command suggestions and attribute registration in definition order.
     */
    public static final Map<String, SymbioteDefinition> DEFINITIONS = new LinkedHashMap<>();
    /**
     * Keyed by the slug instead, e.g. "host_rider", so this map and DEFINITIONS use different keys
     * for the same variant.
     */
    public static final Map<String, RegistryObject<Item>> CONTAINERS = new LinkedHashMap<>();
    public static final RegistryObject<Item> CHOCOLATE_BAR = ITEMS.register("chocolate_bar", () -> new ChocolateBarItem());
    public static final RegistryObject<Item> PARACHUTE_VISUAL = ITEMS.register("symbiote_parachute_visual", () -> new Item(new Item.Properties()));

    static {
        // Runs during class initialisation after the registers and both maps above are assigned,
        // so each define call can queue registrations and fill the maps. Moving the block above
        // those fields would make define see null. Names must stay distinct once lowercased,
        // because a repeat would overwrite an existing map entry.
        define("Venom", 0x2A2933, ChatFormatting.DARK_GRAY);
        define("Carnage", 0xC61337, ChatFormatting.RED);
        define("Riot", 0x666666, ChatFormatting.GRAY);
        define("Agony", 0x684C80, ChatFormatting.DARK_PURPLE);
        define("Lasher", 0x338C34, ChatFormatting.GREEN);
        define("Phage", 0xCB7705, ChatFormatting.YELLOW);
        define("Toxin", 0xC61337, ChatFormatting.DARK_RED);
        define("Scorn", 0xCF50E6, ChatFormatting.LIGHT_PURPLE);
        define("Scream", 0xE6A800, ChatFormatting.GOLD);
        define("Sleeper", 0x2B2B40, ChatFormatting.GREEN);
        define("Host Rider", 0x262626, ChatFormatting.GOLD);
        define("Fang", 0x2A2933, ChatFormatting.GREEN);
        define("Misery", 0x800C0C, ChatFormatting.RED);
        define("Hybrid", 0x800D0D, ChatFormatting.DARK_RED);
        define("Grendel", 0x262626, ChatFormatting.DARK_GRAY);
        define("Curse", 0x1D56B3, ChatFormatting.BLUE);
        define("Death Angel", 0x4C2266, ChatFormatting.DARK_PURPLE);
        define("Strain", 0x500A8C, ChatFormatting.DARK_PURPLE);
        define("Thorn", 0x039903, ChatFormatting.GREEN);
        define("Reaper", 0x313331, ChatFormatting.DARK_GRAY);
        define("Blackout", 0x616161, ChatFormatting.GRAY);
        define("Authority", 0x1F1F1F, ChatFormatting.DARK_RED);
        define("Bloom", 0xCC154F, ChatFormatting.RED);
        define("Inumis", 0xC163EB, ChatFormatting.LIGHT_PURPLE);
        define("Montechiari", 0x232333, ChatFormatting.DARK_GRAY);
        define("Sprain", 0x008700, ChatFormatting.DARK_GREEN);
        define("Tempest", 0x8F2020, ChatFormatting.DARK_RED);
        define("Aquamarine", 0x6BD9B4, ChatFormatting.AQUA);
        define("Xenocive", 0x8F2525, ChatFormatting.RED);
        define("Fallout", 0x50612E, ChatFormatting.DARK_GREEN);
    }

    /**
     * Class initialisation, including the static block, finishes before this constructor runs, so
     * every variant's entity and container is already queued when the registers are attached to
     * the mod bus.
     */
    public Symbioses() {
        SymbiosesRules.init();
        ENTITIES.register(FMLJavaModLoadingContext.get().getModEventBus());
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
        EFFECTS.register(FMLJavaModLoadingContext.get().getModEventBus());
        BondingManager.registerNetwork();
    }

    private static void define(String name, int color, ChatFormatting formatting) {
        // Example: "Host Rider" becomes "host_rider", which gives the entity id
        // host_rider_symbiote and the item host_rider_container. Only spaces are replaced, so any
        // other character in a name passes straight into the ids.
        String slug = name.toLowerCase(Locale.ROOT).replace(' ', '_');
        // The supplier is lazy, so the entity type is only built when Forge fills the registry,
        // not here.
        RegistryObject<EntityType<SymbioteEntity>> type = ENTITIES.register(slug + "_symbiote",
            () -> EntityType.Builder.<SymbioteEntity>m_20704_(SymbioteEntity::new, MobCategory.CREATURE)
                .m_20699_(0.4F, 0.3F).m_20702_(64).m_20717_(1).m_20712_("symbioses:" + slug + "_symbiote"));
        // The definition stores the RegistryObject rather than the type because the type does not
        // exist yet at this point.
        DEFINITIONS.put(name.toLowerCase(Locale.ROOT), new SymbioteDefinition(name, color, formatting, type));
        // Each container keeps the display name, not the slug, for the name it shows.
        CONTAINERS.put(slug, ITEMS.register(slug + "_container", () -> new CapturedContainerItem(name)));
    }

    /**
     * Scans all definitions in order and compares resolved entity types by identity. Any type that
     * is not a variant, including SYMBIOTE_HEAD, yields 0xFFFFFF. Because it resolves every
     * RegistryObject, it needs the entity registry to be filled first.
     */
    public static int colorOf(EntityType<?> type) {
        return DEFINITIONS.values().stream().filter(d -> d.type().get() == type).findFirst().map(SymbioteDefinition::color).orElse(0xFFFFFF);
    }

    public static int colorOfSlug(String slug) {
        // Reverses the slug form so it matches the DEFINITIONS key, e.g. "host_rider" becomes
        // "host rider". A null slug ends in the fallback colour.
        String normalized = slug == null ? "" : slug.replace('_', ' ').toLowerCase(Locale.ROOT);
        SymbioteDefinition definition = DEFINITIONS.get(normalized);
        // Unknown slugs fall back to 0x2A2933, the same value Venom is defined with.
        return definition == null ? 0x2A2933 : definition.color();
    }

    /**
     * One entry per defined variant: its display name, its colour, the chat formatting used by the
     * transform message and the lazily registered entity type.
     */
    public record SymbioteDefinition(String name, int color, ChatFormatting formatting, RegistryObject<EntityType<SymbioteEntity>> type) {}

    /**
     * The shown name is built from the stored variant name, e.g. "Host Rider Symbiote Container",
     * rather than taken from a translation key.
     */
    private static final class CapturedContainerItem extends Item {
        private final String symbioteName;
        CapturedContainerItem(String symbioteName) {
            super(new Item.Properties().m_41487_(1));
            this.symbioteName = symbioteName;
        }
        @Override
        public Component m_7626_(ItemStack stack) {
            return Component.m_237113_(symbioteName + " Symbiote Container");
        }
    }

    private static final class ChocolateBarItem extends Item {
        ChocolateBarItem() {
            super(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(0.3F).m_38765_().m_38767_()));
        }
        @Override
        public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity consumer) {
            // The normal eating result is computed first. BondingManager is then told only when
            // level.f_46443_ is false, and the stack from super is returned as is.
            ItemStack result = super.m_5922_(stack, level, consumer);
            if (!level.f_46443_) {
                BondingManager.consumeChocolate(consumer);
            }
            return result;
        }
    }

    @Mod.EventBusSubscriber(modid = MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeEvents {
        @SubscribeEvent
        public static void commands(RegisterCommandsEvent event) {
            // Registered with no requirement, so any source may run it, and morph limits some
            // senders to themselves. The greedy string lets multi-word names such as "Host Rider"
            // be typed, and the lookup ignores case.
            event.getDispatcher().register(Commands.m_82127_("Symbioses")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("type", StringArgumentType.greedyString())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(DEFINITIONS.values().stream().map(SymbioteDefinition::name), b))
                        .executes(c -> morph(EntityArgument.m_91474_(c, "player"), StringArgumentType.getString(c, "type"), c.getSource())))));
            // The bare form acts on the executing player and returns 1 only when unbond reports
            // true. The player form defers to unbondTarget. Both levels carry the same m_6761_(2)
            // requirement.
            event.getDispatcher().register(Commands.m_82127_("SymbiosesUnbond")
                .requires(source -> source.m_6761_(2))
                .executes(c -> BondingManager.unbond(c.getSource().m_81375_(), true) ? 1 : 0)
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .requires(source -> source.m_6761_(2))
                    .executes(c -> BondingManager.unbondTarget(EntityArgument.m_91474_(c, "player"), c.getSource()))));
            // Takes only a player argument; there is no bare form for the executing player.
            event.getDispatcher().register(Commands.m_82127_("SymbiosesBodyReturn")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(c -> BondingManager.returnOriginalBody(EntityArgument.m_91474_(c, "player"), c.getSource()))));
            // Same argument shape as the Symbioses command, but gated by m_6761_(2).
            event.getDispatcher().register(Commands.m_82127_("symbiotemeteor")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("type", StringArgumentType.greedyString())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(DEFINITIONS.values().stream().map(SymbioteDefinition::name), b))
                        .executes(c -> meteor(EntityArgument.m_91474_(c, "player"),
                            StringArgumentType.getString(c, "type"), c.getSource())))));
        }

        private static int meteor(ServerPlayer player, String requested, CommandSourceStack source) {
            // The type is validated before any block search, so an unknown name fails without
            // searching.
            SymbioteDefinition definition = DEFINITIONS.get(requested.toLowerCase(Locale.ROOT));
            if (definition == null) {
                source.m_81352_(Component.m_237113_("Unknown Symbiote type: " + requested));
                return 0;
            }
            BlockPos block = BondingManager.findNearestMysteriousBlock(player);
            // A null block ends the command before anything about the player changes.
            if (block == null) {
                source.m_81352_(Component.m_237113_("No symbiote meteor Mysterious Block was found within 7000 blocks of " + player.m_36316_().getName()));
                return 0;
            }
            // Unbonding runs before the morph. If morph then returns 0, the unbond has already
            // happened and trapInMeteor is skipped.
            BondingManager.unbond(player, false);
            if (morph(player, definition.name(), source) == 0) return 0;
            BondingManager.trapInMeteor(player, block);
            // Feedback uses the definition's display name, so typed input such as "host rider" is
            // reported as "Host Rider".
            source.m_288197_(() -> Component.m_237113_(player.m_36316_().getName() + " was sealed in the nearest symbiote meteor as " + definition.name()), true);
            return 1;
        }

        /**
         * Shared by both transform paths. It returns 1 on success, or sends an error and returns
         * 0.
         */
        private static int morph(ServerPlayer player, String requested, CommandSourceStack source) {
            // Sources that fail m_6761_(2) may only target themselves, decided by comparing UUIDs.
            // A source with no player makes m_81375_ throw, which is reported as a separate error.
            if (!source.m_6761_(2)) {
                try {
                    ServerPlayer sender = source.m_81375_();
                    if (!sender.m_20148_().equals(player.m_20148_())) {
                        source.m_81352_(Component.m_237113_("You may only transform yourself unless you are an operator"));
                        return 0;
                    }
                } catch (CommandSyntaxException e) {
                    source.m_81352_(Component.m_237113_("Only a player or server operator can use this command"));
                    return 0;
                }
            }
            SymbioteDefinition definition = DEFINITIONS.get(requested.toLowerCase(Locale.ROOT));
            if (definition == null) {
                source.m_81352_(Component.m_237113_("Unknown Symbiote type: " + requested));
                return 0;
            }
            // The registry key of the variant's entity type identifies the form. A missing key or
            // a false result from applyNativeSymbioteForm aborts before any powers are removed.
            ResourceLocation morphId = ForgeRegistries.ENTITY_TYPES.getKey(definition.type().get());
            if (morphId == null || !BondingManager.applyNativeSymbioteForm(player, morphId)) {
                source.m_81352_(Component.m_237113_("Could not create the native Symbiote body"));
                return 0;
            }
            // Reached only after the native form was applied.
            BondingManager.removeFreeSymbiotePowers(player);
            // The confirmation is coloured with the variant's own ChatFormatting.
            player.m_213846_(Component.m_237113_("You transformed into " + definition.name() + " Symbiote").m_130940_(definition.formatting()));
            return 1;
        }
    }

    @Mod.EventBusSubscriber(modid = MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        @SubscribeEvent
        public static void attributes(EntityAttributeCreationEvent event) {
            // Every variant and the head get the attribute set built from Silverfish's supplier.
            // An entity type added elsewhere needs an entry here too, since this is where
            // attributes are supplied.
            DEFINITIONS.values().forEach(d -> event.put(d.type().get(), Silverfish.m_33551_().m_22265_()));
            event.put(SYMBIOTE_HEAD.get(), Silverfish.m_33551_().m_22265_());
        }

        @SubscribeEvent
        public static void creativeTab(BuildCreativeModeTabContentsEvent event) {
            // Only the tab whose key is CreativeModeTabs.f_256839_ receives the chocolate bar. The
            // containers and the visual item are added to no tab here.
            if (event.getTabKey() == CreativeModeTabs.f_256839_) {
                event.m_246326_(CHOCOLATE_BAR.get());
            }
        }
    }
}
