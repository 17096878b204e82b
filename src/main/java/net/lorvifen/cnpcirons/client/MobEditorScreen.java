/*
 * Implements a full-screen editor for one mob profile, with section views, several searchable
 * label lists, modal pickers and a hitbox preview. The screen works on a document built in the
 * constructor and on a spell draft taken from it; list clicks, scrollbar drags and selections
 * change that state and then call rebuildWidgets. Which list or form takes input depends on shared
 * flags in a fixed priority: save-as, then profile load, then asset picker, then flyout, then
 * hitbox editor, then the active section. Scroll positions live in Scrollbar objects or int
 * fields, and the layout fields are filled in when widgets are built.
 */
package net.lorvifen.cnpcirons.client;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.NpcSpellConfig;
import net.lorvifen.cnpcirons.SpellEntry;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.RemotePlayer;

final class MobEditorScreen extends DrmScreen {
    private final BattleworksPathBar profilePathBar=new BattleworksPathBar();
    private final BattleworksPathBar assetPathBar=new BattleworksPathBar();
    private static final int MIN_WIDTH=960;
    private static final int MIN_HEIGHT=540;
    private static final double MIN_RENDER_SCALE=0.35;

    private static final int WINDOW=-15591134;
    private static final int PANEL=-15262168;
    private static final int PANEL_SOFT=-14866894;
    private static final int HITBOX_SCRIM=-200273642;
    private static final int HITBOX_PANEL=-15459548;
    private static final int HITBOX_PANEL_SOFT=-15722463;
    private static final int HITBOX_SCENE=-16051172;
    private static final int HITBOX_INFO=-15525083;
    private static final int FIELD=-15919328;
    private static final int BORDER=-13417900;
    private static final int BORDER_HOT=-7946241;
    private static final int TEXT=-1512203;
    private static final int MUTED=-5326907;
    private static final int BLUE=-8406785;
    private static final int GOOD=-6950801;
    private static final int WARN=-14481;
    private static final int BAD=-34953;

    private static final int BUTTON_H=20;
    private static final int FIELD_H=18;
    private static final int ROW_H=20;
    private static final int SIDEBAR_W=132;
    private static final int SCROLLBAR_GUTTER=16;

    private static final int KEY_ESCAPE=256;
    private static final int KEY_ENTER=257;
    private static final int KEY_BACKSPACE=259;
    private static final int KEY_INSERT=260;
    private static final int KEY_DELETE=261;
    private static final int KEY_RIGHT=262;
    private static final int KEY_LEFT=263;
    private static final int KEY_HOME=268;
    private static final int KEY_END=269;
    private static final int KEY_KP_ENTER=335;
    private static final int KEY_A=65;
    private static final int KEY_C=67;
    private static final int KEY_F=70;
    private static final int KEY_V=86;
    private static final int KEY_X=88;
    private static final int MOD_SHIFT=1;
    private static final int MOD_CONTROL=2;

    /**
     * Draws nothing, so the inherited background pass is replaced with an empty one.
     */
    @Override
    public void renderBackground(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float partialTick){
    }

    private record ClipRect(int x,int y,int w,int h){}
    private record FlyoutOption(String value,String label){}
    private record TargetEntityEntry(String id,String type){}

    /**
     * Returning false tells the game not to pause while this screen is open.
     */
    public boolean isPauseScreen(){
        return false;
    }

    /**
     * activeSection indexes this array, and checks elsewhere compare the string at that index, so
     * the names must match those checks. Index 0, "rules", is the default section.
     */
    private static final String[] SECTIONS={"rules","overview","stats","targeting","hitboxes","patterns"};
    private static final int ANIMATION_FLYOUT_MIN_W=220;
    private static final int ANIMATION_FLYOUT_MAX_W=360;
    private static final int HITBOX_POINT_LIMIT=12;
    private static final float HITBOX_FIXED_MODEL_YAW=90.0F;
    private static final List<String> HITBOX_SHAPE_OPTIONS=List.of("box","capsule","sphere","cylinder","sweep","polygon");
    private static final List<String> BETTER_COMBAT_ANIMATION_OPTIONS=List.of(
            "bettercombat:dual_handed_slash_cross",
            "bettercombat:dual_handed_slash_uncross",
            "bettercombat:dual_handed_stab",
            "bettercombat:one_handed_punch",
            "bettercombat:one_handed_slam",
            "bettercombat:one_handed_slash_horizontal_left",
            "bettercombat:one_handed_slash_horizontal_right",
            "bettercombat:one_handed_slash_switch_blade_left",
            "bettercombat:one_handed_slash_switch_blade_right",
            "bettercombat:one_handed_stab",
            "bettercombat:one_handed_stab_mounted",
            "bettercombat:one_handed_swipe_horizontal_right",
            "bettercombat:one_handed_uppercut_right",
            "bettercombat:two_handed_slam",
            "bettercombat:two_handed_slam_heavy",
            "bettercombat:two_handed_slash_horizontal_left",
            "bettercombat:two_handed_slash_horizontal_right",
            "bettercombat:two_handed_slash_vertical_left",
            "bettercombat:two_handed_slash_vertical_right",
            "bettercombat:two_handed_spin",
            "bettercombat:two_handed_stab_left",
            "bettercombat:two_handed_stab_right");
    /**
     * nameUUIDFromBytes gives a name-based UUID, so the preview player gets the same id on every
     * run.
     */
    private static final UUID STEVE_PREVIEW_UUID=UUID.nameUUIDFromBytes("DRM Hitbox Steve Preview".getBytes(StandardCharsets.UTF_8));

    private enum HitboxSceneSelection{
        HITBOX,
        NPC,
        TARGET
    }

    /**
     * Holds the state for one scrollable list: an offset, plus whether its thumb is being dragged.
     */
    private static final class Scrollbar{
        int value;
        boolean dragging;
    }

    /**
     * A text label placed in a scrolled area. The owner field initializer runs before the
     * constructor body, so each label is tagged with whatever labelOwner was at the moment it was
     * created.
     */
    private final class RowText{
        final int x;
        final int color;
        int y;
        int width;
        final String text;
        final String owner=MobEditorScreen.this.labelOwner;
        /**
         * The four-argument form passes a width of 0.
         */
        RowText(int x,int y,String text,int color){
            this(x,y,text,color,0);
        }
        RowText(int x,int y,String text,int color,int width){
            this.x=x;
            this.y=y;
            // A null text becomes an empty string, so drawing code never receives null.
            this.text=text==null?"":text;
            this.color=color;
            this.width=width;
        }
    }

    /**
     * Links an editable field id and its screen position to a setter. Like RowText, it records
     * labelOwner at creation. Unlike RowText, it keeps value as given, null included.
     */
    private final class TextBinding{
        final String id;
        final int x;
        final int width;
        final int maxLength;
        int y;
        final TextSetter setter;
        final String owner=MobEditorScreen.this.labelOwner;
        String value;
        TextBinding(String id,int x,int y,int width,String value,int maxLength,TextSetter setter){
            this.id=id;
            this.x=x;
            this.y=y;
            this.width=width;
            this.value=value;
            this.maxLength=maxLength;
            this.setter=setter;
        }
    }

    private final int entityId;
    private final MobProfileDocument profile;
    private final NpcSpellConfig draft;
    private final List<SpellEntry> allSpells=new ArrayList<>();
    private final List<SpellEntry> filteredSpells=new ArrayList<>();
    private final List<String> assetEntries=new ArrayList<>();
    private final List<String> profileLoadEntries=new ArrayList<>();
    private final List<TargetEntityEntry> targetEntityEntries=new ArrayList<>();
    private final List<StyledButton> styledButtons=new ArrayList<>();
    private final List<TextBinding> textFields=new ArrayList<>();
    /**
     * LinkedHashMap keeps the field drafts in insertion order.
     */
    private final Map<String,String> textFieldDrafts=new LinkedHashMap<>();
    private final List<RowText> rowTexts=new ArrayList<>();
    /**
     * One EditorLabelList per list name, created on first use and reused afterwards.
     */
    private final Map<String,EditorLabelList> completeLists=new HashMap<>();
    private RowText targetListAnchor;
    private int targetListBaseY;
    /**
     * computeIfAbsent returns the same list object for a name on every call, so state kept inside
     * it carries over between rebuilds. Each call still replaces the padding, the entries and the
     * bounds. The asset list gets 15 px of leading padding only while folders are being browsed.
     * Width and height are floored at 1, so a layout of w=0 yields a 1-px-wide list rather than an
     * empty box.
     */
    private EditorLabelList completeList(String name,List<String> labels,int x,int y,int w,int h){
        EditorLabelList list=completeLists.computeIfAbsent(name,key->new EditorLabelList());
        list.padding(name.equals("asset")&&browsesAssetFolders()?15:0,0);
        list.entries(labels.stream().map(value->List.of(CnpcIronsText.literal(value))).toList());
        list.bounds(font,x,y,Math.max(1,w),Math.max(1,h));
        return list;
    }
    /**
     * The checks run in priority order, so any open modal shuts out every list except its own. For
     * example, with the asset picker and a flyout both open, only "asset" answers. The hitbox
     * editor disables every named list.
     */
    private boolean completeListActive(String name){
        if(saveAsOpen)return false;
        if(profileLoadOpen)return name.equals("load");
        if(assetPickerOpen)return name.equals("asset");
        if(flyoutOpen())return name.equals("flyout");
        if(hitboxEditorOpen)return false;
        return switch(name){
            case "target"->targetEntitySelectorVisible();
            case "spell"->spellListVisible();
            case "pattern"->"patterns".equals(SECTIONS[activeSection])&&!"manager".equals(patternMode);
            case "event"->"patterns".equals(SECTIONS[activeSection])&&"manager".equals(patternMode);
            case "hitbox"->"hitboxes".equals(SECTIONS[activeSection])&&hitboxListVisibleRows>0;
            default->false;
        };
    }
    /**
     * Walks the cached lists and acts on the first active one under the cursor. HashMap iteration
     * order is unspecified, so this assumes that active lists do not overlap. Any click inside an
     * active list returns true, even when it selects nothing, so the click never reaches widgets
     * underneath.
     */
    private boolean completeListClick(double x,double y,int button){
        for(Map.Entry<String,EditorLabelList> pair:completeLists.entrySet()){
            if(!completeListActive(pair.getKey()))continue;
            EditorLabelList list=pair.getValue();
            if(!list.contains(x,y))continue;
            // The target list can scroll beyond the main form's visible area, so clicks outside
            // the "main" clip are skipped even when the list's own bounds contain them.
            if(pair.getKey().equals("target")){
                ClipRect clip=labelClip("main");
                if(!inside(x,y,clip.x,clip.y,clip.w,clip.h))continue;
            }
            // The list gets the first chance at the click. If it consumes the click, no row
            // selection happens.
            if(list.mouseClicked(x,y,button)) return true;
            int index=list.at(x,y);
            // Only a left click on a real row selects it. Every case checks the index against a
            // freshly filtered list, because the filter may have changed since the rows were laid
            // out.
            if(button==0&&index>=0){
                switch(pair.getKey()){
                    case "load"->{List<String> entries=filteredProfileLoadEntries();if(index<entries.size())chooseProfileFile(entries.get(index));}
                    case "asset"->{List<String> entries=filteredAssets();if(index<entries.size())chooseAsset(entries.get(index));}
                    case "flyout"->{List<FlyoutOption> options=flyoutOptions();if(index<options.size()){applyFlyoutSelection(options.get(index).value);closeFlyout();rebuildWidgets();}}
                    case "target"->{List<TargetEntityEntry> entries=filteredTargetEntityEntries();if(index<entries.size()){toggleTargetEntity(entries.get(index).id);rebuildWidgets();}}
                    // Choosing a spell clamps the draft level into 1..maxLevel, so a level of 7
                    // becomes 5 for a spell whose max is 5. It also writes the id and level into
                    // the selected pattern's spell action when one exists.
                    case "spell"->{if(index<filteredSpells.size()){SpellEntry spell=filteredSpells.get(index);draft.spellId=spell.id();draft.level=clamp(draft.level,1,spell.maxLevel());MobProfileDocument.MobAction action=selectedSpellAction(selectedPattern());if(action!=null){action.put("spellId",draft.spellId);action.put("level",draft.level);}rebuildWidgets();}}
                    // Switching patterns clears text focus and closes the hitbox editor, so
                    // neither stays tied to the previous pattern.
                    case "pattern"->{activePattern=index;focusedField="";hitboxEditorOpen=false;rebuildWidgets();}
                    // Picking a flow resets activeManagerStep to -1, so no step of the old flow
                    // stays selected.
                    case "event"->{List<MobProfileDocument.PatternFlowPlan> flows=profile.patternManager.flows;if(index<flows.size()){profile.patternManager.activeFlowId=flows.get(index).id;activeManagerStep=-1;rebuildWidgets();}}
                    // Selecting a hitbox row moves the scene selection back to the hitbox and
                    // resets the active point to 0.
                    case "hitbox"->{activeHitbox=index;hitboxSceneSelection=HitboxSceneSelection.HITBOX;activeHitboxPoint=0;rebuildWidgets();}
                    default->{}
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * True only when the point is inside both the main clip and the pattern maker's laid-out area.
     */
    private boolean managerCanvasContains(double x,double y){
        ClipRect clip=labelClip("main");
        return inside(x,y,clip.x,clip.y,clip.w,clip.h)&&patternMakerLayout.contains(x,y);
    }
    private String formBarOwner="";
    private int formBarGrab;
    private int modalScroll;
    private int modalContentH;
    /**
     * Operator precedence makes the last clause read as form sections OR (manager mode AND
     * patterns). This holds only when no modal, flyout or hitbox editor is open.
     */
    private boolean mainFormVisible(){return !profileLoadOpen&&!assetPickerOpen&&!saveAsOpen&&!flyoutOpen()&&!hitboxEditorOpen&&(Set.of("rules","overview","stats","targeting").contains(SECTIONS[activeSection])||"manager".equals(patternMode)&&"patterns".equals(SECTIONS[activeSection]));}
    /**
     * Starts a drag on the 10-px scrollbar strip at the right edge of the owning clip. The modal
     * form owns the bar while the hitbox editor is open; otherwise the main form does. Nothing
     * happens when the content fits inside the clip.
     */
    private boolean formBarClick(double x,double y,int button){
        if(button!=0||profileLoadOpen||assetPickerOpen||saveAsOpen||flyoutOpen())return false;
        String owner=hitboxEditorOpen?"modal":mainFormVisible()?"main":"";
        if(owner.isBlank())return false;
        ClipRect clip=labelClip(owner);
        int content=owner.equals("modal")?modalContentH:mainFormContentH;
        if(content<=clip.h||!inside(x,y,clip.x+clip.w-10,clip.y,10,clip.h))return false;
        // The thumb height is clip.h²/content, kept between 16 and clip.h. Example: clip.h=200 and
        // content=800 give 40000/800 = 50.
        int thumbH=Math.min(clip.h,Math.max(16,clip.h*clip.h/Math.max(clip.h,content)));
        int scroll=owner.equals("modal")?modalScroll:mainFormScroll;
        // With the numbers above and scroll=300, the thumb sits at clip.y + 150*300/600 = clip.y +
        // 75. Math.max guards against dividing by zero.
        int thumbY=clip.y+(clip.h-thumbH)*scroll/Math.max(1,content-clip.h);
        // A press on the thumb keeps the cursor's offset within it. A press elsewhere on the track
        // grabs the thumb at its middle, so the thumb jumps to centre on the cursor.
        formBarGrab=y>=thumbY&&y<thumbY+thumbH?(int)y-thumbY:thumbH/2;
        formBarOwner=owner;
        // Applying the drag at once makes a track click scroll on the first press.
        formBarDrag(y);
        return true;
    }
    /**
     * Maps the thumb's top edge, found as y minus clip.y minus grab, from the track length
     * (clip.h-thumbH) onto the scroll range (content-clip.h). Example: clip.y=100, grab=25, y=200,
     * thumbH=50, clip.h=200, content=800 give 75*600/150 = 300. The result is clamped to 0..range,
     * and a blank owner means no drag is in progress.
     */
    private void formBarDrag(double y){
        if(formBarOwner.isBlank())return;
        ClipRect clip=labelClip(formBarOwner);
        int content=formBarOwner.equals("modal")?modalContentH:mainFormContentH;
        int thumbH=Math.min(clip.h,Math.max(16,clip.h*clip.h/Math.max(clip.h,content)));
        int value=clamp((int)Math.round((y-clip.y-formBarGrab)*Math.max(0,content-clip.h)/Math.max(1,clip.h-thumbH)),0,Math.max(0,content-clip.h));
        if(formBarOwner.equals("modal"))modalScroll=value;else mainFormScroll=value;
        rebuildWidgets();
    }
    /**
     * Builds a new snapshot on each call, filled from modalScroll, with dragging true only while
     * the modal bar owns the drag.
     */
    private Scrollbar modalScrollbar(){
        Scrollbar state=new Scrollbar();
        state.value=modalScroll;
        state.dragging=formBarOwner.equals("modal");
        return state;
    }
    /**
     * The section sidebar list, created with centered(true).
     */
    private final EditorLabelList sectionRows=new EditorLabelList().centered(true);
    /**
     * The owner currently assigned to new RowText and TextBinding objects, which decides which
     * clip area they belong to.
     */
    private String labelOwner="";
    private int mainFormScroll;
    private int mainFormContentH;
    /**
     * IdentityHashMap keys on the Button object itself rather than equals(), so every button
     * instance keeps its own clip.
     */
    private final Map<Button,ClipRect> labelButtonClips=new IdentityHashMap<>();
    private final Scrollbar spellScroll=new Scrollbar();
    private final Scrollbar assetScroll=new Scrollbar();
    private final Scrollbar targetEntityScroll=new Scrollbar();
    private final Scrollbar patternListScroll=new Scrollbar();
    private final Scrollbar patternInspectorScroll=new Scrollbar();
    private final Scrollbar managerStepScroll=new Scrollbar();
    private final Scrollbar hitboxListScroll=new Scrollbar();
    private final Scrollbar hitboxInspectorScroll=new Scrollbar();
    private final Scrollbar flyoutScroll=new Scrollbar();
    private final Scrollbar profileLoadScroll=new Scrollbar();
    private final MobPatternMakerCanvas patternMakerCanvas=new MobPatternMakerCanvas();
    /**
     * Loaded from MobCombatSimulatorLayoutStore when the screen is constructed.
     */
    private final MobCombatSimulatorState combatSimulatorState=MobCombatSimulatorLayoutStore.load();

    private String spellSearch="";
    private String assetSearch="";
    private String profileLoadSearch="";
    private String profileLoadFolder="";
    private boolean profileLoadAncestors;
    private static final String PROFILE_FILE_ROOT="mobs";
    private String mobEffectSearch="";
    private String currentProfileJsonPath="";
    private String targetEntitySearch="";
    /**
     * Target filters start at "all" and sorting starts at "id", so at first the full entity list
     * is shown.
     */
    private String targetEntityTypeFilter="all";
    private String targetEntityModFilter="all";
    private String targetEntityViewFilter="all";
    private String targetEntitySortMode="id";
    private String assetPickerKind="";
    private String assetFolder="";
    private boolean assetAncestors;
    private String assetChoiceKey;
    private List<String> assetChoices=List.of();
    private String patternNodeContextFlowId="";
    /**
     * Both the pattern node context step index and the drag step index start at -1, which is
     * outside any valid index.
     */
    private int patternNodeContextStepIndex=-1;
    private String patternMode="editor";
    private String patternActionCategory="attack";
    private String flyoutKind="";
    private String focusedField="";
    private int focusedFieldCaret;
    private int focusedFieldAnchor;
    private boolean focusedFieldOverwrite;
    private int activeSection;
    private int activePattern;
    private int activeManagerStep;
    private int activeHitbox;
    private int activeAfterStep;

    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListW;
    private int targetEntityVisibleRows;
    private int patternListX;
    private int patternListY;
    private int patternListW;
    private int patternListVisibleRows;
    private int patternInspectorX;
    private int patternInspectorY;
    private int patternInspectorW;
    private int patternInspectorH;
    private int patternInspectorContentH;
    private MobPatternMakerCanvas.LayoutState patternMakerLayout=MobPatternMakerCanvas.LayoutState.empty();
    private boolean patternMakerPanning;
    private boolean patternMakerNodeDragging;
    private String patternMakerDragFlowId="";
    private int patternMakerDragStepIndex=-1;
    private double patternMakerPanX;
    private double patternMakerPanY;
    /**
     * Zoom factors start at 1.
     */
    private double patternMakerZoom=1;
    private int managerStepListX;
    private int managerStepListY;
    private int managerStepListW;
    private int managerStepVisibleRows;
    private int hitboxListX;
    private int hitboxListY;
    private int hitboxListW;
    private int hitboxListVisibleRows;
    private int hitboxPreviewX;
    private int hitboxPreviewY;
    private int hitboxPreviewW;
    private int hitboxPreviewH;
    private int hitboxInspectorX;
    private int hitboxInspectorY;
    private int hitboxInspectorW;
    private int hitboxInspectorH;
    private int hitboxInspectorContentH;
    private int flyoutX;
    private int flyoutY;
    private int flyoutW;
    private int flyoutH;
    private boolean assetPickerOpen;
    /**
     * Maps each asset-picker button instance, by identity, to the action it runs.
     */
    private final Map<Button,Runnable> assetControlActions=new IdentityHashMap<>();
    private boolean profileLoadOpen;
    private boolean profileLoadWaiting;
    private boolean profileLoadRequested;
    private String profileLoadSelectedPath="";
    private int profileLoadScrollbarGrabOffset;
    private boolean saveAsOpen;
    private boolean saveAsOverwriteArmed;
    private String saveAsPathDraft="";

    private boolean globalRulesRequested;
    private boolean hitboxEditorOpen;
    private boolean hitboxPreviewRotating;
    private boolean hitboxPreviewMoving;
    private boolean hitboxPreviewSelected;
    private boolean hitboxPreviewPanning;
    private boolean hitboxTimelineDragging;
    private boolean combatTimelineDragging;
    private boolean combatHitboxMarkerDragging;
    /**
     * Starts at -1, outside any valid index.
     */
    private int combatHitboxMarkerEventIndex=-1;
    private int combatHitboxMarkerRepeatIndex;
    private HitboxSceneSelection hitboxEntityRotationDrag;
    private MobCombatSimulatorLayout.Layout combatSimulatorLayout=MobCombatSimulatorLayout.Layout.empty();
    private final PreviewPlayback hitboxPlayback=new PreviewPlayback();
    private boolean hitboxTargetDummyVisible;
    private float hitboxPreviewYaw;
    private float hitboxPreviewPitch;
    /**
     * The preview model yaw starts at HITBOX_FIXED_MODEL_YAW rather than 0.
     */
    private float hitboxPreviewModelYaw=HITBOX_FIXED_MODEL_YAW;
    private double hitboxPreviewZoom=1;
    private double hitboxPreviewPanX;
    private double hitboxPreviewPanY;
    private double lastPreviewMouseX;
    private double lastPreviewMouseY;
    private double hitboxPreviewModelOffsetX;
    private double hitboxPreviewModelOffsetY;
    private double hitboxPreviewModelOffsetZ;
    private double hitboxPreviewModelScale=1;
    private HitboxSceneSelection hitboxSceneSelection=HitboxSceneSelection.HITBOX;
    private double hitboxTargetDummyOffsetX;
    private double hitboxTargetDummyOffsetY;
    /**
     * The target dummy starts 1 unit along Z, while its X and Y offsets start at 0.
     */
    private double hitboxTargetDummyOffsetZ=1;
    private double hitboxTargetDummyScale=1;
    private float hitboxTargetDummyYaw;
    private String hitboxPreviewMoveHandle="";
    private HitboxTransformMode hitboxModelTransformMode=HitboxTransformMode.MOVE;
    private HitboxTransformMode hitboxVolumeTransformMode=HitboxTransformMode.MOVE;
    private HitboxSceneSelection hitboxTransformContextTarget=HitboxSceneSelection.NPC;
    private final HitboxTransformContextMenu hitboxTransformContextMenu=new HitboxTransformContextMenu();
    /**
     * Filled by captureLoadedHitboxSnapshots in the constructor.
     */
    private final List<MobProfileDocument.HitboxDefinition> loadedHitboxSnapshots=new ArrayList<>();
    private int activeHitboxPoint;
    private RemotePlayer hitboxStevePreview;


    MobEditorScreen(int entityId,MobProfileDocument profile){
        this(entityId,profile,"");
    }
    /**
     * profile must be assigned before draft, because draft is taken from this.profile; a null
     * argument becomes MobProfileDocument.empty(). After clamping the draft, the constructor
     * cleans the json path, snapshots the loaded hitboxes and resets the preview scene, in that
     * order.
     */
    MobEditorScreen(int entityId,MobProfileDocument profile,String jsonPath){
        super(CnpcIronsText.literal(tr("editor.lorvifen_battleworks.mob_profile_editor.screen.title")));
        this.entityId=entityId;
        this.profile=profile==null?MobProfileDocument.empty():profile.copy();
        this.draft=this.profile.primarySpellConfig();
        draft.clamp();currentProfileJsonPath=cleanJsonPath(jsonPath);captureLoadedHitboxSnapshots();resetHitboxPreviewSceneState();
    }
    /**
     * Converts a legacy spell config with MobProfileDocument.fromLegacy and then takes the normal
     * path.
     */
    MobEditorScreen(int entityId,NpcSpellConfig config){ this(entityId,MobProfileDocument.fromLegacy(config)); }



    /**
     * Starts from defaultProfile with the load modal already open. completeListActive then lets
     * only the "load" list take clicks.
     */
    static MobEditorScreen openLoadExisting(int entityId){
        MobEditorScreen screen=new MobEditorScreen(entityId,defaultProfile());
        screen.profileLoadOpen=true;
        return screen;
    }

    /**
     * Starts from defaultProfile with the "rules" section selected, looked up by name through
     * sectionIndexOf.
     */
    static MobEditorScreen openGlobalRules(int entityId){
        MobEditorScreen screen=new MobEditorScreen(entityId,defaultProfile());
        screen.activeSection=sectionIndexOf("rules");
        return screen;
    }
}
