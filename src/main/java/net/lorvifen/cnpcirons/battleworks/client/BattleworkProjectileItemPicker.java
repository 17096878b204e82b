/*
 * Shows a modal chooser over an owning screen that returns one item registry id, taken either from
 * every registered item or from the player's current inventory and equipment. The list can be
 * narrowed by creative category tab and by a text query. The constructor builds both entry lists
 * once. Every change of source, category or query re-runs filter(), which rebuilds results and
 * clamps scroll. The panel has a fixed 600x380 layout scaled to fit the window, so render and
 * every mouse handler convert screen coordinates into panel space with scale(), left() and top()
 * before hit-testing.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.api.client.EditorControlUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorHoverTextUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.EditorTextField;
import net.lorvifen.cnpcirons.foundation.client.GuiPoseScissor;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmTextColor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class BattleworkProjectileItemPicker extends DrmScreen {
    /**
     * Class name handed to DrmAccess.call when open() tries an external picker first.
     */
    private static final String DRM_API =
            "net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi";

    private static final int PANEL_WIDTH = 600;
    private static final int PANEL_HEIGHT = 380;
    /**
     * The grid shows 18 columns by 6 rows of 30-pixel cells, 108 cells at once, so GRID_WIDTH is
     * 540 and GRID_HEIGHT is 180.
     */
    private static final int COLUMNS = 18;
    private static final int ROWS = 6;
    private static final int CELL = 30;
    private static final int GRID_X = 18;
    private static final int GRID_Y = 138;
    private static final int GRID_WIDTH = COLUMNS * CELL;
    private static final int GRID_HEIGHT = ROWS * CELL;
    private static final int TAB_Y = 64;
    /**
     * The tab strip shows at most 21 category buttons, counting the leading all-items button.
     */
    private static final int VISIBLE_TABS = 21;
    /**
     * The scrollbar sits 8 px right of the grid: 18 + 540 + 8 = 566.
     */
    private static final int BAR_X = GRID_X + GRID_WIDTH + 8;

    private final Screen owner;
    private final Consumer<String> accept;
    /**
     * catalog holds every non-empty registry item sorted by id. inventory keeps duplicates in slot
     * order and is not sorted.
     */
    private final List<Entry> catalog = new ArrayList<>();
    private final List<Entry> inventory = new ArrayList<>();
    private final List<CreativeModeTab> tabs;
    private final List<CategoryButton> categoryButtons = new ArrayList<>();
    /**
     * The filtered view that the grid, scrollbar and hit-testing all index as scroll * COLUMNS +
     * cell.
     */
    private List<Entry> results = List.of();
    /**
     * Id sets per tab are built on first selection of that tab and reused for the life of the
     * screen.
     */
    private final Map<CreativeModeTab, Set<String>> categoryCache = new HashMap<>();
    private Set<String> categoryItems = Set.of();
    private boolean inventorySource;
    /**
     * 0 means no category filter; n selects tabs.get(n - 1).
     */
    private int category;
    /**
     * Index of the first visible category button, kept within 0..tabs.size() + 1 - VISIBLE_TABS.
     */
    private int tabOffset;
    /**
     * First visible grid row, in rows rather than pixels, within 0..maxScroll().
     */
    private int scroll;
    /**
     * Pixel offset inside the scrollbar thumb where the pointer grabbed it, so dragging does not
     * make the thumb jump.
     */
    private int scrollGrab;
    private boolean dragging;
    /**
     * Chosen item id. It starts as the caller's current value and may be null or blank, which
     * keeps Apply disabled.
     */
    private String selection;
    private String query = "";
    private Button apply;
    private Button previous;
    private Button next;

    /**
     * Tries an external picker through DrmAccess with an extra true argument, then without it.
     * Only if neither call yields a value DrmAccess.yes accepts does this screen open.
     */
    static void open(Screen owner, String current, Consumer<String> accept) {
        if (DrmAccess.yes(DrmAccess.call(DRM_API, "openItemPicker",
                owner, current, true, accept))
                || DrmAccess.yes(DrmAccess.call(DRM_API, "openItemPicker",
                owner, current, accept))) return;
        Minecraft.getInstance().gui.setScreen(new BattleworkProjectileItemPicker(
                owner, current, accept));
    }

    private BattleworkProjectileItemPicker(Screen owner, String current,
                                           Consumer<String> accept) {
        super(label("projectile.find_item"));
        this.owner = owner;
        this.selection = current;
        this.accept = accept;
        // Items whose default stack is empty are skipped, so every entry has a drawable stack.
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack stack = new ItemStack(item);
            if (!stack.isEmpty()) catalog.add(entry(stack));
        }
        // Sorting by id gives the all-items grid a stable order.
        catalog.sort(Comparator.comparing(Entry::id));
        Minecraft client = Minecraft.getInstance();
        // Without a player, the inventory list stays empty and the inventory source shows no
        // results.
        if (client.player != null) {
            Inventory slots = client.player.getInventory();
            for (int i = 0; i < slots.getContainerSize(); i++) {
                addInventory(slots.getItem(i));
            }
            // The main hand is skipped; every other equipment slot's stack is appended after the
            // container slots.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot != EquipmentSlot.MAINHAND) {
                    addInventory(client.player.getItemBySlot(slot));
                }
            }
        }
        // Only category-type creative tabs are listed, and none without a level and player,
        // leaving just the all-items button.
        tabs = client.level == null || client.player == null
                ? List.of()
                : CreativeModeTabs.allTabs().stream()
                .filter(tab -> tab.getType() == CreativeModeTab.Type.CATEGORY)
                .toList();
        // Filtering here fills results before init() sizes the scrollbar.
        filter();
    }

    /**
     * search is the lowercased id and display name joined by a space, matched by substring in
     * filter().
     */
    private record Entry(String id, String search, ItemStack stack) {}

    private static Component label(String key) {
        return Component.translatable("editor.lorvifen_battleworks." + key);
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private static Entry entry(ItemStack stack) {
        String id = itemId(stack);
        // For example, an arrow gives "minecraft:arrow arrow", so the queries "ARR" and
        // "minecraft:" both match it.
        return new Entry(id, (id + " " + stack.getHoverName().getString())
                .toLowerCase(Locale.ROOT), stack);
    }

    private void addInventory(ItemStack stack) {
        // The stack is copied so the entry keeps what the slot held when the screen opened.
        if (!stack.isEmpty()) inventory.add(entry(stack.copy()));
    }

    /**
     * Runs again on every resize. categoryButtons is cleared to avoid stacking duplicates, and the
     * search box is refilled from query so the filter survives.
     */
    @Override
    protected void init() {
        Button all = control(GRID_X, 36, label("projectile.all_items"),
                button -> source(false));
        control(GRID_X + 6 + all.getWidth(), 36,
                label("projectile.inventory"), button -> source(true));
        categoryButtons.clear();
        // The loop runs to tabs.size() inclusive: index 0 is the all-items button, index n is
        // tabs.get(n - 1).
        for (int index = 0; index <= tabs.size(); index++) {
            categoryButtons.add(addRenderableWidget(
                    new CategoryButton(index)));
        }
        // previous and next must exist before layoutTabs(), which sets their visibility and active
        // state.
        previous = control(GRID_X, TAB_Y, 24,
                label("projectile.previous_categories"),
                "\u2039", -1);
        next = control(GRID_X + GRID_WIDTH, TAB_Y, 24,
                label("projectile.next_categories"),
                "\u203a", 1);
        layoutTabs();
        EditorTextField search = addRenderableWidget(new EditorTextField(
                font, GRID_X, 98, PANEL_WIDTH - 36, 20,
                label("projectile.search")));
        search.limit(128);
        search.placeholder(label("projectile.search"));
        search.value(query);
        // Each edit jumps back to the first row before re-filtering, so a shorter result list is
        // never shown scrolled past its end.
        search.responder(value -> { query = value; scroll = 0; filter(); });
        setInitialFocus(search);
        Component cancelText = label("load.cancel");
        // Cancel is right-aligned 18 px from the panel edge, and Apply sits 6 px to its left.
        int cancelX = PANEL_WIDTH - 18 - controlWidth(cancelText);
        control(cancelX, 344, cancelText, button -> onClose());
        Component applyText = label("skill.apply");
        apply = control(cancelX - controlWidth(applyText) - 6, 344,
                applyText, button -> {
                    // The selection is read before onClose() switches back to the owner, so the
                    // callback runs with the owner as the current screen.
                    String value = selection;
                    onClose();
                    accept.accept(value);
                });
        updateApply();
    }

    private int controlWidth(Component text) {
        // Buttons are at least 44 px wide, otherwise text width plus 16: a 20 px label gives 44, a
        // 50 px label gives 66.
        return Math.max(44, font.width(text) + 16);
    }

    private Button control(int x, int y, Component text,
                           Button.OnPress press) {
        return addRenderableWidget(EditorControlUi.actionButton(
                x, y, controlWidth(text), text, press));
    }

    /**
     * The label is only the button message; the drawn face shows the arrow glyph.
     */
    private Button control(int x, int y, int width, Component text,
                           String glyph, int direction) {
        return addRenderableWidget(new Button(x, y, width, 24, text,
                button -> shiftTabs(direction), Supplier::get) {
            @Override
            protected void extractContents(GuiGraphicsExtractor g,
                                           int mouseX, int mouseY,
                                           float partialTick) {
                EditorControlUi.drawIconAction(g, font, getX(), getY(),
                        getWidth(), getHeight(),
                        glyph, active, isHoveredOrFocused());
            }
        });
    }

    /**
     * Switching source keeps the chosen category, but filter() ignores it while the inventory is
     * shown and layoutTabs() hides the strip.
     */
    private void source(boolean fromInventory) {
        inventorySource = fromInventory;
        scroll = 0;
        layoutTabs();
        filter();
    }

    private void selectCategory(int index) {
        category = index;
        // Category 0 clears the set; any other category loads it through the cache, building it at
        // most once per tab.
        categoryItems = category == 0
                ? Set.of()
                : categoryCache.computeIfAbsent(
                tabs.get(category - 1), this::categoryContents);
        scroll = 0;
        filter();
    }

    /**
     * Builds the tab's display items with the level's enabled features, the player's creative flag
     * and registry access, and keeps only their ids. Without a level or player it returns an empty
     * set.
     */
    private Set<String> categoryContents(CreativeModeTab tab) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return Set.of();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(
                client.level.enabledFeatures(), client.player.isCreative(),
                client.level.registryAccess()));
        HashSet<String> ids = new HashSet<>();
        for (ItemStack stack : tab.getDisplayItems()) {
            ids.add(itemId(stack));
        }
        return ids;
    }

    /**
     * Clamps the offset so the last button stays in view: with 30 tabs there are 31 buttons, the
     * offset maxes at 10, and +1 from 10 stays 10.
     */
    private void shiftTabs(int direction) {
        tabOffset = Math.max(0, Math.min(
                Math.max(0, tabs.size() + 1 - VISIBLE_TABS),
                tabOffset + direction));
        layoutTabs();
    }

    private void layoutTabs() {
        for (CategoryButton button : categoryButtons) {
            button.visible = !inventorySource
                    && button.index >= tabOffset
                    && button.index < tabOffset + VISIBLE_TABS;
            // Buttons sit at a 24 px pitch starting 30 px right of GRID_X, shifted by tabOffset.
            // Buttons outside the window still get positions but are hidden.
            button.setX(GRID_X + 30 + (button.index - tabOffset) * 24);
        }
        previous.visible = next.visible = !inventorySource;
        previous.active = tabOffset > 0;
        // Next stays active while buttons remain past the visible window.
        next.active = tabOffset + VISIBLE_TABS < tabs.size() + 1;
    }

    private void filter() {
        // An empty query matches every row, because contains("") is always true.
        String needle = query.strip().toLowerCase(Locale.ROOT);
        results = (inventorySource ? inventory : catalog).stream()
                .filter(row -> (inventorySource || category == 0
                        || categoryItems.contains(row.id())))
                .filter(row -> row.search().contains(needle))
                .toList();
        // Pulls scroll back when the result count shrinks below the current position.
        scroll = Math.min(scroll, maxScroll());
    }

    private void updateApply() {
        apply.active = selection != null && !selection.isBlank();
    }

    private int maxScroll() {
        // Rows needed minus visible rows: 200 results need ceil(200 / 18) = 12 rows, so maxScroll
        // is 6.
        return Math.max(0, (results.size() + COLUMNS - 1) / COLUMNS - ROWS);
    }

    private int thumbHeight() {
        // Thumb size is the visible share of the 180 px track, at least 18: with maxScroll 6 it is
        // 180 * 6 / 12 = 90.
        return Math.max(18, GRID_HEIGHT * ROWS / (maxScroll() + ROWS));
    }

    private int thumbY() {
        // Places the thumb linearly along the track. Math.max(1, ...) avoids dividing by zero when
        // nothing scrolls. Scroll 3 of 6 with a 90 px thumb gives 138 + 90 * 3 / 6 = 183.
        return GRID_Y + (GRID_HEIGHT - thumbHeight()) * scroll
                / Math.max(1, maxScroll());
    }

    private double scale() {
        // Shrinks the panel to fit with a 10 px margin per side, never enlarges past 1, and floors
        // at .01.
        return Math.max(.01D, Math.min(1, Math.min(
                width / (double) (PANEL_WIDTH + 20),
                height / (double) (PANEL_HEIGHT + 20))));
    }

    private double left() {
        // Centers the panel in scaled space: a 500 px wide window gives scale about 0.806, width /
        // scale = 620, and left = 10.
        return (width / scale() - PANEL_WIDTH) / 2;
    }

    private double top() {
        return (height / scale() - PANEL_HEIGHT) / 2;
    }

    /**
     * Left empty because render() draws the owner screen behind the panel through renderModal.
     */
    @Override
    public void renderBackground(GuiGraphicsExtractor g, int x, int y,
                                 float partialTick) {}

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY,
                       float partialTick) {
        // The owner is drawn with the pointer far off-screen so none of its widgets show hover.
        EditorFlyoutUi.renderModal(g, width, height,
                () -> owner.extractRenderState(g, -10_000, -10_000,
                        partialTick),
                () -> renderPanel(g, mouseX, mouseY, partialTick));
    }

    private void renderPanel(GuiGraphicsExtractor g, int mouseX, int mouseY,
                             float partialTick) {
        // Mouse coordinates are mapped into the same panel space that the scale and translate
        // below set up.
        int x = (int) (mouseX / scale() - left());
        int y = (int) (mouseY / scale() - top());
        g.pose().pushMatrix();
        g.pose().scale((float) scale(), (float) scale());
        g.pose().translate((float) left(), (float) top());
        try {
            EditorFlyoutUi.drawPanel(g, 0, 0, PANEL_WIDTH, PANEL_HEIGHT);
            g.nextStratum();
            g.text(font, getTitle().getString(), 18, 16,
                    DrmTextColor.legacy(0xFFE5EAF1), false);
            g.text(font, label(inventorySource ? "projectile.inventory"
                            : "projectile.all_items").getString(),
                    18, GRID_Y - 15, DrmTextColor.legacy(0xFFE5EAF1),
                    false);
            // Stops at 108 cells or at the end of results, whichever comes first.
            for (int cell = 0; cell < ROWS * COLUMNS &&
                    scroll * COLUMNS + cell < results.size(); cell++) {
                int sx = GRID_X + cell % COLUMNS * CELL;
                int sy = GRID_Y + cell / COLUMNS * CELL;
                Entry row = results.get(scroll * COLUMNS + cell);
                DrmUiSkinRenderer.drawClientScaledItemSlot(
                        g, sx, sy, CELL - 2, CELL - 2);
                if (row.id().equals(selection)) {
                    g.outline(sx, sy, CELL - 2, CELL - 2, 0xFFA7FF70);
                }
                // The scissor clips the 1.5x-scaled item to the cell interior.
                GuiPoseScissor.push(g, sx + 1, sy + 1, CELL - 4, CELL - 4);
                g.pose().pushMatrix();
                g.pose().translate(sx + 2, sy + 2);
                g.pose().scale(1.5F, 1.5F);
                // The finally block pops the matrix and scissor even if drawing throws, keeping
                // the pose stack balanced for the outer popMatrix.
                try {
                    g.item(row.stack(), 0, 0);
                } finally {
                    g.nextStratum();
                    g.pose().popMatrix();
                    g.disableScissor();
                }
            }
            if (maxScroll() > 0) {
                DrmUiSkinRenderer.drawClientScrollbar(g, BAR_X, GRID_Y, 8,
                        GRID_HEIGHT, thumbY(), thumbHeight(), true, dragging);
            }
            if (results.isEmpty()) {
                g.text(font, label("workbench.no_results").getString(),
                        GRID_X, GRID_Y + 20,
                        DrmTextColor.legacy(0xFFE5EAF1), false);
            }
            // Widgets get panel-space mouse coordinates so their hover matches where they are
            // drawn.
            super.render(g, x, y, partialTick);
            // Tab names are drawn after the widgets so the hover labels appear on top.
            for (CategoryButton button : categoryButtons) {
                if (button.visible && button.isHoveredOrFocused()) {
                    EditorHoverTextUi.drawBelow(g, font,
                            button.getMessage().getString(), button.getX(),
                            button.getY(), button.getWidth(),
                            button.getHeight(), PANEL_WIDTH, PANEL_HEIGHT);
                }
            }
            Entry hovered = entryAt(x, y);
            if (hovered != null) g.setTooltipForNextFrame(font,
                    hovered.stack(), x, y);
        } finally {
            g.nextStratum();
            g.pose().popMatrix();
        }
    }

    /**
     * Returns null outside the grid and in the 2 px gap at each cell's right and bottom edge. For
     * example, x = GRID_X + 58 is column 1 with remainder 28, so it returns null.
     */
    private Entry entryAt(double x, double y) {
        if (x < GRID_X || x >= GRID_X + GRID_WIDTH
                || y < GRID_Y || y >= GRID_Y + GRID_HEIGHT) return null;
        int column = (int) (x - GRID_X) / CELL;
        int row = (int) (y - GRID_Y) / CELL;
        if ((int) (x - GRID_X) % CELL >= CELL - 2
                || (int) (y - GRID_Y) % CELL >= CELL - 2) return null;
        // Row is offset by scroll, so the hit maps to the same entry that renderPanel drew there.
        int index = (scroll + row) * COLUMNS + column;
        return index < results.size() ? results.get(index) : null;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Coordinates are converted once here, so the scrollbar, grid and super's widget
        // hit-testing all work in panel space.
        x = x / scale() - left();
        y = y / scale() - top();
        if (button == 0) {
            // A press on the bar starts dragging. Grabbing the thumb keeps the grab offset, while
            // clicking elsewhere on the track centers the thumb under the pointer.
            if (maxScroll() > 0 && x >= BAR_X && x < BAR_X + 8
                    && y >= GRID_Y && y < GRID_Y + GRID_HEIGHT) {
                dragging = true;
                scrollGrab = y >= thumbY()
                        && y < thumbY() + thumbHeight()
                        ? (int) y - thumbY() : thumbHeight() / 2;
                drag(y);
                return true;
            }
            Entry row = entryAt(x, y);
            if (row != null) {
                selection = row.id();
                updateApply();
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal,
                                 double delta) {
        x = x / scale() - left();
        y = y / scale() - top();
        // The wheel over the tab strip, including the next-arrow width, shifts tabs: positive
        // delta moves toward earlier tabs.
        if (!inventorySource && y >= TAB_Y && y < TAB_Y + 24
                && x >= GRID_X && x < GRID_X + GRID_WIDTH + 24) {
            shiftTabs(-(int) Math.signum(delta));
            return true;
        }
        // The scroll zone is the grid plus 16 px to its right, so the scrollbar is covered too.
        if (x < GRID_X || x >= GRID_X + GRID_WIDTH + 16
                || y < GRID_Y || y >= GRID_Y + GRID_HEIGHT) return false;
        // Each wheel notch moves three rows, clamped to 0..maxScroll().
        scroll = Math.max(0, Math.min(maxScroll(),
                scroll - (int) Math.signum(delta) * 3));
        return true;
    }

    private void drag(double y) {
        // Reverses thumbY. With maxScroll 6 and a 90 px thumb the free track is 90, so a pointer
        // 45 px into it gives 45 * 6 / 90 = 3.
        scroll = Math.max(0, Math.min(maxScroll(),
                (int) Math.round((y - GRID_Y - scrollGrab)
                        * maxScroll() / Math.max(1, GRID_HEIGHT - thumbHeight()))));
    }

    @Override
    public boolean mouseDragged(double x, double y, int button,
                                double dx, double dy) {
        // Movement deltas are divided by scale as well, so widgets see panel-space distances.
        if (dragging) { drag(y / scale() - top()); return true; }
        return super.mouseDragged(x / scale() - left(),
                y / scale() - top(), button, dx / scale(), dy / scale());
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Any release ends a drag and is consumed without reaching the widgets.
        if (dragging) { dragging = false; return true; }
        return super.mouseReleased(x / scale() - left(),
                y / scale() - top(), button);
    }

    /**
     * Returns to the owner without calling accept, so closing never changes the caller's value.
     */
    @Override
    public void onClose() {
        Minecraft.getInstance().gui
                .setScreen(owner);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Button 0 shows a compass for all items; the others show their tab's icon. The message is the
     * tab's display name, which renderPanel draws as hover text.
     */
    private final class CategoryButton extends Button {
        private final int index;

        private CategoryButton(int index) {
            super(GRID_X, TAB_Y, 22, 24,
                    index == 0
                            ? label("projectile.all_items")
                            : tabs.get(index - 1).getDisplayName(),
                    button -> selectCategory(index),
                    DEFAULT_NARRATION);
            this.index = index;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my,
                                       float partialTick) {
            EditorControlUi.drawIconAction(g, font, getX(), getY(), getWidth(),
                    getHeight(), "", active,
                    index == category || isHoveredOrFocused());
            g.item(index == 0 ? new ItemStack(Items.COMPASS)
                    : tabs.get(index - 1).getIconItem(), getX() + 3, getY() + 4);
        }
    }
}
