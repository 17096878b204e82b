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
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import net.lorvifen.cnpcirons.CnpcIronsNetwork;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MagicProviderRegistry;
import net.lorvifen.cnpcirons.MobActionDescriptor;
import net.lorvifen.cnpcirons.MobActionRegistry;
import net.lorvifen.cnpcirons.MobCombatFrameEvaluator;
import net.lorvifen.cnpcirons.MobEditorGlobalRules;
import net.lorvifen.cnpcirons.MobHitboxExecutor;
import net.lorvifen.cnpcirons.MobHitboxTransform;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.NpcSpellConfig;
import net.lorvifen.cnpcirons.SpellEntry;
import net.lorvifen.cnpcirons.foundation.LorvifenGameEditorText;
import net.lorvifen.cnpcirons.foundation.api.client.EditorControlUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorJsonViewer;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.EditorAccess;
import net.lorvifen.cnpcirons.foundation.client.EditorNavigationButtons;
import net.lorvifen.cnpcirons.foundation.client.EditorTopbarLayout;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmEntityPreview;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmGuiGeometry;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmInput;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.compat.DrmMinecraft;
import net.lorvifen.cnpcirons.foundation.layout.EditorControlStyle;
import net.lorvifen.cnpcirons.foundation.layout.LabelFlowLayout;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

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

    /**
     * Rectangle held as origin plus size; callers turn it into corners (x + w, y + h) before
     * enabling the scissor.
     *
     * Clip region from labelClip. The main form and modal scroll limits are computed against its
     * height.
     */
    private record ClipRect(int x,int y,int w,int h){}
    /**
     * The value is matched and applied as the selection id, and the label is what the list shows.
     *
     * value is what gets written back on selection; label is only displayed.
     */
    private record FlyoutOption(String value,String label){}
    /**
     * One row of the target-entity selector: the id shown with a checkbox marker, and the type
     * passed to targetEntityTypeDisplay for the second line.
     */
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
     *
     * Order matters: activeSection indexes this array and init clamps it to 0..length-1, so index
     * 0 ("rules") is the default.
     *
     * Order matters: activeSection indexes this array in renderContentPanel, so it must stay
     * between 0 and 5.
     *
     * Section keys in sidebar order. activeSection indexes this array, so renderPatternScrollbars
     * compares SECTIONS[activeSection] with "patterns" and activeSection must stay within 0..5.
     *
     * Indexed by activeSection. renderActiveScrollbars reads SECTIONS[activeSection] directly, so
     * activeSection must stay within 0..5 or that lookup throws.
     *
     * Indexed by activeSection; clipForElement reads the section name from here to decide which
     * inspector rectangle applies.
     *
     * The order matters because activeSection is an index into this array, and the shape code
     * compares the entry at that index with "hitboxes".
     *
     * Order matters: `activeSection` indexes this array, section rows store indices into it, and
     * click handling compares `SECTIONS[activeSection]` against these literal names.
     *
     * Indexed by activeSection, and section checks compare strings against it, so "hitboxes" must
     * stay spelled the same; it sits at index 4.
     *
     * Handlers compare the name at SECTIONS[activeSection], so behaviour follows the section name.
     * Renaming an entry silently disables every branch that tests for the old name.
     *
     * The position in this array is the section index. sectionIndexOf returns 0 both for "rules"
     * and for names it does not know.
     *
     * Indexed by activeSection; targetEntitySelectorVisible reads SECTIONS[activeSection], so
     * activeSection must stay within 0..5 or that lookup throws.
     *
     * `spellListVisible` indexes this array with `activeSection`, so `activeSection` must stay
     * between 0 and 5.
     *
     * The position of each entry is its section index, used by activeSection and SectionPanelRow,
     * and each name also builds translation keys, so reordering or renaming changes both the
     * indices and the text that is looked up.
     */
    private static final String[] SECTIONS={"rules","overview","stats","targeting","hitboxes","patterns"};
    private static final int ANIMATION_FLYOUT_MIN_W=220;
    private static final int ANIMATION_FLYOUT_MAX_W=360;
    private static final int HITBOX_POINT_LIMIT=12;
    private static final float HITBOX_FIXED_MODEL_YAW=90.0F;
    /**
     * Options appear in the shape flyout in this order; each is labelled through hitboxShapeLabel.
     *
     * These are the only shape names accepted. cleanHitboxShape turns anything else into "box".
     */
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
     *
     * A name-based UUID from a fixed string, so the preview player gets the same id on every run.
     */
    private static final UUID STEVE_PREVIEW_UUID=UUID.nameUUIDFromBytes("DRM Hitbox Steve Preview".getBytes(StandardCharsets.UTF_8));

    /**
     * Decides which inspector is built: the hitbox definition, the NPC model or the target.
     *
     * HITBOX is the default, and only that selection copies preview moves back into the hitbox
     * definition.
     */
    private enum HitboxSceneSelection{
        HITBOX,
        NPC,
        TARGET
    }

    /**
     * Holds the state for one scrollable list: an offset, plus whether its thumb is being dragged.
     *
     * `value` is the index of the first visible row; `dragging` also switches the fallback thumb
     * colour.
     *
     * Holds the scroll offset and whether the thumb is being dragged.
     */
    private static final class Scrollbar{
        int value;
        boolean dragging;
    }

    /**
     * A text label placed in a scrolled area. The owner field initializer runs before the
     * constructor body, so each label is tagged with whatever labelOwner was at the moment it was
     * created.
     *
     * A text label placed in the form; y and width stay mutable because reflow rewrites them.
     *
     * Static text placed by the build methods. Being an inner class, owner reads the screen's
     * labelOwner at construction time, so a row keeps the owner that was active when it was added,
     * not when it is drawn.
     *
     * A text label drawn at a position, with a color. Label rows and value or description rows use
     * two different color constants.
     *
     * A queued text label. Only `y` and `width` can change after construction.
     *
     * A text drawn at a fixed position; a width of 0 comes from the four-argument constructor, and
     * null text is stored as an empty string.
     *
     * Text line queued with its position and color; being an inner class lets each instance
     * capture labelOwner when it is built.
     *
     * Inner class, so each row records the screen's labelOwner at the moment it is created; a null
     * text becomes an empty string, and the shorter constructor leaves width at 0.
     *
     * `owner` is captured from `labelOwner` at construction, so rows must be created while the
     * intended owner is current. A width of 0 means stretch toward the editor's right edge.
     *
     * A label queued for drawing. Its owner is frozen from labelOwner at construction, which is
     * how the hitbox inspector's labels are told apart from main-form labels.
     *
     * A label placed at a screen position; a width of 0 is the default when no width is given.
     */
    private final class RowText{
        final int x;
        final int color;
        int y;
        int width;
        final String text;
        /**
         * Captured from labelOwner when the row is created, so builders must set labelOwner before
         * adding rows for a given area.
         *
         * Set by a field initializer from the enclosing screen's labelOwner at construction time.
         * Changing labelOwner later does not affect rows that already exist.
         *
         * Field initializers run as each instance is built, so this keeps the value `labelOwner`
         * had when the label was created.
         *
         * Initialized from the enclosing screen when the object is created, so the owner is
         * whatever labelOwner held at that moment.
         *
         * Captured at construction, so changing labelOwner afterwards does not move rows already
         * queued.
         *
         * Captured when the row is created, so later changes to labelOwner do not move a row to
         * another owner.
         */
        final String owner=MobEditorScreen.this.labelOwner;
        // Width 0 is used for plain labels; only value and description rows pass an explicit
        // width.
        // A width of 0 is the default when the caller gives none.
        /**
         * The four-argument form passes a width of 0.
         *
         * Width 0 is passed when the caller gives no width.
         *
         * A null text is stored as an empty string, so drawing code never sees null. The
         * four-argument constructor passes a width of 0.
         */
        RowText(int x,int y,String text,int color){
            this(x,y,text,color,0);
        }
        // Null text is stored as "" so measuring and drawing never see null.
        // Null text is stored as an empty string, so code reading the row never gets null.
        // Null text is stored as an empty string, so later reads never see null.
        // Null text is stored as an empty string so later measuring and drawing never see
        // null.
        // Null text is stored as an empty string so drawing never has to check for null.
        // Null text becomes an empty string, so drawing code never sees null.
        // A null text becomes an empty string, so drawing never receives null.
        /**
         * A null text becomes "", so the text field always holds a string. The four-argument
         * constructor passes width 0.
         */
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
     *
     * Screen-space text field tied to a setter; y is the only position value that can change after
     * construction.
     *
     * Text field placement and write-back: setter pushes edits out, value holds the current text,
     * and y can change after construction.
     *
     * Holds one editable text input. x, width and maxLength are fixed, while y and the current
     * value can change after creation.
     *
     * Holds one text field's live edit state. The caret and anchor apply to whichever binding has
     * focus. The owner is frozen from labelOwner at construction, like RowText.
     *
     * Editable field state: id, geometry, length limit, current text and the setter that is called
     * on every edit.
     *
     * value holds the current field text; setter pushes edits back to wherever the binding came
     * from.
     */
    private final class TextBinding{
        final String id;
        final int x;
        final int width;
        final int maxLength;
        /**
         * `value` is mutable while `setter` stays fixed; `owner` scopes click tests to that
         * owner's clip rect.
         */
        int y;
        final TextSetter setter;
        /**
         * Same owner capture as RowText; reflow groups and clips fields by this value.
         *
         * Captures the screen's labelOwner at construction time, which later lets click handling
         * tell modal fields apart from panel fields.
         *
         * Field initializers run before the constructor body, so owner records labelOwner as it is
         * when the binding is created.
         *
         * Captures labelOwner when the binding is created; the main drawing pass passes it to
         * labelClip to choose the clip region.
         *
         * Taken from labelOwner at construction, like RowText.owner.
         *
         * Captures `labelOwner` at construction time, so a field keeps the owner that was current
         * when it was built.
         */
        final String owner=MobEditorScreen.this.labelOwner;
        /**
         * Changed in place by replaceTextSelection; addTextField always supplies a non-null start
         * value.
         */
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

    /**
     * The Save button is enabled only when this is zero or more, or when currentProfileJsonPath is
     * not blank.
     *
     * A negative value means there is no target entity: loadFromTarget refuses to run, and save
     * writes only JSON or opens save-as.
     *
     * A negative value means no entity is bound; targetLabel and saveHint test for entityId >= 0.
     */
    private final int entityId;
    /**
     * The document being edited; every field callback below assigns into it directly rather than
     * into a copy.
     *
     * Document being edited; hitbox fields and point coordinates are written into it directly by
     * the inspector field callbacks.
     *
     * The document being edited in place; `buildPatternsControls` replaces its null pattern
     * collections with empty ones before reading them.
     *
     * The document being edited; setters passed to the field helpers write straight into its
     * actions and patterns.
     *
     * Document being edited; the texture, pattern and flow helpers read it and write to it
     * directly.
     */
    private final MobProfileDocument profile;
    /**
     * Spell picks from the list write `spellId` and `level` here first, then copy them into the
     * selected pattern's spell action.
     *
     * Declared final, so the methods below copy values into this object field by field rather than
     * replacing it.
     */
    private final NpcSpellConfig draft;
    private final List<SpellEntry> allSpells=new ArrayList<>();
    /**
     * Spells currently listed; renderSpellList turns each into a two-line name/id label and
     * matches ids against draft.spellId.
     *
     * Backs the visible spell list; a click maps to `filteredSpells.get(spellScroll.value + row)`.
     */
    private final List<SpellEntry> filteredSpells=new ArrayList<>();
    private final List<String> assetEntries=new ArrayList<>();
    /**
     * Known profile JSON paths. profileJsonPathExists compares against them ignoring case and
     * slash direction, and confirmSaveAs adds new paths and re-sorts the list.
     */
    private final List<String> profileLoadEntries=new ArrayList<>();
    /**
     * Entity ids with their types, read by targetEntityModIds after ensureTargetEntityEntries has
     * run.
     *
     * Filled once on first use by ensureTargetEntityEntries and then reused for every filter pass.
     */
    private final List<TargetEntityEntry> targetEntityEntries=new ArrayList<>();
    /**
     * These three lists are walked on every draw and click; each entry remembers the label owner
     * that was current when it was created.
     *
     * Drawing records for every button added, including disabled ones that have no widget behind
     * them.
     */
    private final List<StyledButton> styledButtons=new ArrayList<>();
    /**
     * Each field's id prefix decides which drawing pass shows it; see fieldMatchesTextPass.
     *
     * Text fields for the current layout, searched by id in focusedTextField.
     */
    private final List<TextBinding> textFields=new ArrayList<>();
    /**
     * LinkedHashMap keeps the field drafts in insertion order.
     *
     * Keyed by text field id; resetProfileFileBrowser removes the "profile_load_search" draft so a
     * stale search string does not come back after changing folders.
     *
     * Holds the in-progress text of the focused field by id, so addTextField can show what the
     * user typed rather than the model value when the widgets are rebuilt.
     *
     * Unsaved text per field key, such as "save_as_path", kept in insertion order.
     */
    private final Map<String,String> textFieldDrafts=new LinkedHashMap<>();
    /**
     * Filled by the build methods as they lay out rows. Each entry carries its own coordinates and
     * owner tag.
     *
     * Label rows gathered while widgets are built; each row keeps the labelOwner that was current
     * when it was created.
     *
     * Rows appended by addSummaryRows, each keeping its coordinates, color and captured owner.
     *
     * Holds labels queued by drawHitboxFieldLabel when it is called without a graphics object, so
     * a layout pass can gather text without drawing.
     *
     * Labels to draw, each tagged with the labelOwner that was current when it was created.
     */
    private final List<RowText> rowTexts=new ArrayList<>();
    /**
     * One EditorLabelList per list name, created on first use and reused afterwards.
     *
     * Lists are keyed by name, such as "load" for the profile-load list (reset when its search
     * changes) and "hitbox" for the outliner list.
     *
     * Keyed by list name: the callbacks here look up "spell" and "flyout" and reset that list when
     * its search text changes.
     *
     * Keyed by list name; the targeting code only uses "target" and checks containsKey first,
     * because that entry may not exist yet.
     *
     * Keyed by list name; the "event" list built by the pattern maker is fetched by that key when
     * drawing the manager view.
     *
     * Label lists keyed by name ("spell", "target", "pattern"); renderPatternScrollbars reads
     * "pattern" directly and may find none, hence its null check.
     *
     * Label lists kept per pop-up under the keys "load" and "flyout", created on demand, so every
     * reset checks whether the key exists first.
     *
     * Keyed by list name; the "target" entry is reset whenever a target filter changes.
     *
     * On release every list receives the event, but on drag only lists whose key passes
     * completeListActive are offered it.
     *
     * Keyed by list name. Wheel events go to each list that completeListActive reports as active,
     * and the "target" list only gets them while the pointer is inside the "main" clip.
     *
     * Keyed by "spell", "asset", "target", "load" and "flyout"; every present entry is reset
     * whenever a search field changes.
     *
     * Keyed by list name; "pattern" and "target" are used below, and every access first checks
     * that the key exists.
     *
     * Completion lists by key; openMobProfileSource resets the one under "load" when it exists.
     *
     * Holds the completion lists under the keys "spell" and "asset". Every lookup first checks
     * `containsKey`, so a missing list is skipped and never dereferenced.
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
    /**
     * formBarOwner holds the key of the scrollbar being dragged; the value "main" makes the main
     * form bar draw as dragging. mainFormContentH is compared against the "main" clip height to
     * decide whether that bar is shown at all.
     *
     * A non-blank owner marks a form-bar drag in progress; a left-button release resets it to
     * empty.
     */
    private String formBarOwner="";
    private int formBarGrab;
    /**
     * Pixel offset of the hitbox editor modal, kept between 0 and modalContentH minus the modal
     * clip height.
     */
    private int modalScroll;
    /**
     * Used as the total content height for the modal scrollbar drawn while the hitbox editor is
     * open.
     */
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
     *
     * Tag copied into each new RowText. The build methods set it to "main" for their section and
     * restore the previous value in a finally block.
     *
     * Read by RowText's field initializer, so it has to be set before a row is constructed.
     *
     * Region tag picked up by every RowText when it is constructed, so it must be set before texts
     * for a region are added.
     *
     * Every RowText copies this value into its owner field when it is built. Code that wants
     * labels tagged differently must set this first and restore it afterwards, as
     * buildHitboxEditorControls does with "modal".
     *
     * Captured by RowText and TextBinding through their field initialisers, so it must be set
     * before they are constructed.
     *
     * Read by the RowText and TextBinding field initializers at construction, so it must be set
     * before a row is created, as the inspector helpers do.
     *
     * StyledButton, RowText and TextBinding copy this value into their own owner field when they
     * are constructed, so it must be set before those objects are created.
     */
    private String labelOwner="";
    /**
     * Pixel offset of the main form, moved 30 px per wheel notch and capped at mainFormContentH
     * minus the clip height.
     */
    private int mainFormScroll;
    private int mainFormContentH;
    /**
     * IdentityHashMap keys on the Button object itself rather than equals(), so every button
     * instance keeps its own clip.
     *
     * Keyed by identity and refilled on every reflow with the clip rectangle of the area each
     * moved button belongs to.
     *
     * IdentityHashMap keys on the Button instance itself, so two buttons that compare equal still
     * keep separate clip rectangles.
     */
    private final Map<Button,ClipRect> labelButtonClips=new IdentityHashMap<>();
    /**
     * For the row lists, value is a first-row index stepped by one per notch. The two inspector
     * bars step in pixels instead.
     */
    private final Scrollbar spellScroll=new Scrollbar();
    private final Scrollbar assetScroll=new Scrollbar();
    private final Scrollbar targetEntityScroll=new Scrollbar();
    private final Scrollbar patternListScroll=new Scrollbar();
    /**
     * Scroll offset of the inspector column, always clamped to between 0 and
     * `patternInspectorContentH - patternInspectorH`.
     */
    private final Scrollbar patternInspectorScroll=new Scrollbar();
    private final Scrollbar managerStepScroll=new Scrollbar();
    private final Scrollbar hitboxListScroll=new Scrollbar();
    private final Scrollbar hitboxInspectorScroll=new Scrollbar();
    private final Scrollbar flyoutScroll=new Scrollbar();
    private final Scrollbar profileLoadScroll=new Scrollbar();
    private final MobPatternMakerCanvas patternMakerCanvas=new MobPatternMakerCanvas();
    /**
     * Loaded from MobCombatSimulatorLayoutStore when the screen is constructed.
     *
     * Loaded once at construction and shared by every simulator button callback; it is saved back
     * to the layout store only when the layout is reset or reported as recovered.
     *
     * Loaded once when the screen is built and shared by every panel toggle, which saves it back
     * after each change.
     *
     * Loaded once when the screen is created; its collapsed flag for the sections panel decides
     * whether the sidebar lists rows.
     *
     * Camera, focus, panel collapse and bounds toggles for the simulator, loaded once when the
     * screen is created.
     *
     * Loaded once when the screen is built; resetHitboxPreviewSceneState restarts it and resets
     * its view but does not reload it.
     *
     * Loaded once, when the screen is constructed, and passed to scene picking together with the
     * layout's scene.
     *
     * Loaded once when the screen is built; panel collapse toggles in the sections panel write it
     * back through the same store.
     *
     * Loaded once when the screen is built; the store is written again each time a panel drag
     * ends.
     *
     * Loaded once when the screen is built, so zoom and scene focus start from the stored state.
     *
     * Loaded once, when the screen object is constructed.
     */
    private final MobCombatSimulatorState combatSimulatorState=MobCombatSimulatorLayoutStore.load();

    private String spellSearch="";
    private String assetSearch="";
    /**
     * Current profile-load search text; while it is blank and its field is unfocused, a hint is
     * drawn in its place.
     */
    private String profileLoadSearch="";
    private String profileLoadFolder="";
    private boolean profileLoadAncestors;
    private static final String PROFILE_FILE_ROOT="mobs";
    private String mobEffectSearch="";
    /**
     * Empty means the profile has no backing JSON file, so save falls back to save-as when there
     * is also no entity.
     *
     * Blank means no JSON file; saveHint only shows the path when this is non-blank.
     */
    private String currentProfileJsonPath="";
    private String targetEntitySearch="";
    /**
     * Target filters start at "all" and sorting starts at "id", so at first the full entity list
     * is shown.
     *
     * "all" means no filtering; a blank flyout choice also falls back to "all".
     *
     * "all" disables a filter; each of these string states is advanced by its matching next*
     * method.
     *
     * The value "all" turns the type filter off, as it does for the mod and view filters below.
     */
    private String targetEntityTypeFilter="all";
    private String targetEntityModFilter="all";
    /**
     * Current state for the view-filter and sort buttons; each click swaps it for the value
     * returned by nextTargetEntityViewFilter or nextTargetEntitySortMode.
     *
     * "selected" and "unselected" keep only checked or only unchecked ids; any other value shows
     * both.
     */
    private String targetEntityViewFilter="all";
    /**
     * "mod" sorts by namespace and then by full id; any other value sorts by full id alone.
     */
    private String targetEntitySortMode="id";
    private String assetPickerKind="";
    private String assetFolder="";
    private boolean assetAncestors;
    /**
     * Cache key for `textureChoices`. Opening the picker sets it to null, which forces the next
     * call to rebuild the rows.
     */
    private String assetChoiceKey;
    private List<String> assetChoices=List.of();
    /**
     * Set by a right click on a canvas node just before the node context flyout opens; a step
     * index of -1 means an event node rather than a step.
     *
     * Context-menu target: an empty id with step index -1 means nothing is targeted, and a
     * negative step index means the menu belongs to the whole flow.
     */
    private String patternNodeContextFlowId="";
    /**
     * Both the pattern node context step index and the drag step index start at -1, which is
     * outside any valid index.
     *
     * A value of -1 means the node context menu was opened on an event, so only the delete_event
     * option is offered; zero or more means a step node.
     */
    private int patternNodeContextStepIndex=-1;
    /**
     * "manager" sends `buildPatternsControls` to `buildPatternMakerControls`; only "editor" can
     * show the spell rail.
     *
     * Compared against "editor" and "manager" when drawing the patterns section.
     *
     * Either "editor" or "manager"; canvas hit testing, node dragging and panning only happen in
     * "manager" mode of the patterns section.
     *
     * Either "editor" or "manager". Only "manager" enables canvas zoom on the wheel and the Delete
     * shortcut.
     *
     * Either "editor" or "manager"; adding or editing a step switches between them.
     *
     * Holds "editor" or "manager"; sectionPanelRows compares it to mark the active pattern
     * sub-row.
     */
    private String patternMode="editor";
    /**
     * Category last chosen by one of the category or branch buttons; the buttons write it before
     * rebuilding.
     *
     * Requested action tab for the selected pattern, "attack" by default.
     * activePatternActionCategory checks it against the actions the pattern actually holds before
     * it is used.
     */
    private String patternActionCategory="attack";
    /**
     * Chooses the list start offset in flyoutListY; any kind other than the two it checks uses the
     * default offset.
     *
     * An empty or unknown kind produces no options, so only the "none" placeholder is shown.
     */
    private String flyoutKind="";
    /**
     * Id of the focused text field, compared against ids such as profile_load_search.
     *
     * Holds the id of the TextBinding being edited, or "" when no field has focus.
     *
     * Empty when no field is focused; otherwise the id of the TextBinding that receives keyboard
     * edits.
     */
    private String focusedField="";
    /**
     * Caret and anchor are character offsets, and the text between them is the selection; both are
     * clamped to the text length when drawn.
     *
     * Caret and anchor mark the two ends of the selection. Ctrl+A sets them to the full length and
     * 0, and moving without Shift sets both to the same index.
     *
     * The selection runs between caret and anchor in either order; when they are equal there is no
     * selection.
     *
     * The caret and anchor are equal when no text is selected, as saveAs sets them.
     */
    private int focusedFieldCaret;
    private int focusedFieldAnchor;
    /**
     * When set and nothing is selected, typed text replaces as many characters as it inserts
     * instead of pushing them to the right.
     */
    private boolean focusedFieldOverwrite;
    /**
     * Index into SECTIONS. sectionIndex returns it when the requested name gives no usable index.
     */
    private int activeSection;
    /**
     * Index into profile.patterns, stepped with modulo arithmetic by the outliner buttons so it
     * wraps at both ends.
     */
    private int activePattern;
    /**
     * Reset to 0 when a different flow is selected, because the old step index belonged to the
     * previous flow.
     *
     * A negative value makes Delete remove the whole event flow instead of a single step.
     */
    private int activeManagerStep;
    /**
     * Index into profile.hitboxes. loadedHitboxSnapshot also uses it as a position in
     * loadedHitboxSnapshots when no snapshot id matches.
     */
    private int activeHitbox;
    /**
     * Index into profile.afterActions.steps of the step being edited. It may be left out of range
     * by other edits, so buildAfterActionsControls clamps it before any use.
     */
    private int activeAfterStep;

    /**
     * This and the following list, inspector and preview geometry fields are zeroed at the start
     * of buildSectionControls and set again only by the builder of the section that shows them.
     *
     * The target-entity list region, recorded in buildTargetingControls; that builder only
     * reserves vertical space for the list and adds no row widgets for it.
     *
     * Geometry of the target entity list, read by the click handler to turn a y position into a
     * row at 20 pixels per row.
     *
     * The list and inspector rectangles are recorded elsewhere. mouseScrolled only reads them for
     * hit tests, so they are stale until that code runs.
     *
     * Layout geometry written outside these methods; while a width or row count is 0 the matching
     * scrollbar hit test stays false.
     */
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListW;
    private int targetEntityVisibleRows;
    /**
     * List and inspector geometry is saved on every build so code running outside the build can
     * use the current bounds.
     */
    private int patternListX;
    private int patternListY;
    private int patternListW;
    private int patternListVisibleRows;
    /**
     * The inspector bounds are all reset to zero each time the pattern maker controls are built.
     *
     * When patternInspectorW is above zero and the spell list is visible, magicListX places the
     * list to the right of this inspector.
     */
    private int patternInspectorX;
    /**
     * Screen y of the pattern inspector's content origin, used with patternInspectorScroll to
     * place rows.
     */
    private int patternInspectorY;
    private int patternInspectorW;
    /**
     * The pattern row helpers add their rows only while this is positive.
     */
    private int patternInspectorH;
    /**
     * Written at the end of a build, so the clamp near the start of the next build uses the
     * previous pass's height.
     */
    private int patternInspectorContentH;
    /**
     * Replaced by the canvas's own layout result during reflow, when the patterns section is in
     * "manager" mode.
     *
     * Starts empty and is replaced by each build of the pattern maker; drawing clips the canvas to
     * its bounds.
     */
    private MobPatternMakerCanvas.LayoutState patternMakerLayout=MobPatternMakerCanvas.LayoutState.empty();
    private boolean patternMakerPanning;
    private boolean patternMakerNodeDragging;
    /**
     * An empty id and a step of -1 mean no node drag is in progress; a panning start resets them
     * to these values.
     *
     * An empty id together with step index -1 means no pattern-maker node is being dragged; the
     * release handler restores both.
     *
     * Drag target; an empty id makes patternFlowById return null, so movePatternMakerNode does
     * nothing.
     */
    private String patternMakerDragFlowId="";
    private int patternMakerDragStepIndex=-1;
    /**
     * Pan and zoom are handed to the canvas layout; the reset-view button sets them back to 0, 0
     * and 1.
     */
    private double patternMakerPanX;
    private double patternMakerPanY;
    /**
     * Zoom factors start at 1.
     *
     * Starts at 1.0; node drags treat any zoom below 0.55 as 0.55.
     *
     * Kept between 0.55 and 1.8 by wheel zoom on the manager canvas.
     */
    private double patternMakerZoom=1;
    private int managerStepListX;
    private int managerStepListY;
    private int managerStepListW;
    private int managerStepVisibleRows;
    /**
     * The hitbox list rectangle and row count, written on every build and zeroed whenever the
     * outliner content is hidden.
     */
    private int hitboxListX;
    private int hitboxListY;
    private int hitboxListW;
    private int hitboxListVisibleRows;
    /**
     * Scene preview rectangle, copied from the computed scene rect on every build.
     */
    private int hitboxPreviewX;
    private int hitboxPreviewY;
    private int hitboxPreviewW;
    private int hitboxPreviewH;
    /**
     * Inspector viewport in screen space, zeroed when it is hidden or the scene is focused.
     */
    private int hitboxInspectorX;
    private int hitboxInspectorY;
    private int hitboxInspectorW;
    private int hitboxInspectorH;
    /**
     * Inspector content height in content space, starting from the 24-pixel initial offset, used
     * to limit the scroll offset.
     */
    private int hitboxInspectorContentH;
    private int flyoutX;
    private int flyoutY;
    private int flyoutW;
    private int flyoutH;
    private boolean assetPickerOpen;
    /**
     * Maps each asset-picker button instance, by identity, to the action it runs.
     *
     * Identity keys, so each recreated Button maps to its own action; cleared on every init.
     *
     * Identity map keyed by widget instance; being a key here is what separates asset controls
     * from other buttons when the styled buttons are drawn.
     *
     * Keyed by button identity rather than equality. `handleAssetPickerClick` uses it to run a
     * picker button's action directly while the picker swallows clicks.
     */
    private final Map<Button,Runnable> assetControlActions=new IdentityHashMap<>();
    private boolean profileLoadOpen;
    /**
     * While set, both the load and save-as flyouts suppress the primary button hover and show a
     * loading or checking message.
     */
    private boolean profileLoadWaiting;
    /**
     * Set once the path list has been asked for or received, so it records that a request happened
     * even after profileLoadWaiting is cleared.
     */
    private boolean profileLoadRequested;
    /**
     * Path of the highlighted load entry; if the filtered list does not contain it, indexOf yields
     * -1 and no row gets the selected index.
     */
    private String profileLoadSelectedPath="";
    private int profileLoadScrollbarGrabOffset;
    private boolean saveAsOpen;
    /**
     * Cleared whenever the save-as path text changes.
     *
     * When set, the save-as primary button reads as overwrite and a warning line appears under the
     * name field.
     *
     * Set by the first confirm on an existing path, so that only a second confirm overwrites it.
     */
    private boolean saveAsOverwriteArmed;
    private String saveAsPathDraft="";

    /**
     * Guards the one-time global rules request made by buildGlobalRulesControls.
     */
    private boolean globalRulesRequested;
    /**
     * Switches the screen into hitbox editing, which hides the normal widgets and sidebar while
     * drawing.
     *
     * Gates renderHitboxEditor. It is cleared there when the selected pattern or action becomes
     * null.
     */
    private boolean hitboxEditorOpen;
    /**
     * These four drag flags are cleared together whenever the selection, transform mode or context
     * menu changes, so a drag in progress does not carry over to another object.
     *
     * These drag flags are set on mouse press in the hitbox scene and are all cleared together
     * when the editor closes.
     */
    private boolean hitboxPreviewRotating;
    private boolean hitboxPreviewMoving;
    /**
     * Set by every nudge or reset of a hitbox or action rotation or transform, so an edit also
     * selects the previewed volume.
     *
     * When false, hitboxMoveHandleAt tests only the shape body and answers "plane" or ""; when
     * true, handles are drawn and tested first.
     *
     * Cleared whenever a hitbox is created, copied or deleted, so the preview selection never
     * outlives a change to the hitbox list.
     *
     * Only set to true, when restoreHitboxFromLoaded succeeds.
     */
    private boolean hitboxPreviewSelected;
    private boolean hitboxPreviewPanning;
    private boolean hitboxTimelineDragging;
    private boolean combatTimelineDragging;
    private boolean combatHitboxMarkerDragging;
    /**
     * Starts at -1, outside any valid index.
     *
     * -1 while no timeline marker is being dragged; otherwise it holds the event and repeat of the
     * grabbed marker.
     *
     * -1 means no hitbox marker is held; the repeat index goes back to 0 on release.
     */
    private int combatHitboxMarkerEventIndex=-1;
    private int combatHitboxMarkerRepeatIndex;
    /**
     * The object being rotated by a drag, or null when none; resetHitboxPreviewSceneState clears
     * it.
     *
     * Set to NPC or TARGET when a left click in the scene picks that entity, so that a later drag
     * can rotate it.
     *
     * Null means no entity rotation; NPC or TARGET chooses which yaw a left drag changes.
     */
    private HitboxSceneSelection hitboxEntityRotationDrag;
    /**
     * Starts empty and is replaced on every build with the rectangles computed from the current
     * workspace and state.
     *
     * Starts empty, so renderHitboxesSection returns early (scene width 0) until a real layout is
     * assigned.
     *
     * Starts empty; combatSceneEntityAt reads its scene for picking.
     *
     * Cached panel geometry; on the hitboxes section, sectionsPanelFrame reuses its sections
     * rectangle when that rectangle is non-empty.
     */
    private MobCombatSimulatorLayout.Layout combatSimulatorLayout=MobCombatSimulatorLayout.Layout.empty();
    private final PreviewPlayback hitboxPlayback=new PreviewPlayback();
    /**
     * Set when the target row in the outliner is chosen.
     */
    private boolean hitboxTargetDummyVisible;
    /**
     * Camera yaw applied after each action's own rotation in every volume projection, so changing
     * it spins the whole preview without touching the action.
     *
     * Preview camera yaw in degrees; it is added to the action's own rotationYaw when dragging
     * points or resizing, so those drags follow the rotated box.
     */
    private float hitboxPreviewYaw;
    private float hitboxPreviewPitch;
    /**
     * The preview model yaw starts at HITBOX_FIXED_MODEL_YAW rather than 0.
     *
     * The preview model starts turned 90 degrees.
     *
     * Model yaw kept with a 90-degree offset; the renderer receives hitboxPreviewModelYaw - 90, so
     * the default 90 yields 0.
     *
     * Starts at 90 and is changed only by nudgeHitboxModelYaw, which clamps it to plus or minus 360
     * instead of wrapping.
     *
     * Base facing of the NPC model; hitboxModelYaw adds the camera yaw to it, and
     * resetHitboxPreviewModelView puts it back to 90.
     */
    private float hitboxPreviewModelYaw=HITBOX_FIXED_MODEL_YAW;
    /**
     * Multiplies the base unit in hitboxPreviewUnit before the 10..92 limit, so zooming past that
     * range has no visible effect.
     *
     * Each wheel notch multiplies this by 1.12 (up) or 0.89 (down), clamped to 0.5–1.8, so 1.0
     * becomes 1.12 and then 1.2544.
     */
    private double hitboxPreviewZoom=1;
    /**
     * Pan values are screen pixels added to the origin, not world units.
     */
    private double hitboxPreviewPanX;
    private double hitboxPreviewPanY;
    /**
     * Press position recorded whenever a rotate, move or pan begins, so later movement can be
     * measured from it.
     *
     * Pointer position recorded when a scene rotate, pan or entity drag starts, used as the origin
     * for movement deltas.
     */
    private double lastPreviewMouseX;
    private double lastPreviewMouseY;
    private double hitboxPreviewModelOffsetX;
    private double hitboxPreviewModelOffsetY;
    private double hitboxPreviewModelOffsetZ;
    private double hitboxPreviewModelScale=1;
    /**
     * Starts on the hitbox definition; only the outliner's NPC and target buttons change it here.
     *
     * Only HITBOX lets the volume preview draw its selection outline and handles.
     *
     * Point handles on polygons and sweeps are drawn only while this is HITBOX.
     */
    private HitboxSceneSelection hitboxSceneSelection=HitboxSceneSelection.HITBOX;
    /**
     * The Z offset starts at 1.0, so the dummy first appears one unit along Z from the hitbox
     * preview origin rather than on top of it.
     *
     * Dummy offsets are in the same world space that projectHitboxPoint receives for hitbox
     * points; Z starts at 1.0.
     *
     * Target-dummy position on the ground, changed only by the "target_plane" handle and kept
     * within ±32 on each axis.
     */
    private double hitboxTargetDummyOffsetX;
    private double hitboxTargetDummyOffsetY;
    /**
     * The target dummy starts 1 unit along Z, while its X and Y offsets start at 0.
     *
     * The dummy starts 1 along Z and at 0 on X and Y.
     *
     * Starts at 1.0, but resetHitboxTargetDummy sets it to 2.0.
     */
    private double hitboxTargetDummyOffsetZ=1;
    /**
     * Scales both the dummy's drawn size and the width and height of the Target record.
     */
    private double hitboxTargetDummyScale=1;
    private float hitboxTargetDummyYaw;
    /**
     * Name of the handle being dragged; empty means no handle drag.
     *
     * Name of the handle being dragged; blank or null makes every drag a no-op.
     *
     * Blank when nothing is being moved; target drags use target_plane, other drags store the
     * handle string found under the cursor.
     *
     * Empty string means no move handle is active.
     *
     * Cleared together with the drag flags when Escape closes the hitbox editor.
     */
    private String hitboxPreviewMoveHandle="";
    /**
     * The model and the volume keep separate modes, and MOVE is the resting mode that
     * clearHitboxActionGizmoIfActive checks against.
     */
    private HitboxTransformMode hitboxModelTransformMode=HitboxTransformMode.MOVE;
    /**
     * MOVE draws axis arrows; any other mode goes through drawHitboxShapeEditHandles.
     *
     * Chooses which handle set hitboxMoveHandleAt tests: rotation handle, box face handles, or
     * move axes.
     */
    private HitboxTransformMode hitboxVolumeTransformMode=HitboxTransformMode.MOVE;
    /**
     * Decides which transform mode activeHitboxContextMode reports: the volume mode for HITBOX, the
     * model mode for NPC and TARGET.
     *
     * Fixed when the context menu opens, so a later menu choice still applies to that object even
     * if the selection changes meanwhile.
     */
    private HitboxSceneSelection hitboxTransformContextTarget=HitboxSceneSelection.NPC;
    private final HitboxTransformContextMenu hitboxTransformContextMenu=new HitboxTransformContextMenu();
    /**
     * Filled by captureLoadedHitboxSnapshots in the constructor.
     *
     * Deep copies made by captureLoadedHitboxSnapshots, so later edits to profile.hitboxes do not
     * change them.
     */
    private final List<MobProfileDocument.HitboxDefinition> loadedHitboxSnapshots=new ArrayList<>();
    /**
     * Index into the selected hitbox's points, shared by sweep and polygon editing and clamped
     * each build.
     *
     * Index of the highlighted point handle, matching the order points are projected in; it is set
     * by hitboxMoveHandleAt, and an index past the list just highlights nothing.
     *
     * Index into the action's point list; it can go stale when points are removed, so the drag
     * code clamps it before use.
     *
     * Selected index into the current action's hitbox point list; the point helpers clamp it after
     * each change, and clearHitboxPoints resets it to 0.
     */
    private int activeHitboxPoint;
    /**
     * Stays null if reflective creation fails, which makes stevePreviewEntity retry creation on
     * its next call.
     */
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

	/*
	 * Builds and lays out the editing screen for one mob profile, split into six sections chosen by
	 * activeSection. Every init() recreates all widgets: the top bar, the active section's controls,
	 * then any open overlay (asset picker, profile load, save-as, hitbox editor, flyout, spell list).
	 * Each builder records what it creates in styledButtons, textFields and rowTexts, tagged with the
	 * labelOwner area current at creation. reflowCompleteLabels runs last: it measures wrapped label
	 * text, pushes later rows down and moves the real buttons to match. It also clamps each area's
	 * scroll to its new content height. The per-area x/y/width fields are zeroed before every rebuild
	 * and refilled by the section builder, so a zero width means that area is absent.
	 */

	/**
	 * Screen geometry passed into the build methods; mainX/mainW and contentY/contentH mark the
	 * main column and the scrollable content band inside the outer left/top/width/height frame.
	 *
	 * Screen regions passed into the builders. Targeting uses contentY+contentH as the bottom edge
	 * when it sizes the entity list.
	 *
	 * Screen geometry passed into the builder; here it is only used to derive the section and
	 * floating workspaces.
	 *
	 * `contentY` and `contentH` mark the usable vertical region; list rows and inspector height
	 * are both fitted to its bottom edge.
	 *
	 * Screen geometry handed to section renderers; the magicList* helpers derive the spell list
	 * bounds from it.
	 *
	 * Screen geometry returned by layout() and used to derive the workspace, panel frames and
	 * editor box.
	 *
	 * mainX and mainW bound the working area inside the 8 px margins; contentY and contentH mark
	 * the area below the 50 px header.
	 */
	private record Layout(int left, int top, int width, int height, int mainX, int mainW, int contentY, int contentH) {}

	/**
	 * Bounds of the hitbox editor overlay; drag handling rebuilds its inner scene and timeline
	 * positions from these.
	 *
	 * Hit-test rectangle in editor coordinates, from hitboxEditorBox.
	 */
	private record HitboxEditorBox(int x, int y, int w, int h) {}

	/**
	 * A button that draws nothing and plays no sound; the screen renders it itself.
	 *
	 * Vanilla button that draws nothing and plays no click sound, used only for hit testing and
	 * press handling; the visible styling comes from the matching StyledButton entry.
	 *
	 * Draws nothing and plays no click sound, so it works only as a click area; getRectangle reads
	 * the live position through the getters.
	 */
	private static final class InvisibleButton extends Button {
		/**
		 * These copies keep the construction position; getRectangle reads the live getters
		 * instead, so it follows later setY calls made during reflow.
		 */
		private final int x;
		private final int y;
		private final int width;
		private final int height;

		InvisibleButton(int x, int y, int width, int height, Button.OnPress press) {
			super(x, y, width, height, CnpcIronsText.literal(""), press, Button.DEFAULT_NARRATION);
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		/**
		 * Left empty so the widget draws nothing and the screen paints it.
		 *
		 * Left empty so the vanilla look never shows over the custom drawing.
		 */
		protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

		/**
		 * Empty, so pressing these buttons makes no sound.
		 */
		public void playDownSound(SoundManager soundManager) {}

		/**
		 * Built from the widget's current getters, so it follows any later change to the widget's
		 * position.
		 */
		public ScreenRectangle getRectangle() {
			return new ScreenRectangle(getX(), getY(), getWidth(), getHeight());
		}
	}

	@Override
	protected void init() {
		// Widgets are rebuilt from scratch on every init, so all records of the previous set are
		// dropped first.
		styledButtons.clear();
		assetControlActions.clear();
		textFields.clear();
		rowTexts.clear();
		// Spells load once; later inits reuse the list.
		if (allSpells.isEmpty()) loadSpells();
		// profileLoadRequested keeps a re-init, such as a resize, from asking for the list again
		// while the load overlay stays open.
		if (profileLoadOpen && !profileLoadRequested) requestProfileLoadList();
		activeSection = clamp(activeSection, 0, SECTIONS.length - 1);
		updateFiltered();
		buildTopbar();
		buildSectionControls();
		// Must run after all builders, because it positions everything they recorded.
		reflowCompleteLabels();
	}

	private final Map<Button, DrmUiSkinRenderer.ToolbarIcon> navigationIcons = new IdentityHashMap<>();

	/**
	 * Every navigation button is 20 px tall; the icon defaults to BACK at x 16 and FORWARD
	 * elsewhere, and addTopbarButton overwrites it.
	 */
	private Button addNavigationButton(int x, int y, int width, String label, Button.OnPress action) {
		Button button = addRenderableWidget(new InvisibleButton(x, y, width, 20, action));
		button.setMessage(CnpcIronsText.literal(label));
		styledButtons.add(new StyledButton(button, x, y, width, label, false, -1, false));
		navigationIcons.put(button, x == 16 ? DrmUiSkinRenderer.ToolbarIcon.BACK : DrmUiSkinRenderer.ToolbarIcon.FORWARD);
		return button;
	}

	private Button addTopbarButton(int x, DrmUiSkinRenderer.ToolbarIcon icon, String label, boolean enabled, Button.OnPress action) {
		// Top-bar buttons sit at y 16 and are 20 px square; the put below replaces the default
		// icon.
		Button button = addNavigationButton(x, 16, 20, label, action);
		navigationIcons.put(button, icon);
		button.active = enabled;
		return button;
	}

	private void buildTopbar() {
		// Cleared so icons of buttons from a previous init do not linger.
		navigationIcons.clear();
		EditorNavigationButtons.addChecked(this, this::addNavigationButton, () -> {
			// Navigation is refused while any overlay is open; otherwise the focused text field is
			// blurred before navigation goes ahead.
			if (saveAsOpen || profileLoadOpen || flyoutOpen() || hitboxEditorOpen || assetPickerOpen) return false;
			blurFocusedTextField();
			return true;
		}, 16, 16);
		// Top-bar buttons start at x 68 and are spaced 26 px apart.
		addTopbarButton(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, tr("editor.lorvifen_battleworks.mob_profile_editor.toolbar.editors"), true, b -> openEditors());
		addTopbarButton(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, tr("editor.lorvifen_battleworks.mob_profile_editor.toolbar.create_new"), true, b -> {
			resetProfile();
			showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.status.created"));
		});
		addTopbarButton(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, tr("editor.lorvifen_battleworks.mob_profile_editor.toolbar.load"), true, b -> openMobProfileSource());
		addTopbarButton(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, tr("editor.lorvifen_battleworks.mob_profile_editor.save"), entityId >= 0 || !currentProfileJsonPath.isBlank(), b -> save());
		addTopbarButton(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, tr("editor.lorvifen_battleworks.mob_profile_editor.toolbar.save_as"), true, b -> saveAs());
		addTopbarButton(198, DrmUiSkinRenderer.ToolbarIcon.RESET, tr("editor.lorvifen_battleworks.mob_profile_editor.reset"), true, b -> resetProfile());
		String close = tr("editor.lorvifen_battleworks.mob_profile_editor.close");
		// Close is sized to its text plus 16 px of padding.
		addButton(228, 16, font.width(close) + 16, close, b -> requestClose());
	}

	private void buildSectionControls() {
		Layout l = layout();
		// The form is inset 16 px from each side of the main column and starts 42 px below the
		// content top.
		int x = l.mainX + 16;
		int y = l.contentY + 42;
		int w = l.mainW - 32;
		String section = SECTIONS[activeSection];
		// Shift the form right of the sections panel when it overlaps and enough room remains
		if (!"hitboxes".equals(section)) {
			MobCombatSimulatorLayout.Rect sections = sectionsPanelFrame(l);
			if (!combatSimulatorState.panelCollapsed(MobCombatSimulatorState.Panel.SECTIONS)
					&& sections.x() <= x + 8
					&& sections.right() > x) {
				// Example: a sections panel ending at x 200 gives shiftedX 212; with contentRight
				// 700 the 488 px left is at least 360, so the form moves, but with contentRight
				// 560 only 348 remains and it stays put.
				int shiftedX = sections.right() + 12;
				int contentRight = l.mainX + l.mainW - 16;
				if (contentRight - shiftedX >= 360) {
					x = shiftedX;
					w = contentRight - shiftedX;
				}
			}
		}
		// Cleared so areas from the previously active section do not survive; a zero inspector
		// width also makes labelClip skip that area.
		targetEntityListX = 0; targetEntityListY = 0; targetEntityListW = 0; targetEntityVisibleRows = 0;
		patternListX = 0; patternListY = 0; patternListW = 0; patternListVisibleRows = 0;
		patternInspectorX = 0; patternInspectorY = 0; patternInspectorW = 0; patternInspectorH = 0;
		patternMakerLayout = MobPatternMakerCanvas.LayoutState.empty();
		managerStepListX = 0; managerStepListY = 0; managerStepListW = 0; managerStepVisibleRows = 0;
		hitboxListX = 0; hitboxListY = 0; hitboxListW = 0; hitboxListVisibleRows = 0;
		hitboxPreviewX = 0; hitboxPreviewY = 0; hitboxPreviewW = 0; hitboxPreviewH = 0;
		hitboxInspectorX = 0; hitboxInspectorY = 0; hitboxInspectorW = 0; hitboxInspectorH = 0;
		if ("overview".equals(section)) buildOverviewControls(x, y, w);
		else if ("stats".equals(section)) buildSetupControls(l, x, y, w);
		else if ("targeting".equals(section)) buildTargetingControls(l, x, y, w);
		else if ("rules".equals(section)) buildGlobalRulesControls(x, y, w);
		else if ("hitboxes".equals(section)) buildHitboxesControls(l, x, y, w);
		else if ("patterns".equals(section)) buildPatternsControls(l, x, y, w);
		// Overlays are built after the section so their widgets are added later; several may be
		// built in one pass.
		if (assetPickerOpen) buildAssetPickerControls(l);
		if (profileLoadOpen) buildProfileLoadControls(l);
		if (saveAsOpen) buildSaveAsControls();
		if (hitboxEditorOpen) buildHitboxEditorControls(l);
		if (flyoutOpen()) buildFlyoutControls();
		if (spellListVisible()) buildSpellListControls(l);
	}

	private int labelHeight(String text, int width) {
		// Width is floored at 1 so a collapsed area still measures.
		return EditorLabelUi.height(this.font, CnpcIronsText.literal(text == null ? "" : text), Math.max(1, width));
	}

	private void completeLabel(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color, boolean shadow) {
		EditorLabelUi.draw(graphics, this.font, CnpcIronsText.literal(text == null ? "" : text), x, y, Math.max(1, width), color, shadow);
	}

	/**
	 * Returns the viewport each owner area's labels are laid out and clipped in, or null when that
	 * area is absent this pass.
	 */
	private ClipRect labelClip(String owner) {
		// The rightmost 16 px of the inspector are left out of the label clip.
		if ("pattern".equals(owner) && patternInspectorW > 0) return new ClipRect(patternInspectorX, patternInspectorY, Math.max(1, patternInspectorW - 16), patternInspectorH);
		if ("hitbox".equals(owner) && hitboxInspectorW > 0) return new ClipRect(hitboxInspectorX, hitboxInspectorY, Math.max(1, hitboxInspectorW - 16), hitboxInspectorH);
		if ("outliner".equals(owner)) {
			MobCombatSimulatorLayout.Rect outliner = combatSimulatorLayout.outliner();
			return new ClipRect(outliner.x() + 4, outliner.y() + 24, Math.max(1, outliner.w() - 8), Math.max(1, outliner.h() - 28));
		}
		if ("modal".equals(owner)) {
			HitboxEditorBox box = hitboxEditorBox(layout());
			// The scene takes 58% of the box, capped at box width minus 392 and floored at 380;
			// for width 1000 this is 580, for width 700 it is 380.
			int sceneW = Math.max(380, Math.min((int) (box.w * 0.58D), box.w - 392));
			int x = box.x + 16 + sceneW + 18;
			return new ClipRect(x + 6, box.y + 42 + 94, box.x + box.w - x - 22, Math.max(1, box.h - 64 - 100));
		}
		if ("main".equals(owner)) {
			Layout l = layout();
			return new ClipRect(l.mainX + 12, l.contentY + 38, l.mainW - 24, Math.max(1, l.contentH - 48));
		}
		return null;
	}

	/**
	 * Re-lays out wrapped labels per owner area: items are grouped into bands around the rows of
	 * native controls, bands are pushed down by the measured label height, and the owner's scroll is clamped.
	 */
	private void reflowCompleteLabels() {
		labelButtonClips.clear();
		for (String owner : new String[] {"main", "pattern", "hitbox", "modal", "outliner"}) {
			ClipRect clip = labelClip(owner);
			if (clip == null) continue;
			// For the pattern and hitbox inspectors, the current scroll is added back to get
			// unscrolled content positions; other areas treat recorded y values as unscrolled.
			int oldScroll = "pattern".equals(owner) ? patternInspectorScroll.value : "hitbox".equals(owner) ? hitboxInspectorScroll.value : 0;
			ArrayList<LabelPart> items = new ArrayList<>();
			for (RowText row : rowTexts) if (owner.equals(row.owner)) {
				// A label may extend to 8 px short of the clip's right edge, or 8 px short of the
				// next control to its right on the same row (within 8 px vertically).
				int right = clip.x + clip.w - 8;
				for (TextBinding field : textFields) if (owner.equals(field.owner) && Math.abs(field.y - row.y) <= 8 && field.x > row.x) right = Math.min(right, field.x - 8);
				for (StyledButton button : styledButtons) if (owner.equals(button.owner) && Math.abs(button.y - row.y) <= 8 && button.x > row.x) right = Math.min(right, button.x - 8);
				for (RowText other : rowTexts) if (other != row && owner.equals(other.owner) && Math.abs(other.y - row.y) <= 8 && other.x > row.x) right = Math.min(right, other.x - 8);
				// An explicit width is capped to that limit, and a width of 0 takes the whole
				// limit; example: row x 100 and a button at x 260 give a right of 252 and a width
				// of 152.
				row.width = Math.max(1, row.width > 0 ? Math.min(row.width, right - row.x) : right - row.x);
				// A label nominally takes 10 px and actually takes its wrapped height; bands are
				// later pushed down by the difference.
				items.add(new LabelPart(row, row.y + oldScroll, 10, labelHeight(row.text, row.width)));
			}
			for (TextBinding field : textFields) if (owner.equals(field.owner)) items.add(new LabelPart(field, field.y + oldScroll, 18, 18));
			for (StyledButton button : styledButtons) if (owner.equals(button.owner)) items.add(new LabelPart(button, button.y + oldScroll, 20, button.height()));
			// String entries stand for non-widget blocks (target list, manager canvas); they take
			// part in bands but never act as row anchors.
			if (owner.equals("main") && targetEntitySelectorVisible()) items.add(new LabelPart("targetList", targetEntityListY, targetEntityVisibleRows * 20, targetEntityVisibleRows * 20));
			if (owner.equals("main") && "patterns".equals(SECTIONS[activeSection]) && "manager".equals(patternMode)) items.add(new LabelPart("managerCanvas", patternMakerLayout.y, patternMakerLayout.height, patternMakerLayout.height));
			List<Integer> nativeAnchors = items.stream().filter(part -> !(part.value instanceof RowText) && !(part.value instanceof String)).map(LabelPart::y).distinct().sorted().toList();
			HashMap<Integer, Integer> canonicalAnchors = new HashMap<>();
			int canonical = Integer.MIN_VALUE;
			for (int source : nativeAnchors) {
				// Anchors merge while they stay within 4 px of the group's first anchor: 100 and
				// 103 map to 100, 106 starts a new group, and 120 another.
				if (canonical == Integer.MIN_VALUE || source - canonical > 4) canonical = source;
				canonicalAnchors.put(source, canonical);
			}
			TreeMap<Integer, List<LabelPart>> bands = new TreeMap<>();
			for (LabelPart part : items) {
				int anchor = canonicalAnchors.getOrDefault(part.y, part.y);
				if (part.value instanceof RowText) {
					// A label joins the band of the nearest native control within 8 px, the first
					// found winning ties; otherwise its own y keys a band.
					int nearest = 9;
					for (LabelPart other : items) if (!(other.value instanceof RowText) && !(other.value instanceof String)) {
						int distance = Math.abs(other.y - part.y);
						if (distance < nearest) {
							nearest = distance;
							anchor = canonicalAnchors.getOrDefault(other.y, other.y);
						}
					}
				}
				bands.computeIfAbsent(anchor, key -> new ArrayList<>()).add(part);
			}
			int bottom = clip.y;
			int previousSourceBottom = Integer.MIN_VALUE;
			int previousBottom = clip.y;
			IdentityHashMap<Object, Integer> placed = new IdentityHashMap<>();
			for (Map.Entry<Integer, List<LabelPart>> band : bands.entrySet()) {
				int sourceTop = band.getKey();
				int sourceBottom = sourceTop;
				for (LabelPart part : band.getValue()) sourceBottom = Math.max(sourceBottom, part.y + part.nominal);
				// The first band keeps its position; each later band starts at the previous band's
				// measured bottom plus the original gap. Example: previous nominal bottom 120 and
				// measured end 140, next band at 130, so it starts at 150.
				int top = previousSourceBottom == Integer.MIN_VALUE ? sourceTop : previousBottom + Math.max(0, sourceTop - previousSourceBottom);
				int end = top;
				for (LabelPart part : band.getValue()) {
					// Offsets inside a band are kept, so controls on one row move together.
					int y = top + part.y - sourceTop;
					placed.put(part.value, y);
					end = Math.max(end, y + part.measured);
				}
				previousSourceBottom = sourceBottom;
				previousBottom = end;
				bottom = Math.max(bottom, end);
			}
			// Content is at least the viewport height, with 8 px of padding under the lowest item.
			int content = Math.max(clip.h, bottom - clip.y + 8);
			// The outliner never scrolls; main is the fallback for any other owner.
			int scroll = "outliner".equals(owner) ? 0 : "pattern".equals(owner) ? patternInspectorScroll.value : "hitbox".equals(owner) ? hitboxInspectorScroll.value : "modal".equals(owner) ? modalScroll : mainFormScroll;
			scroll = clamp(scroll, 0, Math.max(0, content - clip.h));
			if ("pattern".equals(owner)) { patternInspectorContentH = content; patternInspectorScroll.value = scroll; }
			else if ("hitbox".equals(owner)) { hitboxInspectorContentH = content; hitboxInspectorScroll.value = scroll; }
			else if ("modal".equals(owner)) { modalContentH = content; modalScroll = scroll; }
			else if (!"outliner".equals(owner)) { mainFormContentH = content; mainFormScroll = scroll; }
			// The outliner's hitbox list goes 6 px below its last label and fills the rest of the
			// outliner; null entries show as empty names.
			if ("outliner".equals(owner) && hitboxListVisibleRows > 0) {
				hitboxListY = bottom + 6;
				int h = Math.max(1, clip.y + clip.h - hitboxListY);
				completeList("hitbox", profile.hitboxes.stream().map(entry -> entry == null ? "" : entry.name).toList(), hitboxListX, hitboxListY, hitboxListW, h);
			}
			for (LabelPart part : items) {
				// Each item's final screen y is its placed content position minus the clamped
				// scroll.
				int y = placed.get(part.value) - scroll;
				if (part.value.equals("managerCanvas")) {
					// The canvas is laid out again at its new y, keeping the current pan and zoom.
					patternMakerLayout = patternMakerCanvas.layout(profile, profile.patternManager, profile.patternManager.activeFlowId, activeManagerStep, patternMakerLayout.x, y, patternMakerLayout.width, patternMakerLayout.height, patternMakerPanX, patternMakerPanY, patternMakerZoom);
				} else if (part.value.equals("targetList")) {
					targetEntityListY = y;
				} else if (part.value instanceof RowText row) {
					row.y = y;
				} else if (part.value instanceof TextBinding field) {
					field.y = y;
				} else if (part.value instanceof StyledButton button) {
					button.y = y;
					// Only entries backed by a real widget have it moved, resized and given the
					// owner's clip.
					if (button.button != null) {
						button.button.setY(y);
						button.button.setHeight(button.height());
						labelButtonClips.put(button.button, clip);
					}
				}
			}
		}
	}

	/**
	 * y is the unscrolled source position, nominal the height assumed when building, and measured
	 * the height it really takes.
	 */
	private record LabelPart(Object value, int y, int nominal, int measured) {}

	private void buildProfileLoadControls(Layout l) {
		EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(editorWidth(), editorHeight());
		// Changing the search resets ancestor browsing, scrolls to the top, resets the "load" list
		// if present and renormalizes the selection; a null value becomes "".
		addTextField("profile_load_search", box.searchX(), box.searchY(), box.searchWidth(), profileLoadSearch, value -> { profileLoadSearch = value == null ? "" : value; profileLoadAncestors = false; profileLoadScroll.value = 0; if (completeLists.containsKey("load")) completeLists.get("load").reset(); normalizeProfileLoadSelection(); });
	}

	private void buildSaveAsControls() {
		EditorFlyoutUi.SaveAsLayout box = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
		// Any edit to the path disarms the overwrite flag; a null value becomes "".
		addTextField("save_as_path", box.nameX(), box.nameY(), box.nameWidth(), saveAsPathDraft, value -> { saveAsPathDraft = value == null ? "" : value; saveAsOverwriteArmed = false; });
	}

    /*
     * Builds the controls and text rows of a mob profile editor screen. Each build method lays out
     * widgets top to bottom by advancing a local y, and their callbacks write straight into the shared
     * MobProfileDocument. Static labels are collected in rowTexts, each tagged with whatever
     * labelOwner is set at the moment it is created. Edits that change which controls exist, or what a
     * label says, call rebuildWidgets after changing the state. The after-action editor shows one step
     * at a time, chosen by activeAfterStep, which is clamped against the step list on every build.
     */

    private record ModelPreviewBox(int x, int y, int w, int h) {}

    /**
     * Only the "mob_effect_select" flyout gets a search field, inset 8 pixels on each side of the
     * flyout box. Typing resets the flyout scroll to the top and resets the "flyout" list, so an
     * old scroll offset is not applied to the newly filtered results.
     */
    private void buildFlyoutControls() {
        if ("mob_effect_select".equals(flyoutKind)) {
            addTextField("flyout_mob_effect_search", flyoutX + 8, flyoutY + 8, flyoutW - 16, mobEffectSearch, value -> {
                mobEffectSearch = value == null ? "" : value;
                flyoutScroll.value = 0;
                if (completeLists.containsKey("flyout")) {
                    completeLists.get("flyout").reset();
                }
            });
        }
    }

    /**
     * Places the search box about 28 pixels above the spell list but never higher than contentY +
     * 58, with width at least 100. The callback stores the text, null as "", scrolls back to 0,
     * resets the "spell" list and then calls updateFiltered so the list follows the new filter.
     */
    private void buildSpellListControls(Layout layout) {
        int x = magicListX(layout);
        int y = Math.max(layout.contentY + 58, magicListY(layout) - 28);
        int w = Math.max(100, magicListW(layout) - 12);
        addTextField("spell_search", x, y, w, spellSearch, value -> {
            spellSearch = value == null ? "" : value;
            spellScroll.value = 0;
            if (completeLists.containsKey("spell")) {
                completeLists.get("spell").reset();
            }
            updateFiltered();
        });
    }

    /**
     * The profile id and display name are shown as text rows with value widths capped at 360 and
     * 420 pixels. The summary rows start 60 pixels lower, and the after-actions block starts 86
     * pixels below the summary.
     */
    private void buildOverviewControls(int x, int y, int w) {
        String previousOwner = labelOwner;
        labelOwner = "main";
        // The finally block puts back the caller's labelOwner even if a build step throws. Without
        // it, later rows would stay tagged "main".
        try {
            rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.field.profile_id"), MUTED));
            rowTexts.add(new RowText(x + 170, y + 6, profile.profileId, TEXT, Math.min(360, w - 180)));
            y += 24;
            rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.field.display_name"), MUTED));
            rowTexts.add(new RowText(x + 170, y + 6, profile.displayName, TEXT, Math.min(420, w - 180)));
            y += 36;
            addSummaryRows(x, y, Math.min(560, w));
            buildAfterActionsControls(x, y + 86, w);
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * Builds the editor for the after-action steps. The enable switch is always shown; when it is
     * on, the step navigation and the fields of the selected step follow. Every field closure
     * captures the step object itself, so its edits land in that step even if the list is
     * reordered later.
     */
    private void buildAfterActionsControls(int x, int y, int w) {
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.title"), BLUE));
        addSwitchButton(x + 166, y, 154,
            tr(profile.afterActions.enabled
                ? "editor.lorvifen_battleworks.mob_profile_editor.after.enabled"
                : "editor.lorvifen_battleworks.mob_profile_editor.after.disabled"),
            profile.afterActions.enabled,
            button -> {
                profile.afterActions.enabled = !profile.afterActions.enabled;
                rebuildWidgets();
            });
        y += 30;
        if (!profile.afterActions.enabled) {
            return;
        }
        // A null step list is replaced with an empty one before any index math or button closure
        // uses it.
        if (profile.afterActions.steps == null) {
            profile.afterActions.steps = new ArrayList<>();
        }
        // Keeps the selection valid after deletes or an external change. With 3 steps and
        // activeAfterStep 5 it becomes 2; with no steps the upper bound is max(0, -1) = 0.
        activeAfterStep = clamp(activeAfterStep, 0, Math.max(0, profile.afterActions.steps.size() - 1));
        int actionX = x + 166;
        addButton(actionX, y, 28, "<", button -> {
            activeAfterStep = Math.max(0, activeAfterStep - 1);
            rebuildWidgets();
        });
        addButton(actionX + 34, y, 28, ">", button -> {
            activeAfterStep = Math.min(Math.max(0, profile.afterActions.steps.size() - 1), activeAfterStep + 1);
            rebuildWidgets();
        });
        addButton(actionX + 68, y, 52, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.new"), button -> {
            // A new step starts as kind "action" with a unique id such as "after_step_2". Registry
            // defaults are applied when a descriptor exists for its action type. The new step,
            // being last, becomes the selected one.
            MobProfileDocument.AfterActionStep newStep = MobProfileDocument.AfterActionStep.of("action");
            newStep.id = uniqueAfterStepId("after_step");
            MobActionDescriptor descriptor = MobActionRegistry.descriptor(newStep.action.type);
            if (descriptor != null) {
                descriptor.applyDefaults(newStep.action);
            }
            profile.afterActions.steps.add(newStep);
            activeAfterStep = profile.afterActions.steps.size() - 1;
            rebuildWidgets();
        });
        // Removes the selected step and clamps the index again. With steps [a, b, c] and index 2,
        // c is removed and the index becomes clamp(2, 0, 1) = 1. With an empty list only the
        // rebuild happens.
        addButton(actionX + 126, y, 52, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.delete"), button -> {
            if (!profile.afterActions.steps.isEmpty()) {
                profile.afterActions.steps.remove(activeAfterStep);
                activeAfterStep = clamp(activeAfterStep, 0, Math.max(0, profile.afterActions.steps.size() - 1));
            }
            rebuildWidgets();
        });
        addButton(actionX + 184, y, 28, "^", button -> moveAfterStep(-1));
        addButton(actionX + 218, y, 28, "v", button -> moveAfterStep(1));
        // The counter shows a one-based position, so index 0 of 4 reads as 1 and 4, and an empty
        // list reads as 0 and 0.
        rowTexts.add(new RowText(x, y + 6,
            tr("editor.lorvifen_battleworks.mob_profile_editor.after.steps",
                Integer.toString(profile.afterActions.steps.isEmpty() ? 0 : activeAfterStep + 1),
                Integer.toString(profile.afterActions.steps.size())),
            MUTED));
        y += 28;
        if (profile.afterActions.steps.isEmpty()) {
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.empty"), MUTED));
            return;
        }
        MobProfileDocument.AfterActionStep step = profile.afterActions.steps.get(activeAfterStep);
        addTextField("after_step_id", x + 166, y, Math.min(220, Math.max(120, w - 180)), step.id, value -> step.id = value);
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.step_id"), MUTED));
        y += 26;
        addSwitchButton(x + 166, y, 104,
            tr(step.enabled ? "editor.lorvifen_battleworks.mob_profile_editor.after.step_enabled"
                : "editor.lorvifen_battleworks.mob_profile_editor.after.step_disabled"),
            step.enabled,
            button -> {
                step.enabled = !step.enabled;
                rebuildWidgets();
            });
        addButton(x + 276, y, 142, afterStepKindLabel(step.kind), button -> {
            step.kind = nextAfterStepKind(step.kind);
            rebuildWidgets();
        });
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.step_kind"), MUTED));
        y += 26;
        // The delay is entered as an integer with the range 0 to 36000 passed to the field.
        addIntegerField("after_step_delay", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.after.delay"),
            step.delayTicks, 0, 36000, value -> step.delayTicks = value);
        y += 26;
        addButton(x + 166, y, 160, afterConditionLabel(step.condition), button -> {
            step.condition = nextAfterCondition(step.condition);
            rebuildWidgets();
        });
        addSwitchButton(x + 332, y, 86,
            tr(step.invertCondition ? "editor.lorvifen_battleworks.mob_profile_editor.after.condition_inverted"
                : "editor.lorvifen_battleworks.mob_profile_editor.after.condition_normal"),
            step.invertCondition,
            button -> {
                step.invertCondition = !step.invertCondition;
                rebuildWidgets();
            });
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.condition"), MUTED));
        y += 26;
        // Only the numeric conditions get a 0–100 value field, and only the tag and mod conditions
        // get a text field. The others, such as "always", add no extra row.
        if ("killer_health_below".equals(step.condition) || "random_chance".equals(step.condition)) {
            addNumberField("after_step_condition_value", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.after.condition_value"),
                step.conditionValue, 0.0D, 100.0D, value -> step.conditionValue = value);
            y += 26;
        } else if ("killer_has_tag".equals(step.condition) || "npc_has_tag".equals(step.condition) || "mod_loaded".equals(step.condition)) {
            addTextField("after_step_condition_text", x + 166, y, Math.min(252, Math.max(120, w - 180)), step.conditionText, value -> step.conditionText = value);
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.condition_text"), MUTED));
            y += 26;
        }
        addTextField("after_step_success", x + 166, y, 120, step.nextOnSuccess, value -> step.nextOnSuccess = value);
        addTextField("after_step_failure", x + 298, y, 120, step.nextOnFailure, value -> step.nextOnFailure = value);
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.branches"), MUTED));
        y += 26;
        // Any kind other than experience, item or event falls through to the action editor, the
        // same default that afterStepKindLabel and nextAfterStepKind use.
        if ("experience".equals(step.kind)) {
            addIntegerField("after_step_experience", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.after.experience"),
                step.experience, 0, 1000000, value -> step.experience = value);
        } else if ("item".equals(step.kind)) {
            addTextField("after_step_item", x + 166, y, 180, step.reward.itemId, value -> step.reward.itemId = value);
            addTextField("after_step_count", x + 352, y, 66, Integer.toString(step.reward.count),
                value -> {
                    // Text that parseInteger rejects leaves the count unchanged. A parsed value is
                    // clamped to 1–4096, so "0" stores 1 and "9999" stores 4096.
                    Integer parsed = parseInteger(value);
                    if (parsed != null) {
                        step.reward.count = clamp(parsed.intValue(), 1, 4096);
                    }
                });
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.item"), MUTED));
            y += 26;
            addButton(x + 166, y, 120, tr("killer".equals(step.reward.recipient)
                    ? "editor.lorvifen_battleworks.mob_profile_editor.after.to_killer"
                    : "editor.lorvifen_battleworks.mob_profile_editor.after.to_drop"),
                button -> {
                    // Any recipient other than "killer" is shown and treated as drop, so the first
                    // press on an unset recipient sets "killer".
                    step.reward.recipient = "killer".equals(step.reward.recipient) ? "drop" : "killer";
                    rebuildWidgets();
                });
        } else if ("event".equals(step.kind)) {
            addTextField("after_step_event", x + 166, y, Math.min(252, Math.max(120, w - 180)), step.eventId, value -> step.eventId = value);
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.events"), MUTED));
        } else {
            addTextField("after_step_action_type", x + 166, y, 196, step.action.type, value -> step.action.type = value);
            addButton(x + 368, y, 50, ">", button -> {
                cycleAfterActionType(step);
                rebuildWidgets();
            });
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.actions"), MUTED));
            y += 26;
            // The parameter rows come last and return the y below them.
            y = addAfterActionParameterControls(step.action, MobActionRegistry.descriptor(step.action.type), x, y, w);
        }
    }

    /**
     * Adds one row per descriptor parameter, typed by its kind, and returns the y below the last
     * row. When the action or descriptor is null, nothing is added and y is returned unchanged.
     * Defaults are applied to the action before the current values are read, so each field starts
     * from a filled-in value.
     */
    private int addAfterActionParameterControls(MobProfileDocument.MobAction action, MobActionDescriptor descriptor, int x, int y, int width) {
        if (action == null || descriptor == null) {
            return y;
        }
        descriptor.applyDefaults(action);
        // A descriptor whose required mod is not loaded still gets its parameter rows, under a
        // warning line that names the required mod.
        if (!descriptor.isAvailable()) {
            rowTexts.add(new RowText(x, y + 5,
                tr("editor.lorvifen_battleworks.mob_profile_editor.action.required_mod", descriptor.requiredModId()),
                WARN));
            y += 24;
        }
        int fieldX = x + 166;
        // With width 300 the field is min(252, max(120, 120)) = 120 wide; with width 500 it is
        // capped at 252.
        int fieldW = Math.min(252, Math.max(120, width - 180));
        for (MobActionDescriptor.Parameter parameter : descriptor.parameters()) {
            // Builds a widget id from the key, with every character outside letters, digits and
            // underscore turned into "_": key "fire.rate" gives "after_param_fire_rate".
            String id = "after_param_" + parameter.key().replaceAll("[^A-Za-z0-9_]", "_");
            String label = tr(parameter.labelKey());
            if (parameter.kind() == MobActionDescriptor.ParameterKind.INTEGER) {
                // The stored value is read as a double and rounded, so 2.6 shows as 3. The bounds
                // are rounded the same way.
                addIntegerField(id, x, y, label,
                    (int) Math.round(actionDouble(action, parameter.key(), ((Number) parameter.defaultValue()).doubleValue())),
                    (int) Math.round(parameter.min()), (int) Math.round(parameter.max()), value -> action.put(parameter.key(), value));
            } else if (parameter.kind() == MobActionDescriptor.ParameterKind.DECIMAL) {
                addNumberField(id, x, y, label,
                    actionDouble(action, parameter.key(), ((Number) parameter.defaultValue()).doubleValue()),
                    parameter.min(), parameter.max(), value -> action.put(parameter.key(), value));
            } else if (parameter.kind() == MobActionDescriptor.ParameterKind.BOOLEAN) {
                // A default that is not a Boolean counts as false. The toggle writes !current, the
                // value captured when the row was built, then rebuilds so the label matches.
                boolean current = actionBoolean(action, parameter.key(), parameter.defaultValue() instanceof Boolean bool && bool);
                rowTexts.add(new RowText(x, y + 5, label, MUTED));
                addSwitchButton(fieldX, y, fieldW,
                    tr(current ? "editor.lorvifen_battleworks.mob_profile_editor.action.boolean_on"
                        : "editor.lorvifen_battleworks.mob_profile_editor.action.boolean_off"),
                    current,
                    button -> {
                        action.put(parameter.key(), !current);
                        rebuildWidgets();
                    });
            } else if (parameter.kind() == MobActionDescriptor.ParameterKind.OPTION) {
                // Pressing the button moves to the next option, wrapping around. A current value
                // not in the list has index -1, so it moves to the first option. With no options
                // the press does nothing.
                String current = actionString(action, parameter.key(), String.valueOf(parameter.defaultValue()));
                rowTexts.add(new RowText(x, y + 5, label, MUTED));
                addButton(fieldX, y, fieldW, current, button -> {
                    List<String> options = parameter.options();
                    if (!options.isEmpty()) {
                        int index = options.indexOf(current);
                        action.put(parameter.key(), options.get((index + 1 + options.size()) % options.size()));
                        rebuildWidgets();
                    }
                });
            } else {
                rowTexts.add(new RowText(x, y + 5, label, MUTED));
                addTextField(id, fieldX, y, fieldW,
                    actionString(action, parameter.key(), String.valueOf(parameter.defaultValue())),
                    value -> action.put(parameter.key(), value));
            }
            y += 26;
        }
        return y;
    }

    /**
     * Returns the trimmed request if unused, else appends _2, _3 and so on. With ids {after_step,
     * after_step_2} present, "after_step" gives "after_step_3". A null or blank request uses
     * "after_step", and steps or ids that are null are skipped.
     */
    private String uniqueAfterStepId(String requested) {
        String base = requested == null || requested.isBlank() ? "after_step" : requested.trim();
        String candidate = base;
        int suffix = 2;
        Set<String> ids = new LinkedHashSet<>();
        if (profile.afterActions != null && profile.afterActions.steps != null) {
            for (MobProfileDocument.AfterActionStep step : profile.afterActions.steps) {
                if (step != null && step.id != null) {
                    ids.add(step.id);
                }
            }
        }
        while (ids.contains(candidate)) {
            candidate = base + "_" + suffix++;
        }
        return candidate;
    }

    /**
     * Moves the selected step by delta and keeps it selected. With [a, b, c], index 0 and delta
     * +1, a is removed and inserted at 1, giving [b, a, c] and index 1. At either end the target
     * clamps to the current index, so only a rebuild happens.
     */
    private void moveAfterStep(int delta) {
        if (profile.afterActions == null || profile.afterActions.steps == null || profile.afterActions.steps.isEmpty()) {
            return;
        }
        int target = clamp(activeAfterStep + delta, 0, profile.afterActions.steps.size() - 1);
        if (target != activeAfterStep) {
            MobProfileDocument.AfterActionStep step = profile.afterActions.steps.remove(activeAfterStep);
            profile.afterActions.steps.add(target, step);
            activeAfterStep = target;
        }
        rebuildWidgets();
    }

    /**
     * Moves the step to the next registered action type, wrapping from the last type to the first.
     * A type not in the registry leaves current at -1, which picks index 0. The old parameters are
     * cleared before the new defaults are applied, so no keys from the previous type remain.
     */
    private void cycleAfterActionType(MobProfileDocument.AfterActionStep step) {
        if (step == null || step.action == null) {
            return;
        }
        List<MobActionDescriptor> descriptors = MobActionRegistry.descriptors();
        if (descriptors.isEmpty()) {
            return;
        }
        int current = -1;
        for (int i = 0; i < descriptors.size(); i++) {
            if (descriptors.get(i).actionType().equals(step.action.type)) {
                current = i;
                break;
            }
        }
        MobActionDescriptor next = descriptors.get((current + 1 + descriptors.size()) % descriptors.size());
        step.action.type = next.actionType();
        step.action.params.clear();
        next.applyDefaults(step.action);
    }

    /**
     * Unknown or null kinds use the "action" label, matching the fallback used when the step is
     * built.
     */
    private String afterStepKindLabel(String kind) {
        return tr("editor.lorvifen_battleworks.mob_profile_editor.after.kind_"
            + ("experience".equals(kind) || "item".equals(kind) || "event".equals(kind) ? kind : "action"));
    }

    /**
     * Cycles action → event → item → experience → action. Any other value, null included, restarts
     * at "action".
     */
    private String nextAfterStepKind(String kind) {
        if ("action".equals(kind)) {
            return "event";
        }
        if ("event".equals(kind)) {
            return "item";
        }
        if ("item".equals(kind)) {
            return "experience";
        }
        return "action";
    }

    private String afterConditionLabel(String condition) {
        // Only null maps to "always". Any other string is put into the key as it is.
        String clean = condition == null ? "always" : condition;
        return tr("editor.lorvifen_battleworks.mob_profile_editor.after.condition_" + clean);
    }

    /**
     * Cycles through the eight conditions in list order. A null or unknown condition has index -1
     * and so gives "always", and "mod_loaded" (index 7) wraps to (7 + 1 + 8) % 8 = 0, "always".
     */
    private String nextAfterCondition(String condition) {
        List<String> options = List.of("always", "killer_present", "killer_player", "killer_health_below",
            "killer_has_tag", "npc_has_tag", "random_chance", "mod_loaded");
        int index = options.indexOf(condition);
        return options.get((index + 1 + options.size()) % options.size());
    }

    /**
     * The four stat rows take 26 pixels each, so the hit-reaction block starts at y + 122. The
     * model section is placed 12 pixels below wherever the hit-reaction block ends, since that
     * height depends on its mode.
     */
    private void buildSetupControls(Layout layout, int x, int y, int w) {
        String previousOwner = labelOwner;
        labelOwner = "main";
        try {
            buildBaseControls(x, y);
            int nextY = buildHitReactionControls(x, y + 122);
            buildModelControls(layout, x, nextY + 12, w);
        } finally {
            labelOwner = previousOwner;
        }
    }

    private void buildBaseControls(int x, int y) {
        // Each stat field gets its own range: health 1–4096, walk speed 0–32, armor 0–2048 and AI
        // tick 1–200.
        addNumberField("stat_health", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.stat.health"), profile.base.health, 1.0D, 4096.0D,
            value -> profile.base.health = value);
        y += 26;
        addNumberField("stat_walk_speed", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.stat.default_speed"),
            profile.base.walkSpeed, 0.0D, 32.0D, value -> profile.base.walkSpeed = value);
        y += 26;
        addNumberField("stat_armor", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.stat.armor"), profile.base.armor, 0.0D, 2048.0D,
            value -> profile.base.armor = value);
        y += 26;
        addIntegerField("stat_ai_tick", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.stat.ai_tick"), profile.base.aiTick, 1, 200,
            value -> profile.base.aiTick = value);
    }

    /**
     * Returns the y just below its last row so the caller can stack the next section. Only the
     * "stagger" mode adds the four extra rows for ticks, cooldown, minimum damage and interrupt.
     * Any other mode ends after the mode button, 52 pixels below the title.
     */
    private int buildHitReactionControls(int x, int y) {
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.title"), BLUE));
        y += 24;
        addButton(x + 166, y, 154, hitReactionModeLabel(profile.hitReaction.mode), button -> {
            profile.hitReaction.mode = nextHitReactionMode(profile.hitReaction.mode);
            rebuildWidgets();
        });
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.mode"), MUTED));
        y += 28;
        if ("stagger".equals(profile.hitReaction.mode)) {
            addIntegerField("hit_reaction_stagger_ticks", x, y,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.stagger_ticks"), profile.hitReaction.staggerTicks, 1, 200,
                value -> profile.hitReaction.staggerTicks = value);
            y += 26;
            addIntegerField("hit_reaction_cooldown", x, y,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.cooldown"), profile.hitReaction.cooldownTicks, 0, 1200,
                value -> profile.hitReaction.cooldownTicks = value);
            y += 26;
            addNumberField("hit_reaction_min_damage", x, y,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.min_damage"), profile.hitReaction.minimumDamage, 0.0D, 2048.0D,
                value -> profile.hitReaction.minimumDamage = value);
            y += 26;
            addSwitchButton(x + 166, y, 154,
                tr(profile.hitReaction.interruptPattern
                    ? "editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.interrupt_on"
                    : "editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.interrupt_off"),
                profile.hitReaction.interruptPattern,
                button -> {
                    profile.hitReaction.interruptPattern = !profile.hitReaction.interruptPattern;
                    rebuildWidgets();
                });
            rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.interrupt"), MUTED));
            y += 28;
        }
        return y;
    }

    /**
     * Shows model ownership as text only, with no editable fields. The hint's width stops 18
     * pixels before the preview box's left edge but is never less than 180 pixels.
     */
    private void buildModelControls(Layout layout, int x, int y, int w) {
        ModelPreviewBox previewBox = modelPreviewBox(layout);
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.summary.model"), MUTED));
        rowTexts.add(new RowText(x + 166, y + 6,
            tr("editor.lorvifen_battleworks.mob_profile_editor.model.owned_by_drm"), TEXT));
        rowTexts.add(new RowText(x, y + 34,
            tr("editor.lorvifen_battleworks.mob_profile_editor.model.owned_by_drm_hint"), MUTED,
            Math.max(180, previewBox.x - x - 18)));
    }

    /*
     * Builds the controls of a mob profile editor screen, writing each edit straight into the shared
     * profile document. The builders lay rows out top to bottom by advancing a local y, pairing each
     * widget with a RowText label placed to its left. Toggle handlers flip a flag and then call
     * rebuildWidgets, because every label and every conditional section is computed from the flags at
     * build time. The targeting and global-rules builders set labelOwner to "main" for their duration
     * and restore it in a finally block, so each RowText records which builder made it. Global rules
     * are fetched from the server once and saved back as a set of all three flags.
     */

    /**
     * Receives the new text of a field; the lambdas passed in assign it to a profile field or a
     * screen field.
     *
     * Callback that receives the full cleaned text of a field after each edit.
     */
    @FunctionalInterface
    private interface TextSetter {
        void set(String value);
    }

    /**
     * Shows a text field for the "player" and "url" modes. Any other mode shows the stored
     * textureId as read-only text, or the translated "none" label when it is blank, followed by a
     * find button that opens the "texture" asset picker. Switching mode only takes effect after
     * the rebuild, because the mode is checked when this method runs.
     */
    private void addTextureSourceControls(int x, int y, int fieldW) {
        addButton(x + 166, y, 94, textureModeLabel(profile.appearance.textureMode), b -> {
            profile.appearance.textureMode = nextTextureMode(profile.appearance.textureMode);
            rebuildWidgets();
        });
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.field.texture_source"), MUTED));
        if ("player".equals(profile.appearance.textureMode)) {
            addTextField("texture_player", x + 270, y, Math.min(180, fieldW), profile.appearance.texturePlayer, value -> profile.appearance.texturePlayer = value);
        } else if ("url".equals(profile.appearance.textureMode)) {
            addTextField("texture_url", x + 270, y, Math.min(260, fieldW), profile.appearance.textureUrl, value -> profile.appearance.textureUrl = value);
        } else {
            int valueX = x + 270;
            int valueW = Math.min(260, fieldW);
            // The width argument limits the value text to the same clamped width as the text
            // fields, and the find button sits 8 pixels past it.
            rowTexts.add(new RowText(valueX, y + 6, profile.appearance.textureId.isBlank() ? tr("editor.lorvifen_battleworks.mob_profile_editor.none") : profile.appearance.textureId, TEXT, valueW));
            addButton(valueX + valueW + 8, y, 62, EditorControlStyle.findLabel(tr("editor.lorvifen_battleworks.mob_profile_editor.find")), b -> openAssetPicker("texture"));
        }
    }

    private void addAnimationClipRow(String fieldId, String pickerKind, int x, int y, int fieldW, String label, String value, TextSetter setter) {
        // Clamps the input to 120..210 pixels: fieldW 300 gives 246, which becomes 210; fieldW 150
        // gives 96, which becomes 120.
        int inputW = Math.max(120, Math.min(210, fieldW - 54));
        addTextField(fieldId, x + 166, y, inputW, value, setter);
        // The field starts at x+166, so x+174+inputW leaves an 8 pixel gap before the find button.
        addButton(x + 174 + inputW, y - 1, 46, EditorControlStyle.findLabel(tr("editor.lorvifen_battleworks.mob_profile_editor.find")), b -> openAssetPicker(pickerKind));
        rowTexts.add(new RowText(x, y + 5, label, MUTED));
    }

    private void buildTargetingControls(Layout l, int x, int y, int w) {
        // Rows created here are tagged "main". The previous owner is restored in finally, so an
        // exception cannot leave later rows tagged wrongly.
        String previousOwner = labelOwner;
        labelOwner = "main";
        try {
        addSwitchButton(x + 166, y, 154, profile.targeting.scanWhenNoTarget ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.scan_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.scan_off"), profile.targeting.scanWhenNoTarget, b -> {
            profile.targeting.scanWhenNoTarget = !profile.targeting.scanWhenNoTarget;
            rebuildWidgets();
        });
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.summary.targeting"), MUTED));
        y += 30;
        // The range, line-of-sight, FOV, instant-angle and delay rows appear only while scanning
        // is on. Their bounds are passed to the field helpers: range 1..128, FOV 1..360, angle
        // 0..180, delay 0..600 ticks.
        if (profile.targeting.scanWhenNoTarget) {
            addNumberField("detect_range", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.detect_range"), profile.targeting.scanRange, 1, 128, this::setRange);
            y += 26;
            addSwitchButton(x + 166, y, 154, profile.targeting.lineOfSight ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.los_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.los_off"), profile.targeting.lineOfSight, b -> {
                profile.targeting.lineOfSight = !profile.targeting.lineOfSight;
                rebuildWidgets();
            });
            rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.line_of_sight"), MUTED));
            y += 26;
            addNumberField("target_fov", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.fov"), profile.targeting.awarenessFovDegrees, 1.0, 360.0, value -> profile.targeting.awarenessFovDegrees = value);
            y += 26;
            addNumberField("target_instant_angle", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.instant_angle"), profile.targeting.instantCombatAngleDegrees, 0.0, 180.0, value -> profile.targeting.instantCombatAngleDegrees = value);
            y += 26;
            addIntegerField("target_detect_delay", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.detect_delay"), profile.targeting.detectToCombatTicks, 0, 600, value -> profile.targeting.detectToCombatTicks = value);
            y += 32;
        }
        addSwitchButton(x + 166, y, 154, profile.targeting.targetEntityRulesEnabled ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.entity_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.entity_off"), profile.targeting.targetEntityRulesEnabled, b -> {
            profile.targeting.targetEntityRulesEnabled = !profile.targeting.targetEntityRulesEnabled;
            rebuildWidgets();
        });
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.entity_ids"), MUTED));
        y += 30;
        if (profile.targeting.targetEntityRulesEnabled) {
            // Called before any list control is laid out, so that the entries exist before the
            // filters and the list are used.
            ensureTargetEntityEntries();
            int controlX = x + 166;
            // Clamps to 320..620 pixels: w 400 gives 234, which becomes 320.
            int listW = Math.min(620, Math.max(320, w - 166));
            // A new search text puts the scroll back at the top and resets the "target" list, so
            // an old offset cannot point past the end of the shorter filtered result.
            addTextField("target_entity_search", controlX, y, listW, targetEntitySearch, value -> {
                targetEntitySearch = value;
                targetEntityScroll.value = 0;
                if (completeLists.containsKey("target")) completeLists.get("target").reset();
            });
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.search"), MUTED));
            y += 24;
            // Splits the width into four buttons with three 6-pixel gaps: listW 320 gives 302/4 =
            // 75, and 4*75+18 = 318 fits inside 320. The width never falls below 68.
            int filterW = Math.max(68, (listW - 18) / 4);
            int filterY = y;
            // Each flyout opens 22 pixels below its button's top edge (20 plus a 2 pixel gap),
            // aligned to that button's x and width. filterY is copied into a separate variable
            // because y keeps changing and cannot be captured by the lambda.
            addButton(controlX, y, filterW, targetEntityTypeFilterLabel(), b -> openFlyout("target_type", controlX, filterY + 20 + 2, filterW));
            addButton(controlX + filterW + 6, y, filterW, targetEntityModFilterLabel(), b -> openFlyout("target_mod", controlX + filterW + 6, filterY + 20 + 2, filterW));
            addButton(controlX + (filterW + 6) * 2, y, filterW, targetEntityViewFilterLabel(), b -> {
                targetEntityViewFilter = nextTargetEntityViewFilter();
                targetEntityScroll.value = 0;
                if (completeLists.containsKey("target")) completeLists.get("target").reset();
                rebuildWidgets();
            });
            addButton(controlX + (filterW + 6) * 3, y, filterW, targetEntitySortLabel(), b -> {
                targetEntitySortMode = nextTargetEntitySortMode();
                targetEntityScroll.value = 0;
                if (completeLists.containsKey("target")) completeLists.get("target").reset();
                rebuildWidgets();
            });
            y += 24;
            addButton(controlX, y, 98, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.select_visible"), b -> {
                selectVisibleTargetEntities();
                rebuildWidgets();
            });
            addButton(controlX + 106, y, 92, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.clear_selected"), b -> {
                clearTargetEntities();
                rebuildWidgets();
            });
            y += 34;
            targetEntityListX = controlX;
            targetEntityListY = y;
            targetEntityListW = listW;
            // Fits 20-pixel rows into the space left above the content bottom, with 128 pixels
            // kept for the rows below, and clamps the count to 4..8. For example, contentY 40,
            // contentH 400 and y 200 give (440-200-128)/20 = 5 rows, and y then advances by
            // 5*20+12 = 112. Negative space still gives 4 rows.
            targetEntityVisibleRows = Math.max(4, Math.min(8, (l.contentY + l.contentH - y - 128) / 20));
            y += targetEntityVisibleRows * 20 + 12;
        }
        addSwitchButton(x + 166, y, 154, profile.targeting.targetTagRulesEnabled ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.tags_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.tags_off"), profile.targeting.targetTagRulesEnabled, b -> {
            profile.targeting.targetTagRulesEnabled = !profile.targeting.targetTagRulesEnabled;
            rebuildWidgets();
        });
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.tags"), MUTED));
        y += 30;
        if (profile.targeting.targetTagRulesEnabled) {
            int listW = Math.min(420, Math.max(180, w - 166));
            // The tag list is shown as one joined string, and every edit replaces the whole list
            // with the result of splitList.
            addTextField("target_include_tags", x + 166, y, listW, joinList(profile.targeting.targetIncludeTags), value -> profile.targeting.targetIncludeTags = splitList(value));
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.include_tags"), MUTED));
            y += 30;
            addTextField("target_exclude_tags", x + 166, y, listW, joinList(profile.targeting.targetExcludeTags), value -> profile.targeting.targetExcludeTags = splitList(value));
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.exclude_tags"), MUTED));
            y += 30;
            addSwitchButton(x + 166, y, 174, profile.targeting.targetTagsAttackSameFaction ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.same_faction_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.same_faction_off"), profile.targeting.targetTagsAttackSameFaction, b -> {
                profile.targeting.targetTagsAttackSameFaction = !profile.targeting.targetTagsAttackSameFaction;
                rebuildWidgets();
            });
            rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.same_faction"), MUTED));
        }
        } finally {
            labelOwner = previousOwner;
        }
    }

    private void buildGlobalRulesControls(int x, int y, int w) {
        String previousOwner = labelOwner;
        labelOwner = "main";
        try {
        // Ask the server for the current rules once per screen instance.
        if (!globalRulesRequested) {
            globalRulesRequested = true;
            CnpcIronsNetwork.requestGlobalRules();
        }
        // These values are read once, for the labels and switch states; the handlers below read
        // the mirror again at click time instead of using these locals.
        boolean magicParryEnabled = MobEditorGlobalRules.isMagicParryEnabled();
        boolean lockOnEnabled = MobEditorGlobalRules.isLockOnEnabled();
        boolean hitboxDebugEnabled = MobEditorGlobalRules.isHitboxDebugEnabled();
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.rules.magic_parry"), MUTED));
        addSwitchButton(x + 166, y, 154, magicParryEnabled ? tr("editor.lorvifen_battleworks.mob_profile_editor.rules.magic_parry_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.rules.magic_parry_off"), magicParryEnabled, b -> {
            // Flips only the magic parry flag and sends it together with the other two flags as
            // currently read, because the mirror and the save call always take all three at once.
            boolean next = !MobEditorGlobalRules.isMagicParryEnabled();
            MobEditorGlobalRules.setClientMirror(next, MobEditorGlobalRules.isLockOnEnabled(), MobEditorGlobalRules.isHitboxDebugEnabled());
            CnpcIronsNetwork.saveGlobalRules(next, MobEditorGlobalRules.isLockOnEnabled(), MobEditorGlobalRules.isHitboxDebugEnabled());
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.rules.saved"));
            rebuildWidgets();
        });
        y += 28;
        // The description text is limited to the section width less 16 pixels, and never less than
        // 120.
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.rules.magic_parry.desc"), TEXT, Math.max(120, w - 16)));
        y += 30;
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.rules.lock_on"), MUTED));
        addSwitchButton(x + 166, y, 154, lockOnEnabled ? tr("editor.lorvifen_battleworks.mob_profile_editor.rules.lock_on_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.rules.lock_on_off"), lockOnEnabled, b -> {
            // Same pattern as the magic parry toggle, flipping only the lock-on flag.
            boolean next = !MobEditorGlobalRules.isLockOnEnabled();
            MobEditorGlobalRules.setClientMirror(MobEditorGlobalRules.isMagicParryEnabled(), next, MobEditorGlobalRules.isHitboxDebugEnabled());
            CnpcIronsNetwork.saveGlobalRules(MobEditorGlobalRules.isMagicParryEnabled(), next, MobEditorGlobalRules.isHitboxDebugEnabled());
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.rules.saved"));
            rebuildWidgets();
        });
        y += 28;
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.rules.lock_on.desc"), TEXT, Math.max(120, w - 16)));
        y += 30;
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.rules.hitbox_debug"), MUTED));
        addSwitchButton(x + 166, y, 154, hitboxDebugEnabled ? tr("editor.lorvifen_battleworks.mob_profile_editor.rules.hitbox_debug_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.rules.hitbox_debug_off"), hitboxDebugEnabled, b -> {
            // Same pattern, flipping only the hitbox debug flag.
            boolean next = !MobEditorGlobalRules.isHitboxDebugEnabled();
            MobEditorGlobalRules.setClientMirror(MobEditorGlobalRules.isMagicParryEnabled(), MobEditorGlobalRules.isLockOnEnabled(), next);
            CnpcIronsNetwork.saveGlobalRules(MobEditorGlobalRules.isMagicParryEnabled(), MobEditorGlobalRules.isLockOnEnabled(), next);
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.rules.saved"));
            rebuildWidgets();
        });
        y += 28;
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.rules.hitbox_debug.desc"), TEXT, Math.max(120, w - 16)));
        } finally {
            labelOwner = previousOwner;
        }
    }

    /*
     * A single builder lays out the hitbox tab of a mob profile editor as a combat simulator: an
     * outliner, a scene preview, a toolbar, a playback transport, a timeline and an inspector. It
     * first computes panel rectangles from the shared MobCombatSimulatorState, then adds widgets for
     * each visible panel. Each widget's callback changes the profile document or that state, and most
     * then call rebuildWidgets so everything is laid out again from the new values. The builder also
     * writes the list, preview and inspector geometry fields at the bottom of the class, which later
     * code reads as the current screen rectangles.
     *
     * Holds editor selection as plain indices (pattern, hitbox, sweep/polygon point) and clamps them
     * each time the controls are built, so a shrunk list never leaves an index out of range for the
     * widgets made here.
     */

    /**
     * Builds all hitbox-tab widgets in a fixed order: layout, panel toggles, outliner, toolbar,
     * transport, then the inspector. The inspector comes last because it may return early when
     * hidden and must leave its geometry fields zeroed.
     */
    private void buildHitboxesControls(Layout l, int x, int y, int w) {
        ensureHitboxList();
        // With an empty list the upper bound is max(0, -1) = 0, so the index becomes 0. If no
        // definition is selected after that, the method returns before creating any widgets.
        activeHitbox = clamp(activeHitbox, 0, Math.max(0, profile.hitboxes.size() - 1));
        MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
        if (hitbox == null) {
            return;
        }
        normalizeHitboxDefinitionForEditor(hitbox);
        MobCombatSimulatorLayout.Rect workspace = sectionPanelWorkspace(l);
        MobCombatSimulatorLayout.Rect floatingWorkspace = floatingPanelWorkspace(l);
        boolean sceneFocused = combatSimulatorState.sceneFocused();
        boolean leftPanelCollapsed = combatSimulatorState.leftPanelCollapsed();
        boolean rightPanelCollapsed = combatSimulatorState.rightPanelCollapsed();
        // Panels are placed in the docked section workspace, while floating panels get their own
        // area; the state decides which panels are collapsed, focused or floating.
        combatSimulatorLayout = MobCombatSimulatorLayout.compute(
                workspace.x(), workspace.y(), workspace.w(), workspace.h(),
                floatingWorkspace.x(), floatingWorkspace.y(), floatingWorkspace.w(), floatingWorkspace.h(),
                combatSimulatorState);
        // When the compute step reports that the panel layout was recovered, the corrected state
        // is persisted immediately so the stored layout matches what is shown.
        if (combatSimulatorState.consumePanelLayoutRecovered()) {
            MobCombatSimulatorLayoutStore.save(combatSimulatorState);
        }
        MobCombatSimulatorLayout.Rect outliner = combatSimulatorLayout.outliner();
        MobCombatSimulatorLayout.Rect scene = combatSimulatorLayout.scene();
        MobCombatSimulatorLayout.Rect toolbarFrame = combatSimulatorLayout.sceneToolbar();
        MobCombatSimulatorLayout.Rect transportFrame = combatSimulatorLayout.transport();
        MobCombatSimulatorLayout.Rect timelineFrame = combatSimulatorLayout.timeline();
        MobCombatSimulatorLayout.Rect toolbar = combatSimulatorLayout.content(MobCombatSimulatorState.Panel.TOOLBAR);
        MobCombatSimulatorLayout.Rect transport = combatSimulatorLayout.content(MobCombatSimulatorState.Panel.TRANSPORT);
        MobCombatSimulatorLayout.Rect inspector = combatSimulatorLayout.inspector();
        MobProfileDocument.MobPattern previewPattern = previewPatternForHitbox(hitbox);

        // Outliner and inspector toggles are hidden in scene focus mode; toolbar, transport and
        // timeline toggles are always added.
        if (!sceneFocused) {
            addSimulatorPanelToggle(MobCombatSimulatorState.Panel.OUTLINER, outliner);
            addSimulatorPanelToggle(MobCombatSimulatorState.Panel.INSPECTOR, inspector);
        }
        addSimulatorPanelToggle(MobCombatSimulatorState.Panel.TOOLBAR, toolbarFrame);
        addSimulatorPanelToggle(MobCombatSimulatorState.Panel.TRANSPORT, transportFrame);
        addSimulatorPanelToggle(MobCombatSimulatorState.Panel.TIMELINE, timelineFrame);

        // Outliner content is only built when the scene is not focused and the left panel is open;
        // otherwise the list geometry is zeroed in the else branch.
        if (!sceneFocused && !leftPanelCollapsed) {
            // Labels added while building the outliner belong to it; the previous owner is restored afterwards.
            String previousOwner = labelOwner;
            labelOwner = "outliner";
            try {
                // patternCount is captured by the three button callbacks at build time; each
                // rebuild captures a fresh count, and a count of 0 makes every click do nothing.
                int patternCount = profile.patterns == null ? 0 : profile.patterns.size();
                int patternButtonY = outliner.y() + 24;
                addButton(outliner.x() + 6, patternButtonY, 24,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.previous"),
                        b -> {
                            if (patternCount > 0) {
                                // Adding patternCount before the modulo keeps the result
                                // non-negative, e.g. active 0 with 3 patterns gives (0 - 1 + 3) %
                                // 3 = 2.
                                activePattern = (activePattern - 1 + patternCount) % patternCount;
                                // Switching pattern rewinds simulator time to 0 within the newly
                                // selected pattern's duration.
                                combatSimulatorState.setTime(0.0D, selectedPattern().durationTicks);
                                rebuildWidgets();
                            }
                        });
                // The middle button shows the previewed pattern's name and, when clicked, advances
                // to the next pattern just like the right arrow.
                addButton(outliner.x() + 34, patternButtonY, Math.max(54, outliner.w() - 68),
                        previewPattern == null ? tr("editor.lorvifen_battleworks.mob_profile_editor.none") : previewPattern.name,
                        b -> {
                            if (patternCount > 0) {
                                activePattern = (activePattern + 1) % patternCount;
                                combatSimulatorState.setTime(0.0D, selectedPattern().durationTicks);
                                rebuildWidgets();
                            }
                        });
                addButton(outliner.right() - 30, patternButtonY, 24,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.next"),
                        b -> {
                            if (patternCount > 0) {
                                activePattern = (activePattern + 1) % patternCount;
                                combatSimulatorState.setTime(0.0D, selectedPattern().durationTicks);
                                rebuildWidgets();
                            }
                        });

                int modeY = outliner.y() + 52;
                addSwitchButton(outliner.x() + 6, modeY, outliner.w() - 12,
                        combatSimulatorState.libraryEditMode()
                                ? tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.mode_edit")
                                : tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.mode_pattern"),
                        combatSimulatorState.libraryEditMode(),
                        b -> {
                            // Flips between the two modes: in library edit mode the click switches
                            // to PATTERN_RUN, otherwise to HITBOX_EDIT. The label above is chosen
                            // from the same flag.
                            combatSimulatorState.setMode(combatSimulatorState.libraryEditMode()
                                    ? MobCombatSimulatorState.Mode.PATTERN_RUN
                                    : MobCombatSimulatorState.Mode.HITBOX_EDIT);
                            rebuildWidgets();
                        });

                int sceneRowsY = outliner.y() + 78;
                // Splits the row into two buttons with a 6-pixel gap and 6-pixel margins, e.g.
                // width 180 gives (180 - 18) / 2 = 81 for each half, each at least 48.
                int halfSceneButton = Math.max(48, (outliner.w() - 18) / 2);
                addButton(outliner.x() + 6, sceneRowsY, halfSceneButton, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.npc"),
                        b -> {
                            // Selecting the NPC row switches the inspector to the model inspector
                            // on rebuild.
                            hitboxSceneSelection = HitboxSceneSelection.NPC;
                            rebuildWidgets();
                        });
                addButton(outliner.x() + 12 + halfSceneButton, sceneRowsY, Math.max(48, outliner.w() - 18 - halfSceneButton),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.target"),
                        b -> {
                            // Selecting the target also makes the target dummy visible, and the
                            // inspector then shows the target builder.
                            hitboxSceneSelection = HitboxSceneSelection.TARGET;
                            hitboxTargetDummyVisible = true;
                            rebuildWidgets();
                        });

                int libraryY = sceneRowsY + 44;
                // The list geometry is stored in fields before completeList is called, so other
                // code can read where the hitbox list was drawn. It starts two rows below the
                // library button row.
                hitboxListX = outliner.x() + 6;
                hitboxListY = libraryY + 20 + 6;
                hitboxListW = outliner.w() - 12;
                hitboxListVisibleRows = 0;
                // The library button is only added if its 20-pixel row fits 4 pixels above the
                // outliner bottom. When it does not fit, the visible row count stays 0.
                if (libraryY + 20 <= outliner.bottom() - 4) {
                    addButton(outliner.x() + 6, libraryY, outliner.w() - 12,
                            tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.list"),
                            b -> openFlyout("hitbox_library", outliner.x() + 6, libraryY + 20 + 2, Math.max(160, outliner.w() - 12)));
                    // Rows are 20 pixels high and capped by the number of hitboxes, e.g. outliner
                    // bottom 300 and list top 188 give (300 - 188 - 8) / 20 = 5 rows.
                    hitboxListVisibleRows = Math.min(profile.hitboxes.size(), Math.max(0, (outliner.bottom() - hitboxListY - 8) / 20));
                }
                // Null entries are listed with an empty name. The height is at least 1 even when
                // no rows fit.
                completeList("hitbox", profile.hitboxes.stream().map(entry -> entry == null ? "" : entry.name).toList(),
                        hitboxListX, hitboxListY, hitboxListW, Math.max(1, hitboxListVisibleRows * 20));
            } finally {
                // Runs in finally so the previous owner is restored even if building the outliner
                // throws.
                labelOwner = previousOwner;
            }
        } else {
            hitboxListX = 0;
            hitboxListY = 0;
            hitboxListW = 0;
            hitboxListVisibleRows = 0;
        }

        // The preview area always mirrors the scene rectangle, whether or not the side panels are
        // shown.
        hitboxPreviewX = scene.x();
        hitboxPreviewY = scene.y();
        hitboxPreviewW = scene.w();
        hitboxPreviewH = scene.h();
        // A zero-width toolbar means the panel is collapsed, and none of its buttons are added.
        if (toolbar.w() > 0) {
            int cameraX = toolbar.x() + 4;
            int focusW = 52;
            // Focus and layout-reset buttons are anchored from the right edge; camera and toggle
            // buttons grow from the left into the space between.
            int focusX = toolbar.right() - focusW - 4;
            int layoutW = 58;
            int layoutX = focusX - layoutW - 4;
            // Camera buttons narrow with the toolbar: under 430 pixels they are 30 wide, under 520
            // they are 36, otherwise 44.
            int cameraW = toolbar.w() < 430 ? 30 : (toolbar.w() < 520 ? 36 : 44);
            addButton(cameraX, toolbar.y() + 1, cameraW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.front"),
                    b -> combatSimulatorState.frontView());
            addButton(cameraX + cameraW + 4, toolbar.y() + 1, cameraW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.side"),
                    b -> combatSimulatorState.sideView());
            addButton(cameraX + (cameraW + 4) * 2, toolbar.y() + 1, cameraW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.top"),
                    b -> combatSimulatorState.topView());
            addButton(cameraX + (cameraW + 4) * 3, toolbar.y() + 1, cameraW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.fit"),
                    b -> combatSimulatorState.resetView());
            int sceneToggleX = cameraX + (cameraW + 4) * 4;
            // Grid and collider toggles share the gap before the layout button, clamped to 44..68.
            // For example, a 500-wide toolbar at x 0 gives layoutX 382 and sceneToggleX 164, and
            // (382 - 164 - 8) / 2 = 105 is capped to 68.
            int sceneToggleW = Math.max(44, Math.min(68, (layoutX - sceneToggleX - 8) / 2));
            addToggleButton(sceneToggleX, toolbar.y() + 1, sceneToggleW, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.grid"),
                    combatSimulatorState.showGrid(), b -> {
                        combatSimulatorState.toggleGrid();
                        rebuildWidgets();
                    });
            addToggleButton(sceneToggleX + sceneToggleW + 4, toolbar.y() + 1, sceneToggleW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.colliders"),
                    combatSimulatorState.showBounds(), b -> {
                        combatSimulatorState.toggleBounds();
                        rebuildWidgets();
                    });
            addButton(layoutX, toolbar.y() + 1, layoutW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.layout_reset"), b -> {
                        // Reset is saved to the store right away, unlike camera changes, which
                        // only update the in-memory state.
                        combatSimulatorState.resetPanelLayout();
                        MobCombatSimulatorLayoutStore.save(combatSimulatorState);
                        rebuildWidgets();
                    });
            addButton(focusX, toolbar.y() + 1, focusW,
                    tr(sceneFocused
                            ? "editor.lorvifen_battleworks.mob_profile_editor.simulator.focus_exit"
                            : "editor.lorvifen_battleworks.mob_profile_editor.simulator.focus"), b -> {
                        combatSimulatorState.toggleSceneFocused();
                        rebuildWidgets();
                    });
        }

        // At least 1 tick, even with no previewed pattern or a zero duration, so the step, play
        // and restart calls always receive a positive length.
        int duration = Math.max(1, previewPattern == null ? 1 : previewPattern.durationTicks);
        if (transport.w() > 0) {
            int tx = transport.x() + 4;
            addButton(tx, transport.y() + 1, 32, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.restart"),
                    b -> {
                        // Restart rewinds the simulator and then replays the humanoid animation
                        // for the hitbox's preview action over the same duration.
                        combatSimulatorState.restart(false);
                        previewHumanoidAnimation(previewActionForHitbox(hitbox), duration);
                    });
            addButton(tx + 36, transport.y() + 1, 30, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.step_back"),
                    b -> combatSimulatorState.step(-1, duration));
            addButton(tx + 70, transport.y() + 1, 50,
                    combatSimulatorState.playing()
                            ? tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.pause")
                            : tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.play"),
                    b -> {
                        // The playing flag is read before toggling, so the animation preview
                        // starts only when play begins, not when pausing.
                        boolean starting = !combatSimulatorState.playing();
                        combatSimulatorState.togglePlaying(duration);
                        if (starting) {
                            previewHumanoidAnimation(previewActionForHitbox(hitbox), duration);
                        }
                        rebuildWidgets();
                    });
            addButton(tx + 124, transport.y() + 1, 30, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.step_forward"),
                    b -> combatSimulatorState.step(1, duration));
            // The label shows the current speed multiplier, and cycling speed rebuilds so the
            // label updates.
            addButton(tx + 158, transport.y() + 1, 46, format(combatSimulatorState.speed()) + "x",
                    b -> {
                        combatSimulatorState.cycleSpeed();
                        rebuildWidgets();
                    });
            // Loop switch width follows leftover transport width, clamped between 58 and 74.
            addSwitchButton(tx + 208, transport.y() + 1, Math.max(58, Math.min(74, transport.w() - 300)),
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.loop"), combatSimulatorState.loop(),
                    b -> {
                        combatSimulatorState.toggleLoop();
                        rebuildWidgets();
                    });
        }

        // In scene focus the inspector rectangle and content height are zeroed, but the scroll
        // offset is kept.
        if (sceneFocused) {
            hitboxInspectorX = 0;
            hitboxInspectorY = 0;
            hitboxInspectorW = 0;
            hitboxInspectorH = 0;
            hitboxInspectorContentH = 0;
            return;
        }
        // A collapsed right panel zeroes the inspector and also resets the scroll offset to the
        // top.
        if (rightPanelCollapsed) {
            hitboxInspectorX = 0;
            hitboxInspectorY = 0;
            hitboxInspectorW = 0;
            hitboxInspectorH = 0;
            hitboxInspectorContentH = 0;
            hitboxInspectorScroll.value = 0;
            return;
        }
        hitboxInspectorX = inspector.x();
        // Content starts 22 pixels below the inspector top, leaving room for the panel header row.
        hitboxInspectorY = inspector.y() + 22;
        hitboxInspectorW = inspector.w();
        hitboxInspectorH = Math.max(0, inspector.h() - 22);
        // This clamp uses the content height from the previous build, so widgets are placed with
        // an offset that was valid then. The height measured in this build is applied by the clamp
        // at the end.
        hitboxInspectorScroll.value = clamp(hitboxInspectorScroll.value, 0, Math.max(0, hitboxInspectorContentH - hitboxInspectorH));
        int labelX = hitboxInspectorX + 12;
        // Leaves 26 pixels on the right for the scrollbar and padding. For example, an inspector
        // at x 0 that is 300 wide gives contentRight 274, fieldX min(88, 198) = 88 and fieldW 186.
        int contentRight = hitboxInspectorX + hitboxInspectorW - 16 - 10;
        int fieldX = Math.min(hitboxInspectorX + 88, contentRight - 76);
        int fieldW = Math.max(58, contentRight - fieldX);
        int pairGap = 12;
        int pairLabelW = 44;
        int pairInnerW = Math.max(0, contentRight - labelX);
        // Two label/field pairs share one row. With pairInnerW 262 the result is (262 - 12 - 88) /
        // 2 = 81, kept within 54..86, so the right field ends at 193 + 81 = 274.
        int pairFieldW = Math.min(86, Math.max(54, (pairInnerW - pairGap - pairLabelW * 2) / 2));
        int leftLabelX = labelX;
        int leftFieldX = leftLabelX + pairLabelW;
        int rightLabelX = leftFieldX + pairFieldW + pairGap;
        int rightFieldX = rightLabelX + pairLabelW;
        // If the right field would pass contentRight, the pair width is recomputed with a lower
        // floor of 50 and the right column is shifted left.
        if (rightFieldX + pairFieldW > contentRight) {
            pairFieldW = Math.max(50, (pairInnerW - pairGap - pairLabelW * 2) / 2);
            rightLabelX = leftFieldX + pairFieldW + pairGap;
            rightFieldX = rightLabelX + pairLabelW;
        }

        // cy is a content-space offset that grows by row height. Whatever its final value is
        // becomes the scrollable content height.
        int cy = 24;
        if (hitboxSceneSelection == HitboxSceneSelection.TARGET) {
            // Target and NPC inspectors lay out their own rows and return the content height they
            // used.
            cy = buildHitboxTargetInspector(labelX, fieldX, fieldW, leftLabelX, leftFieldX, rightLabelX, rightFieldX, pairFieldW);
        } else if (hitboxSceneSelection == HitboxSceneSelection.NPC) {
            cy = buildHitboxModelInspector(labelX, fieldX, fieldW, leftLabelX, leftFieldX, rightLabelX, rightFieldX, pairFieldW);
        } else {
            addHitboxInspectorSection(cy, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.section_identity"));
            cy += 22;
            addHitboxInspectorTextField("hitbox_definition_id", labelX, fieldX, cy, fieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.id"), hitbox.id, value -> renameHitboxDefinition(hitbox, value));
            cy += 26;
            addHitboxInspectorTextField("hitbox_definition_name", labelX, fieldX, cy, fieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.name"), hitbox.name, value -> hitbox.name = value == null ? "" : value);
            cy += 30;
            addHitboxInspectorSection(cy, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.section_transform"));
            cy += 22;
            // Each double field carries its allowed range: damage 0..2048, angles -360..360 and
            // offsets -32..32.
            addHitboxInspectorDoubleField("hitbox_definition_damage", leftLabelX, leftFieldX, cy, pairFieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.damage_short"), hitbox.attackDamage, 0.0D, 2048.0D, value -> hitbox.attackDamage = value);
            addHitboxInspectorDoubleField("hitbox_definition_yaw", rightLabelX, rightFieldX, cy, pairFieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw_short"), hitbox.yaw, -360.0D, 360.0D, value -> hitbox.yaw = value);
            cy += 26;
            addHitboxInspectorDoubleField("hitbox_definition_offset_x", leftLabelX, leftFieldX, cy, pairFieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_x_short"), hitbox.offsetX, -32.0D, 32.0D, value -> hitbox.offsetX = value);
            addHitboxInspectorDoubleField("hitbox_definition_offset_y", rightLabelX, rightFieldX, cy, pairFieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_y_short"), hitbox.offsetY, -32.0D, 32.0D, value -> hitbox.offsetY = value);
            cy += 26;
            addHitboxInspectorDoubleField("hitbox_definition_offset_z", leftLabelX, leftFieldX, cy, pairFieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_z_short"), hitbox.offsetZ, -32.0D, 32.0D, value -> hitbox.offsetZ = value);
            addHitboxInspectorDoubleField("hitbox_definition_pitch", rightLabelX, rightFieldX, cy, pairFieldW,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.pitch_short"), hitbox.pitch, -360.0D, 360.0D, value -> hitbox.pitch = value);
            cy += 30;
            addHitboxInspectorSection(cy, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.section_shape"));
            cy += 22;
            // A copy of cy is needed because cy keeps changing and the lambda may only capture an
            // effectively final variable. It converts to a screen y so the shape flyout opens just
            // under the button.
            int shapeContentY = cy;
            addHitboxInspectorButton(fieldX, cy, fieldW, hitboxShapeLabel(hitbox.shape),
                    b -> openFlyout("hitbox_shape_type", fieldX, hitboxInspectorScreenY(shapeContentY) + 20 + 2, fieldW));
            addHitboxInspectorRowText(labelX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape"), MUTED);
            cy += 26;
            // Shape-specific fields follow. Shapes that match no branch only get the shape
            // selector.
            if ("box".equals(hitbox.shape)) {
                addHitboxInspectorDoubleField("hitbox_definition_width", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.width_short"), hitbox.width, 0.05D, 64.0D, value -> hitbox.width = value);
                addHitboxInspectorDoubleField("hitbox_definition_depth", rightLabelX, rightFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.depth_short"), hitbox.depth, 0.05D, 64.0D, value -> hitbox.depth = value);
                cy += 26;
                addHitboxInspectorDoubleField("hitbox_definition_height", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height_short"), hitbox.height, 0.05D, 64.0D, value -> hitbox.height = value);
                cy += 26;
            } else if ("capsule".equals(hitbox.shape)) {
                addHitboxInspectorDoubleField("hitbox_definition_thickness", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.thickness_short"), hitbox.thickness, 0.05D, 16.0D, value -> hitbox.thickness = value);
                addHitboxInspectorDoubleField("hitbox_definition_height", rightLabelX, rightFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height_short"), hitbox.height, 0.05D, 64.0D, value -> hitbox.height = value);
                cy += 26;
            } else if ("sphere".equals(hitbox.shape)) {
                addHitboxInspectorDoubleField("hitbox_definition_radius", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.radius_short"), hitbox.radius, 0.05D, 32.0D, value -> hitbox.radius = value);
                cy += 26;
            } else if ("cylinder".equals(hitbox.shape)) {
                addHitboxInspectorDoubleField("hitbox_definition_radius", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.radius_short"), hitbox.radius, 0.05D, 32.0D, value -> hitbox.radius = value);
                addHitboxInspectorDoubleField("hitbox_definition_height", rightLabelX, rightFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height_short"), hitbox.height, 0.05D, 64.0D, value -> hitbox.height = value);
                cy += 26;
            } else if ("sweep".equals(hitbox.shape)) {
                // Sweep reach is stored in the radius field, so it shares radius's 0.05..32 range.
                addHitboxInspectorDoubleField("hitbox_definition_reach", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reach"), hitbox.radius, 0.05D, 32.0D, value -> hitbox.radius = value);
                addHitboxInspectorDoubleField("hitbox_definition_thickness", rightLabelX, rightFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.thickness_short"), hitbox.thickness, 0.05D, 16.0D, value -> hitbox.thickness = value);
                cy += 26;
                addHitboxInspectorIntegerField("hitbox_definition_steps", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.steps"), hitbox.sweepSteps, 2, 12, value -> {
                            // Steps are clamped to 2..12 again inside the callback, and the sweep
                            // points are seeded again to match the new count.
                            hitbox.sweepSteps = clamp(value, 2, 12);
                            seedSweepPoints(hitbox, true);
                        });
                cy += 26;
                addHitboxInspectorDoubleField("hitbox_definition_arc_sh", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_start_h_short"), hitbox.arcStartH, -360.0D, 360.0D, value -> hitbox.arcStartH = value);
                addHitboxInspectorDoubleField("hitbox_definition_arc_sv", rightLabelX, rightFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_start_v_short"), hitbox.arcStartV, -360.0D, 360.0D, value -> hitbox.arcStartV = value);
                cy += 26;
                addHitboxInspectorDoubleField("hitbox_definition_arc_eh", leftLabelX, leftFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_end_h_short"), hitbox.arcEndH, -360.0D, 360.0D, value -> hitbox.arcEndH = value);
                addHitboxInspectorDoubleField("hitbox_definition_arc_ev", rightLabelX, rightFieldX, cy, pairFieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_end_v_short"), hitbox.arcEndV, -360.0D, 360.0D, value -> hitbox.arcEndV = value);
                cy += 26;
                // Two extra pixels of space before the points row.
                cy += 2;
                int pointCount = hitbox.points == null ? 0 : hitbox.points.size();
                // Clamped before use so get(activeHitboxPoint) below is in range; with no points
                // it becomes 0 and the fields are skipped.
                activeHitboxPoint = clamp(activeHitboxPoint, 0, Math.max(0, pointCount - 1));
                addHitboxInspectorRowText(labelX, cy + 6,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_count",
                                Integer.toString(Math.max(0, activeHitboxPoint + (pointCount == 0 ? 0 : 1))),
                                Integer.toString(pointCount)),
                        MUTED);
                addHitboxInspectorButton(fieldX, cy, 28, "<", b -> {
                    // Size is read again at click time rather than using pointCount, so the wrap
                    // uses the current list.
                    int size = hitbox.points == null ? 0 : hitbox.points.size();
                    if (size > 0) {
                        activeHitboxPoint = (activeHitboxPoint - 1 + size) % size;
                        rebuildWidgets();
                    }
                });
                addHitboxInspectorButton(fieldX + 34, cy, 28, ">", b -> {
                    int size = hitbox.points == null ? 0 : hitbox.points.size();
                    if (size > 0) {
                        activeHitboxPoint = (activeHitboxPoint + 1) % size;
                        rebuildWidgets();
                    }
                });
                addHitboxInspectorButton(fieldX + 68, cy, Math.max(54, fieldW - 68),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_reset"), b -> {
                            seedSweepPoints(hitbox, true);
                            rebuildWidgets();
                        });
                cy += 26;
                if (pointCount > 0) {
                    // The callbacks capture this Vec3Def object, so edits write straight into the
                    // point in the hitbox's list.
                    MobProfileDocument.Vec3Def point = hitbox.points.get(activeHitboxPoint);
                    addHitboxInspectorDoubleField("hitbox_definition_point_x", labelX, fieldX, cy, fieldW,
                            tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_x"), point.x, -32.0D, 32.0D, value -> point.x = value);
                    cy += 26;
                    addHitboxInspectorDoubleField("hitbox_definition_point_y", labelX, fieldX, cy, fieldW,
                            tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_y"), point.y, -32.0D, 32.0D, value -> point.y = value);
                    cy += 26;
                    addHitboxInspectorDoubleField("hitbox_definition_point_z", labelX, fieldX, cy, fieldW,
                            tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_z"), point.z, -32.0D, 32.0D, value -> point.z = value);
                    cy += 26;
                }
            } else if ("polygon".equals(hitbox.shape)) {
                // A polygon's height is a single full-width field, separate from its points.
                addHitboxInspectorDoubleField("hitbox_definition_height", labelX, fieldX, cy, fieldW,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height"), hitbox.height, 0.05D, 64.0D, value -> hitbox.height = value);
                cy += 26;
                int pointCount = hitbox.points == null ? 0 : hitbox.points.size();
                activeHitboxPoint = clamp(activeHitboxPoint, 0, Math.max(0, pointCount - 1));
                addHitboxInspectorRowText(labelX, cy + 6,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_count",
                                Integer.toString(Math.max(0, activeHitboxPoint + (pointCount == 0 ? 0 : 1))),
                                Integer.toString(pointCount)),
                        MUTED);
                addHitboxInspectorButton(fieldX, cy, 28, "<", b -> {
                    int size = hitbox.points == null ? 0 : hitbox.points.size();
                    if (size > 0) {
                        activeHitboxPoint = (activeHitboxPoint - 1 + size) % size;
                        rebuildWidgets();
                    }
                });
                addHitboxInspectorButton(fieldX + 34, cy, 28, ">", b -> {
                    int size = hitbox.points == null ? 0 : hitbox.points.size();
                    if (size > 0) {
                        activeHitboxPoint = (activeHitboxPoint + 1) % size;
                        rebuildWidgets();
                    }
                });
                addHitboxInspectorButton(fieldX + 68, cy, Math.max(54, fieldW - 68),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_reset"), b -> {
                            // Points are seeded again in polygon form, unlike the sweep reset
                            // above.
                            seedPolygonPoints(hitbox, true);
                            rebuildWidgets();
                        });
                cy += 26;
                if (pointCount > 0) {
                    MobProfileDocument.Vec3Def point = hitbox.points.get(activeHitboxPoint);
                    // Polygon points only expose x and z; y is not edited here.
                    addHitboxInspectorDoubleField("hitbox_definition_point_x", labelX, fieldX, cy, fieldW,
                            tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_x"), point.x, -32.0D, 32.0D, value -> point.x = value);
                    cy += 26;
                    addHitboxInspectorDoubleField("hitbox_definition_point_z", labelX, fieldX, cy, fieldW,
                            tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_z"), point.z, -32.0D, 32.0D, value -> point.z = value);
                    cy += 26;
                }
            }
            // Bottom padding, added only after the hitbox definition sections.
            cy += 8;
        }

        // Stored so the next build and the scrollbar know the total inspector content height.
        hitboxInspectorContentH = cy;
        // Clamps again against the height just measured, e.g. content 400 in a 300-high view
        // allows offsets 0..100.
        hitboxInspectorScroll.value = clamp(hitboxInspectorScroll.value, 0, Math.max(0, hitboxInspectorContentH - hitboxInspectorH));
    }

    /*
     * Builds the inspector rows for a hitbox preview: the target dummy's offset, yaw, scale and
     * visibility, the preview model's yaw, and collapse toggles for combat simulator panels. The
     * builders lay rows out top-down from y 24 in fixed steps and return the next free y. Field edits
     * write back into this screen's fields through setter lambdas. Switches, resets and toggles change
     * state and then call rebuildWidgets, so every widget is recreated from the current values.
     */

    /**
     * Returns the y below its last row. Trace: section at 24, X/Y pair at 46, Z/yaw at 72, scale
     * at 98, visible switch at 124, transform section at 156, reset at 178, returning 208.
     */
    private int buildHitboxTargetInspector(int labelX, int fieldX, int fieldW,
                                           int leftLabelX, int leftFieldX, int rightLabelX, int rightFieldX, int pairFieldW) {
        int cy = 24;
        addHitboxInspectorSection(cy, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.section_target"));
        cy += 22;
        addHitboxInspectorDoubleField("hitbox_target_x", leftLabelX, leftFieldX, cy, pairFieldW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_x_short"), hitboxTargetDummyOffsetX, -32.0, 32.0, value -> hitboxTargetDummyOffsetX = value);
        addHitboxInspectorDoubleField("hitbox_target_y", rightLabelX, rightFieldX, cy, pairFieldW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_y_short"), hitboxTargetDummyOffsetY, -32.0, 32.0, value -> hitboxTargetDummyOffsetY = value);
        cy += 26;
        addHitboxInspectorDoubleField("hitbox_target_z", leftLabelX, leftFieldX, cy, pairFieldW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_z_short"), hitboxTargetDummyOffsetZ, -32.0, 32.0, value -> hitboxTargetDummyOffsetZ = value);
        // Yaw accepts -360 to 360 and is narrowed to float because the field is a float.
        addHitboxInspectorDoubleField("hitbox_target_yaw", rightLabelX, rightFieldX, cy, pairFieldW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw_short"), hitboxTargetDummyYaw, -360.0, 360.0, value -> hitboxTargetDummyYaw = (float) value);
        cy += 26;
        // Scale has tighter bounds (0.25 to 4) than the offsets, and its field is capped at 96
        // pixels wide.
        addHitboxInspectorDoubleField("hitbox_target_scale", labelX, fieldX, cy, Math.min(fieldW, 96), tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.model_scale_short"), hitboxTargetDummyScale, 0.25, 4.0, value -> hitboxTargetDummyScale = value);
        cy += 26;
        // The label is picked from the current flag, so it only updates once the widgets are
        // rebuilt.
        addHitboxInspectorSwitch(fieldX, cy, Math.min(fieldW, 96), hitboxTargetDummyVisible
             ? tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.target_steve_compact_on")
             : tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.target_steve_compact_off"), hitboxTargetDummyVisible, b -> {
            // Flips the screen's own flag rather than reading the switch, then rebuilds so the
            // on/off label matches.
            hitboxTargetDummyVisible = !hitboxTargetDummyVisible;
            rebuildWidgets();
        });
        // The +6 moves the label down to line up with the switch beside it.
        addHitboxInspectorRowText(labelX, cy + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.visible_short"), MUTED);

        cy += 32;
        addHitboxInspectorSection(cy, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.section_transform"));
        cy += 22;
        addHitboxInspectorButton(fieldX, cy, Math.min(fieldW, 76), tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset_target"), b -> {
            resetHitboxTargetDummy();
            rebuildWidgets();
        });
        addHitboxInspectorRowText(labelX, cy + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset"), MUTED);
        return cy + 30;
    }

    /**
     * Same layout scheme: section at 24, yaw at 46, reset at 72, returning 102.
     */
    private int buildHitboxModelInspector(int labelX, int fieldX, int fieldW,
                                          int leftLabelX, int leftFieldX, int rightLabelX, int rightFieldX, int pairFieldW) {
        int cy = 24;
        addHitboxInspectorSection(cy, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.section_model"));
        cy += 22;
        addHitboxInspectorDoubleField("hitbox_model_yaw", labelX, fieldX, cy, Math.min(fieldW, 96), tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw_short"), hitboxPreviewModelYaw, -360.0, 360.0, value -> hitboxPreviewModelYaw = (float) value);
        cy += 26;
        addHitboxInspectorButton(fieldX, cy, Math.min(fieldW, 76), tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset_model_short"), b -> {
            resetHitboxPreviewModelView();
            rebuildWidgets();
        });
        addHitboxInspectorRowText(labelX, cy + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset"), MUTED);
        return cy + 30;
    }

    private void addSimulatorPanelToggle(MobCombatSimulatorState.Panel panel, MobCombatSimulatorLayout.Rect p) {
        // A missing panel or an empty rectangle adds no toggle.
        if (panel == null || p == null || p.w() <= 0 || p.h() <= 0) return;
        boolean collapsed = combatSimulatorState.panelCollapsed(panel);
        // A 20-wide button placed 22 from the right edge leaves a 2-pixel margin; it shows "+"
        // when the panel is collapsed and "-" when it is open.
        addButton(p.right() - 22, p.y() + 1, 20, collapsed ? "+" : "-", b -> {
            combatSimulatorState.togglePanel(panel);
            // Saving before the rebuild stores the new collapse state even if the screen closes
            // right after.
            MobCombatSimulatorLayoutStore.save(combatSimulatorState);
            rebuildWidgets();
        });
    }

    /*
     * Builds the pattern section of a mob profile editor: a pattern list on the left and a scrollable
     * inspector for the selected pattern on the right, with an optional spell rail narrowing both.
     * Every field and button writes straight into the shared `profile` document through its lambda.
     * Any change to structure or choice then calls `rebuildWidgets`, so the whole layout is computed
     * again from the edited state. Inspector rows use y values measured from the inspector's top. The
     * total height is saved at the end of each pass so the scroll offset can be clamped on the next
     * one. Action parameter rows are generated from a descriptor's parameter list, with the widget
     * picked by parameter kind.
     */

    /**
     * Lays out the add button, pattern list and inspector for the selected pattern, advancing `cy`
     * row by row and recording the final height for scrolling.
     */
    private void buildPatternsControls(Layout l, int x, int y, int w) {
        // The three collections are filled in first because every branch below reads them.
        if (profile.patterns == null) {
            profile.patterns = new ArrayList<>();
        }
        if (profile.patternFlow == null) {
            profile.patternFlow = new MobProfileDocument.PatternFlow();
        }
        if (profile.patternManager == null) {
            profile.patternManager = new MobProfileDocument.PatternManager();
        }
        if ("manager".equals(patternMode)) {
            buildPatternMakerControls(l, x, y, w);
            return;
        }

        // The rail needs both editor mode and a spell action on the selected pattern.
        boolean spellRailVisible = "editor".equals(patternMode) && selectedSpellAction(selectedPattern()) != null;
        // Width w=900 gives w/3=300, kept between 236 and 320, so 300; w=600 gives 200, raised to
        // 236.
        int spellRailW = spellRailVisible ? Math.min(320, Math.max(236, w / 3)) : 0;
        // With w=900 and the rail shown: 900−300−20=580, never below 320.
        int patternWorkW = Math.max(320, w - (spellRailVisible ? spellRailW + 20 : 0));
        // With a work width of 580: 580/5=116, raised to 174 and capped at 220. That gives
        // listW=174, inspectorX=x+192 and inspectorW=max(236, 580−174−18)=388.
        int listW = Math.min(220, Math.max(174, patternWorkW / 5));
        int inspectorX = x + listW + 18;
        int inspectorW = Math.max(236, patternWorkW - listW - 18);

        addButton(x, y, listW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.add"), b -> {
            addEmptyPattern();
            ensureActivePatternVisible();
            rebuildWidgets();
        });
        rowTexts.add(new RowText(inspectorX + 8, y + 6,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.count", Integer.toString(profile.patterns.size())), MUTED));
        // The list starts 28 pixels lower, below the add button row.
        y += 28;

        patternListX = x;
        patternListY = y;
        patternListW = listW;
        // Rows are 24 pixels high. A region bottom 400 pixels under y gives (400−16)/24=16, capped
        // to 12; a short region still gets 4.
        patternListVisibleRows = Math.max(4, Math.min(12, (l.contentY + l.contentH - y - 16) / 24));
        ArrayList<String> patternLabels = new ArrayList<>();
        for (int index = 0; index < profile.patterns.size(); index++) {
            patternLabels.add(patternListLabel(index, profile.patterns.get(index)));
        }
        completeList("pattern", patternLabels, x, y, listW, patternListVisibleRows * 24);

        patternInspectorX = inspectorX;
        patternInspectorY = y;
        patternInspectorW = inspectorW;
        // At least 140 pixels, even if this runs past the content region.
        patternInspectorH = Math.max(140, l.contentY + l.contentH - patternInspectorY - 14);
        patternInspectorScroll.value = clamp(patternInspectorScroll.value, 0, Math.max(0, patternInspectorContentH - patternInspectorH));
        // `cy` is relative to the inspector top, not the screen; the flyout handlers below convert
        // it with `patternInspectorScreenY`.
        int cy = 0;

        MobProfileDocument.MobPattern pattern = selectedPattern();
        // Without a selected pattern, only a placeholder is shown, and the content height is set
        // so the scroll clamps to 0.
        if (pattern == null) {
            addPatternRowText(inspectorX, cy + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.empty"), MUTED);
            patternInspectorContentH = cy + 32;
            patternInspectorScroll.value = clamp(patternInspectorScroll.value, 0, Math.max(0, patternInspectorContentH - patternInspectorH));
            return;
        }
        // Runs before any of the `selected*Action` lookups below read the pattern's actions.
        normalizeExclusiveActions(pattern);

        addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.selected"), BLUE);
        cy += 24;

        addPatternButton(inspectorX, cy, 62, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.duplicate"), b -> {
            duplicateSelectedPattern();
            ensureActivePatternVisible();
            rebuildWidgets();
        });
        addPatternButton(inspectorX + 70, cy, 54, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.delete"), b -> {
            deleteSelectedPattern();
            ensureActivePatternVisible();
            rebuildWidgets();
        });
        addPatternSwitchButton(inspectorX + 136, cy, 116,
                pattern.enabled
                        ? tr("editor.lorvifen_battleworks.mob_profile_editor.enabled")
                        : tr("editor.lorvifen_battleworks.mob_profile_editor.disabled"),
                pattern.enabled,
                b -> {
                    pattern.enabled = !pattern.enabled;
                    // Enabling a pattern also turns the profile on, but disabling one never turns
                    // the profile off.
                    profile.enabled = profile.enabled || pattern.enabled;
                    rebuildWidgets();
                });
        cy += 30;

        // With inspectorW=388: contentW=364, labelFieldGap=min(116, max(84, 121))=116 and
        // wideW=min(300, 364−116−8)=240.
        int contentW = Math.max(120, inspectorW - 16 - 8);
        int labelFieldGap = Math.min(116, Math.max(84, contentW / 3));
        int wideX = inspectorX + labelFieldGap;
        int wideW = Math.min(300, Math.max(96, contentW - labelFieldGap - 8));
        // With contentW=364: metricLabelW=max(66, 60)=66 and metricFieldW=min(96,
        // (364−132−38)/2=97)=96.
        int metricLabelW = Math.min(82, Math.max(66, contentW / 6));
        int metricFieldW = Math.max(62, Math.min(96, (contentW - metricLabelW * 2 - 38) / 2));
        int metricGap = 34;
        // Two label/field pairs need 66·2+96·2+34+12=370, and 364<370, so this case is compact.
        // The right pair then moves under the left one at the same x, and smallW=min(92,
        // 364−66−8)=92.
        boolean compactPattern = contentW < metricLabelW * 2 + metricFieldW * 2 + metricGap + 12;
        int leftLabelX = inspectorX;
        int leftFieldX = inspectorX + metricLabelW;
        int rightLabelX = compactPattern ? inspectorX : leftFieldX + metricFieldW + metricGap;
        int rightFieldX = rightLabelX + metricLabelW;
        int smallW = compactPattern ? Math.max(58, Math.min(92, contentW - metricLabelW - 8)) : metricFieldW;

        addPatternTextField("pattern_id", wideX, cy, wideW, pattern.id, value -> pattern.id = value);
        addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.id"), MUTED);
        cy += 30;
        addPatternTextField("pattern_name", wideX, cy, wideW, pattern.name, value -> pattern.name = value);
        addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.name"), MUTED);

        cy += 30;
        addPatternNumberFieldAt("pattern_range", leftLabelX, leftFieldX, cy, smallW,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.range"),
                pattern.range,
                0.0,
                128.0,
                value -> pattern.range = value);
        // In the compact layout each right-column field gets its own row, so `cy` moves down
        // between the two halves of a pair.
        if (compactPattern) {
            cy += 26;
        }
        addPatternIntegerFieldAt("pattern_weight", rightLabelX, compactPattern ? leftFieldX : rightFieldX, cy, smallW,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.weight"), pattern.weight, 0, 1000,
                value -> pattern.weight = value);

        cy += 26;
        addPatternIntegerFieldAt("pattern_duration", leftLabelX, leftFieldX, cy, smallW,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.duration"),
                pattern.durationTicks, 1, 1200, value -> pattern.durationTicks = value);
        if (compactPattern) {
            cy += 26;
        }
        addPatternIntegerFieldAt("pattern_cooldown", rightLabelX, compactPattern ? leftFieldX : rightFieldX, cy, smallW,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.cooldown"), pattern.cooldownTicks, 0, 2400,
                value -> pattern.cooldownTicks = value);

        cy += 26;
        addPatternIntegerFieldAt("pattern_chance", leftLabelX, leftFieldX, cy, smallW,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.chance"), pattern.chancePercent, 0, 100,
                value -> pattern.chancePercent = value);
        if (compactPattern) {
            cy += 26;
        }
        // The button sits one pixel higher than the fields so it lines up with the label at cy+5.
        addPatternButton(compactPattern ? leftFieldX : rightFieldX, cy - 1, Math.max(92, smallW + 28), movementPolicyLabel(pattern.movementPolicy), b -> {
            pattern.movementPolicy = nextMovementPolicy(pattern.movementPolicy);
            rebuildWidgets();
        });
        addPatternRowText(rightLabelX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.movement"), MUTED);

        cy += 28;
        addPatternNumberFieldAt("pattern_move_speed", leftLabelX, leftFieldX, cy, smallW,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.move_speed"),
                pattern.movementSpeed,
                0.0,
                32.0,
                value -> pattern.movementSpeed = value);
        // The event summary only fits in the wide two-column layout.
        if (!compactPattern) {
            addPatternRowText(rightLabelX, cy + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.event_summary"), MUTED);
            addPatternRowText(rightFieldX, cy + 6, patternEventSummary(pattern), TEXT);
        }

        cy += 34;
        addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.section_actions"), BLUE);
        cy += 24;

        MobProfileDocument.MobAction basicAction = selectedBasicAttackAction(pattern);
        MobProfileDocument.MobAction hitboxAction = selectedHitboxAction(pattern);
        MobProfileDocument.MobAction spellAction = selectedSpellAction(pattern);
        // Whether the spell category exists at all, which also sets the button count to 4 or 3.
        boolean spellAvailable = MagicProviderRegistry.isAvailable("irons_spellbooks");
        String actionCategory = activePatternActionCategory(basicAction, hitboxAction, spellAction, spellAvailable);
        int actionAreaW = Math.max(120, contentW);
        int categoryCount = spellAvailable ? 4 : 3;
        // With contentW=364 and 4 categories: (364−18)/4=86, between 62 and 102.
        int actionW = Math.max(62, Math.min(102, (actionAreaW - (categoryCount - 1) * 6) / categoryCount));
        int actionX = inspectorX;
        // A leading "> " marks the active category or branch.
        addPatternButton(actionX, cy, actionW, ("attack".equals(actionCategory) ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_attack"), b -> {
            patternActionCategory = "attack";
            // Entering the attack category only installs a basic attack when neither a melee nor a
            // hitbox action exists, so an existing hitbox action is kept.
            if (selectedBasicAttackAction(pattern) == null && selectedHitboxAction(pattern) == null) {
                setExclusiveAction(pattern, "drm:basic_attack");
            }
            rebuildWidgets();
        });
        int categoryX = actionX + actionW + 6;
        if (spellAvailable) {
            addPatternButton(categoryX, cy, actionW, ("spell".equals(actionCategory) ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_spell"), b -> {
                patternActionCategory = "spell";
                // Unlike attack, choosing spell always calls `setExclusiveAction`.
                setExclusiveAction(pattern, "irons_spellbooks:cast_spell");
                rebuildWidgets();
            });
            categoryX += actionW + 6;
        }

        // Passive and movement only switch the shown category and leave the actions unchanged.
        addPatternButton(categoryX, cy, actionW, ("passive".equals(actionCategory) ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_passive"), b -> {
            patternActionCategory = "passive";
            rebuildWidgets();
        });
        categoryX += actionW + 6;
        addPatternButton(categoryX, cy, actionW, ("movement".equals(actionCategory) ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_movement"), b -> {
            patternActionCategory = "movement";
            rebuildWidgets();
        });

        if ("attack".equals(actionCategory)) {
            cy += 30;
            addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.attack_branch"), BLUE);
            cy += 22;
            int branchCount = 3;
            // With contentW=364: (364−12)/3=117, between 72 and 128.
            int branchW = Math.max(72, Math.min(128, (actionAreaW - (branchCount - 1) * 6) / branchCount));
            int branchX = actionX;
            addPatternButton(branchX, cy, branchW, (basicAction != null ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_melee"), b -> {
                patternActionCategory = "attack";
                setExclusiveAction(pattern, "drm:basic_attack");
                rebuildWidgets();
            });
            branchX += branchW + 6;
            // Area and hitbox-animation share one hitbox action and are told apart only by whether
            // `hitboxAttackSubtype` is "area".
            addPatternButton(branchX, cy, branchW, (hitboxAction != null && "area".equals(hitboxAttackSubtype(hitboxAction)) ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_area"), b -> {
                patternActionCategory = "attack";
                ensureAreaAttackAction(pattern);
                rebuildWidgets();
            });
            branchX += branchW + 6;
            addPatternButton(branchX, cy, branchW, (hitboxAction != null && !"area".equals(hitboxAttackSubtype(hitboxAction)) ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_hitbox_anim"), b -> {
                patternActionCategory = "attack";
                ensureHitboxAnimationAction(pattern);
                rebuildWidgets();
            });

            // The sub-control helpers do not return a y, so fixed heights (104 and 148) are
            // reserved after them. Both blocks appear if both actions are present.
            if (basicAction != null) {
                cy += 34;
                addPatternBasicAttackControls(inspectorX, cy, basicAction, pattern);
                cy += 104;
            }
            if (hitboxAction != null) {
                cy += 34;
                addPatternHitboxControls(inspectorX, cy, hitboxAction, pattern);
                cy += 148;
            }
        } else if ("spell".equals(actionCategory) && spellAction != null) {
            cy += 30;
            addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.section_spell"), BLUE);
            cy += 24;
            addPatternSpellControls(inspectorX, cy, inspectorW, spellAction);
            // Fixed 176-pixel space reserved for the spell controls.
            cy += 176;
        }

        cy += 12;
        MobProfileDocument.MobAction humanoidAnimation = selectedHumanoidAnimationAction(pattern);
        addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.section_humanoid_animation"), BLUE);
        addPatternButton(inspectorX + 164, cy, 132,
                tr(humanoidAnimation == null ? "editor.lorvifen_battleworks.mob_profile_editor.pattern.humanoid_animation_off" : "editor.lorvifen_battleworks.mob_profile_editor.pattern.humanoid_animation_on"),
                b -> {
                    // This re-reads the pattern at click time instead of using
                    // `humanoidAnimation`, which was captured at build time.
                    if (selectedHumanoidAnimationAction(pattern) == null) {
                        ensureHumanoidAnimationAction(pattern);
                    } else {
                        removeActionType(pattern, "bettercombat:play_animation");
                    }
                    rebuildWidgets();
                });
        cy += 28;
        if (humanoidAnimation != null) {
            int humanoidAnimationY = cy;
            addPatternButton(inspectorX + 116, cy, 180,
                    actionString(humanoidAnimation, "animation", "bettercombat:one_handed_slash_horizontal_right"),
                    b -> openFlyout("humanoid_animation_clip", inspectorX + 116, patternInspectorScreenY(humanoidAnimationY) + 20 + 2, 180));
            addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation"), MUTED);
            cy += 26;
            // The stored value is read as a double and truncated to int, with 16 ticks when it is
            // missing.
            addPatternIntegerField("humanoid_animation_duration", inspectorX, cy,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.animation_duration"),
                    (int) actionDouble(humanoidAnimation, "durationTicks", 16),
                    1,
                    1200,
                    value -> humanoidAnimation.put("durationTicks", value));
            cy += 26;
            addPatternNumberField("humanoid_animation_speed", inspectorX, cy,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.animation_speed"),
                    actionDouble(humanoidAnimation, "speedMultiplier", 1.0),
                    0.05,
                    8.0,
                    value -> humanoidAnimation.put("speedMultiplier", value));
            cy += 30;
        }

        cy += 8;
        MobProfileDocument.MobAction combatModAction = selectedCombatModAction(pattern);
        addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.section_combat_mod"), BLUE);
        addPatternButton(inspectorX + 164, cy, 132,
                tr(combatModAction == null ? "editor.lorvifen_battleworks.mob_profile_editor.pattern.combat_mod_off" : "editor.lorvifen_battleworks.mob_profile_editor.pattern.combat_mod_on"),
                b -> {
                    if (selectedCombatModAction(pattern) == null) {
                        ensureCombatModAction(pattern);
                    } else {
                        removeCombatModActions(pattern);
                    }
                    rebuildWidgets();
                });
        cy += 28;

        if (combatModAction != null) {
            int combatModY = cy;
            MobActionDescriptor combatDescriptor = MobActionRegistry.descriptor(combatModAction.type);
            // Without a descriptor the raw action type is shown as the label.
            String combatLabel = combatDescriptor == null ? combatModAction.type : tr(combatDescriptor.labelKey());
            addPatternButton(inspectorX + 116, cy, 220, combatLabel,
                    b -> openFlyout("combat_mod_action", inspectorX + 116, patternInspectorScreenY(combatModY) + 20 + 2, 220));
            addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.combat_mod_ability"), MUTED);
            cy += 26;
            // When the descriptor's required mod is unavailable, a warning row is added, but the
            // parameter controls still follow.
            if (combatDescriptor != null && !combatDescriptor.isAvailable()) {
                addPatternRowText(inspectorX, cy + 5,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.action.required_mod", combatDescriptor.requiredModId()),
                        WARN);
                cy += 24;
            }
            // The parameter rows are variable in number, so `cy` continues from the y this call
            // returns.
            cy = addPatternActionParameterControls(combatModAction, combatDescriptor, inspectorX, cy, contentW, "combat_mod");
            cy += 4;
        }

        // 16 pixels of bottom padding; this height drives this clamp and the one at the start of
        // the next build.
        patternInspectorContentH = cy + 16;
        patternInspectorScroll.value = clamp(patternInspectorScroll.value, 0, Math.max(0, patternInspectorContentH - patternInspectorH));
    }

    /**
     * Adds one 26-pixel row per descriptor parameter and returns the y below the last row. It
     * returns `y` unchanged when action or descriptor is null. Defaults are applied to the action
     * first, so every key has a value before the fields read it.
     */
    private int addPatternActionParameterControls(MobProfileDocument.MobAction action, MobActionDescriptor descriptor, int x, int y, int width, String prefix) {
        if (action == null || descriptor == null) {
            return y;
        }
        descriptor.applyDefaults(action);
        int fieldX = x + 116;
        // Width 364 gives 364−116=248, capped to 220; the field width never drops below 90.
        int fieldW = Math.max(90, Math.min(220, width - 116));
        for (MobActionDescriptor.Parameter parameter : descriptor.parameters()) {
            if (parameter == null) {
                continue;
            }
            String label = tr(parameter.labelKey());
            // Characters other than letters, digits and underscore become underscores, so key
            // "a.b" under prefix "combat_mod" becomes "combat_mod_a_b".
            String fieldId = prefix + "_" + parameter.key().replaceAll("[^A-Za-z0-9_]", "_");
            // INTEGER and DECIMAL rows cast `defaultValue` to Number, so those parameters need a
            // numeric default. Integer bounds and values are rounded from doubles, so 2.5 becomes
            // 3.
            if (parameter.kind() == MobActionDescriptor.ParameterKind.INTEGER) {
                addPatternIntegerFieldAt(fieldId, x, fieldX, y, fieldW, label,
                        (int) Math.round(actionDouble(action, parameter.key(), ((Number) parameter.defaultValue()).doubleValue())),
                        (int) Math.round(parameter.min()),
                        (int) Math.round(parameter.max()),
                        value -> action.put(parameter.key(), value));
            } else if (parameter.kind() == MobActionDescriptor.ParameterKind.DECIMAL) {
                addPatternNumberFieldAt(fieldId, x, fieldX, y, fieldW, label,
                        actionDouble(action, parameter.key(), ((Number) parameter.defaultValue()).doubleValue()),
                        parameter.min(),
                        parameter.max(),
                        value -> action.put(parameter.key(), value));
            } else if (parameter.kind() == MobActionDescriptor.ParameterKind.BOOLEAN) {
                // The default counts as true only when `defaultValue` is the Boolean true;
                // anything else gives false.
                boolean current = actionBoolean(action, parameter.key(), parameter.defaultValue() instanceof Boolean bool && bool);
                addPatternRowText(x, y + 5, label, MUTED);
                addPatternSwitchButton(fieldX, y, fieldW,
                        tr(current ? "editor.lorvifen_battleworks.mob_profile_editor.action.boolean_on" : "editor.lorvifen_battleworks.mob_profile_editor.action.boolean_off"),
                        current,
                        b -> {
                            // Writes the negation of the value captured when the row was built;
                            // the rebuild then shows the new state.
                            action.put(parameter.key(), !current);
                            rebuildWidgets();
                        });
            } else if (parameter.kind() == MobActionDescriptor.ParameterKind.OPTION) {
                String current = actionString(action, parameter.key(), String.valueOf(parameter.defaultValue()));
                addPatternRowText(x, y + 5, label, MUTED);
                addPatternButton(fieldX, y, fieldW, current, b -> {
                    // Options [a, b, c] with current c: index 2, so (2+1+3)%3=0, which gives a.
                    List<String> options = parameter.options();
                    if (!options.isEmpty()) {
                        // Cycle to the next option; an unknown current value starts at the first one
                        int index = options.indexOf(current);
                        action.put(parameter.key(), options.get((index + 1 + options.size()) % options.size()));
                        rebuildWidgets();
                    }
                });
            } else {
                // Any other parameter kind falls back to a free-text field that stores the raw
                // string.
                addPatternRowText(x, y + 5, label, MUTED);
                addPatternTextField(fieldId, fieldX, y, fieldW, actionString(action, parameter.key(), String.valueOf(parameter.defaultValue())), value -> action.put(parameter.key(), value));
            }
            y += 26;
        }
        return y;
    }

    /*
     * Edits a mob profile document in a screen split into six sections, with a sidebar for picking the
     * section and a content panel that draws what the active section needs. In the pattern manager
     * view, buildPatternMakerControls lays out the event list, the event and flow settings, the step
     * source row and the canvas. Each control writes straight into the active flow or step and then
     * calls rebuildWidgets. The canvas layout computed there is kept in a field and read back when
     * drawing. render scales the whole screen, draws the base panels and widgets, and then stacks the
     * hitbox editor, pickers, modals, flyouts and the context menu on top in a fixed order.
     */

    /**
     * A blank `patternMode` means that choosing the row keeps the current pattern mode.
     *
     * patternMode is empty for top-level section rows and holds "editor" or "manager" for the
     * pattern sub-rows.
     */
    private record SectionPanelRow(int x, int y, int width, String label, int sectionIndex, String patternMode, boolean active) {}

    /**
     * Tags everything added here with owner "main", and the finally block restores the previous
     * owner even if a step throws. The event list is placed in a left column and the settings in a
     * column to its right.
     */
    private void buildPatternMakerControls(Layout l, int x, int y, int w) {
        String previousOwner = labelOwner;
        labelOwner = "main";
        try {
        MobProfileDocument.PatternFlowPlan flow = activePatternFlow();
        patternInspectorX = 0;
        patternInspectorY = 0;
        patternInspectorW = 0;
        patternInspectorH = 0;
        patternInspectorContentH = 0;

        int gap = 8;
        int right = x + w;
        // The events column is w/5 kept between 132 and 182; for w = 800 it is 160, so configX = x
        // + 168 and configW = max(320, 632) = 632.
        int eventsW = Math.min(182, Math.max(132, w / 5));
        int configX = x + eventsW + gap;
        int configW = Math.max(320, right - configX);
        rowTexts.add(new RowText(x, y + 2, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.events"), BLUE));
        // A missing manager or flow list is treated as an empty list, so the event list still
        // builds.
        List<MobProfileDocument.PatternFlowPlan> flows = profile.patternManager == null || profile.patternManager.flows == null
                ? List.of()
                : profile.patternManager.flows;
        completeList("event", flows.stream().map(this::patternEventLabel).toList(),
                x, y + 20, eventsW, 114);

        rowTexts.add(new RowText(configX, y + 2, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_config"), BLUE));
        int eventY = y + 20;
        // With configW = 632 the type button is max(124, 126) = 126 wide, capped at 172.
        int eventTypeW = Math.min(172, Math.max(124, configW / 5));
        int eventTypeButtonX = configX;
        // Flyouts open 22 pixels below the button's top edge, which is the 20-pixel button height
        // plus a 2-pixel gap.
        addButton(eventTypeButtonX, eventY, eventTypeW, patternEventTypeLabel(flow.eventType), b -> openFlyout("pattern_event_type", eventTypeButtonX, eventY + 20 + 2, 184));
        int newW = 86;
        int deleteW = 64;
        int overviewW = 84;
        // 86 + 8 + 64 + 8 + 84 gives 250 pixels reserved at the right edge for the three action
        // buttons.
        int actionButtonsW = newW + gap + deleteW + gap + overviewW;
        int valueX = eventTypeButtonX + eventTypeW + gap;
        // With x = 0 and w = 800, valueX = 168 + 126 + 8 = 302 and valueW = 800 - 302 - 8 - 250 =
        // 240, so the field is 172 wide.
        int valueW = Math.max(0, right - valueX - gap - actionButtonsW);
        // The condition value field is only shown when there is room left beside the action buttons.
        if (valueW >= 58) {
            int fieldW = Math.min(172, valueW);
            if ("self_health_below".equals(flow.eventType) || "target_health_below".equals(flow.eventType)) {
                // Text that parseDouble rejects leaves the previous percent unchanged; accepted
                // values are clamped to 0 to 100.
                addTextField("pattern_event_percent", valueX, eventY, Math.min(76, fieldW), format(flow.eventPercent), text -> {
                    Double parsed = parseDouble(text);
                    if (parsed != null) flow.eventPercent = clamp(parsed, 0D, 100D);
                });
            } else if ("self_has_tag".equals(flow.eventType) || "target_has_tag".equals(flow.eventType)) {
                addTextField("pattern_event_tag", valueX, eventY, fieldW, flow.eventTag, value -> flow.eventTag = value);
            } else if ("npc_weapon_changed".equals(flow.eventType)) {
                addTextField("pattern_event_item", valueX, eventY, fieldW, flow.eventItemId, value -> flow.eventItemId = value);
            } else {
                rowTexts.add(new RowText(valueX, eventY + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.no_condition_value"), MUTED));
            }
        }
        // Action buttons are laid out from the right edge, so they line up flush with it whatever
        // space the value field took.
        int actionsX = right - actionButtonsW;
        addButton(actionsX, eventY, newW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.new_event"), b -> { addPatternEventFlow(); rebuildWidgets(); });
        actionsX += newW + gap;
        // Delete is clickable only when more than one flow exists; otherwise a disabled button
        // keeps the row layout the same.
        if (profile.patternManager != null && profile.patternManager.flows != null && profile.patternManager.flows.size() > 1) {
            addButton(actionsX, eventY, deleteW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.delete"), b -> { deletePatternEventFlow(); rebuildWidgets(); });
        } else {
            addDisabledButton(actionsX, eventY, deleteW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.delete"));
        }
        actionsX += deleteW + gap;
        int overviewButtonX = actionsX;
        addButton(overviewButtonX, eventY, overviewW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview"),
                b -> openFlyout("pattern_maker_overview", overviewButtonX, eventY + 20 + 2, 360));

        rowTexts.add(new RowText(configX, y + 46, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.flow_config"), BLUE));
        int flowY = y + 64;
        int cur = configX;
        // In chain combo mode the switch next to the mode button edits the combo failure policy
        // instead of the repeat guard.
        boolean chainCombo = "chain_combo".equals(flow.mode);
        int flowButtonX = cur;
        int flowW = 136;
        addButton(flowButtonX, flowY, flowW, patternFlowModeLabel(flow.mode), b -> openFlyout("flow_mode", flowButtonX, flowY + 20 + 2, 150));
        cur += flowW + gap;
        int guardW = 64;
        addSwitchButton(cur, flowY, guardW, chainCombo
                        ? tr("skip".equals(flow.comboFailurePolicy)
                        ? "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.combo_skip"
                        : "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.combo_cancel")
                        : tr(flow.avoidImmediateRepeat
                        ? "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.guard_on"
                        : "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.guard_off"),
                chainCombo ? "skip".equals(flow.comboFailurePolicy) : flow.avoidImmediateRepeat, b -> {
                    if (chainCombo) {
                        // Any policy other than "skip" counts as cancel here and flips to "skip".
                        flow.comboFailurePolicy = "skip".equals(flow.comboFailurePolicy) ? "cancel" : "skip";
                    } else {
                        flow.avoidImmediateRepeat = !flow.avoidImmediateRepeat;
                    }
                    rebuildWidgets();
                });
        cur += guardW + gap;
        rowTexts.add(new RowText(cur, flowY + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.cooldown_short"), MUTED));
        // The field starts 28 pixels past the short cooldown label; parsed values are clamped to 0
        // to 2400 ticks, and rejected text is ignored.
        addTextField("manager_global_cooldown", cur + 28, flowY, 64, Integer.toString(flow.globalCooldownTicks), text -> {
            Integer parsed = parseInteger(text);
            if (parsed != null) flow.globalCooldownTicks = clamp(parsed, 0, 2400);
        });

        rowTexts.add(new RowText(configX, y + 90, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.step_source"), BLUE));
        int stepY = y + 108;
        MobProfileDocument.MobPattern pattern = selectedPattern();
        int addStepW = 82;
        int resetW = 72;
        // The source button takes the space left after the add and reset buttons and two gaps,
        // kept between 124 and 240; configW = 632 gives 462, capped to 240.
        int patternW = Math.min(240, Math.max(124, configW - addStepW - resetW - gap * 2));
        cur = configX;
        int sourcePatternButtonX = cur;
        addButton(sourcePatternButtonX, stepY, patternW,
                pattern == null ? tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.step_empty") : patternListLabel(activePattern, pattern),
                b -> openFlyout("pattern_maker_source_pattern", sourcePatternButtonX, stepY + 20 + 2, patternW));
        cur += patternW + gap;
        addButton(cur, stepY, addStepW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.add_step"), b -> {
            addManagerStepFromSelectedPattern();
            rebuildWidgets();
        });
        cur += addStepW + gap;
        addButton(cur, stepY, resetW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.reset_view"), b -> {
            patternMakerPanX = 0.0;
            patternMakerPanY = 0.0;
            patternMakerZoom = 1.0;
            rebuildWidgets();
        });

        // The canvas normally starts 134 pixels below y; the combo delay row pushes it 28 pixels
        // lower.
        int canvasY = y + 134;
        if (chainCombo) {
            // A selected event node (-1) keeps its selection, so Delete still removes the event flow.
            MobProfileDocument.PatternStep comboStep = activeManagerStep < 0 ? null : selectedManagerStep(flow);
            rowTexts.add(new RowText(configX, canvasY + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.combo_delay"), MUTED));
            if (comboStep != null) {
                // The delay label is always shown in chain combo mode, but the field appears only
                // when a step is selected; values are clamped to 0 to 1200 ticks.
                addTextField("manager_combo_delay", configX + 74, canvasY, 64, Integer.toString(comboStep.transitionDelayTicks), text -> {
                    Integer parsed = parseInteger(text);
                    if (parsed != null) comboStep.transitionDelayTicks = clamp(parsed, 0, 1200);
                });
            }
            canvasY += 28;
        }
        // The canvas fills down to 14 pixels above the content bottom but is never shorter than
        // 160; with contentY 60, contentH 400 and canvasY 234 it is 460 - 234 - 14 = 212.
        int canvasH = Math.max(160, l.contentY + l.contentH - canvasY - 14);
        // The stored layout is what renderContentPanel later clips to and draws.
        patternMakerLayout = patternMakerCanvas.layout(profile, profile.patternManager, profile.patternManager.activeFlowId,
                activeManagerStep, x, canvasY, w, canvasH, patternMakerPanX, patternMakerPanY, patternMakerZoom);
        } finally {
            labelOwner = previousOwner;
        }
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Mouse coordinates are converted into editor space before drawing, so hover checks match
        // the scaled layout.
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // A scale within 0.0001 of 1 skips the matrix push and draws directly.
        if (Math.abs(scale - 1.0) < 0.0001) {
            renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            EditorChoiceMenu.render(this, graphics);
            return;
        }
        // Push and pop wrap the scale so it does not carry over into drawing that happens after
        // this screen.
        graphics.pose().pushMatrix();
        graphics.pose().scale((float) scale, (float) scale);
        renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        EditorChoiceMenu.render(this, graphics);
        graphics.pose().popMatrix();
    }

    /**
     * Draw order is the stacking order: backdrop, frame, topbar, content, widgets, sidebar, then
     * the hitbox editor and the overlays, with the context menu last so it sits above everything.
     */
    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Layout l = layout();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        graphics.fill(0, 0, screenWidth, screenHeight, 0xD0101116);
        graphics.fill(l.left, l.top, l.left + l.width, l.top + l.height, WINDOW);
        graphics.outline(l.left, l.top, l.width, l.height, 0xFF6A7689);
        renderTopbar(graphics);
        drawPanel(graphics, 12, 50, screenWidth - 24, screenHeight - 62);
        renderContentPanel(graphics, l, mouseX, mouseY);
        // While the hitbox editor is open, the normal text fields, widgets, scrollbars and sidebar
        // are skipped. Its own row texts and buttons are drawn after the editor instead.
        if (!hitboxEditorOpen) {
            drawTextFields(graphics);
            drawRowTexts(graphics);
            super.render(graphics, mouseX, mouseY, partialTick);
            drawStyledButtons(graphics, mouseX, mouseY);
            renderActiveScrollbars(graphics);
        }
        if (!hitboxEditorOpen) {
            renderSidebar(graphics, l, mouseX, mouseY);
        }
        renderHitboxEditor(graphics, l, mouseX, mouseY);
        drawHitboxEditorTextFields(graphics);
        if (hitboxEditorOpen) {
            drawRowTexts(graphics);
            drawStyledButtons(graphics, mouseX, mouseY);
            ClipRect clip = labelClip("modal");
            // The modal scrollbar sits on the right 6 pixels of the "modal" clip, with the clip
            // height as the visible span.
            drawScrollbar(graphics, clip.x + clip.w - 6, clip.y, clip.h, modalContentH, clip.h, modalScrollbar());
        }
        renderAssetPicker(graphics, l, mouseX, mouseY);
        renderFileModal(graphics, mouseX, mouseY);
        renderFlyout(graphics, mouseX, mouseY);
        drawFlyoutTextFields(graphics);
        hitboxTransformContextMenu.render(graphics, font, mouseX, mouseY, activeHitboxContextMode());
    }

    private void renderTopbar(GuiGraphicsExtractor graphics) {
        EditorTopbarLayout.drawDivider(graphics, editorWidth());
    }

    /**
     * A frame with no width or height draws nothing. When collapsed, only the title and the toggle
     * button are drawn.
     */
    private void renderSidebar(GuiGraphicsExtractor graphics, Layout l, int mouseX, int mouseY) {
        MobCombatSimulatorLayout.Rect frame = sectionsPanelFrame(l);
        if (frame.w() <= 0 || frame.h() <= 0) return;
        drawPanel(graphics, frame.x(), frame.y(), frame.w(), frame.h());
        completeLabel(graphics, tr("editor.lorvifen_battleworks.mob_profile_editor.sidebar.title"), frame.x() + 10, frame.y() + 7, frame.w() - 42, BLUE, false);
        boolean collapsed = combatSimulatorState.panelCollapsed(MobCombatSimulatorState.Panel.SECTIONS);
        drawSectionPanelButton(graphics, frame.right() - 22, frame.y() + 1, 20, collapsed ? "+" : "-", false, mouseX, mouseY);
        if (collapsed) return;
        List<SectionPanelRow> rows = sectionPanelRows(frame);
        // Ends as the index of the last active row, or -1 if none is active, which the list draws
        // as no selection.
        int selected = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).active()) selected = i;
        }
        sectionRows.entries(rows.stream().map(row -> List.of(CnpcIronsText.literal(row.label()))).toList());
        // The header is the wrapped title height plus 14 but at least 28, so long titles push the
        // rows down.
        int header = Math.max(28, labelHeight(tr("editor.lorvifen_battleworks.mob_profile_editor.sidebar.title"), frame.w() - 42) + 14);
        // The row area height is kept at 1 or more so a very short frame still gives valid bounds.
        sectionRows.bounds(font, frame.x() + 6, frame.y() + header, frame.w() - 12, Math.max(1, frame.h() - header - 6));
        sectionRows.draw(graphics, font, selected, mouseX, mouseY);
    }

    private void drawSectionPanelButton(GuiGraphicsExtractor graphics, int x, int y, int width, String label, boolean active, int mouseX, int mouseY) {
        // The button grows taller when the label wraps, never below 20; each color picks active
        // first, then hovered, then normal.
        int height = Math.max(20, labelHeight(label, width - 10) + 10);
        boolean hovered = inside(mouseX, mouseY, x, y, width, height);
        int fill = active ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
        int inner = active ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A;
        int border = active ? BORDER_HOT : hovered ? 0xFF6A7689 : 0xFF48515F;
        graphics.fill(x, y, x + width, y + height, fill);
        // A 3-pixel tinted strip along the top inside edge.
        graphics.fill(x + 1, y + 1, x + width - 1, y + 4, inner);
        graphics.outline(x, y, width, height, border);
        EditorLabelUi.drawControl(graphics, font, CnpcIronsText.literal(label),
                x, y, width, height, 5, true,
                active ? 0xFFFFFFFF : hovered ? TEXT : 0xFFD8DDE8, false);
    }

    private void renderTopPanel(GuiGraphicsExtractor graphics, Layout l) {
    }

    /**
     * Picks what to draw from the section name; rules and overview draw only the title.
     */
    private void renderContentPanel(GuiGraphicsExtractor graphics, Layout l, int mouseX, int mouseY) {
        drawPanel(graphics, l.mainX, l.contentY, l.mainW, l.contentH);
        graphics.text(font, sectionTitle(activeSection), l.mainX + 12, l.contentY + 10, TEXT, false);
        String section = SECTIONS[activeSection];
        if ("overview".equals(section)) {
        } else if ("stats".equals(section)) {
            renderModelPreview(graphics, l);
        } else if ("targeting".equals(section)) {
            renderTargetEntityList(graphics, mouseX, mouseY);
        } else if ("hitboxes".equals(section)) {
            renderHitboxesSection(graphics, l, mouseX, mouseY);
        } else if ("patterns".equals(section)) {
            if ("manager".equals(patternMode)) {
                ClipRect clip = labelClip("main");
                // The scissor is the overlap of the "main" label clip and the canvas bounds, given
                // as two corners, so the canvas never draws outside either one.
                enableEditorScissor(graphics, Math.max(clip.x, patternMakerLayout.x), Math.max(clip.y, patternMakerLayout.y),
                        Math.min(clip.x + clip.w, patternMakerLayout.x + patternMakerLayout.width),
                        Math.min(clip.y + clip.h, patternMakerLayout.y + patternMakerLayout.height));
                patternMakerCanvas.render(graphics, font, patternMakerLayout, mouseX, mouseY);
                graphics.disableScissor();
            }
            renderPatternScrollbars(graphics);
            if ("manager".equals(patternMode)) {
                EditorLabelList events = completeLists.get("event");
                // Drawn with -1 so no event row shows as selected.
                if (events != null) events.draw(graphics, font, -1, mouseX, mouseY);
            }
            // The spell list is shown only in editor mode and only when the selected pattern has a
            // spell action.
            if ("editor".equals(patternMode) && selectedSpellAction(selectedPattern()) != null) {
                renderSpellList(graphics, l, mouseX, mouseY);
            }
        }
    }

    /*
     * Draws the hitbox section's combat simulator. It paints a dark scene rectangle, renders the 3D
     * preview from MobCombatSceneRenderer clipped to the scene, and prints a tick counter. It then
     * adds projected name tags over the NPC, the target and the hitboxes, followed by the docked panel
     * frames with their scrollbars and a timeline below. Geometry comes from combatSimulatorLayout,
     * and camera, focus and collapse flags come from combatSimulatorState. The list and inspector
     * bounds are plain int fields: while one stays zero, its scrollbar is skipped. Spell,
     * target-entity and pattern lists are drawn as named EditorLabelList instances, and pattern spell
     * controls write each edit to both the draft config and the selected action map.
     */
    // This file shows one part of the mob editor screen class. This part draws the combat simulator
    // scene, its labels, legend and panels, and lays out the spell, target and pattern lists.
    // Members used here but declared elsewhere in the class:
    //   private EditorLabelList completeList(String name, List<String> labels, int x, int y, int w, int h)
    //   private int labelHeight(String text, int width)
    //   private void completeLabel(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color, boolean shadow)
    //   private ClipRect labelClip(String owner)
    //   private LivingEntity previewEntity()
    //   private LivingEntity stevePreviewEntity()
    //   private double hitboxPreviewEntityHeight()
    //   private double hitboxPreviewEntityWidth()
    //   private MobCombatFrameEvaluator.Target hitboxTargetPreview()
    //   private void enableEditorScissor(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2)
    //   private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height)
    //   private void drawHitboxPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height)
    //   private void drawScrollbar(GuiGraphicsExtractor graphics, int x, int y, int h, int totalRows, int visibleRows, Scrollbar state)
    //   private void addPatternRowText(int x, int contentY, String text, int color)
    //   private void addPatternIntegerField(String id, int x, int contentY, String label, int value, int min, int max, IntSetter setter)
    //   private void addPatternSwitchButton(int x, int contentY, int width, String label, boolean on, Button.OnPress press)
    //   private MobProfileDocument.HitboxDefinition selectedHitboxDefinition()
    //   private MobProfileDocument.MobPattern previewPatternForHitbox(MobProfileDocument.HitboxDefinition hitbox)
    //   private MobProfileDocument.MobAction previewActionForHitbox(MobProfileDocument.HitboxDefinition hitbox)
    //   private List<TargetEntityEntry> filteredTargetEntityEntries()
    //   private SpellEntry selectedSpell()
    //   private int selectedSpellMaxLevel()
    //   protected void rebuildWidgets()
    //   private int magicListX(Layout l)
    //   private int magicListY(Layout l)
    //   private int magicListW(Layout l)
    //   private int magicVisibleRows(Layout l)
    //   private static String format(double value)
    //   private static String tr(String key, Object... args)
    //   private static int clamp(int value, int min, int max)
    //   by name only: syncDraftFromSpellAction, targetEntityIdSet, targetEntitySelectorVisible, targetEntityTypeDisplay, Scrollbar, labelOwner

    /**
     * Draws nothing when no hitbox is selected or when the preview or scene has no area. Otherwise
     * it fills the scene, renders the preview clipped to it, and prints the tick as
     * current/duration near the bottom-left. It then adds tags and panel chrome and finishes with
     * either the compact timeline (scene focus) or the full labelled one.
     */
    private void renderHitboxesSection(GuiGraphicsExtractor graphics, Layout l, int mouseX, int mouseY) {
        MobProfileDocument.HitboxDefinition selectedDefinition = selectedHitboxDefinition();
        if (selectedDefinition == null
                || hitboxPreviewW <= 0
                || hitboxPreviewH <= 0
                || combatSimulatorLayout.scene().w() <= 0) {
            return;
        }

        MobCombatSimulatorLayout.Rect outliner = combatSimulatorLayout.outliner();
        MobCombatSimulatorLayout.Rect toolbar = combatSimulatorLayout.sceneToolbar();
        MobCombatSimulatorLayout.Rect scene = combatSimulatorLayout.scene();
        MobCombatSimulatorLayout.Rect transport = combatSimulatorLayout.transport();
        MobCombatSimulatorLayout.Rect timeline = combatSimulatorLayout.timeline();
        MobCombatSimulatorLayout.Rect timelineContent = combatSimulatorLayout.content(MobCombatSimulatorState.Panel.TIMELINE);
        MobCombatSimulatorLayout.Rect inspector = combatSimulatorLayout.inspector();
        boolean sceneFocused = combatSimulatorState.sceneFocused();
        boolean leftPanelCollapsed = combatSimulatorState.leftPanelCollapsed();
        boolean rightPanelCollapsed = combatSimulatorState.rightPanelCollapsed();
        // The background fill comes first so the scene render and labels paint over it.
        graphics.fill(scene.x(), scene.y(), scene.right(), scene.bottom(), HITBOX_SCENE);
        graphics.outline(scene.x(), scene.y(), scene.w(), scene.h(), BORDER);

        MobProfileDocument.MobPattern preview = previewPatternForHitbox(selectedDefinition);
        MobProfileDocument.MobAction previewAction = previewActionForHitbox(selectedDefinition);
        double actorHeight = hitboxPreviewEntityHeight();
        double actorWidth = hitboxPreviewEntityWidth();
        MobCombatFrameEvaluator.Target preview_target = hitboxTargetPreview();
        // Clipping to the scene keeps models and hitboxes from painting over the panels. The yaw
        // passed below is relative to the 90-degree default, e.g. a stored 120 becomes 30.
        enableEditorScissor(graphics, scene.x(), scene.y(), scene.right(), scene.bottom());
        MobCombatSceneRenderer.Result rendered = MobCombatSceneRenderer.render(
                graphics,
                profile,
                preview,
                selectedDefinition,
                previewAction,
                scene,
                combatSimulatorState,
                actorWidth,
                actorHeight,
                preview_target,
                previewEntity(),
                stevePreviewEntity(),
                hitboxPreviewModelYaw - 90.0F,
                hitboxTargetDummyYaw
        );
        // The scissor is turned off before the tick text, tags and panels; the tags clamp
        // themselves to the scene, and the panels lie outside it.
        graphics.disableScissor();

        graphics.text(
                font,
                tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.tick",
                        Integer.toString(rendered.frame().tick()),
                        Integer.toString(rendered.frame().durationTicks())),
                scene.x() + 8,
                scene.bottom() - 15,
                TEXT,
                false
        );

        // Tags and panels are drawn after the scene so they sit on top of it.
        renderCombatSceneLabels(graphics, scene, rendered, selectedDefinition, actorHeight, preview_target);
        renderSimulatorPanels(graphics, outliner, toolbar, transport, timeline, inspector, sceneFocused, leftPanelCollapsed, rightPanelCollapsed);
        // A timeline content area with no width or height skips both timeline variants.
        if (timelineContent.w() <= 0 || timelineContent.h() <= 0) {
            return;
        }
        // In scene focus only the compact timeline is drawn, and the track labels are never
        // translated.
        if (sceneFocused) {
            MobCombatTimelineRenderer.renderCompact(graphics, font, timelineContent, rendered.frame());
            return;
        }
        MobCombatTimelineRenderer.render(
                graphics,
                font,
                timelineContent,
                preview,
                rendered.frame(),
                new MobCombatTimelineRenderer.Labels(
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.track.animation"),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.track.movement"),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.track.hitbox"),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.track.spell"),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.track.result"),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.hit"),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.miss")
                )
        );
    }

    /**
     * Draws every panel that has area in the current layout, each with a title band and outline.
     * It then overlays an outliner caption and the hitbox list and inspector scrollbars. Scene
     * focus hides all three overlays, a collapsed left panel hides the caption and list scrollbar,
     * and a collapsed right panel hides the inspector scrollbar.
     */
    private void renderSimulatorPanels(
            GuiGraphicsExtractor graphics,
            MobCombatSimulatorLayout.Rect outliner,
            MobCombatSimulatorLayout.Rect toolbar,
            MobCombatSimulatorLayout.Rect transport,
            MobCombatSimulatorLayout.Rect timeline,
            MobCombatSimulatorLayout.Rect inspector,
            boolean sceneFocused,
            boolean leftPanelCollapsed,
            boolean rightPanelCollapsed) {
        for (MobCombatSimulatorState.Panel panel : MobCombatSimulatorState.Panel.values()) {
            MobCombatSimulatorLayout.Rect frame = combatSimulatorLayout.panel(panel);
            // Panels the layout gives no width or height are skipped.
            if (frame.w() <= 0 || frame.h() <= 0) {
                continue;
            }
            drawHitboxPanel(graphics, frame.x(), frame.y(), frame.w(), frame.h());
            // The title band is 22 pixels tall but never runs past the frame bottom, e.g. a
            // 15-pixel frame gets a 15-pixel band.
            graphics.fill(frame.x(), frame.y(), frame.right(), Math.min(frame.bottom(), frame.y() + 22), HITBOX_PANEL_SOFT);
            graphics.outline(frame.x(), frame.y(), frame.w(), frame.h(), BORDER);
            // The title wraps within the frame width minus 34 pixels.
            completeLabel(graphics, simulatorPanelTitle(panel), frame.x() + 7, frame.y() + 7, frame.w() - 34, BLUE, false);
        }

        // The caption sits 111 pixels down the outliner, so it is drawn only once the outliner is
        // at least 128 pixels tall.
        if (!sceneFocused && !leftPanelCollapsed && outliner.h() >= 128) {
            graphics.text(
                    font,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.outliner"),
                    outliner.x() + 7,
                    outliner.y() + 111,
                    MUTED,
                    false
            );
        }
        // List rows are 20 pixels apart, so the track is rows * 20 - 2 tall, e.g. 6 rows give a
        // 118-pixel track. A null hitbox list counts as zero rows.
        if (!sceneFocused && !leftPanelCollapsed && hitboxListW > 0 && hitboxListVisibleRows > 0) {
            drawScrollbar(
                    graphics,
                    hitboxListX + hitboxListW - 7,
                    hitboxListY,
                    hitboxListVisibleRows * 20 - 2,
                    profile.hitboxes == null ? 0 : profile.hitboxes.size(),
                    hitboxListVisibleRows,
                    hitboxListScroll
            );
        }
        // The track is inset 4 pixels top and bottom. Content and visible heights are floored at 1
        // so drawScrollbar never receives zero, e.g. an inspector with height 0 and no content
        // passes 1 and 1.
        if (!sceneFocused && !rightPanelCollapsed && hitboxInspectorW > 0) {
            drawScrollbar(
                    graphics,
                    hitboxInspectorX + hitboxInspectorW - 9,
                    hitboxInspectorY + 4,
                    hitboxInspectorH - 8,
                    Math.max(1, hitboxInspectorContentH),
                    Math.max(1, hitboxInspectorH),
                    hitboxInspectorScroll
            );
        }
    }

    /**
     * Maps each Panel constant to its translated title. The switch expression has no default, so
     * adding a constant to Panel fails compilation until a case is added here.
     */
    private String simulatorPanelTitle(MobCombatSimulatorState.Panel panel) {
        return switch (panel) {
            case SECTIONS -> tr("editor.lorvifen_battleworks.mob_profile_editor.sidebar.title");
            case OUTLINER -> tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.panel.outliner");
            case INSPECTOR -> tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.panel.inspector");
            case TOOLBAR -> tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.panel.toolbar");
            case TRANSPORT -> tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.panel.transport");
            case TIMELINE -> tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.panel.timeline");
        };
    }

    /**
     * Projects world points to the screen and tags them: first the NPC, then the target when
     * visible. After that it labels either only the selected preview hitbox in library edit mode,
     * or every hitbox of the current frame. Each tag point is lifted 0.18 units above the shape it
     * names.
     */
    private void renderCombatSceneLabels(
            GuiGraphicsExtractor graphics,
            MobCombatSimulatorLayout.Rect scene,
            MobCombatSceneRenderer.Result rendered,
            MobProfileDocument.HitboxDefinition selectedDefinition,
            double actorHeight,
            MobCombatFrameEvaluator.Target target) {
        // The NPC stands at the scene origin, so its tag point is (0, actorHeight + 0.18, 0); a
        // height of 1.8 gives y = 1.98.
        MobCombatSceneCamera.ScreenPoint actor = MobCombatSceneCamera.project(scene, combatSimulatorState, 0.0D, actorHeight + 0.18D, 0.0D);
        drawCombatSceneTag(graphics, scene, actor, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.label_npc"), 0xFFBBC5D1);

        // Null or hidden targets get no tag.
        if (target != null && target.visible()) {
            MobCombatSceneCamera.ScreenPoint targetPoint = MobCombatSceneCamera.project(
                    scene,
                    combatSimulatorState,
                    target.x(),
                    target.y() + target.height() + 0.18D,
                    target.z()
            );
            drawCombatSceneTag(graphics, scene, targetPoint, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.label_target"), 0xFF5ABEFF);
        }

        // In library edit mode only the selected preview is labelled, and the early return skips
        // the per-frame hitbox tags.
        if (rendered.libraryEditMode() && rendered.selected() != null) {
            MobCombatFrameEvaluator.PreviewHitbox selected = rendered.selected();
            // Tag height is center y plus half the hitbox height plus 0.18, e.g. center y 1.0 and
            // height 2.0 give 2.18.
            double labelY = MobHitboxExecutor.vecY(selected.center()) + hitboxSceneLabelHalfHeight(selected.spec()) + 0.18D;
            MobCombatSceneCamera.ScreenPoint point = MobCombatSceneCamera.project(
                    scene,
                    combatSimulatorState,
                    MobHitboxExecutor.vecX(selected.center()),
                    labelY,
                    MobHitboxExecutor.vecZ(selected.center())
            );
            // Missing or blank names fall back to the generic hitbox label.
            String name = selectedDefinition == null || selectedDefinition.name == null || selectedDefinition.name.isBlank()
                    ? tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.label_hitbox")
                    : selectedDefinition.name;
            drawCombatSceneTag(graphics, scene, point, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.label_preview", name), 0xFFFFD34D);
            return;
        }

        // Frames missing a center or spec cannot be projected and are skipped.
        for (MobCombatFrameEvaluator.HitboxFrame frame : rendered.frame().hitboxes()) {
            if (frame == null || frame.center() == null || frame.spec() == null) {
                continue;
            }
            double labelY = MobHitboxExecutor.vecY(frame.center()) + hitboxSceneLabelHalfHeight(frame.spec()) + 0.18D;
            MobCombatSceneCamera.ScreenPoint point = MobCombatSceneCamera.project(
                    scene,
                    combatSimulatorState,
                    MobHitboxExecutor.vecX(frame.center()),
                    labelY,
                    MobHitboxExecutor.vecZ(frame.center())
            );
            // The name is looked up by the frame's hitbox id; an id with no definition falls back
            // to the generic label.
            MobProfileDocument.HitboxDefinition definition = profile.findHitbox(frame.hitboxId());
            String name = definition == null || definition.name == null || definition.name.isBlank()
                    ? tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.label_hitbox")
                    : definition.name;
            // Red marks a frame that hit, amber one that did not.
            drawCombatSceneTag(graphics, scene, point, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.label_active", name), frame.hit() ? BAD : WARN);
        }
    }

    /**
     * Half-height used to lift a tag above a hitbox; a null spec gives 0.8. A positive finite
     * height is used as is; otherwise the shape counts as 2 * radius tall, with radius floored at
     * 0.05. The result is at least 0.1, e.g. height 0 and radius 0.03 give 0.1, halved to 0.05,
     * then raised to 0.1.
     */
    private double hitboxSceneLabelHalfHeight(MobHitboxExecutor.HitboxSpec spec) {
        if (spec == null) {
            return 0.8D;
        }
        double radius = Math.max(0.05D, spec.radius);
        double height = spec.height > 0.0D && Double.isFinite(spec.height) ? spec.height : radius * 2.0D;
        return Math.max(0.1D, height * 0.5D);
    }

    /**
     * Draws a boxed label centered above a projected point and held inside the scene; null points
     * and blank labels draw nothing.
     */
    private void drawCombatSceneTag(
            GuiGraphicsExtractor graphics,
            MobCombatSimulatorLayout.Rect scene,
            MobCombatSceneCamera.ScreenPoint point,
            String label,
            int color) {
        if (point == null || label == null || label.isBlank()) {
            return;
        }

        String text = label;
        // Width is the text width plus 8, at least 28, but never more than the scene width minus
        // 8; e.g. 60-pixel text gives 68.
        int width = Math.min(scene.w() - 8, Math.max(28, font.width(text) + 8));
        // The box is centered on the point and kept 4 pixels inside both scene edges. The Math.max
        // stops the upper bound falling below the lower one in a narrow scene, in which case the
        // left margin wins.
        int x = clamp(point.x() - width / 2, scene.x() + 4, Math.max(scene.x() + 4, scene.right() - width - 4));
        // Height is the wrapped text height at width - 8 plus 6 pixels of padding.
        int height = labelHeight(text, width - 8) + 6;
        // The box sits just above the point, but no higher than 27 pixels below the scene top and
        // no lower than 4 pixels above its bottom.
        int y = clamp(point.y() - height, scene.y() + 27, Math.max(scene.y() + 27, scene.bottom() - height - 4));
        // The translucent backing lets the scene show through under the tag.
        graphics.fill(x, y, x + width, y + height, 0xD0101821);
        graphics.outline(x, y, width, height, color);
        completeLabel(graphics, text, x + 4, y + 3, width - 6, color, false);
    }

    /**
     * Builds a small key near the scene's top-right corner. It lists the hitbox color for the
     * current mode, the target color and, while bounds are shown, the collider color. Width is a
     * quarter of the scene held between 98 and 126, e.g. a 600-wide scene gives 126 and a 300-wide
     * scene gives 98.
     */
    private void renderCombatSceneLegend(GuiGraphicsExtractor graphics, MobCombatSimulatorLayout.Rect scene, boolean libraryEditMode) {
        int width = Math.min(126, Math.max(98, scene.w() / 4));
        int x = scene.right() - width - 7;
        int y = scene.y() + 29;
        List<LegendEntry> entries = new ArrayList<>();
        // The colors match the scene tags: amber for the preview in edit mode, red for active
        // hitboxes otherwise.
        entries.add(new LegendEntry(
                libraryEditMode
                        ? tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.legend.preview")
                        : tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.legend.active"),
                libraryEditMode ? 0xFFFFD34D : BAD
        ));
        entries.add(new LegendEntry(tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.legend.target"), 0xFF5ABEFF));
        if (combatSimulatorState.showBounds()) {
            entries.add(new LegendEntry(tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.legend.collider"), 0xFF97A6B8));
        }

        // Rows are 13 pixels apart plus 6 pixels of padding, so two entries give 32 and three give
        // 45.
        int height = 6 + entries.size() * 13;
        graphics.fill(x, y, x + width, y + height, 0xC8101821);
        graphics.outline(x, y, width, height, BORDER);
        for (int i = 0; i < entries.size(); i++) {
            LegendEntry entry = entries.get(i);
            int rowY = y + 5 + i * 13;
            // Each row gets a 6x6 color swatch left of its text.
            graphics.fill(x + 5, rowY + 2, x + 11, rowY + 8, entry.color());
            completeLabel(graphics, entry.label(), x + 16, rowY + 1, width - 22, TEXT, false);
        }
    }

    /**
     * One legend row: translated text and its swatch color.
     */
    private record LegendEntry(String label, int color) {
    }

    /**
     * Queues a three-row label/value table with rows 24 pixels apart, labels at x + 8 and values
     * at x + 170. The rows hold base health and walk speed, the model ownership text, and scan
     * range over awareness field of view.
     */
    private void addSummaryRows(int x, int y, int w) {
        rowTexts.add(new RowText(x + 8, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.summary.stats"), MUTED));
        rowTexts.add(new RowText(x + 170, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.summary.stats.value", format(profile.base.health), format(profile.base.walkSpeed)), TEXT));
        rowTexts.add(new RowText(x + 8, y + 30, tr("editor.lorvifen_battleworks.mob_profile_editor.summary.model"), MUTED));
        rowTexts.add(new RowText(x + 170, y + 30, tr("editor.lorvifen_battleworks.mob_profile_editor.model.owned_by_drm"), TEXT));
        rowTexts.add(new RowText(x + 8, y + 54, tr("editor.lorvifen_battleworks.mob_profile_editor.summary.targeting"), MUTED));
        rowTexts.add(new RowText(x + 170, y + 54, format(profile.targeting.scanRange) + " / " + format(profile.targeting.awarenessFovDegrees), TEXT));
    }

    /**
     * Adds spell controls for one pattern action after loading the draft from that action. Every
     * setter writes the draft and the action under the same key, so the two stay in step. Rows
     * step down by 30, 26, 26, 26 and 28 pixels.
     */
    private void addPatternSpellControls(int x, int y, int w, MobProfileDocument.MobAction action) {
        syncDraftFromSpellAction(action);
        SpellEntry selected = selectedSpell();
        // When no spell entry matches, the raw draft spell id is shown; otherwise "name / id".
        String selectedLabel = selected == null ? draft.spellId : selected.name() + " / " + selected.id();
        addPatternRowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.selected_spell"), MUTED);
        addPatternRowText(x + 166, y + 5, selectedLabel, TEXT);
        y += 30;
        // Level ranges from 1 to the selected spell's maximum level.
        addPatternIntegerField("magic_level", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.level"), draft.level, 1, selectedSpellMaxLevel(), value -> {
            draft.level = value;
            action.put("level", value);
        });
        y += 26;
        // Cooldown accepts 0 to 2400 ticks; windup below takes 0 to 200 and chance 0 to 100
        // percent.
        addPatternIntegerField("magic_cooldown", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.cooldown"), draft.cooldownTicks, 0, 2400, value -> {
            draft.cooldownTicks = value;
            action.put("cooldownTicks", value);
        });
        y += 26;
        addPatternIntegerField("magic_windup", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.windup"), draft.windupTicks, 0, 200, value -> {
            draft.windupTicks = value;
            action.put("windupTicks", value);
        });
        y += 26;
        addPatternIntegerField("magic_chance", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.chance"), draft.chancePercent, 0, 100, value -> {
            draft.chancePercent = value;
            action.put("chancePercent", value);
        });
        y += 28;
        // Flips the cast pose flag, stores it in the action, and rebuilds widgets so the button
        // label shows the new state.
        addPatternSwitchButton(x + 166, y, 154, draft.showCastingAnimation ? tr("editor.lorvifen_battleworks.mob_profile_editor.magic.cast_pose_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.magic.cast_pose_off"), draft.showCastingAnimation, b -> {
            draft.showCastingAnimation = !draft.showCastingAnimation;
            action.put("showCastingAnimation", draft.showCastingAnimation);
            rebuildWidgets();
        });
        // The label is added after the button but on the same row, offset 6 pixels down to line up
        // with the button text.
        addPatternRowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.cast_pose_label"), MUTED);
    }

    /**
     * Draws the spell list panel with its title 46 pixels above the first row, and highlights the
     * entry whose id equals draft.spellId. Rows are 20 pixels high, and the panel reaches 54
     * pixels above the list and 8 below it.
     */
    private void renderSpellList(GuiGraphicsExtractor graphics, Layout l, int mouseX, int mouseY) {
        int x = magicListX(l);
        int y = magicListY(l);
        int w = magicListW(l);
        int h = magicVisibleRows(l) * 20;
        drawPanel(graphics, x - 6, y - 54, w + 2, h + 62);
        completeLabel(graphics, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.spell_list"), x, y - 46, w - 18, BLUE, false);
        // Stays -1, highlighting nothing, when the draft spell is not in the filtered list; with
        // duplicate ids the last match wins.
        int selected = -1;
        for (int i = 0; i < filteredSpells.size(); i++) {
            if (filteredSpells.get(i).id().equals(draft.spellId)) {
                selected = i;
            }
        }
        // Each entry becomes a two-line label, name over id.
        completeList("spell", filteredSpells.stream().map(entry -> entry.name() + "\n" + entry.id()).toList(), x, y, w, h).draw(graphics, font, selected, mouseX, mouseY);
    }

    /**
     * Draws the target entity checklist only while the selector is visible. Each row is marked [x]
     * or [ ] by membership in the selected id set and shows the type on a second line. Drawing is
     * clipped to the "main" label region, and no row is highlighted.
     */
    private void renderTargetEntityList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!targetEntitySelectorVisible()) {
            return;
        }
        List<TargetEntityEntry> entries = filteredTargetEntityEntries();
        Set<String> selected = targetEntityIdSet();
        List<String> labels = entries.stream()
                .map(entry -> (selected.contains(entry.id) ? "[x] " : "[ ] ") + entry.id + "\n" + targetEntityTypeDisplay(entry.type))
                .toList();
        ClipRect clip = labelClip("main");
        // ClipRect holds origin and size, so the far corner is x + w, y + h.
        enableEditorScissor(graphics, clip.x, clip.y, clip.x + clip.w, clip.y + clip.h);
        completeList("target", labels, targetEntityListX, targetEntityListY, targetEntityListW, targetEntityVisibleRows * 20).draw(graphics, font, -1, mouseX, mouseY);
        graphics.disableScissor();
    }

    /**
     * Runs only on the patterns section. It redraws the pattern list with activePattern
     * highlighted and no mouse position (-1, -1), then the inspector scrollbar when the inspector
     * has area.
     */
    private void renderPatternScrollbars(GuiGraphicsExtractor graphics) {
        if (!"patterns".equals(SECTIONS[activeSection])) {
            return;
        }
        EditorLabelList list = completeLists.get("pattern");
        // A missing "pattern" entry or a zero list width skips the list.
        if (list != null && patternListW > 0) {
            list.draw(graphics, font, activePattern, -1, -1);
        }
        if (patternInspectorW > 0 && patternInspectorH > 0) {
            // The track sits 8 pixels inside the inspector's right edge and spans its full height,
            // with the visible height equal to the inspector height.
            drawScrollbar(graphics, patternInspectorX + patternInspectorW - 8, patternInspectorY, patternInspectorH, patternInspectorContentH, patternInspectorH, patternInspectorScroll);
        }
    }

    /*
     * Holds the state of a mob profile editor screen and draws its scrollbars, model preview and
     * hitbox editor. Each layout pass hands its geometry to the drawing and widget-building methods as
     * small records. Hitbox editor text fields hold callbacks that write parsed, range-clamped values
     * straight into the selected action of the shared MobProfileDocument. The preview draws the live
     * entity found by entityId. A cached player entity, built at runtime, is drawn as a movable target
     * dummy beside the hitbox.
     */

    /**
     * Rounds projected screen coordinates to whole pixels with Math.round, which rounds halves
     * upward: 12.5 gives 13 and -12.5 gives -12.
     *
     * A projected screen point kept as doubles; ix and iy round to the nearest pixel, so 12.5
     * becomes 13 and -2.5 becomes -2.
     *
     * Keeps double precision for line drawing; ix and iy round to the nearest pixel for integer
     * drawing calls.
     *
     * Screen position kept in doubles for hit maths; ix and iy round to the nearest pixel when
     * drawing.
     *
     * Screen position kept in doubles, so hull, distance and polygon tests run without rounding
     * error; ix and iy round only when an int is needed, and Math.round rounds halves upward, so
     * 2.5 gives 3 and -2.5 gives -2.
     *
     * Screen position kept in doubles for sub-pixel math; ix and iy round to the nearest pixel for
     * grid-aligned drawing.
     */
    private record ProjectedPoint(double x,double y) { /**
  * Rounds to the nearest pixel rather than truncating, so 2.6 becomes 3.
  */
 int ix(){return (int)Math.round(x);} int iy(){return (int)Math.round(y);} }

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
        g.fill(x,y,x+w,y+h,panel); g.outline(x,y,w,h,BORDER); int stageX=x+16,stageY=y+72,stageW=w-32,stageH=h-90; g.fill(stageX,stageY,stageX+stageW,stageY+stageH,0x33111822); g.outline(stageX,stageY,stageW,stageH,0xFF2E3948);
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
    // GameProfile is looked up reflectively so the authlib class is not linked at compile time.
    private RemotePlayer createStevePreviewPlayer(ClientLevel level){try{Class<?> profileClass=ReflectionAccess.forName("com.mojang.authlib.GameProfile"); Constructor<?> profileConstructor=profileClass.getConstructor(UUID.class,String.class); Object profile=profileConstructor.newInstance(STEVE_PREVIEW_UUID,"Steve"); Constructor<RemotePlayer> constructor=RemotePlayer.class.getConstructor(ClientLevel.class,profileClass); return constructor.newInstance(level,profile);}catch(ReflectiveOperationException|RuntimeException ignored){return null;}}
    /**
     * Draws only when the dummy is enabled and an action is selected. Its screen position is the
     * dummy offset projected through the preview yaw. When TARGET is selected, green corners frame
     * a box scale*2/3 wide (at least 18) and scale tall (at least 28) above the point.
     */
    private void renderHitboxTargetDummy(GuiGraphicsExtractor g,int sx,int sy,int sw,int sh,MobProfileDocument.MobAction action){if(!hitboxTargetDummyVisible||action==null)return; LivingEntity e=stevePreviewEntity(); if(e==null)return; int cx=hitboxPreviewOriginX(sx,sw), cy=hitboxPreviewOriginY(sy,sh); double unit=hitboxPreviewUnit(sw,sh); ProjectedPoint pos=projectHitboxPoint(cx,cy,unit,hitboxTargetDummyOffsetX,hitboxTargetDummyOffsetY,hitboxTargetDummyOffsetZ,hitboxPreviewYaw); int scale=hitboxTargetDummyRenderScale(unit); InventoryEntityPreview.render(g,pos.ix(),pos.iy(),scale,(hitboxPreviewYaw+hitboxTargetDummyYaw)/40.0f,0,e);if(hitboxSceneSelection==HitboxSceneSelection.TARGET){drawSceneSelectionCorners(g,pos.ix()-scale/3,pos.iy()-scale,Math.max(18,scale*2/3),Math.max(28,scale),GOOD);drawCenterPivot(g,pos);}}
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
    int legacyX=controlsX+10;int columnW=Math.max(70,(controlsW-32)/3);int rowY=nextY;for(int i=0;i<keys.length;i++){String caption=i!=0&&i!=6?tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox."+keys[i]):keys[i];int clickX=legacyX+2;int column=i%3;addButton(controlsX+12+column*(columnW+4),rowY,columnW,caption,btn->{handleHitboxPointButtonClick(clickX,controlsY+96,controlsX,controlsY,controlsW,sh,a);rebuildWidgets();});if(column==2)rowY+=26;legacyX+=legacyW[i]+4;}nextY=rowY+32;}rowTexts.add(new RowText(controlsX+12,nextY+5,tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation"),MUTED,68));addButton(controlsX+88,nextY,Math.max(120,controlsW-100),actionString(a,"animationBehavior","attack"),b->openFlyout("hitbox_animation_clip",b.getX(),b.getY()+b.getHeight()+2,b.getWidth()));}finally{labelOwner=old;}}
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

  /*
   * Draws and drives the hitbox editor overlay of the mob profile editor. It draws a clipped preview
   * scene with the mob model, an optional target dummy and the hitbox volume, plus an info panel
   * with a timeline. Click handlers reuse the exact button rectangles that the drawing code lays
   * out. Timing values are read from and written into the selected action's keyed data. The
   * playback, transform-mode and selection fields persist across frames and tie rendering to input.
   * renderHitboxEditor runs every frame and closes the editor by itself once no pattern or action is
   * selected.
   */

  /**
   * The initial text comes from the point's key, with 0 as the default. Text that parseDouble
   * rejects (null) leaves the point unchanged. Accepted values are stored clamped to [-32, 32], so
   * typing 40 stores 32.
   */
  private void addHitboxPointField(String id, int x, int y, int width, Map<String, Object> point, String key) {
    addTextField(id, x, y, width, format(mapDouble(point, key, 0D)), value -> {
      Double parsed = parseDouble(value);
      if (parsed != null) {
        point.put(key, clamp(parsed, -32D, 32D));
      }
    });
  }

  /**
   * Each frame this draws the backdrop, header and close button, then the clipped scene, then the
   * timeline panel to its right. Models are updated and drawn only when
   * shouldRenderHitboxPreviewModels allows it. The volume, toolbar and view controls are always
   * drawn.
   */
  private void renderHitboxEditor(GuiGraphicsExtractor graphics, Layout l, int mouseX, int mouseY) {
    if (!hitboxEditorOpen) {
      return;
    }
    MobProfileDocument.MobPattern pattern = selectedPattern();
    MobProfileDocument.MobAction action = selectedHitboxAction(pattern);
    // Closing here, rather than drawing with nulls, means the overlay shuts itself once the
    // selection disappears.
    if (pattern == null || action == null) {
      hitboxEditorOpen = false;
      return;
    }
    // Runs before any drawing, so every later step reads the action in its normalized form.
    normalizeLegacyHitboxShapeForEditing(action);
    boolean renderModels = shouldRenderHitboxPreviewModels();

    if (renderModels) {
      updateHitboxAnimationPlayback(pattern, action);
    }

    HitboxEditorBox box = hitboxEditorBox(l);
    graphics.fill(l.mainX, l.contentY, l.mainX + l.mainW, l.contentY + l.contentH, HITBOX_SCRIM);
    drawHitboxPanel(graphics, box.x, box.y, box.w, box.h);
    graphics.text(font, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.editor"), box.x + 14, box.y + 12, BLUE, false);
    completeLabel(graphics, pattern.name, box.x + 158, box.y + 12, 220, MUTED, false);
    drawManualButton(graphics, box.x + box.w - 72, box.y + 10, 56, tr("editor.lorvifen_battleworks.mob_profile_editor.close"), inside(mouseX, mouseY, box.x + box.w - 72, box.y + 10, 56, 20));

    int sceneX = box.x + 16;
    int sceneY = box.y + 42;
    // The scene takes 58% of the box, but always leaves 392 px for the info side and is never
    // narrower than 380. Box width 1000 gives min(580, 608) = 580. Box width 700 gives min(406,
    // 308) = 308, which is raised to 380.
    int sceneW = Math.max(380, Math.min((int) (box.w * 0.58D), box.w - 392));
    int sceneH = box.h - 64;
    graphics.fill(sceneX, sceneY, sceneX + sceneW, sceneY + sceneH, HITBOX_SCENE);
    graphics.outline(sceneX, sceneY, sceneW, sceneH, BORDER);
    drawHitboxPreviewViewControls(graphics, sceneX, sceneY, sceneW, sceneH, pattern, action, mouseX, mouseY);

    int previewY = sceneY + 54;
    int previewH = Math.max(90, sceneH - 92);
    double previewTick = currentHitboxAnimationTick(pattern, action);
    int originX = hitboxPreviewOriginX(sceneX, sceneW);
    int originY = hitboxPreviewOriginY(sceneY, sceneH);
    double unit = hitboxPreviewUnit(sceneW, sceneH);
    // The scissor keeps the model, dummy, volume and toolbar inside the scene rectangle. It must
    // be disabled before the info panel is drawn, or that panel would be clipped away.
    enableEditorScissor(graphics, sceneX, sceneY, sceneX + sceneW, sceneY + sceneH);
    if (renderModels) {
      LivingEntity fallback = previewEntity();
      if (fallback != null) {
        int scale = hitboxFallbackModelRenderScale(unit);
        int modelX = originX;
        int modelY = originY;
        // The model is drawn at the preview origin, so the volume drawn later lines up with it.
        InventoryEntityPreview.render(graphics, modelX, modelY, scale, hitboxModelYaw() / 40F, 0F, fallback);
      } else {
        graphics.text(font, tr("editor.lorvifen_battleworks.mob_profile_editor.model.preview_unavailable"), sceneX + 16, sceneY + 42, MUTED, false);
      }
    }
    // The selection outline is drawn after the model and before the dummy and volume, so those
    // appear on top of it.
    drawHitboxModelSelection(graphics, sceneX, sceneY, sceneW, sceneH);
    if (renderModels) {
      renderHitboxTargetDummy(graphics, sceneX, sceneY, sceneW, sceneH, action);
    }
    // The pattern duration is floored at 1 so the volume preview never gets a zero length.
    drawHitboxVolumePreview(graphics, sceneX, sceneY, sceneW, sceneH, action, previewTick, Math.max(1, pattern.durationTicks));
    drawHitboxSceneToolbar(graphics, sceneX, sceneY, sceneW, sceneH, mouseX, mouseY);
    graphics.disableScissor();

    int infoX = sceneX + sceneW + 18;
    int infoY = sceneY;
    // The info panel fills what the scene leaves. With box width 700 and scene width 380, that is
    // 700 - 16 - 380 - 18 - 16 = 270 px.
    int infoW = box.x + box.w - infoX - 16;
    graphics.fill(infoX, infoY, infoX + infoW, infoY + sceneH, HITBOX_INFO);
    graphics.outline(infoX, infoY, infoW, sceneH, BORDER);
    graphics.text(font, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.timeline"), infoX + 10, infoY + 10, BLUE, false);
    drawHitboxTimeline(graphics, infoX + 10, infoY + 34, infoW - 20, 54, pattern, action);
  }

  /**
   * Rows are 26 px apart. The rows for duration/time and shape/damage are always drawn, then rows
   * that depend on the shape, then offsets, pitch, effect and debuff. An unknown shape string gets
   * only the common rows.
   */
  private void drawHitboxEditorLabels(GuiGraphicsExtractor graphics, int leftLabelX, int rightLabelX, int y, MobProfileDocument.MobAction action) {
    drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.duration"));
    drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.time"));
    y += 26;
    drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape"));
    drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.basic.damage"));
    y += 26;
    String shape = hitboxShape(action);
    if ("box".equals(shape)) {
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.width"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.depth"));
      y += 26;
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw"));
      y += 26;
    } else if ("capsule".equals(shape)) {
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.thickness"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height"));
      y += 26;
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw"));
      y += 26;
    } else if ("sphere".equals(shape)) {
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.radius"));
      y += 26;
    } else if ("cylinder".equals(shape)) {
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.radius"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height"));
      y += 26;
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw"));
      y += 26;
    } else if ("sweep".equals(shape)) {
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reach"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.thickness"));
      y += 26;
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.steps"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw"));
      y += 26;
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_sh"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_eh"));
      y += 26;
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_sv"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_ev"));
      y += 26;
      // Point-coordinate rows appear only when the action already has points. Sweep points get X,
      // Y and Z, while polygon points below get only X and Z.
      List<Map<String, Object>> points = hitboxPointList(action, false);
      if (!points.isEmpty()) {
        drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_x"));
        drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_y"));
        y += 26;
        drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_z"));
        y += 26;
      }
    } else if ("polygon".equals(shape)) {
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw"));
      y += 26;
      List<Map<String, Object>> points = hitboxPointList(action, false);
      if (!points.isEmpty()) {
        drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_x"));
        drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_z"));
        y += 26;
      }
    }
    drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_x"));
    drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_y"));
    y += 26;
    drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_z"));
    drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.pitch"));
    y += 26;
    drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.effect"));
    y += 26;
    drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.debuff"));
  }

  /**
   * The bar sits 28 px above the scene bottom. handleHitboxPreviewControlClick recomputes the same
   * play, restart and reset-view rectangles, so both places must change together.
   */
  private void drawHitboxPreviewViewControls(GuiGraphicsExtractor graphics, int sceneX, int sceneY, int sceneW, int sceneH, MobProfileDocument.MobPattern pattern, MobProfileDocument.MobAction action, int mouseX, int mouseY) {
    int timeY = sceneY + sceneH - 28;
    graphics.fill(sceneX + 8, timeY - 4, sceneX + Math.min(sceneW - 8, 286), timeY + 20 + 4, 0xAA0D1219);
    graphics.outline(sceneX + 8, timeY - 4, Math.min(sceneW - 16, 278), 28, 0xFF2D3340);
    graphics.text(font, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation_time"), sceneX + 14, timeY + 5, MUTED, false);
    int playX = sceneX + 130;
    drawManualButton(graphics, playX, timeY, 46, hitboxPlaybackButtonLabel(), inside(mouseX, mouseY, playX, timeY, 46, 20));
    drawManualButton(graphics, playX + 50, timeY, 48, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.restart"), inside(mouseX, mouseY, playX + 50, timeY, 48, 20));
    int resetViewX = sceneX + 232;
    int resetViewW = Math.max(42, font.width(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset_view_short")) + 12);
    drawManualButton(graphics, resetViewX, timeY, resetViewW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset_view_short"), inside(mouseX, mouseY, resetViewX, timeY, resetViewW, 20));
    int duration = Math.max(1, pattern == null ? 1 : pattern.durationTicks);
    // The marker tick reads only timeTicks, defaulting to half the duration. For a 30-tick pattern
    // with no key that is 15, clamped into [0, 30].
    int hitTick = clamp((int) actionDouble(action, "timeTicks", Math.max(1D, duration / 2D)), 0, duration);
    String status = tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation_status", format(currentHitboxAnimationTick(pattern, action)), Integer.toString(duration), Integer.toString(hitTick));
    int statusX = resetViewX + resetViewW + 8;
    int statusW = sceneX + sceneW - statusX - 8;
    // The status text is dropped when less than 48 px remain. With scene width 380 and reset width
    // 42, statusX is sceneX + 282 and statusW is 90, so the text is shown.
    if (statusW >= 48) {
      completeLabel(graphics, status, statusX, timeY + 5, statusW, TEXT, false);
    }
  }

  /**
   * Advances playback against the action's duration, which may differ from the pattern's.
   */
  private void updateHitboxAnimationPlayback(MobProfileDocument.MobPattern pattern, MobProfileDocument.MobAction action) {
    hitboxPlayback.update(hitboxDurationTicks(action, pattern));
  }

  private String hitboxPlaybackButtonLabel() {
    return hitboxPlayback.playing ? tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.pause") : tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.play");
  }

  private String hitboxTargetDummyLabel() {
    return hitboxTargetDummyVisible ? tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.target_steve_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.target_steve_off");
  }

  private String hitboxTargetDummyCompactLabel() {
    return hitboxTargetDummyVisible ? tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.target_steve_compact_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.target_steve_compact_off");
  }

  private void toggleHitboxAnimationPlayback(MobProfileDocument.MobPattern pattern, MobProfileDocument.MobAction action) {
    hitboxPlayback.playOrPause(hitboxDurationTicks(action, pattern));
  }

  private double currentHitboxAnimationTick(MobProfileDocument.MobPattern pattern, MobProfileDocument.MobAction action) {
    return hitboxPlayback.current(hitboxDurationTicks(action, pattern));
  }

  /**
   * durationTicks on the action overrides the pattern length. A null pattern falls back to 30, and
   * a pattern with 0 or less falls back to 1. Both the fallback and the result are floored at 1.
   */
  private int hitboxDurationTicks(MobProfileDocument.MobAction action, MobProfileDocument.MobPattern pattern) {
    int fallback = Math.max(1, pattern == null ? 30 : pattern.durationTicks);
    return Math.max(1, (int) actionDouble(action, "durationTicks", fallback));
  }

  /**
   * Prefers hitTick, then timeTicks, then half the duration, floored at 1. The result is clamped
   * to [0, duration]. A duration of 1 with no keys gives max(1, 0.5) = 1.
   */
  private int hitboxHitTick(MobProfileDocument.MobAction action, int duration) {
    return clamp((int) actionDouble(action, "hitTick", actionDouble(action, "timeTicks", Math.max(1D, duration / 2D))), 0, Math.max(1, duration));
  }

  /**
   * Defaults to the hit tick, so with no active-window keys the window collapses onto the hit.
   */
  private int hitboxActiveStartTick(MobProfileDocument.MobAction action, int duration, int hitTick) {
    return clamp((int) actionDouble(action, "activeStartTick", hitTick), 0, Math.max(1, duration));
  }

  /**
   * The end is clamped from below by the computed start, so it is never before the start even if
   * the stored keys are reversed.
   */
  private int hitboxActiveEndTick(MobProfileDocument.MobAction action, int duration, int hitTick) {
    int start = hitboxActiveStartTick(action, duration, hitTick);
    return clamp((int) actionDouble(action, "activeEndTick", hitTick), start, Math.max(1, duration));
  }

  /**
   * Every value is derived from the source action, using the same defaults and clamps as the
   * readers above. It is then written to the target, with the hit tick stored under both timeTicks
   * and hitTick. A null source pattern falls back to 30 ticks through hitboxDurationTicks.
   */
  private void copyHitboxTiming(MobProfileDocument.MobAction source, MobProfileDocument.MobAction target, MobProfileDocument.MobPattern pattern) {
    if (target == null) {
      return;
    }
    int duration = hitboxDurationTicks(source, pattern);
    int hitTick = hitboxHitTick(source, duration);
    target.put("durationTicks", duration);
    target.put("timeTicks", hitTick);
    target.put("hitTick", hitTick);
    target.put("activeStartTick", hitboxActiveStartTick(source, duration, hitTick));
    target.put("activeEndTick", hitboxActiveEndTick(source, duration, hitTick));
  }

  /**
   * Returns true when a control consumed the click. The rectangles must match
   * drawHitboxPreviewViewControls, including the reset-view width taken from the translated label
   * plus 12, with a minimum of 42.
   */
  private boolean handleHitboxPreviewControlClick(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW, int sceneH, MobProfileDocument.MobPattern pattern, MobProfileDocument.MobAction action) {
    int timeY = sceneY + sceneH - 28;
    int playX = sceneX + 130;
    if (inside(mouseX, mouseY, playX, timeY, 46, 20)) {
      toggleHitboxAnimationPlayback(pattern, action);
      return true;
    }
    if (inside(mouseX, mouseY, playX + 50, timeY, 48, 20)) {
      // Restarts from the beginning using the action's duration, not the pattern's.
      hitboxPlayback.restart(hitboxDurationTicks(action, pattern), true);
      return true;
    }
    int resetViewX = sceneX + 232;
    int resetViewW = Math.max(42, font.width(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset_view_short")) + 12);
    if (inside(mouseX, mouseY, resetViewX, timeY, resetViewW, 20)) {
      resetHitboxPreviewView();
      return true;
    }
    return false;
  }


  /**
   * The angles are clamped rather than wrapped, so a yaw of 350 nudged by 15 stops at 360.
   */
  private void nudgeHitboxDefinitionRotation(MobProfileDocument.HitboxDefinition hitbox, double yawDelta, double pitchDelta) {
    if (hitbox == null) {
      return;
    }
    hitbox.yaw = clamp(hitbox.yaw + yawDelta, -360D, 360D);
    hitbox.pitch = clamp(hitbox.pitch + pitchDelta, -360D, 360D);
    hitboxPreviewSelected = true;
  }

  private void resetHitboxDefinitionRotation(MobProfileDocument.HitboxDefinition hitbox) {
    if (hitbox == null) {
      return;
    }
    hitbox.yaw = 0D;
    hitbox.pitch = 0D;
    hitboxPreviewSelected = true;
  }

  /**
   * Reads the angles from the action with a default of 0, so an action without rotation keys
   * starts from zero. Results are clamped to plus or minus 360.
   */
  private void nudgeHitboxActionRotation(MobProfileDocument.MobAction action, double yawDelta, double pitchDelta) {
    if (action == null) {
      return;
    }
    action.put("rotationYaw", clamp(actionDouble(action, "rotationYaw", 0D) + yawDelta, -360D, 360D));
    action.put("rotationPitch", clamp(actionDouble(action, "rotationPitch", 0D) + pitchDelta, -360D, 360D));
    hitboxPreviewSelected = true;
  }

  private void resetHitboxActionRotation(MobProfileDocument.MobAction action) {
    if (action == null) {
      return;
    }
    action.put("rotationYaw", 0D);
    action.put("rotationPitch", 0D);
    hitboxPreviewSelected = true;
  }

  /**
   * Resets offsets to (0, 0, 1) rather than all zeros, and clears both rotation keys.
   */
  private void resetHitboxActionTransform(MobProfileDocument.MobAction action) {
    if (action == null) {
      return;
    }
    action.put("offsetX", 0D);
    action.put("offsetY", 0D);
    action.put("offsetZ", 1D);
    action.put("rotationYaw", 0D);
    action.put("rotationPitch", 0D);
    hitboxPreviewSelected = true;
  }

  private void nudgeHitboxModelYaw(double yawDelta) {
    hitboxPreviewModelYaw = (float) clamp(hitboxPreviewModelYaw + yawDelta, -360D, 360D);
  }

  /**
   * A left click (button 0) on a menu entry applies it and consumes the click. A left click
   * elsewhere closes the menu but returns false, so the click still reaches other handlers. A
   * right click (button 1) only closes the menu. A closed menu never consumes clicks.
   */
  private boolean handleHitboxTransformContextMenuClick(double mouseX, double mouseY, int button) {
    if (!hitboxTransformContextMenu.isOpen()) {
      return false;
    }
    if (button == 0) {
      HitboxTransformAction action = hitboxTransformContextMenu.actionAt(mouseX, mouseY);
      if (action != null) {
        applyHitboxTransformAction(action);
        return true;
      }
      hitboxTransformContextMenu.close();
      return false;
    }
    if (button == 1) {
      hitboxTransformContextMenu.close();
    }
    return false;
  }

  /**
   * Only HITBOX uses the volume mode. Both NPC and TARGET share the model mode.
   */
  private HitboxTransformMode activeHitboxContextMode() {
    return hitboxTransformContextTarget == HitboxSceneSelection.HITBOX ? hitboxVolumeTransformMode : hitboxModelTransformMode;
  }

  private boolean openHitboxModelContextMenu(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW, int sceneH) {
    return false;
  }

    /*
     * Runs the hitbox preview scene of the mob profile editor, where the user picks the hitbox volume,
     * the NPC model or the target dummy and moves, turns or scales it with toolbar buttons or a
     * right-click transform menu. Drawing and click handling both rebuild the same caption layout from
     * the scene bounds, so the hit areas always line up with what was drawn. Hitbox edits are made on
     * an action view and then copied back into the selected hitbox definition. The drag flags,
     * transform modes and selection are shared state that every handler clears or sets together, and
     * most handlers end with rebuildWidgets so the widgets reflect the new selection.
     */

    /**
     * The NPC model's screen rectangle, given by its horizontal center and bottom edge; it spans
     * centerX - width/2 across and baseY - height up.
     *
     * centerX and baseY mark the bottom centre, and the box extends upward by height.
     */
    private record ModelScreenBox(int centerX, int baseY, int width, int height) {
    }

    /**
     * Returns false without changing any state when the click misses the projected hitbox shape,
     * so the caller can treat the click as something else.
     */
    private boolean openHitboxVolumeContextMenu(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW,
            int sceneH, MobProfileDocument.MobAction action) {
        // Origin and unit come from the scene size, the same values used to project the shape, so
        // the hit test matches the drawn volume.
        int x = hitboxPreviewOriginX(sceneX, sceneW);
        int y = hitboxPreviewOriginY(sceneY, sceneH);
        double unit = hitboxPreviewUnit(sceneW, sceneH);
        if (!hitboxProjectedShapeHit(mouseX, mouseY, x, y, unit, action)) {
            return false;
        }
        this.hitboxTransformContextTarget = HitboxSceneSelection.HITBOX;
        this.hitboxSceneSelection = HitboxSceneSelection.HITBOX;
        this.hitboxPreviewSelected = true;
        this.hitboxPreviewMoving = false;
        this.hitboxPreviewRotating = false;
        this.hitboxPreviewPanning = false;
        this.hitboxPreviewMoveHandle = "";
        // The editor size is passed along with the rounded mouse position, giving the menu the
        // bounds it must fit in.
        this.hitboxTransformContextMenu.open((int) Math.round(mouseX), (int) Math.round(mouseY), editorWidth(),
                editorHeight());
        rebuildWidgets();
        return true;
    }

    /**
     * A null action does nothing; otherwise the target saved when the menu opened picks the
     * branch, and every target other than HITBOX, including TARGET, falls into the model branch.
     */
    private void applyHitboxTransformAction(HitboxTransformAction action) {
        if (action == null)
            return;
        if (this.hitboxTransformContextTarget == HitboxSceneSelection.HITBOX) {
            MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
            MobProfileDocument.MobAction view = hitboxActionView(hitbox);
            // RESET first tries to restore the loaded hitbox; only when that returns false is the
            // transform reset to defaults, and in both cases the view is written back so the
            // definition keeps the result.
            if (action == HitboxTransformAction.RESET) {
                if (!restoreHitboxFromLoaded(view, hitbox)) {
                    resetHitboxActionTransform(view);
                }
                this.hitboxVolumeTransformMode = HitboxTransformMode.MOVE;
                if (hitbox != null) {
                    copyHitboxActionViewToDefinition(view, hitbox);
                }
            } else if (action.mode() != null) {
                this.hitboxVolumeTransformMode = action.mode();
            }
            this.hitboxSceneSelection = HitboxSceneSelection.HITBOX;
            this.hitboxPreviewSelected = true;
        } else {
            if (action == HitboxTransformAction.RESET) {
                resetHitboxPreviewModelView();
                this.hitboxModelTransformMode = HitboxTransformMode.MOVE;
            } else if (action.mode() != null) {
                this.hitboxModelTransformMode = action.mode();
            }
            this.hitboxSceneSelection = HitboxSceneSelection.NPC;
            this.hitboxPreviewSelected = false;
        }
        // Whatever the branch, drags are cancelled and the menu closes before the rebuild.
        this.hitboxPreviewMoving = false;
        this.hitboxPreviewRotating = false;
        this.hitboxPreviewPanning = false;
        this.hitboxPreviewMoveHandle = "";
        this.hitboxTransformContextMenu.close();
        rebuildWidgets();
    }

    /**
     * Returns true only when the menu was open or a mode other than MOVE was active, which lets
     * the caller tell whether the input was consumed; panning and the selection are left as they
     * are.
     */
    private boolean clearHitboxActionGizmoIfActive() {
        boolean active = this.hitboxTransformContextMenu.isOpen()
                || this.hitboxModelTransformMode != HitboxTransformMode.MOVE
                || this.hitboxVolumeTransformMode != HitboxTransformMode.MOVE;
        if (!active)
            return false;
        this.hitboxTransformContextMenu.close();
        this.hitboxModelTransformMode = HitboxTransformMode.MOVE;
        this.hitboxVolumeTransformMode = HitboxTransformMode.MOVE;
        this.hitboxPreviewMoving = false;
        this.hitboxPreviewRotating = false;
        this.hitboxPreviewMoveHandle = "";
        return true;
    }

    /**
     * Resets only the camera, drags, selection flag and modes; the model offsets and the target
     * dummy keep their values.
     */
    private void resetHitboxPreviewView() {
        this.hitboxPreviewYaw = 0.0F;
        this.hitboxPreviewPitch = 0.0F;
        this.hitboxPreviewZoom = 1.0;
        this.hitboxPreviewPanX = 0.0;
        this.hitboxPreviewPanY = 0.0;
        this.hitboxPreviewPanning = false;
        this.hitboxPreviewRotating = false;
        this.hitboxPreviewMoving = false;
        this.hitboxPreviewSelected = false;
        this.hitboxPreviewMoveHandle = "";
        this.hitboxTransformContextMenu.close();
        this.hitboxModelTransformMode = HitboxTransformMode.MOVE;
        this.hitboxVolumeTransformMode = HitboxTransformMode.MOVE;
    }

    /**
     * Full reset: drops the rotation drag, resets camera, model and dummy, shows the dummy again,
     * selects the hitbox, and restarts the simulator and playback from the start.
     */
    private void resetHitboxPreviewSceneState() {
        this.hitboxEntityRotationDrag = null;
        resetHitboxPreviewView();
        resetHitboxPreviewModelView();
        resetHitboxTargetDummy();
        this.hitboxTargetDummyVisible = true;
        this.hitboxSceneSelection = MobEditorScreen.HitboxSceneSelection.HITBOX;
        this.combatSimulatorState.restart(false);
        this.combatSimulatorState.resetView();
        this.hitboxPlayback.restart(1.0, false);
    }

    private void resetHitboxPreviewModelView() {
        this.hitboxPreviewModelOffsetX = 0.0;
        this.hitboxPreviewModelOffsetY = 0.0;
        this.hitboxPreviewModelOffsetZ = 0.0;
        this.hitboxPreviewModelScale = 1.0;
        this.hitboxPreviewModelYaw = 90.0F;
    }

    /**
     * The model turns with the camera, so with the default 90 and a camera yaw of 30 the model is
     * drawn at 120.
     */
    private float hitboxModelYaw() {
        return this.hitboxPreviewModelYaw + this.hitboxPreviewYaw;
    }

    /**
     * The models are hidden while any overlay is open (profile load, save as, asset picker or a
     * flyout).
     */
    private boolean shouldRenderHitboxPreviewModels() {
        return !this.profileLoadOpen && !this.saveAsOpen && !this.assetPickerOpen && !flyoutOpen();
    }

    /**
     * Both paths use the same 5-pixel downward shift and 68-pixel width, so queued labels land
     * where drawn ones would.
     */
    private void drawHitboxFieldLabel(GuiGraphicsExtractor graphics, int x, int y, String label) {
        if (graphics == null) {
            this.rowTexts.add(new MobEditorScreen.RowText(x, y + 5, label, MUTED, 68));
            return;
        }
        completeLabel(graphics, label, x, y + 5, 68, MUTED, false);
    }

    /**
     * Draws a top-down footprint: a marker for the mob at the center near the bottom edge, and a
     * square for the hit area placed by offsetX and offsetZ and sized by radius.
     */
    private void drawHitboxFootprint(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
            MobProfileDocument.MobAction action) {
        int centerX = x + w / 2;
        int bottomY = y + h - 34;
        graphics.fill(centerX - 2, bottomY - 2, centerX + 3, bottomY + 3, BLUE);
        double radius = actionDouble(action, "radius", 1.5D);
        double offsetX = actionDouble(action, "offsetX", 0.0D);
        double offsetZ = actionDouble(action, "offsetZ", 1.0D);
        // Pixels per block is one eighth of the smaller side, kept between 14 and 34; for a 400 by
        // 240 area that is 240 / 8 = 30.
        int unit = Math.max(14, Math.min(34, Math.min(w, h) / 8));
        int hitX = centerX + clamp((int) Math.round(offsetX * unit), -w / 2 + 20, w / 2 - 20);
        // Forward offsetZ moves the square up the screen; with unit 30 the default 1.0 places its
        // center 30 pixels above bottomY, and the clamp keeps it at least 20 pixels from the
        // edges.
        int hitY = bottomY - clamp((int) Math.round(offsetZ * unit), -h / 2 + 20, h / 2 - 20);
        // With unit 30 the default radius 1.5 gives 45 pixels, kept between 6 and half the smaller
        // side minus 10 (110 for 400 by 240).
        int radiusPx = clamp((int) Math.round(radius * unit), 6, Math.min(w, h) / 2 - 10);
        graphics.fill(hitX - radiusPx, hitY - radiusPx, hitX + radiusPx, hitY + radiusPx, 865992560);
        graphics.outline(hitX - radiusPx, hitY - radiusPx, radiusPx * 2, radiusPx * 2, GOOD);
        graphics.fill(hitX - 2, hitY - 2, hitX + 3, hitY + 3, GOOD);
    }

    private record SceneCaption(int x, int y, int width, int height, String label) {
        /**
         * Half-open bounds: the right and bottom edges are outside, so touching captions never
         * both claim one point.
         */
        boolean contains(double mx, double my) {
            return mx >= this.x && mx < this.x + this.width && my >= this.y && my < this.y + this.height;
        }
    }

    // Lays out the hitbox / NPC / target selector captions, wrapping to a new row when the scene is too narrow.
    private List<SceneCaption> sceneCaptions(int sceneX, int sceneY, int sceneW) {
        ArrayList<SceneCaption> rows = new ArrayList<>();
        int x = sceneX + 10;
        int y = sceneY + 10;
        int rowH = 0;
        for (String key : List.of("select_hitbox", "select_npc", "select_target")) {
            String label = tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox." + key);
            // Label width plus 12 padding, at least 36 and at most the scene width less 20; a
            // 50-pixel label gives 62, and a 100-wide scene caps any caption at 80.
            int width = Math.min(Math.max(36, this.font.width(label) + 12), Math.max(36, sceneW - 20));
            // Wraps only when the caption is not already first in its row, so a caption wider than
            // the scene is still placed instead of looping onto empty rows.
            if (x + width > sceneX + sceneW - 10 && x > sceneX + 10) {
                x = sceneX + 10;
                y += rowH + 4;
                rowH = 0;
            }
            // Height follows the wrapped label at width - 10, plus 10, with a minimum of 20; the
            // row height is the tallest caption in it.
            int height = Math.max(20, labelHeight(label, width - 10) + 10);
            rows.add(new SceneCaption(x, y, width, height, label));
            x += width + 4;
            rowH = Math.max(rowH, height);
        }
        return rows;
    }

    /**
     * Bottom edge of the lowest caption, or 0 for an empty list.
     */
    private int sceneCaptionBottom(List<SceneCaption> rows) {
        return rows.stream().mapToInt(row -> row.y + row.height).max().orElse(0);
    }

    private int flyoutListY() {
        if ("mob_effect_select".equals(this.flyoutKind)) {
            return this.flyoutY + 34;
        }
        if (!"hitbox_library".equals(this.flyoutKind)) {
            return this.flyoutY + 6;
        }
        // The hitbox library puts three action buttons above its list, each a third of the width
        // left after 28 pixels of margins and gaps, at least 48; a 190-wide flyout gives 54.
        int actionW = Math.max(48, (this.flyoutW - 28) / 3);
        int h = 20;
        for (String key : List.of("new", "duplicate", "delete")) {
            // The button row is as tall as the tallest wrapped button label plus 10, at least 20,
            // and the list starts 8 pixels below it.
            h = Math.max(h,
                    labelHeight(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox." + key), actionW - 10) + 10);
        }
        return this.flyoutY + 8 + h + 8;
    }

    private void drawHitboxSceneToolbar(GuiGraphicsExtractor graphics, int sceneX, int sceneY, int sceneW, int sceneH,
            int mouseX, int mouseY) {
        int x = sceneX + 10;
        List<SceneCaption> captions = sceneCaptions(sceneX, sceneY, sceneW);
        for (int i = 0; i < captions.size(); i++) {
            SceneCaption row = captions.get(i);
            // Index order follows the keys in sceneCaptions: 0 is hitbox, 1 is NPC, 2 is target.
            boolean selected = i == 0 ? this.hitboxSceneSelection == HitboxSceneSelection.HITBOX
                    : i == 1 ? this.hitboxSceneSelection == HitboxSceneSelection.NPC
                    : this.hitboxSceneSelection == HitboxSceneSelection.TARGET;
            drawSceneSegment(graphics, row.x, row.y, row.width, row.height, row.label, selected,
                    row.contains(mouseX, mouseY));
        }
        // The button row sits 6 pixels below the lowest caption, so it moves down when the
        // captions wrap.
        int by = sceneCaptionBottom(captions) + 6;
        int size = 22;
        // These x offsets and sizes must stay the same as those in handleHitboxSceneToolbarClick
        // or clicks will hit the wrong buttons.
        drawManualButton(graphics, x, by, size, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_left"),
                inside(mouseX, mouseY, x, by, size, 20));
        drawManualButton(graphics, x + 25, by, size,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_right"),
                inside(mouseX, mouseY, x + 25, by, size, 20));
        drawManualButton(graphics, x + 55, by, size, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_up"),
                inside(mouseX, mouseY, x + 55, by, size, 20));
        drawManualButton(graphics, x + 80, by, size,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_down"),
                inside(mouseX, mouseY, x + 80, by, size, 20));
        drawManualButton(graphics, x + 110, by, size,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_plus"),
                inside(mouseX, mouseY, x + 110, by, size, 20));
        drawManualButton(graphics, x + 135, by, size,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_minus"),
                inside(mouseX, mouseY, x + 135, by, size, 20));
        drawManualButton(graphics, x + 165, by, 52,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_reset"),
                inside(mouseX, mouseY, x + 165, by, 52, 20));
    }

    private void drawSceneSegment(GuiGraphicsExtractor graphics, int x, int y, int w, int h, String label,
            boolean selected, boolean hovered) {
        // Selected takes priority over hovered when choosing the fill and border colors.
        int fill = selected ? -869709715 : hovered ? -1440732102 : -1441654493;
        int border = selected ? BORDER_HOT : hovered ? -11311236 : -13682362;
        graphics.fill(x, y, x + w, y + h, fill);
        graphics.outline(x, y, w, h, border);
        EditorLabelUi.drawControl(graphics, this.font, CnpcIronsText.literal(label), x, y, w, h, 5, true,
                selected ? TEXT : MUTED, false);
    }

    /**
     * Repeats the drawing layout to hit-test captions first, then buttons; returns false only when
     * nothing was hit.
     */
    private boolean handleHitboxSceneToolbarClick(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW,
            int sceneH, MobProfileDocument.MobAction action, MobProfileDocument.HitboxDefinition definition) {
        int x = sceneX + 10;
        List<SceneCaption> captions = sceneCaptions(sceneX, sceneY, sceneW);
        // Indices 0 to 2 always exist because sceneCaptions adds one caption per key.
        if (captions.get(0).contains(mouseX, mouseY)) {
            this.hitboxSceneSelection = HitboxSceneSelection.HITBOX;
            this.hitboxPreviewSelected = true;
            rebuildWidgets();
            return true;
        }
        if (captions.get(1).contains(mouseX, mouseY)) {
            this.hitboxSceneSelection = HitboxSceneSelection.NPC;
            this.hitboxPreviewSelected = false;
            rebuildWidgets();
            return true;
        }
        if (captions.get(2).contains(mouseX, mouseY)) {
            this.hitboxSceneSelection = HitboxSceneSelection.TARGET;
            this.hitboxPreviewSelected = false;
            rebuildWidgets();
            return true;
        }
        int by = sceneCaptionBottom(captions) + 6;
        String command = "";
        if (inside(mouseX, mouseY, x, by, 22, 20)) {
            command = "yaw_left";
        } else if (inside(mouseX, mouseY, x + 25, by, 22, 20)) {
            command = "yaw_right";
        } else if (inside(mouseX, mouseY, x + 55, by, 22, 20)) {
            command = "up";
        } else if (inside(mouseX, mouseY, x + 80, by, 22, 20)) {
            command = "down";
        } else if (inside(mouseX, mouseY, x + 110, by, 22, 20)) {
            command = "plus";
        } else if (inside(mouseX, mouseY, x + 135, by, 22, 20)) {
            command = "minus";
        } else if (inside(mouseX, mouseY, x + 165, by, 52, 20)) {
            command = "reset";
        }
        if (command.isBlank())
            return false;
        // Reset on the hitbox first tries to restore the loaded state; if that fails, the nudge
        // below resets the transform instead.
        if ("reset".equals(command) && this.hitboxSceneSelection == HitboxSceneSelection.HITBOX
                && restoreHitboxFromLoaded(action, definition)) {
            rebuildWidgets();
            return true;
        }
        nudgeSelectedHitboxSceneObject(action, command);
        // Only hitbox edits are copied to the definition; NPC and target changes stay in preview
        // fields.
        if (definition != null && this.hitboxSceneSelection == HitboxSceneSelection.HITBOX) {
            copyHitboxActionViewToDefinition(action, definition);
        }
        rebuildWidgets();
        return true;
    }

    /**
     * The NPC reacts only to yaw and reset, so up, down, plus and minus do nothing while it is
     * selected.
     */
    private void nudgeSelectedHitboxSceneObject(MobProfileDocument.MobAction action, String command) {
        if (this.hitboxSceneSelection == HitboxSceneSelection.NPC) {
            if ("yaw_left".equals(command)) {
                nudgeHitboxModelYaw(-15.0);
            } else if ("yaw_right".equals(command)) {
                nudgeHitboxModelYaw(15.0);
            } else if ("reset".equals(command)) {
                resetHitboxPreviewModelView();
            }
            return;
        }
        if (this.hitboxSceneSelection == HitboxSceneSelection.TARGET) {
            if ("yaw_left".equals(command)) {
                // Dummy yaw steps by 15 degrees within -360 to 360, height by 0.25 within -32 to
                // 32, and scale by a factor of 1.08 within 0.25 to 4, so 3.9 scaled up gives
                // 4.212, clamped to 4.0.
                this.hitboxTargetDummyYaw = (float) clamp(this.hitboxTargetDummyYaw - 15.0, -360.0, 360.0);
            } else if ("yaw_right".equals(command)) {
                this.hitboxTargetDummyYaw = (float) clamp(this.hitboxTargetDummyYaw + 15.0, -360.0, 360.0);
            } else if ("up".equals(command)) {
                this.hitboxTargetDummyOffsetY = clamp(this.hitboxTargetDummyOffsetY + 0.25, -32.0, 32.0);
            } else if ("down".equals(command)) {
                this.hitboxTargetDummyOffsetY = clamp(this.hitboxTargetDummyOffsetY - 0.25, -32.0, 32.0);
            } else if ("plus".equals(command)) {
                this.hitboxTargetDummyScale = clamp(this.hitboxTargetDummyScale * 1.08, 0.25, 4.0);
            } else if ("minus".equals(command)) {
                this.hitboxTargetDummyScale = clamp(this.hitboxTargetDummyScale / 1.08, 0.25, 4.0);
            } else if ("reset".equals(command)) {
                resetHitboxTargetDummy();
            }
            return;
        }
        // With no action there is no hitbox to change, so hitbox commands are dropped.
        if (action == null)
            return;
        if ("yaw_left".equals(command)) {
            // The two numbers are the horizontal and vertical rotation steps, in degrees.
            nudgeHitboxActionRotation(action, -15.0, 0.0);
        } else if ("yaw_right".equals(command)) {
            nudgeHitboxActionRotation(action, 15.0, 0.0);
        } else if ("up".equals(command)) {
            nudgeHitboxActionRotation(action, 0.0, 15.0);
        } else if ("down".equals(command)) {
            nudgeHitboxActionRotation(action, 0.0, -15.0);
        } else if ("plus".equals(command)) {
            scaleHitboxAction(action, 1.08);
        } else if ("minus".equals(command)) {
            // 1 / 1.08
            scaleHitboxAction(action, 0.9259259259259258);
        } else if ("reset".equals(command)) {
            resetHitboxActionTransform(action);
        }
    }

    /**
     * Multiplies every size field that applies to the shape by the factor, each clamped to 0.05 to
     * 64, so radius 1.5 at 1.08 becomes 1.62.
     */
    private void scaleHitboxAction(MobProfileDocument.MobAction action, double factor) {
        if (action == null)
            return;
        String shape = hitboxShape(action);
        action.put("radius", clamp(actionDouble(action, "radius", 1.5) * factor, 0.05, 64.0));
        // Height, and for boxes width and depth, default to twice the radius when unset; that
        // radius is read again after the new radius has been stored.
        action.put("height",
                clamp(actionDouble(action, "height", actionDouble(action, "radius", 1.5) * 2.0) * factor, 0.05, 64.0));
        if ("box".equals(shape)) {
            action.put("width",
                    clamp(actionDouble(action, "width", actionDouble(action, "radius", 1.5) * 2.0) * factor, 0.05, 64.0));
            action.put("depth",
                    clamp(actionDouble(action, "depth", actionDouble(action, "radius", 1.5) * 2.0) * factor, 0.05, 64.0));
        }
        if ("capsule".equals(shape) || "sweep".equals(shape)) {
            // Only capsule and sweep shapes have a thickness, clamped to 0.05 to 16; the default
            // 0.75 at 1.08 becomes 0.81.
            action.put("thickness", clamp(actionDouble(action, "thickness", 0.75) * factor, 0.05, 16.0));
        }
    }

    private void resetHitboxTargetDummy() {
        this.hitboxTargetDummyOffsetX = 0.0;
        this.hitboxTargetDummyOffsetY = 0.0;
        this.hitboxTargetDummyOffsetZ = 2.0;
        this.hitboxTargetDummyScale = 1.0;
        this.hitboxTargetDummyYaw = 0.0F;
    }

    private void drawHitboxModelSelection(GuiGraphicsExtractor graphics, int sceneX, int sceneY, int sceneW, int sceneH) {
        // Selection corners are drawn only for the NPC; the hitbox and the dummy mark their
        // selection elsewhere.
        if (this.hitboxSceneSelection != HitboxSceneSelection.NPC)
            return;
        ModelScreenBox box = hitboxModelScreenBox(sceneX, sceneY, sceneW, sceneH);
        drawSceneSelectionCorners(graphics, box.centerX - box.width / 2, box.baseY - box.height, box.width, box.height,
                BLUE);
    }

    private ProjectedPoint hitboxModelYawHandlePoint(int sceneX, int sceneY, int sceneW, int sceneH) {
        ModelScreenBox box = hitboxModelScreenBox(sceneX, sceneY, sceneW, sceneH);
        // The yaw handle sits 24 pixels right of the model box at 55 percent of its height; a box
        // centered at 200, 40 wide, base 300 and 80 tall puts it at (244, 256).
        return new ProjectedPoint(box.centerX + box.width / 2.0 + 24.0, box.baseY - box.height * 0.55);
    }

    private ProjectedPoint hitboxModelScaleHandlePoint(int sceneX, int sceneY, int sceneW, int sceneH) {
        ModelScreenBox box = hitboxModelScreenBox(sceneX, sceneY, sceneW, sceneH);
        // The scale handle sits 12 pixels right of the box and 10 above its top; the same box puts
        // it at (232, 210).
        return new ProjectedPoint(box.centerX + box.width / 2.0 + 12.0, box.baseY - box.height - 10.0);
    }

    /*
     * Draws and hit-tests the hitbox editor's preview scene: a projected ground grid, the action's
     * hitbox shape, selection outlines, transform handles, a target dummy and a box around the mob
     * model. Every screen position comes from one origin and one unit derived from the scene rectangle
     * plus the pan and zoom fields. Drawing and mouse hit tests therefore line up only when they are
     * given the same scene rectangle. The volume preview paints the grid, then the shape, then the
     * selection outline, then the handles, so later layers sit on top. The scene selection and
     * transform mode fields decide which overlays appear, and the dummy fields feed both hit testing
     * and the evaluator's Target record.
     */

    /**
     * One projected outline edge, used for distance-to-segment click tests.
     *
     * The same ProjectedPoint instance can be the endpoint of several segments, as with the shared
     * box corners.
     */
    private record ProjectedSegment(ProjectedPoint a, ProjectedPoint b) {
    }

    private String hitboxModelTransformHandleAt(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW, int sceneH) {
        return "";
    }

    /**
     * The model sits on the preview origin, with a size derived from the unit and enforced
     * minimums. Example: a 300x300 scene at zoom 1 gives unit 40 and model pixels about 95.24, so
     * width is max(48, 90) = 90 and height is max(78, 205) = 205.
     */
    private ModelScreenBox hitboxModelScreenBox(int sceneX, int sceneY, int sceneW, int sceneH) {
        int originX = hitboxPreviewOriginX(sceneX, sceneW);
        int originY = hitboxPreviewOriginY(sceneY, sceneH);
        double unit = hitboxPreviewUnit(sceneW, sceneH);
        int centerX = originX;
        int baseY = originY;
        double visualScale = hitboxPreviewModelPixels(unit);
        int width = Math.max(48, (int) Math.round(visualScale * 0.95));
        int height = Math.max(78, (int) Math.round(visualScale * 2.15));
        return new ModelScreenBox(centerX, baseY, width, height);
    }

    /**
     * A hidden dummy is never hit. The hit rectangle runs halfW to each side of the projected foot
     * point, height pixels above it and 14 pixels below it. Example: unit 40 and scale 1 give
     * render scale 72, halfW = max(18, 30.24) = 30.24 and height = max(40, 84.96) = 84.96.
     */
    private boolean hitboxTargetDummyHit(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW, int sceneH) {
        if (!hitboxTargetDummyVisible) {
            return false;
        }
        int originX = hitboxPreviewOriginX(sceneX, sceneW);
        int originY = hitboxPreviewOriginY(sceneY, sceneH);
        double unit = hitboxPreviewUnit(sceneW, sceneH);
        ProjectedPoint target = projectHitboxPoint(originX, originY, unit, hitboxTargetDummyOffsetX, hitboxTargetDummyOffsetY, hitboxTargetDummyOffsetZ, hitboxPreviewYaw);
        int scale = hitboxTargetDummyRenderScale(unit);
        double halfW = Math.max(18.0, scale * 0.42);
        double height = Math.max(40.0, scale * 1.18);
        return mouseX >= target.x() - halfW && mouseX <= target.x() + halfW && mouseY >= target.y() - height && mouseY <= target.y() + 14.0;
    }

    /**
     * Uses the raw dummy scale, without the 0.25 floor applied in hitboxTargetPreview, before
     * clamp with bounds 18 and 132.
     */
    private int hitboxTargetDummyRenderScale(double unit) {
        return clamp((int) Math.round(unit * 1.8 * hitboxTargetDummyScale), 18, 132);
    }

    /**
     * Pads the model box by 12 pixels at the sides and top. Below the base it reaches a fixed 18
     * pixels instead.
     */
    private boolean hitboxModelHit(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW, int sceneH) {
        ModelScreenBox box = hitboxModelScreenBox(sceneX, sceneY, sceneW, sceneH);
        int pad = 12;
        return mouseX >= box.centerX - box.width / 2.0 - (double)pad
                && mouseX <= box.centerX + box.width / 2.0 + (double)pad
                && mouseY >= box.baseY - box.height - (double)pad
                && mouseY <= box.baseY + 18.0;
    }

    /**
     * Each corner arm is a third of the shorter side, limited to 8..18 pixels. All eight 3-pixel
     * shadow strokes are drawn before the 1-pixel colour strokes, so the colour always lies over
     * the shadow.
     */
    private void drawSceneSelectionCorners(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) {
        int corner = Math.max(8, Math.min(18, Math.min(w, h) / 3));
        int shadow = -872085492;
        this.drawCrispLine(graphics, x, y, x + corner, y, shadow, 3);
        this.drawCrispLine(graphics, x, y, x, y + corner, shadow, 3);
        this.drawCrispLine(graphics, x + w, y, x + w - corner, y, shadow, 3);
        this.drawCrispLine(graphics, x + w, y, x + w, y + corner, shadow, 3);
        this.drawCrispLine(graphics, x, y + h, x + corner, y + h, shadow, 3);
        this.drawCrispLine(graphics, x, y + h, x, y + h - corner, shadow, 3);
        this.drawCrispLine(graphics, x + w, y + h, x + w - corner, y + h, shadow, 3);
        this.drawCrispLine(graphics, x + w, y + h, x + w, y + h - corner, shadow, 3);
        this.drawCrispLine(graphics, x, y, x + corner, y, color, 1);
        this.drawCrispLine(graphics, x, y, x, y + corner, color, 1);
        this.drawCrispLine(graphics, x + w, y, x + w - corner, y, color, 1);
        this.drawCrispLine(graphics, x + w, y, x + w, y + corner, color, 1);
        this.drawCrispLine(graphics, x, y + h, x + corner, y + h, color, 1);
        this.drawCrispLine(graphics, x, y + h, x, y + h - corner, color, 1);
        this.drawCrispLine(graphics, x + w, y + h, x + w - corner, y + h, color, 1);
        this.drawCrispLine(graphics, x + w, y + h, x + w, y + h - corner, color, 1);
    }

    /**
     * Previews the action at its hit tick. The duration comes from hitboxDurationTicks with a null
     * second argument.
     */
    private void drawHitboxVolumePreview(GuiGraphicsExtractor graphics, int x, int y, int w, int h, MobProfileDocument.MobAction action) {
        int duration = this.hitboxDurationTicks(action, null);
        this.drawHitboxVolumePreview(graphics, x, y, w, h, action, this.hitboxHitTick(action, duration), duration);
    }

    /**
     * Duration is raised to at least 1 before the hit tick and the active window are computed. The
     * shape is drawn at full colour only when currentTick falls inside the inclusive window from
     * activeStart to activeEnd; otherwise its colour goes through scaleAlpha with 0.42.
     */
    private void drawHitboxVolumePreview(GuiGraphicsExtractor graphics, int x, int y, int w, int h, MobProfileDocument.MobAction action, double currentTick, int durationTicks) {
        double offsetX = actionDouble(action, "offsetX", 0.0);
        double offsetY = hitboxPreviewCenterY(action);
        double offsetZ = actionDouble(action, "offsetZ", 1.0);
        actionDouble(action, "rotationYaw", 0.0);
        actionDouble(action, "rotationPitch", 0.0);
        String shape = hitboxShape(action);
        int originX = hitboxPreviewOriginX(x, w);
        int originY = hitboxPreviewOriginY(y, h);
        double unit = hitboxPreviewUnit(w, h);
        int baseColor = hitboxShapeColor(shape);
        int duration = Math.max(1, durationTicks);
        int hitTick = hitboxHitTick(action, duration);
        int activeStart = hitboxActiveStartTick(action, duration, hitTick);
        int activeEnd = hitboxActiveEndTick(action, duration, hitTick);
        boolean active = currentTick >= activeStart && currentTick <= activeEnd;
        int color = active ? baseColor : scaleAlpha(baseColor, 0.42);
        this.drawHitboxGroundGrid(graphics, x, y, w, h, originX, originY, unit, hitboxPreviewYaw);
        this.drawHitboxProjectedShape(graphics, originX, originY, unit, action, color);
        // The outline also appears while the editor is open, but handles need the preview itself
        // to be selected.
        boolean showHitboxSelection = hitboxSceneSelection == HitboxSceneSelection.HITBOX && (hitboxPreviewSelected || hitboxEditorOpen);
        if (showHitboxSelection) {
            this.drawHitboxSelectionGlow(graphics, originX, originY, unit, action);
        }
        if (hitboxSceneSelection == HitboxSceneSelection.HITBOX && hitboxPreviewSelected) {
            // Move handles use offsetY from hitboxPreviewCenterY, which is raised by half the
            // entity height, so the arrows start at the volume's centre height rather than at
            // offsetY.
            if (hitboxVolumeTransformMode == HitboxTransformMode.MOVE) {
                this.drawHitboxMoveHandles(graphics, originX, originY, unit, offsetX, offsetY, offsetZ, hitboxPreviewYaw);
            } else {
                this.drawHitboxShapeEditHandles(graphics, originX, originY, unit, action, color);
            }
        }
    }
    /**
     * Base size is a seventh and a half of the shorter scene side, at least 16, then multiplied by
     * zoom and limited to 10..92. Example: a 300-pixel scene at zoom 3 gives 40 * 3 = 120, which
     * is cut to 92.
     */
    private double hitboxPreviewUnit(int w, int h) {
        return Math.max(10.0, Math.min(92.0, Math.max(16.0, (double)Math.min(w, h) / 7.5) * hitboxPreviewZoom));
    }

    private double hitboxPreviewModelPixels(double unit) {
        // Model pixels grow linearly with the unit, never below 12.
        return Math.max(12.0, unit * 2.380952380952381);
    }

    /**
     * The renderer's base scale is the shorter render dimension divided by 3.15, at least 18, and
     * both dimensions are raised to 1 first. The result is the ratio of model pixels to that base,
     * never below 0.05. Example: 300x300 with unit 40 gives about 95.24 / 95.24 = 1.0.
     */
    private double hitboxPreviewModelRenderScale(int renderW, int previewH, double unit) {
        double rendererBaseScale = Math.max(18.0, (double) Math.min(Math.max(1, renderW), Math.max(1, previewH)) / 3.15);
        return Math.max(0.05, hitboxPreviewModelPixels(unit) / rendererBaseScale);
    }

    /**
     * A fixed fraction of the unit, passed through clamp with bounds 12 and 96.
     */
    private int hitboxFallbackModelRenderScale(double unit) {
        return clamp((int) Math.round(unit * 0.64), 12, 96);
    }

    /**
     * Uses 2.0 when there is no preview entity. A real entity's height is kept at 0.1 or more.
     */
    private double hitboxPreviewEntityHeight() {
        LivingEntity preview = this.previewEntity();
        if (preview != null) {
            return Math.max(0.1, preview.getBbHeight());
        }
        return 2.0;
    }

    /**
     * Uses 0.6 when there is no preview entity, and never less than 0.1 otherwise.
     */
    private double hitboxPreviewEntityWidth() {
        LivingEntity preview = this.previewEntity();
        if (preview != null) {
            return Math.max(0.1, preview.getBbWidth());
        }
        return 0.6;
    }

    /**
     * Scale is floored at 0.25 here, so the evaluator's dummy is never smaller than 0.15 by 0.45,
     * even when the drawn dummy is.
     */
    private MobCombatFrameEvaluator.Target hitboxTargetPreview() {
        double targetScale = Math.max(0.25, hitboxTargetDummyScale);
        return new MobCombatFrameEvaluator.Target(
                hitboxTargetDummyVisible,
                hitboxTargetDummyOffsetX,
                hitboxTargetDummyOffsetY,
                hitboxTargetDummyOffsetZ,
                0.6 * targetScale,
                1.8 * targetScale);
    }

    /**
     * Picks with the same entity size and dummy record the evaluator would use, so clicking
     * matches the simulated bodies.
     */
    private MobCombatSceneInteraction.SceneEntity combatSceneEntityAt(double mouseX, double mouseY) {
        return MobCombatSceneInteraction.pickEntity(
                combatSimulatorLayout.scene(),
                combatSimulatorState,
                mouseX,
                mouseY,
                hitboxPreviewEntityWidth(),
                hitboxPreviewEntityHeight(),
                hitboxTargetPreview());
    }

    /**
     * Raises the hitbox centre by half the mob's height. Example: offsetY 0 with the 2.0 fallback
     * height gives 1.0.
     */
    private double hitboxPreviewCenterY(MobProfileDocument.MobAction action) {
        return actionDouble(action, "offsetY", 0.0) + hitboxPreviewEntityHeight() * 0.5;
    }

    /**
     * The ground line sits 44 pixels above the scene bottom, but never less than 48 below its top.
     * Example: h = 300 gives y + 256, and h = 60 gives y + 48.
     */
    private int hitboxSceneGroundY(int y, int h) {
        return y + Math.max(48, h - 44);
    }

    /**
     * Horizontal centre of the scene, shifted by pan.
     */
    private int hitboxPreviewOriginX(int sceneX, int sceneW) {
        return (int) Math.round((double)sceneX + (double)sceneW / 2.0 + hitboxPreviewPanX);
    }

    private int hitboxPreviewOriginY(int sceneY, int sceneH) {
        return (int) Math.round((double)this.hitboxSceneGroundY(sceneY, sceneH) + hitboxPreviewPanY);
    }

    /**
     * The grid covers -6..6 on X and Z at ground height. The filled quad comes first so the 13
     * lines in each direction draw over it. The centre line and every third line get their own
     * colours. The 1-pixel strip 26 pixels above the scene bottom is drawn in screen space and
     * ignores yaw.
     */
    private void drawHitboxGroundGrid(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int originX, int originY, double unit, double yaw) {
        ProjectedPoint floorA = projectHitboxPoint(originX, originY, unit, -6.0, 0.0, -6.0, yaw);
        ProjectedPoint floorB = projectHitboxPoint(originX, originY, unit, 6.0, 0.0, -6.0, yaw);
        ProjectedPoint floorC = projectHitboxPoint(originX, originY, unit, 6.0, 0.0, 6.0, yaw);
        ProjectedPoint floorD = projectHitboxPoint(originX, originY, unit, -6.0, 0.0, 6.0, yaw);
        this.drawProjectedQuad(graphics, floorA, floorB, floorC, floorD, 302978848);
        graphics.fill(x + 8, y + h - 26, x + w - 8, y + h - 25, 572270387);
        for (int i = -6; i <= 6; ++i) {
            int lineColor = i == 0 ? -1705810052 : (i % 3 == 0 ? 1480478563 : 808929369);
            ProjectedPoint a = projectHitboxPoint(originX, originY, unit, -6.0, 0.0, (double)i, yaw);
            ProjectedPoint b = projectHitboxPoint(originX, originY, unit, 6.0, 0.0, (double)i, yaw);
            ProjectedPoint c = projectHitboxPoint(originX, originY, unit, (double)i, 0.0, -6.0, yaw);
            ProjectedPoint d = projectHitboxPoint(originX, originY, unit, (double)i, 0.0, 6.0, yaw);
            this.drawGridLine(graphics, a, b, lineColor);
            this.drawGridLine(graphics, c, d, lineColor);
        }
    }

    /**
     * Any name not listed, including "box", gets the last colour.
     */
    private int hitboxShapeColor(String shape) {
        if ("capsule".equals(shape)) {
            return -12182;
        }
        if ("sphere".equals(shape)) {
            return -9377537;
        }
        if ("cylinder".equals(shape)) {
            return -6437377;
        }
        if ("sweep".equals(shape)) {
            return -25750;
        }
        if ("polygon".equals(shape)) {
            return -8080;
        }
        return GOOD;
    }

    /**
     * Thickness defaults to 0.35 times the radius, at least 0.25. Only sweeps get a translucent
     * under-stroke of thickness * unit * 0.2 pixels, limited to 3..18. Example: radius 1.5 and
     * unit 40 give thickness 0.525 and a 4.2-pixel stroke.
     */
    private void drawHitboxProjectedShape(GuiGraphicsExtractor graphics, int originX, int originY, double unit, MobProfileDocument.MobAction action, int color) {
        double radius = actionDouble(action, "radius", 1.5);
        double thickness = actionDouble(action, "thickness", Math.max(0.25, radius * 0.35));
        double fillWidth = "sweep".equals(hitboxShape(action)) ? Math.max(3.0, Math.min(18.0, thickness * unit * 0.2)) : 0.0;
        for (ProjectedSegment segment : hitboxProjectedShapeSegments(originX, originY, unit, action)) {
            if (fillWidth > 0.0) {
                this.drawStrokeLine(graphics, segment.a().x(), segment.a().y(), segment.b().x(), segment.b().y(), fillWidth, this.scaleAlpha(color, 0.18));
            }
            this.drawLine(graphics, segment.a(), segment.b(), color);
        }
    }

    /**
     * Draws forward along Z for 1.4 units, and side along X and up along Y for 1.2 units each, all
     * from the ground origin.
     */
    private void drawProjectedAxis(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double yaw) {
        ProjectedPoint root = projectHitboxPoint(originX, originY, unit, 0.0, 0.0, 0.0, yaw);
        ProjectedPoint forward = projectHitboxPoint(originX, originY, unit, 0.0, 0.0, 1.4, yaw);
        ProjectedPoint side = projectHitboxPoint(originX, originY, unit, 1.2, 0.0, 0.0, yaw);
        ProjectedPoint up = projectHitboxPoint(originX, originY, unit, 0.0, 1.2, 0.0, yaw);
        this.drawLine(graphics, root, forward, BLUE);
        this.drawLine(graphics, root, side, BAD);
        this.drawLine(graphics, root, up, TEXT);
    }

    /**
     * Each arrow reaches 0.75 world units along its axis from the volume centre. It uses the same
     * colour as that axis in drawProjectedAxis.
     */
    private void drawHitboxMoveHandles(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz, double yaw) {
        ProjectedPoint center = projectHitboxPoint(originX, originY, unit, cx, cy, cz, yaw);
        ProjectedPoint xHandle = projectHitboxPoint(originX, originY, unit, cx + 0.75, cy, cz, yaw);
        ProjectedPoint yHandle = projectHitboxPoint(originX, originY, unit, cx, cy + 0.75, cz, yaw);
        ProjectedPoint zHandle = projectHitboxPoint(originX, originY, unit, cx, cy, cz + 0.75, yaw);
        this.drawCenterPivot(graphics, center);
        this.drawMoveArrow(graphics, center, xHandle, BAD);
        this.drawMoveArrow(graphics, center, yHandle, TEXT);
        this.drawMoveArrow(graphics, center, zHandle, BLUE);
    }

    private void drawHitboxSelectionGlow(GuiGraphicsExtractor graphics, int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        this.drawHitboxClickOverlay(graphics, originX, originY, unit, action);
    }

    /**
     * Hulls of three or more points are outlined as one closed polygon. Sweeps, and hulls that are
     * too small, are instead outlined segment by segment with the same shadow and edge pair.
     */
    private void drawHitboxClickOverlay(GuiGraphicsExtractor graphics, int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        int shadow = this.scaleAlpha(-16447476, 0.72);
        int edge = this.scaleAlpha(BLUE, 0.96);
        List<ProjectedPoint> hull = this.hitboxProjectedClickHull(originX, originY, unit, action);
        if (hull.size() >= 3 && !"sweep".equals(hitboxShape(action))) {
            this.drawProjectedHullOutline(graphics, hull, shadow, edge);
            return;
        }
        for (ProjectedSegment segment : hitboxProjectedShapeSegments(originX, originY, unit, action)) {
            this.drawStrokeLine(graphics, segment.a().x(), segment.a().y(), segment.b().x(), segment.b().y(), 3.0, shadow);
            this.drawStrokeLine(graphics, segment.a().x(), segment.a().y(), segment.b().x(), segment.b().y(), 1.5, edge);
        }
    }

    /**
     * The modulo links the last point back to the first, which closes the outline.
     */
    private void drawProjectedHullOutline(GuiGraphicsExtractor graphics, List<ProjectedPoint> hull, int shadow, int edge) {
        for (int i = 0; i < hull.size(); ++i) {
            ProjectedPoint a = hull.get(i);
            ProjectedPoint b = hull.get((i + 1) % hull.size());
            this.drawStrokeLine(graphics, a.x(), a.y(), b.x(), b.y(), 3.0, shadow);
            this.drawStrokeLine(graphics, a.x(), a.y(), b.x(), b.y(), 1.5, edge);
        }
    }

    /**
     * Draws a 13-pixel white crosshair, then a 5x5 square, then a 3x3 square on top of it.
     */
    private void drawCenterPivot(GuiGraphicsExtractor graphics, ProjectedPoint center) {
        int x = center.ix();
        int y = center.iy();
        this.drawCrispLine(graphics, x - 6, y, x + 6, y, -1, 2);
        this.drawCrispLine(graphics, x, y - 6, x, y + 6, -1, 2);
        graphics.fill(x - 2, y - 2, x + 3, y + 3, -15722464);
        graphics.fill(x - 1, y - 1, x + 2, y + 2, -1);
    }

    private void drawMoveArrow(GuiGraphicsExtractor graphics, ProjectedPoint from, ProjectedPoint to, int color) {
        this.drawCrispLine(graphics, from.ix(), from.iy(), to.ix(), to.iy(), this.scaleAlpha(color, 0.94), 3);
        this.drawArrowHead(graphics, from, to, color);
    }

    /**
     * Builds two barbs from the tip: 8 pixels back along the unit direction and 4.2 pixels to
     * either side along its perpendicular. Arrows shorter than 0.001 pixels are skipped so the
     * division cannot blow up. Example: from (0,0) to (10,0), the barbs end at (2,4) and (2,-4)
     * after rounding.
     */
    private void drawArrowHead(GuiGraphicsExtractor graphics, ProjectedPoint from, ProjectedPoint to, int color) {
        double dx = to.x() - from.x();
        double dy = to.y() - from.y();
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len < 0.001) {
            return;
        }
        double ux = dx / len;
        double uy = dy / len;
        double px = -uy;
        double py = ux;
        double size = 8.0;
        double spread = 4.2;
        int x1 = (int) Math.round(to.x() - ux * size + px * spread);
        int y1 = (int) Math.round(to.y() - uy * size + py * spread);
        int x2 = (int) Math.round(to.x() - ux * size - px * spread);
        int y2 = (int) Math.round(to.y() - uy * size - py * spread);
        this.drawCrispLine(graphics, to.ix(), to.iy(), x1, y1, color, 3);
        this.drawCrispLine(graphics, to.ix(), to.iy(), x2, y2, color, 3);
    }

    /**
     * The centre is the volume point at zero local offset under the action's own yaw and pitch.
     * ROTATE links it to the rotation handle. RESIZE draws six face handles, but only for box
     * shapes. Any other mode draws nothing here.
     */
    private void drawHitboxShapeEditHandles(GuiGraphicsExtractor graphics, int originX, int originY, double unit, MobProfileDocument.MobAction action, int color) {
        if (action == null) {
            return;
        }
        ProjectedPoint rotate = hitboxRotationHandlePoint(originX, originY, unit, action);
        ProjectedPoint center = this.projectHitboxVolumePoint(
                originX, originY, unit,
                actionDouble(action, "offsetX", 0.0),
                hitboxPreviewCenterY(action),
                actionDouble(action, "offsetZ", 1.0),
                0.0, 0.0, 0.0,
                actionDouble(action, "rotationYaw", 0.0),
                actionDouble(action, "rotationPitch", 0.0));
        if (hitboxVolumeTransformMode == HitboxTransformMode.ROTATE) {
            this.drawLine(graphics, center, rotate, this.scaleAlpha(BLUE, 0.72));
            this.drawSquareHandle(graphics, rotate, 6, BLUE);
            return;
        }
        if (hitboxVolumeTransformMode != HitboxTransformMode.RESIZE) {
            return;
        }
        if (!"box".equals(hitboxShape(action))) {
            return;
        }
        for (String handle : List.of("resize_width_pos", "resize_width_neg", "resize_depth_pos", "resize_depth_neg", "resize_height_pos", "resize_height_neg")) {
            this.drawSquareHandle(graphics, boxResizeHandlePoint(originX, originY, unit, action, handle), 5, color);
        }
    }

    /**
     * Draws a diamond with half-size max(2, size / 2), so size 5 gives 2 and size 6 gives 3. A
     * 3-pixel outline one pixel larger goes first, then 2-pixel colour edges, then a 3x3 centre
     * dot.
     */
    private void drawSquareHandle(GuiGraphicsExtractor graphics, ProjectedPoint point, int size, int color) {
        int half = Math.max(2, size / 2);
        int x = point.ix();
        int y = point.iy();
        int outline = -871360480;
        this.drawCrispLine(graphics, x, y - half - 1, x + half + 1, y, outline, 3);
        this.drawCrispLine(graphics, x + half + 1, y, x, y + half + 1, outline, 3);
        this.drawCrispLine(graphics, x, y + half + 1, x - half - 1, y, outline, 3);
        this.drawCrispLine(graphics, x - half - 1, y, x, y - half - 1, outline, 3);
        this.drawCrispLine(graphics, x, y - half, x + half, y, color, 2);
        this.drawCrispLine(graphics, x + half, y, x, y + half, color, 2);
        this.drawCrispLine(graphics, x, y + half, x - half, y, color, 2);
        this.drawCrispLine(graphics, x - half, y, x, y - half, color, 2);
        graphics.fill(x - 1, y - 1, x + 2, y + 2, color);
    }

    /*
     * Draws a wireframe preview of a mob action's hitbox (box, capsule, sphere, cylinder, polygon
     * prism or sweep path) and works out which on-screen handle or shape lies under the mouse. Every
     * shape is built from local offsets around the action's centre. projectHitboxVolumePoint first
     * applies the action's own yaw and pitch through MobHitboxTransform, then projectHitboxPoint turns
     * the result by the preview yaw and flattens it with an oblique projection. Hit tests reuse the
     * same projection, so clicks line up with what was drawn. The fields hitboxPreviewSelected,
     * hitboxSceneSelection, hitboxVolumeTransformMode and activeHitboxPoint decide which handles are
     * drawn and tested, and hitboxMoveHandleAt writes activeHitboxPoint when a point handle is hit.
     */

    private void drawProjectedBox(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                  double width, double height, double depth, double yaw, double pitch, int color) {
        // Each size is clamped to at least 0.05 before halving, so zero or negative input still
        // draws a tiny box; width 2 gives hx 1.
        double hx = Math.max(0.05D, width) * 0.5D;
        double hy = Math.max(0.05D, height) * 0.5D;
        double hz = Math.max(0.05D, depth) * 0.5D;
        // Corners 0 to 3 trace the bottom face (y = -hy) and 4 to 7 trace the top face in the same
        // order, so corner i sits directly below corner i + 4.
        ProjectedPoint[] p = new ProjectedPoint[] {
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, -hy, -hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, -hy, -hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, -hy, hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, -hy, hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, hy, -hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, hy, -hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, hy, hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, hy, hz, yaw, pitch)
        };
        // Edge indices 0 to 3 form the bottom ring, 4 to 7 the top ring, and 8 to 11 the
        // verticals; the rear-edge set below indexes into this array.
        int[][] edges = new int[][] {
                {0, 1}, {1, 2}, {2, 3}, {3, 0},
                {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}
        };
        // Edges drawn faded to suggest they sit behind the box.
        Set<Integer> rearEdges = Set.of(0, 3, 8);
        // Edges 0, 3 and 8 are the three that meet at corner 0 (-hx, -hy, -hz); they are drawn at
        // 52% alpha.
        for (int i = 0; i < edges.length; i++) {
            int[] edge = edges[i];
            drawLine(graphics, p[edge[0]], p[edge[1]], rearEdges.contains(i) ? scaleAlpha(color, 0.52D) : color);
        }
    }

    private void drawProjectedCapsule(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                      double radius, double height, double yaw, double pitch, int color) {
        // The half length is never less than the radius, so the two cap rings never cross. For
        // radius 0.5 and height 3, half is 1.5 and the rings sit at y = -1 and y = 1; when height
        // is below 2r, both rings fall at y = 0.
        double r = Math.max(0.05D, radius);
        double half = Math.max(r, height * 0.5D);
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, -half + r, 0.0D, r, yaw, pitch, "xz", color);
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, half - r, 0.0D, r, yaw, pitch, "xz", color);
        // Side lines are drawn only at x = -r and x = +r in the z = 0 plane, joining the two cap
        // rings.
        ProjectedPoint a = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -r, -half + r, 0.0D, yaw, pitch);
        ProjectedPoint b = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -r, half - r, 0.0D, yaw, pitch);
        ProjectedPoint c = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, r, -half + r, 0.0D, yaw, pitch);
        ProjectedPoint d = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, r, half - r, 0.0D, yaw, pitch);
        drawLine(graphics, a, b, color);
        drawLine(graphics, c, d, color);
    }

    private void drawProjectedSphere(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                     double radius, double yaw, double pitch, int color) {
        double r = Math.max(0.05D, radius);
        // Three great circles; the horizontal and side rings are faded to 58% and 72% alpha so the
        // xy ring reads as the front outline.
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, r, yaw, pitch, "xz", scaleAlpha(color, 0.58D));
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, r, yaw, pitch, "xy", color);
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, r, yaw, pitch, "yz", scaleAlpha(color, 0.72D));
    }

    private void drawProjectedCylinder(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                       double radius, double height, double yaw, double pitch, int color) {
        double r = Math.max(0.05D, radius);
        // Caps sit at y = ±half and the bottom one is faded. The four vertical lines run at x = ±r
        // and z = ±r, and the two lines with z ≤ 0 use full colour while the one at z = -r is
        // faded to 55%.
        double half = Math.max(0.05D, height) * 0.5D;
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, -half, 0.0D, r, yaw, pitch, "xz", scaleAlpha(color, 0.52D));
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, half, 0.0D, r, yaw, pitch, "xz", color);
        for (double[] point : List.of(new double[] {-r, 0.0D}, new double[] {r, 0.0D}, new double[] {0.0D, -r}, new double[] {0.0D, r})) {
            ProjectedPoint bottom = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], -half, point[1], yaw, pitch);
            ProjectedPoint top = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], half, point[1], yaw, pitch);
            drawLine(graphics, bottom, top, point[1] < 0.0D ? scaleAlpha(color, 0.55D) : color);
        }
    }

    private void drawProjectedPolygon(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                      double yaw, double pitch, MobProfileDocument.MobAction action, int color) {
        List<double[]> points = hitboxPolygonLocalPoints(action);
        if (points.size() < 3) {
            return;
        }
        // Prism height falls back to twice the radius, so the default radius 1.5 gives height 3
        // and half 1.5. Points are projected at three levels: bottom, middle (y = 0, used for
        // handles) and top.
        double half = Math.max(0.05D, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D)) * 0.5D;
        List<ProjectedPoint> bottom = new ArrayList<>();
        List<ProjectedPoint> mid = new ArrayList<>();
        List<ProjectedPoint> top = new ArrayList<>();
        for (double[] point : points) {
            bottom.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], -half, point[1], yaw, pitch));
            mid.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], 0.0D, point[1], yaw, pitch));
            top.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], half, point[1], yaw, pitch));
        }
        for (int i = 0; i < points.size(); i++) {
            // The modulo closes the ring: with four points, i = 3 joins back to point 0.
            int next = (i + 1) % points.size();
            drawLine(graphics, bottom.get(i), bottom.get(next), scaleAlpha(color, 0.48D));
            drawLine(graphics, top.get(i), top.get(next), color);
            // Only the first vertical edge uses full colour, which marks where the point list
            // starts.
            drawLine(graphics, bottom.get(i), top.get(i), i == 0 ? color : scaleAlpha(color, 0.72D));
        }
        // Handles are drawn on the middle level, in the order given by hitboxPolygonLocalPoints,
        // with the active one highlighted.
        if (hitboxSceneSelection == HitboxSceneSelection.HITBOX && hitboxPreviewSelected) {
            for (int i = 0; i < mid.size(); i++) {
                drawSquareHandle(graphics, mid.get(i), 5, i == activeHitboxPoint ? GOOD : color);
            }
        }
    }

    private void drawProjectedSweep(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                    double yaw, double pitch, MobProfileDocument.MobAction action, int color) {
        // Reach defaults to 1.5, and thickness defaults to max(0.25, reach * 0.35), which is 0.525
        // for the default reach.
        double reach = actionDouble(action, "radius", 1.5D);
        double thickness = actionDouble(action, "thickness", Math.max(0.25D, reach * 0.35D));
        List<ProjectedPoint> projected = new ArrayList<>();
        // Explicit points are used as local x, y, z offsets with missing coordinates read as 0;
        // only when there are none is an arc generated.
        List<Map<String, Object>> points = hitboxPointList(action, false);
        if (!points.isEmpty()) {
            for (Map<String, Object> point : points) {
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz,
                        mapDouble(point, "x", 0.0D), mapDouble(point, "y", 0.0D), mapDouble(point, "z", 0.0D), yaw, pitch));
            }
        } else {
            // No explicit points: sample an arc between the start and end angles.
            int steps = Math.max(2, Math.min(12, (int) actionDouble(action, "steps", 6.0D)));
            for (int i = 0; i < steps; i++) {
                double t = steps == 1 ? 0.0D : (double) i / (double) (steps - 1);
                double hDeg = lerp(actionDouble(action, "arcStartH", 90.0D), actionDouble(action, "arcEndH", -90.0D), t);
                double vDeg = lerp(actionDouble(action, "arcStartV", 20.0D), actionDouble(action, "arcEndV", -20.0D), t);
                double hRad = Math.toRadians(hDeg);
                double vRad = Math.toRadians(vDeg);
                // Spherical placement: the horizontal angle turns about y, starting from +z, and
                // the vertical angle lifts the point. For h = 90 and v = 0 the point lands at x =
                // reach, z = 0.
                double planar = Math.cos(vRad) * reach;
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz,
                        Math.sin(hRad) * planar, Math.sin(vRad) * reach, Math.cos(hRad) * planar, yaw, pitch));
            }
        }
        // Tube width in pixels follows thickness and zoom, clamped to 3..18; thickness 0.525 at
        // unit 40 gives 4.2.
        double tubeWidth = Math.max(3.0D, Math.min(18.0D, thickness * unit * 0.20D));
        // The wide translucent stroke is drawn first so the thin centre line stays visible on top
        // of it.
        for (int i = 1; i < projected.size(); i++) {
            ProjectedPoint previous = projected.get(i - 1);
            ProjectedPoint current = projected.get(i);
            drawStrokeLine(graphics, previous.x, previous.y, current.x, current.y, tubeWidth, scaleAlpha(color, 0.18D));
        }
        for (int i = 1; i < projected.size(); i++) {
            drawLine(graphics, projected.get(i - 1), projected.get(i), color);
        }
        // Point handles appear only for explicit points; generated arc samples cannot be picked.
        // Marker size is at least 5 px.
        if (hitboxSceneSelection == HitboxSceneSelection.HITBOX && hitboxPreviewSelected && !points.isEmpty()) {
            int marker = Math.max(5, (int) Math.round(thickness * unit * 0.12D));
            for (int i = 0; i < projected.size(); i++) {
                drawSquareHandle(graphics, projected.get(i), marker, i == activeHitboxPoint ? GOOD : color);
            }
        }
    }

    /**
     * Reads at most 12 points as (x, z) pairs and ignores y, since the prism's height comes from
     * the action instead.
     */
    private List<double[]> hitboxPolygonLocalPoints(MobProfileDocument.MobAction action) {
        List<double[]> result = new ArrayList<>();
        List<Map<String, Object>> points = hitboxPointList(action, false);
        for (Map<String, Object> point : points) {
            if (result.size() >= HITBOX_POINT_LIMIT) {
                break;
            }
            result.add(new double[] {mapDouble(point, "x", 0.0D), mapDouble(point, "z", 0.0D)});
        }
        if (result.size() >= 3) {
            return result;
        }
        // Too few points for a polygon: fall back to a diamond of the action's radius.
        result.clear();
        // The fallback diamond runs +z, +x, -z, -x at the clamped radius, so it always gives a
        // valid four-sided prism.
        double r = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
        result.add(new double[] {0.0D, r});
        result.add(new double[] {r, 0.0D});
        result.add(new double[] {0.0D, -r});
        result.add(new double[] {-r, 0.0D});
        return result;
    }

    private void drawProjectedCircle(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                     double localCx, double localCy, double localCz, double radius, double yaw, double pitch, String plane, int color) {
        // Joins each projected point to the one before it; the first point has no predecessor and
        // only sets the start.
        ProjectedPoint previous = null;
        for (ProjectedPoint current : projectedCirclePoints(originX, originY, unit, cx, cy, cz, localCx, localCy, localCz, radius, yaw, pitch, plane)) {
            if (previous != null) {
                drawLine(graphics, previous, current, color);
            }
            previous = current;
        }
    }

    private List<ProjectedPoint> projectedCirclePoints(int originX, int originY, double unit, double cx, double cy, double cz,
                                                       double localCx, double localCy, double localCz, double radius, double yaw, double pitch, String plane) {
        List<ProjectedPoint> points = new ArrayList<>();
        // 72 segments are drawn from 73 points, because i runs to segments inclusive and the final
        // point repeats angle 0 to close the ring.
        int segments = 72;
        for (int i = 0; i <= segments; i++) {
            double angle = (Math.PI * 2.0D * i) / segments;
            double lx = localCx;
            double ly = localCy;
            double lz = localCz;
            if ("xy".equals(plane)) {
                lx += Math.cos(angle) * radius;
                ly += Math.sin(angle) * radius;
            } else if ("yz".equals(plane)) {
                ly += Math.sin(angle) * radius;
                lz += Math.cos(angle) * radius;
            } else {
                lx += Math.sin(angle) * radius;
                lz += Math.cos(angle) * radius;
            }
            points.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, lx, ly, lz, yaw, pitch));
        }
        return points;
    }

    private ProjectedPoint projectHitboxVolumePoint(int originX, int originY, double unit, double cx, double cy, double cz,
                                                    double localX, double localY, double localZ, double yawDegrees, double pitchDegrees) {
        // Two stages: the action's own yaw and pitch about its centre come first, then the preview
        // yaw with zero pitch.
        MobHitboxTransform.Point point = MobHitboxTransform.localToWorldPoint(cx, cy, cz, yawDegrees, pitchDegrees, localX, localY, localZ);
        return projectHitboxPoint(originX, originY, unit, point.x(), point.y(), point.z(), hitboxPreviewYaw, 0.0D);
    }

    private ProjectedPoint projectHitboxPoint(int originX, int originY, double unit, double localX, double localY, double localZ, double yawDegrees) {
        // Yaw-only overload, used for move handles that ignore the action's own rotation.
        return projectHitboxPoint(originX, originY, unit, localX, localY, localZ, yawDegrees, 0.0D);
    }

    private ProjectedPoint projectHitboxPoint(int originX, int originY, double unit, double localX, double localY, double localZ, double yawDegrees, double pitchDegrees) {
        double pitch = Math.toRadians(pitchDegrees);
        double pitchCos = Math.cos(pitch);
        double pitchSin = Math.sin(pitch);
        // Pitch is applied about the x axis first, then yaw about the y axis.
        double pitchedY = localY * pitchCos - localZ * pitchSin;
        double pitchedZ = localY * pitchSin + localZ * pitchCos;
        double yaw = Math.toRadians(yawDegrees);
        double x = localX * Math.cos(yaw) - pitchedZ * Math.sin(yaw);
        double z = localX * Math.sin(yaw) + pitchedZ * Math.cos(yaw);
        // Oblique projection: depth shifts the point right and up on screen.
        double screenX = originX + x * unit + z * unit * 0.32D;
        double screenY = originY - pitchedY * unit - z * unit * 0.26D;
        return new ProjectedPoint(screenX, screenY);
    }

    private ProjectedPoint hitboxRotationHandlePoint(int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        double cx = actionDouble(action, "offsetX", 0.0D);
        double cy = hitboxPreviewCenterY(action);
        double cz = actionDouble(action, "offsetZ", 1.0D);
        double yaw = actionDouble(action, "rotationYaw", 0.0D);
        double pitch = actionDouble(action, "rotationPitch", 0.0D);
        // The handle sits above the centre along the rotated local y axis. For a sweep the lift is
        // max(0.8, thickness + 0.45); otherwise it is max(0.8, half height + 0.55), so height 3
        // gives 2.05.
        double lift = "sweep".equals(hitboxShape(action))
                ? Math.max(0.8D, actionDouble(action, "thickness", 0.75D) + 0.45D)
                : Math.max(0.8D, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D) * 0.5D + 0.55D);
        return projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, 0.0D, lift, 0.0D, yaw, pitch);
    }

    /**
     * Places a handle at the centre of the named box face, turned by the action's rotation. An
     * unknown handle name leaves the offset at zero and returns the box centre.
     */
    private ProjectedPoint boxResizeHandlePoint(int originX, int originY, double unit, MobProfileDocument.MobAction action, String handle) {
        double cx = actionDouble(action, "offsetX", 0.0D);
        double cy = hitboxPreviewCenterY(action);
        double cz = actionDouble(action, "offsetZ", 1.0D);
        // Each box dimension falls back to twice the radius, matching the defaults
        // drawProjectedBox is expected to receive.
        double hx = Math.max(0.05D, actionDouble(action, "width", actionDouble(action, "radius", 1.5D) * 2.0D)) * 0.5D;
        double hy = Math.max(0.05D, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D)) * 0.5D;
        double hz = Math.max(0.05D, actionDouble(action, "depth", actionDouble(action, "radius", 1.5D) * 2.0D)) * 0.5D;
        double px = 0.0D;
        double py = 0.0D;
        double pz = 0.0D;
        if ("resize_width_pos".equals(handle)) {
            px += hx;
        } else if ("resize_width_neg".equals(handle)) {
            px -= hx;
        } else if ("resize_depth_pos".equals(handle)) {
            pz += hz;
        } else if ("resize_depth_neg".equals(handle)) {
            pz -= hz;
        } else if ("resize_height_pos".equals(handle)) {
            py += hy;
        } else if ("resize_height_neg".equals(handle)) {
            py -= hy;
        }
        return projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, px, py, pz,
                actionDouble(action, "rotationYaw", 0.0D), actionDouble(action, "rotationPitch", 0.0D));
    }

    /**
     * Checks in priority order: shape body only when nothing is selected, then point handles, then
     * the handles for the current mode. Move mode tests the x, y and z axis tips before the centre
     * and the body, because these regions overlap. Hit radii are 13 px (169 squared) for rotate
     * and 12 px (144 squared) for move.
     */
    private String hitboxMoveHandleAt(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW, int sceneH, MobProfileDocument.MobAction action) {
        int originX = hitboxPreviewOriginX(sceneX, sceneW);
        int originY = hitboxPreviewOriginY(sceneY, sceneH);
        double unit = hitboxPreviewUnit(sceneW, sceneH);
        if (!hitboxPreviewSelected) {
            return hitboxProjectedShapeHit(mouseX, mouseY, originX, originY, unit, action) ? "plane" : "";
        }
        int pointHandle = hitboxPointHandleAt(mouseX, mouseY, originX, originY, unit, action);
        if (pointHandle >= 0) {
            // Side effect: hitting a point makes it the active point, even though the method
            // otherwise only reports a handle name.
            activeHitboxPoint = pointHandle;
            return "point";
        }
        if (hitboxVolumeTransformMode == HitboxTransformMode.ROTATE) {
            if (distanceSq(mouseX, mouseY, hitboxRotationHandlePoint(originX, originY, unit, action)) <= 169.0D) {
                return "rotate";
            }
            return "";
        }
        if (hitboxVolumeTransformMode == HitboxTransformMode.RESIZE) {
            String resizeHandle = hitboxBoxResizeHandleAt(mouseX, mouseY, originX, originY, unit, action);
            if (!resizeHandle.isBlank()) {
                return resizeHandle;
            }
            return "";
        }
        double cx = actionDouble(action, "offsetX", 0.0D);
        double cy = hitboxPreviewCenterY(action);
        double cz = actionDouble(action, "offsetZ", 1.0D);
        // Axis tips sit 0.75 units along the unrotated preview axes, using only the preview yaw,
        // so dragging moves the action in preview space rather than along its own rotated axes.
        ProjectedPoint center = projectHitboxPoint(originX, originY, unit, cx, cy, cz, hitboxPreviewYaw);
        ProjectedPoint xHandle = projectHitboxPoint(originX, originY, unit, cx + 0.75D, cy, cz, hitboxPreviewYaw);
        ProjectedPoint yHandle = projectHitboxPoint(originX, originY, unit, cx, cy + 0.75D, cz, hitboxPreviewYaw);
        ProjectedPoint zHandle = projectHitboxPoint(originX, originY, unit, cx, cy, cz + 0.75D, hitboxPreviewYaw);
        double hit = 144.0D;
        if (distanceSq(mouseX, mouseY, xHandle) <= hit) {
            return "x";
        }
        if (distanceSq(mouseX, mouseY, yHandle) <= hit) {
            return "y";
        }
        if (distanceSq(mouseX, mouseY, zHandle) <= hit) {
            return "z";
        }
        if (distanceSq(mouseX, mouseY, center) <= hit) {
            return "plane";
        }
        if (hitboxProjectedShapeHit(mouseX, mouseY, originX, originY, unit, action)) {
            return "plane";
        }
        return "";
    }

    private String hitboxBoxResizeHandleAt(double mouseX, double mouseY, int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        // Only boxes have face handles. Every other shape returns "", so in resize mode those
        // shapes cannot be grabbed at all.
        if (!"box".equals(hitboxShape(action))) {
            return "";
        }
        double hit = 169.0D;
        // When handles overlap on screen, the first name in this list order wins.
        for (String handle : List.of("resize_width_pos", "resize_width_neg", "resize_depth_pos", "resize_depth_neg", "resize_height_pos", "resize_height_neg")) {
            if (distanceSq(mouseX, mouseY, boxResizeHandlePoint(originX, originY, unit, action, handle)) <= hit) {
                return handle;
            }
        }
        return "";
    }

    private boolean hitboxProjectedShapeHit(double mouseX, double mouseY, int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        if (action == null) {
            return false;
        }
        String shape = hitboxShape(action);
        // Solid shapes count a click anywhere inside the convex hull of their projected outline. A
        // sweep is only a path, so it relies on the padded distance checks below.
        if (!"sweep".equals(shape)) {
            List<ProjectedPoint> hull = hitboxProjectedClickHull(originX, originY, unit, action);
            if (pointInProjectedPolygon(mouseX, mouseY, hull)) {
                return true;
            }
        }
        // The pad is 5 px for solid shapes. For sweeps it is wider and grows with thickness and
        // zoom.
        double pad = "sweep".equals(shape) ? hitboxClickPad(action, unit) : 5.0D;
        double hitSq = pad * pad;
        for (ProjectedSegment segment : hitboxProjectedShapeSegments(originX, originY, unit, action)) {
            if (distanceSqToSegment(mouseX, mouseY, segment.a, segment.b) <= hitSq) {
                return true;
            }
        }
        for (ProjectedPoint point : hitboxProjectedShapePoints(originX, originY, unit, action)) {
            if (distanceSq(mouseX, mouseY, point) <= hitSq) {
                return true;
            }
        }
        return false;
    }

    private double hitboxClickPad(MobProfileDocument.MobAction action, double unit) {
        // A base of 9 px plus 5% of the projected thickness; thickness 0.75 at unit 40 gives 10.5
        // px, and negative thickness adds nothing because of the max.
        return 9.0D + Math.max(0.0D, actionDouble(action, "thickness", 0.0D) * unit * 0.05D);
    }

    private List<ProjectedPoint> hitboxProjectedClickHull(int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        // The hull is convex, so a concave polygon is clickable across its notches as well.
        return convexHull(hitboxProjectedShapePoints(originX, originY, unit, action));
    }

    /*
     * Turns a mob action's hitbox settings into 2D screen geometry for an editor preview, and tests
     * mouse positions against that geometry. Each method reads the action's values (offsets, yaw,
     * pitch, sizes) through actionDouble. Every vertex goes through projectHitboxVolumePoint with the
     * same origin, unit, centre and rotation, so outlines, point clouds, bounds and handles all line
     * up. The shape name picks a branch in two parallel methods: hitboxProjectedShapeSegments builds
     * line segments, and hitboxProjectedShapePoints builds a point cloud for bounds and sweep paths.
     * Hull, polygon and segment-distance helpers then work purely on the projected doubles.
     *
     * None of the members shown keep state between calls: each result depends only on the arguments
     * and on the values read from the action.
     */

    // Points within one pixel of an edge count as inside; otherwise an even-odd ray cast decides.
    private boolean pointInProjectedPolygon(double x, double y, List<ProjectedPoint> polygon) {
        // A null polygon, or one with fewer than three vertices, has no area, so every point is
        // reported outside.
        if (polygon != null && polygon.size() >= 3) {
            for (int i = 0; i < polygon.size(); i++) {
                if (distanceSqToSegment(x, y, polygon.get(i), polygon.get((i + 1) % polygon.size())) <= 1.0D) {
                    return true;
                }
            }
            boolean inside = false;
            // Pairs each vertex i with the previous one j, starting with the last vertex, so the
            // closing edge is tested too.
            for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
                ProjectedPoint a = polygon.get(i);
                ProjectedPoint b = polygon.get(j);
                // The half-open comparison counts a vertex lying exactly at the ray's height for
                // only one of its two edges, which avoids double toggles; it also guarantees a.y
                // differs from b.y, so the division below never divides by zero.
                boolean crosses = a.y > y != b.y > y;
                if (crosses) {
                    // x where the edge meets the horizontal line through the point; for the square
                    // (0,0),(10,0),(10,10),(0,10) and the point (5,5), only the edge at atX 10
                    // lies to the right, so inside flips once to true.
                    double atX = (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x;
                    if (x < atX) {
                        inside = !inside;
                    }
                }
            }
            return inside;
        }
        return false;
    }

    // Monotone chain hull over the finite points, with near-duplicates dropped.
    private List<ProjectedPoint> convexHull(List<ProjectedPoint> source) {
        // Zero or one point is already its own hull and is returned as a new list without the
        // finiteness filter.
        if (source == null || source.size() <= 1) {
            return source == null ? List.of() : new ArrayList<>(source);
        }
        List<ProjectedPoint> points = new ArrayList<>();
        for (ProjectedPoint point : source) {
            // Null, NaN or infinite coordinates are dropped, because they would break both the
            // sort order and the cross products.
            if (point != null && Double.isFinite(point.x) && Double.isFinite(point.y)) {
                points.add(point);
            }
        }
        points.sort(Comparator.comparingDouble((ProjectedPoint point) -> point.x)
                .thenComparingDouble(point -> point.y));
        // After sorting, only the last kept point is compared, so duplicates are caught when they
        // are adjacent in x-then-y order.
        List<ProjectedPoint> unique = new ArrayList<>();
        for (ProjectedPoint point : points) {
            if (unique.isEmpty()
                    || Math.abs(unique.get(unique.size() - 1).x - point.x) > 0.001D
                    || Math.abs(unique.get(unique.size() - 1).y - point.y) > 0.001D) {
                unique.add(point);
            }
        }
        // Two distinct points (or fewer) form a degenerate hull that is returned as they stand.
        if (unique.size() <= 2) {
            return unique;
        }
        // A point is kept only when it makes a strictly positive turn, so collinear and reflex
        // points are popped. For (0,0),(0,2),(1,1),(2,0),(2,2), the lower chain ends as
        // (0,0),(2,0),(2,2) and the upper chain as (2,2),(0,2),(0,0).
        List<ProjectedPoint> lower = new ArrayList<>();
        for (ProjectedPoint point : unique) {
            while (lower.size() >= 2
                    && hullCross(lower.get(lower.size() - 2), lower.get(lower.size() - 1), point) <= 0.0D) {
                lower.remove(lower.size() - 1);
            }
            lower.add(point);
        }
        // Walks the sorted points in reverse, so the upper chain is built with the same left-turn
        // test.
        List<ProjectedPoint> upper = new ArrayList<>();
        for (int i = unique.size() - 1; i >= 0; i--) {
            ProjectedPoint point = unique.get(i);
            while (upper.size() >= 2
                    && hullCross(upper.get(upper.size() - 2), upper.get(upper.size() - 1), point) <= 0.0D) {
                upper.remove(upper.size() - 1);
            }
            upper.add(point);
        }
        // Each chain's last point is the other chain's first, so both are trimmed before joining;
        // the example gives (0,0),(2,0),(2,2),(0,2), and the centre (1,1) is gone.
        lower.remove(lower.size() - 1);
        upper.remove(upper.size() - 1);
        lower.addAll(upper);
        return lower;
    }

    /**
     * z component of (a - origin) cross (b - origin): positive when b is left of the line from
     * origin to a in y-up axes, zero when collinear; e.g. origin (0,0), a (2,0), b (2,2) gives 4.
     */
    private double hullCross(ProjectedPoint origin, ProjectedPoint a, ProjectedPoint b) {
        return (a.x - origin.x) * (b.y - origin.y) - (a.y - origin.y) * (b.x - origin.x);
    }

    /**
     * Builds the wireframe for the action's shape. Size defaults and minimums here repeat those in
     * hitboxProjectedShapePoints, so both must change together or the outline and the bounds drift
     * apart.
     */
    private List<ProjectedSegment> hitboxProjectedShapeSegments(int originX, int originY, double unit,
            MobProfileDocument.MobAction action) {
        if (action == null) {
            return List.of();
        }
        // The centre defaults to one unit forward on z and no sideways offset; its height comes
        // from hitboxPreviewCenterY.
        double cx = actionDouble(action, "offsetX", 0.0D);
        double cy = hitboxPreviewCenterY(action);
        double cz = actionDouble(action, "offsetZ", 1.0D);
        double yaw = actionDouble(action, "rotationYaw", 0.0D);
        double pitch = actionDouble(action, "rotationPitch", 0.0D);
        String shape = hitboxShape(action);
        List<ProjectedSegment> segments = new ArrayList<>();
        if ("box".equals(shape)) {
            // Each size is floored at 0.05 before halving; with nothing set, radius 1.5 gives
            // half-extents of 1.5 on every axis.
            double radius = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
            double hx = Math.max(0.05D, actionDouble(action, "width", radius * 2.0D)) * 0.5D;
            double hy = Math.max(0.05D, actionDouble(action, "height", radius * 2.0D)) * 0.5D;
            double hz = Math.max(0.05D, actionDouble(action, "depth", radius * 2.0D)) * 0.5D;
            // Indices 0 to 3 are the bottom ring at -hy and 4 to 7 are the top ring at +hy, both
            // in the same order around the box.
            ProjectedPoint[] p = {
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, -hy, -hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, -hy, -hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, -hy, hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, -hy, hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, hy, -hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, hy, -hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, hy, hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, hy, hz, yaw, pitch)
            };
            // Four bottom edges, four top edges, then the four verticals joining i to i + 4.
            for (int[] edge : new int[][]{{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}}) {
                segments.add(new ProjectedSegment(p[edge[0]], p[edge[1]]));
            }
            return segments;
        } else if ("sweep".equals(shape)) {
            // A sweep is an open path through its points, so no closing segment is added.
            addPolylineSegments(segments, hitboxProjectedShapePoints(originX, originY, unit, action), false);
            return segments;
        } else if ("polygon".equals(shape)) {
            // The prism height falls back to twice the radius, so the default radius 1.5 gives a
            // half-height of 1.5.
            double half = Math.max(0.05D, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D)) * 0.5D;
            List<ProjectedPoint> bottom = new ArrayList<>();
            List<ProjectedPoint> top = new ArrayList<>();
            for (double[] point : hitboxPolygonLocalPoints(action)) {
                bottom.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], -half, point[1], yaw, pitch));
                top.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], half, point[1], yaw, pitch));
            }
            addPolylineSegments(segments, bottom, true);
            addPolylineSegments(segments, top, true);
            // Bottom and top rings were filled in the same vertex order, so each index pairs a
            // vertex with the one directly above it.
            for (int i = 0; i < Math.min(bottom.size(), top.size()); i++) {
                segments.add(new ProjectedSegment(bottom.get(i), top.get(i)));
            }
            return segments;
        } else if ("sphere".equals(shape)) {
            double radius = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, radius, yaw, pitch, "xz"), false);
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, radius, yaw, pitch, "xy"), false);
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, radius, yaw, pitch, "yz"), false);
            return segments;
        } else if ("cylinder".equals(shape)) {
            double radius = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
            double halfH = Math.max(0.05D, actionDouble(action, "height", radius * 2.0D)) * 0.5D;
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, -halfH, 0.0D, radius, yaw, pitch, "xz"), false);
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, halfH, 0.0D, radius, yaw, pitch, "xz"), false);
            for (double[] point : List.of(new double[]{-radius, 0.0D}, new double[]{radius, 0.0D}, new double[]{0.0D, -radius}, new double[]{0.0D, radius})) {
                ProjectedPoint bottom = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], -halfH, point[1], yaw, pitch);
                ProjectedPoint top = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], halfH, point[1], yaw, pitch);
                segments.add(new ProjectedSegment(bottom, top));
            }
            return segments;
        } else if ("capsule".equals(shape)) {
            // Thickness defaults to 35 percent of the radius but at least 0.25, so radius 1.5
            // gives 0.525.
            double radius = Math.max(0.05D, actionDouble(action, "thickness", Math.max(0.25D, actionDouble(action, "radius", 1.5D) * 0.35D)));
            // Half-height is at least the thickness, so the two rings at halfH minus radius never
            // cross; with defaults, halfH is 1.5 and the rings sit at y = ±0.975.
            double halfH = Math.max(radius, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D) * 0.5D);
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, -halfH + radius, 0.0D, radius, yaw, pitch, "xz"), false);
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, halfH - radius, 0.0D, radius, yaw, pitch, "xz"), false);
            segments.add(new ProjectedSegment(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -radius, -halfH + radius, 0.0D, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -radius, halfH - radius, 0.0D, yaw, pitch)));
            segments.add(new ProjectedSegment(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, radius, -halfH + radius, 0.0D, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, radius, halfH - radius, 0.0D, yaw, pitch)));
            return segments;
        }
        // Any shape not matched above uses the point list from hitboxProjectedShapePoints, joined
        // in generation order as an open polyline.
        List<ProjectedPoint> points = hitboxProjectedShapePoints(originX, originY, unit, action);
        addPolylineSegments(segments, points, false);
        return segments;
    }

    /**
     * n points give n - 1 segments. A closing segment is added only for three or more points,
     * since two points would repeat their single segment.
     */
    private void addPolylineSegments(List<ProjectedSegment> target, List<ProjectedPoint> points, boolean closed) {
        if (target == null || points == null || points.size() < 2) {
            return;
        }
        for (int i = 1; i < points.size(); i++) {
            target.add(new ProjectedSegment(points.get(i - 1), points.get(i)));
        }
        if (closed && points.size() > 2) {
            target.add(new ProjectedSegment(points.get(points.size() - 1), points.get(0)));
        }
    }

    /**
     * Returns the squared distance, so callers compare it against squared pixel thresholds such as
     * 1.0 or 144.
     */
    private double distanceSqToSegment(double x, double y, ProjectedPoint a, ProjectedPoint b) {
        // A missing endpoint yields infinity, so it never passes any threshold.
        if (a == null || b == null) {
            return Double.POSITIVE_INFINITY;
        }
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lenSq = dx * dx + dy * dy;
        // A segment shorter than 0.01 pixels is treated as a single point, which avoids dividing
        // by a near-zero length.
        if (lenSq < 0.0001D) {
            return distanceSq(x, y, a);
        }
        // t is the point's projection along the segment, clamped so the nearest point stays on the
        // segment; for a = (0,0), b = (10,0) and the point (15,3), t = 1.5 clamps to 1, and the
        // result is 5² + 3² = 34.
        double t = clamp(((x - a.x) * dx + (y - a.y) * dy) / lenSq, 0.0D, 1.0D);
        double px = a.x + dx * t;
        double py = a.y + dy * t;
        double ex = x - px;
        double ey = y - py;
        return ex * ex + ey * ey;
    }

    /**
     * Returns {minX, minY, maxX, maxY} over the projected point cloud, or null when there are no
     * points, as for a null action.
     */
    private double[] hitboxProjectedBounds(int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        List<ProjectedPoint> projected = hitboxProjectedShapePoints(originX, originY, unit, action);
        if (projected.isEmpty()) {
            return null;
        }
        // Starting at the extreme doubles lets the first point set all four bounds.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (ProjectedPoint point : projected) {
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }
        return new double[]{minX, minY, maxX, maxY};
    }

    /**
     * Produces points rather than segments. For polygons, and for sweeps without stored points,
     * this covers more than the outline, so the bounds take in the middle layer and generated
     * arcs.
     */
    private List<ProjectedPoint> hitboxProjectedShapePoints(int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        if (action == null) {
            return List.of();
        }
        double cx = actionDouble(action, "offsetX", 0.0D);
        double cy = hitboxPreviewCenterY(action);
        double cz = actionDouble(action, "offsetZ", 1.0D);
        double yaw = actionDouble(action, "rotationYaw", 0.0D);
        double pitch = actionDouble(action, "rotationPitch", 0.0D);
        String shape = hitboxShape(action);
        List<ProjectedPoint> projected = new ArrayList<>();
        if ("sweep".equals(shape)) {
            // Stored sweep points are taken in list order; a missing coordinate counts as 0.
            List<Map<String, Object>> points = hitboxPointList(action, false);
            if (!points.isEmpty()) {
                for (Map<String, Object> point : points) {
                    projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz,
                            mapDouble(point, "x", 0.0D),
                            mapDouble(point, "y", 0.0D),
                            mapDouble(point, "z", 0.0D),
                            yaw,
                            pitch));
                }
            } else {
                // The step count is truncated, then held between 2 and 12: 6.9 gives 6, 20 gives
                // 12, 0 gives 2.
                int steps = Math.max(2, Math.min(12, (int) actionDouble(action, "steps", 6.0D)));
                double reach = actionDouble(action, "radius", 1.5D);
                for (int i = 0; i < steps; i++) {
                    double t = steps == 1 ? 0.0D : (double) i / (double) (steps - 1);
                    // t runs from 0 to 1 across the steps and blends each arc's start and end
                    // angle; by default, horizontal goes from 90 to -90 degrees and vertical from
                    // 20 to -20.
                    double hRad = Math.toRadians(lerp(actionDouble(action, "arcStartH", 90.0D), actionDouble(action, "arcEndH", -90.0D), t));
                    double vRad = Math.toRadians(lerp(actionDouble(action, "arcStartV", 20.0D), actionDouble(action, "arcEndV", -20.0D), t));
                    // Spherical to local coordinates, with horizontal angle 0 facing +z and 90
                    // facing +x; at the first default step with reach 1.5, this gives about x
                    // 1.41, y 0.51, z 0.
                    double planar = Math.cos(vRad) * reach;
                    projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz,
                            Math.sin(hRad) * planar,
                            Math.sin(vRad) * reach,
                            Math.cos(hRad) * planar,
                            yaw,
                            pitch));
                }
            }
        } else if ("polygon".equals(shape)) {
            double halfH = Math.max(0.05D, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D)) * 0.5D;
            for (double[] point : hitboxPolygonLocalPoints(action)) {
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], -halfH, point[1], yaw, pitch));
                // Adds a middle layer at y = 0, the same height hitboxPointHandleAt uses for
                // polygon handles.
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], 0.0D, point[1], yaw, pitch));
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], halfH, point[1], yaw, pitch));
            }
        } else if ("sphere".equals(shape)) {
            double radius = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, radius, yaw, pitch, "xz"));
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, radius, yaw, pitch, "xy"));
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, radius, yaw, pitch, "yz"));
        } else if ("cylinder".equals(shape)) {
            double radius = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
            double halfH = Math.max(0.05D, actionDouble(action, "height", radius * 2.0D)) * 0.5D;
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, -halfH, 0.0D, radius, yaw, pitch, "xz"));
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, halfH, 0.0D, radius, yaw, pitch, "xz"));
            for (double[] point : List.of(new double[]{-radius, 0.0D}, new double[]{radius, 0.0D}, new double[]{0.0D, -radius}, new double[]{0.0D, radius})) {
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], -halfH, point[1], yaw, pitch));
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], halfH, point[1], yaw, pitch));
            }
        } else if ("capsule".equals(shape)) {
            double radius = Math.max(0.05D, actionDouble(action, "thickness", Math.max(0.25D, actionDouble(action, "radius", 1.5D) * 0.35D)));
            double halfH = Math.max(radius, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D) * 0.5D);
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, -halfH + radius, 0.0D, radius, yaw, pitch, "xz"));
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, halfH - radius, 0.0D, radius, yaw, pitch, "xz"));
            projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -radius, -halfH + radius, 0.0D, yaw, pitch));
            projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -radius, halfH - radius, 0.0D, yaw, pitch));
            projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, radius, -halfH + radius, 0.0D, yaw, pitch));
            projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, radius, halfH - radius, 0.0D, yaw, pitch));
        } else {
            double radius = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
            double hx = Math.max(0.05D, actionDouble(action, "width", radius * 2.0D)) * 0.5D;
            double hy = Math.max(0.05D, actionDouble(action, "height", radius * 2.0D)) * 0.5D;
            double hz = Math.max(0.05D, actionDouble(action, "depth", radius * 2.0D)) * 0.5D;
            for (double px : new double[]{-hx, hx}) {
                for (double py : new double[]{-hy, hy}) {
                    for (double pz : new double[]{-hz, hz}) {
                        projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, px, py, pz, yaw, pitch));
                    }
                }
            }
        }
        return projected;
    }

    private int hitboxPointHandleAt(double mouseX, double mouseY, int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        String shape = hitboxShape(action);
        // Only shapes accepted by isPointHitboxShape have editable points; for any other shape, -1
        // means no handle.
        if (!isPointHitboxShape(shape)) {
            return -1;
        }
        double cx = actionDouble(action, "offsetX", 0.0D);
        double cy = hitboxPreviewCenterY(action);
        double cz = actionDouble(action, "offsetZ", 1.0D);
        List<Map<String, Object>> points = hitboxPointList(action, false);
        // Squared pick radius in screen pixels.
        double hit = 144.0D;
        for (int i = 0; i < points.size(); i++) {
            Map<String, Object> point = points.get(i);
            // Polygon handles are projected at y = 0 whatever their stored y, so they sit on the
            // middle layer of the prism.
            ProjectedPoint projected = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz,
                    mapDouble(point, "x", 0.0D),
                    "polygon".equals(shape) ? 0.0D : mapDouble(point, "y", 0.0D),
                    mapDouble(point, "z", 0.0D),
                    actionDouble(action, "rotationYaw", 0.0D),
                    actionDouble(action, "rotationPitch", 0.0D));
            // Within 12 pixels counts as a hit; the first match wins, so where handles overlap the
            // lower index is returned.
            if (distanceSq(mouseX, mouseY, projected) <= hit) {
                return i;
            }
        }
        return -1;
    }

    /*
     * Turns mouse drags in a hitbox preview into edits of a mob action's values (offsets, rotation,
     * box size, point coordinates) or of the screen's own target-dummy position, and draws the
     * preview's lines, tick timeline and manual buttons. The string in hitboxPreviewMoveHandle chooses
     * which edit a drag makes, hitboxPreviewYaw feeds every screen-to-local conversion, and
     * activeHitboxPoint is shared between point dragging and the point button row. Drag deltas reach
     * local space either by inverting a fixed ground-plane projection or by projecting onto an axis's
     * on-screen image. Stroke drawing tries a filled quad first and falls back to per-pixel fills.
     */

    /**
     * Checks run in a fixed order: model handles only reset the view, the target plane moves the
     * dummy and needs no action, so both come before the null-action check, and "select" changes
     * nothing.
     */
    private void applyHitboxPreviewDrag(MobProfileDocument.MobAction action, double dragX, double dragY, double unit) {
        if (hitboxPreviewMoveHandle == null || hitboxPreviewMoveHandle.isBlank()) {
            return;
        }
        // A floor of 1 keeps the divisions by unit below from blowing up when the scene scale is
        // zero or tiny.
        double safeUnit = Math.max(1.0D, unit);
        if (hitboxPreviewMoveHandle.startsWith("model_") || "model_plane".equals(hitboxPreviewMoveHandle)) {
            resetHitboxPreviewModelView();
            return;
        }
        if ("target_plane".equals(hitboxPreviewMoveHandle)) {
            // Each call moves the dummy at most 0.42 per axis, because
            // hitboxScreenDeltaToGroundDrag caps each component.
            double[] dummyDrag = hitboxScreenDeltaToGroundDrag(dragX, dragY, safeUnit);
            hitboxTargetDummyOffsetX = clamp(hitboxTargetDummyOffsetX + dummyDrag[0], -32.0D, 32.0D);
            hitboxTargetDummyOffsetZ = clamp(hitboxTargetDummyOffsetZ + dummyDrag[1], -32.0D, 32.0D);
            return;
        }
        if (action == null) {
            return;
        }
        if ("select".equals(hitboxPreviewMoveHandle)) {
            return;
        }
        if ("point".equals(hitboxPreviewMoveHandle)) {
            List<Map<String, Object>> points = hitboxPointList(action, true);
            if (!points.isEmpty()) {
                // Clamped again here because the point list may have shrunk since the index was
                // last set.
                activeHitboxPoint = clamp(activeHitboxPoint, 0, points.size() - 1);
                Map<String, Object> point = points.get(activeHitboxPoint);
                double[] pointDelta = hitboxScreenDeltaToLocalPlane(dragX, dragY, safeUnit, hitboxPreviewYaw + actionDouble(action, "rotationYaw", 0.0D));
                point.put("x", clamp(mapDouble(point, "x", 0.0D) + pointDelta[0], -32.0D, 32.0D));
                // Polygon points lie flat at y 0; other shapes take height from the vertical drag,
                // negated because screen y grows downward, e.g. dragY -20 with unit 10 adds 1.3.
                if ("polygon".equals(hitboxShape(action))) {
                    point.put("y", 0.0D);
                } else {
                    point.put("y", clamp(mapDouble(point, "y", 0.0D) - dragY / safeUnit * 0.65D, -32.0D, 32.0D));
                }
                point.put("z", clamp(mapDouble(point, "z", 0.0D) + pointDelta[1], -32.0D, 32.0D));
            }
            return;
        }
        if ("rotate".equals(hitboxPreviewMoveHandle)) {
            // 0.75 degree per pixel: a 40-pixel horizontal drag adds 30 degrees of yaw; vertical
            // drag works the same way on pitch but inverted.
            action.put("rotationYaw", clamp(actionDouble(action, "rotationYaw", 0.0D) + dragX * 0.75D, -360.0D, 360.0D));
            action.put("rotationPitch", clamp(actionDouble(action, "rotationPitch", 0.0D) - dragY * 0.75D, -360.0D, 360.0D));
            return;
        }
        if (hitboxPreviewMoveHandle.startsWith("resize_")) {
            applyHitboxResizeDrag(action, dragX, dragY);
            return;
        }

        // Any handle not matched above falls through to moving the offset; a handle other than x,
        // y or z moves freely on the ground plane.
        double localX = actionDouble(action, "offsetX", 0.0D);
        double localY = actionDouble(action, "offsetY", 0.0D);
        double localZ = actionDouble(action, "offsetZ", 1.0D);
        if ("x".equals(hitboxPreviewMoveHandle)) {
            localX += hitboxAxisDragScalar(dragX, dragY, 1.0D, 0.0D, 0.0D, hitboxPreviewYaw);
        } else if ("y".equals(hitboxPreviewMoveHandle)) {
            localY += hitboxAxisDragScalar(dragX, dragY, 0.0D, 1.0D, 0.0D, hitboxPreviewYaw);
        } else if ("z".equals(hitboxPreviewMoveHandle)) {
            localZ += hitboxAxisDragScalar(dragX, dragY, 0.0D, 0.0D, 1.0D, hitboxPreviewYaw);
        } else {
            double[] planeDelta = hitboxScreenDeltaToLocalPlane(dragX, dragY, safeUnit, hitboxPreviewYaw);
            localX += planeDelta[0];
            localZ += planeDelta[1];
        }
        action.put("offsetX", clamp(localX, -32.0D, 32.0D));
        action.put("offsetY", clamp(localY, -32.0D, 32.0D));
        action.put("offsetZ", clamp(localZ, -32.0D, 32.0D));
    }

    /**
     * Missing sizes default to twice the radius (3.0 when radius is also missing). Each drag is
     * doubled, so a 0.5 pull on a face grows that dimension by 1.0. All three sizes are written
     * back, so defaults become explicit keys.
     */
    private void applyHitboxResizeDrag(MobProfileDocument.MobAction action, double dragX, double dragY) {
        if (action == null) {
            return;
        }
        double previewYaw = hitboxPreviewYaw + actionDouble(action, "rotationYaw", 0.0D);
        double width = actionDouble(action, "width", actionDouble(action, "radius", 1.5D) * 2.0D);
        double height = actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D);
        double depth = actionDouble(action, "depth", actionDouble(action, "radius", 1.5D) * 2.0D);
        if ("resize_width_pos".equals(hitboxPreviewMoveHandle)) {
            width += hitboxAxisDragScalar(dragX, dragY, 1.0D, 0.0D, 0.0D, previewYaw) * 2.0D;
        } else if ("resize_width_neg".equals(hitboxPreviewMoveHandle)) {
            width -= hitboxAxisDragScalar(dragX, dragY, 1.0D, 0.0D, 0.0D, previewYaw) * 2.0D;
        } else if ("resize_depth_pos".equals(hitboxPreviewMoveHandle)) {
            depth += hitboxAxisDragScalar(dragX, dragY, 0.0D, 0.0D, 1.0D, previewYaw) * 2.0D;
        } else if ("resize_depth_neg".equals(hitboxPreviewMoveHandle)) {
            depth -= hitboxAxisDragScalar(dragX, dragY, 0.0D, 0.0D, 1.0D, previewYaw) * 2.0D;
        } else if ("resize_height_pos".equals(hitboxPreviewMoveHandle)) {
            height += hitboxAxisDragScalar(dragX, dragY, 0.0D, 1.0D, 0.0D, previewYaw) * 2.0D;
        } else if ("resize_height_neg".equals(hitboxPreviewMoveHandle)) {
            height -= hitboxAxisDragScalar(dragX, dragY, 0.0D, 1.0D, 0.0D, previewYaw) * 2.0D;
        }
        action.put("width", clamp(width, 0.05D, 64.0D));
        action.put("height", clamp(height, 0.05D, 64.0D));
        action.put("depth", clamp(depth, 0.05D, 64.0D));
    }

    // Inverts the 2x2 screen projection of the rotated ground plane to turn a screen drag into local X/Z.
    private double[] hitboxScreenDeltaToLocalPlane(double dragX, double dragY, double unit, double yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double sx = dragX / Math.max(1.0D, unit);
        double sy = dragY / Math.max(1.0D, unit);
        double a = cos + sin * 0.32D;
        double b = -sin + cos * 0.32D;
        double c = sin * -0.26D;
        double d = cos * -0.26D;
        double det = a * d - b * c;
        // Near-singular fallback: the whole drag goes to local x with the same 1.8 gain.
        if (Math.abs(det) < 0.0001D) {
            return new double[] { sx * 1.8D, 0.0D };
        }
        double x = (sx * d - b * sy) / det;
        double z = (a * sy - sx * c) / det;
        return new double[] { x * 1.8D, z * 1.8D };
    }

    /**
     * Fixed top-down mapping that ignores yaw: right moves +x, up moves +z, at 0.78 per unit.
     */
    private double[] hitboxScreenDeltaToGroundDrag(double dragX, double dragY, double unit) {
        double safeUnit = Math.max(1.0D, unit);
        double scale = 0.78D;
        double x = clamp(dragX / safeUnit * scale, -0.42D, 0.42D);
        double z = clamp(-dragY / safeUnit * scale, -0.42D, 0.42D);
        return new double[] { x, z };
    }

    /**
     * Projects the unit axis and the origin with the same yaw; the screen vector between them
     * gives how far one local unit moves on screen. Dividing the dot product by its squared length
     * turns pixels into local units: v=(20,0) with drag (10,5) gives 200/400 = 0.5.
     */
    private double hitboxAxisDragScalar(double dragX, double dragY, double axisX, double axisY, double axisZ, double yawDegrees) {
        ProjectedPoint root = projectHitboxPoint(0, 0, 100.0D, 0.0D, 0.0D, 0.0D, yawDegrees);
        ProjectedPoint axis = projectHitboxPoint(0, 0, 100.0D, axisX, axisY, axisZ, yawDegrees);
        double vx = axis.x - root.x;
        double vy = axis.y - root.y;
        double lenSq = vx * vx + vy * vy;
        // An axis pointing almost straight at the viewer has no usable screen direction, so the
        // drag is ignored rather than dividing by near zero.
        if (lenSq < 0.0001D) {
            return 0.0D;
        }
        return (dragX * vx + dragY * vy) / lenSq;
    }

    /**
     * Squared distance avoids a square root, so any threshold it is compared with must also be
     * squared.
     */
    private double distanceSq(double mouseX, double mouseY, ProjectedPoint point) {
        double dx = mouseX - point.x;
        double dy = mouseY - point.y;
        return dx * dx + dy * dy;
    }

    /**
     * A dark halo 3.6 wide is drawn under the 1.8-wide coloured stroke. Its alpha is max(0.20,
     * alpha/255 × 0.62) of full, e.g. 158 for an opaque colour. A fully transparent colour skips
     * the halo.
     */
    private void drawLine(GuiGraphicsExtractor graphics, ProjectedPoint a, ProjectedPoint b, int color) {
        int alpha = color >>> 24 & 0xff;
        if (alpha > 0) {
            drawStrokeLine(graphics, snapPixel(a.x), snapPixel(a.y), snapPixel(b.x), snapPixel(b.y), 3.6D, scaleAlpha(0xff05080c, Math.max(0.20D, alpha / 255.0D * 0.62D)));
        }
        drawStrokeLine(graphics, snapPixel(a.x), snapPixel(a.y), snapPixel(b.x), snapPixel(b.y), 1.8D, color);
    }

    private void drawGridLine(GuiGraphicsExtractor graphics, ProjectedPoint a, ProjectedPoint b, int color) {
        drawCrispLine(graphics, a.ix(), a.iy(), b.ix(), b.iy(), color, 1);
    }

    /**
     * Steps by the longer axis so each step moves at most one pixel along it, filling a square of
     * side 2×(width/2)+1 at each: width 1 gives 1 pixel, width 2 gives 3. A zero-length line fills
     * one square.
     */
    private void drawCrispLine(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color, int width) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        int half = Math.max(0, width / 2);
        if (steps <= 0) {
            graphics.fill(x1 - half, y1 - half, x1 + half + 1, y1 + half + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            double t = (double)i / (double)steps;
            int px = (int)Math.round((double)x1 + dx * t);
            int py = (int)Math.round((double)y1 + dy * t);
            graphics.fill(px - half, py - half, px + half + 1, py + half + 1, color);
        }
    }

    /**
     * Endpoints are snapped to whole pixels first so both the quad and the fallback start from the
     * same points.
     */
    private void drawStrokeLine(GuiGraphicsExtractor graphics, double x1, double y1, double x2, double y2, double width, int color) {
        x1 = snapPixel(x1);
        y1 = snapPixel(y1);
        x2 = snapPixel(x2);
        y2 = snapPixel(y2);
        double dx = x2 - x1;
        double dy = y2 - y1;
        double len = Math.sqrt(dx * dx + dy * dy);
        // Under 0.001 there is no direction for the normal, so a single pixel is filled instead.
        if (len < 0.001D) {
            int px = (int) Math.round(x1);
            int py = (int) Math.round(y1);
            graphics.fill(px, py, px + 1, py + 1, color);
            return;
        }
        // The perpendicular (-dy, dx) scaled to half the width is added to and subtracted from
        // both ends, giving the four corners of the stroke rectangle in winding order.
        double nx = (-dy / len) * width * 0.5D;
        double ny = (dx / len) * width * 0.5D;
        boolean drawn = drawProjectedQuad(
                graphics,
                new ProjectedPoint(x1 + nx, y1 + ny),
                new ProjectedPoint(x2 + nx, y2 + ny),
                new ProjectedPoint(x2 - nx, y2 - ny),
                new ProjectedPoint(x1 - nx, y1 - ny),
                color
        );
        // The quad path refuses zero-alpha colours, and then the stroke is drawn pixel by pixel
        // with the width rounded, at least 1.
        if (!drawn) {
            drawCrispLine(graphics, (int) Math.round(x1), (int) Math.round(y1), (int) Math.round(x2), (int) Math.round(y2), color, Math.max(1, (int) Math.round(width)));
        }
    }

    private double snapPixel(double value) {
        return Math.round(value);
    }

    private boolean drawProjectedQuad(GuiGraphicsExtractor graphics, ProjectedPoint a, ProjectedPoint b, ProjectedPoint c, ProjectedPoint d, int color) {
        // Alpha zero returns false without drawing, which tells drawStrokeLine to use its
        // fallback.
        if (color >>> 24 == 0) {
            return false;
        }
        // Four floats per corner in a, b, c, d order, with only the first two set from the point.
        DrmGuiGeometry.quad(graphics, null, graphics.pose(), new float[] {
                (float)a.x, (float)a.y, 0.0F, 0.0F,
                (float)b.x, (float)b.y, 0.0F, 0.0F,
                (float)c.x, (float)c.y, 0.0F, 0.0F,
                (float)d.x, (float)d.y, 0.0F, 0.0F
        }, color);
        return true;
    }

    /**
     * Only the top byte changes, e.g. alpha 255 scaled by 0.42 becomes 107; the result is kept
     * within 0 to 255 and the RGB bits pass through.
     */
    private int scaleAlpha(int color, double scale) {
        int alpha = clamp((int)Math.round((double)(color >>> 24 & 0xff) * scale), 0, 255);
        return alpha << 24 | color & 0x00ffffff;
    }

    /**
     * Tick values become bar positions as tick/duration clamped to 0..1 times the bar width: with
     * duration 20, hitTick 5 and barW 200, the hit marker sits 50 pixels in.
     */
    private void drawHitboxTimeline(GuiGraphicsExtractor graphics, int x, int y, int w, int h, MobProfileDocument.MobPattern pattern, MobProfileDocument.MobAction action) {
        int duration = hitboxDurationTicks(action, pattern);
        int hitTick = hitboxHitTick(action, duration);
        int activeStart = hitboxActiveStartTick(action, duration, hitTick);
        int activeEnd = hitboxActiveEndTick(action, duration, hitTick);
        graphics.fill(x, y, x + w, y + h, HITBOX_PANEL_SOFT);
        graphics.outline(x, y, w, h, BORDER);
        int barX = x + 12;
        int barY = y + 20;
        int barW = w - 24;
        graphics.fill(barX, barY, barX + barW, barY + 8, 0xFF0D1219);
        graphics.outline(barX, barY, barW, 8, 0xFF2D3340);
        int activeX1 = barX + (int)Math.round(clamp01((double)activeStart / (double)duration) * barW);
        int activeX2 = barX + (int)Math.round(clamp01((double)activeEnd / (double)duration) * barW);
        // Taking min and max fills the active span even when the end tick falls before the start
        // tick.
        graphics.fill(Math.min(activeX1, activeX2), barY + 1, Math.max(activeX1, activeX2) + 2, barY + 7, scaleAlpha(GOOD, 0.42D));
        int hitX = barX + (int)Math.round(clamp01((double)hitTick / (double)duration) * barW);
        int animX = barX + (int)Math.round(clamp01(currentHitboxAnimationTick(pattern, action) / (double)duration) * barW);
        // The current-animation marker is drawn before the taller hit marker, so the hit marker
        // stays on top where they overlap, and both are kept inside the bar.
        graphics.fill(Math.max(barX, animX - 1), barY - 4, Math.min(barX + barW, animX + 2), barY + 13, BLUE);
        graphics.fill(Math.max(barX, hitX - 1), barY - 7, Math.min(barX + barW, hitX + 2), barY + 17, GOOD);
        // The label sits 12 pixels above the bottom edge but never less than 32 pixels below the
        // top, so short panels keep it clear of the bar.
        graphics.text(font, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.timeline_hit", Integer.toString(hitTick), Integer.toString(duration)), x + 10, y + Math.max(32, h - 12), TEXT, false);
    }

    private void drawManualButton(GuiGraphicsExtractor graphics, int x, int y, int w, String label, boolean hovered) {
        // The skin renderer is tried first, and the flat fill and outline are drawn only when it
        // reports nothing drawn.
        if (!DrmUiSkinRenderer.drawClientButton(graphics, x, y, w, 20, true, hovered)) {
            graphics.fill(x, y, x + w, y + 20, hovered ? 0xFF2C3440 : 0xFF20252D);
            graphics.outline(x, y, w, 20, hovered ? BORDER_HOT : BORDER);
        }
        EditorLabelUi.drawControl(graphics, font, CnpcIronsText.literal(label), x, y, w, 20, 5, true, TEXT, false);
    }

    /**
     * The row sits 94 pixels below the info top and reads left to right: previous, add, delete,
     * duplicate, move up, move down, next, with 4-pixel gaps. That puts buttons at offsets 0, 30,
     * 78, 122, 166, 204 and 242. A hit on any button returns true even if nothing changed, so the
     * click is consumed.
     */
    private boolean handleHitboxPointButtonClick(double mouseX, double mouseY, int infoX, int infoY, int infoW, int sceneH, MobProfileDocument.MobAction action) {
        if (!isPointHitboxShape(hitboxShape(action))) {
            return false;
        }
        int y = infoY + 94;
        int x = infoX + 10;
        int navW = 26;
        int addW = 44;
        int actionW = 40;
        int orderW = 34;
        List<Map<String, Object>> points = hitboxPointList(action, false);
        int cursor = x;
        if (inside(mouseX, mouseY, cursor, y, navW, 20)) {
            if (!points.isEmpty()) {
                // Previous wraps from the first point to the last; next wraps back to 0 by modulo.
                activeHitboxPoint = activeHitboxPoint <= 0 ? points.size() - 1 : activeHitboxPoint - 1;
                rebuildWidgets();
            }
            return true;
        }
        cursor += navW + 4;
        if (inside(mouseX, mouseY, cursor, y, addW, 20)) {
            addHitboxPoint(action);
            rebuildWidgets();
            return true;
        }
        cursor += addW + 4;
        if (inside(mouseX, mouseY, cursor, y, actionW, 20)) {
            deleteHitboxPoint(action);
            rebuildWidgets();
            return true;
        }
        cursor += actionW + 4;
        if (inside(mouseX, mouseY, cursor, y, actionW, 20)) {
            duplicateHitboxPoint(action);
            rebuildWidgets();
            return true;
        }
        cursor += actionW + 4;
        if (inside(mouseX, mouseY, cursor, y, orderW, 20)) {
            moveHitboxPoint(action, -1);
            rebuildWidgets();
            return true;
        }
        cursor += orderW + 4;
        if (inside(mouseX, mouseY, cursor, y, orderW, 20)) {
            moveHitboxPoint(action, 1);
            rebuildWidgets();
            return true;
        }
        cursor += orderW + 4;
        if (inside(mouseX, mouseY, cursor, y, navW, 20)) {
            if (!points.isEmpty()) {
                activeHitboxPoint = (activeHitboxPoint + 1) % points.size();
                rebuildWidgets();
            }
            return true;
        }
        return false;
    }

    /*
     * Mob profile editor screen covering the asset picker, the load and save-as file flyouts, and the
     * hitbox editor modal. Mouse presses set boolean mode flags and the preview handle, and the render
     * methods read those same flags. The hitbox click handler tries regions in a fixed priority order
     * and swallows every click while the editor is open. Timeline drags turn a mouse x into a tick and
     * store it on the owning event, or on the action when no event holds it. Each flyout draw is
     * bracketed by begin and end calls in a finally block, and scissor regions are always disabled the
     * same way.
     *
     * Holds all editor state as mutable fields, so the click handlers and the render methods must
     * agree on which flags mean which mode is open.
     */

    /**
     * Rectangle for one path-bar button with a fixed height of 20; move is the action tied to the
     * button.
     *
     * Hit rectangle is half-open and a fixed 20 pixels tall, whatever height the caption is drawn
     * at.
     */
    private record ProfilePathControl(int x, int y, int width, String caption, boolean enabled, Runnable move) {
        /**
         * Half-open hit test: with x=10 and width=30, mx from 10 up to but not including 40 counts
         * as inside.
         */
        boolean contains(final double mx, final double my) {
            return mx >= this.x && mx < this.x + this.width && my >= this.y && my < this.y + 20;
        }
    }

    /**
     * Asset picker rectangle used to route wheel events to assetScroll.
     *
     * Screen-space bounds of the asset picker modal, computed from the layout by `assetPickerBox`.
     */
    private record AssetPickerBox(int x, int y, int w, int h) {}

    /**
     * Always returns true, so no click ever passes through the hitbox editor. Only the close
     * button works when there is no pattern or hitbox action.
     */
    private boolean handleHitboxEditorClick(final double mouseX, final double mouseY, final int button) {
        Layout l = layout();
        HitboxEditorBox box = hitboxEditorBox(l);
        MobProfileDocument.MobPattern pattern = selectedPattern();
        MobProfileDocument.MobAction action = selectedHitboxAction(pattern);
        // Close button in the editor's top-right corner
        if (inside(mouseX, mouseY, box.x + box.w - 72, box.y + 10, 56, 20)) {
            // Clears every drag and selection flag so no stale rotate, pan or move carries on
            // after the editor is reopened.
            this.hitboxEditorOpen = false;
            this.hitboxPreviewMoving = false;
            this.hitboxPreviewSelected = false;
            this.hitboxPreviewMoveHandle = "";
            this.hitboxPreviewRotating = false;
            this.hitboxPreviewPanning = false;
            this.hitboxTimelineDragging = false;
            this.rebuildWidgets();
            return true;
        }
        // With no pattern or action, everything except the close button is swallowed by the final
        // return.
        if (pattern != null && action != null) {
            int sceneX = box.x + 16;
            int sceneY = box.y + 42;
            // Scene width is 58% of the box, capped so 392 px remain for the info column and
            // floored at 380. For w=1000: min(580, 608)=580. For w=780: min(452, 388)=388.
            int sceneW = Math.max(380, Math.min((int) (box.w * 0.58), box.w - 392));
            int sceneH = box.h - 64;
            int infoX = sceneX + sceneW + 18;
            int infoY = sceneY;
            // The info column takes whatever is left to the right of the scene, minus a 16 px
            // margin.
            int infoW = box.x + box.w - infoX - 16;
            // A click inside the modal clip is consumed even if it misses every field and button,
            // so it never reaches the scene underneath.
            ClipRect modalClip = this.labelClip("modal");
            if (inside(mouseX, mouseY, modalClip.x, modalClip.y, modalClip.w, modalClip.h)) {
                for (TextBinding field : this.textFields) {
                    if (field.owner.equals("modal") && inside(mouseX, mouseY, field.x, field.y, field.width, 18)) {
                        this.focusTextField(field, mouseX);
                        return true;
                    }
                }
                for (StyledButton styled : this.styledButtons) {
                    if (styled.owner.equals("modal") && DrmInput.mouseClicked(styled.button, mouseX, mouseY, button)) {
                        return true;
                    }
                }
                return true;
            }
            // Left-click order: scene toolbar, then preview controls, then the timeline bar, then
            // the editor's text fields, then the scene itself.
            if (button == 0
                && this.handleHitboxSceneToolbarClick(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH, action, null)) {
                return true;
            }
            if (button == 0
                && this.handleHitboxPreviewControlClick(
                    mouseX, mouseY, sceneX, sceneY, sceneW, sceneH, pattern, action
                )) {
                return true;
            }
            int timelineX = infoX + 10;
            int timelineY = infoY + 34;
            int barX = timelineX + 12;
            int barY = timelineY + 20;
            int barW = infoW - 44;
            // The hit area reaches 8 px above the bar and is 24 px tall, which makes the thin bar
            // easier to grab.
            if (button == 0 && inside(mouseX, mouseY, barX, barY - 8, barW, 24)) {
                this.hitboxTimelineDragging = true;
                this.updateHitboxTimelineFromMouse(pattern, action, mouseX, barX, barW);
                // The playback cursor is moved to the tick just written, and its length uses a
                // floor of 1 so a zero-duration pattern still has a range.
                this.hitboxPlayback
                    .setTime(this.scheduledHitboxTick(pattern, action), Math.max(1.0, pattern.durationTicks));
                this.rebuildWidgets();
                return true;
            }
            if (button == 0) {
                // Only non-modal fields whose id matches the hitbox_editor_ pass are checked here;
                // modal fields were already handled above.
                for (TextBinding field : this.textFields) {
                    if (!field.owner.equals("modal")
                        && this.fieldMatchesTextPass(field, "hitbox_editor_")
                        && inside(mouseX, mouseY, field.x, field.y, field.width, 18)) {
                        this.focusTextField(field, mouseX);
                        return true;
                    }
                }
            }
            if (inside(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH)) {
                // A right click first tries the model context menu and then the hitbox volume
                // menu. If neither opens, it starts rotating the view.
                if (button == 1 && this.openHitboxModelContextMenu(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH)) {
                    return true;
                }
                if (button == 1
                    && this.openHitboxVolumeContextMenu(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH, action)) {
                    return true;
                }
                // Buttons other than left and right do nothing inside the scene but are still
                // consumed by the return true below.
                if (button != 0) {
                    if (button == 1) {
                        this.hitboxTransformContextMenu.close();
                        this.hitboxPreviewRotating = true;
                        this.lastPreviewMouseX = mouseX;
                        this.lastPreviewMouseY = mouseY;
                        return true;
                    }
                } else {
                    // Left-click priority inside the scene: hitbox move handle, target dummy,
                    // model transform handle, model body, clearing an active gizmo, and finally
                    // panning.
                    String moveHandle = this.hitboxMoveHandleAt(
                        mouseX, mouseY, sceneX, sceneY, sceneW, sceneH, action
                    );
                    if (!moveHandle.isBlank()) {
                        // Picking a hitbox handle selects the hitbox. Unlike the other branches it
                        // skips rebuildWidgets.
                        this.hitboxSceneSelection = HitboxSceneSelection.HITBOX;
                        this.hitboxPreviewSelected = true;
                        this.hitboxPreviewMoving = true;
                        this.hitboxPreviewMoveHandle = moveHandle;
                        this.lastPreviewMouseX = mouseX;
                        this.lastPreviewMouseY = mouseY;
                        return true;
                    }
                    if (this.hitboxTargetDummyHit(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH)) {
                        this.hitboxSceneSelection = HitboxSceneSelection.TARGET;
                        this.hitboxPreviewSelected = false;
                        this.hitboxPreviewMoving = true;
                        // The target dummy is dragged through the fixed target_plane handle rather
                        // than a handle found under the cursor.
                        this.hitboxPreviewMoveHandle = "target_plane";
                        this.lastPreviewMouseX = mouseX;
                        this.lastPreviewMouseY = mouseY;
                        this.rebuildWidgets();
                        return true;
                    }
                    String modelHandle = this.hitboxModelTransformHandleAt(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH);
                    if (!modelHandle.isBlank()) {
                        this.hitboxSceneSelection = HitboxSceneSelection.NPC;
                        this.hitboxPreviewSelected = false;
                        this.hitboxPreviewMoving = true;
                        this.hitboxPreviewMoveHandle = modelHandle;
                        this.lastPreviewMouseX = mouseX;
                        this.lastPreviewMouseY = mouseY;
                        this.rebuildWidgets();
                        return true;
                    }
                    if (this.hitboxModelHit(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH)) {
                        this.hitboxSceneSelection = HitboxSceneSelection.NPC;
                        this.hitboxPreviewSelected = false;
                        this.hitboxPreviewMoving = false;
                        this.hitboxPreviewMoveHandle = "";
                        // Clicking the model body selects the NPC and resets the model's preview
                        // view instead of starting a drag.
                        this.resetHitboxPreviewModelView();
                        this.rebuildWidgets();
                        return true;
                    }
                    // If a gizmo was active, this click only dismisses it and does not begin a
                    // pan.
                    if (this.clearHitboxActionGizmoIfActive()) {
                        this.rebuildWidgets();
                        return true;
                    }
                    // Clicking empty scene space starts panning the view
                    this.hitboxPreviewSelected = false;
                    this.hitboxPreviewPanning = true;
                    this.hitboxPreviewMoveHandle = "";
                    this.lastPreviewMouseX = mouseX;
                    this.lastPreviewMouseY = mouseY;
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    private HitboxEditorBox hitboxEditorBox(final Layout l) {
        // Tries to inset 24 px from the main area with a 780 floor, but never exceeds the 12 px
        // inset unless that is below 520. For mainW=900 the width is min(876, 888)=876. For
        // mainW=600 it is min(780, 588)=588. Height follows the same rule.
        int w = Math.min(Math.max(780, l.mainW - 24), Math.max(520, l.mainW - 12));
        int h = Math.min(Math.max(460, l.contentH - 24), Math.max(300, l.contentH - 12));
        // Centers the box in the main content area.
        int x = l.mainX + (l.mainW - w) / 2;
        int y = l.contentY + (l.contentH - h) / 2;
        return new HitboxEditorBox(x, y, w, h);
    }

    /**
     * Reads the tick from the owning event when one exists, otherwise from the action's own
     * timeTicks. The default is half the duration, so a 40-tick pattern gives 20. Both are clamped
     * to 0..max(1, duration).
     */
    private int scheduledHitboxTick(final MobProfileDocument.MobPattern pattern, final MobProfileDocument.MobAction action) {
        MobProfileDocument.MobEvent event = this.hitboxEventForAction(pattern, action);
        if (event != null) {
            return clamp(event.timeTicks, 0, Math.max(1, pattern.durationTicks));
        } else {
            int duration = Math.max(1, pattern == null ? 1 : pattern.durationTicks);
            return clamp((int) this.actionDouble(action, "timeTicks", Math.max(1.0, duration / 2.0)), 0, duration);
        }
    }

    /**
     * Writes the clamped tick to whichever place scheduledHitboxTick reads from, so the two stay
     * consistent.
     */
    private void setHitboxScheduleTick(
        final MobProfileDocument.MobPattern pattern, final MobProfileDocument.MobAction action, final int requestedTick
    ) {
        if (pattern != null && action != null) {
            int scheduledTick = clamp(requestedTick, 0, Math.max(1, pattern.durationTicks));
            MobProfileDocument.MobEvent event = this.hitboxEventForAction(pattern, action);
            if (event != null) {
                event.timeTicks = scheduledTick;
                // Copies the event time onto every hitbox attack action in that event, not only
                // the one being edited.
                this.syncHitboxActionTicks(event);
            } else {
                action.put("timeTicks", scheduledTick);
            }
        }
    }

    /**
     * Returns the first event whose action list contains the action, as judged by contains.
     * Returns null for null inputs or when no event matches.
     */
    private MobProfileDocument.MobEvent hitboxEventForAction(
        final MobProfileDocument.MobPattern pattern, final MobProfileDocument.MobAction action
    ) {
        if (pattern != null && action != null && pattern.events != null) {
            for (MobProfileDocument.MobEvent event : pattern.events) {
                if (event != null && event.actions != null && event.actions.contains(action)) {
                    return event;
                }
            }

            return null;
        }
        return null;
    }

    /**
     * Moves one repeat of an event to cursorTick by changing the event's base time, then returns
     * where that repeat now sits. Example: repeatEveryTicks=10, repeatIndex=2, cursor=35 gives
     * offset 20, base 15, and returns 35. With cursor=15 the base clamps to 0 and the method
     * returns 20.
     */
    private int updateScheduledHitboxMarker(
        final MobProfileDocument.MobPattern pattern, final int eventIndex, final int repeatIndex, final int cursorTick
    ) {
        if (pattern != null && pattern.events != null && eventIndex >= 0 && eventIndex < pattern.events.size()) {
            MobProfileDocument.MobEvent event = pattern.events.get(eventIndex);
            // A null event or an out-of-range index changes nothing and only returns the clamped
            // cursor.
            if (event == null) {
                return clamp(cursorTick, 0, Math.max(1, pattern.durationTicks));
            } else {
                int repeatOffset = Math.max(0, repeatIndex) * Math.max(0, event.repeatEveryTicks);
                event.timeTicks = clamp(cursorTick - repeatOffset, 0, Math.max(1, pattern.durationTicks));
                this.syncHitboxActionTicks(event);
                return clamp(event.timeTicks + repeatOffset, 0, Math.max(1, pattern.durationTicks));
            }
        } else {
            return clamp(cursorTick, 0, Math.max(1, pattern == null ? 1 : pattern.durationTicks));
        }
    }

    /**
     * Only actions whose type is drm:hitbox_attack receive the event time; other actions in the
     * event are left unchanged.
     */
    private void syncHitboxActionTicks(final MobProfileDocument.MobEvent event) {
        if (event != null && event.actions != null) {
            for (MobProfileDocument.MobAction action : event.actions) {
                if (action != null && "drm:hitbox_attack".equals(action.type)) {
                    action.put("timeTicks", event.timeTicks);
                }
            }
        }
    }

    /**
     * Maps the mouse position along the bar to a tick. With barX=100, barW=200, mouseX=150 and a
     * duration of 40, the ratio is 0.25 and the tick is 10. Positions past either end clamp to 0
     * or to the full duration.
     */
    private void updateHitboxTimelineFromMouse(
        final MobProfileDocument.MobPattern pattern,
        final MobProfileDocument.MobAction action,
        final double mouseX,
        final int barX,
        final int barW
    ) {
        if (pattern != null && action != null) {
            int duration = Math.max(1, pattern.durationTicks);
            double clampedX = clamp(mouseX, barX, barX + Math.max(1, barW));
            double ratio = clamp01((clampedX - barX) / Math.max(1.0, barW));
            this.setHitboxScheduleTick(pattern, action, clamp((int) Math.round(duration * ratio), 0, duration));
        }
    }

    /**
     * Draws in order: panel, path bar, title, list, folder row marks, text fields and buttons. The
     * path bar and row marks appear only when folder browsing applies.
     */
    private void renderAssetPicker(final GuiGraphicsExtractor graphics, final Layout l, final int mouseX, final int mouseY) {
        if (this.assetPickerOpen) {
            AssetPickerBox box = this.assetPickerBox(l);
            this.drawPanel(graphics, box.x, box.y, box.w, box.h);
            if (this.browsesAssetFolders()) {
                this.assetPathBar.draw(graphics, mouseX, mouseY);
            }
            completeLabel(graphics, this.assetPickerTitle(), box.x + 8, box.y + 8, box.w - 16, BLUE, false);
            List<String> entries = this.filteredAssets();
            int top = this.assetListTop(box);
            EditorLabelList list = completeList("asset", entries.stream().map(this::textureChoiceLabel).toList(), box.x + 8, top, box.w - 16, box.y + box.h - 8 - top);
            list.draw(graphics, this.font, -1, mouseX, mouseY);
            if (this.browsesAssetFolders()) {
                // Clips the row marks to the list area so scrolled rows do not draw outside it;
                // the finally block always disables the scissor.
                enableEditorScissor(graphics, box.x + 8, top, box.x + box.w - 8, box.y + box.h - 8);

                try {
                    for (LabelFlowLayout.Cell cell : list.visibleRows()) {
                        // Entries ending in a slash are drawn as folders. The y offset centers an
                        // 11 px band inside each cell.
                        BattleworksFileRows.draw(
                            graphics::fill,
                            cell.x() + 7,
                            cell.y() + (cell.height() - 11) / 2,
                            cell.x() + cell.width(),
                            entries.get(cell.index()).endsWith("/")
                        );
                    }
                } finally {
                    graphics.disableScissor();
                }
            }

            this.drawTextFields(graphics, "asset_");
            this.drawStyledButtons(graphics, mouseX, mouseY, true);
        }
    }

    /**
     * Only one flyout is drawn at a time. Load wins if both flags are set.
     */
    private void renderFileModal(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        if (this.profileLoadOpen || this.saveAsOpen) {
            // begin and end must pair; the finally block runs end even if drawing throws.
            EditorFlyoutUi.begin(graphics, this.editorWidth(), this.editorHeight());

            try {
                if (this.profileLoadOpen) {
                    this.renderProfileLoadFlyout(graphics, mouseX, mouseY);
                    this.drawTextFields(graphics, "profile_load_");
                    this.drawProfileLoadSearchHint(graphics);
                } else {
                    this.renderSaveAsFlyout(graphics, mouseX, mouseY);
                    this.drawTextFields(graphics, "save_as_");
                }
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    /**
     * Draws the load dialog shell, the path-bar buttons, the filtered entry list with folder
     * marks, a status line, and the load and cancel buttons.
     */
    private void renderProfileLoadFlyout(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(this.editorWidth(), this.editorHeight());
        EditorJsonViewer.drawShell(graphics, box);
        graphics.text(this.font, tr("editor.lorvifen_battleworks.mob_profile_editor.source.load_existing"), box.titleX(), box.titleY(), BLUE, false);
        List<ProfilePathControl> pathControls = this.profileFilePathControls(box);
        this.profilePathBar.draw(graphics, mouseX, mouseY);

        for (ProfilePathControl control : pathControls) {
            boolean active = control.enabled();
            // Disabled path buttons never show hover and are drawn with the dimmer caption color.
            DrmUiSkinRenderer.drawClientButton(
                graphics, control.x(), control.y(), control.width(), 20, active, active && control.contains(mouseX, mouseY)
            );
            EditorLabelUi.drawControl(graphics, this.font, CnpcIronsText.literal(control.caption()), control.x(), control.y(), control.width(), 20, 5, true, active ? TEXT : MUTED, false);
        }

        List<String> entries = this.filteredProfileLoadEntries();
        EditorLabelList list = completeList("load", entries.stream().map(this::profileFileLabel).toList(), box.listX(), box.listY(), box.listWidth(), box.listHeight());
        // The selected index comes from the filtered entries, so a selection hidden by the search
        // shows no highlight.
        list.padding(19, 19).draw(graphics, this.font, entries.indexOf(this.profileLoadSelectedPath), mouseX, mouseY);
        enableEditorScissor(graphics, box.listX(), box.listY(), box.listX() + box.listWidth(), box.listY() + box.listHeight());

        try {
            for (LabelFlowLayout.Cell cell : list.visibleRows()) {
                BattleworksFileRows.draw(
                    graphics::fill, cell.x() + 7, cell.y() + (cell.height() - 11) / 2, cell.x() + cell.width(), entries.get(cell.index()).endsWith("/")
                );
            }
        } finally {
            graphics.disableScissor();
        }

        // The loading message takes precedence over the empty-list message.
        if (this.profileLoadWaiting || entries.isEmpty()) {
            completeLabel(
                graphics,
                tr(
                    this.profileLoadWaiting
                        ? "editor.lorvifen_battleworks.mob_profile_editor.source.loading"
                        : "editor.lorvifen_battleworks.mob_profile_editor.source.empty"
                ),
                box.listX() + 10,
                box.listY() + 10,
                box.listWidth() - 20,
                MUTED,
                false
            );
        }

        // canLoad only controls the load button's hover highlight here; a load needs no pending
        // request and a resolved selection.
        boolean canLoad = !this.profileLoadWaiting && this.selectedProfileLoadEntry() != null;
        this.drawManualButton(
            graphics,
            box.primaryX(),
            box.footerY(),
            box.primaryWidth(),
            tr("editor.lorvifen_battleworks.mob_profile_editor.toolbar.load"),
            canLoad && inside(mouseX, mouseY, box.primaryX(), box.footerY(), box.primaryWidth(), box.buttonHeight())
        );
        this.drawManualButton(
            graphics,
            box.cancelX(),
            box.footerY(),
            box.cancelWidth(),
            tr("editor.lorvifen_battleworks.mob_profile_editor.source.cancel"),
            inside(mouseX, mouseY, box.cancelX(), box.footerY(), box.cancelWidth(), box.buttonHeight())
        );
    }

    /**
     * Recomputes the same layout as the load flyout so the hint sits inside the search field's
     * box.
     */
    private void drawProfileLoadSearchHint(final GuiGraphicsExtractor graphics) {
        if (this.profileLoadSearch.isBlank() && !"profile_load_search".equals(this.focusedField)) {
            EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(this.editorWidth(), this.editorHeight());
            graphics.text(this.font, tr("editor.lorvifen_battleworks.mob_profile_editor.source.search"), box.searchX() + 6, box.searchY() + 5, -9338733, false);
        }
    }

    /**
     * Draws the save-as dialog: title, name and storage labels, storage path, a status line, and
     * the primary and cancel buttons.
     */
    private void renderSaveAsFlyout(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        EditorFlyoutUi.SaveAsLayout box = EditorFlyoutUi.jsonSaveAsLayout(this.editorWidth(), this.editorHeight());
        EditorFlyoutUi.drawPanel(graphics, box.x(), box.y(), box.width(), box.height());
        graphics.text(this.font, tr("editor.lorvifen_battleworks.mob_profile_editor.save_as.title"), box.titleX(), box.titleY(), BLUE, false);
        graphics.text(this.font, tr("editor.lorvifen_battleworks.mob_profile_editor.save_as.name"), box.nameLabelX(), box.nameLabelY(), TEXT, false);
        graphics.text(this.font, tr("editor.lorvifen_battleworks.mob_profile_editor.save_as.storage"), box.pathLabelX(), box.pathLabelY(), TEXT, false);
        completeLabel(graphics, this.saveAsStorageDisplay(), box.pathX(), box.pathY(), box.pathWidth(), MUTED, false);
        // The checking message replaces the overwrite warning while a request is pending.
        if (this.profileLoadWaiting) {
            graphics.text(
                this.font, tr("editor.lorvifen_battleworks.mob_profile_editor.save_as.checking"), box.nameX(), box.nameY() + 24, MUTED, false
            );
        } else if (this.saveAsOverwriteArmed) {
            completeLabel(
                graphics,
                tr("editor.lorvifen_battleworks.mob_profile_editor.save_as.overwrite_warning"),
                box.nameX(),
                box.nameY() + 24,
                box.nameWidth(),
                WARN,
                false
            );
        }

        String primaryLabel = this.saveAsOverwriteArmed
            ? tr("editor.lorvifen_battleworks.mob_profile_editor.save_as.overwrite")
            : tr("editor.lorvifen_battleworks.mob_profile_editor.toolbar.save_as");
        // Saving needs a non-blank path draft and no pending request; otherwise the primary button
        // shows no hover.
        boolean canSave = !this.profileLoadWaiting && !this.saveAsPathDraft.trim().isBlank();
        this.drawManualButton(
            graphics,
            box.primaryX(),
            box.footerY(),
            box.primaryWidth(),
            primaryLabel,
            canSave && inside(mouseX, mouseY, box.primaryX(), box.footerY(), box.primaryWidth(), box.buttonHeight())
        );
        this.drawManualButton(
            graphics,
            box.cancelX(),
            box.footerY(),
            box.cancelWidth(),
            tr("editor.lorvifen_battleworks.mob_profile_editor.source.cancel"),
            inside(mouseX, mouseY, box.cancelX(), box.footerY(), box.cancelWidth(), box.buttonHeight())
        );
    }

    /*
     * Backs a mob profile editor screen with two modal pop-ups: a profile load browser and a choice or
     * list flyout for picking editor values. The load browser asks the network layer for a list of
     * profile paths, shows it as a folder tree filtered by the current folder and search text, and
     * sends a load request for the chosen file. Folder entries carry a trailing "/" everywhere, which
     * is how choosing, labelling and selection tell folders from files. Flyouts are sized and placed
     * inside the editor bounds, rebuild the widgets after each change, and handle their own clicks
     * until closed.
     */

    /**
     * Always returns true, so the load browser takes every click while open, including clicks
     * outside its box. Hit tests run in order: cancel, load, path bar, up button, search field,
     * then the file list.
     */
    private boolean handleProfileLoadClick(double mouseX, double mouseY) {
        EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(editorWidth(), editorHeight());
        if (!EditorJsonViewer.contains(box, mouseX, mouseY)) {
            return true;
        }
        if (inside(mouseX, mouseY, box.cancelX(), box.footerY(), box.cancelWidth(), box.buttonHeight())) {
            closeProfileLoadFlyout();
            rebuildWidgets();
            return true;
        }
        if (inside(mouseX, mouseY, box.primaryX(), box.footerY(), box.primaryWidth(), box.buttonHeight())) {
            loadSelectedProfile();
            return true;
        }
        // Built before the path bar click test because profileFilePathControls also calls
        // profilePathBar.layout, so the bar's hit areas match the current folder.
        List<ProfilePathControl> pathControls = profileFilePathControls(box);
        if (profilePathBar.click(mouseX, mouseY, 0)) {
            return true;
        }
        for (ProfilePathControl control : pathControls) {
            if (control.contains(mouseX, mouseY)) {
                // A disabled control, such as the up button at the root folder, still takes the
                // click so it does not reach the list below.
                if (control.enabled()) {
                    control.move().run();
                }
                return true;
            }
        }
        for (TextBinding field : textFields) {
            if (fieldMatchesTextPass(field, "profile_load_") && inside(mouseX, mouseY, field.x, field.y, field.width, 18)) {
                focusTextField(field, mouseX);
                return true;
            }
        }
        completeListClick(mouseX, mouseY, 0);
        return true;
    }

    /**
     * Works like the load browser handler: any click inside or outside the save-as box is taken,
     * and only cancel, confirm and the "save_as_" text fields react.
     */
    private boolean handleSaveAsClick(double mouseX, double mouseY) {
        EditorFlyoutUi.SaveAsLayout box = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        if (!inside(mouseX, mouseY, box.x(), box.y(), box.width(), box.height())) {
            return true;
        }
        if (inside(mouseX, mouseY, box.cancelX(), box.footerY(), box.cancelWidth(), box.buttonHeight())) {
            closeSaveAsFlyout();
            rebuildWidgets();
            return true;
        }
        if (inside(mouseX, mouseY, box.primaryX(), box.footerY(), box.primaryWidth(), box.buttonHeight())) {
            confirmSaveAs();
            return true;
        }
        for (TextBinding field : textFields) {
            if (fieldMatchesTextPass(field, "save_as_") && inside(mouseX, mouseY, field.x, field.y, field.width, 18)) {
                focusTextField(field, mouseX);
                return true;
            }
        }
        return true;
    }

    /**
     * Scroll position comes from the filtered entry count, not the full list, and the grab offset
     * keeps the thumb under the same point where the drag began.
     */
    private void updateProfileLoadScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(editorWidth(), editorHeight());
        List<String> entries = filteredProfileLoadEntries();
        profileLoadScroll.value = EditorJsonViewer.scrollFromMouse(box, entries.size(), mouseY, profileLoadScrollbarGrabOffset);
    }

    private void requestProfileLoadList() {
        profileLoadRequested = true;
        profileLoadWaiting = true;
        CnpcIronsNetwork.requestMobProfileJsonList();
    }

    /**
     * Clears the waiting flag, replaces entries with a case-insensitive sorted copy (null counts
     * as empty), and resets scroll before normalizing the selection against the new list.
     */
    void receiveJsonList(List<String> entries) {
        profileLoadWaiting = false;
        profileLoadRequested = true;
        profileLoadEntries.clear();
        if (entries != null) {
            profileLoadEntries.addAll(entries);
        }
        profileLoadEntries.sort(String.CASE_INSENSITIVE_ORDER);
        profileLoadScroll.value = 0;
        if (completeLists.containsKey("load")) {
            completeLists.get("load").reset();
        }
        // Runs after the sort so the default pick is the first file in display order.
        normalizeProfileLoadSelection();
        rebuildWidgets();
    }

    void receiveGlobalRules(boolean magicParryEnabled, boolean lockOnEnabled, boolean hitboxDebugEnabled) {
        MobEditorGlobalRules.setClientMirror(magicParryEnabled, lockOnEnabled, hitboxDebugEnabled);
        globalRulesRequested = true;
        rebuildWidgets();
    }

    private void closeProfileLoadFlyout() {
        profileLoadOpen = false;
        profileLoadWaiting = false;
        profileLoadFolder = "";
        profileLoadAncestors = false;
        profileLoadSearch = "";
        profileLoadSelectedPath = "";
        profileLoadScroll.value = 0;
        if (completeLists.containsKey("load")) {
            completeLists.get("load").reset();
        }
        profileLoadScroll.dragging = false;
        profileLoadScrollbarGrabOffset = 0;
        // Only a "profile_load_" field is blurred, so focus in other editor fields survives
        // closing the browser.
        if (focusedField != null && focusedField.startsWith("profile_load_")) {
            blurFocusedTextField();
        }
    }

    /**
     * In ancestor mode only the breadcrumb folders are listed, each with "/" added. Otherwise
     * browse rows for the current folder and search are listed, and rows with no item are folders,
     * so their path gets "/".
     */
    private List<String> filteredProfileLoadEntries() {
        if (profileLoadAncestors) {
            return BattleworksFileRows.crumbs(profileLoadFolder, "mobs").stream()
                    .map(crumb -> crumb.path() + "/")
                    .toList();
        }
        return BattleworksFileRows.browse(profileLoadEntries, path -> path, path -> "", profileLoadFolder, profileLoadSearch).stream()
                .map(row -> row.item() == null ? row.path() + "/" : row.item())
                .toList();
    }

    /**
     * Shows the last folder segment with "/" added, e.g. "a/b/" gives "b/" and "/" gives "mobs/".
     * File paths lose the current folder prefix, e.g. "x/y.json" inside folder "x" gives "y.json".
     */
    private String profileFileLabel(String path) {
        if (path.endsWith("/")) {
            String folder = path.substring(0, path.length() - 1);
            return (folder.isEmpty() ? "mobs" : folder.substring(folder.lastIndexOf('/') + 1)) + "/";
        }
        // The substring assumes the file path starts with the current folder followed by one
        // separator.
        return profileLoadFolder.isEmpty() ? path : path.substring(profileLoadFolder.length() + 1);
    }

    /**
     * A folder entry navigates into it without its trailing "/", while a file entry only becomes
     * the selection.
     */
    private void chooseProfileFile(String path) {
        if (path.endsWith("/")) {
            navigateProfileFiles(path.substring(0, path.length() - 1));
        } else {
            profileLoadSelectedPath = path;
        }
    }

    /**
     * If the selection is not in the filtered list or is a folder, the first file entry takes its
     * place, or "" when only folders or nothing remain.
     */
    private void normalizeProfileLoadSelection() {
        List<String> entries = filteredProfileLoadEntries();
        if (!entries.contains(profileLoadSelectedPath) || profileLoadSelectedPath.endsWith("/")) {
            profileLoadSelectedPath = entries.stream().filter(path -> !path.endsWith("/")).findFirst().orElse("");
        }
    }

    private void navigateProfileFiles(String folder) {
        profileLoadFolder = folder;
        profileLoadAncestors = false;
        resetProfileFileBrowser();
    }

    /**
     * Clears focus, search text and its draft, selection and scroll, so each folder opens as a
     * fresh view.
     */
    private void resetProfileFileBrowser() {
        focusedField = "";
        textFieldDrafts.remove("profile_load_search");
        profileLoadSearch = "";
        profileLoadSelectedPath = "";
        profileLoadScroll.value = 0;
        profileLoadScroll.dragging = false;
        EditorLabelList list = completeLists.get("load");
        if (list != null) {
            list.reset();
        }
        rebuildWidgets();
    }

    /**
     * Callback for a number field, given the parsed and clamped value.
     */
    @FunctionalInterface
    private interface DoubleSetter { void set(double value); }

    /**
     * Callback for an integer field, given the parsed and clamped value.
     */
    @FunctionalInterface
    private interface IntSetter { void set(int value); }

    /**
     * Places the "up" control at the extension area's left edge and gives the path bar the rest of
     * the width after a 4-pixel gap.
     */
    private List<ProfilePathControl> profileFilePathControls(EditorFlyoutUi.LoadLayout layout) {
        List<BattleworksFileRows.Crumb> crumbs = BattleworksFileRows.crumbs(profileLoadFolder, "mobs");
        List<ProfilePathControl> controls = new ArrayList<>();
        int x = layout.extensionX();
        int y = layout.extensionY();
        // The parent is the second-to-last crumb, or the first crumb when there are fewer than
        // two. The control is disabled anyway when the folder is empty.
        String parent = crumbs.get(Math.max(0, crumbs.size() - 2)).path();
        String up = "\u2191 " + tr("editor.lorvifen_battleworks.mob_profile_editor.folder.parent");
        x = profileFilePathControl(controls, x, y, up, !profileLoadFolder.isEmpty(), () -> navigateProfileFiles(parent));
        profilePathBar.layout(font, x + 4, y, layout.extensionX() + layout.extensionWidth() - x - 4,
                "mobs", profileLoadFolder, this::navigateProfileFiles);
        return controls;
    }

    /**
     * Appends a control sized to its caption and returns the x for the next control, leaving 4
     * pixels of spacing.
     */
    private int profileFilePathControl(List<ProfilePathControl> controls, int x, int y, String caption,
                                       boolean active, Runnable choose) {
        int width = assetPathWidth(caption);
        controls.add(new ProfilePathControl(x, y, width, caption, active, choose));
        return x + width + 4;
    }

    /**
     * Matches without regard to case and returns the entry's own spelling, or null when the
     * selection is not in the current filtered view.
     */
    private String selectedProfileLoadEntry() {
        for (String entry : filteredProfileLoadEntries()) {
            if (entry.equalsIgnoreCase(profileLoadSelectedPath)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The waiting flag blocks repeat requests until receiveJsonList or closeProfileLoadFlyout
     * clears it. A null, blank or folder-free selection sends nothing.
     */
    private void loadSelectedProfile() {
        if (profileLoadWaiting) {
            return;
        }
        String selected = selectedProfileLoadEntry();
        if (selected != null && !selected.isBlank()) {
            profileLoadWaiting = true;
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.source.loading"));
            CnpcIronsNetwork.requestMobProfileJsonLoad(selected);
            rebuildWidgets();
            return;
        }
    }

    /**
     * Resets scroll and list state, clears the effect search only for "mob_effect_select", then
     * either hands the options to a choice menu or sizes and places the flyout panel.
     */
    private void openFlyout(String kind, int x, int y, int width) {
        flyoutKind = kind == null ? "" : kind;
        flyoutScroll.value = 0;
        if (completeLists.containsKey("flyout")) {
            completeLists.get("flyout").reset();
        }
        if ("mob_effect_select".equals(flyoutKind)) {
            mobEffectSearch = "";
        }
        List<FlyoutOption> options = flyoutOptions();
        // Simple compact kinds open as a choice menu instead of the flyout panel
        if (compactFlyout(flyoutKind) && !"pattern_node_context".equals(flyoutKind) && !"hitbox_library".equals(flyoutKind)) {
            // flyoutKind is cleared so flyoutOpen stays false while the choice menu is shown. The
            // callback restores the snapshot just for applyFlyoutSelection, which reads
            // flyoutKind, and clears it again.
            String kindSnapshot = flyoutKind;
            String selected = options.stream()
                    .filter(option -> flyoutValueSelected(option.value()))
                    .map(FlyoutOption::value)
                    .findFirst()
                    .orElse("");
            flyoutKind = "";
            // The menu is opened 22 pixels above the requested y.
            EditorChoiceMenu.openAt(this, font, x, y - 22, width, options.stream()
                    .map(option -> new EditorChoiceMenu.Option(option.value(), option.label()))
                    .toList(), selected, editorWidth(), editorHeight(), renderScale(), id -> {
                flyoutKind = kindSnapshot;
                applyFlyoutSelection(id);
                flyoutKind = "";
                rebuildWidgets();
            });
            return;
        }
        // Widths are clamped per kind and kept 32 pixels narrower than the editor where possible.
        // For a requested width of 100, wide flyouts get max(330, min(650, 250)) = 330 and compact
        // ones get max(156, 132 + 24) = 156.
        int requestedW = Math.max(width, 132);
        if (animationFlyout(flyoutKind)) {
            flyoutW = clamp(requestedW, ANIMATION_FLYOUT_MIN_W, ANIMATION_FLYOUT_MAX_W);
            flyoutW = Math.min(flyoutW, Math.max(ANIMATION_FLYOUT_MIN_W, editorWidth() - 32));
        } else if (compactFlyout(flyoutKind)) {
            flyoutW = Math.max(156, Math.min(260, requestedW + 24));
            flyoutW = Math.min(flyoutW, Math.max(156, editorWidth() - 32));
        } else {
            flyoutW = Math.max(330, Math.min(650, (int) Math.round(requestedW * 2.5)));
            flyoutW = Math.min(flyoutW, Math.max(330, editorWidth() - 32));
        }
        if (compactFlyout(flyoutKind)) {
            // Rows are 20 pixels plus chrome for the action or search strip. For five options the
            // hitbox library gets 40 + 100 = 140, and other compact kinds get 12 + 100 = 112,
            // within the 76 to 260 range.
            int compactChrome = "hitbox_library".equals(flyoutKind) ? 40 : 12;
            flyoutH = Math.max(76, Math.min(260, compactChrome + Math.max(1, options.size()) * 20));
            flyoutH = Math.min(flyoutH, Math.max(76, editorHeight() - 74));
        } else {
            int searchChrome = "mob_effect_select".equals(flyoutKind) ? 40 : 12;
            flyoutH = Math.max(120, Math.min(465, searchChrome + Math.max(1, options.size()) * 20));
            flyoutH = Math.min(flyoutH, Math.max(120, editorHeight() - 74));
        }
        // Keeps a 16-pixel margin from the editor edges and at least 58 pixels from the top. When
        // the flyout is larger than the editor, the lower bound wins.
        flyoutX = clamp(x, 16, Math.max(16, editorWidth() - flyoutW - 16));
        flyoutY = clamp(y, 58, Math.max(58, editorHeight() - flyoutH - 16));
        rebuildWidgets();
    }

    private boolean flyoutOpen() {
        // A non-blank kind alone is not enough: closeFlyout zeroes the size, and the choice menu
        // path never sets it.
        return flyoutKind != null && !flyoutKind.isBlank() && flyoutW > 0 && flyoutH > 0;
    }

    private void closeFlyout() {
        flyoutKind = "";
        flyoutScroll.value = 0;
        if (completeLists.containsKey("flyout")) {
            completeLists.get("flyout").reset();
        }
        flyoutW = 0;
        flyoutH = 0;
    }

    /**
     * The hitbox library adds three equal action buttons above the list. For flyoutW 260, actionW
     * = max(48, 232 / 3) = 77, placing the buttons at offsets 6, 87 and 168 with 4-pixel gaps.
     */
    private void renderFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!flyoutOpen()) {
            return;
        }
        List<FlyoutOption> options = flyoutOptions();
        drawPanel(graphics, flyoutX, flyoutY, flyoutW, flyoutH);
        boolean hitboxLibrary = "hitbox_library".equals(flyoutKind);
        if (hitboxLibrary) {
            int actionY = flyoutY + 8;
            int actionW = Math.max(48, (flyoutW - 28) / 3);
            drawManualButton(graphics, flyoutX + 6, actionY, actionW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.new"), inside(mouseX, mouseY, flyoutX + 6, actionY, actionW, 20));
            drawManualButton(graphics, flyoutX + 10 + actionW, actionY, actionW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.duplicate"), inside(mouseX, mouseY, flyoutX + 10 + actionW, actionY, actionW, 20));
            drawManualButton(graphics, flyoutX + 14 + actionW * 2, actionY, actionW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.delete"), inside(mouseX, mouseY, flyoutX + 14 + actionW * 2, actionY, actionW, 20));
        }
        int listX = flyoutX + 6;
        int listY = flyoutListY();
        int listW = flyoutW - 12;
        int selected = -1;
        // The loop does not stop at a match, so the last selected option is highlighted when
        // several match.
        for (int index = 0; index < options.size(); index++) {
            if (flyoutValueSelected(options.get(index).value)) {
                selected = index;
            }
        }
        // List height fills the panel below flyoutListY with a 6-pixel bottom margin and never
        // drops below 1.
        completeList("flyout", options.stream().map(FlyoutOption::label).toList(), listX, listY, listW, Math.max(1, flyoutY + flyoutH - listY - 6))
                .draw(graphics, font, selected, mouseX, mouseY);
    }

    /**
     * Any kind containing "animation_clip" counts, so several animation kinds share the 220 to 360
     * width range.
     */
    private boolean animationFlyout(String kind) {
        return kind != null && kind.contains("animation_clip");
    }

    private boolean compactFlyout(String kind) {
        return "hitbox_shape_type".equals(kind) || "hitbox_library".equals(kind) || "flow_mode".equals(kind)
                || "pattern_event_select".equals(kind)
                || "pattern_event_type".equals(kind)
                || "pattern_node_context".equals(kind)
                || "pattern_maker_source_pattern".equals(kind)
                || "pattern_action_type".equals(kind)
                || "manager_step_pattern".equals(kind)
                || "combat_mod_action".equals(kind);
    }

    private void enableEditorScissor(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2) {
        // The render scale is applied before the scissor so the clip rectangle lines up with the
        // scaled drawing.
        safeScale(renderScale());
        graphics.enableScissor(x1, y1, x2, y2);
    }

    /**
     * Only elements overlapping the active section's inspector are clipped, to its rectangle minus
     * the right 16 pixels. A zero inspector width or no overlap returns null, meaning no clip.
     */
    private ClipRect clipForElement(int x, int y, int w, int h) {
        String section = SECTIONS[activeSection];
        if ("patterns".equals(section) && patternInspectorW > 0 && intersects(x, y, w, h, patternInspectorX, patternInspectorY, patternInspectorW, patternInspectorH)) {
            return new ClipRect(patternInspectorX, patternInspectorY, Math.max(1, patternInspectorW - 16), patternInspectorH);
        }
        if ("hitboxes".equals(section) && hitboxInspectorW > 0 && intersects(x, y, w, h, hitboxInspectorX, hitboxInspectorY, hitboxInspectorW, hitboxInspectorH)) {
            return new ClipRect(hitboxInspectorX, hitboxInspectorY, Math.max(1, hitboxInspectorW - 16), hitboxInspectorH);
        }
        return null;
    }

    private static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Uses strict comparisons, so rectangles that only share an edge do not intersect.
        return ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by;
    }

    /**
     * A click outside closes the flyout and is still consumed, so it does not reach widgets
     * underneath.
     */
    private boolean handleFlyoutClick(double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY, flyoutX, flyoutY, flyoutW, flyoutH)) {
            closeFlyout();
            rebuildWidgets();
            return true;
        }
        if ("hitbox_library".equals(flyoutKind)) {
            int actionY = flyoutY + 8;
            int actionW = Math.max(48, (flyoutW - 28) / 3);
            // Button hit height is taken from the space above the list minus 16, not the drawn
            // height of 20.
            if (inside(mouseX, mouseY, flyoutX + 6, actionY, actionW, flyoutListY() - flyoutY - 16)) {
                createHitboxDefinition();
                // After adding a hitbox, scroll is clamped so it cannot pass the hitbox count
                // minus the visible rows.
                flyoutScroll.value = clamp(flyoutScroll.value, 0, Math.max(0, profile.hitboxes.size() - flyoutVisibleRows(flyoutOptions())));
                rebuildWidgets();
                return true;
            }
            if (inside(mouseX, mouseY, flyoutX + 10 + actionW, actionY, actionW, flyoutListY() - flyoutY - 16)) {
                duplicateSelectedHitboxDefinition();
                rebuildWidgets();
                return true;
            }
            if (inside(mouseX, mouseY, flyoutX + 14 + actionW * 2, actionY, actionW, flyoutListY() - flyoutY - 16)) {
                deleteSelectedHitboxDefinition();
                rebuildWidgets();
                return true;
            }
        }
        for (TextBinding field : textFields) {
            if (fieldMatchesTextPass(field, "flyout_") && inside(mouseX, mouseY, field.x, field.y, field.width, 18)) {
                focusTextField(field, mouseX);
                return true;
            }
        }
        completeListClick(mouseX, mouseY, 0);
        return true;
    }

    /**
     * Uses the same chrome values as openFlyout. With flyoutH 140 and chrome 40, five rows fit,
     * and three options show three rows. The result is always at least 1.
     */
    private int flyoutVisibleRows(List<FlyoutOption> options) {
        int chrome = "mob_effect_select".equals(flyoutKind) ? 40 : "hitbox_library".equals(flyoutKind) ? 40 : 12;
        return Math.max(1, Math.min(Math.max(1, options.size()), Math.max(1, (flyoutH - chrome) / 20)));
    }

    /*
     * Drives the mob profile editor's shared dropdown ("flyout") and draws its text input fields. The
     * string in flyoutKind picks the branch used by three methods. flyoutOptions builds the
     * value/label list, flyoutValueSelected marks the current choice, and applyFlyoutSelection writes
     * a picked value back into the MobProfileDocument or into the screen's filter and selection state.
     * Text inputs are TextBinding entries in textFields, and each drawing pass selects its fields by
     * id prefix. Focus, caret and anchor fields are shared by the drawing code and the focused-field
     * renderer.
     */

    /**
     * Each branch appends options for one kind. If nothing is appended, a placeholder with an
     * empty value is added, so the list is never empty; most branches of applyFlyoutSelection
     * ignore a blank value.
     */
    private List<FlyoutOption> flyoutOptions() {
        List<FlyoutOption> options = new ArrayList<>();
        if ("target_type".equals(this.flyoutKind)) {
            // This is a fixed list; only "all" uses its own translated label, and the rest go
            // through targetEntityTypeDisplay.
            for (String value : List.of("all", "player", "hostile", "creature", "ambient", "water", "misc")) {
                options.add(new FlyoutOption(value, "all".equals(value)
                        ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.type.all")
                        : targetEntityTypeDisplay(value)));
            }
        } else if ("target_mod".equals(this.flyoutKind)) {
            options.add(new FlyoutOption("all", tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.mod.all")));
            for (String mod : targetEntityModIds()) {
                options.add(new FlyoutOption(mod, mod));
            }
        } else if ("flow_mode".equals(this.flyoutKind)) {
            options.add(new FlyoutOption("weighted_random", patternFlowModeLabel("weighted_random")));
            options.add(new FlyoutOption("sequence", patternFlowModeLabel("sequence")));
            options.add(new FlyoutOption("chain_combo", patternFlowModeLabel("chain_combo")));
        } else if ("pattern_event_select".equals(this.flyoutKind)) {
            activePatternFlow();
            if (this.profile.patternManager != null && this.profile.patternManager.flows != null) {
                for (MobProfileDocument.PatternFlowPlan flow : this.profile.patternManager.flows) {
                    // Flows without an id are skipped because the id is the value stored into
                    // activeFlowId when chosen.
                    if (flow != null && flow.id != null && !flow.id.isBlank()) {
                        options.add(new FlyoutOption(flow.id, patternEventLabel(flow)));
                    }
                }
            }
        } else if ("pattern_event_type".equals(this.flyoutKind)) {
            MobProfileDocument.PatternFlowPlan activeFlow = activePatternFlow();
            for (String type : availablePatternEventTypes()) {
                // Event types already used are left out; applyFlyoutSelection checks again and
                // refuses a taken type.
                if (!patternEventTypeInUse(type, activeFlow)) {
                    options.add(new FlyoutOption(type, patternEventTypeLabel(type)));
                }
            }
        } else if ("pattern_maker_overview".equals(this.flyoutKind)) {
            activePatternFlow();
            List<String> lines = patternOverviewLines();
            for (int i = 0; i < lines.size(); i++) {
                // Overview lines are shown as read-only entries with values "overview_0",
                // "overview_1" and so on; selecting one does nothing.
                options.add(new FlyoutOption("overview_" + i, lines.get(i)));
            }
        } else if ("pattern_node_context".equals(this.flyoutKind)) {
            // A step node offers edit, delete and duplicate, while an event node offers only its
            // own delete.
            if (this.patternNodeContextStepIndex >= 0) {
                options.add(new FlyoutOption("edit", tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_node.edit")));
                options.add(new FlyoutOption("delete", tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.delete")));
                options.add(new FlyoutOption("duplicate", tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_node.duplicate")));
            } else {
                options.add(new FlyoutOption("delete_event", tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.delete")));
            }
        } else if ("pattern_maker_source_pattern".equals(this.flyoutKind)) {
            ensurePatternList();
            for (int i = 0; i < this.profile.patterns.size(); i++) {
                MobProfileDocument.MobPattern pattern = this.profile.patterns.get(i);
                if (pattern != null && pattern.id != null && !pattern.id.isBlank()) {
                    options.add(new FlyoutOption(pattern.id, patternListLabel(i, pattern)));
                }
            }
        } else if ("manager_step_pattern".equals(this.flyoutKind)) {
            ensurePatternList();
            for (MobProfileDocument.MobPattern pattern : this.profile.patterns) {
                if (pattern != null && pattern.id != null && !pattern.id.isBlank()) {
                    // The label uses the pattern's list position from indexOf, matching the
                    // numbering of the source-pattern branch.
                    options.add(new FlyoutOption(pattern.id, patternListLabel(this.profile.patterns.indexOf(pattern), pattern)));
                }
            }
        } else if ("pattern_hitbox_select".equals(this.flyoutKind)) {
            ensureHitboxList();
            for (MobProfileDocument.HitboxDefinition hitbox : this.profile.hitboxes) {
                if (hitbox != null && hitbox.id != null && !hitbox.id.isBlank()) {
                    // The label is shown as "name / id", and the id is the value stored into the
                    // action's hitboxId.
                    options.add(new FlyoutOption(hitbox.id, hitbox.name + " / " + hitbox.id));
                }
            }
        } else if ("hitbox_library".equals(this.flyoutKind)) {
            ensureHitboxList();
            for (int i = 0; i < this.profile.hitboxes.size(); i++) {
                MobProfileDocument.HitboxDefinition hitbox = this.profile.hitboxes.get(i);
                if (hitbox != null && hitbox.id != null && !hitbox.id.isBlank()) {
                    options.add(new FlyoutOption(hitbox.id, hitboxListLabel(i, hitbox)));
                }
            }
        } else if ("hitbox_animation_clip".equals(this.flyoutKind)) {
            MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
            // Humanoid actions list the BETTER_COMBAT_ANIMATION_OPTIONS clips; other actions list
            // modelBehaviorKeys.
            List<String> animations = isHumanoidAnimation(action) ? BETTER_COMBAT_ANIMATION_OPTIONS : modelBehaviorKeys();
            for (String animation : animations) {
                options.add(new FlyoutOption(animation, animation));
            }
        } else if ("humanoid_animation_clip".equals(this.flyoutKind)) {
            for (String animation : BETTER_COMBAT_ANIMATION_OPTIONS) {
                options.add(new FlyoutOption(animation, animation));
            }
        } else if ("combat_mod_action".equals(this.flyoutKind)) {
            for (MobActionDescriptor descriptor : MobActionRegistry.descriptors("combat_mod")) {
                // Actions whose descriptor is unavailable are still listed but get a "mod missing"
                // suffix in the label.
                String availability = descriptor.isAvailable() ? ""
                        : " [" + tr("editor.lorvifen_battleworks.mob_profile_editor.action.mod_missing") + "]";
                options.add(new FlyoutOption(descriptor.actionType(), tr(descriptor.labelKey()) + availability));
            }
        } else if ("mob_effect_select".equals(this.flyoutKind)) {
            // The filter is case-insensitive. For example, a search of " Regen " becomes "regen"
            // and keeps every id whose full text or pathPart contains it; a blank search keeps all
            // ids.
            String query = this.mobEffectSearch == null ? "" : this.mobEffectSearch.trim().toLowerCase(Locale.ROOT);
            for (String effectId : mobEffectIds()) {
                String lower = effectId == null ? "" : effectId.toLowerCase(Locale.ROOT);
                String path = pathPart(effectId).toLowerCase(Locale.ROOT);
                if (!query.isBlank() && !lower.contains(query) && !path.contains(query)) {
                    continue;
                }
                options.add(new FlyoutOption(effectId, effectId));
            }
        } else if ("hitbox_shape_type".equals(this.flyoutKind)) {
            for (String shape : HITBOX_SHAPE_OPTIONS) {
                options.add(new FlyoutOption(shape, hitboxShapeLabel(shape)));
            }
        }
        // The placeholder's empty value makes selecting it a no-op, or a clear in branches that
        // accept "".
        if (options.isEmpty()) {
            options.add(new FlyoutOption("", tr("editor.lorvifen_battleworks.mob_profile_editor.none")));
        }
        return options;
    }

    /**
     * Returns true when an option value equals the current setting for the open kind. The value is
     * dereferenced, so it must not be null.
     */
    private boolean flyoutValueSelected(String value) {
        if ("target_type".equals(this.flyoutKind)) {
            return value.equals(this.targetEntityTypeFilter);
        }
        if ("target_mod".equals(this.flyoutKind)) {
            return value.equals(this.targetEntityModFilter);
        }
        if ("flow_mode".equals(this.flyoutKind)) {
            return value.equals(activePatternFlow().mode);
        }
        if ("pattern_event_select".equals(this.flyoutKind)) {
            return this.profile.patternManager != null && value.equals(this.profile.patternManager.activeFlowId);
        }
        if ("pattern_event_type".equals(this.flyoutKind)) {
            return value.equals(activePatternFlow().eventType);
        }
        if ("pattern_maker_overview".equals(this.flyoutKind)) {
            return false;
        }
        if ("pattern_maker_source_pattern".equals(this.flyoutKind)) {
            MobProfileDocument.MobPattern pattern = selectedPattern();
            return pattern != null && value.equals(pattern.id);
        }
        if ("manager_step_pattern".equals(this.flyoutKind)) {
            MobProfileDocument.PatternStep step = selectedManagerStep(activePatternFlow());
            return step != null && value.equals(step.patternId);
        }
        if ("pattern_hitbox_select".equals(this.flyoutKind)) {
            MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
            return action != null && value.equals(actionString(action, "hitboxId", ""));
        }
        if ("hitbox_library".equals(this.flyoutKind)) {
            MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
            return hitbox != null && value.equals(hitbox.id);
        }
        if ("hitbox_animation_clip".equals(this.flyoutKind)) {
            MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
            return action != null && value.equals(hitboxAnimationId(action));
        }
        if ("humanoid_animation_clip".equals(this.flyoutKind)) {
            MobProfileDocument.MobAction action = selectedHumanoidAnimationAction(selectedPattern());
            // The default clip is compared when the action has no "animation" param, so that clip
            // appears selected for an unset action.
            return action != null && value.equals(actionString(action, "animation", "bettercombat:one_handed_slash_horizontal_right"));
        }
        if ("combat_mod_action".equals(this.flyoutKind)) {
            MobProfileDocument.MobAction action = selectedCombatModAction(selectedPattern());
            return action != null && value.equals(action.type);
        }
        if ("mob_effect_select".equals(this.flyoutKind)) {
            MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
            return hitbox != null && value.equals(hitbox.effectId);
        }
        // The same kind serves two places. In the hitboxes section it reads the library
        // definition's shape; elsewhere it reads the shape of the pattern's hitbox action.
        if ("hitbox_shape_type".equals(this.flyoutKind)) {
            if ("hitboxes".equals(SECTIONS[this.activeSection])) {
                MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
                return hitbox != null && value.equals(hitbox.shape);
            }
            MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
            return action != null && value.equals(hitboxShape(action));
        }
        return false;
    }

    /**
     * Writes the chosen value for the open flyout kind back into the profile or the screen state.
     * Null or blank values are either ignored or mapped to a default, depending on the kind.
     */
    private void applyFlyoutSelection(String value) {
        if ("target_type".equals(this.flyoutKind)) {
            this.targetEntityTypeFilter = value == null || value.isBlank() ? "all" : value;
            // The filter changes the list contents, so the scroll offset returns to the top and
            // the "target" list is reset.
            this.targetEntityScroll.value = 0;
            if (this.completeLists.containsKey("target")) {
                this.completeLists.get("target").reset();
            }
        } else if ("target_mod".equals(this.flyoutKind)) {
            this.targetEntityModFilter = value == null || value.isBlank() ? "all" : value;
            this.targetEntityScroll.value = 0;
            if (this.completeLists.containsKey("target")) {
                this.completeLists.get("target").reset();
            }
        } else if ("flow_mode".equals(this.flyoutKind)) {
            // A blank choice falls back to "weighted_random", so a flow always keeps a mode.
            activePatternFlow().mode = value == null || value.isBlank() ? "weighted_random" : value;
        } else if ("pattern_event_select".equals(this.flyoutKind)) {
            if (this.profile.patternManager != null && value != null && !value.isBlank()) {
                this.profile.patternManager.activeFlowId = value;
                this.activeManagerStep = 0;
            }
        } else if ("pattern_event_type".equals(this.flyoutKind)) {
            MobProfileDocument.PatternFlowPlan flow = activePatternFlow();
            if (value == null || value.isBlank()) {
                return;
            }
            String nextType = value;
            // A type already used by another flow is refused with a status message, and the flow
            // keeps its current type.
            if (patternEventTypeInUse(nextType, flow)) {
                showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_type_taken", patternEventTypeLabel(nextType)));
                return;
            }
            flow.eventType = nextType;
        } else if ("pattern_maker_overview".equals(this.flyoutKind)) {
            return;
        } else if ("pattern_node_context".equals(this.flyoutKind)) {
            applyPatternNodeContextAction(value);
        } else if ("pattern_maker_source_pattern".equals(this.flyoutKind)) {
            int index = patternIndex(value);
            // patternIndex returns a negative value for an unknown id, which leaves the active
            // pattern unchanged.
            if (index >= 0) {
                this.activePattern = index;
                ensureActivePatternVisible();
            }
        } else if ("manager_step_pattern".equals(this.flyoutKind)) {
            MobProfileDocument.PatternStep step = selectedManagerStep(activePatternFlow());
            if (step != null) {
                // A null value, and also the empty placeholder value, clears the step's pattern
                // reference to "".
                step.patternId = value == null ? "" : value;
            }
        } else if ("pattern_hitbox_select".equals(this.flyoutKind)) {
            MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
            if (action != null && value != null && !value.isBlank()) {
                action.put("hitboxId", value);
                // The hitbox library selection also moves to the chosen hitbox, keeping both views
                // on the same definition.
                this.activeHitbox = hitboxIndex(value);
            }
        } else if ("hitbox_library".equals(this.flyoutKind)) {
            if (value == null || value.isBlank()) {
                return;
            }
            this.activeHitbox = hitboxIndex(value);
            // Switching definitions drops the preview selection and clears text focus.
            this.hitboxPreviewSelected = false;
            this.focusedField = "";
        } else {
            if ("hitbox_animation_clip".equals(this.flyoutKind)) {
                MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
                if (action != null && value != null && !value.isBlank()) {
                    // Humanoid actions store the clip under "humanoidAnimation"; others store it
                    // under "animationBehavior". The preview then plays for the action's hitbox
                    // duration.
                    action.put(isHumanoidAnimation(action) ? "humanoidAnimation" : "animationBehavior", value);
                    previewHumanoidAnimation(action, hitboxDurationTicks(action, selectedPattern()));
                    return;
                }
                return;
            }
            if ("humanoid_animation_clip".equals(this.flyoutKind)) {
                MobProfileDocument.MobAction action = selectedHumanoidAnimationAction(selectedPattern());
                if (action == null || value == null || value.isBlank()) {
                    return;
                }
                action.put("animation", value);
                LivingEntity entity = previewEntity();
                if (entity != null) {
                    // If the action lacks these params, the fallbacks are 16 ticks, speed 1.0 and
                    // a 2-tick fade.
                    DrmAnimationPreview.play(entity, value, (int) actionDouble(action, "durationTicks", 16),
                        (float) actionDouble(action, "speedMultiplier", 1.0), (int) actionDouble(action, "fadeTicks", 2));
                }
            } else if ("combat_mod_action".equals(this.flyoutKind)) {
                MobProfileDocument.MobAction action = selectedCombatModAction(selectedPattern());
                if (action != null && value != null && isCombatModAction(value)) {
                    action.type = value;
                    // Params are cleared before the descriptor defaults are applied, so no params
                    // from the previous action type remain.
                    action.params.clear();
                    MobActionDescriptor descriptor = MobActionRegistry.descriptor(value);
                    if (descriptor != null) {
                        descriptor.applyDefaults(action);
                    }
                }
            } else if ("mob_effect_select".equals(this.flyoutKind)) {
                MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
                if (hitbox != null) {
                    hitbox.effectId = value == null ? "" : value;
                    // Choosing an effect while the duration is zero or negative sets it to 100
                    // ticks; clearing the effect leaves the duration untouched.
                    if (!hitbox.effectId.isBlank() && hitbox.effectDurationTicks <= 0) {
                        hitbox.effectDurationTicks = 100;
                    }
                }
            } else if ("hitbox_shape_type".equals(this.flyoutKind)) {
                if ("hitboxes".equals(SECTIONS[this.activeSection])) {
                    MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
                    if (hitbox != null && value != null && !value.isBlank()) {
                        hitbox.shape = cleanHitboxShape(value);
                        // Sweep and polygon shapes get seeded points; any other shape empties the
                        // point list.
                        if ("sweep".equals(hitbox.shape)) {
                            seedSweepPoints(hitbox, false);
                        } else if ("polygon".equals(hitbox.shape)) {
                            seedPolygonPoints(hitbox, false);
                        } else if (hitbox.points != null) {
                            hitbox.points.clear();
                        }
                        // Each shape shows different inspector fields, so the inspector scroll
                        // returns to the top.
                        this.hitboxInspectorScroll.value = 0;
                    }
                    return;
                }
                MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
                if (action != null && value != null && !value.isBlank()) {
                    String shape = cleanHitboxShape(value);
                    action.put("shapeType", shape);
                    // Outside the hitboxes section, the shape is written to the action's
                    // "shapeType" param and shape-specific defaults are seeded.
                    seedHitboxShapeDefaults(action, shape);
                }
            }
        }
    }

    /**
     * Colours are signed ARGB ints. The fill covers the whole rectangle and the 1px outline is
     * drawn over its edge.
     */
    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, PANEL);
        graphics.outline(x, y, width, height, BORDER);
    }

    private void drawHitboxPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, HITBOX_PANEL);
        graphics.outline(x, y, width, height, BORDER);
        // Adds a 1px highlight line just inside the top border.
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, 1715242696);
    }

    private void drawTextFields(GuiGraphicsExtractor graphics) {
        // The empty prefix selects the main pass, which skips all overlay fields.
        drawTextFields(graphics, "");
    }

    private void drawHitboxEditorTextFields(GuiGraphicsExtractor graphics) {
        if (this.hitboxEditorOpen) {
            drawTextFields(graphics, "hitbox_editor_");
        }
    }

    private void drawFlyoutTextFields(GuiGraphicsExtractor graphics) {
        if (flyoutOpen()) {
            drawTextFields(graphics, "flyout_");
        }
    }

    /**
     * Fields are always 18 px high. The main pass clips each field to its owner's label clip, or
     * to an element clip when that is null; overlay passes draw without an outer clip.
     */
    private void drawTextFields(GuiGraphicsExtractor graphics, String overlayPrefix) {
        for (TextBinding field : this.textFields) {
            if (!fieldMatchesTextPass(field, overlayPrefix)) {
                continue;
            }
            ClipRect clip = overlayPrefix == null || overlayPrefix.isBlank() ? labelClip(field.owner) : null;
            if (clip == null && (overlayPrefix == null || overlayPrefix.isBlank())) {
                clip = clipForElement(field.x, field.y, field.width, 18);
            }
            if (clip != null) {
                enableEditorScissor(graphics, clip.x, clip.y, clip.x + clip.w, clip.y + clip.h);
            }
            boolean focused = field.id.equals(this.focusedField);
            graphics.fill(field.x, field.y, field.x + field.width, field.y + 18, focused ? -15325896 : FIELD);
            graphics.fill(field.x + 1, field.y + 1, field.x + field.width - 1, field.y + 4,
                    focused ? 1429896191 : 572480666);
            graphics.outline(field.x, field.y, field.width, 18, focused ? BORDER_HOT : -10853005);
            String shownValue = field.value;
            // During hitbox playback, an unfocused animation-time field shows the live playback
            // time instead of its stored text; a focused field keeps showing what is being typed.
            if (!focused && this.hitboxPlayback.playing && "hitbox_editor_animation_time".equals(field.id)) {
                shownValue = format(this.hitboxPlayback.timeTicks);
            }
            if (focused) {
                drawFocusedTextFieldValue(graphics, field, shownValue);
            } else {
                // The 4 px inset keeps text from spilling over the field border.
                enableEditorScissor(graphics, field.x + 4, field.y + 2, field.x + field.width - 4, field.y + 18 - 2);
                graphics.text(this.font, shownValue, field.x + 6, field.y + 5, TEXT, false);
                graphics.disableScissor();
            }
            if (clip != null) {
                graphics.disableScissor();
            }
        }
    }

    /**
     * Scrolls the text horizontally so the caret stays visible, and draws the selection highlight
     * and a blinking caret.
     */
    private void drawFocusedTextFieldValue(GuiGraphicsExtractor graphics, TextBinding field, String value) {
        String text = value == null ? "" : value;
        int caret = clamp(this.focusedFieldCaret, 0, text.length());
        int anchor = clamp(this.focusedFieldAnchor, 0, text.length());
        // The width is field width minus 12 for padding, never below 8. For example, a 100 px
        // field leaves 88 px.
        int available = Math.max(8, field.width - 12);
        int start = 0;
        while (start < caret && this.font.width(text.substring(start, caret) + "_") > available) {
            start++;
        }
        int end = start;
        // Extends the visible window to the right, one character at a time, while the text still
        // fits in the available width.
        while (end < text.length() && this.font.width(text.substring(start, end + 1)) <= available) {
            end++;
        }
        int textX = field.x + 6;
        // The selection is clamped to the visible window, so only its on-screen part is
        // highlighted.
        int selectionStart = Math.max(start, Math.min(caret, anchor));
        int selectionEnd = Math.min(end, Math.max(caret, anchor));
        if (selectionEnd > selectionStart) {
            int selectionX = textX + this.font.width(text.substring(start, selectionStart));
            int selectionW = Math.max(1, this.font.width(text.substring(selectionStart, selectionEnd)));
            graphics.fill(selectionX, field.y + 3, selectionX + selectionW, field.y + 18 - 3, -2008778838);
        }
        String visible = text.substring(start, end);
        graphics.text(this.font, visible, textX, field.y + 5, TEXT, false);
        // The caret is drawn for 450 ms and hidden for 450 ms, giving a 900 ms blink cycle.
        if ((System.currentTimeMillis() / 450L) % 2L == 0L) {
            int caretX = textX + this.font.width(text.substring(start, caret));
            graphics.fill(caretX, field.y + 3, caretX + 1, field.y + 18 - 3, TEXT);
        }
    }

    /**
     * An overlay pass accepts only fields starting with its prefix. The main pass accepts fields
     * without any of the listed overlay prefixes, so each field belongs to at most one pass here.
     */
    private boolean fieldMatchesTextPass(TextBinding field, String overlayPrefix) {
        if (field == null || field.id == null) {
            return false;
        }
        String prefix = overlayPrefix == null ? "" : overlayPrefix;
        if (!prefix.isBlank()) {
            return field.id.startsWith(prefix);
        }
        return !field.id.startsWith("hitbox_editor_")
                && !field.id.startsWith("profile_load_")
                && !field.id.startsWith("save_as_")
                && !field.id.startsWith("flyout_")
                && !field.id.startsWith("asset_");
    }

    /*
     * Implements the mob profile editor screen: it draws per-frame lists of label rows, text fields
     * and styled buttons, and routes mouse presses to whichever overlay, panel or section owns the
     * point. The drawing loops and the click router share the same filters. The `hitboxEditorOpen`
     * flag picks between elements whose owner is "modal" and all others, and each element is scissored
     * to its owner's clip rect. Clicks are handled in a strict priority order: menus and modal dialogs
     * first, then the sections panel, text fields and the content of the active section, and generic
     * dispatch last. Most handlers mutate screen state and then call `rebuildWidgets` so the widget
     * lists match the new state.
     */

    /**
     * Draws each queued label row under its owner's clip, or a 12-pixel-tall clip around the row
     * itself when the owner has none.
     */
    private void drawRowTexts(GuiGraphicsExtractor graphics) {
        for (RowText row : rowTexts) {
            // Shows only modal rows while the hitbox editor is open and only non-modal rows
            // otherwise.
            if (hitboxEditorOpen != row.owner.equals("modal")) continue;
            ClipRect clip = labelClip(row.owner);
            if (clip == null) clip = clipForElement(row.x, row.y, Math.max(48, editorWidth() - row.x), 12);
            if (clip != null) enableEditorScissor(graphics, clip.x, clip.y, clip.x + clip.w, clip.y + clip.h);
            if (row.width > 0) completeLabel(graphics, row.text, row.x, row.y, row.width, row.color, false);
            else completeLabel(graphics, row.text, row.x, row.y, Math.max(1, editorWidth() - row.x - 24), row.color, false);
            if (clip != null) graphics.disableScissor();
        }
    }

    private void drawScrollbar(GuiGraphicsExtractor graphics,
                               int x, int y, int h, int totalRows, int visibleRows, Scrollbar state) {
        // No scrollbar is drawn when every row fits or there is no height to draw in.
        if (totalRows <= visibleRows || h <= 0) return;
        // The thumb is proportional but at least 16 pixels tall. For h=100, 5 visible of 20 rows:
        // 100*5/20=25, so the thumb is 25.
        int thumbH = Math.min(h, Math.max(16, h * visibleRows / Math.max(visibleRows, totalRows)));
        // Maps the scroll value onto the free track. With h=100 and thumb 25, value 15 of a
        // maximum 15 gives y+75, and value 0 gives y.
        int thumbY = y + (h - thumbH) * state.value / Math.max(1, totalRows - visibleRows);
        // The skin renderer returns true when it drew the scrollbar; the plain fills below are
        // only a fallback.
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x, y, 6, h, thumbY, thumbH, true, state.dragging)) return;
        graphics.fill(x, y, x + 6, y + h, 0xFF0D1219);
        graphics.fill(x + 1, thumbY, x + 5, thumbY + thumbH, state.dragging ? GOOD : BLUE);
    }

    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        drawStyledButtons(graphics, mouseX, mouseY, false);
    }

    /**
     * Called in two passes: asset controls are drawn only when `assetControls` is true, and all
     * other buttons only when it is false.
     */
    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean assetControls) {
        for (StyledButton button : styledButtons) {
            if (assetControls != assetControlActions.containsKey(button.button)) continue;
            if (hitboxEditorOpen != button.owner.equals("modal")) continue;
            int height = button.height();
            if (button.button != null) {
                // Keeps the underlying widget's height in step with the styled height so hit tests
                // match the drawing.
                button.button.setHeight(height);
            }
            // Asset controls are never clipped; other buttons use the owner clip or a clip around
            // the button itself.
            ClipRect clip = assetControls ? null : labelClip(button.owner);
            if (!assetControls && clip == null) clip = clipForElement(button.x, button.y, button.width, height);
            if (clip != null) enableEditorScissor(graphics, clip.x, clip.y, clip.x + clip.w, clip.y + clip.h);
            // The `finally` block also runs on the `continue` paths, so a scissor enabled here is
            // always disabled.
            try {
                boolean enabled = !button.disabled && (button.button == null || button.button.active);
                // Keyboard focus counts as hover, but only for enabled buttons.
                boolean hovered = enabled && (inside(mouseX, mouseY, button.x, button.y, button.width, height)
                        || button.button != null && button.button.isFocused());
                // When this call returns true it has already drawn the button, and the rest of the
                // styling is skipped.
                if (EditorControlUi.drawFindAction(graphics, font, button.x, button.y, button.width, height,
                        button.label, enabled, hovered, false)) continue;
                DrmUiSkinRenderer.ToolbarIcon navigation = navigationIcons.get(button.button);
                if (navigation != null) {
                    // The final flag is true only when no save-as, load, flyout, hitbox editor or
                    // asset picker overlay is open.
                    DrmUiSkinRenderer.drawClientToolbarButton(graphics, font,
                            button.x, button.y, button.width, height, navigation, button.label, enabled, hovered,
                            !saveAsOpen && !profileLoadOpen && !flyoutOpen() && !hitboxEditorOpen && !assetPickerOpen);
                    continue;
                }
                // Tabs look selected when their section is active; toggle-style buttons look
                // selected while switched on.
                boolean selected = button.tabButton && button.sectionIndex == activeSection
                        || button.toggleStyle && button.switchOn;
                if (button.switchStyle) {
                    // The switch sits 38 pixels in from the right edge, which is why the label
                    // width shrinks by 44 for switch buttons.
                    int sx = button.x + button.width - 38;
                    if (!DrmUiSkinRenderer.drawClientSwitch(graphics, sx, button.y, 32, height, button.switchOn, enabled)) {
                        graphics.fill(sx, button.y + 5, sx + 32, button.y + 15, 0xFF151B22);
                        // The fallback knob sits 20 pixels into the 32-pixel track when on and 3
                        // pixels when off.
                        int knob = sx + (button.switchOn ? 20 : 3);
                        graphics.fill(knob, button.y + 7, knob + 8, button.y + 13, enabled ? GOOD : MUTED);
                    }
                } else if (button.tabButton || button.toggleStyle) {
                    DrmUiSkinRenderer.drawClientEditorEntry(graphics, button.x, button.y, button.width, height,
                            selected, hovered);
                } else if (!DrmUiSkinRenderer.drawClientButton(graphics, button.x, button.y,
                        button.width, height, enabled, hovered)) {
                    graphics.fill(button.x, button.y, button.x + button.width, button.y + height,
                            hovered ? 0xFF2C3440 : 0xFF20252D);
                    graphics.outline(button.x, button.y, button.width, height,
                            enabled ? BORDER : 0xFF303742);
                }
                EditorLabelUi.drawControl(graphics, font, CnpcIronsText.literal(button.label), button.x, button.y,
                        button.switchStyle ? button.width - 44 : button.width, height, 5, !button.switchStyle,
                        enabled ? TEXT : MUTED, false);
            } finally {
                if (clip != null) graphics.disableScissor();
            }
        }
    }

    /**
     * Each stage either consumes the click or falls through, so earlier stages shadow later ones
     * wherever regions overlap.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (EditorChoiceMenu.click(this, mouseX, mouseY, button)) return true;
        // All later hit tests use these editor-space coordinates, not the raw screen values.
        double x = toEditorMouse(mouseX), y = toEditorMouse(mouseY);
        // Runs before every later stage, so any click not taken by the choice menu drops text
        // focus, even one a modal consumes.
        blurFocusedTextField();
        if (formBarClick(x, y, button)) return true;
        if (completeListClick(x, y, button)) return true;
        // While a save-as or load dialog is open, every click is consumed; only left clicks reach
        // the dialog handler.
        if (saveAsOpen) { return button == 0 ? handleSaveAsClick(x, y) : true; }
        if (profileLoadOpen) { return button == 0 ? handleProfileLoadClick(x, y) : true; }
        if (handleHitboxTransformContextMenuClick(x, y, button)) return true;
        if (button == 0 && flyoutOpen() && handleFlyoutClick(x, y)) return true;
        // Once the hitbox editor is open it receives every remaining click, whether or not it uses
        // it.
        if (hitboxEditorOpen) { return handleHitboxEditorClick(x, y, button); }
        // Non-left clicks are swallowed while the asset picker is open; a left click returns
        // whatever the picker handler decides.
        if (assetPickerOpen) { return button != 0 || handleAssetPickerClick(x, y); }
        Layout l = layout();
        if (!assetPickerOpen && handleSectionsPanelClick(l, x, y, button)) return true;
        for (TextBinding field : textFields) {
            if (!fieldMatchesTextPass(field, "")) continue;
            // A field whose owner has a clip rect can only be focused where that clip contains the
            // pointer, so scrolled-out fields ignore clicks.
            if (labelClip(field.owner) != null && !inside(x, y, labelClip(field.owner).x, labelClip(field.owner).y,
                    labelClip(field.owner).w, labelClip(field.owner).h)) continue;
            // Text fields are treated as 18 pixels tall for hit testing.
            if (!inside(x, y, field.x, field.y, field.width, 18)) continue;
            focusTextField(field, x); return true;
        }
        if (button == 0 && targetEntitySelectorVisible()) {
            if (overTargetEntityScrollbar(x, y)) {
                targetEntityScroll.dragging = true;
                updateTargetEntityScrollFromMouse(y);
                return true;
            }
            if (inside(x, y, targetEntityListX, targetEntityListY,
                    targetEntityListW - 12, targetEntityVisibleRows * 20)) {
                // Row index = scroll value + offset / 20. For example, value 3 and a click 45
                // pixels below the list top gives 3 + 2 = 5.
                int index = targetEntityScroll.value + (int) ((y - targetEntityListY) / 20.0);
                List<TargetEntityEntry> entries = filteredTargetEntityEntries();
                if (index >= 0 && index < entries.size()) {
                    toggleTargetEntity(entries.get(index).id);
                    rebuildWidgets();
                    return true;
                }
            }
        }
        // A right click on a canvas node makes its flow active, selects the step, records it as
        // the context target and opens a 136-pixel flyout at the pointer.
        if (button == 1 && "patterns".equals(SECTIONS[activeSection]) && "manager".equals(patternMode)) {
            MobPatternMakerCanvas.Hit hit = patternMakerCanvas.hitAt(patternMakerLayout, x, y);
            if (hit != null) {
                if (profile.patternManager != null && hit.flowId != null && !hit.flowId.isBlank()) {
                    profile.patternManager.activeFlowId = hit.flowId;
                }
                // Event nodes select no step (-1); step nodes clamp negative indices to 0.
                activeManagerStep = hit.event ? -1 : Math.max(0, hit.stepIndex);
                patternNodeContextFlowId = hit.flowId;
                patternNodeContextStepIndex = activeManagerStep;
                openFlyout("pattern_node_context", (int) Math.round(x), (int) Math.round(y), 136);
                return true;
            }
        }
        // In manager mode a left click on a node starts a node drag, while a click on empty canvas
        // starts panning; the two flags are always set as opposites.
        if (button == 0 && "patterns".equals(SECTIONS[activeSection])) {
            if ("manager".equals(patternMode)) {
                MobPatternMakerCanvas.Hit hit = patternMakerCanvas.hitAt(patternMakerLayout, x, y);
                if (hit != null) {
                    if (profile.patternManager != null && hit.flowId != null && !hit.flowId.isBlank()) {
                        profile.patternManager.activeFlowId = hit.flowId;
                    }
                    activeManagerStep = hit.event ? -1 : Math.max(0, hit.stepIndex);
                    patternMakerNodeDragging = true;
                    patternMakerPanning = false;
                    patternMakerDragFlowId = hit.flowId == null ? "" : hit.flowId;
                    patternMakerDragStepIndex = hit.event ? -1 : Math.max(0, hit.stepIndex);
                    rebuildWidgets();
                    return true;
                }
                if (managerCanvasContains(x, y)) {
                    patternMakerPanning = true;
                    patternMakerNodeDragging = false;
                    patternMakerDragFlowId = "";
                    patternMakerDragStepIndex = -1;
                    return true;
                }
            }
            // The pattern list and inspector scrollbars are checked in both modes, after the
            // canvas has had its chance.
            if (overPatternListScrollbar(x, y)) {
                patternListScroll.dragging = true;
                updatePatternListScrollFromMouse(y);
                rebuildWidgets();
                return true;
            }
            if (overPatternInspectorScrollbar(x, y)) {
                patternInspectorScroll.dragging = true;
                updatePatternInspectorScrollFromMouse(y);
                rebuildWidgets();
                return true;
            }
        }
        if ("hitboxes".equals(SECTIONS[activeSection])) {
            // Computed up front so scene clicks beneath a floating panel are ignored further down.
            boolean overFloatingPanel = combatSimulatorLayout.overPanel(x, y);
            if (button == 0) {
                for (MobCombatSimulatorState.Panel panel : MobCombatSimulatorState.Panel.values()) {
                    MobCombatSimulatorLayout.Rect frame = combatSimulatorLayout.panel(panel);
                    // Only the 22-pixel header strip starts a panel drag, and its rightmost 24
                    // pixels are excluded.
                    if (frame.contains(x, y) && y < frame.y() + 22
                            && x < frame.right() - 24) {
                        combatSimulatorState.beginPanelDrag(panel, x, y, frame);
                        return true;
                    }
                }
            }
            if (button == 0 && overHitboxListScrollbar(x, y)) {
                hitboxListScroll.dragging = true;
                updateHitboxListScrollFromMouse(y);
                rebuildWidgets();
                return true;
            }
            if (button == 0 && overHitboxInspectorScrollbar(x, y)) {
                hitboxInspectorScroll.dragging = true;
                updateHitboxInspectorScrollFromMouse(y);
                rebuildWidgets();
                return true;
            }
            MobCombatSimulatorLayout.Rect timeline = combatSimulatorLayout.content(MobCombatSimulatorState.Panel.TIMELINE);
            if (button == 0 && timeline.contains(x, y)) {
                MobProfileDocument.MobPattern pattern = previewPatternForHitbox(selectedHitboxDefinition());
                // Duration is at least 1, even with no pattern, so time setting and tick mapping
                // never divide by zero.
                int duration = Math.max(1, pattern == null ? 1 : pattern.durationTicks);
                MobCombatFrameEvaluator.Marker marker = MobCombatTimelineRenderer.hitboxMarkerAt(
                        timeline, pattern, x, y, combatSimulatorState.sceneFocused());
                // Grabbing a marker starts a marker drag instead of scrubbing, jumps time to the
                // marker's tick and selects its hitbox.
                if (marker != null) {
                    combatHitboxMarkerDragging = true;
                    combatHitboxMarkerEventIndex = marker.eventIndex();
                    combatHitboxMarkerRepeatIndex = marker.repeatIndex();
                    combatTimelineDragging = false;
                    combatSimulatorState.setTime(marker.tick(), duration);
                    int markerHitboxIndex = hitboxIndex(marker.hitboxId());
                    // An unknown hitbox id (index -1) leaves the current selection unchanged.
                    if (markerHitboxIndex >= 0) activeHitbox = markerHitboxIndex;
                    rebuildWidgets();
                    return true;
                }
                // A click on empty timeline jumps to the tick under the pointer and starts
                // scrubbing.
                combatSimulatorState.setTime(MobCombatTimelineRenderer.tickAt(timeline, x, duration), duration);
                combatTimelineDragging = true;
                return true;
            }
            if (!overFloatingPanel && combatSimulatorLayout.scene().contains(x, y)) {
                if (button == 0) {
                    MobCombatSceneInteraction.SceneEntity picked = combatSceneEntityAt(x, y);
                    // Any pick other than the actor or the target, including an empty one, selects
                    // the hitbox itself.
                    if (picked != MobCombatSceneInteraction.SceneEntity.ACTOR
                            && picked != MobCombatSceneInteraction.SceneEntity.TARGET) {
                        hitboxSceneSelection = HitboxSceneSelection.HITBOX;
                        hitboxPreviewSelected = true;
                        rebuildWidgets();
                        return true;
                    }
                    // Picking an entity selects it, deselects the hitbox and arms rotation of that
                    // entity from this pointer position.
                    hitboxSceneSelection = picked == MobCombatSceneInteraction.SceneEntity.ACTOR
                            ? HitboxSceneSelection.NPC : HitboxSceneSelection.TARGET;
                    hitboxEntityRotationDrag = hitboxSceneSelection;
                    hitboxPreviewSelected = false;
                    lastPreviewMouseX = x;
                    lastPreviewMouseY = y;
                    rebuildWidgets();
                    return true;
                }
                // Right drag rotates the preview and middle drag pans it; both only record the
                // starting point here.
                if (button == 1) {
                    hitboxPreviewRotating = true;
                    lastPreviewMouseX = x;
                    lastPreviewMouseY = y;
                    return true;
                }
                if (button == 2) {
                    hitboxPreviewPanning = true;
                    lastPreviewMouseX = x;
                    lastPreviewMouseY = y;
                    return true;
                }
            }
        }
        if (button == 0 && spellListVisible()) {
            if (overSpellScrollbar(l, x, y)) { spellScroll.dragging = true; updateSpellScrollFromMouse(l, y); return true; }
            if (inside(x, y, magicListX(l), magicListY(l), magicListW(l) - 12,
                    magicVisibleRows(l) * 20)) {
                int index = spellScroll.value + (int) ((y - magicListY(l)) / 20.0);
                if (index >= 0 && index < filteredSpells.size()) { SpellEntry spell = filteredSpells.get(index);
                    // The current level is clamped into 1..maxLevel of the newly chosen spell, so
                    // switching spells can lower it.
                    draft.spellId = spell.id(); draft.level = clamp(draft.level, 1, spell.maxLevel());
                    MobProfileDocument.MobAction action = selectedSpellAction(selectedPattern());
                    // The pick is mirrored into the selected pattern's spell action when one
                    // exists; otherwise only the draft changes.
                    if (action != null) { action.put("spellId", draft.spellId); action.put("level", draft.level); }
                    rebuildWidgets(); return true; }
            }
        }
        // Clicks no stage above claimed go to the generic widget dispatch.
        return dispatchMouseClicked(x, y, button);
    }

    /**
     * Returns false only when the click is outside the panel; any click inside it is consumed,
     * even when it hits nothing.
     */
    private boolean handleSectionsPanelClick(Layout l, double mouseX, double mouseY, int button) {
        MobCombatSimulatorLayout.Rect frame = sectionsPanelFrame(l);
        if (!frame.contains(mouseX, mouseY)) return false;
        if (button != 0) return true;
        // The 20×20 button at the top right toggles collapse, and the new layout is saved right
        // away.
        if (inside(mouseX, mouseY, frame.right() - 22, frame.y() + 1, 20, 20)) {
            combatSimulatorState.togglePanel(MobCombatSimulatorState.Panel.SECTIONS);
            MobCombatSimulatorLayoutStore.save(combatSimulatorState);
            rebuildWidgets();
            return true;
        }
        if (mouseY < frame.y() + 22
                && mouseX < frame.right() - 24) {
            combatSimulatorState.beginPanelDrag(MobCombatSimulatorState.Panel.SECTIONS, mouseX, mouseY, frame);
            return true;
        }
        // A collapsed panel still consumes clicks on its body but has no rows to select.
        if (combatSimulatorState.panelCollapsed(MobCombatSimulatorState.Panel.SECTIONS)) return true;
        // The row list handles the click itself first; only if it declines is the row under the
        // pointer looked up and applied.
        if (sectionRows.mouseClicked(mouseX, mouseY, button)) return true;
        int index = sectionRows.at(mouseX, mouseY);
        List<SectionPanelRow> rows = sectionPanelRows(frame);
        if (index >= 0 && index < rows.size()) {
            SectionPanelRow row = rows.get(index);
            activeSection = row.sectionIndex();
            if (!row.patternMode().isBlank()) patternMode = row.patternMode();
            // Clearing the focused field and closing any flyout keeps state from the previous
            // section from carrying into the new one.
            focusedField = "";
            closeFlyout();
            rebuildWidgets();
        }
        return true;
    }

    /*
     * Routes mouse release and drag events for a sectioned mob-profile editor through a fixed priority
     * chain: choice menu, form bar, section rows, label lists, then overlays and whichever gesture is
     * in progress. The boolean drag flags, marker indexes and scrollbars record the current gesture,
     * and a drag event is handled by the first active one in the order written. A release clears all
     * of that state, whichever button was released. When a combat-simulator panel drag ends, its
     * layout is persisted. Unclaimed events are converted to editor coordinates and passed to the
     * generic dispatchers.
     */

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The choice menu gets first claim so a release never reaches widgets under an open menu.
        if (EditorChoiceMenu.release(this)) {
            return true;
        }
        // Only a left release ends a form-bar drag, and it consumes the event.
        if (button == 0 && !formBarOwner.isBlank()) {
            formBarOwner = "";
            return true;
        }
        if (sectionRows.mouseReleased(button)) {
            return true;
        }
        // The non-short-circuit |= still calls mouseReleased on every list after one has returned
        // true, so no list is left in a dragging state.
        boolean listReleased = false;
        for (EditorLabelList list : completeLists.values()) {
            listReleased |= list.mouseReleased(button);
        }
        if (listReleased) {
            return true;
        }
        // On the hitboxes section every simulator panel frame is passed; on other sections only
        // the SECTIONS panel and its frame are. The result is saved before widgets are rebuilt.
        if (button == 0 && combatSimulatorState.panelDragging()) {
            Layout l = layout();
            MobCombatSimulatorLayout.Rect work = floatingPanelWorkspace(l);
            Map<MobCombatSimulatorState.Panel, MobCombatSimulatorLayout.Rect> frames =
                    "hitboxes".equals(SECTIONS[activeSection])
                            ? combatSimulatorLayout.panelRects()
                            : Map.of(MobCombatSimulatorState.Panel.SECTIONS, sectionsPanelFrame(l));
            combatSimulatorState.endPanelDrag(work.x(), work.y(), work.w(), work.h(), frames);
            MobCombatSimulatorLayoutStore.save(combatSimulatorState);
            rebuildWidgets();
            return true;
        }
        // Every gesture is reset before the overlay checks, so the state is cleared even when a
        // modal consumes the release.
        spellScroll.dragging = false;
        assetScroll.dragging = false;
        targetEntityScroll.dragging = false;
        patternListScroll.dragging = false;
        patternInspectorScroll.dragging = false;
        patternMakerPanning = false;
        patternMakerNodeDragging = false;
        patternMakerDragFlowId = "";
        patternMakerDragStepIndex = -1;
        hitboxListScroll.dragging = false;
        hitboxInspectorScroll.dragging = false;
        profileLoadScroll.dragging = false;
        hitboxPreviewRotating = false;
        hitboxPreviewMoving = false;
        hitboxPreviewPanning = false;
        hitboxEntityRotationDrag = null;
        hitboxTimelineDragging = false;
        combatTimelineDragging = false;
        combatHitboxMarkerDragging = false;
        combatHitboxMarkerEventIndex = -1;
        combatHitboxMarkerRepeatIndex = 0;
        hitboxPreviewMoveHandle = "";
        // Open save-as or profile-load overlays swallow the release so it does not reach widgets
        // beneath them.
        if (saveAsOpen || profileLoadOpen) {
            return true;
        }
        if (hitboxEditorOpen) {
            return true;
        }
        // Screen coordinates are converted with toEditorMouse before generic dispatch.
        return dispatchMouseReleased(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The same priority as release: the choice menu comes first, then a form-bar drag, which
        // uses only the vertical position.
        if (EditorChoiceMenu.drag(this, mouseY)) {
            return true;
        }
        if (button == 0 && !formBarOwner.isBlank()) {
            formBarDrag(toEditorMouse(mouseY));
            return true;
        }
        // Section rows only take drags when no overlay or flyout covers them.
        if (!profileLoadOpen && !assetPickerOpen && !hitboxEditorOpen && !flyoutOpen()
                && sectionRows.mouseDragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
            return true;
        }
        for (java.util.Map.Entry<String, EditorLabelList> entry : completeLists.entrySet()) {
            if (completeListActive(entry.getKey())
                    && entry.getValue().mouseDragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
                return true;
            }
        }
        // While save-as is open, drags are consumed and do nothing.
        if (saveAsOpen) {
            return true;
        }
        // The profile-load overlay handles only its own scrollbar and consumes every other drag.
        if (profileLoadOpen) {
            if (button == 0 && profileLoadScroll.dragging) {
                updateProfileLoadScrollFromMouse(toEditorMouse(mouseY));
            }
            return true;
        }
        // Panel dragging is skipped while the hitbox editor is open; the workspace bounds are
        // passed with each move.
        if (button == 0 && combatSimulatorState.panelDragging() && !hitboxEditorOpen) {
            MobCombatSimulatorLayout.Rect work = floatingPanelWorkspace(layout());
            combatSimulatorState.dragPanel(toEditorMouse(mouseX), toEditorMouse(mouseY),
                    work.x(), work.y(), work.w(), work.h());
            rebuildWidgets();
            return true;
        }
        // Duration is at least 1 tick even for a null pattern or a durationTicks of 0. The
        // playhead is set to the tick returned by updateScheduledHitboxMarker rather than the raw
        // cursor tick.
        if (button == 0 && combatHitboxMarkerDragging && "hitboxes".equals(SECTIONS[activeSection]) && !hitboxEditorOpen) {
            MobProfileDocument.MobPattern pattern = previewPatternForHitbox(selectedHitboxDefinition());
            int duration = Math.max(1, pattern == null ? 1 : pattern.durationTicks);
            int cursorTick = MobCombatTimelineRenderer.tickAt(
                    combatSimulatorLayout.content(MobCombatSimulatorState.Panel.TIMELINE),
                    toEditorMouse(mouseX), duration);
            int scheduledTick = updateScheduledHitboxMarker(pattern,
                    combatHitboxMarkerEventIndex, combatHitboxMarkerRepeatIndex, cursorTick);
            combatSimulatorState.setTime(scheduledTick, duration);
            rebuildWidgets();
            return true;
        }
        // Timeline scrubbing only moves simulator time and does not rebuild widgets.
        if (button == 0 && combatTimelineDragging && "hitboxes".equals(SECTIONS[activeSection]) && !hitboxEditorOpen) {
            MobProfileDocument.MobPattern pattern = previewPatternForHitbox(selectedHitboxDefinition());
            int duration = Math.max(1, pattern == null ? 1 : pattern.durationTicks);
            combatSimulatorState.setTime(MobCombatTimelineRenderer.tickAt(
                    combatSimulatorLayout.content(MobCombatSimulatorState.Panel.TIMELINE),
                    toEditorMouse(mouseX), duration), duration);
            return true;
        }
        // Only the horizontal delta is used, scaled by render scale, and the last mouse position
        // is recorded for later deltas.
        if (button == 0 && hitboxEntityRotationDrag != null
                && "hitboxes".equals(SECTIONS[activeSection]) && !hitboxEditorOpen) {
            double scale = safeScale(renderScale());
            if (hitboxEntityRotationDrag == HitboxSceneSelection.NPC) {
                hitboxPreviewModelYaw = MobCombatSceneInteraction.rotateYaw(hitboxPreviewModelYaw, dragX, scale);
            } else if (hitboxEntityRotationDrag == HitboxSceneSelection.TARGET) {
                hitboxTargetDummyYaw = MobCombatSceneInteraction.rotateYaw(hitboxTargetDummyYaw, dragX, scale);
            }
            lastPreviewMouseX = toEditorMouse(mouseX);
            lastPreviewMouseY = toEditorMouse(mouseY);
            return true;
        }
        // Rebuilds the editor-box geometry to locate the bar. sceneW is 58% of the width, capped
        // at width minus 392, with a floor of 380. For box.w = 700: min(406, 308) = 308, raised to
        // 380; infoW = 700 - 414 - 16 = 270, so barW = 226 and barX = infoX + 22.
        if (button == 0 && hitboxTimelineDragging) {
            Layout l = layout();
            HitboxEditorBox box = hitboxEditorBox(l);
            int sceneW = Math.max(380, Math.min((int) (box.w * 0.58D), box.w - 392));
            int infoX = box.x + 16 + sceneW + 18;
            int infoY = box.y + 42;
            int infoW = box.x + box.w - infoX - 16;
            int timelineX = infoX + 10;
            int timelineY = infoY + 34;
            int barX = timelineX + 12;
            int barY = timelineY + 20;
            int barW = infoW - 44;
            MobProfileDocument.MobPattern pattern = selectedPattern();
            MobProfileDocument.MobAction action = selectedHitboxAction(pattern);
            updateHitboxTimelineFromMouse(pattern, action, toEditorMouse(mouseX), barX, barW);
            rebuildWidgets();
            return true;
        }
        // On the hitboxes section with the editor closed, the move uses the stored preview size
        // and edits a view that is copied back only when the hitbox itself is selected. Otherwise
        // it edits the selected action using the editor-box scene size.
        if (button == 0 && hitboxPreviewMoving) {
            if ("hitboxes".equals(SECTIONS[activeSection]) && !hitboxEditorOpen) {
                MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
                MobProfileDocument.MobAction view = hitboxActionView(hitbox);
                double scale = safeScale(renderScale());
                // Screen deltas are divided by render scale to become editor units before being
                // applied.
                applyHitboxPreviewDrag(view, dragX / scale, dragY / scale, hitboxPreviewUnit(hitboxPreviewW, hitboxPreviewH));
                if (hitboxSceneSelection == HitboxSceneSelection.HITBOX) {
                    copyHitboxActionViewToDefinition(view, hitbox);
                }
                rebuildWidgets();
                return true;
            }
            Layout l = layout();
            HitboxEditorBox box = hitboxEditorBox(l);
            int sceneW = Math.max(380, Math.min((int) (box.w * 0.58D), box.w - 392));
            int sceneH = box.h - 64;
            MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
            double scale = safeScale(renderScale());
            applyHitboxPreviewDrag(action, dragX / scale, dragY / scale, hitboxPreviewUnit(sceneW, sceneH));
            rebuildWidgets();
            return true;
        }
        // Left or middle button pans. The combat simulator keeps its own pan; otherwise the
        // preview pan fields accumulate the delta.
        if ((button == 0 || button == 2) && hitboxPreviewPanning) {
            double scale = safeScale(renderScale());
            if ("hitboxes".equals(SECTIONS[activeSection]) && !hitboxEditorOpen) {
                combatSimulatorState.pan(dragX / scale, dragY / scale);
            } else {
                hitboxPreviewPanX += dragX / scale;
                hitboxPreviewPanY += dragY / scale;
            }
            lastPreviewMouseX = toEditorMouse(mouseX);
            lastPreviewMouseY = toEditorMouse(mouseY);
            return true;
        }
        // Right-drag rotates. Outside the simulator only yaw changes, at 0.7 per scaled pixel, and
        // pitch is forced back to 0.
        if (button == 1 && hitboxPreviewRotating) {
            double scale = safeScale(renderScale());
            if ("hitboxes".equals(SECTIONS[activeSection]) && !hitboxEditorOpen) {
                combatSimulatorState.orbit(dragX / scale, dragY / scale);
            } else {
                hitboxPreviewYaw += (float) (dragX / scale) * 0.7F;
                hitboxPreviewPitch = 0.0F;
            }
            lastPreviewMouseX = toEditorMouse(mouseX);
            lastPreviewMouseY = toEditorMouse(mouseY);
            return true;
        }
        // With the hitbox editor open, no drag reaches the scrollbars or pattern maker below.
        if (hitboxEditorOpen) {
            return true;
        }
        // Each scrollbar is checked in turn, and the first one marked dragging takes the vertical
        // position.
        if (button == 0 && spellScroll.dragging) {
            updateSpellScrollFromMouse(layout(), toEditorMouse(mouseY));
            return true;
        }
        if (button == 0 && assetScroll.dragging) {
            updateAssetScrollFromMouse(layout(), toEditorMouse(mouseY));
            return true;
        }
        if (button == 0 && profileLoadScroll.dragging) {
            updateProfileLoadScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (button == 0 && targetEntityScroll.dragging) {
            updateTargetEntityScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        // The delta is divided by zoom as well as scale so the node tracks the cursor. A zoom of
        // 0.3 is treated as 0.55, so the node moves about 1.8 times the scaled delta.
        if (button == 0 && patternMakerNodeDragging) {
            double scale = safeScale(renderScale());
            double zoom = Math.max(0.55D, patternMakerZoom);
            movePatternMakerNode(dragX / scale / zoom, dragY / scale / zoom);
            rebuildWidgets();
            return true;
        }
        // Panning is divided by render scale only, not by zoom, so the canvas moves with the
        // cursor at any zoom.
        if (button == 0 && patternMakerPanning) {
            double scale = safeScale(renderScale());
            patternMakerPanX += dragX / scale;
            patternMakerPanY += dragY / scale;
            rebuildWidgets();
            return true;
        }
        if (button == 0 && patternListScroll.dragging) {
            updatePatternListScrollFromMouse(toEditorMouse(mouseY));
            rebuildWidgets();
            return true;
        }
        if (button == 0 && patternInspectorScroll.dragging) {
            updatePatternInspectorScrollFromMouse(toEditorMouse(mouseY));
            rebuildWidgets();
            return true;
        }
        if (button == 0 && hitboxListScroll.dragging) {
            updateHitboxListScrollFromMouse(toEditorMouse(mouseY));
            rebuildWidgets();
            return true;
        }
        if (button == 0 && hitboxInspectorScroll.dragging) {
            updateHitboxInspectorScrollFromMouse(toEditorMouse(mouseY));
            rebuildWidgets();
            return true;
        }
        // Drags no gesture claimed go to the generic dispatcher in editor coordinates, with the
        // raw deltas unchanged.
        return dispatchMouseDragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button, dragX, dragY);
    }

    /*
     * Implements the mob profile editor's mouse-wheel, character and key handling, and the helpers
     * that add labelled rows and text fields to the hitbox inspector. Modal states (the choice menu,
     * save-as, profile load, asset picker, hitbox editor and flyout) are checked before the section
     * content, so an open modal swallows input meant for the form behind it. Wheel handling converts
     * screen coordinates with toEditorMouse and hit-tests them against geometry cached in fields. Row
     * labels and text bindings record the current labelOwner when they are built, so helpers set it to
     * "hitbox" briefly and always restore it.
     */

    /**
     * Wheel events go to the first region that claims them, in order: choice menu, sections panel,
     * completion lists, main form, then modals, the hitbox section and the pattern section.
     * Anything left over falls through to dispatchMouseScrolled.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalScroll, double delta) {
        if (EditorChoiceMenu.wheel(this, delta)) return true;
        if (mainFormVisible() && sectionsPanelFrame(layout()).contains(toEditorMouse(mouseX), toEditorMouse(mouseY))) {
            sectionRows.wheel(toEditorMouse(mouseX), toEditorMouse(mouseY), delta);
            return true;
        }
        for (Map.Entry<String, EditorLabelList> entry : completeLists.entrySet()) {
            if (!completeListActive(entry.getKey())) continue;
            // The target completion list is only scrolled while the pointer is within the main
            // form's clip.
            if (entry.getKey().equals("target")
                    && !inside(toEditorMouse(mouseX), toEditorMouse(mouseY), labelClip("main").x, labelClip("main").y, labelClip("main").w, labelClip("main").h)) continue;
            if (entry.getValue().wheel(toEditorMouse(mouseX), toEditorMouse(mouseY), delta)) return true;
        }
        // The main form scrolls only when no modal or flyout is open. It must show a form section,
        // or the patterns manager with the pointer off its canvas.
        if (!saveAsOpen && !profileLoadOpen && !assetPickerOpen && !hitboxEditorOpen && !flyoutOpen() && (Set.of("overview","stats","rules","targeting").contains(SECTIONS[activeSection]) || "patterns".equals(SECTIONS[activeSection]) && "manager".equals(patternMode) && !managerCanvasContains(toEditorMouse(mouseX), toEditorMouse(mouseY)))) {
            ClipRect clip = labelClip("main");
            double px = toEditorMouse(mouseX), py = toEditorMouse(mouseY);
            if (clip != null && inside(px, py, clip.x, clip.y, clip.w, clip.h) && mainFormContentH > clip.h) {
                // With delta 1, contentH 500 and clip height 200, the scroll drops by 30 and stays
                // within 0..300. rebuildWidgets then moves the widgets to match.
                mainFormScroll = clamp(mainFormScroll - (int)Math.round(delta * 30D), 0, mainFormContentH - clip.h);
                rebuildWidgets();
                return true;
            }
        }
        Layout l = layout();
        double x = toEditorMouse(mouseX), y = toEditorMouse(mouseY);
        // The save-as flyout takes every wheel event so nothing behind it scrolls.
        if (saveAsOpen) return true;
        if (profileLoadOpen) {
            EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(editorWidth(), editorHeight());
            if (inside(x, y, box.listX(), box.listY(), box.listWidth(), box.listHeight())) {
                int rows = EditorJsonViewer.visibleRows(box);
                // Each notch moves by one row, using signum rather than magnitude. The upper bound
                // is the count of filtered entries minus the visible rows, and never below 0.
                profileLoadScroll.value = clamp(profileLoadScroll.value - (int)Math.signum(delta), 0, Math.max(0, filteredProfileLoadEntries().size() - rows));
            }
            return true;
        }
        if (!profileLoadOpen && !assetPickerOpen && !hitboxEditorOpen && !flyoutOpen() && sectionRows.wheel(x, y, delta)) return true;
        // Wheel events over the sections panel are consumed even when sectionRows did not scroll.
        if (sectionsPanelFrame(l).contains(x, y)) return true;
        if (assetPickerOpen) {
            AssetPickerBox box = assetPickerBox(l);
            if (inside(x, y, box.x, box.y, box.w, box.h)) {
                int rows = assetVisibleRows(box);
                assetScroll.value = clamp(assetScroll.value - (int)Math.signum(delta), 0, Math.max(0, filteredAssets().size() - rows));
                return true;
            }
        }
        if (flyoutOpen() && inside(x, y, flyoutX, flyoutY, flyoutW, flyoutH)) {
            List<FlyoutOption> options = flyoutOptions();
            int rows = flyoutVisibleRows(options);
            flyoutScroll.value = clamp(flyoutScroll.value - (int)Math.signum(delta), 0, Math.max(0, options.size() - rows));
            return true;
        }
        // Scrolling inside the modal clip moves the modal content first. The preview scene below
        // is only reached when the pointer is outside that clip.
        if (hitboxEditorOpen) {
            ClipRect clip = labelClip("modal");
            if (inside(x, y, clip.x, clip.y, clip.w, clip.h)) {
                modalScroll = clamp(modalScroll - (int)Math.round(delta * 30D), 0, Math.max(0, modalContentH - clip.h));
                rebuildWidgets();
                return true;
            }
        }
        if (hitboxEditorOpen) {
            HitboxEditorBox box = hitboxEditorBox(l);
            int sceneX = box.x + 16, sceneY = box.y + 42;
            // The scene width is 58% of the box, at most the box width minus 392, and never under
            // 380. For w=1000 that gives min(580, 608) = 580. For w=600, min(348, 208) = 208,
            // which is raised to 380.
            int sceneW = Math.max(380, Math.min((int)(box.w * 0.58D), box.w - 392)), sceneH = box.h - 64;
            if (inside(x, y, sceneX, sceneY, sceneW, sceneH)) {
                double zoomStep = delta > 0D ? 1.12D : 0.89D;
                hitboxPreviewZoom = clamp(hitboxPreviewZoom * zoomStep, 0.5D, 1.8D);
                return true;
            }
            // While the hitbox editor is open the wheel is always consumed, even outside the
            // scene.
            return true;
        }
        if ("hitboxes".equals(SECTIONS[activeSection])) {
            // Floating simulator panels sit above the scene, so zoom applies only when the pointer
            // is off every panel.
            boolean overFloatingPanel = combatSimulatorLayout.overPanel(x, y);
            if (!overFloatingPanel && combatSimulatorLayout.scene().contains(x, y)) {
                combatSimulatorState.zoom(delta > 0D ? 1.12D : 0.89D);
                return true;
            }
            if (inside(x, y, hitboxListX, hitboxListY, hitboxListW, hitboxListVisibleRows * 20)) {
                hitboxListScroll.value = clamp(hitboxListScroll.value - (int)Math.signum(delta), 0, Math.max(0, profile.hitboxes.size() - hitboxListVisibleRows));
                rebuildWidgets();
                return true;
            }
            if (inside(x, y, hitboxInspectorX, hitboxInspectorY, hitboxInspectorW, hitboxInspectorH)) {
                // This step always evaluates to 20 pixels per notch.
                int step = Math.max(16, 10 + 10);
                hitboxInspectorScroll.value = clamp(hitboxInspectorScroll.value - (int)Math.signum(delta) * step, 0, Math.max(0, hitboxInspectorContentH - hitboxInspectorH));
                rebuildWidgets();
                return true;
            }
        }
        if (spellListVisible() && inside(x, y, magicListX(l), magicListY(l), magicListW(l), magicVisibleRows(l) * 20)) {
            // The spell list scrolls one row per notch, across filteredSpells.
            spellScroll.value = clamp(spellScroll.value - (int)Math.signum(delta), 0, Math.max(0, filteredSpells.size() - magicVisibleRows(l)));
            return true;
        }
        if (targetEntitySelectorVisible() && inside(x, y, targetEntityListX, targetEntityListY, targetEntityListW, targetEntityVisibleRows * 20)) {
            targetEntityScroll.value = clamp(targetEntityScroll.value - (int)Math.signum(delta), 0, Math.max(0, filteredTargetEntityEntries().size() - targetEntityVisibleRows));
            return true;
        }
        if ("patterns".equals(SECTIONS[activeSection])) {
            if ("manager".equals(patternMode) && managerCanvasContains(x, y)) {
                double zoomStep = delta > 0D ? 1.12D : 0.89D;
                patternMakerZoom = clamp(patternMakerZoom * zoomStep, 0.55D, 1.8D);
                rebuildWidgets();
                return true;
            }
            if (inside(x, y, patternListX, patternListY, patternListW, patternListVisibleRows * 24)) {
                int total = profile.patterns == null ? 0 : profile.patterns.size();
                // A null pattern list counts as empty, so the upper bound is 0.
                patternListScroll.value = clamp(patternListScroll.value - (int)Math.signum(delta), 0, Math.max(0, total - patternListVisibleRows));
                rebuildWidgets();
                return true;
            }
            if (inside(x, y, patternInspectorX, patternInspectorY, patternInspectorW, patternInspectorH)) {
                int step = Math.max(16, 10 + 10);
                patternInspectorScroll.value = clamp(patternInspectorScroll.value - (int)Math.signum(delta) * step, 0, Math.max(0, patternInspectorContentH - patternInspectorH));
                rebuildWidgets();
                return true;
            }
        }
        // Anything no region claimed goes to the generic widget dispatch.
        return dispatchMouseScrolled(x, y, delta);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // An open choice menu consumes characters first.
        if (EditorChoiceMenu.character(this)) return true;
        TextBinding field = focusedTextField();
        // Only characters from space upward, other than DEL (127), are inserted. They replace the
        // current selection.
        if (field != null && codePoint >= ' ' && codePoint != 127) {
            replaceTextSelection(field, Character.toString(codePoint));
            return true;
        }
        // The save-as and profile-load modals consume stray characters when no field has focus.
        if (saveAsOpen || profileLoadOpen) return true;
        if (hitboxEditorOpen) return true;
        return dispatchCharTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // An open choice menu has first claim on keys.
        if (EditorChoiceMenu.key(this, keyCode)) return true;
        // Escape closes whichever of the two flyouts is open. Save-as is checked first.
        if (saveAsOpen || profileLoadOpen) {
            if (keyCode == KEY_ESCAPE) {
                if (saveAsOpen) closeSaveAsFlyout();
                else closeProfileLoadFlyout();
                rebuildWidgets();
                return true;
            }
        }
        // Enter and keypad Enter confirm the save-as flyout or load the selected profile.
        if (saveAsOpen && (keyCode == KEY_ENTER || keyCode == KEY_KP_ENTER)) { confirmSaveAs(); return true; }
        if (profileLoadOpen && (keyCode == KEY_ENTER || keyCode == KEY_KP_ENTER)) { loadSelectedProfile(); return true; }
        // While a text field has focus, every key is consumed by the branches below, even keys
        // that do nothing.
        TextBinding field = focusedTextField();
        if (field != null) {
            if (keyCode == KEY_ESCAPE) { blurFocusedTextField(); return true; }
            if (keyCode == KEY_ENTER || keyCode == KEY_KP_ENTER) { blurFocusedTextField(); return true; }
            boolean control = (modifiers & MOD_CONTROL) != 0;
            boolean shift = (modifiers & MOD_SHIFT) != 0;
            // Ctrl+A selects all: anchor 0, caret at the end.
            if (control && keyCode == KEY_A) {
                focusedFieldAnchor = 0;
                focusedFieldCaret = field.value.length();
                return true;
            }
            if (control && keyCode == KEY_C) { copyTextSelection(field); return true; }
            if (control && keyCode == KEY_X) {
                copyTextSelection(field);
                // Cut copies first and then clears the text only when there is a selection.
                if (hasTextSelection()) replaceTextSelection(field, "");
                return true;
            }
            if (control && keyCode == KEY_V) {
                replaceTextSelection(field, clipboardText());
                return true;
            }
            if (keyCode == KEY_BACKSPACE) {
                if (hasTextSelection()) replaceTextSelection(field, "");
                else if (focusedFieldCaret > 0) { focusedFieldAnchor = focusedFieldCaret - 1; replaceTextSelection(field, ""); }
                return true;
            }
            if (keyCode == KEY_DELETE) {
                if (hasTextSelection()) replaceTextSelection(field, "");
                else if (focusedFieldCaret < field.value.length()) { focusedFieldAnchor = focusedFieldCaret + 1; replaceTextSelection(field, ""); }
                return true;
            }
            if (keyCode == KEY_LEFT || keyCode == KEY_RIGHT) {
                int direction = keyCode == KEY_LEFT ? -1 : 1;
                // Without Shift, an existing selection collapses to its left or right edge.
                // Control jumps to 0 or the text length. Otherwise the caret moves by one. For
                // example, caret 5 and anchor 2 with Left gives 2.
                int next = !shift && hasTextSelection()
                        ? (direction < 0 ? Math.min(focusedFieldCaret, focusedFieldAnchor) : Math.max(focusedFieldCaret, focusedFieldAnchor))
                        : control
                        ? (direction < 0 ? 0 : field.value.length())
                        : clamp(focusedFieldCaret + direction, 0, field.value.length());
                focusedFieldCaret = next;
                // Shift keeps the anchor, so the selection grows or shrinks. Without Shift the
                // anchor follows the caret.
                if (!shift) focusedFieldAnchor = next;
                return true;
            }
            if (keyCode == KEY_HOME || keyCode == KEY_END) {
                focusedFieldCaret = keyCode == KEY_HOME ? 0 : field.value.length();
                if (!shift) focusedFieldAnchor = focusedFieldCaret;
                return true;
            }
            // Insert only flips the overwrite flag.
            if (keyCode == KEY_INSERT) {
                focusedFieldOverwrite = !focusedFieldOverwrite;
                return true;
            }
            return true;
        }
        // Simulator shortcuts apply only on the hitboxes section with no field, modal or flyout
        // active.
        boolean simulatorShortcut = field == null && !hitboxEditorOpen && !assetPickerOpen && !profileLoadOpen
                && !saveAsOpen && !flyoutOpen() && "hitboxes".equals(SECTIONS[activeSection]);
        // Escape leaves scene focus before it can reach the generic close path.
        if (simulatorShortcut && keyCode == KEY_ESCAPE && combatSimulatorState.sceneFocused()) {
            combatSimulatorState.exitSceneFocus();
            rebuildWidgets();
            return true;
        }
        if (simulatorShortcut && keyCode == KEY_F) {
            combatSimulatorState.toggleSceneFocused();
            rebuildWidgets();
            return true;
        }
        // Closing the hitbox editor also clears every drag flag and the move handle, so no drag
        // carries over to the next opening.
        if (hitboxEditorOpen && keyCode == KEY_ESCAPE) {
            hitboxEditorOpen = false;
            hitboxPreviewMoving = false;
            hitboxPreviewRotating = false;
            hitboxPreviewPanning = false;
            hitboxTimelineDragging = false;
            hitboxPreviewMoveHandle = "";
            rebuildWidgets();
            return true;
        }
        // Other keys are swallowed while the hitbox editor is open.
        if (hitboxEditorOpen) return true;
        // In the patterns manager, Delete removes the active step, or the event flow when no step
        // is active.
        if (keyCode == KEY_DELETE && "patterns".equals(SECTIONS[activeSection]) && "manager".equals(patternMode)) {
            if (activeManagerStep >= 0) deleteManagerStep();
            else deletePatternEventFlow();
            rebuildWidgets();
            return true;
        }
        // Enter is consumed here so it never reaches widgets or closes the screen.
        if (keyCode == KEY_ENTER || keyCode == KEY_KP_ENTER) return true;
        boolean handled = dispatchKeyPressed(keyCode, scanCode, modifiers);
        // Escape closes the screen only if no widget handled it.
        if (!handled && keyCode == KEY_ESCAPE) { requestClose(); handled = true; }
        return handled;
    }

    /**
     * Queues a label and a value, plus "-" and "+" buttons at the right edge that run the callback
     * and then rebuild. The value sits at width minus 196, kept within 166..300, so width 400 puts
     * it at x+204.
     */
    private void addStepper(int x, int y, int width, String label, String value, Runnable minus, Runnable plus) {
        rowTexts.add(new RowText(x, y + 6, label, MUTED));
        int valueX = x + Math.min(300, Math.max(166, width - 196));
        rowTexts.add(new RowText(valueX, y + 6, value, TEXT));
        addButton(x + width - 82, y, 36, "-", b -> { minus.run(); rebuildWidgets(); });
        addButton(x + width - 40, y, 36, "+", b -> { plus.run(); rebuildWidgets(); });
    }

    /**
     * Text that does not parse leaves the value unchanged. Parsed values are clamped into [min,
     * max] before the setter runs.
     */
    private void addNumberField(String id, int x, int y, String label, double value, double min, double max, DoubleSetter setter) {
        rowTexts.add(new RowText(x, y + 5, label, MUTED));
        addTextField(id, x + 166, y, 122, format(value), text -> {
            Double parsed = parseDouble(text);
            if (parsed != null) setter.set(clamp(parsed, min, max));
        });
    }

    /**
     * Same parse-and-clamp rule as addNumberField, but with the label and field positions and the
     * field width chosen by the caller.
     */
    private void addHitboxDefinitionDoubleField(String id, int labelX, int fieldX, int y, int fieldW, String label, double value, double min, double max, DoubleSetter setter) {
        rowTexts.add(new RowText(labelX, y + 5, label, MUTED));
        addTextField(id, fieldX, y, fieldW, format(value), text -> {
            Double parsed = parseDouble(text);
            if (parsed != null) setter.set(clamp(parsed, min, max));
        });
    }

    /**
     * Integer version. The text must parse as an integer and is clamped into [min, max].
     */
    private void addHitboxDefinitionIntegerField(String id, int labelX, int fieldX, int y, int fieldW, String label, int value, int min, int max, IntSetter setter) {
        rowTexts.add(new RowText(labelX, y + 5, label, MUTED));
        addTextField(id, fieldX, y, fieldW, Integer.toString(value), text -> {
            Integer parsed = parseInteger(text);
            if (parsed != null) setter.set(clamp(parsed, min, max));
        });
    }

    /**
     * Converts an inspector content offset to screen Y. For example, top 100, offset 60 and scroll
     * 20 give 140.
     */
    private int hitboxInspectorScreenY(int contentY) {
        return hitboxInspectorY + contentY - hitboxInspectorScroll.value;
    }

    /**
     * The result depends only on the inspector having a positive height. Rows are added whatever
     * their offset and rely on clipping.
     */
    private boolean hitboxInspectorRowVisible(int contentY, int height) {
        return hitboxInspectorH > 0;
    }

    /**
     * labelOwner is restored in finally so a failure cannot leave later labels marked as
     * hitbox-owned.
     */
    private void addHitboxInspectorSection(int contentY, String label) {
        String previousOwner = labelOwner;
        labelOwner = "hitbox";
        try {
            if (hitboxInspectorRowVisible(contentY, 16)) {
                rowTexts.add(new RowText(hitboxInspectorX + 10, hitboxInspectorScreenY(contentY) + 3, label == null ? "" : label, BLUE));
            }
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * The visibility check uses contentY minus 2, and the text is placed at contentY itself.
     */
    private void addHitboxInspectorRowText(int x, int contentY, String text, int color) {
        String previousOwner = labelOwner;
        labelOwner = "hitbox";
        try {
            if (hitboxInspectorRowVisible(contentY - 2, 16)) {
                rowTexts.add(new RowText(x, hitboxInspectorScreenY(contentY), text, color));
            }
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * Both the label and the field binding are tagged "hitbox", because TextBinding also captures
     * labelOwner.
     */
    private void addHitboxInspectorTextField(String id, int labelX, int fieldX, int contentY, int fieldW, String label, String value, TextSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "hitbox";
        try {
            if (hitboxInspectorRowVisible(contentY, 18)) {
                int y = hitboxInspectorScreenY(contentY);
                rowTexts.add(new RowText(labelX, y + 5, label, MUTED));
                addTextField(id, fieldX, y, fieldW, value, setter);
            }
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * The double field is built at the scrolled screen Y, with owner set to "hitbox" for the
     * duration of the call.
     */
    private void addHitboxInspectorDoubleField(String id, int labelX, int fieldX, int contentY, int fieldW, String label, double value, double min, double max, DoubleSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "hitbox";
        try {
            if (hitboxInspectorRowVisible(contentY, 18)) {
                addHitboxDefinitionDoubleField(id, labelX, fieldX, hitboxInspectorScreenY(contentY), fieldW, label, value, min, max, setter);
            }
        } finally {
            labelOwner = previousOwner;
        }
    }

    /*
     * Builds the widget lists for a mob profile editor screen and runs its own text-field editing.
     * Each control becomes an invisible vanilla button or a TextBinding, and its look is recorded in
     * styledButtons and rowTexts so it can be drawn elsewhere. The pattern and hitbox inspector
     * helpers turn scrolled content coordinates into screen coordinates, skip rows the visibility
     * check rejects, and tag what they add with labelOwner, restoring the previous owner in a finally
     * block. Every text edit goes through replaceTextSelection, which updates the field, its draft and
     * the bound setter, and for search fields also resets scroll and list state, so typed text
     * survives a rebuild of the widgets.
     */

        /**
         * Adds a labelled integer field inside the hitbox inspector, tagged "hitbox", and skips it
         * when hitboxInspectorRowVisible rejects the 18 pixel row; the finally block restores the
         * owner even on the early return.
         */
        private void addHitboxInspectorIntegerField(String id, int labelX, int fieldX, int contentY, int fieldW, String label, int value, int min, int max, IntSetter setter) {
            String previousOwner = labelOwner;
            labelOwner = "hitbox";
            try {
                if (!hitboxInspectorRowVisible(contentY, 18)) {
                    return;
                }
                addHitboxDefinitionIntegerField(id, labelX, fieldX, hitboxInspectorScreenY(contentY), fieldW, label, value, min, max, setter);
            } finally {
                labelOwner = previousOwner;
            }
        }

        /**
         * Adds a hitbox inspector button tagged "hitbox", checking a 20 pixel row height because
         * buttons are 20 pixels tall.
         */
        private void addHitboxInspectorButton(int x, int contentY, int width, String label, Button.OnPress press) {
            String previousOwner = labelOwner;
            labelOwner = "hitbox";
            try {
                if (!hitboxInspectorRowVisible(contentY, 20)) {
                    return;
                }
                addButton(x, hitboxInspectorScreenY(contentY), width, label, press);
            } finally {
                labelOwner = previousOwner;
            }
        }

        /**
         * Same as addHitboxInspectorButton but for a switch, which addSwitchButton widens to at
         * least 70 pixels.
         */
        private void addHitboxInspectorSwitch(int x, int contentY, int width, String label, boolean on, Button.OnPress press) {
            String previousOwner = labelOwner;
            labelOwner = "hitbox";
            try {
                if (!hitboxInspectorRowVisible(contentY, 20)) {
                    return;
                }
                addSwitchButton(x, hitboxInspectorScreenY(contentY), width, label, on, press);
            } finally {
                labelOwner = previousOwner;
            }
        }

    /**
     * Puts the label 5 pixels lower so it lines up with the text, and the field 166 pixels to the
     * right at a requested width of 122. Text that parseInteger rejects (returns null) leaves the
     * setter uncalled, so the model keeps its old value while the user types; a parsed value goes
     * through clamp with min and max, so with min 0 and max 200, typing 250 should store 200.
     */
    private void addIntegerField(String id, int x, int y, String label, int value, int min, int max, IntSetter setter) {
        rowTexts.add(new RowText(x, y + 5, label, MUTED));
        addTextField(id, x + 166, y, 122, Integer.toString(value), text -> {
            Integer parsed = parseInteger(text);
            if (parsed != null) {
                setter.set(clamp(parsed, min, max));
            }
        });
    }

    /**
     * Turns a content offset into a screen y; with patternInspectorY 100, contentY 52 and a scroll
     * of 30, the row lands at 122.
     */
    private int patternInspectorScreenY(int contentY) {
        return patternInspectorY + contentY - patternInspectorScroll.value;
    }

    /**
     * The result depends only on patternInspectorH being positive; contentY and height do not
     * change it.
     */
    private boolean patternInspectorRowVisible(int contentY, int height) {
        return patternInspectorH > 0;
    }

    /**
     * Pattern helpers below all follow one shape: set labelOwner to "pattern", check visibility,
     * convert contentY to a screen y, add the control, then restore the previous owner in finally.
     */
    private void addPatternRowText(int x, int contentY, String text, int color) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY - 2, 14)) {
                return;
            }
            rowTexts.add(new RowText(x, patternInspectorScreenY(contentY), text, color));
        } finally {
            labelOwner = previousOwner;
        }
    }

    private void addPatternTextField(String id, int x, int contentY, int width, String value, TextSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 18)) {
                return;
            }
            addTextField(id, x, patternInspectorScreenY(contentY), width, value, setter);
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * The label and field layout comes from addNumberField; only the owner tag and the scroll
     * offset are added here.
     */
    private void addPatternNumberField(String id, int x, int contentY, String label, double value, double min, double max, DoubleSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 18)) {
                return;
            }
            addNumberField(id, x, patternInspectorScreenY(contentY), label, value, min, max, setter);
        } finally {
            labelOwner = previousOwner;
        }
    }

    private void addPatternIntegerField(String id, int x, int contentY, String label, int value, int min, int max, IntSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 18)) {
                return;
            }
            addIntegerField(id, x, patternInspectorScreenY(contentY), label, value, min, max, setter);
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * Like addPatternNumberField but with separate label and field x positions and a chosen field
     * width. The field shows format(value), and only text that parseDouble accepts reaches the
     * setter, clamped to min..max.
     */
    private void addPatternNumberFieldAt(String id, int labelX, int fieldX, int contentY, int fieldW, String label, double value, double min, double max, DoubleSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 18)) {
                return;
            }
            int y = patternInspectorScreenY(contentY);
            rowTexts.add(new RowText(labelX, y + 5, label, MUTED));
            addTextField(id, fieldX, y, fieldW, format(value), text -> {
                Double parsed = parseDouble(text);
                if (parsed != null) setter.set(clamp(parsed, min, max));
            });
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * Integer twin of addPatternNumberFieldAt, showing the plain decimal value and ignoring text
     * that parseInteger rejects.
     */
    private void addPatternIntegerFieldAt(String id, int labelX, int fieldX, int contentY, int fieldW, String label, int value, int min, int max, IntSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 18)) {
                return;
            }
            int y = patternInspectorScreenY(contentY);
            rowTexts.add(new RowText(labelX, y + 5, label, MUTED));
            addTextField(id, fieldX, y, fieldW, Integer.toString(value), text -> {
                Integer parsed = parseInteger(text);
                if (parsed != null) setter.set(clamp(parsed, min, max));
            });
        } finally {
            labelOwner = previousOwner;
        }
    }

    private void addPatternButton(int x, int contentY, int width, String label, Button.OnPress press) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 20)) {
                return;
            }
            addButton(x, patternInspectorScreenY(contentY), width, label, press);
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * Draws a greyed button in the inspector; since no widget is registered, there is nothing to
     * receive clicks.
     */
    private void addPatternDisabledButton(int x, int contentY, int width, String label) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 20)) {
                return;
            }
            addDisabledButton(x, patternInspectorScreenY(contentY), width, label);
        } finally {
            labelOwner = previousOwner;
        }
    }

    private void addPatternSwitchButton(int x, int contentY, int width, String label, boolean on, Button.OnPress press) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 20)) {
                return;
            }
            addSwitchButton(x, patternInspectorScreenY(contentY), width, label, on, press);
        } finally {
            labelOwner = previousOwner;
        }
    }

        /**
         * Applies EditorControlStyle.actionWidth for the label and delegates as a non-tab button
         * with section index -1.
         */
        private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
            width = EditorControlStyle.actionWidth(label, width);
            return addButton(x, y, width, label, press, false, -1);
        }

        /**
         * Buttons are always 20 pixels tall and at least 24 wide after actionWidth. The press is
         * wrapped by EditorChoiceMenu.action before it reaches the widget. A label that
         * EditorControlStyle.isFind accepts gets its description as the widget message, while the
         * StyledButton still keeps the raw label.
         */
        private Button addButton(int x, int y, int width, String label, Button.OnPress press, boolean tabButton, int sectionIndex) {
            width = EditorControlStyle.actionWidth(label, width);
            int safeWidth = Math.max(24, width);
            InvisibleButton button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, 20, EditorChoiceMenu.action(press)));
            button.setMessage(CnpcIronsText.literal(label == null ? "" : label));
            if (EditorControlStyle.isFind(label)) {
                button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
            }
            styledButtons.add(new StyledButton(button, x, y, safeWidth, label == null ? "" : label, tabButton, sectionIndex, false));
            return button;
        }

        /**
         * Uses a 70 pixel minimum so the on/off state has room, and flags the StyledButton as a
         * switch carrying the current state.
         */
        private Button addSwitchButton(int x, int y, int width, String label, boolean on, Button.OnPress press) {
            int safeWidth = Math.max(70, width);
            InvisibleButton button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, 20, EditorChoiceMenu.action(press)));
            button.setMessage(CnpcIronsText.literal(label == null ? "" : label));
            styledButtons.add(new StyledButton(button, x, y, safeWidth, label == null ? "" : label, false, -1, false, true, on, false));
            return button;
        }

        /**
         * Like addSwitchButton with a 44 pixel minimum, but the StyledButton is flagged as a
         * toggle instead of a switch.
         */
        private Button addToggleButton(int x, int y, int width, String label, boolean on, Button.OnPress press) {
            int safeWidth = Math.max(44, width);
            InvisibleButton button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, 20, EditorChoiceMenu.action(press)));
            button.setMessage(CnpcIronsText.literal(label == null ? "" : label));
            styledButtons.add(new StyledButton(button, x, y, safeWidth, label == null ? "" : label, false, -1, false, false, on, true));
            return button;
        }

    /**
     * Only records a StyledButton with a null widget and the disabled flag set; nothing is passed
     * to addRenderableWidget.
     */
    private void addDisabledButton(int x, int y, int width, String label) {
        styledButtons.add(new StyledButton(null, x, y, Math.max(24, width), label == null ? "" : label, false, -1, true));
    }

    /**
     * The three list searches are limited to 64 characters and every other field to 160. Hitbox
     * ids use a 48 pixel minimum width, for example a requested 30 becomes 48, and all others use
     * 80. If this id is focused and has a draft, the draft replaces the passed value, so a rebuild
     * in the middle of an edit does not reset what was typed.
     */
    private void addTextField(String id, int x, int y, int width, String value, TextSetter setter) {
        int maxLength = "spell_search".equals(id) || "asset_search".equals(id) || "profile_load_search".equals(id) ? 64 : 160;
        int minWidth = isCompactHitboxTextField(id) ? 48 : 80;
        String safeValue = value == null ? "" : value;
        if (id != null && id.equals(focusedField) && textFieldDrafts.containsKey(id)) {
            safeValue = textFieldDrafts.get(id);
        }
        textFields.add(new TextBinding(id, x, y, Math.max(minWidth, width), safeValue, maxLength, setter));
    }

    /**
     * Matches by id prefix, so every field in the hitbox editor, definition, target and model
     * groups gets the narrower minimum width.
     */
    private boolean isCompactHitboxTextField(String id) {
        return id != null
                && (id.startsWith("hitbox_editor_")
                || id.startsWith("hitbox_definition_")
                || id.startsWith("hitbox_target_")
                || id.startsWith("hitbox_model_"));
    }

    /**
     * Linear search by id; returns null when nothing is focused or the focused id is missing from
     * the current layout.
     */
    private TextBinding focusedTextField() {
        for (TextBinding field : textFields) {
            if (field.id.equals(focusedField)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Copies the field's text into the draft so later rebuilds keep it, puts the caret where the
     * mouse clicked, and sets the anchor to the caret so focusing never starts with a selection.
     */
    private void focusTextField(TextBinding field, double mouseX) {
        if (field == null) {
            return;
        }
        focusedField = field.id;
        textFieldDrafts.put(field.id, field.value);
        focusedFieldCaret = textCaretAt(field, mouseX);
        focusedFieldAnchor = focusedFieldCaret;
        focusedFieldOverwrite = false;
    }

    /**
     * Treats text as starting 6 pixels inside the field and walks growing prefixes, placing the
     * caret before a character when the click falls left of that character's midpoint. With "ab",
     * prefix widths 6 and 12, and a click 4 pixels in: 4 is not below 3, then 4 is below 9, so it
     * returns 1, after the "a". A click past every midpoint returns the full length.
     */
    private int textCaretAt(TextBinding field, double mouseX) {
        if (field == null || field.value == null || field.value.isEmpty()) {
            return 0;
        }
        int relativeX = Math.max(0, (int) Math.round(mouseX - field.x - 6.0D));
        int previousWidth = 0;
        for (int index = 1; index <= field.value.length(); index++) {
            int width = font.width(field.value.substring(0, index));
            if (relativeX < previousWidth + ((width - previousWidth) / 2)) {
                return index - 1;
            }
            previousWidth = width;
        }
        return field.value.length();
    }

    /**
     * Drops the draft so the next rebuild shows the model value again, then clears focus,
     * selection and overwrite mode.
     */
    private void blurFocusedTextField() {
        if (!focusedField.isBlank()) {
            textFieldDrafts.remove(focusedField);
        }
        focusedField = "";
        focusedFieldCaret = 0;
        focusedFieldAnchor = 0;
        focusedFieldOverwrite = false;
    }

    private boolean hasTextSelection() {
        return focusedFieldCaret != focusedFieldAnchor;
    }

    /**
     * Replaces the selection, or inserts at the caret when there is none; an empty replacement
     * deletes the selection. Start and end are ordered and clamped so stale caret values cannot
     * index past the text.
     */
    private void replaceTextSelection(TextBinding field, String replacement) {
        if (field == null) {
            return;
        }
        String current = field.value == null ? "" : field.value;
        int start = clamp(Math.min(focusedFieldCaret, focusedFieldAnchor), 0, current.length());
        int end = clamp(Math.max(focusedFieldCaret, focusedFieldAnchor), start, current.length());
        String cleanReplacement = cleanTextInput(replacement);
        // Overwrite with no selection covers as many characters as are being inserted, but never
        // past the end of the text.
        if (focusedFieldOverwrite && start == end && !cleanReplacement.isEmpty()) {
            end = Math.min(current.length(), start + cleanReplacement.length());
        }

        // Room is maxLength minus what is left once the selection is removed; with a limit of 64,
        // 60 characters and 2 selected, 6 of a 10 character paste are kept.
        int available = Math.max(0, field.maxLength - (current.length() - (end - start)));
        if (cleanReplacement.length() > available) {
            cleanReplacement = cleanReplacement.substring(0, available);
        }
        String updated = current.substring(0, start) + cleanReplacement + current.substring(end);
        field.value = updated;
        // The caret moves to the end of the inserted text and the selection collapses; the draft
        // and the setter both receive the new text on every edit, not only on blur.
        focusedFieldCaret = start + cleanReplacement.length();
        focusedFieldAnchor = focusedFieldCaret;
        textFieldDrafts.put(field.id, updated);
        field.setter.set(updated);
        updateTextFieldDependentState(field.id);
    }

    /**
     * Removes control characters below 32, such as newlines and tabs, and DEL (127), so pasted
     * text stays on one line; null or empty input gives "".
     */
    private String cleanTextInput(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        StringBuilder clean = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character >= 32 && character != 127) {
                clean.append(character);
            }
        }
        return clean.toString();
    }

    /**
     * Runs only for the five search ids. Any search change resets all five scrollbars and every
     * list present in completeLists, not only the one tied to that search, then refilters.
     */
    private void updateTextFieldDependentState(String id) {
        if (!("spell_search".equals(id) || "asset_search".equals(id) || "target_entity_search".equals(id) || "profile_load_search".equals(id) || "flyout_mob_effect_search".equals(id))) {
            return;
        }
        spellScroll.value = 0;
        if (completeLists.containsKey("spell")) {
            completeLists.get("spell").reset();
        }
        assetScroll.value = 0;
        if (completeLists.containsKey("asset")) {
            completeLists.get("asset").reset();
        }
        targetEntityScroll.value = 0;
        if (completeLists.containsKey("target")) {
            completeLists.get("target").reset();
        }
        profileLoadScroll.value = 0;
        if (completeLists.containsKey("load")) {
            completeLists.get("load").reset();
        }
        flyoutScroll.value = 0;
        if (completeLists.containsKey("flyout")) {
            completeLists.get("flyout").reset();
        }
        updateFiltered();
    }

    /**
     * Does nothing without a selection; the bounds are clamped to the text so the substring cannot
     * go out of range.
     */
    private void copyTextSelection(TextBinding field) {
        if (field == null || !hasTextSelection()) {
            return;
        }
        int start = clamp(Math.min(focusedFieldCaret, focusedFieldAnchor), 0, field.value.length());
        int end = clamp(Math.max(focusedFieldCaret, focusedFieldAnchor), start, field.value.length());
        setClipboardText(field.value.substring(start, end));
    }

    /**
     * Gives an empty string when there is no client instance or keyboard handler, or when reading
     * throws a RuntimeException.
     */
    private String clipboardText() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            return minecraft != null && minecraft.keyboardHandler != null ? minecraft.keyboardHandler.getClipboard() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Writes an empty string for null; a missing client or keyboard handler makes this a no-op.
     */
    private void setClipboardText(String value) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null && minecraft.keyboardHandler != null) {
                minecraft.keyboardHandler.setClipboard(value == null ? "" : value);
            }
        } catch (RuntimeException ignored) {
            // Clipboard failures are ignored.
        }
    }

    /**
     * Four rows 26 pixels apart. Each reads the stored action value with actionDouble, passing a
     * default as the third argument: the profile's base attack damage, the pattern range, 10
     * recovery ticks or 0 knockback. Each writes back under the same key. Recovery is cast from
     * double to int, so a stored 12.7 shows as 12.
     */
    private void addPatternBasicAttackControls(int x, int y, MobProfileDocument.MobAction action, MobProfileDocument.MobPattern pattern) {
        addPatternNumberField("basic_damage", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.basic.damage"), actionDouble(action, "damage", profile.base.attackDamage), 0D, 2048D, value -> action.put("damage", value));
        y += 26;
        addPatternNumberField("basic_range", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.basic.range"), actionDouble(action, "range", pattern.range), 0D, 128D, value -> action.put("range", value));
        y += 26;
        addPatternIntegerField("basic_recovery", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.basic.recovery"), (int) actionDouble(action, "recoveryTicks", 10D), 0, 200, value -> action.put("recoveryTicks", value));
        y += 26;
        addPatternNumberField("basic_knockback", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.basic.knockback"), actionDouble(action, "knockback", 0D), 0D, 8D, value -> action.put("knockback", value));
    }

    /**
     * ensureHitboxReference runs first so hitboxForAction below sees a reference. The summary is
     * built from the hitbox looked up here, so it reflects the state at this build, and the
     * buttons that change it call rebuildWidgets.
     */
    private void addPatternHitboxControls(int x, int y, MobProfileDocument.MobAction action, MobProfileDocument.MobPattern pattern) {
        ensureHitboxReference(action, pattern);
        MobProfileDocument.HitboxDefinition hitbox = hitboxForAction(action);
        // A separate copy of y because y is reassigned later and the lambda can only capture an
        // effectively final value.
        int selectY = y;
        // The flyout opens directly under the button: the row's screen y plus the 20 pixel button
        // height plus a 2 pixel gap.
        addPatternButton(x + 116, y, 180, hitbox == null ? tr("editor.lorvifen_battleworks.mob_profile_editor.none") : hitbox.name,
                b -> openFlyout("pattern_hitbox_select", x + 116, patternInspectorScreenY(selectY) + 20 + 2, 180));
        // With no hitbox assigned, a new definition is created and its id stored in the action
        // before switching to the hitboxes section with it selected. Focus is cleared and the
        // hitbox editor and flyout are closed before the rebuild, so nothing from this inspector
        // stays open.
        addPatternButton(x + 302, y, 72, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.edit"), b -> {
            MobProfileDocument.HitboxDefinition selected = hitboxForAction(action);
            if (selected == null) {
                selected = createHitboxDefinition();
                action.put("hitboxId", selected.id);
            }
            activeHitbox = hitboxIndex(selected.id);
            activeSection = sectionIndex("hitboxes");
            focusedField = "";
            hitboxEditorOpen = false;
            closeFlyout();
            rebuildWidgets();
        });
        addPatternRowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reference"), BLUE);
        y += 30;
        // Flips the source between "drm" and "bettercombat" based on its current state. When the
        // result is humanoid and no humanoid clip is set, a default clip is filled in so the
        // action never switches to that source with a blank clip.
        addPatternButton(x + 116, y, 180, humanoidAnimationSourceLabel(action), b -> {
            action.put("animationSource", isHumanoidAnimation(action) ? "drm" : "bettercombat");
            if (isHumanoidAnimation(action) && actionString(action, "humanoidAnimation", "").isBlank()) {
                action.put("humanoidAnimation", "bettercombat:one_handed_slash_horizontal_right");
            }
            rebuildWidgets();
        });
        addPatternRowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation_source"), MUTED);
        y += 30;
        int animationY = y;
        addPatternButton(x + 116, y, 180, hitboxAnimationId(action),
                b -> openFlyout("hitbox_animation_clip", x + 116, patternInspectorScreenY(animationY) + 20 + 2, 180));
        addPatternRowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation"), MUTED);
        y += 30;
        // The upper bound is the pattern duration but at least 1, so a pattern with a duration of
        // 0 still allows ticks 0 and 1.
        addPatternIntegerField("hitbox_time_ticks", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.time"), scheduledHitboxTick(pattern, action), 0, Math.max(1, pattern.durationTicks), value -> setHitboxScheduleTick(pattern, action, value));
        y += 26;
        // Shows the scheduled tick, the duration (at least 1), the hitbox damage or the profile's
        // base damage when there is no hitbox, and the shape label or the "none" text.
        String summary = tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.summary",
                Integer.toString(scheduledHitboxTick(pattern, action)),
                Integer.toString(Math.max(1, pattern.durationTicks)),
                format(hitbox == null ? profile.base.attackDamage : hitbox.attackDamage),
                hitbox == null ? tr("editor.lorvifen_battleworks.mob_profile_editor.none") : hitboxShapeLabel(hitbox.shape));
        addPatternRowText(x, y + 6, summary, TEXT);
    }

    /*
     * Editing logic for a mob profile document: it adds, copies and deletes attack patterns and hitbox
     * definitions, and gives each pattern one main action. The main action is a basic attack, a spell
     * cast or a hitbox attack, and the three are mutually exclusive. Patterns and hitboxes are changed
     * in place on profile. Spell defaults come from the draft spell config. The activePattern,
     * activeHitbox and activeHitboxPoint indices track the selection and are moved or clamped after
     * every insert, removal or point reseed. Action helpers share one rule: removeExclusiveActions
     * runs before a new main action is added, so at most one of the three kinds survives.
     */

    /**
     * Appends a blank pattern and selects it. The id and number come from the list size plus one,
     * so a profile with two patterns yields "pattern_3". The range is at least 1.0 even when
     * patternDistance is zero or negative. The profile is also switched on.
     */
    private void addEmptyPattern() {
        ensurePatternList();
        MobProfileDocument.MobPattern pattern = new MobProfileDocument.MobPattern();
        int number = profile.patterns.size() + 1;
        pattern.id = "pattern_" + number;
        pattern.name = tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.default_name", Integer.toString(number));
        pattern.range = Math.max(1.0, profile.base.patternDistance);
        profile.patterns.add(pattern);
        activePattern = profile.patterns.size() - 1;
        profile.enabled = true;
    }

    /**
     * Builds on addEmptyPattern and then reads the new pattern back through selectedPattern. This
     * works because addEmptyPattern has just pointed activePattern at the appended entry.
     */
    private void addBasicAttackPattern() {
        addEmptyPattern();
        MobProfileDocument.MobPattern pattern = selectedPattern();
        if (pattern == null) return;
        pattern.name = tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.basic_name");
        pattern.range = Math.max(1.0, profile.base.patternDistance);
        pattern.durationTicks = 18;
        pattern.cooldownTicks = 20;
        ensureBasicAttackAction(pattern);
    }

    /**
     * Spell pattern timing comes from the draft. With windupTicks 20 the duration is 28 ticks, and
     * a very negative windup still gives at least 1 tick. The cooldown is copied without a lower
     * bound here, but ensureSpellAction floors it at 0 inside the cast action.
     */
    private void addSpellPattern() {
        addEmptyPattern();
        MobProfileDocument.MobPattern pattern = selectedPattern();
        if (pattern == null) return;
        pattern.name = tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.spell_name");
        pattern.range = Math.max(1.0, draft.range);
        pattern.durationTicks = Math.max(1, draft.windupTicks + 8);
        pattern.cooldownTicks = draft.cooldownTicks;
        pattern.tags.add("magic");
        pattern.tags.add("irons_spellbooks");
        ensureSpellAction(pattern);
    }

    /**
     * The copy is taken from the document returned by profile.copy(), at the same index as the
     * selected pattern. The bounds are checked again against that document's list. The copy is
     * inserted right after the original and becomes the selection, and its id goes through
     * uniquePatternId so it cannot collide.
     */
    private void duplicateSelectedPattern() {
        ensurePatternList();
        MobProfileDocument.MobPattern current = selectedPattern();
        if (current == null) return;
        MobProfileDocument copyDocument = profile.copy();
        if (copyDocument.patterns == null || activePattern < 0 || activePattern >= copyDocument.patterns.size()) return;
        MobProfileDocument.MobPattern copy = copyDocument.patterns.get(activePattern);
        copy.id = uniquePatternId(copy.id + "_copy");
        copy.name = copy.name + " " + tr("editor.lorvifen_battleworks.mob_profile_editor.default.copy_suffix");
        profile.patterns.add(activePattern + 1, copy);
        activePattern++;
    }

    /**
     * The index is clamped before removal so a stale selection cannot go out of range. After
     * removal the same index now points at the next pattern, or at the new last one. When the list
     * empties it becomes 0.
     */
    private void deleteSelectedPattern() {
        ensurePatternList();
        if (profile.patterns.isEmpty()) return;
        activePattern = clamp(activePattern, 0, profile.patterns.size() - 1);
        profile.patterns.remove(activePattern);
        activePattern = clamp(activePattern, 0, Math.max(0, profile.patterns.size() - 1));
    }

    /**
     * Other exclusive actions are stripped first. If a basic attack is already present nothing
     * more is added, so calling this again keeps the existing damage and range values. Otherwise a
     * face_target action followed by the attack goes into the pattern's first event.
     */
    private void ensureBasicAttackAction(MobProfileDocument.MobPattern pattern) {
        if (pattern == null) return;
        removeExclusiveActions(pattern, "drm:basic_attack");
        MobProfileDocument.MobAction existing = selectedBasicAttackAction(pattern);
        if (existing != null) {
            return;
        }
        MobProfileDocument.MobEvent event = ensurePrimaryEvent(pattern);
        event.actions.add(MobProfileDocument.MobAction.simple("drm:face_target"));
        MobProfileDocument.MobAction attack = MobProfileDocument.MobAction.simple("drm:basic_attack");
        attack.put("damage", Math.max(1.0, profile.base.attackDamage));
        attack.put("range", Math.max(1.0, pattern.range));
        attack.put("recoveryTicks", 10);
        attack.put("knockback", 0.0);
        event.actions.add(attack);
    }

    /**
     * Mirrors ensureBasicAttackAction for spells. Spell id, level, windup and animation flag come
     * from the draft, and cooldown and range come from the pattern. Adding a cast also sets the
     * profile-wide magic provider.
     */
    private void ensureSpellAction(MobProfileDocument.MobPattern pattern) {
        if (pattern == null) return;
        removeExclusiveActions(pattern, "irons_spellbooks:cast_spell");
        MobProfileDocument.MobAction existing = selectedSpellAction(pattern);
        if (existing != null) {
            return;
        }
        MobProfileDocument.MobEvent event = ensurePrimaryEvent(pattern);
        event.actions.add(MobProfileDocument.MobAction.simple("drm:face_target"));
        MobProfileDocument.MobAction cast = MobProfileDocument.MobAction.simple("irons_spellbooks:cast_spell");
        cast.put("spellId", draft.spellId);
        cast.put("level", draft.level);
        cast.put("windupTicks", draft.windupTicks);
        cast.put("cooldownTicks", Math.max(0, pattern.cooldownTicks));
        cast.put("range", Math.max(1.0, pattern.range));
        cast.put("showCastingAnimation", draft.showCastingAnimation);
        event.actions.add(cast);
        profile.combat.magicProvider = "irons_spellbooks";
    }

    /**
     * Hitbox attacks get their own timed event rather than the primary one. It fires halfway
     * through the pattern: 18 ticks gives tick 9, and 1 tick gives tick 1 because 0 is raised to
     * 1. A new hitbox definition is made for it each time, and that definition also becomes the
     * selected hitbox.
     */
    private void ensureHitboxAction(MobProfileDocument.MobPattern pattern) {
        if (pattern == null) return;
        removeExclusiveActions(pattern, "drm:hitbox_attack");
        MobProfileDocument.MobAction existing = selectedHitboxAction(pattern);
        if (existing != null) {
            return;
        }
        if (pattern.events == null) pattern.events = new ArrayList<>();
        int hitTick = Math.max(1, pattern.durationTicks / 2);
        MobProfileDocument.MobEvent event = new MobProfileDocument.MobEvent();
        event.id = uniquePatternEventId(pattern, "hitbox");
        event.timeTicks = hitTick;
        event.targetPolicy = "reuse_locked";
        event.actions.add(MobProfileDocument.MobAction.simple("drm:face_target"));
        MobProfileDocument.MobAction action = MobProfileDocument.MobAction.simple("drm:hitbox_attack");
        MobProfileDocument.HitboxDefinition hitbox = ensureDefaultHitboxForPattern(pattern);
        // Names the event after the hitbox when it has a non-blank name, otherwise after the event
        // id.
        event.label = hitbox != null && hitbox.name != null && !hitbox.name.isBlank() ? hitbox.name : event.id;
        action.put("hitboxId", hitbox.id);
        action.put("attackSubtype", "hitbox_animation");
        action.put("animationBehavior", "attack");
        action.put("timeTicks", hitTick);
        event.actions.add(action);
        pattern.events.add(event);
    }

    /**
     * Turns the pattern's hitbox attack into an area attack. The referenced hitbox is forced to a
     * sphere with radius at least 1.0 and a forward offset that is not negative. A hitbox with
     * radius 0.3 and offsetZ -2 ends up with radius 1.0 and offsetZ 0.0.
     */
    private void ensureAreaAttackAction(MobProfileDocument.MobPattern pattern) {
        ensureHitboxAction(pattern);
        MobProfileDocument.MobAction action = selectedHitboxAction(pattern);
        if (action == null) return;
        action.put("attackSubtype", "area");
        MobProfileDocument.HitboxDefinition hitbox = hitboxForAction(action);
        if (hitbox != null) {
            hitbox.shape = "sphere";
            hitbox.radius = Math.max(1.0, hitbox.radius);
            hitbox.offsetZ = Math.max(0.0, hitbox.offsetZ);
        }
    }

    private void ensureHitboxAnimationAction(MobProfileDocument.MobPattern pattern) {
        ensureHitboxAction(pattern);
        MobProfileDocument.MobAction action = selectedHitboxAction(pattern);
        if (action == null) return;
        action.put("attackSubtype", "hitbox_animation");
        // The default behavior is written only when both animationBehavior and animation are
        // blank, so an explicit animation chosen earlier survives switching the subtype back.
        if (actionString(action, "animationBehavior", "").isBlank() && actionString(action, "animation", "").isBlank()) {
            action.put("animationBehavior", "attack");
        }
    }

    /**
     * Reduces any stored subtype to one of two values. Surrounding spaces and case are ignored, so
     * " AREA " gives "area". Anything else, including a missing key, gives "hitbox_animation".
     */
    private String hitboxAttackSubtype(MobProfileDocument.MobAction action) {
        String subtype = actionString(action, "attackSubtype", "hitbox_animation").trim().toLowerCase(Locale.ROOT);
        return "area".equals(subtype) ? "area" : "hitbox_animation";
    }

    /**
     * Resolves which tab to show. "movement" and "passive" always pass through. "spell" passes
     * only when spells are available. "attack" passes only when a basic or hitbox action exists.
     * For example, a requested "spell" with spells unavailable and only a basic attack present
     * gives "attack". An unmatched request falls to "spell" only when the spell action is the
     * pattern's sole main action, and to "attack" in every other case.
     */
    private String activePatternActionCategory(MobProfileDocument.MobAction basicAction, MobProfileDocument.MobAction hitboxAction, MobProfileDocument.MobAction spellAction, boolean spellAvailable) {
        String clean = patternActionCategory == null ? "" : patternActionCategory.trim().toLowerCase(Locale.ROOT);
        if ("movement".equals(clean) || "passive".equals(clean)) {
            return clean;
        }
        if ("spell".equals(clean) && spellAvailable) {
            return "spell";
        }
        if ("attack".equals(clean) && (basicAction != null || hitboxAction != null)) {
            return "attack";
        }
        if (spellAction != null && spellAvailable && basicAction == null && hitboxAction == null) {
            return "spell";
        }
        return "attack";
    }

    /**
     * Picking the hitbox type goes through the animation variant, so choosing it from here always
     * resets the subtype to hitbox_animation. Unknown types change nothing.
     */
    private void setExclusiveAction(MobProfileDocument.MobPattern pattern, String type) {
        if ("drm:basic_attack".equals(type)) {
            ensureBasicAttackAction(pattern);
        } else if ("irons_spellbooks:cast_spell".equals(type)) {
            ensureSpellAction(pattern);
        } else if ("drm:hitbox_attack".equals(type)) {
            ensureHitboxAnimationAction(pattern);
        }
    }

    /**
     * Keeps exactly one main action kind when several are present, with priority hitbox, then
     * spell, then basic attack. A pattern with none is left untouched.
     */
    private void normalizeExclusiveActions(MobProfileDocument.MobPattern pattern) {
        if (pattern == null) return;
        String keep = null;
        if (selectedHitboxAction(pattern) != null) {
            keep = "drm:hitbox_attack";
        } else if (selectedSpellAction(pattern) != null) {
            keep = "irons_spellbooks:cast_spell";
        } else if (selectedBasicAttackAction(pattern) != null) {
            keep = "drm:basic_attack";
        }
        if (keep != null) {
            removeExclusiveActions(pattern, keep);
        }
    }

    /**
     * Scans every event and drops actions of the two exclusive types other than keepType.
     * Non-exclusive actions such as face_target are never removed, and null entries in the list
     * are kept.
     */
    private void removeExclusiveActions(MobProfileDocument.MobPattern pattern, String keepType) {
        if (pattern == null || pattern.events == null) return;
        for (MobProfileDocument.MobEvent event : pattern.events) {
            if (event == null || event.actions == null) continue;
            event.actions.removeIf(action -> action != null
                    && !keepType.equals(action.type)
                    && ("drm:basic_attack".equals(action.type) || "irons_spellbooks:cast_spell".equals(action.type) || "drm:hitbox_attack".equals(action.type)));
        }
    }

    private void removeActionType(MobProfileDocument.MobPattern pattern, String type) {
        if (pattern == null || pattern.events == null || type == null) return;
        for (MobProfileDocument.MobEvent event : pattern.events) {
            if (event == null || event.actions == null) continue;
            event.actions.removeIf(action -> action != null && type.equals(action.type));
        }
    }

    /**
     * Removes every action of one type across all patterns. It does nothing when the pattern list
     * or the type is null.
     */
    private void removeActionTypeFromAllPatterns(String type) {
        if (profile.patterns == null || type == null) return;
        for (MobProfileDocument.MobPattern pattern : profile.patterns) {
            removeActionType(pattern, type);
        }
    }

    /**
     * Returns the first event when it exists and is not null. When the list is empty or its first
     * entry is null, a new "main" event at tick 0 is appended to the end of the list.
     */
    private MobProfileDocument.MobEvent ensurePrimaryEvent(MobProfileDocument.MobPattern pattern) {
        if (pattern.events == null) pattern.events = new ArrayList<>();
        if (!pattern.events.isEmpty() && pattern.events.get(0) != null) {
            return pattern.events.get(0);
        }
        MobProfileDocument.MobEvent event = new MobProfileDocument.MobEvent();
        event.id = "main";
        event.label = "Main";
        event.timeTicks = 0;
        event.targetPolicy = "reuse_locked";
        pattern.events.add(event);
        return event;
    }

    /**
     * Adds a default Better Combat slash to the event holding the main action, so the animation
     * plays alongside the attack. Its duration is clamped to 1..1200 ticks: 18 stays 18, 0 becomes
     * 1 and 5000 becomes 1200.
     */
    private void ensureHumanoidAnimationAction(MobProfileDocument.MobPattern pattern) {
        if (pattern == null || selectedHumanoidAnimationAction(pattern) != null) return;
        MobProfileDocument.MobEvent event = primaryActionEvent(pattern);
        MobProfileDocument.MobAction animation = MobProfileDocument.MobAction.simple("bettercombat:play_animation");
        animation.put("animation", "bettercombat:one_handed_slash_horizontal_right");
        animation.put("durationTicks", Math.max(1, Math.min(1200, pattern.durationTicks)));
        animation.put("speedMultiplier", 1.0);
        animation.put("fadeTicks", 2);
        event.actions.add(animation);
    }

    /**
     * Does nothing if the pattern already has a combat mod action.
     */
    private void ensureCombatModAction(MobProfileDocument.MobPattern pattern) {
        if (pattern == null || selectedCombatModAction(pattern) != null) return;
        List<String> options = combatModActionOptions();
        // Picks the first option whose descriptor is registered and reports itself available. If
        // none qualifies it falls back to the first option, or to a fixed fireball id when the
        // option list is empty. Defaults are applied only when a descriptor exists for the chosen
        // type.
        String defaultType = options.stream()
                .filter(type -> {
                    MobActionDescriptor descriptor = MobActionRegistry.descriptor(type);
                    return descriptor != null && descriptor.isAvailable();
                })
                .findFirst()
                .orElse(options.isEmpty() ? "cataclysm:ignis_fireball" : options.get(0));
        MobProfileDocument.MobAction action = MobProfileDocument.MobAction.simple(defaultType);
        MobActionDescriptor descriptor = MobActionRegistry.descriptor(defaultType);
        if (descriptor != null) {
            descriptor.applyDefaults(action);
        }
        primaryActionEvent(pattern).actions.add(action);
    }

    private void removeCombatModActions(MobProfileDocument.MobPattern pattern) {
        for (String type : combatModActionOptions()) {
            removeActionType(pattern, type);
        }
    }

    /**
     * Finds the first event holding any of the three exclusive main actions, so extra actions land
     * in the same event as the attack. It falls back to the primary event when none is found.
     */
    private MobProfileDocument.MobEvent primaryActionEvent(MobProfileDocument.MobPattern pattern) {
        if (pattern != null && pattern.events != null) {
            for (MobProfileDocument.MobEvent event : pattern.events) {
                if (event == null || event.actions == null) continue;
                for (MobProfileDocument.MobAction action : event.actions) {
                    if (action != null && ("drm:basic_attack".equals(action.type)
                            || "drm:hitbox_attack".equals(action.type)
                            || "irons_spellbooks:cast_spell".equals(action.type))) {
                        return event;
                    }
                }
            }
        }
        return ensurePrimaryEvent(pattern);
    }

    /**
     * Tries the cleaned requested id first. On a clash it tries suffixes _2, _3 and so on, each
     * passed through cleanEditorId with a numbered fallback, until no event in the pattern uses
     * the candidate.
     */
    private String uniquePatternEventId(MobProfileDocument.MobPattern pattern, String requested) {
        String base = cleanEditorId(requested, "hitbox");
        String candidate = base;
        int suffix = 2;
        while (patternEventIdExists(pattern, candidate)) {
            candidate = cleanEditorId(base + "_" + suffix, "hitbox_" + suffix);
            suffix++;
        }
        return candidate;
    }

    private boolean patternEventIdExists(MobProfileDocument.MobPattern pattern, String id) {
        if (pattern == null || pattern.events == null || id == null) return false;
        for (MobProfileDocument.MobEvent event : pattern.events) {
            if (event != null && id.equals(event.id)) return true;
        }
        return false;
    }

    private void ensurePatternList() {
        if (profile.patterns == null) profile.patterns = new ArrayList<>();
    }

    /**
     * Guarantees at least one hitbox exists. deleteSelectedHitboxDefinition relies on this when it
     * refuses to remove the last one.
     */
    private void ensureHitboxList() {
        if (profile.hitboxes == null) profile.hitboxes = new ArrayList<>();
        if (profile.hitboxes.isEmpty()) createHitboxDefinition();
    }

    /**
     * Brings every dimension, angle and offset into editor ranges and cuts the point list to 12
     * entries. Sweep and polygon shapes get default points only when their list is empty. Every
     * other shape has its points cleared, because only those two use them.
     */
    private void normalizeHitboxDefinitionForEditor(MobProfileDocument.HitboxDefinition hitbox) {
        if (hitbox == null) return;
        hitbox.shape = cleanHitboxShape(hitbox.shape);
        hitbox.width = clamp(hitbox.width, 0.05, 64.0);
        hitbox.height = clamp(hitbox.height, 0.05, 64.0);
        hitbox.depth = clamp(hitbox.depth, 0.05, 64.0);
        hitbox.radius = clamp(hitbox.radius, 0.05, 32.0);
        hitbox.thickness = clamp(hitbox.thickness, 0.05, 16.0);
        hitbox.yaw = clamp(hitbox.yaw, -360.0, 360.0);
        hitbox.pitch = clamp(hitbox.pitch, -360.0, 360.0);
        hitbox.offsetX = clamp(hitbox.offsetX, -32.0, 32.0);
        hitbox.offsetY = clamp(hitbox.offsetY, -32.0, 32.0);
        hitbox.offsetZ = clamp(hitbox.offsetZ, -32.0, 32.0);
        hitbox.sweepSteps = clamp(hitbox.sweepSteps, 2, 12);
        if (hitbox.points != null) {
            while (hitbox.points.size() > HITBOX_POINT_LIMIT) {
                hitbox.points.remove(hitbox.points.size() - 1);
            }
        }
        if ("sweep".equals(hitbox.shape)) {
            seedSweepPoints(hitbox, false);
        } else if ("polygon".equals(hitbox.shape)) {
            seedPolygonPoints(hitbox, false);
        } else if (hitbox.points != null) {
            hitbox.points.clear();
        }
    }

    /**
     * Places one point per sweep step along the arc, interpolating the horizontal and vertical
     * angles from start to end. x is sin(h)*planar and z is cos(h)*planar, so an angle of 0 faces
     * +Z. For example, with 3 steps, arcH from -90 to 90, arcV 0 and radius 2, t is 0, 0.5 and 1,
     * giving points (-2,0,0), (0,0,2) and (2,0,0).
     */
    private void seedSweepPoints(MobProfileDocument.HitboxDefinition hitbox, boolean overwrite) {
        if (hitbox == null) return;
        if (hitbox.points == null) hitbox.points = new ArrayList<>();
        if (!overwrite && !hitbox.points.isEmpty()) return;
        hitbox.points.clear();
        // The step count is written back so the stored value matches the number of generated
        // points.
        int steps = Math.max(2, Math.min(12, hitbox.sweepSteps));
        hitbox.sweepSteps = steps;
        double reach = clamp(hitbox.radius, 0.05, 32.0);
        for (int i = 0; i < steps; i++) {
            double t = steps == 1 ? 0.0 : (double) i / (double) (steps - 1);
            double hRad = Math.toRadians(lerp(hitbox.arcStartH, hitbox.arcEndH, t));
            double vRad = Math.toRadians(lerp(hitbox.arcStartV, hitbox.arcEndV, t));
            double planar = Math.cos(vRad) * reach;
            hitbox.points.add(new MobProfileDocument.Vec3Def(
                    clamp(Math.sin(hRad) * planar, -32.0, 32.0),
                    clamp(Math.sin(vRad) * reach, -32.0, 32.0),
                    clamp(Math.cos(hRad) * planar, -32.0, 32.0)
            ));
        }
        // Keeps the selected point inside the new list after reseeding.
        activeHitboxPoint = clamp(activeHitboxPoint, 0, Math.max(0, hitbox.points.size() - 1));
    }

    /**
     * An existing list is only trimmed to 12 points unless overwrite is set. Seeding produces a
     * flat diamond at the clamped radius in the order +Z, +X, -Z, -X.
     */
    private void seedPolygonPoints(MobProfileDocument.HitboxDefinition hitbox, boolean overwrite) {
        if (hitbox == null) return;
        if (hitbox.points == null) hitbox.points = new ArrayList<>();
        if (!overwrite && !hitbox.points.isEmpty()) {
            while (hitbox.points.size() > HITBOX_POINT_LIMIT) {
                hitbox.points.remove(hitbox.points.size() - 1);
            }
            return;
        }
        hitbox.points.clear();
        double radius = clamp(hitbox.radius, 0.05, 32.0);
        hitbox.points.add(new MobProfileDocument.Vec3Def(0.0, 0.0, radius));
        hitbox.points.add(new MobProfileDocument.Vec3Def(radius, 0.0, 0.0));
        hitbox.points.add(new MobProfileDocument.Vec3Def(0.0, 0.0, -radius));
        hitbox.points.add(new MobProfileDocument.Vec3Def(-radius, 0.0, 0.0));
        activeHitboxPoint = clamp(activeHitboxPoint, 0, Math.max(0, hitbox.points.size() - 1));
    }

    /**
     * The number and default name come from the list size, and the id is made unique. The new
     * hitbox takes the profile's attack damage, with a floor of 1.0, and becomes the selection.
     */
    private MobProfileDocument.HitboxDefinition createHitboxDefinition() {
        if (profile.hitboxes == null) profile.hitboxes = new ArrayList<>();
        MobProfileDocument.HitboxDefinition hitbox = new MobProfileDocument.HitboxDefinition();
        int number = profile.hitboxes.size() + 1;
        hitbox.id = uniqueHitboxId("hitbox_" + number, null);
        hitbox.name = tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.default_name", Integer.toString(number));
        hitbox.attackDamage = Math.max(1.0, profile.base.attackDamage);
        profile.hitboxes.add(hitbox);
        activeHitbox = profile.hitboxes.size() - 1;
        hitboxPreviewSelected = false;
        return hitbox;
    }

    /**
     * Names the hitbox after its pattern: pattern "pattern_2" gives a base id of
     * "pattern_2_hitbox", made unique. A pattern with no name falls back to the numbered default
     * name.
     */
    private MobProfileDocument.HitboxDefinition ensureDefaultHitboxForPattern(MobProfileDocument.MobPattern pattern) {
        if (profile.hitboxes == null) profile.hitboxes = new ArrayList<>();
        MobProfileDocument.HitboxDefinition hitbox = new MobProfileDocument.HitboxDefinition();
        String base = pattern == null || pattern.id == null || pattern.id.isBlank() ? "hitbox" : pattern.id + "_hitbox";
        hitbox.id = uniqueHitboxId(base, null);
        hitbox.name = pattern == null || pattern.name == null || pattern.name.isBlank()
                ? tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.default_name", Integer.toString(profile.hitboxes.size() + 1))
                : pattern.name + " " + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_hitbox");
        hitbox.attackDamage = Math.max(1.0, profile.base.attackDamage);
        profile.hitboxes.add(hitbox);
        activeHitbox = profile.hitboxes.size() - 1;
        hitboxPreviewSelected = false;
        return hitbox;
    }

    /**
     * The copy goes directly after the source and becomes the selection, with a unique "_copy" id
     * and a translated copy suffix on its name.
     */
    private void duplicateSelectedHitboxDefinition() {
        ensureHitboxList();
        MobProfileDocument.HitboxDefinition source = selectedHitboxDefinition();
        if (source == null) return;
        MobProfileDocument.HitboxDefinition copy = copyHitboxDefinition(source);
        copy.id = uniqueHitboxId(source.id + "_copy", null);
        copy.name = source.name + " " + tr("editor.lorvifen_battleworks.mob_profile_editor.default.copy_suffix");
        profile.hitboxes.add(activeHitbox + 1, copy);
        activeHitbox++;
        hitboxPreviewSelected = false;
    }

    /**
     * The last remaining hitbox cannot be deleted; a status message is shown instead.
     */
    private void deleteSelectedHitboxDefinition() {
        ensureHitboxList();
        if (profile.hitboxes.size() <= 1) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.delete_last_blocked"));
            return;
        }
        activeHitbox = clamp(activeHitbox, 0, profile.hitboxes.size() - 1);
        MobProfileDocument.HitboxDefinition removed = profile.hitboxes.remove(activeHitbox);
        // Takes the replacement from the index the removed hitbox held, or from the new last
        // entry. With three hitboxes and index 2 removed, the size drops to 2 and index 1 supplies
        // the replacement id. That id and the removed id then go to replaceHitboxReferences.
        String replacement = profile.hitboxes.get(clamp(activeHitbox, 0, profile.hitboxes.size() - 1)).id;
        replaceHitboxReferences(removed == null ? "" : removed.id, replacement);
        activeHitbox = clamp(activeHitbox, 0, profile.hitboxes.size() - 1);
        hitboxPreviewSelected = false;
    }

    /*
     * Edits the hitbox part of a mob profile. Hitbox definitions live in profile.hitboxes, and
     * "drm:hitbox_attack" actions inside pattern events point at them through their "hitboxId" param.
     * Geometry moves both ways between a definition and an action's param map: hitboxActionView writes
     * a detached action, and copyHitboxActionViewToDefinition reads one back.
     * captureLoadedHitboxSnapshots keeps deep copies that restoreHitboxFromLoaded later writes back
     * into both the definition and the action. Renames keep ids unique and rewrite every reference,
     * and the small action readers accept loosely typed param values and fall back to defaults.
     */

    /**
     * Copies every field, including id and name, and builds a fresh points list of new Vec3Def
     * objects, so changing the copy's points never touches the source. Null points are skipped and
     * at most 12 are kept: a source with 14 non-null points gives a copy holding the first 12.
     */
    private MobProfileDocument.HitboxDefinition copyHitboxDefinition(MobProfileDocument.HitboxDefinition source) {
        MobProfileDocument.HitboxDefinition copy = new MobProfileDocument.HitboxDefinition();
        copy.id = source.id;
        copy.name = source.name;
        copy.shape = source.shape;
        copy.attackDamage = source.attackDamage;
        copy.radius = source.radius;
        copy.width = source.width;
        copy.height = source.height;
        copy.depth = source.depth;
        copy.thickness = source.thickness;
        copy.yaw = source.yaw;
        copy.pitch = source.pitch;
        copy.offsetX = source.offsetX;
        copy.offsetY = source.offsetY;
        copy.offsetZ = source.offsetZ;
        copy.sweepSteps = source.sweepSteps;
        copy.arcStartH = source.arcStartH;
        copy.arcStartV = source.arcStartV;
        copy.arcEndH = source.arcEndH;
        copy.arcEndV = source.arcEndV;
        copy.effect = source.effect;
        copy.debuff = source.debuff;
        copy.effectId = source.effectId;
        copy.effectAmplifier = source.effectAmplifier;
        copy.effectDurationTicks = source.effectDurationTicks;
        copy.effectShowParticles = source.effectShowParticles;
        copy.effectAmbient = source.effectAmbient;
        copy.points = new ArrayList<>();
        if (source.points != null) {
            for (MobProfileDocument.Vec3Def point : source.points) {
                if (point != null) {
                    // The cap is checked before adding, so null entries do not count toward the
                    // 12.
                    if (copy.points.size() >= HITBOX_POINT_LIMIT) {
                        break;
                    }
                    copy.points.add(new MobProfileDocument.Vec3Def(point.x, point.y, point.z));
                }
            }
        }
        return copy;
    }

    /**
     * Clears the list first, so calling this again replaces the snapshots rather than adding to
     * them. Null hitboxes are skipped, so when the profile holds nulls a snapshot's position can
     * differ from its hitbox's index.
     */
    private void captureLoadedHitboxSnapshots() {
        loadedHitboxSnapshots.clear();
        if (profile.hitboxes == null) {
            return;
        }
        for (MobProfileDocument.HitboxDefinition hitbox : profile.hitboxes) {
            if (hitbox != null) {
                loadedHitboxSnapshots.add(copyHitboxDefinition(hitbox));
            }
        }
    }

    /**
     * Looks first for a snapshot whose id equals the hitbox id, and only when the id is non-blank.
     * Otherwise it uses position. For example, a hitbox with a blank id while activeHitbox is 1
     * gets whatever snapshot sits at index 1.
     */
    private MobProfileDocument.HitboxDefinition loadedHitboxSnapshot(MobProfileDocument.HitboxDefinition hitbox) {
        if (hitbox == null || loadedHitboxSnapshots.isEmpty()) {
            return null;
        }
        if (hitbox.id != null && !hitbox.id.isBlank()) {
            for (MobProfileDocument.HitboxDefinition snapshot : loadedHitboxSnapshots) {
                if (snapshot != null && hitbox.id.equals(snapshot.id)) {
                    return snapshot;
                }
            }
        }
        // No snapshot with a matching id: fall back to the one at the active position.
        if (activeHitbox >= 0 && activeHitbox < loadedHitboxSnapshots.size()) {
            return loadedHitboxSnapshots.get(activeHitbox);
        }
        return null;
    }

    /**
     * When hitbox is null, the target is found from the action's "hitboxId". Returns false,
     * changing nothing, when no snapshot is found. Otherwise the geometry is copied into the
     * definition and into the action's params. Id and name are never copied, so a rename made
     * since loading survives the restore.
     */
    private boolean restoreHitboxFromLoaded(MobProfileDocument.MobAction action, MobProfileDocument.HitboxDefinition hitbox) {
        MobProfileDocument.HitboxDefinition target = hitbox == null ? hitboxForAction(action) : hitbox;
        MobProfileDocument.HitboxDefinition snapshot = loadedHitboxSnapshot(target);
        if (snapshot == null) {
            return false;
        }
        if (target != null) {
            copyHitboxGeometry(snapshot, target);
        }
        copyHitboxGeometryToAction(snapshot, action);
        hitboxPreviewSelected = true;
        return true;
    }

    /**
     * Copies everything except id and name, rebuilds points as new objects capped at 12, then
     * passes the target to normalizeHitboxDefinitionForEditor. Null source or target does nothing.
     */
    private void copyHitboxGeometry(
            MobProfileDocument.HitboxDefinition source,
            MobProfileDocument.HitboxDefinition target) {
        if (source == null || target == null) {
            return;
        }
        target.shape = source.shape;
        target.attackDamage = source.attackDamage;
        target.radius = source.radius;
        target.width = source.width;
        target.height = source.height;
        target.depth = source.depth;
        target.thickness = source.thickness;
        target.yaw = source.yaw;
        target.pitch = source.pitch;
        target.offsetX = source.offsetX;
        target.offsetY = source.offsetY;
        target.offsetZ = source.offsetZ;
        target.sweepSteps = source.sweepSteps;
        target.arcStartH = source.arcStartH;
        target.arcStartV = source.arcStartV;
        target.arcEndH = source.arcEndH;
        target.arcEndV = source.arcEndV;
        target.effect = source.effect;
        target.debuff = source.debuff;
        target.effectId = source.effectId;
        target.effectAmplifier = source.effectAmplifier;
        target.effectDurationTicks = source.effectDurationTicks;
        target.effectShowParticles = source.effectShowParticles;
        target.effectAmbient = source.effectAmbient;
        target.points = new ArrayList<>();
        if (source.points != null) {
            for (MobProfileDocument.Vec3Def point : source.points) {
                // Points past the twelfth are skipped rather than ending the loop, which gives the
                // same result as stopping there.
                if (point != null && target.points.size() < HITBOX_POINT_LIMIT) {
                    target.points.add(new MobProfileDocument.Vec3Def(point.x, point.y, point.z));
                }
            }
        }
        normalizeHitboxDefinitionForEditor(target);
    }

    /**
     * Removes every geometry key before writing the view's params. Without this, a key the view
     * leaves out, such as "points" when the definition has none, would keep its old value.
     * "hitboxId", "animationBehavior" and "timeTicks" are not in the list and are left as they
     * are.
     */
    private void copyHitboxGeometryToAction(MobProfileDocument.HitboxDefinition source, MobProfileDocument.MobAction action) {
        if (source == null || action == null) {
            return;
        }
        for (String key : List.of(
                "shapeType", "damage", "radius", "width", "height", "depth", "thickness",
                "rotationYaw", "rotationPitch", "offsetX", "offsetY", "offsetZ",
                "steps", "arcStartH", "arcStartV", "arcEndH", "arcEndV",
                "effectId", "effectAmplifier", "effectDurationTicks", "effectShowParticles",
                "effectAmbient", "points")) {
            action.params.remove(key);
        }
        MobProfileDocument.MobAction view = hitboxActionView(source);
        for (Map.Entry<String, Object> entry : view.params.entrySet()) {
            action.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the clamped index back into activeHitbox, so later code sees a valid position. With
     * an empty list the index becomes 0 and the result is null.
     */
    private MobProfileDocument.HitboxDefinition selectedHitboxDefinition() {
        ensureHitboxList();
        activeHitbox = clamp(activeHitbox, 0, Math.max(0, profile.hitboxes.size() - 1));
        return profile.hitboxes.isEmpty() ? null : profile.hitboxes.get(activeHitbox);
    }

    /**
     * Returns 0 both for a null id and for no match, so a miss cannot be told apart from a match
     * at the first index.
     */
    private int hitboxIndex(String id) {
        if (id == null || profile.hitboxes == null) {
            return 0;
        }
        for (int i = 0; i < profile.hitboxes.size(); i++) {
            MobProfileDocument.HitboxDefinition hitbox = profile.hitboxes.get(i);
            if (hitbox != null && id.equals(hitbox.id)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * For example, with index and activeHitbox both 2, name "Slam" and shape "sphere", the label
     * is "> Slam / " followed by hitboxShapeLabel("sphere"). A blank name shows as "Hitbox".
     */
    private String hitboxListLabel(int index, MobProfileDocument.HitboxDefinition hitbox) {
        String name = hitbox == null ? "" : hitbox.name;
        String shape = hitbox == null ? "box" : hitbox.shape;
        return (index == activeHitbox ? "> " : "") + (name == null || name.isBlank() ? "Hitbox" : name)
                + " / " + hitboxShapeLabel(shape);
    }

    /**
     * oldId is read before the id is reassigned, because replaceHitboxReferences needs it to find
     * the actions to rewrite. A blank value falls back to the old id, or to "hitbox" when there is
     * none.
     */
    private void renameHitboxDefinition(MobProfileDocument.HitboxDefinition hitbox, String value) {
        if (hitbox == null) {
            return;
        }
        String oldId = hitbox.id;
        String clean = cleanEditorId(value, oldId == null || oldId.isBlank() ? "hitbox" : oldId);
        hitbox.id = uniqueHitboxId(clean, hitbox);
        replaceHitboxReferences(oldId, hitbox.id);
    }

    /**
     * The hitbox itself is ignored, so renaming to its own id keeps that id. For example, base
     * "slam", with "slam" and "slam_2" held by other hitboxes, gives "slam_3".
     */
    private String uniqueHitboxId(String base, MobProfileDocument.HitboxDefinition self) {
        String clean = cleanEditorId(base, "hitbox");
        String candidate = clean;
        int suffix = 2;
        while (hitboxIdExists(candidate, self)) {
            candidate = cleanEditorId(clean + "_" + suffix, "hitbox_" + suffix);
            suffix++;
        }
        return candidate;
    }

    private boolean hitboxIdExists(String id, MobProfileDocument.HitboxDefinition self) {
        if (id == null || profile.hitboxes == null) {
            return false;
        }
        for (MobProfileDocument.HitboxDefinition hitbox : profile.hitboxes) {
            if (hitbox != null && hitbox != self && id.equals(hitbox.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims, lower-cases, then replaces every character outside a-z, 0-9, '_', '.', ':' and '-'
     * with '_'. For example, "  Big Slam! " becomes "big_slam_". A blank result gives the
     * fallback.
     */
    private String cleanEditorId(String value, String fallback) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "_");
        return clean.isBlank() ? fallback : clean;
    }

    /**
     * When the action's hitboxId does not resolve, it is bound to the first hitbox, or to
     * ensureDefaultHitboxForPattern's result when there are none. "animationBehavior" is set only
     * when both animation keys are blank. "timeTicks" is always overwritten with
     * scheduledHitboxTick.
     */
    private void ensureHitboxReference(MobProfileDocument.MobAction action, MobProfileDocument.MobPattern pattern) {
        if (action == null) {
            return;
        }
        ensureHitboxList();
        MobProfileDocument.HitboxDefinition hitbox = hitboxForAction(action);
        if (hitbox == null) {
            hitbox = profile.hitboxes.isEmpty() ? ensureDefaultHitboxForPattern(pattern) : profile.hitboxes.get(0);
            action.put("hitboxId", hitbox.id);
        }
        if (actionString(action, "animationBehavior", "").isBlank() && actionString(action, "animation", "").isBlank()) {
            action.put("animationBehavior", "attack");
        }
        action.put("timeTicks", scheduledHitboxTick(pattern, action));
    }

    /**
     * A missing "hitboxId" is looked up as the empty string.
     */
    private MobProfileDocument.HitboxDefinition hitboxForAction(MobProfileDocument.MobAction action) {
        if (action == null || action.params == null) {
            return null;
        }
        return profile.findHitbox(actionString(action, "hitboxId", ""));
    }

    /**
     * Does nothing when either id is blank. Only "drm:hitbox_attack" actions are rewritten, and
     * every matching one across all patterns and events changes.
     */
    private void replaceHitboxReferences(String oldId, String newId) {
        if (oldId == null || oldId.isBlank() || newId == null || newId.isBlank() || profile.patterns == null) {
            return;
        }
        for (MobProfileDocument.MobPattern pattern : profile.patterns) {
            if (pattern == null || pattern.events == null) {
                continue;
            }
            for (MobProfileDocument.MobEvent event : pattern.events) {
                if (event == null || event.actions == null) {
                    continue;
                }
                for (MobProfileDocument.MobAction action : event.actions) {
                    if (action == null || !"drm:hitbox_attack".equals(action.type)) {
                        continue;
                    }
                    if (oldId.equals(actionString(action, "hitboxId", ""))) {
                        action.put("hitboxId", newId);
                    }
                }
            }
        }
    }

    /**
     * Counts matching "drm:hitbox_attack" actions across all patterns, so several actions in one
     * pattern each count once.
     */
    private int hitboxReferenceCount(String id) {
        if (id == null || profile.patterns == null) {
            return 0;
        }
        int count = 0;
        for (MobProfileDocument.MobPattern pattern : profile.patterns) {
            if (pattern == null || pattern.events == null) {
                continue;
            }
            for (MobProfileDocument.MobEvent event : pattern.events) {
                if (event == null || event.actions == null) {
                    continue;
                }
                for (MobProfileDocument.MobAction action : event.actions) {
                    if (action != null && "drm:hitbox_attack".equals(action.type)
                            && id.equals(actionString(action, "hitboxId", ""))) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * The selected pattern is returned even when it does not use the hitbox. Only when no pattern
     * is selected does the first pattern using the hitbox win.
     */
    private MobProfileDocument.MobPattern previewPatternForHitbox(MobProfileDocument.HitboxDefinition hitbox) {
        MobProfileDocument.MobPattern selected = selectedPattern();
        if (selected != null) {
            return selected;
        }
        if (hitbox == null || profile.patterns == null) {
            // Here selected is null, so null is returned.
            return selected;
        }
        for (MobProfileDocument.MobPattern pattern : profile.patterns) {
            if (patternUsesHitbox(pattern, hitbox)) {
                return pattern;
            }
        }
        return selected;
    }

    /**
     * Searches the selected pattern first, then every pattern in order. When nothing matches it
     * returns a new action that belongs to no pattern, with "timeTicks" 15.
     */
    private MobProfileDocument.MobAction previewActionForHitbox(MobProfileDocument.HitboxDefinition hitbox) {
        MobProfileDocument.MobAction selected = hitboxActionForPattern(selectedPattern(), hitbox);
        if (selected != null) {
            return selected;
        }
        if (hitbox != null && profile.patterns != null) {
            for (MobProfileDocument.MobPattern pattern : profile.patterns) {
                MobProfileDocument.MobAction action = hitboxActionForPattern(pattern, hitbox);
                if (action != null) {
                    return action;
                }
            }
        }
        MobProfileDocument.MobAction action = MobProfileDocument.MobAction.simple("drm:hitbox_attack");
        action.put("hitboxId", hitbox == null ? "" : hitbox.id);
        action.put("animationBehavior", "attack");
        action.put("timeTicks", 15);
        return action;
    }

    private boolean patternUsesHitbox(MobProfileDocument.MobPattern pattern, MobProfileDocument.HitboxDefinition hitbox) {
        return hitboxActionForPattern(pattern, hitbox) != null;
    }

    /**
     * Returns the first matching action in event order. hitbox.id must be non-null, because it is
     * dereferenced for each attack action.
     */
    private MobProfileDocument.MobAction hitboxActionForPattern(
            MobProfileDocument.MobPattern pattern,
            MobProfileDocument.HitboxDefinition hitbox) {
        if (pattern == null || hitbox == null || pattern.events == null) {
            return null;
        }
        for (MobProfileDocument.MobEvent event : pattern.events) {
            if (event == null || event.actions == null) {
                continue;
            }
            for (MobProfileDocument.MobAction action : event.actions) {
                if (action == null || !"drm:hitbox_attack".equals(action.type)) {
                    continue;
                }
                if (hitbox.id.equals(actionString(action, "hitboxId", ""))) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * Builds an action that belongs to no pattern. Several keys differ from the field names: shape
     * becomes "shapeType", attackDamage becomes "damage", yaw and pitch become "rotationYaw" and
     * "rotationPitch", and sweepSteps becomes "steps". The effect and debuff fields are not
     * written. "points" is present only when the definition has at least one point.
     */
    private MobProfileDocument.MobAction hitboxActionView(MobProfileDocument.HitboxDefinition hitbox) {
        MobProfileDocument.MobAction action = MobProfileDocument.MobAction.simple("drm:hitbox_attack");
        if (hitbox == null) {
            return action;
        }
        action.put("shapeType", hitbox.shape);
        action.put("damage", hitbox.attackDamage);
        action.put("radius", hitbox.radius);
        action.put("width", hitbox.width);
        action.put("height", hitbox.height);
        action.put("depth", hitbox.depth);
        action.put("thickness", hitbox.thickness);
        action.put("rotationYaw", hitbox.yaw);
        action.put("rotationPitch", hitbox.pitch);
        action.put("offsetX", hitbox.offsetX);
        action.put("offsetY", hitbox.offsetY);
        action.put("offsetZ", hitbox.offsetZ);
        action.put("steps", hitbox.sweepSteps);
        action.put("arcStartH", hitbox.arcStartH);
        action.put("arcStartV", hitbox.arcStartV);
        action.put("arcEndH", hitbox.arcEndH);
        action.put("arcEndV", hitbox.arcEndV);
        action.put("effectId", hitbox.effectId);
        action.put("effectAmplifier", hitbox.effectAmplifier);
        action.put("effectDurationTicks", hitbox.effectDurationTicks);
        action.put("effectShowParticles", hitbox.effectShowParticles);
        action.put("effectAmbient", hitbox.effectAmbient);
        if (hitbox.points != null && !hitbox.points.isEmpty()) {
            List<Map<String, Object>> points = new ArrayList<>();
            for (MobProfileDocument.Vec3Def point : hitbox.points) {
                if (point == null) {
                    continue;
                }
                // The check comes after null points are skipped, so up to 12 real points become
                // x/y/z maps.
                if (points.size() >= HITBOX_POINT_LIMIT) {
                    break;
                }
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("x", point.x);
                map.put("y", point.y);
                map.put("z", point.z);
                points.add(map);
            }
            action.put("points", points);
        }
        return action;
    }

    /**
     * Keys that are missing or cannot be parsed keep the definition's current value. The effect
     * keys that hitboxActionView writes are not read back here.
     */
    private void copyHitboxActionViewToDefinition(MobProfileDocument.MobAction action, MobProfileDocument.HitboxDefinition hitbox) {
        if (action == null || hitbox == null) {
            return;
        }
        hitbox.shape = hitboxShape(action);
        hitbox.attackDamage = actionDouble(action, "damage", hitbox.attackDamage);
        hitbox.radius = actionDouble(action, "radius", hitbox.radius);
        hitbox.width = actionDouble(action, "width", hitbox.width);
        hitbox.height = actionDouble(action, "height", hitbox.height);
        hitbox.depth = actionDouble(action, "depth", hitbox.depth);
        hitbox.thickness = actionDouble(action, "thickness", hitbox.thickness);
        hitbox.yaw = actionDouble(action, "rotationYaw", hitbox.yaw);
        hitbox.pitch = actionDouble(action, "rotationPitch", hitbox.pitch);
        hitbox.offsetX = actionDouble(action, "offsetX", hitbox.offsetX);
        hitbox.offsetY = actionDouble(action, "offsetY", hitbox.offsetY);
        hitbox.offsetZ = actionDouble(action, "offsetZ", hitbox.offsetZ);
        // The value is cut to an int before clamp with bounds 2 and 12: "steps" 3.9 becomes 3, and
        // 20 becomes 12.
        hitbox.sweepSteps = clamp((int) actionDouble(action, "steps", hitbox.sweepSteps), 2, 12);
        hitbox.arcStartH = actionDouble(action, "arcStartH", hitbox.arcStartH);
        hitbox.arcStartV = actionDouble(action, "arcStartV", hitbox.arcStartV);
        hitbox.arcEndH = actionDouble(action, "arcEndH", hitbox.arcEndH);
        hitbox.arcEndV = actionDouble(action, "arcEndV", hitbox.arcEndV);
        List<Map<String, Object>> points = hitboxPointList(action, false);
        // The old points are dropped and the list is rebuilt entirely from hitboxPointList.
        // Missing coordinates become 0.0.
        hitbox.points = new ArrayList<>();
        for (Map<String, Object> point : points) {
            hitbox.points.add(new MobProfileDocument.Vec3Def(
                    mapDouble(point, "x", 0.0D),
                    mapDouble(point, "y", 0.0D),
                    mapDouble(point, "z", 0.0D)));
        }
        normalizeHitboxDefinitionForEditor(hitbox);
    }

    /**
     * Returns 0 for both "rules" and unknown names.
     */
    private static int sectionIndexOf(String section) {
        for (int i = 0; i < SECTIONS.length; i++) {
            if (SECTIONS[i].equals(section)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * "overview" gives 1. "rules" has index 0 and is not "overview", so like any unknown name it
     * returns activeSection unchanged.
     */
    private int sectionIndex(String section) {
        int index = sectionIndexOf(section);
        return index > 0 || "overview".equals(section) ? index : activeSection;
    }

    /**
     * Unlike cleanEditorId, this does not trim. For example, "Charge", with "charge" and
     * "charge_2" already taken, gives "charge_3".
     */
    private String uniquePatternId(String base) {
        String clean = base == null || base.isBlank() ? "pattern" : base.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_.:-]", "_");
        Set<String> existing = new LinkedHashSet<>();
        if (profile.patterns != null) {
            for (MobProfileDocument.MobPattern pattern : profile.patterns) {
                if (pattern != null && pattern.id != null) {
                    existing.add(pattern.id);
                }
            }
        }
        if (!existing.contains(clean)) {
            return clean;
        }
        // Tries suffixes 2 through 999. If all are taken, "_copy" is returned without checking it.
        for (int i = 2; i < 1000; i++) {
            String candidate = clean + "_" + i;
            if (!existing.contains(candidate)) {
                return candidate;
            }
        }
        return clean + "_copy";
    }

    /**
     * Returns -1 on a miss, unlike hitboxIndex, which returns 0.
     */
    private int patternIndex(String id) {
        if (id == null || profile.patterns == null) {
            return -1;
        }
        for (int i = 0; i < profile.patterns.size(); i++) {
            MobProfileDocument.MobPattern pattern = profile.patterns.get(i);
            if (pattern != null && id.equals(pattern.id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Labels count from one: index 0 with no name gives "1. Pattern 1".
     */
    private String patternListLabel(int index, MobProfileDocument.MobPattern pattern) {
        String name = pattern == null ? "" : pattern.name;
        if (name == null || name.isBlank()) {
            name = "Pattern " + (index + 1);
        }
        return (index + 1) + ". " + name;
    }

    /**
     * Number values are used as they are, and anything else is parsed from its text. For example,
     * "2.5" gives 2.5, while "abc" gives the fallback.
     */
    private double actionDouble(MobProfileDocument.MobAction action, String key, double fallback) {
        if (action == null || action.params == null || key == null) {
            return fallback;
        }
        Object value = action.params.get(key);
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Never returns null: a null fallback becomes "". Non-string values are turned into text, so
     * the Integer 3 gives "3".
     */
    private String actionString(MobProfileDocument.MobAction action, String key, String fallback) {
        if (action == null || action.params == null || key == null) {
            return fallback == null ? "" : fallback;
        }
        Object value = action.params.get(key);
        return value == null ? (fallback == null ? "" : fallback) : String.valueOf(value);
    }

    /**
     * Recognises true/yes/on and false/no/off in any case, plus "1" and "0", after trimming. For
     * example, " Yes " gives true, while "2" gives the fallback.
     */
    private boolean actionBoolean(MobProfileDocument.MobAction action, String key, boolean fallback) {
        if (action == null || action.params == null || key == null) {
            return fallback;
        }
        Object value = action.params.get(key);
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value == null) {
            return fallback;
        }
        String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text) || "yes".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text) || "no".equalsIgnoreCase(text) || "off".equalsIgnoreCase(text)) {
            return false;
        }
        return fallback;
    }

    /**
     * A missing "shapeType" reads as "box".
     */
    private String hitboxShape(MobProfileDocument.MobAction action) {
        return cleanHitboxShape(actionString(action, "shapeType", "box"));
    }

    /**
     * For example, " Sphere " gives "sphere", while "cone" gives "box".
     */
    private String cleanHitboxShape(String shape) {
        String clean = shape == null ? "" : shape.trim().toLowerCase(Locale.ROOT);
        return HITBOX_SHAPE_OPTIONS.contains(clean) ? clean : "box";
    }

    /**
     * Matches only the exact lower-case names, so the shape should be cleaned first: " Sweep"
     * returns false.
     */
    private boolean isPointHitboxShape(String shape) {
        return "sweep".equals(shape) || "polygon".equals(shape);
    }

    /*
     * Backs the mob profile editor screen: it edits hitbox point lists and shape parameters on a
     * MobProfileDocument action, and builds the cycling labels and overview text for texture,
     * movement, hit reaction and pattern flow settings. Hitbox edits go through hitboxPointList, which
     * rebuilds the action's "points" entry as a list of x/y/z maps of at most 12 entries; the add,
     * duplicate, delete and move helpers then change that same list. The shared activeHitboxPoint
     * index is re-bounded after each change so it always points inside the current list. Pattern
     * helpers read and repair profile.patternManager and its flows before they build labels from them.
     *
     * Editor screen for one MobProfileDocument; every helper reads or changes that document in place,
     * so edits land directly on the profile being shown.
     */

    /**
     * Any shape that does not match one of the five named shapes after cleanHitboxShape falls
     * through to the box label, so box is the default.
     */
    private String hitboxShapeLabel(String shape) {
        shape = cleanHitboxShape(shape);
        if ("capsule".equals(shape)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape.capsule");
        } else if ("sphere".equals(shape)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape.sphere");
        } else if ("cylinder".equals(shape)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape.cylinder");
        } else if ("sweep".equals(shape)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape.sweep");
        } else if ("polygon".equals(shape)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape.polygon");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape.box");
    }

    /**
     * Writes the cleaned shape back under "shapeType", using "box" when the key is missing, then
     * seeds that shape's default parameters so the editor can show every field it needs.
     */
    private void normalizeLegacyHitboxShapeForEditing(MobProfileDocument.MobAction action) {
        if (action == null || action.params == null) {
            return;
        }
        String shape = cleanHitboxShape(actionString(action, "shapeType", "box"));
        action.put("shapeType", shape);
        seedHitboxShapeDefaults(action, shape);
    }

    /**
     * Seeds only missing keys through putIfAbsent, so values the user already entered are kept.
     * Sizes derive from "radius", or 1.5 when it is absent: with radius 1.5 a box gets width,
     * height and depth of 3.0, and a capsule gets thickness max(0.25, 0.525) = 0.525.
     */
    private void seedHitboxShapeDefaults(MobProfileDocument.MobAction action, String shape) {
        if (action == null || action.params == null) {
            return;
        }
        shape = cleanHitboxShape(shape);
        double radius = actionDouble(action, "radius", 1.5D);
        if ("box".equals(shape)) {
            action.params.putIfAbsent("width", radius * 2.0D);
            action.params.putIfAbsent("height", radius * 2.0D);
            action.params.putIfAbsent("depth", radius * 2.0D);
            // Box, capsule, sphere and cylinder are sized only by parameters, so any point list
            // left from a sweep or polygon is dropped here.
            clearHitboxPoints(action);
        } else if ("capsule".equals(shape)) {
            // The 0.25 floor matters for small radii: with radius 0.5, 0.5 * 0.35 = 0.175, so the
            // thickness becomes 0.25.
            action.params.putIfAbsent("thickness", Math.max(0.25D, radius * 0.35D));
            action.params.putIfAbsent("height", radius * 2.0D);
            clearHitboxPoints(action);
        } else if ("sphere".equals(shape)) {
            action.params.putIfAbsent("radius", radius);
            clearHitboxPoints(action);
        } else if ("cylinder".equals(shape)) {
            action.params.putIfAbsent("radius", radius);
            action.params.putIfAbsent("height", radius * 2.0D);
            clearHitboxPoints(action);
        } else if ("sweep".equals(shape)) {
            action.params.putIfAbsent("thickness", Math.max(0.25D, radius * 0.35D));
            // Sweep and polygon shapes are made of points, so their point lists are filled in only
            // when empty, because overwrite is false.
            action.params.putIfAbsent("steps", 6);
            seedSweepActionPoints(action, false);
        } else if ("polygon".equals(shape)) {
            action.params.putIfAbsent("height", radius * 2.0D);
            seedPolygonActionPoints(action, false);
        }
    }

    /**
     * Lays out the sweep points along an arc of radius "radius" around the origin, going from the
     * start angles to the end angles. Unless overwrite is true, an existing non-empty list is left
     * alone.
     */
    private void seedSweepActionPoints(MobProfileDocument.MobAction action, boolean overwrite) {
        if (action == null || action.params == null) {
            return;
        }
        List<Map<String, Object>> points = hitboxPointList(action, true);
        if (!overwrite && !points.isEmpty()) {
            return;
        }
        points.clear();
        // The step count is bounded to 2..12 and written back, which keeps the points within the
        // 12-point list limit and the 2-point sweep minimum.
        int steps = clamp((int) actionDouble(action, "steps", 6.0D), 2, 12);
        action.put("steps", steps);
        double reach = clamp(actionDouble(action, "radius", 1.5D), 0.05D, 32.0D);
        for (int i = 0; i < steps; i++) {
            // t runs from 0 to 1 evenly over the steps, so the first and last points sit exactly
            // on the start and end angles.
            double t = steps == 1 ? 0.0D : (double) i / (double) (steps - 1);
            // Defaults sweep horizontally from 90 to -90 degrees and vertically from 20 to -20.
            // With 6 steps, the step at t = 0.4 gets a horizontal angle of 90 + (-180 * 0.4) = 18
            // degrees.
            double hRad = Math.toRadians(lerp(actionDouble(action, "arcStartH", 90.0D), actionDouble(action, "arcEndH", -90.0D), t));
            double vRad = Math.toRadians(lerp(actionDouble(action, "arcStartV", 20.0D), actionDouble(action, "arcEndV", -20.0D), t));
            // Spherical to Cartesian: planar is the reach projected onto the horizontal plane.
            // With reach 1.5 at the first step (h = 90, v = 20), planar ≈ 1.41, so the point is x
            // ≈ 1.41, y ≈ 0.51, z = 0.
            double planar = Math.cos(vRad) * reach;
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("x", clamp(Math.sin(hRad) * planar, -32.0D, 32.0D));
            point.put("y", clamp(Math.sin(vRad) * reach, -32.0D, 32.0D));
            point.put("z", clamp(Math.cos(hRad) * planar, -32.0D, 32.0D));
            points.add(point);
        }
        // Keeps the selection within the new list, because the old index may have referred to a
        // longer list.
        this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, Math.max(0, points.size() - 1));
    }

    /**
     * Seeds a flat diamond on y = 0 with corners at distance radius on the +z, +x, -z and -x axes.
     * Four points satisfy the three-point polygon minimum, and an existing non-empty list is kept
     * unless overwrite is true.
     */
    private void seedPolygonActionPoints(MobProfileDocument.MobAction action, boolean overwrite) {
        if (action == null || action.params == null) {
            return;
        }
        List<Map<String, Object>> points = hitboxPointList(action, true);
        if (!overwrite && !points.isEmpty()) {
            return;
        }
        points.clear();
        double radius = clamp(actionDouble(action, "radius", 1.5D), 0.05D, 32.0D);
        for (double[] point : List.of(
                new double[] {0.0D, radius},
                new double[] {radius, 0.0D},
                new double[] {0.0D, -radius},
                new double[] {-radius, 0.0D}
        )) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("x", point[0]);
            map.put("y", 0.0D);
            map.put("z", point[1]);
            points.add(map);
        }
        this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, Math.max(0, points.size() - 1));
    }

    /**
     * Returns the live list stored under "points". When the stored value is a List, it is rebuilt
     * into fresh LinkedHashMaps holding x, y and z as doubles and put back into params, so later
     * changes to the returned list change the action. Map entries and lists of three or more
     * numbers are accepted; any other entry is dropped. Missing or unparsable coordinates become
     * 0. When no list is stored, a new empty one is attached only if create is true; otherwise a
     * detached empty list is returned.
     */
    private List<Map<String, Object>> hitboxPointList(MobProfileDocument.MobAction action, boolean create) {
        if (action == null || action.params == null) {
            return new ArrayList<>();
        }
        Object raw = action.params.get("points");
        if (raw instanceof List<?> source) {
            List<Map<String, Object>> points = new ArrayList<>();
            boolean needsReplace = false;
            for (Object entry : source) {
                // Only the first 12 valid points are kept; later entries are discarded when the
                // list is written back.
                if (points.size() >= HITBOX_POINT_LIMIT) {
                    needsReplace = true;
                    continue;
                }
                if (entry instanceof Map<?, ?> rawMap) {
                    Map<String, Object> point = new LinkedHashMap<>();
                    point.put("x", mapDouble(rawMap, "x", 0.0D));
                    point.put("y", mapDouble(rawMap, "y", 0.0D));
                    point.put("z", mapDouble(rawMap, "z", 0.0D));
                    points.add(point);
                    needsReplace = needsReplace || !(entry instanceof LinkedHashMap<?, ?>);
                } else if (entry instanceof List<?> list && list.size() >= 3) {
                    Map<String, Object> point = new LinkedHashMap<>();
                    point.put("x", objectDouble(list.get(0), 0.0D));
                    point.put("y", objectDouble(list.get(1), 0.0D));
                    point.put("z", objectDouble(list.get(2), 0.0D));
                    points.add(point);
                    needsReplace = true;
                } else {
                    needsReplace = true;
                }
            }
            action.params.put("points", points);
            return points;
        }
        if (!create) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> points = new ArrayList<>();
        action.params.put("points", points);
        return points;
    }

    /**
     * Appends a point straight ahead on +z at the action's radius and selects it. When 12 points
     * already exist it only shows a status message and re-bounds the selection.
     */
    private void addHitboxPoint(MobProfileDocument.MobAction action) {
        List<Map<String, Object>> points = hitboxPointList(action, true);
        if (points.size() >= HITBOX_POINT_LIMIT) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_limit", Integer.toString(HITBOX_POINT_LIMIT)));
            this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, Math.max(0, points.size() - 1));
            return;
        }
        Map<String, Object> point = new LinkedHashMap<>();
        point.put("x", 0.0D);
        point.put("y", 0.0D);
        point.put("z", actionDouble(action, "radius", 1.5D));
        points.add(point);
        this.activeHitboxPoint = points.size() - 1;
    }

    /**
     * Removing the key, not just emptying the list, makes hitboxPointList see no list the next
     * time it runs.
     */
    private void clearHitboxPoints(MobProfileDocument.MobAction action) {
        if (action != null && action.params != null) {
            action.params.remove("points");
        }
        this.activeHitboxPoint = 0;
    }

    /**
     * Deletes the selected point unless the count is already at the shape's minimum. For example,
     * a polygon with 3 points is refused with a status message.
     */
    private void deleteHitboxPoint(MobProfileDocument.MobAction action) {
        List<Map<String, Object>> points = hitboxPointList(action, true);
        if (points.isEmpty()) {
            this.activeHitboxPoint = 0;
            return;
        }
        int minPoints = hitboxMinimumPointCount(action);
        if (points.size() <= minPoints) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_min", Integer.toString(minPoints)));
            this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, Math.max(0, points.size() - 1));
            return;
        }
        // Clamped before the removal so the index passed to remove is valid, then clamped again
        // after it. Deleting index 3 of 4 points leaves the selection at 2.
        this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, points.size() - 1);
        points.remove(this.activeHitboxPoint);
        this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, Math.max(0, points.size() - 1));
    }

    /**
     * Polygon needs 3 points and sweep needs 2. Any other shape has no minimum, so its points can
     * all be deleted.
     */
    private int hitboxMinimumPointCount(MobProfileDocument.MobAction action) {
        String shape = hitboxShape(action);
        if ("polygon".equals(shape)) {
            return 3;
        }
        if ("sweep".equals(shape)) {
            return 2;
        }
        return 0;
    }

    /**
     * Inserts a copy of the selected point directly after it and moves the selection to the copy.
     * With an empty list it adds a default point instead, and at 12 points it refuses.
     */
    private void duplicateHitboxPoint(MobProfileDocument.MobAction action) {
        List<Map<String, Object>> points = hitboxPointList(action, true);
        if (points.isEmpty()) {
            addHitboxPoint(action);
            return;
        }
        if (points.size() >= HITBOX_POINT_LIMIT) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.points_limit", Integer.toString(HITBOX_POINT_LIMIT)));
            this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, Math.max(0, points.size() - 1));
            return;
        }
        this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, points.size() - 1);
        Map<String, Object> source = points.get(this.activeHitboxPoint);
        Map<String, Object> copy = new LinkedHashMap<>();
        // Builds a new map instead of sharing the source map, so editing the copy later does not
        // change the original.
        copy.put("x", mapDouble(source, "x", 0.0D));
        copy.put("y", mapDouble(source, "y", 0.0D));
        copy.put("z", mapDouble(source, "z", 0.0D));
        points.add(this.activeHitboxPoint + 1, copy);
        this.activeHitboxPoint++;
    }

    /**
     * Only the sign of direction matters: a negative value moves the selected point one place
     * earlier, anything else one place later. At either end of the list the target index clamps to
     * the current one and nothing changes.
     */
    private void moveHitboxPoint(MobProfileDocument.MobAction action, int direction) {
        List<Map<String, Object>> points = hitboxPointList(action, true);
        if (points.size() < 2) {
            this.activeHitboxPoint = 0;
            return;
        }
        this.activeHitboxPoint = clamp(this.activeHitboxPoint, 0, points.size() - 1);
        int next = clamp(this.activeHitboxPoint + (direction < 0 ? -1 : 1), 0, points.size() - 1);
        if (next == this.activeHitboxPoint) {
            return;
        }
        Map<String, Object> point = points.remove(this.activeHitboxPoint);
        points.add(next, point);
        this.activeHitboxPoint = next;
    }

    /**
     * A null map counts as a missing key and gives the fallback.
     */
    private double mapDouble(Map<?, ?> map, String key, double fallback) {
        return map == null ? fallback : objectDouble(map.get(key), fallback);
    }

    /**
     * Numbers convert directly. Any other non-null value is parsed from its trimmed string form,
     * so " 2.5 " gives 2.5, while null or text that does not parse gives the fallback.
     */
    private double objectDouble(Object value, double fallback) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value != null) {
            try {
                return Double.parseDouble(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Linear interpolation: t = 0 gives start and t = 1 gives end. For example, lerp(20, -20,
     * 0.25) = 10.
     */
    private double lerp(double start, double end, double t) {
        return start + (end - start) * t;
    }

    /**
     * Any mode other than player or url, including null, shows the asset label.
     */
    private String textureModeLabel(String mode) {
        if ("player".equals(mode)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.texture.player");
        }
        if ("url".equals(mode)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.texture.url");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.texture.asset");
    }

    /**
     * Cycles texture → player → url → texture; an unknown or null mode restarts at texture.
     */
    private String nextTextureMode(String mode) {
        if ("texture".equals(mode)) {
            return "player";
        }
        if ("player".equals(mode)) {
            return "url";
        }
        return "texture";
    }

    /**
     * Returns the field that matches the current mode. Any mode other than player or url reads
     * textureId, which matches the fallback in the label and cycle helpers.
     */
    private String activeTextureValue() {
        if ("player".equals(profile.appearance.textureMode)) {
            return profile.appearance.texturePlayer;
        }
        if ("url".equals(profile.appearance.textureMode)) {
            return profile.appearance.textureUrl;
        }
        return profile.appearance.textureId;
    }

    /**
     * Unrecognized or null policies show the default label, matching the fallback in
     * nextMovementPolicy.
     */
    private String movementPolicyLabel(String policy) {
        if ("hold".equals(policy)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.movement.hold");
        }
        if ("approach".equals(policy)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.movement.approach");
        }
        if ("retreat".equals(policy)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.movement.retreat");
        }
        if ("strafe".equals(policy)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.movement.strafe");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.movement.default");
    }

    /**
     * Cycles default → hold → approach → retreat → strafe → default; any other value, including
     * null, restarts at default.
     */
    private String nextMovementPolicy(String policy) {
        if ("default".equals(policy)) {
            return "hold";
        }
        if ("hold".equals(policy)) {
            return "approach";
        }
        if ("approach".equals(policy)) {
            return "retreat";
        }
        if ("retreat".equals(policy)) {
            return "strafe";
        }
        return "default";
    }

    /**
     * The mode is trimmed and lowercased before it is compared, so " Stagger " shows the stagger
     * label. Anything else, null included, shows knockback.
     */
    private String hitReactionModeLabel(String mode) {
        String clean = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        if ("stagger".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.mode_stagger");
        }
        if ("none".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.mode_none");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.mode_knockback");
    }

    /**
     * Compares the raw value: knockback → stagger → none → knockback; any other value, including
     * null, goes to knockback.
     */
    private String nextHitReactionMode(String mode) {
        if ("knockback".equals(mode)) {
            return "stagger";
        }
        if ("stagger".equals(mode)) {
            return "none";
        }
        return "knockback";
    }

    /**
     * Both weighted_random and any unrecognized or null mode show the weighted label.
     */
    private String patternFlowModeLabel(String mode) {
        String clean = mode == null ? "" : mode;
        if ("chain_combo".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.flow_chain_combo");
        }
        if ("sequence".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.flow_sequence");
        }
        if ("weighted_random".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.flow_weighted");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.flow_weighted");
    }

    /**
     * Cycles weighted_random → sequence → chain_combo → weighted_random; any other value, null
     * included, goes to weighted_random.
     */
    private String nextPatternFlowMode(String mode) {
        if ("weighted_random".equals(mode)) {
            return "sequence";
        }
        if ("sequence".equals(mode)) {
            return "chain_combo";
        }
        return "weighted_random";
    }

    /**
     * A null or blank id shows the no-next-pattern label; otherwise the trimmed id is passed in as
     * a label argument.
     */
    private String nextPatternLabel(String id) {
        String clean = id == null ? "" : id.trim();
        return clean.isEmpty()
                ? tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.next_none")
                : tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.next_value", clean);
    }

    /**
     * Cycles through "" (no next pattern) followed by every non-blank pattern id in list order.
     * With ids ["", "a", "b"], current "b" is at index 2, and (2 + 1 + 3) % 3 = 0 wraps back to
     * "". A current value not in the list gives index -1 and so also lands on "". Because indexOf
     * finds the first match, a duplicated id always advances from its first occurrence.
     */
    private String nextPatternId(String current) {
        this.ensurePatternList();
        List<String> ids = new ArrayList<>();
        ids.add("");
        for (MobProfileDocument.MobPattern pattern : this.profile.patterns) {
            if (pattern == null || pattern.id == null || pattern.id.isBlank()) {
                continue;
            }
            ids.add(pattern.id);
        }
        int index = ids.indexOf(current == null ? "" : current);
        return ids.get((index + 1 + ids.size()) % ids.size());
    }

    /**
     * Returns the active flow and creates whatever is missing: a pattern manager, a flow, or a
     * steps list. When activeFlow() returns null, the flows list is replaced by a list holding
     * only a new flow, and that flow becomes the active one.
     */
    private MobProfileDocument.PatternFlowPlan activePatternFlow() {
        if (this.profile.patternManager == null) {
            this.profile.patternManager = new MobProfileDocument.PatternManager();
        }
        MobProfileDocument.PatternFlowPlan flow = this.profile.patternManager.activeFlow();
        if (flow == null) {
            this.profile.patternManager.flows = new ArrayList<>();
            flow = new MobProfileDocument.PatternFlowPlan();
            this.profile.patternManager.flows.add(flow);
            this.profile.patternManager.activeFlowId = flow.id;
        }
        if (flow.steps == null) {
            flow.steps = new ArrayList<>();
        }
        // A stored mode of "priority_weighted" is rewritten to "weighted_random", which the mode
        // label and cycle helpers recognize.
        if ("priority_weighted".equals(flow.mode)) {
            flow.mode = "weighted_random";
        }
        return flow;
    }

    /**
     * Uses the flow's name when one is set and its id otherwise, together with a label for its
     * event type.
     */
    private String patternEventLabel(MobProfileDocument.PatternFlowPlan flow) {
        if (flow == null) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.general_event");
        }
        String name = flow.name == null || flow.name.isBlank() ? flow.id : flow.name;
        return tr(
                "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_label",
                name,
                patternEventTypeLabel(flow.eventType)
        );
    }

    /**
     * "general", null and unrecognized types all show the general event label.
     */
    private String patternEventTypeLabel(String type) {
        String clean = type == null ? "" : type;
        if ("self_health_below".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_self_health");
        }
        if ("target_health_below".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_target_health");
        }
        if ("self_has_tag".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_self_tag");
        }
        if ("target_has_tag".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_target_tag");
        }
        if ("npc_weapon_changed".equals(clean)) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_weapon_changed");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.general_event");
    }

    /**
     * Returns a new mutable list each call. The order decides which type
     * nextAvailablePatternEventType offers first.
     */
    private List<String> availablePatternEventTypes() {
        List<String> types = new ArrayList<>(List.of(
                "general",
                "self_health_below",
                "target_health_below",
                "self_has_tag",
                "target_has_tag",
                "npc_weapon_changed"
        ));
        return types;
    }

    /**
     * Null and blank types count as "general" on both sides of the comparison. exceptFlow is
     * skipped by identity, so a flow being edited does not conflict with its own type.
     */
    private boolean patternEventTypeInUse(String type, MobProfileDocument.PatternFlowPlan exceptFlow) {
        String clean = type == null || type.isBlank() ? "general" : type;
        if (this.profile.patternManager == null || this.profile.patternManager.flows == null) {
            return false;
        }
        for (MobProfileDocument.PatternFlowPlan flow : this.profile.patternManager.flows) {
            if (flow == null || flow == exceptFlow) {
                continue;
            }
            String flowType = flow.eventType == null || flow.eventType.isBlank() ? "general" : flow.eventType;
            if (clean.equals(flowType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the first type in list order that no flow uses yet, or "" once all six are taken.
     */
    private String nextAvailablePatternEventType() {
        for (String type : this.availablePatternEventTypes()) {
            if (!this.patternEventTypeInUse(type, null)) {
                return type;
            }
        }
        return "";
    }

    /**
     * Produces one header line per flow, followed by one line per step numbered from 1. Empty
     * flows get an indented empty marker. Steps with no pattern id, or whose id findPattern cannot
     * resolve, get a missing line instead of details.
     */
    private List<String> patternOverviewLines() {
        List<String> lines = new ArrayList<>();
        if (this.profile.patternManager == null || this.profile.patternManager.flows == null || this.profile.patternManager.flows.isEmpty()) {
            lines.add(tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_empty"));
            return lines;
        }
        for (MobProfileDocument.PatternFlowPlan flow : this.profile.patternManager.flows) {
            if (flow == null) {
                continue;
            }
            lines.add(tr(
                    "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_event",
                    patternEventLabel(flow),
                    patternFlowModeLabel(flow.mode == null ? "weighted_random" : flow.mode)
            ));
            if (flow.steps == null || flow.steps.isEmpty()) {
                lines.add("  " + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_empty"));
                continue;
            }
            for (int i = 0; i < flow.steps.size(); i++) {
                MobProfileDocument.PatternStep step = flow.steps.get(i);
                if (step == null || step.patternId == null || step.patternId.isBlank()) {
                    lines.add(tr(
                            "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_missing",
                            Integer.toString(i + 1),
                            tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.step_empty")
                    ));
                    continue;
                }
                MobProfileDocument.MobPattern pattern = this.profile.findPattern(step.patternId);
                if (pattern == null) {
                    lines.add(tr(
                            "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_missing",
                            Integer.toString(i + 1),
                            step.patternId
                    ));
                    continue;
                }
                String patternName = pattern.name == null || pattern.name.isBlank() ? pattern.id : pattern.name;
                lines.add(tr(
                        "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_step",
                        Integer.toString(i + 1),
                        patternName,
                        patternActionSummary(pattern),
                        format(pattern.range),
                        Integer.toString(pattern.durationTicks),
                        Integer.toString(pattern.cooldownTicks),
                        Integer.toString(step.weight),
                        Integer.toString(step.chancePercent)
                ));
            }
        }
        // Reached when every flow in a non-empty list is null, so the overview still shows at
        // least one line.
        if (lines.isEmpty()) {
            lines.add(tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview_empty"));
        }
        return lines;
    }

    /**
     * Checks action kinds in a fixed priority: basic attack, then hitbox, then spell, then none. A
     * pattern holding more than one kind is summarized by the first match. A hitbox summary adds
     * the definition's name and shape label when hitboxForAction finds one.
     */
    private String patternActionSummary(MobProfileDocument.MobPattern pattern) {
        MobProfileDocument.MobAction basic = selectedBasicAttackAction(pattern);
        if (basic != null) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_melee");
        }
        MobProfileDocument.MobAction hitbox = selectedHitboxAction(pattern);
        if (hitbox != null) {
            MobProfileDocument.HitboxDefinition definition = hitboxForAction(hitbox);
            String base = "area".equals(hitboxAttackSubtype(hitbox))
                    ? tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_area")
                    : tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_hitbox_anim");
            if (definition != null) {
                return base + " / " + definition.name + " / " + hitboxShapeLabel(definition.shape);
            }
            return base;
        }
        MobProfileDocument.MobAction spell = selectedSpellAction(pattern);
        if (spell != null) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_spell") + " / "
                    + actionString(spell, "spellId", "");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.none");
    }

    /*
     * Holds the editing state of a mob profile screen and changes the profile's pattern-manager flows,
     * their steps and its list of targeted entity ids in response to editor actions. A flow is found
     * by id. The profile's activeFlowId and the screen's activeManagerStep index together decide which
     * step is moved, deleted, duplicated or opened. The layout fields (x, y, width, rows, height) must
     * be filled in before the scrollbar hit tests can return true, and mouse-drag handlers map the
     * pointer Y onto a scroll value from 0 to maxScroll. The target-entity filters and sort mode step
     * through fixed or derived value lists.
     */

    /**
     * Returns the first flow whose id equals flowId; a missing manager, a missing flow list or a
     * null or blank id gives null without scanning.
     */
    private MobProfileDocument.PatternFlowPlan patternFlowById(String flowId) {
        if (this.profile.patternManager == null || this.profile.patternManager.flows == null
                || flowId == null || flowId.isBlank())
            return null;
        for (MobProfileDocument.PatternFlowPlan flow : this.profile.patternManager.flows)
            if (flow != null && flowId.equals(flow.id))
                return flow;
        return null;
    }

    // Outside sequence layouts a dragged step moves on its own; otherwise the whole flow moves.
    private void movePatternMakerNode(double dragX, double dragY) {
        // Deltas are added to the stored canvas position and clamped to ±4096, e.g. canvasX 4090
        // dragged by +20 ends at 4096. A step index of -1 or one past the end falls through to
        // moving the whole flow.
        MobProfileDocument.PatternFlowPlan flow = patternFlowById(this.patternMakerDragFlowId);
        if (flow == null)
            return;
        // A null mode counts as a free layout, so single steps can be dragged.
        boolean sequence = flow.mode != null && ("sequence".equals(flow.mode) || "chain_combo".equals(flow.mode));
        if (!sequence && this.patternMakerDragStepIndex >= 0 && flow.steps != null
                && this.patternMakerDragStepIndex < flow.steps.size()) {
            MobProfileDocument.PatternStep step = flow.steps.get(this.patternMakerDragStepIndex);
            if (step != null) {
                step.canvasX = clamp(step.canvasX + dragX, -4096.0D, 4096.0D);
                step.canvasY = clamp(step.canvasY + dragY, -4096.0D, 4096.0D);
            }
        } else {
            flow.canvasX = clamp(flow.canvasX + dragX, -4096.0D, 4096.0D);
            flow.canvasY = clamp(flow.canvasY + dragY, -4096.0D, 4096.0D);
        }
    }


    /**
     * Adds a new event flow, makes it active and clears the step selection. activePatternFlow is
     * called first and its result is dropped.
     */
    private void addPatternEventFlow() {
        activePatternFlow();
        if (this.profile.patternManager.flows == null)
            this.profile.patternManager.flows = new ArrayList<>();
        String eventType = nextAvailablePatternEventType();
        // A blank event type means none is left to assign, so only a status message is shown and
        // the flow list is unchanged.
        if (eventType.isBlank()) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_limit"));
            return;
        }
        MobProfileDocument.PatternFlowPlan flow = new MobProfileDocument.PatternFlowPlan();
        // The number is the flow count plus one, e.g. two flows give "event_3" and a name built
        // from "3". uniquePatternFlowId adds a suffix if deletions left that id already in use.
        int number = this.profile.patternManager.flows.size() + 1;
        flow.id = uniquePatternFlowId("event_" + number);
        flow.name = tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_name", Integer.toString(number));
        flow.eventType = eventType;
        this.profile.patternManager.flows.add(flow);
        this.profile.patternManager.activeFlowId = flow.id;
        // -1 means no step is selected; selectedManagerStep later clamps it to 0.
        this.activeManagerStep = -1;
    }

    /**
     * Removes the active flow, but only while more than one flow exists, so the list never drops
     * below one entry.
     */
    private void deletePatternEventFlow() {
        activePatternFlow();
        if (this.profile.patternManager == null || this.profile.patternManager.flows == null || this.profile.patternManager.flows.size() <= 1)
            return;
        String activeId = this.profile.patternManager.activeFlowId;
        // Every flow sharing the active id is removed at once; a null activeFlowId matches
        // nothing.
        this.profile.patternManager.flows.removeIf(item -> item != null && activeId != null && activeId.equals(item.id));
        // Because of the size guard above, the list can only empty here when all flows shared the
        // active id; a fresh flow then keeps it non-empty.
        if (this.profile.patternManager.flows.isEmpty()) {
            MobProfileDocument.PatternFlowPlan replacement = new MobProfileDocument.PatternFlowPlan();
            this.profile.patternManager.flows.add(replacement);
        }
        // The first remaining flow becomes active; its id may be null when it is the fresh
        // replacement.
        this.profile.patternManager.activeFlowId = this.profile.patternManager.flows.get(0).id;
        this.activeManagerStep = -1;
    }

    /**
     * Lowercases the base and turns every character outside a-z, 0-9, "_", ".", ":" and "-" into
     * "_", e.g. "Event 3" becomes "event_3".
     */
    private String uniquePatternFlowId(String base) {
        String clean = base == null || base.isBlank() ? "event" : base.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "_");
        Set<String> existing = new LinkedHashSet<>();
        if (this.profile.patternManager != null && this.profile.patternManager.flows != null)
            for (MobProfileDocument.PatternFlowPlan flow : this.profile.patternManager.flows)
                if (flow != null && flow.id != null)
                    existing.add(flow.id);
        if (!existing.contains(clean))
            return clean;
        // When the cleaned id is taken, tries clean_2 up to clean_999 and returns the first free
        // one; past that, clean_copy is returned as it is.
        for (int i = 2; i < 1000; ++i) {
            String candidate = clean + "_" + i;
            if (!existing.contains(candidate))
                return candidate;
        }
        return clean + "_copy";
    }

    /**
     * Clamps activeManagerStep into the step range, writes it back, and returns that step, e.g. -1
     * with three steps becomes 0. A null or empty flow resets the index to 0 and returns null.
     */
    private MobProfileDocument.PatternStep selectedManagerStep(MobProfileDocument.PatternFlowPlan flow) {
        if (flow == null || flow.steps == null || flow.steps.isEmpty()) {
            this.activeManagerStep = 0;
            return null;
        }
        this.activeManagerStep = clamp(this.activeManagerStep, 0, flow.steps.size() - 1);
        return flow.steps.get(this.activeManagerStep);
    }

    /**
     * Appends a step that refers to the selected pattern and copies its chance and its weight
     * (raised to at least 1). The new step is selected and the screen switches to manager mode.
     */
    private void addManagerStepFromSelectedPattern() {
        MobProfileDocument.MobPattern pattern = selectedPattern();
        if (pattern == null)
            return;
        MobProfileDocument.PatternFlowPlan flow = activePatternFlow();
        MobProfileDocument.PatternStep step = new MobProfileDocument.PatternStep();
        step.patternId = pattern.id;
        step.weight = Math.max(1, pattern.weight);
        step.chancePercent = pattern.chancePercent;
        flow.steps.add(step);
        this.activeManagerStep = flow.steps.size() - 1;
        this.patternMode = "manager";
    }

    /**
     * Moves the active step by delta with both ends clamped, e.g. three steps, active 2 and delta
     * +1 gives to = 2, so nothing changes.
     */
    private void moveManagerStep(int delta) {
        MobProfileDocument.PatternFlowPlan flow = activePatternFlow();
        if (flow.steps == null || flow.steps.size() < 2)
            return;
        int from = clamp(this.activeManagerStep, 0, flow.steps.size() - 1);
        int to = clamp(from + delta, 0, flow.steps.size() - 1);
        if (from == to)
            return;
        // Removing first shifts later steps left, so inserting at `to` leaves the step exactly at
        // index `to` whichever way it moved.
        MobProfileDocument.PatternStep step = flow.steps.remove(from);
        flow.steps.add(to, step);
        this.activeManagerStep = to;
    }

    private void deleteManagerStep() {
        MobProfileDocument.PatternFlowPlan flow = activePatternFlow();
        if (flow.steps == null || flow.steps.isEmpty())
            return;
        // Clamps before removing so an out-of-range selection still deletes a real step.
        this.activeManagerStep = clamp(this.activeManagerStep, 0, flow.steps.size() - 1);
        flow.steps.remove(this.activeManagerStep);
        // Keeps the selection in range, e.g. deleting index 2 of three steps selects the new last
        // index 1; an emptied list leaves 0.
        this.activeManagerStep = clamp(this.activeManagerStep, 0, Math.max(0, flow.steps.size() - 1));
    }

    /**
     * Applies a context-menu action to the targeted flow, which patternNodeContextFlow also makes
     * the active flow.
     */
    private void applyPatternNodeContextAction(String action) {
        MobProfileDocument.PatternFlowPlan flow = patternNodeContextFlow();
        if (flow == null)
            return;
        // A flow-level menu only acts on "delete" or "delete_event"; deletePatternEventFlow then
        // removes this flow because it was just made active.
        if (this.patternNodeContextStepIndex < 0) {
            if ("delete".equals(action) || "delete_event".equals(action))
                deletePatternEventFlow();
            this.patternNodeContextFlowId = "";
            this.patternNodeContextStepIndex = -1;
            return;
        }

        // With no steps this returns before the context fields are cleared, so they keep pointing
        // at this flow.
        if (flow.steps == null || flow.steps.isEmpty())
            return;
        // The context step becomes the active step so the edit, delete and duplicate branches all
        // act on it.
        this.activeManagerStep = clamp(this.patternNodeContextStepIndex, 0, flow.steps.size() - 1);
        if ("edit".equals(action)) {
            MobProfileDocument.PatternStep step = selectedManagerStep(flow);
            // Opens the step's pattern in editor mode and reveals its row; a negative index leaves
            // mode and selection unchanged.
            int index = step == null ? -1 : patternIndex(step.patternId);
            if (index >= 0) {
                this.activePattern = index;
                this.patternMode = "editor";
                ensureActivePatternVisible();
            }
        } else if ("delete".equals(action)) {
            deleteManagerStep();
        } else if ("duplicate".equals(action) || "util".equals(action)) {
            MobProfileDocument.PatternStep source = selectedManagerStep(flow);
            if (source != null) {
                MobProfileDocument.PatternStep copy = new MobProfileDocument.PatternStep();
                copy.patternId = source.patternId;
                copy.weight = source.weight;
                copy.chancePercent = source.chancePercent;
                copy.cooldownTicks = source.cooldownTicks;
                copy.transitionDelayTicks = source.transitionDelayTicks;
                copy.canvasX = source.canvasX + 24.0D;
                copy.canvasY = source.canvasY + 24.0D;
                flow.steps.add(this.activeManagerStep + 1, copy);
                ++this.activeManagerStep;
            }
        }
        this.patternNodeContextFlowId = "";
        this.patternNodeContextStepIndex = -1;
    }

    /**
     * Finds the flow matching the context id and, as a side effect, stores it as the profile's
     * active flow; with no match it falls back to activePatternFlow().
     */
    private MobProfileDocument.PatternFlowPlan patternNodeContextFlow() {
        if (this.profile.patternManager == null || this.profile.patternManager.flows == null)
            return null;
        for (MobProfileDocument.PatternFlowPlan flow : this.profile.patternManager.flows)
            if (flow != null && this.patternNodeContextFlowId != null && this.patternNodeContextFlowId.equals(flow.id)) {
                this.profile.patternManager.activeFlowId = flow.id;
                return flow;
            }
        return activePatternFlow();
    }

    /**
     * Builds "id / name" and uses the id when the pattern is unknown or unnamed, e.g. "slam" with
     * no name gives "slam / slam".
     */
    private String managerStepLabel(MobProfileDocument.PatternStep step) {
        if (step == null || step.patternId == null || step.patternId.isBlank())
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.step_empty");
        MobProfileDocument.MobPattern pattern = this.profile.findPattern(step.patternId);
        String name = pattern == null || pattern.name == null || pattern.name.isBlank() ? step.patternId : pattern.name;
        return step.patternId + " / " + name;
    }

    private String managerStepPatternLabel(MobProfileDocument.PatternStep step) {
        if (step == null || step.patternId == null || step.patternId.isBlank())
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.step_empty");
        return step.patternId;
    }

    /**
     * Scrolls the "pattern" label list so the active pattern row shows; nothing happens if that
     * list is not registered.
     */
    private void ensureActivePatternVisible() {
        EditorLabelList list = this.completeLists.get("pattern");
        if (list != null)
            list.reveal(this.activePattern);
    }

    /**
     * The hit strip is 8 px wide, starts 16 px left of the list's right edge, and is as tall as
     * the visible rows at 24 px per pattern row.
     */
    private boolean overPatternListScrollbar(double mouseX, double mouseY) {
        return this.patternListW > 0 && this.patternListVisibleRows > 0
                && inside(mouseX, mouseY, this.patternListX + this.patternListW - 16, this.patternListY, 8, this.patternListVisibleRows * 24);
    }

    private boolean overPatternInspectorScrollbar(double mouseX, double mouseY) {
        return this.patternInspectorW > 0 && this.patternInspectorH > 0
                && inside(mouseX, mouseY, this.patternInspectorX + this.patternInspectorW - 16, this.patternInspectorY, 8, this.patternInspectorH);
    }

    /**
     * Same strip as the pattern list, but hitbox rows are 20 px tall.
     */
    private boolean overHitboxListScrollbar(double mouseX, double mouseY) {
        return this.hitboxListW > 0 && this.hitboxListVisibleRows > 0
                && inside(mouseX, mouseY, this.hitboxListX + this.hitboxListW - 16, this.hitboxListY, 8, this.hitboxListVisibleRows * 20);
    }

    private boolean overHitboxInspectorScrollbar(double mouseX, double mouseY) {
        return this.hitboxInspectorW > 0 && this.hitboxInspectorH > 0
                && inside(mouseX, mouseY, this.hitboxInspectorX + this.hitboxInspectorW - 16, this.hitboxInspectorY, 8, this.hitboxInspectorH);
    }

    /**
     * Maps the mouse Y so the thumb centre follows the pointer. E.g. 10 patterns with 4 rows:
     * maxScroll 6, h 94, thumbH max(16, 94*4/10) = 37, and the ratio (mouseY - y - 18.5) / 57
     * gives 0 at y+18.5 and 6 at y+75.5.
     */
    private void updatePatternListScrollFromMouse(double mouseY) {
        int total = this.profile.patterns == null ? 0 : this.profile.patterns.size();
        int rows = Math.max(1, this.patternListVisibleRows);
        int maxScroll = Math.max(0, total - rows);
        // When every row fits, the scroll is pinned to 0 so a stale offset cannot hide rows.
        if (maxScroll <= 0) {
            this.patternListScroll.value = 0;
            return;
        }
        int h = rows * 24 - 2;
        int thumbH = Math.max(16, h * rows / Math.max(rows, total));
        double ratio = (mouseY - this.patternListY - thumbH / 2.0D) / Math.max(1.0D, h - thumbH);
        this.patternListScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
    }

    /**
     * Same mapping as the pattern list with 20 px rows and the hitbox count.
     */
    private void updateHitboxListScrollFromMouse(double mouseY) {
        int total = this.profile.hitboxes == null ? 0 : this.profile.hitboxes.size();
        int rows = Math.max(1, this.hitboxListVisibleRows);
        int maxScroll = Math.max(0, total - rows);
        if (maxScroll <= 0) {
            this.hitboxListScroll.value = 0;
            return;
        }
        int h = rows * 20 - 2;
        int thumbH = Math.max(16, h * rows / Math.max(rows, total));
        double ratio = (mouseY - this.hitboxListY - thumbH / 2.0D) / Math.max(1.0D, h - thumbH);
        this.hitboxListScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
    }

    /**
     * Works in pixels rather than rows: maxScroll is content height minus view height. E.g. H 100
     * and content 250 give maxScroll 150, thumbH 40 and ratio (mouseY - y - 20) / 60.
     */
    private void updateHitboxInspectorScrollFromMouse(double mouseY) {
        int maxScroll = Math.max(0, this.hitboxInspectorContentH - this.hitboxInspectorH);
        if (maxScroll <= 0) {
            this.hitboxInspectorScroll.value = 0;
            return;
        }
        int thumbH = Math.max(16, this.hitboxInspectorH * this.hitboxInspectorH / Math.max(this.hitboxInspectorH, this.hitboxInspectorContentH));
        double ratio = (mouseY - this.hitboxInspectorY - thumbH / 2.0D) / Math.max(1.0D, this.hitboxInspectorH - thumbH);
        this.hitboxInspectorScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
    }

    private void updatePatternInspectorScrollFromMouse(double mouseY) {
        int maxScroll = Math.max(0, this.patternInspectorContentH - this.patternInspectorH);
        if (maxScroll <= 0) {
            this.patternInspectorScroll.value = 0;
            return;
        }
        int thumbH = Math.max(16, this.patternInspectorH * this.patternInspectorH / Math.max(this.patternInspectorH, this.patternInspectorContentH));
        double ratio = (mouseY - this.patternInspectorY - thumbH / 2.0D) / Math.max(1.0D, this.patternInspectorH - thumbH);
        this.patternInspectorScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
    }

    private String targetEntityTypeFilterLabel() {
        return "all".equals(this.targetEntityTypeFilter)
                ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_type_all")
                : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_type", targetEntityTypeDisplay(this.targetEntityTypeFilter));
    }

    /**
     * Steps to the next type in the fixed order and wraps from "misc" to "all". An unknown value
     * has index -1, so (-1 + 1 + 7) % 7 = 0 also gives "all".
     */
    private String nextTargetEntityTypeFilter() {
        List<String> values = List.of("all", "player", "hostile", "creature", "ambient", "water", "misc");
        int index = values.indexOf(this.targetEntityTypeFilter);
        return values.get((index + 1 + values.size()) % values.size());
    }

    private String targetEntityModFilterLabel() {
        return "all".equals(this.targetEntityModFilter)
                ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_mod_all")
                : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_mod", this.targetEntityModFilter);
    }

    /**
     * The cycle is "all" followed by the sorted mod namespaces; a filter whose mod has disappeared
     * returns -1 from indexOf and moves to "all".
     */
    private String nextTargetEntityModFilter() {
        List<String> values = new ArrayList<>();
        values.add("all");
        values.addAll(targetEntityModIds());
        int index = values.indexOf(this.targetEntityModFilter);
        return values.get((index + 1 + values.size()) % values.size());
    }

    /**
     * Collects each distinct non-blank namespace of the entry ids, then sorts them
     * case-insensitively so the cycle order is stable.
     */
    private List<String> targetEntityModIds() {
        ensureTargetEntityEntries();
        Set<String> mods = new LinkedHashSet<>();
        for (TargetEntityEntry entry : this.targetEntityEntries) {
            String mod = namespace(entry.id);
            if (!mod.isBlank())
                mods.add(mod);
        }
        List<String> values = new ArrayList<>(mods);
        values.sort(String.CASE_INSENSITIVE_ORDER);
        return values;
    }

    /**
     * Lists every registered mob effect id as a string, sorted case-insensitively. A Throwable
     * during iteration is swallowed and the ids gathered so far are still sorted and returned.
     */
    private List<String> mobEffectIds() {
        List<String> values = new ArrayList<>();
        try {
            for (Identifier id : BuiltInRegistries.MOB_EFFECT.keySet()) {
                if (id != null)
                    values.add(id.toString());
            }
        } catch (Throwable ignored) {
        }
        values.sort(String.CASE_INSENSITIVE_ORDER);
        return values;
    }

    private String targetEntityViewFilterLabel() {
        if ("selected".equals(this.targetEntityViewFilter))
            return tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_selected");
        if ("unselected".equals(this.targetEntityViewFilter))
            return tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_unselected");
        return tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_view_all");
    }

    /**
     * Cycles all, then selected, then unselected, then back to all; any other value also goes to
     * all.
     */
    private String nextTargetEntityViewFilter() {
        if ("all".equals(this.targetEntityViewFilter))
            return "selected";
        if ("selected".equals(this.targetEntityViewFilter))
            return "unselected";
        return "all";
    }

    private String targetEntitySortLabel() {
        return "mod".equals(this.targetEntitySortMode)
                ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.sort_mod")
                : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.sort_id");
    }

    /**
     * Any value other than "id" switches back to "id".
     */
    private String nextTargetEntitySortMode() {
        return "id".equals(this.targetEntitySortMode) ? "mod" : "id";
    }

    /**
     * The selector counts as shown only in the targeting section with entity rules enabled and
     * after layout has set a width and row count; its scrollbar logic depends on this.
     */
    private boolean targetEntitySelectorVisible() {
        return "targeting".equals(SECTIONS[this.activeSection])
                && this.profile.targeting != null
                && this.profile.targeting.targetEntityRulesEnabled
                && this.targetEntityListW > 0
                && this.targetEntityVisibleRows > 0;
    }

    private boolean overTargetEntityScrollbar(double mouseX, double mouseY) {
        return targetEntitySelectorVisible()
                && inside(mouseX, mouseY, this.targetEntityListX + this.targetEntityListW - 16, this.targetEntityListY, 8, this.targetEntityVisibleRows * 20);
    }

    /**
     * When the selector is hidden or all filtered rows fit, the scroll and the "target" label list
     * are reset instead of mapped. Otherwise rows are 20 px and the mapping matches the list
     * methods above.
     */
    private void updateTargetEntityScrollFromMouse(double mouseY) {
        if (!targetEntitySelectorVisible()) {
            this.targetEntityScroll.value = 0;
            if (this.completeLists.containsKey("target"))
                this.completeLists.get("target").reset();
            return;
        }
        int rows = this.targetEntityVisibleRows;
        int total = filteredTargetEntityEntries().size();
        int maxScroll = Math.max(0, total - rows);
        if (maxScroll <= 0) {
            this.targetEntityScroll.value = 0;
            if (this.completeLists.containsKey("target"))
                this.completeLists.get("target").reset();
            return;
        }
        int h = rows * 20 - 2;
        int thumbH = Math.max(16, h * rows / Math.max(rows, total));
        double ratio = (mouseY - this.targetEntityListY - thumbH / 2.0D) / Math.max(1.0D, h - thumbH);
        this.targetEntityScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
    }

    /**
     * Flips one id in the selection. The stored list is rebuilt from an insertion-ordered set, so
     * existing order is kept and new ids go to the end.
     */
    private void toggleTargetEntity(String id) {
        if (id == null || id.isBlank())
            return;
        Set<String> selected = targetEntityIdSet();
        if (selected.contains(id))
            selected.remove(id);
        else
            selected.add(id);
        this.profile.targeting.targetEntityIds = new ArrayList<>(selected);
        // A non-empty list switches entity rules on, while emptying it keeps the previous flag, so
        // this never turns rules off.
        this.profile.targeting.targetEntityRulesEnabled = !this.profile.targeting.targetEntityIds.isEmpty() || this.profile.targeting.targetEntityRulesEnabled;
    }

    /**
     * Adds every currently filtered entry to the selection without duplicates, then returns the
     * list to the top.
     */
    private void selectVisibleTargetEntities() {
        Set<String> selected = targetEntityIdSet();
        for (TargetEntityEntry entry : filteredTargetEntityEntries())
            selected.add(entry.id);
        this.profile.targeting.targetEntityIds = new ArrayList<>(selected);
        this.targetEntityScroll.value = 0;
        if (this.completeLists.containsKey("target"))
            this.completeLists.get("target").reset();
    }

    /**
     * Empties the selection and resets scrolling; targetEntityRulesEnabled is left as it was.
     */
    private void clearTargetEntities() {
        this.profile.targeting.targetEntityIds = new ArrayList<>();
        this.targetEntityScroll.value = 0;
        if (this.completeLists.containsKey("target"))
            this.completeLists.get("target").reset();
    }

    /**
     * Returns a new mutable, insertion-ordered copy of the stored ids, so duplicates collapse; a
     * null targeting or null list gives an empty set.
     */
    private Set<String> targetEntityIdSet() {
        Set<String> selected = new LinkedHashSet<>();
        if (this.profile.targeting != null && this.profile.targeting.targetEntityIds != null)
            selected.addAll(this.profile.targeting.targetEntityIds);
        return selected;
    }

    /*
     * Holds the state and logic of a screen for editing a mob profile. It keeps a profile document and
     * a working spell-config draft, and builds a filterable list of target entity types from the
     * entity registry. It adjusts range and spell values within fixed bounds and loads or saves
     * profiles, either through the network for a target entity or as relative JSON paths. Loaded JSON
     * replaces the profile's sections and rebuilds the draft from them, and syncProfileFromDraft folds
     * the draft back into the profile before any save. The methods that open the load, save-as,
     * asset-picker and hitbox panels close the others, and each state change ends in rebuildWidgets so
     * the widgets show the new fields.
     *
     * The profile is the document that gets saved, while draft holds the spell settings being edited;
     * syncProfileFromDraft copies draft into profile.ironsSpell before each save.
     */

    /**
     * Applies the type, mod, view and search filters in that order, then sorts the survivors. For
     * example, with search "zom" and the mod filter "minecraft", "minecraft:zombie" passes because
     * its path part contains the needle.
     */
    private List<TargetEntityEntry> filteredTargetEntityEntries() {
        ensureTargetEntityEntries();
        // A null search counts as empty, which turns the text filter off; matching ignores case.
        String needle = targetEntitySearch == null ? "" : targetEntitySearch.trim().toLowerCase(Locale.ROOT);
        Set<String> selected = targetEntityIdSet();
        List<TargetEntityEntry> filtered = new ArrayList<>();
        for (TargetEntityEntry entry : targetEntityEntries) {
            String modId = namespace(entry.id);
            // Because && binds tighter than ||, an entry is skipped when an active type filter
            // differs from its type or an active mod filter differs from its namespace.
            if (!"all".equals(targetEntityTypeFilter) && !targetEntityTypeFilter.equals(entry.type)
                    || !"all".equals(targetEntityModFilter) && !targetEntityModFilter.equals(modId)) {
                continue;
            }
            boolean checked = selected.contains(entry.id);
            if ("selected".equals(targetEntityViewFilter) && !checked
                    || "unselected".equals(targetEntityViewFilter) && checked) {
                continue;
            }
            String idText = entry.id.toLowerCase(Locale.ROOT);
            String pathText = pathPart(entry.id).toLowerCase(Locale.ROOT);
            // The needle may match the full id, the part after the colon, or the namespace.
            if (!needle.isEmpty() && !idText.contains(needle) && !pathText.contains(needle) && !modId.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            filtered.add(entry);
        }
        if ("mod".equals(targetEntitySortMode)) {
            filtered.sort(java.util.Comparator.comparing((TargetEntityEntry entry) -> namespace(entry.id))
                    .thenComparing(entry -> entry.id));
        } else {
            filtered.sort(java.util.Comparator.comparing(entry -> entry.id));
        }
        return filtered;
    }

    /**
     * The loaded list always holds at least "minecraft:player", so after the first call this check
     * stays false and the registry is scanned only once.
     */
    private void ensureTargetEntityEntries() {
        if (!targetEntityEntries.isEmpty()) {
            return;
        }
        targetEntityEntries.addAll(loadTargetEntityEntries());
    }

    /**
     * Seeds the player entry first; a registry entry with the same id overwrites it in the map and
     * still gets the "player" label. With no level loaded, every registry type is kept without the
     * living-entity test. A RuntimeException stops the scan but keeps the entries gathered so far.
     * The result is sorted by id.
     */
    private static List<TargetEntityEntry> loadTargetEntityEntries() {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("minecraft:player", "player");
        Minecraft minecraft = Minecraft.getInstance();
        net.minecraft.world.level.Level level = minecraft == null ? null : minecraft.level;
        try {
            for (net.minecraft.resources.Identifier id : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.keySet()) {
                net.minecraft.world.entity.EntityType<?> type = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(id);
                // Skips null ids and, when a level exists, types that do not create a
                // LivingEntity.
                if (id == null || level != null && !isLivingEntityType(type, level)) {
                    continue;
                }
                entries.put(id.toString(), targetEntityTypeLabel(type, id.toString()));
            }
        } catch (RuntimeException ignored) {
        }
        List<TargetEntityEntry> result = new ArrayList<>();
        entries.keySet().stream()
                .sorted(java.util.Comparator.naturalOrder())
                .forEach(id -> result.add(new TargetEntityEntry(id, entries.getOrDefault(id, "misc"))));
        return result;
    }

    /**
     * Creates a temporary entity of the type with the COMMAND spawn reason and checks whether it
     * is a LivingEntity. The finally block discards the entity even when the check fails, and any
     * Throwable during creation counts as not living.
     */
    private static boolean isLivingEntityType(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.level.Level level) {
        if (type == null || level == null) {
            return false;
        }
        net.minecraft.world.entity.Entity entity = null;
        try {
            entity = DrmEntityPreview.create(type, level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            return entity instanceof net.minecraft.world.entity.LivingEntity;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (entity != null) {
                try {
                    entity.discard();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Maps the type's mob category to a label key: MONSTER gives "hostile", CREATURE "creature",
     * AMBIENT "ambient", and the three water categories "water". Any other category, a null type
     * or a failing lookup gives "misc".
     */
    private static String targetEntityTypeLabel(net.minecraft.world.entity.EntityType<?> type, String id) {
        if ("minecraft:player".equals(id)) {
            return "player";
        }
        if (type == null) {
            return "misc";
        }
        try {
            net.minecraft.world.entity.MobCategory category = type.getCategory();
            if (category == net.minecraft.world.entity.MobCategory.MONSTER) {
                return "hostile";
            }
            if (category == net.minecraft.world.entity.MobCategory.CREATURE) {
                return "creature";
            }
            if (category == net.minecraft.world.entity.MobCategory.AMBIENT) {
                return "ambient";
            }
            if (category == net.minecraft.world.entity.MobCategory.WATER_CREATURE
                    || category == net.minecraft.world.entity.MobCategory.WATER_AMBIENT
                    || category == net.minecraft.world.entity.MobCategory.UNDERGROUND_WATER_CREATURE) {
                return "water";
            }
        } catch (Throwable ignored) {
        }
        return "misc";
    }

    /**
     * Builds the translation key from the label; a null or blank type becomes "misc", and "
     * Hostile " becomes "hostile".
     */
    private String targetEntityTypeDisplay(String type) {
        String clean = type == null || type.isBlank() ? "misc" : type.trim().toLowerCase(Locale.ROOT);
        return tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.type." + clean);
    }

    /**
     * The namespace is the text before the first colon, and only when that text is not empty:
     * "minecraft:zombie" gives "minecraft", while ":x" and "zombie" give "".
     */
    private static String namespace(String id) {
        if (id == null) {
            return "";
        }
        int colon = id.indexOf(':');
        return colon > 0 ? id.substring(0, colon) : "";
    }

    /**
     * The path is the text after the first colon, or the whole id when there is no colon or
     * nothing follows it: "minecraft:zombie" gives "zombie", and "minecraft:" stays "minecraft:".
     */
    private static String pathPart(String id) {
        if (id == null) {
            return "";
        }
        int colon = id.indexOf(':');
        return colon >= 0 && colon + 1 < id.length() ? id.substring(colon + 1) : id;
    }

    /**
     * Clamps to 1 to 128 and copies the result into aggroRange and draft.range, so all three stay
     * equal. For example, 127.5 plus 2 becomes 128.
     */
    private void changeRange(double delta) {
        profile.targeting.scanRange = clamp(profile.targeting.scanRange + delta, 1.0D, 128.0D);
        profile.combat.aggroRange = profile.targeting.scanRange;
        draft.range = profile.targeting.scanRange;
    }

    private void setRange(double value) {
        profile.targeting.scanRange = clamp(value, 1.0D, 128.0D);
        profile.combat.aggroRange = profile.targeting.scanRange;
        draft.range = profile.targeting.scanRange;
    }

    /**
     * The upper bound is the selected spell's maxLevel, at least 1, or 20 when no spell is
     * selected. For example, level 5 with delta -10 becomes 1.
     */
    private void changeLevel(int delta) {
        SpellEntry spell = selectedSpell();
        int max = spell == null ? 20 : Math.max(1, spell.maxLevel());
        draft.level = clamp(draft.level + delta, 1, max);
    }

    /**
     * Windup ticks stay within 0 to 200.
     */
    private void changeWindup(int delta) {
        draft.windupTicks = NpcSpellConfig.clampInt(draft.windupTicks + delta, 0, 200);
    }

    /**
     * Cooldown ticks stay within 0 to 2400.
     */
    private void changeCooldown(int delta) {
        draft.cooldownTicks = NpcSpellConfig.clampInt(draft.cooldownTicks + delta, 0, 2400);
    }

    /**
     * Chance stays within 0 to 100 percent.
     */
    private void changeChance(int delta) {
        draft.chancePercent = NpcSpellConfig.clampInt(draft.chancePercent + delta, 0, 100);
    }

    /**
     * Fixes the magic provider and enables the draft only when both the profile and magic
     * auto-cast are enabled.
     */
    private void refreshDraftAvailability() {
        profile.combat.magicProvider = "irons_spellbooks";
        profile.combat.useIronSpells = profile.combat.magicAutoCastEnabled;
        draft.enabled = profile.enabled && profile.combat.magicAutoCastEnabled;
        draft.autoCastInRange = profile.combat.magicAutoCastEnabled;
    }

    /**
     * A null source clears the draft. Otherwise a copy is clamped, so the source is not changed,
     * and its values are copied into the existing draft object.
     */
    private void copyDraftFromConfig(NpcSpellConfig source) {
        if (source == null) {
            clearDraft();
            return;
        }
        NpcSpellConfig copy = source.copy();
        copy.clamp();
        draft.enabled = copy.enabled;
        draft.spellId = copy.spellId;
        draft.level = copy.level;
        draft.cooldownTicks = copy.cooldownTicks;
        draft.chancePercent = copy.chancePercent;
        draft.range = copy.range;
        draft.fallbackVanillaAttack = copy.fallbackVanillaAttack;
        draft.windupTicks = copy.windupTicks;
        draft.showCastingAnimation = copy.showCastingAnimation;
        draft.replaceMeleeAttack = copy.replaceMeleeAttack;
        draft.autoCastInRange = copy.autoCastInRange;
        draft.approachTarget = copy.approachTarget;
        draft.clamp();
    }

    /**
     * Each value is read from the action, with the current draft value as the default. The level
     * is capped at 20 here whatever the spell's maxLevel is, and doubles are cut to int, so 12.9
     * becomes 12.
     */
    private void syncDraftFromSpellAction(MobProfileDocument.MobAction action) {
        if (action == null) {
            return;
        }
        draft.spellId = actionString(action, "spellId", draft.spellId);
        draft.level = clamp((int) actionDouble(action, "level", draft.level), 1, 20);
        draft.cooldownTicks = clamp((int) actionDouble(action, "cooldownTicks", draft.cooldownTicks), 0, 2400);
        draft.windupTicks = clamp((int) actionDouble(action, "windupTicks", draft.windupTicks), 0, 200);
        draft.chancePercent = clamp((int) actionDouble(action, "chancePercent", draft.chancePercent), 0, 100);
        draft.range = clamp(actionDouble(action, "range", draft.range), 1.0D, 128.0D);
        draft.showCastingAnimation = actionBoolean(action, "showCastingAnimation", draft.showCastingAnimation);
        draft.clamp();
    }

    private void openEditors() {
        EditorAccess.openSelector(this, entityId);
    }

    /**
     * Resets the load panel's request, selection, search and scroll state, closes every other
     * panel and menu, and focuses the search field with the caret at 0.
     */
    private void openMobProfileSource() {
        profileLoadOpen = true;
        profileLoadRequested = false;
        profileLoadWaiting = false;
        profileLoadSelectedPath = "";
        profileLoadSearch = "";
        profileLoadScroll.value = 0;
        if (completeLists.containsKey("load")) completeLists.get("load").reset();
        saveAsOpen = false;
        saveAsOverwriteArmed = false;
        assetPickerOpen = false;
        hitboxEditorOpen = false;
        closeFlyout();
        hitboxTransformContextMenu.close();
        focusedField = "profile_load_search";
        focusedFieldCaret = 0;
        focusedFieldAnchor = 0;
        rebuildWidgets();
    }
    /**
     * Clears the JSON path before the request, so a later save does not write to the previously
     * loaded file unless the reply sets a new path.
     */
    private void loadFromTarget() {
        if (entityId < 0) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.status.load_no_target"));
            return;
        }
        currentProfileJsonPath = "";
        CnpcIronsNetwork.requestMobProfile(entityId);
    }

    /**
     * A null or blank reply only ends the waiting state and reports failure. Otherwise every
     * section, including passives and ironsSpell, replaces the current one, and enabled is forced
     * to true. The draft is rebuilt from ironsSpell, the selected pattern's spell action is
     * layered on top, availability is reapplied and then everything is clamped. Hitbox snapshots
     * are taken before the preview state is reset.
     */
    void receiveJsonData(String path, String json) {
        if (json == null || json.isBlank()) {
            profileLoadWaiting = false;
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.source.load_failed"));
            rebuildWidgets();
            return;
        }
        MobProfileDocument loaded = MobProfileDocument.fromJson(json);
        profile.profileId = loaded.profileId;
        profile.displayName = loaded.displayName;
        profile.enabled = true;
        profile.drmNpcModel = loaded.drmNpcModelSnapshot();
        profile.base = loaded.base;
        profile.appearance = loaded.appearance;
        profile.combat = loaded.combat;
        profile.targeting = loaded.targeting;
        profile.movement = loaded.movement;
        profile.hitReaction = loaded.hitReaction;
        profile.afterActions = loaded.afterActions;
        profile.patternFlow = loaded.patternFlow;
        profile.patternManager = loaded.patternManager;
        profile.hitboxes = loaded.hitboxes;
        profile.patterns = loaded.patterns;
        profile.passives = loaded.passives;
        profile.ironsSpell = loaded.ironsSpell;
        // The path is stored without leading slashes and with forward slashes.
        currentProfileJsonPath = cleanJsonPath(path);
        copyDraftFromConfig(profile.ironsSpell);
        MobProfileDocument.MobAction spellAction = selectedSpellAction(selectedPattern());
        if (spellAction != null) {
            syncDraftFromSpellAction(spellAction);
        }
        refreshDraftAvailability();
        profile.clamp();
        captureLoadedHitboxSnapshots();
        resetHitboxPreviewSceneState();
        closeProfileLoadFlyout();
        showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.source.loaded", path == null ? "" : path));
        rebuildWidgets();
    }

    /**
     * Pushes the draft into the profile first. With a target entity the profile is sent to it and
     * is also written to JSON when a path is known; without one, the profile is written to the
     * known path, or save-as opens.
     */
    private void save() {
        syncProfileFromDraft();
        if (entityId >= 0) {
            CnpcIronsNetwork.saveMobProfile(entityId, profile);
            if (!currentProfileJsonPath.isBlank()) {
                saveProfileJson(currentProfileJsonPath);
            }
            return;
        }
        if (!currentProfileJsonPath.isBlank()) {
            saveProfileJson(currentProfileJsonPath);
        } else {
            saveAs();
        }
    }

    /**
     * Suggests a free path and requests the path list, so the overwrite check in confirmSaveAs can
     * see existing files. The caret goes to the end of the text with no selection.
     */
    private void saveAs() {
        syncProfileFromDraft();
        saveAsPathDraft = suggestedSaveAsPath();
        saveAsOverwriteArmed = false;
        saveAsOpen = true;
        profileLoadOpen = false;
        assetPickerOpen = false;
        hitboxEditorOpen = false;
        closeFlyout();
        hitboxTransformContextMenu.close();
        profileLoadRequested = true;
        requestProfileLoadList();
        focusedField = "save_as_path";
        textFieldDrafts.put(focusedField, saveAsPathDraft);
        focusedFieldCaret = saveAsPathDraft.length();
        focusedFieldAnchor = focusedFieldCaret;
        rebuildWidgets();
    }

    private void confirmSaveAs() {
        // Does nothing while the path list is still loading.
        if (!saveAsOpen || profileLoadWaiting) {
            return;
        }
        String raw = saveAsPathDraft == null ? "" : saveAsPathDraft.trim();
        if (raw.isBlank()) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.status.no_json_path"));
            return;
        }
        String path = EditorJsonViewer.normalizeRelativeJsonPath(raw, defaultProfileJsonPath());
        // An existing path needs a second confirmation before it is overwritten.
        if (profileJsonPathExists(path) && !saveAsOverwriteArmed) {
            // Writes the normalized path back into the field, so the user sees which file the
            // second confirm will overwrite.
            saveAsOverwriteArmed = true;
            saveAsPathDraft = path;
            textFieldDrafts.put("save_as_path", path);
            rebuildWidgets();
            return;
        }
        syncProfileFromDraft();
        // The profile id follows the chosen file name.
        profile.profileId = profileIdFromJsonPath(path);
        currentProfileJsonPath = path;
        // A new path is added and sorted without regard to case, so later existence checks and the
        // load list include it.
        if (!profileJsonPathExists(path)) {
            profileLoadEntries.add(path);
            profileLoadEntries.sort(String.CASE_INSENSITIVE_ORDER);
        }
        CnpcIronsNetwork.saveMobProfileJson(entityId, path, profile);
        showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.status.json_save_requested", path));
        closeSaveAsFlyout();
        rebuildWidgets();
    }

    /**
     * Clears the overwrite flag so the next save-as starts unarmed, and blurs the focus only if it
     * is on a save-as field.
     */
    private void closeSaveAsFlyout() {
        saveAsOpen = false;
        saveAsOverwriteArmed = false;
        saveAsPathDraft = "";
        profileLoadWaiting = false;
        if (focusedField != null && focusedField.startsWith("save_as_")) {
            blurFocusedTextField();
        }
    }

    /**
     * With no current path the suggestion is the default name, such as "boss.json". With a current
     * path of "mobs/boss.json" it is "mobs/boss_copy.json", then "_copy_2", "_copy_3" and so on
     * while a name is taken. With no current path and "boss.json" taken, the loop yields
     * "boss_copy_2.json".
     */
    private String suggestedSaveAsPath() {
        String source = currentProfileJsonPath.isBlank()
                ? defaultProfileJsonPath()
                : EditorJsonViewer.normalizeRelativeJsonPath(currentProfileJsonPath, defaultProfileJsonPath());
        String base = source.toLowerCase(Locale.ROOT).endsWith(".json")
                ? source.substring(0, source.length() - ".json".length())
                : source;
        String candidate = currentProfileJsonPath.isBlank() ? base + ".json" : base + "_copy.json";
        int suffix = 2;
        while (profileJsonPathExists(candidate)) {
            candidate = base + "_copy_" + suffix + ".json";
            suffix += 1;
        }
        return candidate;
    }

    /**
     * Trims both sides, turns backslashes into slashes and ignores case, so "Mobs\\Boss.json"
     * matches "mobs/boss.json".
     */
    private boolean profileJsonPathExists(String path) {
        String clean = path == null ? "" : path.trim().replace('\\', '/');
        for (String entry : profileLoadEntries) {
            if (entry != null && entry.trim().replace('\\', '/').equalsIgnoreCase(clean)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips ".json" from the file name in any case and cleans the rest, falling back to the
     * current profile id.
     */
    private String profileIdFromJsonPath(String path) {
        String name = EditorJsonViewer.fileName(path);
        if (name.toLowerCase(Locale.ROOT).endsWith(".json")) {
            name = name.substring(0, name.length() - ".json".length());
        }
        return cleanEditorId(name, profile.profileId);
    }

    /**
     * Shows where the draft path would be stored, under a fixed config folder; a blank draft shows
     * only the folder.
     */
    private String saveAsStorageDisplay() {
        String raw = saveAsPathDraft == null ? "" : saveAsPathDraft.trim();
        String path = raw.isBlank() ? "" : EditorJsonViewer.normalizeRelativeJsonPath(raw, defaultProfileJsonPath());
        return "config/lorvifen_rpg_maker/mobs/patterns/" + path;
    }

    /**
     * A path that is blank after cleaning only reports an error; otherwise the cleaned path
     * becomes the current path and the save is requested.
     */
    private void saveProfileJson(String path) {
        String clean = cleanJsonPath(path);
        if (clean.isBlank()) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.status.no_json_path"));
            return;
        }
        currentProfileJsonPath = clean;
        CnpcIronsNetwork.saveMobProfileJson(entityId, clean, profile);
        showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.status.json_save_requested", clean));
    }

    /**
     * Cleans the profile id with "mob_profile" as the fallback and adds ".json" when it is
     * missing.
     */
    private String defaultProfileJsonPath() {
        String id = cleanEditorId(profile.profileId, "mob_profile");
        if (!id.endsWith(".json")) {
            id += ".json";
        }
        return id;
    }

    /**
     * Turns backslashes into slashes and removes every leading slash, so "\\mobs\\a.json" becomes
     * "mobs/a.json" and "//a.json" becomes "a.json".
     */
    private String cleanJsonPath(String path) {
        String clean = path == null ? "" : path.trim().replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        return clean;
    }

    /**
     * Sets the profile flags first, then derives the draft's flags and range from them.
     * replaceMeleeAttack is always false. A copy of the clamped draft is stored, so later edits
     * reach profile.ironsSpell only at the next sync.
     */
    private void syncProfileFromDraft() {
        profile.enabled = true;
        profile.combat.magicProvider = "irons_spellbooks";
        profile.combat.useIronSpells = profile.combat.magicAutoCastEnabled;
        profile.combat.useVanillaMelee = profile.combat.basicAttackEnabled;
        draft.enabled = profile.enabled && profile.combat.magicAutoCastEnabled;
        draft.replaceMeleeAttack = false;
        draft.fallbackVanillaAttack = profile.combat.basicAttackEnabled;
        draft.autoCastInRange = profile.combat.magicAutoCastEnabled;
        draft.approachTarget = profile.movement.approachTarget;
        draft.range = profile.targeting.scanRange;
        draft.clamp();
        profile.ironsSpell = draft.copy();
        profile.clamp();
    }

    /**
     * Drops the file link and replaces every section with a new default instance and empty lists.
     * ironsSpell is taken from the cleared draft.
     */
    private void resetProfile() {
        currentProfileJsonPath = "";
        profile.profileId = "inline_mob_profile";
        profile.displayName = tr("editor.lorvifen_battleworks.mob_profile_editor.default.profile_name");
        profile.enabled = true;
        profile.base = new MobProfileDocument.Base();
        profile.appearance = new MobProfileDocument.Appearance();
        profile.combat = new MobProfileDocument.Combat();
        profile.targeting = new MobProfileDocument.Targeting();
        profile.movement = new MobProfileDocument.Movement();
        profile.hitReaction = new MobProfileDocument.HitReaction();
        profile.afterActions = new MobProfileDocument.AfterActions();
        profile.patternFlow = new MobProfileDocument.PatternFlow();
        profile.patternManager = new MobProfileDocument.PatternManager();
        profile.hitboxes = new ArrayList<>();
        profile.patterns = new ArrayList<>();
        profile.passives = new ArrayList<>();
        clearDraft();
        profile.ironsSpell = draft.copy();
        resetHitboxPreviewSceneState();
        rebuildWidgets();
    }

    /**
     * An empty document with a fixed id and a translated display name, enabled and clamped.
     */
    static MobProfileDocument defaultProfile() {
        MobProfileDocument document = MobProfileDocument.empty();
        document.profileId = "default_mob_profile";
        document.displayName = tr("editor.lorvifen_battleworks.mob_profile_editor.default.profile_name");
        document.enabled = true;
        document.clamp();
        return document;
    }

    /**
     * Takes the default document's sections and clears the spell draft. The editor's position also
     * goes back to the "stats" section, the first pattern and step, and editor mode, with no file
     * linked.
     */
    private void useDefaultProfile() {
        MobProfileDocument loaded = defaultProfile();
        profile.profileId = loaded.profileId;
        profile.displayName = loaded.displayName;
        profile.enabled = true;
        profile.drmNpcModel = loaded.drmNpcModelSnapshot();
        profile.base = loaded.base;
        profile.appearance = loaded.appearance;
        profile.combat = loaded.combat;
        profile.targeting = loaded.targeting;
        profile.movement = loaded.movement;
        profile.hitReaction = loaded.hitReaction;
        profile.afterActions = loaded.afterActions;
        profile.patternFlow = loaded.patternFlow;
        profile.patternManager = loaded.patternManager;
        profile.hitboxes = loaded.hitboxes;
        profile.patterns = loaded.patterns;
        clearDraft();
        profile.ironsSpell = draft.copy();
        activeSection = sectionIndexOf("stats");
        activePattern = 0;
        activeManagerStep = 0;
        patternMode = "editor";
        assetPickerOpen = false;
        currentProfileJsonPath = "";
        flyoutKind = "";
        focusedField = "";
        resetHitboxPreviewSceneState();
        rebuildWidgets();
    }

	/*
	 * Drives a mob profile editor screen that edits a spell config draft and a profile document's
	 * patterns and appearance. A spell list is filtered by a search string and scrolled by dragging. A
	 * modal asset picker offers either texture files, browsed by folder with a path bar and cached
	 * rows, or a flat, searchable list of animation behaviour keys. `assetPickerKind` picks the mode.
	 * Opening, closing and navigating the picker reset search, scroll, the completion list and focus
	 * before rebuilding widgets. Pattern helpers find the first action of a given type across a
	 * pattern's events.
	 */

	/**
	 * Restores the draft's defaults: spell firebolt at level 1, a 40 tick cooldown, 100 percent
	 * chance, range 24, a 12 tick windup, auto-cast in range, and no melee replacement or
	 * approach.
	 */
	private void clearDraft() {
		draft.enabled = false;
		draft.spellId = "irons_spellbooks:firebolt";
		draft.level = 1;
		draft.cooldownTicks = 40;
		draft.chancePercent = 100;
		draft.range = 24.0D;
		draft.fallbackVanillaAttack = true;
		draft.windupTicks = 12;
		draft.showCastingAnimation = true;
		draft.replaceMeleeAttack = false;
		draft.autoCastInRange = true;
		draft.approachTarget = false;
	}

	private void requestClose() {
		Minecraft.getInstance().gui.setScreen(null);
	}

	private void showStatus(String message) {
		// Does nothing when there is no client or no player, so a status message outside a world
		// is dropped.
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null && minecraft.player != null) {
			DrmMinecraft.message(minecraft.player, CnpcIronsText.literal(message), false);
		}
	}

	private void loadSpells() {
		allSpells.clear();
		// Any failure from the provider is swallowed, which leaves the list empty instead of
		// breaking the screen.
		try {
			allSpells.addAll(MagicProviderRegistry.listSpells("irons_spellbooks"));
		} catch (Throwable ignored) {
		}
		// Drops null entries and the "none" placeholder spell, then sorts by display name without
		// regard to case.
		allSpells.removeIf(spell -> spell == null || "irons_spellbooks:none".equals(spell.id()));
		allSpells.sort(Comparator.comparing(SpellEntry::name, String.CASE_INSENSITIVE_ORDER));
	}

	private void updateFiltered() {
		filteredSpells.clear();
		// Both the query and the fields are lowercased with `Locale.ROOT`, and a blank query
		// matches every spell. The query "fire" keeps any spell whose id or name contains it, such
		// as "irons_spellbooks:firebolt".
		String query = spellSearch == null ? "" : spellSearch.trim().toLowerCase(Locale.ROOT);
		for (SpellEntry spell : allSpells) {
			String id = spell.id().toLowerCase(Locale.ROOT);
			String name = spell.name().toLowerCase(Locale.ROOT);
			if (query.isEmpty() || id.contains(query) || name.contains(query)) {
				filteredSpells.add(spell);
			}
		}
		// Pulls the offset back inside the shrunken list. For example, 30 matches with 10 visible
		// rows allow offsets 0 to 20, so an offset of 25 becomes 20.
		spellScroll.value = clamp(spellScroll.value, 0, Math.max(0, filteredSpells.size() - magicVisibleRows(layout())));
	}

	/**
	 * Searches `allSpells` rather than the filtered list, so the current spell is still found
	 * while a search hides it. Returns null when `draft.spellId` is not among the loaded spells.
	 */
	private SpellEntry selectedSpell() {
		for (SpellEntry spell : allSpells) {
			if (spell.id().equals(draft.spellId)) {
				return spell;
			}
		}
		return null;
	}

	private int selectedSpellMaxLevel() {
		SpellEntry spell = selectedSpell();
		// Falls back to 20 when the spell is unknown, and never returns less than 1.
		return spell == null ? 20 : Math.max(1, spell.maxLevel());
	}

	private boolean overSpellScrollbar(Layout l, double mouseX, double mouseY) {
		// The hit area is an 8 px strip at the list's right edge, as tall as the visible rows at
		// 20 px each.
		return inside(mouseX, mouseY, magicListX(l) + magicListW(l) - 8, magicListY(l), 8, magicVisibleRows(l) * 20);
	}

	private void updateSpellScrollFromMouse(Layout l, double mouseY) {
		int rows = magicVisibleRows(l);
		int total = filteredSpells.size();
		int maxScroll = Math.max(0, total - rows);
		// When everything fits there is nothing to scroll, so the offset and the completion list
		// are reset.
		if (maxScroll <= 0) {
			spellScroll.value = 0;
			if (completeLists.containsKey("spell")) {
				completeLists.get("spell").reset();
			}
			return;
		}
		int h = rows * 20 - 2;
		// Worked example: 10 rows and 40 spells give h = 198 and thumbH = max(16, 1980/40) = 49.
		// The ratio is (mouseY - top - 24.5) / 149 and maxScroll is 30, so the mouse at top+24.5
		// gives 0 and at top+173.5 gives 30.
		int thumbH = Math.max(16, h * rows / Math.max(rows, total));
		double ratio = (mouseY - magicListY(l) - thumbH / 2.0D) / Math.max(1.0D, h - thumbH);
		spellScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
	}

	/**
	 * All picker state is set before `rebuildWidgets`, because the widget builders read it.
	 * Opening the picker also closes the profile load panel, so only one of the two is open at a
	 * time.
	 */
	private void openAssetPicker(String kind) {
		assetPickerKind = kind == null ? "" : kind;
		assetFolder = "";
		assetAncestors = false;
		assetChoiceKey = null;
		assetSearch = "";
		assetScroll.value = 0;
		if (completeLists.containsKey("asset")) {
			completeLists.get("asset").reset();
		}
		assetEntries.clear();
		assetEntries.addAll(loadAssetEntries(assetPickerKind));
		assetPickerOpen = true;
		profileLoadOpen = false;
		focusedField = "asset_search";
		rebuildWidgets();
	}

	/**
	 * Clearing the kind makes `browsesAssetFolders` false. `assetFolder` is kept here, but
	 * `openAssetPicker` resets it.
	 */
	private void closeAssetPicker() {
		assetPickerOpen = false;
		assetPickerKind = "";
		assetSearch = "";
		assetScroll.value = 0;
		if (completeLists.containsKey("asset")) {
			completeLists.get("asset").reset();
		}
		assetScroll.dragging = false;
		focusedField = "";
		rebuildWidgets();
	}

	private void buildAssetPickerControls(Layout l) {
		AssetPickerBox box = assetPickerBox(l);
		if (browsesAssetFolders()) {
			addAssetPathControls(box);
		}
		// In texture mode the search row moves down to 46 to leave room for the path controls at
		// y+23.
		int searchY = box.y + (browsesAssetFolders() ? 46 : 24);
		// Typing leaves ancestor mode and jumps back to the first row.
		addTextField("asset_search", box.x + 8, searchY, box.w - 70, assetSearch, value -> {
			assetSearch = value;
			assetAncestors = false;
			assetScroll.value = 0;
			if (completeLists.containsKey("asset")) {
				completeLists.get("asset").reset();
			}
		});
		addAssetButton(box.x + box.w - 54, searchY - 1, 46,
				tr("editor.lorvifen_battleworks.mob_profile_editor.close"), this::closeAssetPicker);
	}

	/**
	 * The button is registered both as a normal button and in `assetControlActions`, so the
	 * picker's own click handler can fire it.
	 */
	private Button addAssetButton(int x, int y, int width, String label, Runnable action) {
		Button button = addButton(x, y, width, label, ignored -> action.run());
		assetControlActions.put(button, action);
		return button;
	}

	/**
	 * Consumes every click while the picker is open, since every path returns true. The order is:
	 * the path bar, then a click outside the box closes the picker, then active picker buttons,
	 * then "asset_" text fields 18 px tall, then the completion list. A click anywhere else inside
	 * the box is swallowed.
	 */
	private boolean handleAssetPickerClick(double mouseX, double mouseY) {
		if (browsesAssetFolders() && assetPathBar.click(mouseX, mouseY, 0)) {
			return true;
		}
		Layout l = layout();
		AssetPickerBox box = assetPickerBox(l);
		if (!inside(mouseX, mouseY, box.x, box.y, box.w, box.h)) {
			closeAssetPicker();
			return true;
		}
		for (StyledButton styled : styledButtons) {
			Runnable press = assetControlActions.get(styled.button);
			if (press != null && styled.button.active && inside(mouseX, mouseY, styled.x, styled.y, styled.width,
					styled.height())) {
				press.run();
				return true;
			}
		}
		for (TextBinding field : textFields) {
			if (fieldMatchesTextPass(field, "asset_")
					&& inside(mouseX, mouseY, field.x, field.y, field.width, 18)) {
				focusTextField(field, mouseX);
				return true;
			}
		}
		if (completeListClick(mouseX, mouseY, 0)) {
			return true;
		}
		return true;
	}

	private boolean overAssetScrollbar(AssetPickerBox box, double mouseX, double mouseY) {
		// The scrollbar strip is 8 px wide and sits 16 px in from the box's right edge.
		return inside(mouseX, mouseY, box.x + box.w - 16, assetListTop(box), 8,
				assetVisibleRows(box) * 20);
	}

	/**
	 * Uses the same thumb arithmetic as the spell scrollbar, measured against `filteredAssets` and
	 * `assetListTop`.
	 */
	private void updateAssetScrollFromMouse(Layout l, double mouseY) {
		AssetPickerBox box = assetPickerBox(l);
		int rows = assetVisibleRows(box);
		int total = filteredAssets().size();
		int maxScroll = Math.max(0, total - rows);
		if (maxScroll <= 0) {
			assetScroll.value = 0;
			if (completeLists.containsKey("asset")) {
				completeLists.get("asset").reset();
			}
			return;
		}
		int h = rows * 20 - 2;
		int thumbH = Math.max(16, h * rows / Math.max(rows, total));
		double ratio = (mouseY - assetListTop(box) - thumbH / 2.0D) / Math.max(1.0D, h - thumbH);
		assetScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
	}

	private void applyAssetSelection(String value) {
		// Only the texture kind writes to the profile. For any other kind, the trimmed value
		// changes nothing here.
		String clean = value == null ? "" : value.trim();
		if ("texture".equals(assetPickerKind)) {
			profile.appearance.textureId = clean;
		}
	}

	private AssetPickerBox assetPickerBox(Layout l) {
		// The width is 52 percent of mainW held between 475 and 650, then capped at mainW - 32,
		// and the box is right-aligned with a 16 px margin. For mainW = 1000 this gives w = 520 at
		// mainX + 464. The height stays between 400 and 465 even when contentH - 84 is smaller.
		int w = Math.min(650, Math.max(475, (int) Math.round(l.mainW * 0.52D)));
		w = Math.min(w, l.mainW - 32);
		int x = l.mainX + l.mainW - w - 16;
		int y = l.contentY + 42;
		int h = Math.max(400, Math.min(465, l.contentH - 84));
		return new AssetPickerBox(x, y, w, h);
	}

	private int assetVisibleRows(AssetPickerBox box) {
		// Rows fit between the list top and 10 px above the box bottom. For a 400 px texture box
		// this is (400 - 10 - 72) / 20 = 15 rows, and it is never fewer than 1.
		return Math.max(1, (box.y + box.h - 10 - assetListTop(box)) / 20);
	}

	private String assetPickerTitle() {
		if ("texture".equals(assetPickerKind)) {
			return tr("editor.lorvifen_battleworks.mob_profile_editor.find.texture");
		}
		if (assetPickerKind != null && assetPickerKind.startsWith("animation_clip_")) {
			return tr("editor.lorvifen_battleworks.mob_profile_editor.find.animation_clip");
		}
		return tr("editor.lorvifen_battleworks.mob_profile_editor.find");
	}

	private List<String> filteredAssets() {
		// Texture mode delegates to `textureChoices`, where the search is applied by the browse
		// rows. Other kinds use a case-insensitive substring filter, and an empty query returns
		// `assetEntries` itself rather than a copy.
		if (browsesAssetFolders()) {
			return textureChoices();
		}
		String query = assetSearch == null ? "" : assetSearch.trim().toLowerCase(Locale.ROOT);
		if (query.isEmpty()) {
			return assetEntries;
		}
		return assetEntries.stream().filter(value -> value.toLowerCase(Locale.ROOT).contains(query)).toList();
	}

	private boolean browsesAssetFolders() {
		return "texture".equals(assetPickerKind);
	}

	private int assetListTop(AssetPickerBox box) {
		return box.y + (browsesAssetFolders() ? 72 : 50);
	}

	/**
	 * Turns an id into a catalog path without the "textures/" prefix. For example,
	 * "minecraft:textures/entity/zombie.png" becomes "minecraft/entity/zombie.png", and an id
	 * without a colon gets the "minecraft" namespace.
	 */
	private static String textureCatalogPath(String id) {
		int colon = id.indexOf(':');
		String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
		String path = colon < 0 ? id : id.substring(colon + 1);
		if (path.startsWith("textures/")) {
			path = path.substring("textures/".length());
		}
		return namespace + "/" + path;
	}

	private List<String> textureChoices() {
		// Cached until folder, search or ancestor mode change.
		String state = assetFolder + "\n" + assetSearch + "\n" + assetAncestors;
		// Returns the cached list while folder, search and ancestor mode are unchanged.
		if (state.equals(assetChoiceKey)) {
			return assetChoices;
		}
		assetChoiceKey = state;
		// Ancestor mode lists the crumb paths of the current folder. Otherwise folder rows, which
		// have a null item, become path + "/" and file rows become the item id. The trailing slash
		// is how `chooseAsset` and `textureChoiceLabel` tell folders from files.
		assetChoices = assetAncestors
				? BattleworksFileRows.crumbs(assetFolder, "textures").stream()
						.map(crumb -> crumb.path() + "/").toList()
				: BattleworksFileRows.browse(assetEntries, MobEditorScreen::textureCatalogPath, id -> "",
								assetFolder, assetSearch)
						.stream().map(row -> row.item() == null ? row.path() + "/" : row.item()).toList();
		return assetChoices;
	}

	private String textureChoiceLabel(String value) {
		if (!browsesAssetFolders()) {
			return value;
		}
		// A folder shows its last path segment plus "/", or the root label when its path is empty.
		if (value.endsWith("/")) {
			String path = value.substring(0, value.length() - 1);
			String name = path.isEmpty()
					? tr("editor.lorvifen_battleworks.mob_profile_editor.folder.root")
					: path.substring(path.lastIndexOf('/') + 1);
			return name + "/";
		}
		String path = textureCatalogPath(value);
		// A file shows its catalog path relative to the current folder. With folder
		// "minecraft/entity", "minecraft:textures/entity/zombie.png" shows as "zombie.png". This
		// relies on the path starting with assetFolder + "/".
		return assetFolder.isEmpty() ? path : path.substring(assetFolder.length() + 1);
	}

	private void chooseAsset(String value) {
		// In texture mode a trailing slash means a folder, so the picker navigates into it and
		// stays open. Any other value is applied and closes the picker.
		if (browsesAssetFolders() && value.endsWith("/")) {
			navigateAssetFolder(value.substring(0, value.length() - 1));
			return;
		}
		applyAssetSelection(value);
		closeAssetPicker();
	}

	/**
	 * Navigating always leaves ancestor mode and clears the search, then rebuilds so the path
	 * controls match the new folder.
	 */
	private void navigateAssetFolder(String folder) {
		assetFolder = folder;
		assetAncestors = false;
		resetAssetBrowser();
	}

	private void resetAssetBrowser() {
		assetSearch = "";
		assetScroll.value = 0;
		assetScroll.dragging = false;
		if (completeLists.containsKey("asset")) {
			completeLists.get("asset").reset();
		}
		focusedField = "asset_search";
		rebuildWidgets();
	}

	private void addAssetPathControls(AssetPickerBox box) {
		String root = tr("editor.lorvifen_battleworks.mob_profile_editor.folder.root");
		List<BattleworksFileRows.Crumb> crumbs = BattleworksFileRows.crumbs(assetFolder, root);
		int x = box.x + 8;
		int y = box.y + 23;
		// The parent is the second-to-last crumb. With only the root crumb, index 0 points at the
		// root itself, and the button is disabled there anyway.
		String parent = crumbs.get(Math.max(0, crumbs.size() - 2)).path();
		x = assetPathButton(x, y,
				"\u2191 " + tr("editor.lorvifen_battleworks.mob_profile_editor.folder.parent"),
				!assetFolder.isEmpty(), () -> navigateAssetFolder(parent));
		// The path bar takes the width left after the parent button, stopping 12 px inside the
		// box's right edge.
		assetPathBar.layout(font, x + 4, y, box.x + box.w - 12 - x, root, assetFolder, this::navigateAssetFolder);
	}

	private int assetPathWidth(String caption) {
		// The button is the caption width plus 16 px of padding, and never narrower than 24 px.
		return Math.max(24, font.width(caption) + 16);
	}

	private int assetPathButton(int x, int y, String caption, boolean available, Runnable click) {
		int width = assetPathWidth(caption);
		addAssetButton(x, y, width, caption, click).active = available;
		return x + width + 4;
	}

	/**
	 * Textures come from the resource manager, and "animation_clip_" kinds get the fixed behaviour
	 * keys. Any other kind yields an empty list. Entries are de-duplicated by `addUnique` and
	 * sorted without regard to case.
	 */
	private List<String> loadAssetEntries(String kind) {
		List<String> entries = new ArrayList<>();
		if ("texture".equals(kind)) {
			for (Identifier location : npcTextureAssets()) {
				addUnique(entries, location.toString());
			}
		} else if (kind != null && kind.startsWith("animation_clip_")) {
			addUnique(entries, modelBehaviorKeys());
		}
		entries.sort(String.CASE_INSENSITIVE_ORDER);
		return entries;
	}

	private List<Identifier> npcTextureAssets() {
		// Lists every resource under "textures" whose path ends in ".png", sorted by its full
		// string form.
		return minecraft.getResourceManager()
				.listResources("textures", id -> id.getPath().endsWith(".png"))
				.keySet().stream().sorted(Comparator.comparing(Identifier::toString)).toList();
	}

	private Identifier parseIdentifier(String value) {
		// Returns null for null, blank or "http"-prefixed values, and for any value that
		// `Identifier.parse` rejects.
		if (value == null || value.isBlank() || value.startsWith("http")) {
			return null;
		}
		try {
			return Identifier.parse(value);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private List<String> modelBehaviorKeys() {
		return List.of("attack", "attack.light", "attack.heavy", "attack.combo.1", "attack.combo.2", "hurt", "death", "idle", "walk", "sprint");
	}

	private boolean isHumanoidAnimation(MobProfileDocument.MobAction action) {
		// The source defaults to "drm". Only a trimmed, lowercased "bettercombat" selects humanoid
		// animation.
		return "bettercombat".equals(actionString(action, "animationSource", "drm").trim().toLowerCase(Locale.ROOT));
	}

	private String humanoidAnimationSourceLabel(MobProfileDocument.MobAction action) {
		return tr(isHumanoidAnimation(action)
				? "editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation_source_bettercombat"
				: "editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation_source_drm");
	}

	/**
	 * Humanoid actions read `humanoidAnimation`, and the others read `animationBehavior` with the
	 * default "attack".
	 */
	private String hitboxAnimationId(MobProfileDocument.MobAction action) {
		return isHumanoidAnimation(action)
				? actionString(action, "humanoidAnimation", "bettercombat:one_handed_slash_horizontal_right")
				: actionString(action, "animationBehavior", "attack");
	}

	/**
	 * Without a preview entity nothing happens. Non-humanoid actions stop any running preview, and
	 * humanoid ones play for at least 1 tick with speed defaulting to 1.0 and fade to 2 ticks.
	 */
	private void previewHumanoidAnimation(MobProfileDocument.MobAction action, int durationTicks) {
		LivingEntity entity = previewEntity();
		if (entity == null) {
			return;
		}
		if (!isHumanoidAnimation(action)) {
			DrmAnimationPreview.stop(entity);
		} else {
			DrmAnimationPreview.play(entity, hitboxAnimationId(action), Math.max(1, durationTicks),
					(float) actionDouble(action, "animationSpeed", 1.0D),
					(int) actionDouble(action, "animationFadeTicks", 2.0D));
		}
	}

	private String cleanAssetId(String value) {
		String clean = value == null ? "" : value.trim();
		// Unwraps a value shaped like "Identifier[minecraft:stone]" into "minecraft:stone".
		if (clean.startsWith("Identifier[") && clean.endsWith("]")) {
			clean = clean.substring("Identifier[".length(), clean.length() - 1);
		}
		return clean;
	}

	private void addUnique(List<String> target, List<String> values) {
		for (String value : values) {
			addUnique(target, value);
		}
	}

	/**
	 * Blank values and duplicates are skipped after cleaning. The duplicate check is a linear
	 * `contains` on the target list.
	 */
	private void addUnique(List<String> target, String value) {
		String clean = cleanAssetId(value);
		if (!clean.isBlank() && !target.contains(clean)) {
			target.add(clean);
		}
	}

	/**
	 * The spell list appears only in the patterns section, in editor mode, and when the selected
	 * pattern holds an "irons_spellbooks:cast_spell" action.
	 */
	private boolean spellListVisible() {
		return "patterns".equals(SECTIONS[activeSection]) && "editor".equals(patternMode)
				&& selectedSpellAction(selectedPattern()) != null;
	}

	/**
	 * Walks the events in order and returns the first matching action, skipping null events, null
	 * action lists and null actions. It returns null when nothing matches, as do the other
	 * selected…Action finders.
	 */
	private MobProfileDocument.MobAction selectedHumanoidAnimationAction(MobProfileDocument.MobPattern pattern) {
		if (pattern == null || pattern.events == null) { return null; }
		for (MobProfileDocument.MobEvent event : pattern.events) {
			if (event == null || event.actions == null) { continue; }
			for (MobProfileDocument.MobAction action : event.actions) {
				if (action != null && "bettercombat:play_animation".equals(action.type)) { return action; }
			}
		}
		return null;
	}

	private MobProfileDocument.MobAction selectedCombatModAction(MobProfileDocument.MobPattern pattern) {
		if (pattern == null || pattern.events == null) { return null; }
		for (MobProfileDocument.MobEvent event : pattern.events) {
			if (event == null || event.actions == null) { continue; }
			for (MobProfileDocument.MobAction action : event.actions) {
				if (action != null && isCombatModAction(action.type)) { return action; }
			}
		}
		return null;
	}

	/**
	 * Collects the action types of registry descriptors in the "combat_mod" category, skipping
	 * null descriptors and blank types.
	 */
	private static List<String> combatModActionOptions() {
		List<String> result = new ArrayList<>();
		for (MobActionDescriptor descriptor : MobActionRegistry.descriptors("combat_mod")) {
			if (descriptor != null && !descriptor.actionType().isBlank()) { result.add(descriptor.actionType()); }
		}
		return result;
	}

	private static boolean isCombatModAction(String actionType) {
		// Action types unknown to the registry count as non-combat.
		MobActionDescriptor descriptor = MobActionRegistry.descriptor(actionType);
		return descriptor != null && "combat_mod".equals(descriptor.category());
	}

	private MobProfileDocument.MobAction selectedSpellAction(MobProfileDocument.MobPattern pattern) {
		if (pattern == null || pattern.events == null) {
			return null;
		}
		for (MobProfileDocument.MobEvent event : pattern.events) {
			if (event == null || event.actions == null) {
				continue;
			}
			for (MobProfileDocument.MobAction action : event.actions) {
				if (action != null && "irons_spellbooks:cast_spell".equals(action.type)) {
					return action;
				}
			}
		}
		return null;
	}

	private MobProfileDocument.MobAction selectedBasicAttackAction(MobProfileDocument.MobPattern pattern) {
		if (pattern == null || pattern.events == null) {
			return null;
		}
		for (MobProfileDocument.MobEvent event : pattern.events) {
			if (event == null || event.actions == null) {
				continue;
			}
			for (MobProfileDocument.MobAction action : event.actions) {
				if (action != null && "drm:basic_attack".equals(action.type)) {
					return action;
				}
			}
		}
		return null;
	}

	private MobProfileDocument.MobAction selectedHitboxAction(MobProfileDocument.MobPattern pattern) {
		if (pattern == null || pattern.events == null) {
			return null;
		}
		for (MobProfileDocument.MobEvent event : pattern.events) {
			if (event == null || event.actions == null) {
				continue;
			}
			for (MobProfileDocument.MobAction action : event.actions) {
				if (action != null && "drm:hitbox_attack".equals(action.type)) {
					return action;
				}
			}
		}
		return null;
	}

	private MobProfileDocument.MobPattern selectedPattern() {
		if (profile.patterns == null || profile.patterns.isEmpty()) {
			return null;
		}
		// Writes the clamped index back, so a stale index past the end selects the last pattern.
		// With no patterns it returns null and leaves `activePattern` unchanged.
		activePattern = clamp(activePattern, 0, profile.patterns.size() - 1);
		return profile.patterns.get(activePattern);
	}

    /*
     * Runs a client-side editor screen for a mob profile document, drawn on a virtual canvas at least
     * 960x540 that is scaled down in fixed steps when the window is smaller. Every panel rectangle
     * comes from the Layout record built by layout(), so the geometry helpers depend on the current
     * width and height. Input events are passed to children() in order, and label buttons recorded in
     * labelButtonClips only accept clicks inside their visible area. PreviewPlayback keeps a timeline
     * in ticks of 50 ms each, and TextBinding pairs an edited value with a TextSetter that writes it
     * back.
     */

    /**
     * Counts events and adds up their actions, skipping null events and null action lists; for
     * example, three events with 2, null and 4 actions give the values "3" and "6".
     */
    private String patternEventSummary(MobProfileDocument.MobPattern pattern) {
        if (pattern == null || pattern.events == null || pattern.events.isEmpty()) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.no_events");
        }
        int actions = 0;
        for (MobProfileDocument.MobEvent event : pattern.events) {
            if (event != null && event.actions != null) {
                actions += event.actions.size();
            }
        }
        return tr(
                "editor.lorvifen_battleworks.mob_profile_editor.pattern.events_value",
                Integer.toString(pattern.events.size()),
                Integer.toString(actions));
    }

    /**
     * The index must lie in 0..5, or the array lookup throws.
     */
    private String sectionTitle(int index) {
        return tr("editor.lorvifen_battleworks.mob_profile_editor.section." + SECTIONS[index]);
    }

    private String sectionDescription(int index) {
        return tr("editor.lorvifen_battleworks.mob_profile_editor.section." + SECTIONS[index] + ".desc");
    }

    private String targetLabel() {
        return entityId >= 0
                ? tr("editor.lorvifen_battleworks.mob_profile_editor.target.bound", Integer.toString(entityId))
                : tr("editor.lorvifen_battleworks.mob_profile_editor.target.none");
    }

    /**
     * Picks the hint in priority order: a bound entity first, then a known JSON path, then the
     * unbound message.
     */
    private String saveHint() {
        if (entityId >= 0) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hint.save_bound");
        }
        if (!currentProfileJsonPath.isBlank()) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hint.save_json", currentProfileJsonPath);
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.hint.save_unbound");
    }

    private String providerLabel() {
        if (MagicProviderRegistry.isAvailable("irons_spellbooks")) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.provider.irons_spellbooks");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.provider.missing");
    }

    /**
     * Clearing first keeps init() from adding a second copy of every widget.
     */
    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    /**
     * With mainX 14, mainW 996, contentY 56 and contentH 530, this gives x 30, y 98, w max(520,
     * 964) = 964 and h max(300, 56 + 530 - 98 - 14) = 474.
     */
    private MobCombatSimulatorLayout.Rect sectionPanelWorkspace(Layout layout) {
        int x = layout.mainX + 16;
        int y = layout.contentY + 42;
        int w = Math.max(520, layout.mainW - 32);
        int h = Math.max(300, layout.contentY + layout.contentH - y - 14);
        return new MobCombatSimulatorLayout.Rect(x, y, w, h);
    }

    /**
     * The floating area covers the whole content region, with a minimum size of 520x300.
     */
    private MobCombatSimulatorLayout.Rect floatingPanelWorkspace(Layout layout) {
        return new MobCombatSimulatorLayout.Rect(layout.mainX, layout.contentY, Math.max(520, layout.mainW), Math.max(300, layout.contentH));
    }

    /**
     * On the hitboxes section, a focused scene hides the panel by returning an empty rect, and a
     * non-empty cached layout rect is used as is. Otherwise the state supplies the rect: 118x22
     * when collapsed, or 132 wide at the workspace height, docked left at the workspace corner by
     * default.
     */
    private MobCombatSimulatorLayout.Rect sectionsPanelFrame(Layout layout) {
        if ("hitboxes".equals(SECTIONS[activeSection])) {
            if (combatSimulatorState.sceneFocused()) {
                return MobCombatSimulatorLayout.Rect.empty();
            }
            MobCombatSimulatorLayout.Rect cached = combatSimulatorLayout.sections();
            if (cached != null && cached.w() > 0 && cached.h() > 0) {
                return cached;
            }
        }
        MobCombatSimulatorLayout.Rect work = sectionPanelWorkspace(layout);
        MobCombatSimulatorLayout.Rect floatWork = floatingPanelWorkspace(layout);
        boolean collapsed = combatSimulatorState.panelCollapsed(MobCombatSimulatorState.Panel.SECTIONS);
        int w = collapsed ? 118 : 132;
        int h = collapsed ? 22 : work.h();
        return combatSimulatorState.panelRect(MobCombatSimulatorState.Panel.SECTIONS, floatWork.x(), floatWork.y(), floatWork.w(), floatWork.h(), w, h, work.x(), work.y(), MobCombatSimulatorState.Dock.LEFT);
    }

    /**
     * Rows are stacked from 32 px below the frame top. Each row moves y down by max(20, label
     * height + 10) + 6, so a short label advances 26. Only the active patterns section adds the
     * two indented editor and manager sub-rows.
     */
    private List<SectionPanelRow> sectionPanelRows(MobCombatSimulatorLayout.Rect frame) {
        List<SectionPanelRow> rows = new ArrayList<>();
        int x = frame.x() + 12;
        int y = frame.y() + 32;
        int w = Math.max(24, frame.w() - 24);
        for (int i = 0; i < SECTIONS.length; i++) {
            rows.add(new SectionPanelRow(x, y, w, sectionTitle(i), i, "", activeSection == i));
            y += Math.max(20, labelHeight(sectionTitle(i), w - 10) + 10) + 6;
            if ("patterns".equals(SECTIONS[i]) && activeSection == i) {
                y += 4;
                rows.add(new SectionPanelRow(x + 14, y, w - 14, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.editor"), i, "editor", "editor".equals(patternMode)));
                y += Math.max(20, labelHeight(tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.editor"), w - 24) + 10) + 4;
                rows.add(new SectionPanelRow(x + 14, y, w - 14, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.manager"), i, "manager", "manager".equals(patternMode)));
                y += Math.max(20, labelHeight(tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.manager"), w - 24) + 10) + 8;
            }
        }
        return rows;
    }

    /**
     * For a 1024x600 window: w 1012, h 588, left and top 6, mainX 14, mainW 6 + 1012 - 8 - 14 =
     * 996, contentY 56, contentH 530.
     */
    private Layout layout() {
        int screenW = editorWidth();
        int screenH = editorHeight();
        int w = Math.max(640, screenW - 12);
        int h = Math.max(360, screenH - 12);
        int left = (screenW - w) / 2;
        int top = (screenH - h) / 2;
        int mainX = left + 8;
        int mainW = left + w - 8 - mainX;
        int contentY = top + 50;
        int contentH = Math.max(80, top + h - 8 - contentY);
        return new Layout(left, top, w, h, mainX, mainW, contentY, contentH);
    }

    /**
     * With the inspector shown, the list starts 20 px right of it, but never more than 236 left of
     * the main area's right edge. Otherwise, with mainW 996, the offset is min(max(420, 636),
     * max(240, 756)) = 636, which gives x 650.
     */
    private int magicListX(Layout layout) {
        if (spellListVisible() && patternInspectorW > 0) {
            return Math.min(layout.mainX + layout.mainW - 236, patternInspectorX + patternInspectorW + 20);
        }
        int offset = Math.min(Math.max(420, layout.mainW - 360), Math.max(240, layout.mainW - 240));
        return layout.mainX + offset;
    }

    private int magicListY(Layout layout) {
        return layout.contentY + 94;
    }

    /**
     * Kept between 220 and 320; with x 650 the raw width is 14 + 996 - 650 - 16 = 344, so 320 is
     * used.
     */
    private int magicListW(Layout layout) {
        return Math.max(220, Math.min(320, layout.mainX + layout.mainW - magicListX(layout) - 16));
    }

    /**
     * The rows are 20 px high; with the example layout this is (56 + 530 - 150 - 14) / 20 = 21,
     * and it is never fewer than 3.
     */
    private int magicVisibleRows(Layout layout) {
        return Math.max(3, (layout.contentY + layout.contentH - magicListY(layout) - 14) / 20);
    }

    private double renderScale() {
        return renderScale(width, height, MIN_WIDTH, MIN_HEIGHT);
    }

    /**
     * Divides the real size by the scale; for example, an 800x450 window at scale 0.75 gives
     * max(960, 1067) = 1067 wide and max(540, 600) = 600 high.
     */
    private int editorWidth() {
        return Math.max(MIN_WIDTH, (int) Math.round(Math.max(1, width) / safeScale(renderScale())));
    }

    private int editorHeight() {
        return Math.max(MIN_HEIGHT, (int) Math.round(Math.max(1, height) / safeScale(renderScale())));
    }

    /**
     * renderScale() returns 1 or a step of at least 0.35, so this division never uses zero.
     */
    private double toEditorMouse(double value) {
        return value / renderScale();
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the user's locale is.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String joinList(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        return String.join(", ", values);
    }

    /**
     * Returns the non-blank action types joined with ", ", or an empty string when there is no
     * action list.
     */
    private String afterActionTypeList() {
        if (profile.afterActions == null || profile.afterActions.actions == null) {
            return "";
        }
        List<String> out = new ArrayList<>();
        for (MobProfileDocument.MobAction action : profile.afterActions.actions) {
            if (action != null && action.type != null && !action.type.isBlank()) {
                out.add(action.type);
            }
        }
        return joinList(out);
    }

    /**
     * Rebuilds the list in the order typed, reusing the existing action object for each type (the
     * first one found wins) and creating MobAction.simple for new types. Types that are left out
     * are dropped. This method reads profile.afterActions without a null check.
     */
    private void setAfterActionTypeList(String raw) {
        List<String> values = splitList(raw);
        Map<String, MobProfileDocument.MobAction> existing = new LinkedHashMap<>();
        if (profile.afterActions.actions != null) {
            for (MobProfileDocument.MobAction action : profile.afterActions.actions) {
                if (action != null && action.type != null && !action.type.isBlank()) {
                    existing.putIfAbsent(action.type, action);
                }
            }
        }
        List<MobProfileDocument.MobAction> actions = new ArrayList<>();
        for (String id : values) {
            actions.add(existing.getOrDefault(id, MobProfileDocument.MobAction.simple(id)));
        }
        profile.afterActions.actions = actions;
    }

    /**
     * Splits on commas and whitespace, removes duplicates and keeps at most 64 entries; for
     * example, ",fire, ice  fire" gives [fire, ice], because the empty leading part is skipped.
     */
    private static List<String> splitList(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        for (String part : raw.split("[,\\s]+")) {
            String clean = part == null ? "" : part.trim();
            if (!clean.isBlank() && !out.contains(clean)) {
                out.add(clean);
            }
            if (out.size() >= 64) {
                break;
            }
        }
        return out;
    }

    /**
     * Returns null for blank or unparseable input instead of throwing; surrounding whitespace is
     * trimmed first.
     */
    private static Double parseDouble(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Integer parseInteger(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * I18n.get formats the arguments into the translated pattern for the current language.
     */
    private static String tr(String key, Object... args) {
        return I18n.get(key, args);
    }

    /**
     * startMs is zero when the clock is not running; one tick is 50 ms.
     */
    private static final class PreviewPlayback {
        boolean playing;
        long startMs;
        double timeTicks;
        double durationTicks = 1.0D;

        /**
         * When playing, time is derived from wall-clock time since startMs; for example, 1000 ms
         * after the start with a 40-tick duration gives 20 ticks. Reaching the end stops playback.
         */
        void update(double durationTicks) {
            this.durationTicks = Math.max(1.0D, durationTicks);
            if (!playing) {
                timeTicks = clamp(timeTicks, 0.0D, this.durationTicks);
                return;
            }
            long now = System.currentTimeMillis();
            // Sets the start time back from now so that playback continues from the current
            // timeTicks.
            if (startMs <= 0L) {
                startMs = now - (long) (timeTicks * 50.0D);
            }
            timeTicks = clamp((now - startMs) / 50.0D, 0.0D, this.durationTicks);
            // The small tolerance snaps values that have almost reached the end exactly onto the
            // end.
            if (timeTicks >= this.durationTicks - 0.0001D) {
                timeTicks = this.durationTicks;
                playing = false;
                startMs = 0L;
            }
        }

        /**
         * Toggles play and pause; pressing play at the end restarts from tick 0.
         */
        void playOrPause(double durationTicks) {
            update(durationTicks);
            if (playing) {
                playing = false;
                startMs = 0L;
                return;
            }
            this.durationTicks = Math.max(1.0D, durationTicks);
            if (timeTicks >= this.durationTicks - 0.0001D) {
                timeTicks = 0.0D;
            }
            playing = true;
            startMs = System.currentTimeMillis() - (long) (timeTicks * 50.0D);
        }

        /**
         * Rewinds to zero and starts the clock only if play is true.
         */
        void restart(double durationTicks, boolean play) {
            this.durationTicks = Math.max(1.0D, durationTicks);
            timeTicks = 0.0D;
            playing = play;
            startMs = play ? System.currentTimeMillis() : 0L;
        }

        /**
         * Seeking always pauses, and the value is clamped into 0..duration.
         */
        void setTime(double value, double durationTicks) {
            this.durationTicks = Math.max(1.0D, durationTicks);
            timeTicks = clamp(value, 0.0D, this.durationTicks);
            playing = false;
            startMs = 0L;
        }

        /**
         * Advances the clock before reading, so repeated calls while playing return increasing
         * times.
         */
        double current(double durationTicks) {
            update(durationTicks);
            return clamp(timeTicks, 0.0D, this.durationTicks);
        }
    }

    /**
     * Wraps a vanilla Button with its drawing flags; the constructor copies the label onto the
     * button message.
     */
    private final class StyledButton {
        final Button button;
        int x;
        int y;
        final int width;

        int height() {
            return 20;
        }
        final String label;
        final boolean tabButton;
        final boolean disabled;
        final boolean switchStyle;
        final boolean switchOn;
        final boolean toggleStyle;
        final int sectionIndex;
        /**
         * Captures whatever labelOwner holds when this object is constructed.
         */
        final String owner = labelOwner;

        StyledButton(Button button, int x, int y, int width, String label, boolean tabButton, int sectionIndex, boolean disabled) {
            this(button, x, y, width, label, tabButton, sectionIndex, disabled, false, false, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean tabButton, int sectionIndex, boolean disabled,
                     boolean switchStyle, boolean switchOn, boolean toggleStyle) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.tabButton = tabButton;
            this.sectionIndex = sectionIndex;
            this.disabled = disabled;
            this.switchStyle = switchStyle;
            this.switchOn = switchOn;
            this.toggleStyle = toggleStyle;
            if (button != null) {
                button.setMessage(CnpcIronsText.literal(label));
            }
        }
    }

    private static final class LorvifenPath {
        /**
         * A blank or null id falls back to a fixed name; for example, "wolf" gives
         * lorvifen_rpg_maker/mobs/patterns/wolf.json.
         */
        static String display(String profileId) {
            String clean = profileId == null || profileId.isBlank() ? "inline_mob_profile" : profileId.trim();
            return "lorvifen_rpg_maker/mobs/patterns/" + clean + ".json";
        }
    }

    @Override
    public void removed() {
        // Closes any open choice menu tied to this screen before the screen itself is torn down.
        EditorChoiceMenu.close(this);
        super.removed();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    /**
     * Children are tried in order and the first one that consumes the click stops the dispatch.
     */
    private boolean dispatchMouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children()) {
            if (child instanceof Button nativeButton) {
                // Clipped label buttons only receive clicks inside their visible area.
                ClipRect clip = labelButtonClips.get(nativeButton);
                if (clip != null && !inside(mouseX, mouseY, clip.x, clip.y, clip.w, clip.h)) {
                    continue;
                }
            }
            if (DrmInput.mouseClicked(child, mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    private boolean dispatchMouseReleased(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children()) {
            if (DrmInput.mouseReleased(child, mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    private boolean dispatchMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        for (GuiEventListener child : children()) {
            if (DrmInput.mouseDragged(child, mouseX, mouseY, button, dragX, dragY)) {
                return true;
            }
        }
        return false;
    }

    private boolean dispatchMouseScrolled(double mouseX, double mouseY, double scrollY) {
        for (GuiEventListener child : children()) {
            // Horizontal scroll is always passed as zero; only vertical scrolling reaches the
            // children.
            if (child.mouseScrolled(mouseX, mouseY, 0.0D, scrollY)) {
                return true;
            }
        }
        return false;
    }

    private boolean dispatchCharTyped(char codePoint, int modifiers) {
        for (GuiEventListener child : children()) {
            if (DrmInput.charTyped(child, codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }

    private boolean dispatchKeyPressed(int keyCode, int scanCode, int modifiers) {
        for (GuiEventListener child : children()) {
            if (DrmInput.keyPressed(child, keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the invoked method returns Boolean true; a null target or any
     * reflective failure, including an exception thrown by the target method, gives false.
     */
    private static boolean invokeBoolean(Object target, String intermediary, String mojang, Class<?>[] parameterTypes, Object... args) {
        if (target == null) {
            return false;
        }
        try {
            Method method = findMethod(target.getClass(), intermediary, mojang, parameterTypes);
            Object result = method.invoke(target, args);
            return result instanceof Boolean value && value;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Walks up from startType, trying the first name and then the second at each class level, so a
     * subclass declaration wins. If no level has either name, it throws using the first name.
     */
    private static Method findMethod(Class<?> startType, String intermediary, String mojang, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> cursor = startType;
        while (cursor != null) {
            try {
                Method method = ReflectionAccess.getDeclaredMethod(cursor, intermediary, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
            try {
                Method method = ReflectionAccess.getDeclaredMethod(cursor, mojang, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
            cursor = cursor.getSuperclass();
        }
        throw new NoSuchMethodException(intermediary);
    }

    private static double renderScale(int screenW, int screenH, int baseW, int baseH) {
        // The smaller of the two ratios is used so the base canvas fits both axes; zero sizes are
        // raised to 1 to avoid dividing by zero.
        double fit = Math.min(
                (double) Math.max(1, screenW) / (double) Math.max(1, baseW),
                (double) Math.max(1, screenH) / (double) Math.max(1, baseH));
        // The screen is never scaled up; for example, 800x450 gives a fit of 0.833, which becomes
        // 0.75.
        return fit >= 1.0D ? 1.0D : stableScale(fit);
    }

    private static double safeScale(double scale) {
        // A lower bound of 0.35 keeps the division in editorWidth and editorHeight bounded.
        return Math.max(MIN_RENDER_SCALE, scale);
    }

    // Snaps the fit factor down to a fixed set of steps.
    private static double stableScale(double fit) {
        // For example, 0.7 becomes 0.625; anything below 0.5 drops straight to 0.35.
        double value = clamp(fit, MIN_RENDER_SCALE, 1.0D);
        if (value >= 0.875D) {
            return 0.875D;
        }
        if (value >= 0.75D) {
            return 0.75D;
        }
        if (value >= 0.625D) {
            return 0.625D;
        }
        if (value >= 0.5D) {
            return 0.5D;
        }
        return MIN_RENDER_SCALE;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // The edges count as inside on all four sides.
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private static int clamp(int value, int min, int max) {
        // If min is greater than max, min is returned.
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp01(double value) {
        return clamp(value, 0.0D, 1.0D);
    }
}
