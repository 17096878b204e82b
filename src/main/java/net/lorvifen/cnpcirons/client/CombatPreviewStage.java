/*
 * Renders a combat preview scene into a GUI rectangle: an optional checkerboard floor, an optional
 * reference grid, each actor entity, and then hitbox wireframes placed at a geometry origin.
 * render passes a callback to MobCombatSceneEntityRenderer.renderScene, which supplies the pose
 * stack and PreviewGeometry buffer. The callback draws in a fixed order and flushes actor geometry
 * through the buffer's endBatch before the wireframes are drawn. The result is true only when the
 * scene renderer succeeded and every actor rendered.
 */
package net.lorvifen.cnpcirons.client;

import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.cnpcirons.MobCombatFrameEvaluator;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public final class CombatPreviewStage {
    /**
     * Read by reflection during class initialization, so if the field cannot be read, loading this
     * class fails with IllegalStateException.
     */
    private static final int NO_OVERLAY=noOverlay();
    private static Method blockBufferMethod;
    private static final class FloorResources{
        private static final Identifier ATLAS=Identifier.fromNamespaceAndPath("minecraft","textures/atlas/blocks.png");
    }
    private CombatPreviewStage(){}
    /**
     * Returns the first candidate field name that can be read as a static int, and throws when
     * none can be read.
     */
    private static int noOverlay(){
        for(String name:List.of("NO_OVERLAY","NO_OVERLAY"))
            try{return ReflectionAccess.getField(OverlayTexture.class,name).getInt(null);}catch(ReflectiveOperationException ignored){}
        throw new IllegalStateException("Vanilla no-overlay value unavailable");
    }

    private static PreviewGeometry blockBuffer(PreviewGeometry buffer){
        return buffer;
    }

    /**
     * A NaN animationTick means none was given, so the entity is drawn at the view's tick fraction
     * instead of at a fixed animation frame.
     */
    public record Actor(Entity entity,double x,double y,double z,float yaw,boolean hit,
                        double animationTick,float attackProgress){
        public Actor(Entity entity,double x,double y,double z,float yaw,boolean hit){
            this(entity,x,y,z,yaw,hit,Double.NaN,Float.NaN);
        }
        /**
         * Places a living actor on the floor plane at y 0.
         */
        public Actor(LivingEntity entity,double x,double z,float yaw,boolean hit){this(entity,x,0D,z,yaw,hit);}
    }
    /**
     * Holds the screen rectangle, camera yaw, pitch, zoom and pan, the floor and grid toggles, and
     * the scene tick; a non-finite tick gives a partial tick of 0.
     */
    public record View(int x,int y,int width,int height,float yaw,float pitch,double zoom,double panX,double panY,boolean floor,boolean grid,double tick){}
    public static boolean render(GuiGraphicsExtractor g,View view,List<Actor>actors,MobCombatFrameEvaluator.PreviewHitbox preview,List<MobCombatFrameEvaluator.HitboxFrame>due,Vec3 geometryOrigin,double actorWidth,double actorHeight,boolean bounds,boolean active){
        // Returns false without drawing when there is no graphics context or the rectangle is
        // empty. The one-element array lets the lambda clear the success flag.
        if(g==null||view.width()<=0||view.height()<=0)return false;g.nextStratum();boolean[]rendered={true};
        boolean ok=MobCombatSceneEntityRenderer.renderScene(g,view.x(),view.y(),view.width(),view.height(),view.yaw(),view.pitch(),view.zoom(),view.panX(),view.panY(),(pose,buffer)->{
            if(view.floor()){
                PreviewGeometry floorBuffer=blockBuffer(buffer);
                // Lays out a 7 by 7 grid of tiles. Each block is shifted by -0.35 in y and scaled
                // to 0.35 of its height, so it spans -0.35 to 0 and its top sits at y 0.
                for(int x=-3;x<=3;x++)for(int z=-3;z<=3;z++){
                    pose.pushPose();
                    try{
                        pose.translate(x-0.5D,-0.35D,z-0.5D);pose.scale(1F,0.35F,1F);
                        // The parity test only checks for zero, so negative sums work too: x=-3,
                        // z=-1 gives -4%2 = 0, which is light gray, and x=-3, z=0 gives -1, which
                        // is gray.
                        Identifier id=Identifier.withDefaultNamespace(((x+z)%2==0)?"light_gray_concrete":"gray_concrete");
                        Block block=BuiltInRegistries.BLOCK.getValue(id);
                        BlockModelRenderState blockState=new BlockModelRenderState();
                        new BlockModelResolver(Minecraft.getInstance().getModelManager()).update(blockState,block.defaultBlockState(),BlockDisplayContext.create());
                        // Draws the tile at full block and sky light with no overlay.
                        floorBuffer.add(pose,(nativePose,nodes,camera)->blockState.submit(nativePose,nodes,0xF000F0,NO_OVERLAY,0));
                    }finally{pose.popPose();}
                }
            }
            if(view.grid())
                MobHitboxWireframeRenderer.renderScene(pose,buffer,actorWidth,actorHeight,null,null,List.of(),true,false,false,180D);
            for(Actor actor:actors){
                // A missing entity marks the whole render as failed, but the remaining actors are
                // still drawn.
                if(actor.entity()==null){rendered[0]=false;continue;}
                if(actor.entity()instanceof LivingEntity living){
                    // Writes hurtTime directly on the entity, so the value stays after the
                    // preview: 6 while hit and 0 otherwise.
                    living.hurtTime=actor.hit()?6:0;
                    // A finite animation tick takes the animation-tick path and skips the normal
                    // render below.
                    if(Double.isFinite(actor.animationTick())){
                        rendered[0]&=MobCombatSceneEntityRenderer.renderEntityAtAnimationTick(pose,buffer,living,actor.x(),actor.y(),actor.z(),actor.yaw(),1D,actor.animationTick(),actor.attackProgress());
                        continue;
                    }
                }
                // The partial tick is the fraction of the view tick, so 12.75 gives 0.75.
                rendered[0]&=MobCombatSceneEntityRenderer.renderEntity(pose,buffer,actor.entity(),actor.x(),actor.y(),actor.z(),actor.yaw(),1D,Double.isFinite(view.tick())?(float)(view.tick()%1D):0F);
            }
            // Actor geometry must be flushed before the wireframes are added; if endBatch cannot
            // be called, the render is aborted.
            try{ReflectionAccess.getMethod(buffer.getClass(),"endBatch").invoke(buffer);}
            catch(ReflectiveOperationException error){throw new IllegalStateException("Cannot finish preview actors",error);}
            // The wireframes are drawn relative to geometryOrigin, and the pose is restored even
            // if drawing throws.
            pose.pushPose();
            try{
                pose.translate(geometryOrigin.x(),geometryOrigin.y(),geometryOrigin.z());
                MobHitboxWireframeRenderer.renderScene(pose,buffer,actorWidth,actorHeight,null,preview,due,false,bounds,active,180D);
            }finally{pose.popPose();}
        });return ok&&rendered[0];
    }
}
