// Stand-in for Minecraft 1.20.1 net.minecraft.client.model.PlayerModel: the humanoid model plus sleeves.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

/**
 * Adds only the two sleeves, and slim narrows just them, where Minecraft's slim mesh also makes
 * the arms 3 wide at y 2.5 and adds jacket, pants, cloak and ear.
 */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_, f_103375_;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        f_103374_ = root.m_171324_("left_sleeve");
        f_103375_ = root.m_171324_("right_sleeve");
    }

    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh(grow);
        float width = slim ? 3 : 4;
        CubeDeformation sleeve = new CubeDeformation(grow.grow() + 0.25F);
        mesh.m_171576_().m_171599_("left_sleeve", CubeListBuilder.m_171558_().m_171514_(48, 48).m_171488_(-1, -2, -2, width, 12, 4, sleeve), PartPose.offset(5, 2, 0));
        mesh.m_171576_().m_171599_("right_sleeve", CubeListBuilder.m_171558_().m_171514_(40, 32).m_171488_(1 - width, -2, -2, width, 12, 4, sleeve), PartPose.offset(-5, 2, 0));
        return mesh;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
    }

    @Override
    protected Iterable<ModelPart> parts() {
        List<ModelPart> parts = new ArrayList<>();
        super.parts().forEach(parts::add);
        parts.add(f_103374_); parts.add(f_103375_);
        return parts;
    }
}
