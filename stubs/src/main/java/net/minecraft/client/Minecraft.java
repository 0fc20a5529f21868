// Stand-in for Minecraft 1.20.1 net.minecraft.client.Minecraft: the one client, with its player, level, options, input handlers and renderers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Holds the client's objects and runs a reduced tick that only picks the aimed-at target and reads
 * hotbar, drop, attack and use keys, where Minecraft's tick also updates the screen, level,
 * entities and sounds; getInstance here builds a client when none exists.
 */
public class Minecraft {
    private static Minecraft instance;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public MultiPlayerGameMode f_91072_;
    public Screen f_91080_;
    public HitResult f_91077_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final MouseHandler f_91067_ = new MouseHandler(this);
    public final KeyboardHandler f_91068_ = new KeyboardHandler(this);
    private final Window window = new Window(1L, 854, 480, 2);
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(new EntityModelSet());
    public final LevelRenderer levelRenderer = new LevelRenderer(this, entityRenderDispatcher, renderBuffers);
    public final GameRenderer f_91063_;
    private final ResourceManager resourceManager;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private boolean windowActive = true;

    public Minecraft(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        instance = this;
        f_91063_ = new GameRenderer(this, entityRenderDispatcher, itemRenderer, renderBuffers);
    }

    /** The one client; made with class-path assets on first use if the game has not made it yet. */
    public static synchronized Minecraft m_91087_() { return instance != null ? instance : new Minecraft(ResourceManager.CLASSPATH); }

    /** Joins a level: the connection, the level, the local player and its game mode. */
    public void join(ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.f_91073_ = level;
        this.f_91074_ = player;
        this.f_91072_ = new MultiPlayerGameMode(this, connection);
        this.cameraEntity = player;
    }

    public ClientPacketListener m_91403_() { return connection; }
    public Window m_91268_() { return window; }
    public TextureManager m_91097_() { return textureManager; }
    public ResourceManager m_91098_() { return resourceManager; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public SoundManager m_91106_() { return soundManager; }
    public boolean m_91302_() { return windowActive; }
    public void setWindowActive(boolean active) { windowActive = active; }

    public Entity m_91288_() { return cameraEntity; }
    public void m_91118_(Entity entity) { cameraEntity = entity; }

    /**
     * Only stores the screen and moves the mouse grab; Minecraft's also calls removed on the old
     * screen and init on the new one.
     */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) { f_91067_.m_91602_(); KeyMapping.m_90847_(); } else f_91067_.m_91601_();
    }

    /** One client tick: look at what is aimed at, then act on the clicked key mappings. */
    public void m_91398_() {
        f_91063_.m_109087_(1.0F);
        if (f_91080_ == null && f_91074_ != null && f_91072_ != null) m_91279_();
    }

    /**
     * Minecraft's also reads inventory, chat, perspective, swap-offhand and pick keys, and repeats
     * use every 4 ticks while it is held.
     */
    private void m_91279_() {
        for (int i = 0; i < 9; i++) if (f_91066_.f_92056_[i].m_90859_()) f_91074_.m_150109_().f_35977_ = i;
        while (f_91066_.f_92094_.m_90859_()) if (!f_91074_.m_5833_()) { // drop one of the held stack: the server takes it out and throws it
            connection.m_104955_(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.DROP_ITEM, net.minecraft.core.BlockPos.f_121853_, net.minecraft.core.Direction.DOWN));
            f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        }
        while (f_91066_.f_92096_.m_90859_()) m_91277_();
        while (f_91066_.f_92095_.m_90859_()) m_91276_();
        if (f_91066_.f_92096_.m_90857_() && f_91077_ instanceof BlockHitResult block && f_91077_.m_6662_() == HitResult.Type.BLOCK)
            f_91072_.m_105283_(block.m_82425_(), block.m_82434_());
    }

    /** A left click on what is aimed at (public: the stand-in game's console clicks call it). */
    public void m_91277_() {
        if (f_91077_ instanceof EntityHitResult hit) f_91072_.m_105223_(f_91074_, hit.m_82443_());
        else if (f_91077_ instanceof BlockHitResult block && f_91077_.m_6662_() == HitResult.Type.BLOCK) f_91072_.m_105269_(block.m_82425_(), block.m_82434_());
        f_91074_.m_6674_(InteractionHand.MAIN_HAND);
    }

    /** A right click on what is aimed at: entity, then block, then the held item, for each hand in turn. */
    public void m_91276_() {
        for (InteractionHand hand : InteractionHand.values()) {
            // A consuming result returns without swinging the hand or setting the use delay that
            // Minecraft's applies.
            if (f_91077_ instanceof EntityHitResult hit && f_91072_.m_105226_(f_91074_, hit.m_82443_(), hand).m_19077_()) return;
            if (f_91077_ instanceof BlockHitResult block && f_91077_.m_6662_() == HitResult.Type.BLOCK
                    && f_91072_.m_233732_(f_91074_, hand, block).m_19077_()) return;
            if (f_91072_.m_233721_(f_91074_, hand).m_19077_()) return;
        }
    }
}
