/*
 * Holds the state of a mob profile editor screen and draws its scrollbars, model preview and
 * hitbox editor. Each layout pass hands its geometry to the drawing and widget-building methods as
 * small records. Hitbox editor text fields hold callbacks that write parsed, range-clamped values
 * straight into the selected action of the shared MobProfileDocument. The preview draws the live
 * entity found by entityId. A cached player entity, built at runtime, is drawn as a movable target
 * dummy beside the hitbox.
 */
package net.lorvifen.cnpcirons.client;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

final class MobEditorScreen extends DrmScreen {

    /**
     * Indexed by activeSection. renderActiveScrollbars reads SECTIONS[activeSection] directly, so
     * activeSection must stay within 0..5 or that lookup throws.
     */
    private static final String[] SECTIONS = {"rules","overview","stats","targeting","hitboxes","patterns"};

    private final int entityId;
    private final MobProfileDocument profile;

    /**
     * Every RowText copies this value into its owner field when it is built. Code that wants
     * labels tagged differently must set this first and restore it afterwards, as
     * buildHitboxEditorControls does with "modal".
     */
    private String labelOwner = "";
    private final List<RowText> rowTexts = new ArrayList<>();
    private final Map<String,EditorLabelList> completeLists = new HashMap<>();

    private int mainFormScroll;

    /**
     * formBarOwner holds the key of the scrollbar being dragged; the value "main" makes the main
     * form bar draw as dragging. mainFormContentH is compared against the "main" clip height to
     * decide whether that bar is shown at all.
     */
    private String formBarOwner = ""; private int mainFormContentH; private final Scrollbar hitboxInspectorScroll = new Scrollbar();
    private int activeSection;
    private int activeHitbox;
    private int hitboxInspectorX, hitboxInspectorY, hitboxInspectorW, hitboxInspectorH, hitboxInspectorContentH;

    private boolean assetPickerOpen, profileLoadOpen, saveAsOpen;
    private final PreviewPlayback hitboxPlayback = new PreviewPlayback();
    private boolean hitboxTargetDummyVisible;
    private float hitboxPreviewYaw;
    private HitboxSceneSelection hitboxSceneSelection = HitboxSceneSelection.HITBOX;
    /**
     * The Z offset starts at 1.0, so the dummy first appears one unit along Z from the hitbox
     * preview origin rather than on top of it.
     */
    private double hitboxTargetDummyOffsetX, hitboxTargetDummyOffsetY, hitboxTargetDummyOffsetZ=1.0; private float hitboxTargetDummyYaw;
    private int activeHitboxPoint;
    private record Layout(int left,int top,int width,int height,int mainX,int mainW,int contentY,int contentH) {}
    private record HitboxEditorBox(int x,int y,int w,int h) {}
    private record ModelPreviewBox(int x,int y,int w,int h) {}
    private record ClipRect(int x,int y,int w,int h) {}
    /**
     * Rounds projected screen coordinates to whole pixels with Math.round, which rounds halves
     * upward: 12.5 gives 13 and -12.5 gives -12.
     */
    private record ProjectedPoint(double x,double y) { int ix(){return (int)Math.round(x);} int iy(){return (int)Math.round(y);} }
    private enum HitboxSceneSelection { HITBOX, NPC, TARGET }

    private static final class Scrollbar { int value; boolean dragging; }

    private final class RowText {
        final int x; int y; int width; final String text; final int color; final String owner=labelOwner;
        /**
         * A null text is stored as an empty string, so drawing code never sees null. The
         * four-argument constructor passes a width of 0.
         */
        RowText(int x,int y,String text,int color){this(x,y,text,color,0);} RowText(int x,int y,String text,int color,int width){this.x=x;this.y=y;this.text=text==null?"":text;this.color=color;this.width=width;}
    }

    /**
     * The main form bar is drawn from a fresh Scrollbar copied from mainFormScroll each frame, so
     * drawing it cannot change the stored scroll value. It only appears when the content is taller
     * than the clip. The hitbox inspector instead passes its persistent Scrollbar object.
     */
    private void renderActiveScrollbars(GuiGraphicsExtractor g) {
        if (mainFormVisible() && mainFormContentH > labelClip("main").h()) {
            ClipRect clip = labelClip("main"); Scrollbar s = new Scrollbar(); s.value=mainFormScroll; s.dragging=formBarOwner.equals("main");
            drawScrollbar(g, clip.x()+clip.w()-6, clip.y(), clip.h(), mainFormContentH, clip.h(), s);
        }
        if ("hitboxes".equals(SECTIONS[activeSection])) {
            // Draws the hitbox list with the entry at activeHitbox highlighted; this is skipped if
            // no list is stored under "hitbox".
            if (completeListActive("hitbox")) { EditorLabelList l = completeLists.get("hitbox"); if (l!=null) l.draw(g,font,activeHitbox,-1,-1); }
            if (hitboxInspectorW>0&&hitboxInspectorH>0) drawScrollbar(g,hitboxInspectorX+hitboxInspectorW-8,hitboxInspectorY,hitboxInspectorH,hitboxInspectorContentH,hitboxInspectorH,hitboxInspectorScroll);
        }
    }

    /**
     * Width is a third of the main area clamped to 260..340, and the box is right-aligned 16 px
     * from the main area's edge. Height is contentH-86 clamped to 230..330. Example: mainW 900
     * gives width 300; contentH 500 gives 414, which is cut to 330.
     */
    private ModelPreviewBox modelPreviewBox(Layout l){int w=Math.min(340,Math.max(260,l.mainW/3)); int x=l.mainX+l.mainW-w-16, y=l.contentY+42,h=Math.max(230,Math.min(330,l.contentH-86)); return new ModelPreviewBox(x,y,w,h);}
    private void renderModelPreview(GuiGraphicsExtractor g,Layout l){
        // Skipped whenever the asset picker, profile loader, save-as dialog or a flyout is open,
        // so the preview never draws over those overlays.
        if(assetPickerOpen||profileLoadOpen||saveAsOpen||flyoutOpen()) return;
        ModelPreviewBox box=modelPreviewBox(l); int x=box.x(),y=box.y(),w=box.w(),h=box.h();
        if(w<120)return;
        int panel=0x55101820;
        // The inner stage is inset 16 px on each side, 72 px from the top and 18 px from the
        // bottom of the panel.
        g.fill(x,y,x+w,y+h,panel); g.outline(x,y,w,h,0xFF334254); int stageX=x+16,stageY=y+72,stageW=w-32,stageH=h-90; g.fill(stageX,stageY,stageX+stageW,stageY+stageH,0x33111822); g.outline(stageX,stageY,stageW,stageH,0xFF2E3948);
        // Scale is a third of the stage height clamped to 24..72, and the entity's feet sit 10 px
        // above the stage bottom. Example: h 330 gives stageH 240, so 240/3 = 80 is cut to 72.
        LivingEntity e=previewEntity(); if(e!=null){ int scale=Math.max(24,Math.min(72,stageH/3)); InventoryEntityPreview.render(g,x+w/2,stageY+stageH-10,scale,0,0,e); }
    }
    /**
     * Returns null when there is no client or level, when entityId is negative, or when the entity
     * is missing or not a LivingEntity.
     */
    private LivingEntity previewEntity(){Minecraft mc=Minecraft.getInstance(); if(mc==null||mc.level==null||entityId<0)return null; Entity e=mc.level.getEntity(entityId); return e instanceof LivingEntity le?le:null;}
    /**
     * The cached player is rebuilt whenever the client level changes. Every rotation field and its
     * previous-tick copy get the same yaw, 180 plus hitboxTargetDummyYaw, and tick count and
     * movement inputs are zeroed. This keeps the drawn pose fixed, with no turning between old and
     * new angles.
     */
    private LivingEntity stevePreviewEntity(){Minecraft mc=Minecraft.getInstance(); if(mc==null||mc.level==null)return null; ClientLevel level=mc.level; if(hitboxStevePreview==null||hitboxStevePreview.level()!=level)hitboxStevePreview=createStevePreviewPlayer(level); if(hitboxStevePreview==null)return null; float yaw=180f+hitboxTargetDummyYaw; hitboxStevePreview.tickCount=0; hitboxStevePreview.absSnapTo(0,0,0,yaw,0); hitboxStevePreview.yRotO=yaw; hitboxStevePreview.xRotO=0; hitboxStevePreview.yBodyRot=yaw; hitboxStevePreview.yBodyRotO=yaw; hitboxStevePreview.yHeadRot=yaw; hitboxStevePreview.yHeadRotO=yaw; hitboxStevePreview.xxa=0; hitboxStevePreview.yya=0; hitboxStevePreview.zza=0; return hitboxStevePreview;}
    /**
     * A name-based UUID from a fixed string, so the preview player gets the same id on every run.
     */
    private static final UUID STEVE_PREVIEW_UUID=UUID.nameUUIDFromBytes("DRM Hitbox Steve Preview".getBytes(StandardCharsets.UTF_8));
    /**
     * Stays null if reflective creation fails, which makes stevePreviewEntity retry creation on
     * its next call.
     */
    private RemotePlayer hitboxStevePreview;
    // GameProfile is looked up reflectively so the authlib class is not linked at compile time.
    private RemotePlayer createStevePreviewPlayer(ClientLevel level){try{Class<?> profileClass=ReflectionAccess.forName("com.mojang.authlib.GameProfile"); Constructor<?> profileConstructor=profileClass.getConstructor(UUID.class,String.class); Object profile=profileConstructor.newInstance(STEVE_PREVIEW_UUID,"Steve"); Constructor<RemotePlayer> constructor=RemotePlayer.class.getConstructor(ClientLevel.class,profileClass); return constructor.newInstance(level,profile);}catch(ReflectiveOperationException|RuntimeException ignored){return null;}}
    /**
     * Draws only when the dummy is enabled and an action is selected. Its screen position is the
     * dummy offset projected through the preview yaw. When TARGET is selected, green corners frame
     * a box scale*2/3 wide (at least 18) and scale tall (at least 28) above the point.
     */
    private void renderHitboxTargetDummy(GuiGraphicsExtractor g,int sx,int sy,int sw,int sh,MobProfileDocument.MobAction action){if(!hitboxTargetDummyVisible||action==null)return; LivingEntity e=stevePreviewEntity(); if(e==null)return; int cx=hitboxPreviewOriginX(sx,sw), cy=hitboxPreviewOriginY(sy,sh); double unit=hitboxPreviewUnit(sw,sh); ProjectedPoint pos=projectHitboxPoint(cx,cy,unit,hitboxTargetDummyOffsetX,hitboxTargetDummyOffsetY,hitboxTargetDummyOffsetZ,hitboxPreviewYaw); int scale=hitboxTargetDummyRenderScale(unit); InventoryEntityPreview.render(g,pos.ix(),pos.iy(),scale,(hitboxPreviewYaw+hitboxTargetDummyYaw)/40.0f,0,e);if(hitboxSceneSelection==HitboxSceneSelection.TARGET){drawSceneSelectionCorners(g,pos.ix()-scale/3,pos.iy()-scale,Math.max(18,scale*2/3),Math.max(28,scale),0xFF95F06F);drawCenterPivot(g,pos);}}
    /**
     * Preview width is 58% of the box, capped at box width minus 392 and never under 380; example:
     * width 1000 gives min(580, 608) = 580. Controls start 18 px to the right of it. Rows step 26
     * px in two columns, and each shape adds its own fields. Size fallbacks come from radius,
     * which itself defaults to 1.5: width defaults to 3.0 and thickness to max(0.25, 0.525).
     * Changing steps clamps it to 2..12 and reseeds the sweep points. activeHitboxPoint is clamped
     * to the point list before it is read. The finally block restores labelOwner even if building
     * throws.
     */
    private void buildHitboxEditorControls(Layout l){MobProfileDocument.MobPattern p=selectedPattern();MobProfileDocument.MobAction a=selectedHitboxAction(p);if(p==null||a==null)return;normalizeLegacyHitboxShapeForEditing(a);HitboxEditorBox box=hitboxEditorBox(l);int sx=box.x()+16,sy=box.y()+42,sw=Math.max(380,Math.min((int)(box.w()*.58),box.w()-392)),sh=box.h()-64;addHitboxPreviewViewFields(sx,sy,sw,sh,p);String old=labelOwner;labelOwner="modal";try{int controlsX=box.x()+16+sw+18,controlsY=box.y()+42,controlsW=box.x()+box.w()-controlsX-16;int y=controlsY+122,secondaryW=Math.max(138,(controlsW-28)/2),labelW=72,boxLeftLabelX=controlsX+12,wf=Math.max(54,Math.min(82,secondaryW-labelW-6)),leftLabelX=boxLeftLabelX,leftX=leftLabelX+labelW,rightLabelX=controlsX+18+secondaryW,rightX=rightLabelX+labelW;addTextField("hitbox_editor_duration",leftX,y,wf,Integer.toString(p.durationTicks),v->{Integer n=parseInteger(v);if(n!=null)p.durationTicks=clamp(n,1,1200);});addTextField("hitbox_editor_time",rightX,y,wf,Integer.toString(scheduledHitboxTick(p,a)),v->{Integer n=parseInteger(v);if(n!=null)setHitboxScheduleTick(p,a,n);});y+=26;addTextField("hitbox_editor_damage",rightX,y,wf,format(actionDouble(a,"damage",profile.base.attackDamage)),v->{Double d=parseDouble(v);if(d!=null)a.put("damage",clamp(d,0,2048));});y+=26;String shape=hitboxShape(a);if("box".equals(shape)){addHitboxDoubleField("hitbox_editor_width",leftX,y,wf,a,"width",actionDouble(a,"radius",1.5)*2,.05,64);addHitboxDoubleField("hitbox_editor_depth",rightX,y,wf,a,"depth",actionDouble(a,"radius",1.5)*2,.05,64);y+=26;addHitboxDoubleField("hitbox_editor_height",leftX,y,wf,a,"height",actionDouble(a,"radius",1.5)*2,.05,64);addHitboxDoubleField("hitbox_editor_rotation_yaw",rightX,y,wf,a,"rotationYaw",0,-360,360);y+=26;}else if("capsule".equals(shape)){addHitboxDoubleField("hitbox_editor_thickness",leftX,y,wf,a,"thickness",Math.max(.25,actionDouble(a,"radius",1.5)*.35),.05,16);addHitboxDoubleField("hitbox_editor_height",rightX,y,wf,a,"height",actionDouble(a,"radius",1.5)*2,.05,64);y+=26;addHitboxDoubleField("hitbox_editor_rotation_yaw",leftX,y,wf,a,"rotationYaw",0,-360,360);y+=26;}else if("sphere".equals(shape)){addHitboxDoubleField("hitbox_editor_radius",leftX,y,wf,a,"radius",1.5,.05,32);y+=26;}else if("cylinder".equals(shape)){addHitboxDoubleField("hitbox_editor_radius",leftX,y,wf,a,"radius",1.5,.05,32);addHitboxDoubleField("hitbox_editor_height",rightX,y,wf,a,"height",actionDouble(a,"radius",1.5)*2,.05,64);y+=26;addHitboxDoubleField("hitbox_editor_rotation_yaw",leftX,y,wf,a,"rotationYaw",0,-360,360);y+=26;}else if("sweep".equals(shape)){addHitboxDoubleField("hitbox_editor_radius",leftX,y,wf,a,"radius",1.5,.05,32);addHitboxDoubleField("hitbox_editor_thickness",rightX,y,wf,a,"thickness",Math.max(.25,actionDouble(a,"radius",1.5)*.35),.05,16);y+=26;addTextField("hitbox_editor_steps",leftX,y,wf,Integer.toString((int)actionDouble(a,"steps",6)),v->{Integer n=parseInteger(v);if(n!=null){a.put("steps",clamp(n,2,12));seedSweepActionPoints(a,true);}});addHitboxDoubleField("hitbox_editor_rotation_yaw",rightX,y,wf,a,"rotationYaw",0,-360,360);y+=26;addHitboxDoubleField("hitbox_editor_arc_sh",leftX,y,wf,a,"arcStartH",90,-360,360);addHitboxDoubleField("hitbox_editor_arc_eh",rightX,y,wf,a,"arcEndH",-90,-360,360);y+=26;addHitboxDoubleField("hitbox_editor_arc_sv",leftX,y,wf,a,"arcStartV",20,-360,360);addHitboxDoubleField("hitbox_editor_arc_ev",rightX,y,wf,a,"arcEndV",-20,-360,360);y+=26;List<Map<String,Object>> pointList=hitboxPointList(a,false);if(!pointList.isEmpty()){activeHitboxPoint=clamp(activeHitboxPoint,0,pointList.size()-1);Map<String,Object> active=pointList.get(activeHitboxPoint);addHitboxPointField("hitbox_editor_point_x",leftX,y,wf,active,"x");addHitboxPointField("hitbox_editor_point_y",rightX,y,wf,active,"y");y+=26;addHitboxPointField("hitbox_editor_point_z",leftX,y,wf,active,"z");y+=26;}}else if("polygon".equals(shape)){addHitboxDoubleField("hitbox_editor_height",leftX,y,wf,a,"height",actionDouble(a,"radius",1.5)*2,.05,64);addHitboxDoubleField("hitbox_editor_rotation_yaw",rightX,y,wf,a,"rotationYaw",0,-360,360);y+=26;List<Map<String,Object>> pointList=hitboxPointList(a,false);if(!pointList.isEmpty()){activeHitboxPoint=clamp(activeHitboxPoint,0,pointList.size()-1);Map<String,Object> active=pointList.get(activeHitboxPoint);addHitboxPointField("hitbox_editor_point_x",leftX,y,wf,active,"x");addHitboxPointField("hitbox_editor_point_z",rightX,y,wf,active,"z");y+=26;}}
    // Offset, pitch, effect and debuff fields follow every shape. The point toolbar lays seven
    // buttons out three per row, but each click still receives clickX computed as if they sat in
    // one row. Example: the second button gets controlsX+10+26+4+2 = controlsX+42. Only the arrow
    // captions stay untranslated, and every click rebuilds the widgets.
    addHitboxDoubleField("hitbox_editor_offset_x",leftX,y,wf,a,"offsetX",0,-32,32);addHitboxDoubleField("hitbox_editor_offset_y",rightX,y,wf,a,"offsetY",0,-32,32);y+=26;addHitboxDoubleField("hitbox_editor_offset_z",leftX,y,wf,a,"offsetZ",1,-32,32);addHitboxDoubleField("hitbox_editor_rotation_pitch",rightX,y,wf,a,"rotationPitch",0,-360,360);y+=26;int df=Math.max(150,controlsW-labelW-34);addTextField("hitbox_editor_effect",leftX,y,df,actionString(a,"effect",""),v->a.put("effect",v));y+=26;addTextField("hitbox_editor_debuff",leftX,y,df,actionString(a,"debuff",""),v->a.put("debuff",v));drawHitboxEditorLabels(null,leftLabelX,rightLabelX,controlsY+122,a);addButton(leftX,controlsY+148,wf,hitboxShapeLabel(hitboxShape(a)),b->openFlyout("hitbox_shape_type",b.getX(),b.getY()+b.getHeight()+2,Math.max(118,wf)));int nextY=y+32;if(isPointHitboxShape(hitboxShape(a))){String[]keys={"<","point_add","point_delete","point_duplicate","point_up","point_down",">"};int[]legacyW={26,44,40,40,34,34,26};
    // The click handler still expects the x position of each button in the old single-row toolbar.
    int legacyX=controlsX+10;int columnW=Math.max(70,(controlsW-32)/3);int rowY=nextY;for(int i=0;i<keys.length;i++){String caption=i!=0&&i!=6?tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox."+keys[i]):keys[i];int clickX=legacyX+2;int column=i%3;addButton(controlsX+12+column*(columnW+4),rowY,columnW,caption,btn->{handleHitboxPointButtonClick(clickX,controlsY+96,controlsX,controlsY,controlsW,sh,a);rebuildWidgets();});if(column==2)rowY+=26;legacyX+=legacyW[i]+4;}nextY=rowY+32;}rowTexts.add(new RowText(controlsX+12,nextY+5,tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation"),0xFFAEB7C5,68));addButton(controlsX+88,nextY,Math.max(120,controlsW-100),actionString(a,"animationBehavior","attack"),b->openFlyout("hitbox_animation_clip",b.getX(),b.getY()+b.getHeight()+2,b.getWidth()));}finally{labelOwner=old;}}
    private void addHitboxPreviewViewFields(int sx, int sy, int sw, int sh, MobProfileDocument.MobPattern p){
        // The time field sits 28 px above the preview bottom. Time is bounded by the pattern
        // duration, taken as at least 1, or by 1 when there is no pattern.
        int row=sy+sh-28; addTextField("hitbox_editor_animation_time",sx+72,row,52,format(hitboxPlayback.timeTicks),v->{Double d=parseDouble(v);if(d!=null)hitboxPlayback.setTime(d,Math.max(1.0,p==null?1.0:p.durationTicks));});
    }

    /**
     * Shows the stored value or the fallback. Input that does not parse is ignored, and parsed
     * input is clamped before it is stored. Example: 40 typed into a radius field with max 32
     * stores 32.
     */
    private void addHitboxDoubleField(String id,int x,int y,int width,MobProfileDocument.MobAction a,String key,double fallback,double min,double max){
        addTextField(id,x,y,width,format(actionDouble(a,key,fallback)),v->{Double d=parseDouble(v);if(d!=null)a.put(key,clamp(d,min,max));});
    }

}
