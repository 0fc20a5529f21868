/*
 * Adjusts global render state around three terrain RenderTypes. While entity detection is active,
 * after m_110185_ it enables blending, sets the shader alpha to 0.30 and turns off depth writes.
 * Before m_110188_ it turns depth writes back on, restores full color and disables blending.
 */
package com.elroza.symbioses.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderStateShard.class)
public abstract class EntityDetectionRenderTypeMixin {
    /**
     * Compares by identity against the three RenderType instances from m_110451_, m_110457_ and
     * m_110463_; any other shard is left untouched.
     */
    private boolean symbioses$isDetectionTerrainLayer() {
        Object self = this;
        return self == RenderType.m_110451_() || self == RenderType.m_110457_() || self == RenderType.m_110463_();
    }

    @Inject(method = "m_110185_", at = @At("TAIL"), remap = false, require = 1)
    private void symbioses$makeTerrainTransparent(CallbackInfo ci) {
        if (SymbiosesClient.isEntityDetectionRenderingActive() && symbioses$isDetectionTerrainLayer()) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.30F);
            RenderSystem.depthMask(false);
        }
    }

    @Inject(method = "m_110188_", at = @At("HEAD"), remap = false, require = 1)
    private void symbioses$restoreTerrainRendering(CallbackInfo ci) {
        // The restore step does not check isEntityDetectionRenderingActive, so it still runs if
        // detection was switched off between setup and clear.
        if (symbioses$isDetectionTerrainLayer()) {
            RenderSystem.depthMask(true);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
        }
    }
}
