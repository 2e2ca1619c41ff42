package net.selvotec.mod.utils.render

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext
import net.minecraft.network.chat.Component
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.selvotec.mod.utils.math.SboVec

/** World-space drawing, handed to the level render's collector. */
object RenderUtils3D {
    fun drawLabel(context: LevelRenderContext, pos: Vec3, text: Component) =
        context.submitNodeCollector().submitText(text, pos)

    fun drawBlock(context: LevelRenderContext, block: SboVec, argb: Int) =
        context.submitNodeCollector().submitBox(AABB(block.x, block.y, block.z, block.x + 1, block.y + 1, block.z + 1), argb)

    /** A flat face by its corners, such as the open part of a block's side. */
    fun drawFace(context: LevelRenderContext, corners: List<Vec3>, argb: Int) =
        context.submitNodeCollector().submitPolygon(corners, argb)

    fun drawLine(context: LevelRenderContext, from: Vec3, to: Vec3, argb: Int) =
        context.submitNodeCollector().submitLine(from, to, argb)
}
