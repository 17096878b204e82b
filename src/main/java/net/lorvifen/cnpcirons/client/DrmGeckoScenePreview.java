/*
 * Draws GeckoLib-based NPC models for previews through the DRM scene API, which is detected by
 * reflection. time and previewTexture store per-entity preview ticks and texture overrides, render
 * reads them and queues a deferred draw into PreviewGeometry, and release discards them. A
 * LinkageError at any call turns the scene API off for the rest of the session. Failures are
 * logged only when their text changes.
 */
package net.lorvifen.cnpcirons.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.client.DrmTextureAssetCache;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.GeckoLibCompat;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.NpcBundledModelTextures;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.NpcModelClientCache;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.NpcModelClientState;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelRenderReadiness;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.lorvifen.cnpcirons.platform.BattleworkNpcAccess;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public final class DrmGeckoScenePreview {
    /**
     * Holds the last logged failure, so a failure that repeats every frame is logged only once.
     */
    private static String lastFailure="";
    /**
     * Computed once when the class loads, and set to false on the first LinkageError from a
     * GeckoLibCompat call.
     */
    private static boolean sceneApi=DrmAccess.available()&&hasSceneApi(
        DrmAccess.type("net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat"));
    /**
     * Weak keys mean these entries do not keep preview entities alive.
     */
    private static final Map<LivingEntity,String> previewTextures=new WeakHashMap<>();
    private static final Map<LivingEntity,Double>previewTicks=new WeakHashMap<>();
    private DrmGeckoScenePreview(){}
    /**
     * Reports true only when all three scene methods exist with these exact parameter and return
     * types; any lookup or linkage error reports false.
     */
    static boolean hasSceneApi(Class<?>api){
        if(api==null)return false;
        try{
            return ReflectionAccess.getMethod(
                api,"scenePreviewTime",LivingEntity.class,String.class,String.class,
                double.class).getReturnType()==void.class
                &&ReflectionAccess.getMethod(
                    api,"renderScenePreview",LivingEntity.class,
                    DrmAccess.type("net.lorvifen.gameeditor.npcmodel.NpcModelSettings"),
                    Identifier.class,float.class,PoseStack.class,SubmitNodeCollector.class,
                    CameraRenderState.class,int.class).getReturnType()==boolean.class
                    &&ReflectionAccess.getMethod(
                        api,"releaseScenePreview",LivingEntity.class
                    ).getReturnType()==void.class;
        }catch(ReflectiveOperationException|LinkageError|SecurityException unavailable){
            return false;
        }
    }
    public static boolean supportsSceneApi(){return sceneApi;}
    public static void previewTexture(LivingEntity entity,String texture){
        if(entity==null)return;
        // A null or blank texture removes the override, while other values are stored trimmed.
        if(texture==null||texture.isBlank())previewTextures.remove(entity);
        else previewTextures.put(entity,texture.trim());
    }
    static LivingEntity renderActor(LivingEntity actor){return actor;}
    public static boolean time(LivingEntity npc,String animation,String transition,double ticks){
        if(!DrmAccess.available())return false;
        // The tick is stored even without the scene API. Non-finite ticks are ignored and negative
        // ones become 0.
        if(npc!=null&&Double.isFinite(ticks))previewTicks.put(npc,Math.max(0D,ticks));
        // Without the scene API, the stored tick alone counts as success.
        if(!sceneApi)return true;
        try{
            GeckoLibCompat.scenePreviewTime(npc,animation,transition,ticks);
            return GeckoLibCompat.isAvailable();
        }catch(LinkageError unavailable){
            sceneApi=false;
            return true;
        }catch(RuntimeException error){failure(error.toString());return false;}
    }
    public static void release(LivingEntity npc){
        // Local state is cleared first, so it is dropped even when the scene API is off or the
        // release call fails.
        previewTicks.remove(npc);
        previewTextures.remove(npc);
        if(!sceneApi)return;
        try{GeckoLibCompat.releaseScenePreview(npc);}
        catch(LinkageError unavailable){sceneApi=false;}
        catch(RuntimeException error){failure(error.toString());}
    }
    static boolean owns(LivingEntity npc){
        NpcModelSettings settings=NpcModelClientState.settings(npc);
        return DrmAccess.available()&&settings!=null&&settings.usesGeckoLib();
    }
    /**
     * Returning true means a draw was queued; the actual render happens later, inside the
     * callback.
     */
    static boolean render(
        LivingEntity npc,float yaw,float partial,PoseStack pose,PreviewGeometry vertices,int light){
        if(!sceneApi||!GeckoLibCompat.isAvailable())return false;
        try{
            NpcModelSettings settings=NpcModelClientState.settings(npc);
            if(settings==null||!settings.usesGeckoLib())return false;
            GeckoLibCompat.requestSettings(settings);
            NpcModelRenderReadiness readiness=NpcModelClientCache.renderReadiness(settings);
            // A model that is still loading fails silently, while any other non-ready state is
            // logged.
            if(readiness!=NpcModelRenderReadiness.READY){
                if(readiness!=NpcModelRenderReadiness.LOADING)
                    failure("Assets unavailable: "+settings.model+" / "+settings.animation);
                return false;
            }
            if(NpcModelClientCache.modelResource(settings.model,null)==null
                ||NpcModelClientCache.animationResource(settings.animation,null)==null){
                failure("Missing model or animation path: "+settings.model+" / "+settings.animation);
                return false;
            }
            Identifier texture=texture(npc,settings);
            if(texture==null){failure("Texture unavailable for model: "+settings.model);return false;}
            Double previewTick=previewTicks.get(npc);
            // Keeps an animated texture in step with the preview tick set through time.
            if(previewTick!=null)DrmTextureAssetCache.synchronizeAnimation(texture,previewTick);
            vertices.add(pose,(nativePose,nodes,camera)->{
                // A successful draw clears lastFailure, so a later failure with the same text is
                // logged again.
                if(GeckoLibCompat.renderScenePreview(
                    npc,settings,texture,yaw,nativePose,nodes,camera,light))lastFailure="";
                else failure("DRM render rejected: "+settings.model+" / "+settings.animation);
            });
            return true;
        }catch(LinkageError unavailable){
            sceneApi=false;
            return false;
        }catch(RuntimeException error){
            failure(error.getClass().getSimpleName()+": "+error.getMessage());
            return false;
        }
    }
    /**
     * Uses the preview override first, then the entity's own texture. A blank path or the default
     * skin prefers the model's bundled texture, and any other path falls back to the bundled
     * texture.
     */
    private static Identifier texture(LivingEntity npc,NpcModelSettings settings){
        String path=previewTextures.getOrDefault(npc,BattleworkNpcAccess.texture(npc));
        Identifier bundled=NpcBundledModelTextures.resolve(settings.model);
        if(path.isBlank()||defaultSkin(path))
            return bundled!=null?bundled
                :(path.isBlank()?null:DrmTextureAssetCache.textureOrFallback(path,null));
        return DrmTextureAssetCache.textureOrFallback(path,bundled);
    }
    static boolean defaultSkin(String path){
        return "minecraft:textures/entity/player/wide/steve.png".equals(path);
    }
    /**
     * Logs only when the detail differs from the previous failure, so identical consecutive
     * failures produce one log line.
     */
    private static void failure(String detail){
        if(!detail.equals(lastFailure)){
            lastFailure=detail;
            CnpcIronsSpellBridgeMod.log("Gecko scene preview: "+detail);
        }
    }
}
