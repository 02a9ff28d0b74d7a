/*
 * Shows an actor's inventory as a creative-style screen: a tabbed item catalog or an equipment
 * page above a hotbar row, with stacks carried on a cursor between them. Edits go through an
 * ActorInventoryMenu built from the ActorInventory that access reads. After each click the menu is
 * snapshotted and passed to commit, which submits it, re-reads the inventory and rebuilds the
 * decoded display stacks that rendering uses. The press, drag and release handlers share
 * pressedActorSlot, pressedButton and quickCraftSlots, so a plain slot click only happens on
 * release. A render failure, a failed commit or unavailable access is reported once to
 * access.disableForSession and the screen returns to parent.
 */
package dev.david629.flashbackactorreplay.client.inventory;

import dev.david629.flashbackactorreplay.FlashbackActorReplay;
import dev.david629.flashbackactorreplay.actor.ActorArmorSlot;
import dev.david629.flashbackactorreplay.actor.ActorItemStack;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;
import dev.david629.flashbackactorreplay.minecraft.MinecraftItemStackCodec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public final class ActorCreativeInventoryScreen extends class_437 {
    /**
     * The catalog grid spans COLUMNS * SLOT_SIZE = 162 by VISIBLE_ROWS * SLOT_SIZE = 90 pixels.
     * The drawing code and the hit tests both derive their rectangles from these values, so any
     * change must keep them matched.
     */
    static final int BACKGROUND_WIDTH = 195;
    static final int BACKGROUND_HEIGHT = 136;
    static final int COLUMNS = 9;
    static final int VISIBLE_ROWS = 5;
    static final int SLOT_SIZE = 18;
    static final int TAB_WIDTH = 26;
    static final int TAB_HEIGHT = 32;
    private static final class_2960 SLOT_TEXTURE = class_2960.method_60656("container/slot");
    private static final class_2960 SCROLLER_TEXTURE = class_2960.method_60656("container/creative_inventory/scroller");
    private static final class_2960 SCROLLER_DISABLED_TEXTURE = class_2960.method_60656("container/creative_inventory/scroller_disabled");
    private static final class_2960 PAGE_FORWARD = class_2960.method_60656("widget/page_forward");
    private static final class_2960 PAGE_FORWARD_HOVERED = class_2960.method_60656("widget/page_forward_highlighted");
    private static final class_2960 PAGE_BACKWARD = class_2960.method_60656("widget/page_backward");
    private static final class_2960 PAGE_BACKWARD_HOVERED = class_2960.method_60656("widget/page_backward_highlighted");
    /**
     * Offsets are relative to left() and top(). SCROLLER_TRAVEL is how far the 15-pixel thumb
     * moves between the first and the last scroll row.
     */
    private static final int GRID_X = 9;
    private static final int GRID_Y = 18;
    private static final int HOTBAR_Y = 112;
    private static final int SCROLLER_X = 175;
    private static final int SCROLLER_Y = 18;
    private static final int SCROLLER_TRAVEL = 97;
    private static final int HOVER_COLOR = -2130706433;
    /**
     * Control returns to parent whenever method_25419 runs, whether the close was requested or
     * forced by a failure.
     */
    private final class_437 parent;
    private final ActorInventoryAccess access;
    private final Supplier<ActorInventoryScreenLabels> labelsSupplier;
    /**
     * Holds the last labels the supplier returned without failing; labels() falls back to it.
     */
    private ActorInventoryScreenLabels lastLabels;
    /**
     * Decoded stacks for the hotbar, armor and off-hand, refreshed by rebuildDisplayStacks after
     * each commit, so the render helpers read ready stacks instead of decoding them.
     */
    private final class_1799[] hotbarDisplay = new class_1799[ActorInventory.HOTBAR_SIZE];
    private final EnumMap<ActorArmorSlot, class_1799> armorDisplay = new EnumMap<>(ActorArmorSlot.class);
    private ActorInventory inventory;
    private final ActorInventoryMenu menu;
    private class_1799 offHandDisplay = class_1799.field_8037;
    /**
     * Hover results are written by the render helpers during a frame and read afterwards in
     * renderSafely for the tooltip; hoveredMenuSlot is also the target for number-key and Q
     * handling.
     */
    private class_1799 hoveredCatalogStack = class_1799.field_8037;
    private class_1799 hoveredActorStack = class_1799.field_8037;
    private class_2561 hoveredTargetLabel;
    private class_1761 selectedGroup;
    private List<class_1761> visibleGroups = List.of();
    private List<class_1799> displayedStacks = List.of();
    private class_342 searchField;
    /**
     * Index of the catalog row shown at the top of the grid, kept within 0..maxFirstVisibleRow()
     * by clampRow.
     */
    private int firstVisibleRow;
    private int tabPage;
    private boolean scrolling;
    /**
     * closingForUnavailableSession stops the tick check from closing a second time,
     * failureReported lets only the first failure reach access, and menuClosed makes
     * finishLocalMenu run once.
     */
    private boolean closingForUnavailableSession;
    private boolean failureReported;
    private boolean menuClosed;
    /**
     * -1 means no actor slot is being pressed; the value is set on press and consumed on release.
     */
    private int pressedActorSlot = -1;
    private int pressedButton = -1;
    private int hoveredMenuSlot = -1;
    private boolean quickCrafting;
    /**
     * Slots already added to the current drag, kept in insertion order; the set rejects
     * duplicates, so each slot is sent to the menu once.
     */
    private final Set<Integer> quickCraftSlots = new LinkedHashSet<>();

    /**
     * requireLabels runs before the delegated constructor, so a null supplier or a null first
     * result fails here, before any other state exists.
     */
    public ActorCreativeInventoryScreen(class_437 parent, ActorInventoryAccess access, Supplier<ActorInventoryScreenLabels> labelsSupplier) {
        this(parent, access, requireLabels(labelsSupplier), labelsSupplier);
    }

    private ActorCreativeInventoryScreen(
            class_437 parent,
            ActorInventoryAccess access,
            ActorInventoryScreenLabels initialLabels,
            Supplier<ActorInventoryScreenLabels> labelsSupplier) {
        // The title comes from the first labels read; later label changes only affect text that is
        // pulled through labels().
        super(initialLabels.title());
        this.parent = parent;
        this.access = Objects.requireNonNull(access, "access");
        this.labelsSupplier = Objects.requireNonNull(labelsSupplier, "labelsSupplier");
        this.lastLabels = initialLabels;
        // The inventory must be present at construction; the menu is built from it and the display
        // stacks are filled before the first render.
        this.inventory = Objects.requireNonNull(access.readInventory(), "actor inventory");
        this.menu = new ActorInventoryMenu(this.inventory, access.registryLookup());
        rebuildDisplayStacks();
    }

    /**
     * The groups are refreshed first so the selection check below sees the current list, and a
     * missing or hidden selection falls back to class_7706.method_47328(). The search field sits
     * at (82, 6) from the background corner, takes up to 96 characters, and re-filters the catalog
     * on every text change.
     */
    @Override
    protected void method_25426() {
        refreshVanillaGroups();
        int left = left();
        int top = top();
        searchField = new class_342(field_22793, left + 82, top + 6, 80, 9, labels().searchPlaceholder());
        searchField.method_1880(96);
        searchField.method_1858(false);
        searchField.method_1868(0xFFFFFF);
        searchField.method_47404(labels().searchPlaceholder());
        searchField.method_1863(text -> refreshDisplayedStacks());
        method_37063(searchField);
        if (selectedGroup == null || !visibleGroups.contains(selectedGroup)) {
            selectedGroup = class_7706.method_47328();
        }
        refreshDisplayedStacks();
        updateWidgetState();
    }

    /**
     * Polls availability on each call; the flag makes sure the failure is reported and the screen
     * closed only on the first unavailable result.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        if (!closingForUnavailableSession && !safeIsAvailable()) {
            closingForUnavailableSession = true;
            reportFailure(new IllegalStateException(labels().unavailable().getString()));
            method_25419();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Any carried stack is settled and committed before control returns to parent.
     * finishLocalMenu's guard makes a second call, such as the one from method_25432, a no-op.
     */
    @Override
    public void method_25419() {
        finishLocalMenu();
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25432() {
        finishLocalMenu();
        super.method_25432();
    }

    /**
     * Marks the close as deliberate so the tick check does not later report it as a failure.
     */
    public void closeForReplayChange() {
        closingForUnavailableSession = true;
        method_25419();
    }

    /**
     * Any Throwable from drawing is reported and closes the screen instead of escaping the frame.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        try {
            renderSafely(context, mouseX, mouseY, delta);
        } catch (Throwable throwable) {
            reportFailure(throwable);
            method_25419();
        }
    }

    /**
     * Hover fields are cleared before drawing so only hovers found in this frame count. The
     * tooltip priority is an actor stack, then a catalog stack, then the slot label, then a tab
     * title. Hovering empty hotbar slot index 2 leaves hoveredActorStack empty, so the label "3"
     * is shown instead.
     */
    private void renderSafely(class_332 context, int mouseX, int mouseY, float delta) {
        updateWidgetState();
        hoveredCatalogStack = class_1799.field_8037;
        hoveredActorStack = class_1799.field_8037;
        hoveredTargetLabel = null;
        hoveredMenuSlot = -1;
        super.method_25394(context, mouseX, mouseY, delta);
        if (!hoveredActorStack.method_7960()) {
            context.method_51446(field_22793, hoveredActorStack, mouseX, mouseY);
        } else if (!hoveredCatalogStack.method_7960()) {
            context.method_51446(field_22793, hoveredCatalogStack, mouseX, mouseY);
        } else if (hoveredTargetLabel != null) {
            context.method_51438(field_22793, hoveredTargetLabel, mouseX, mouseY);
        } else {
            class_1761 hoveredGroup = tabAt(mouseX, mouseY);
            if (hoveredGroup != null) {
                context.method_51438(field_22793, hoveredGroup.method_7737(), mouseX, mouseY);
            }
        }
        // The carried stack is drawn last, offset by 8 on each axis so it centers on the pointer.
        // The pose is pushed, translated forward by 200 so the stack lies above the slots, and
        // then popped.
        if (!menu.method_34255().method_7960()) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0.0F, 0.0F, 200.0F);
            context.method_51427(menu.method_34255(), mouseX - 8, mouseY - 8);
            context.method_51431(field_22793, menu.method_34255(), mouseX - 8, mouseY - 8);
            context.method_51448().method_22909();
        }
    }

    /**
     * The background texture is taken from the selected group, defaulting to
     * class_7706.method_47328() as refreshDisplayedStacks does. Groups of type field_41053 show
     * the equipment page and all others the catalog; the hotbar row is drawn in both cases.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        int left = left();
        int top = top();
        class_1761 group = selectedGroup == null ? class_7706.method_47328() : selectedGroup;
        context.method_25302(group.method_7742(), left, top, 0, 0, BACKGROUND_WIDTH, BACKGROUND_HEIGHT);
        renderTabs(context, mouseX, mouseY);
        if (group.method_47312() == class_1761.class_7916.field_41053) {
            renderEquipment(context, mouseX, mouseY);
        } else {
            renderCatalog(context, mouseX, mouseY);
        }
        renderHotbar(context, mouseX, mouseY);
    }

    /**
     * Checks run in this order: widgets via super, the page arrows, the tabs, and then, for
     * buttons 0 and 1 only, the catalog, the scroller and the actor slots. A press on an actor
     * slot only records the slot and button; the menu click happens in method_25406, unless a drag
     * turns it into quick crafting.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 && pageCount() > 1) {
            if (isOverPreviousPage(mouseX, mouseY) && tabPage > 0) {
                selectTabPage(tabPage - 1);
                return true;
            }
            if (isOverNextPage(mouseX, mouseY) && tabPage + 1 < pageCount()) {
                selectTabPage(tabPage + 1);
                return true;
            }
        }
        class_1761 clickedGroup = tabAt(mouseX, mouseY);
        if (clickedGroup != null && button == 0) {
            selectedGroup = clickedGroup;
            firstVisibleRow = 0;
            refreshDisplayedStacks();
            updateWidgetState();
            return true;
        }
        if (button != 0 && button != 1) {
            return false;
        }
        if (isCatalogVisible()) {
            int index = catalogIndexAt(mouseX, mouseY);
            if (index >= 0) {
                // Button 1 takes one item and button 0 takes a full stack.
                takeCreativeStack(displayedStacks.get(index), button == 1);
                return true;
            }
            // A thumb drag only starts when there is something to scroll.
            if (isOverScroller(mouseX, mouseY) && maxFirstVisibleRow() > 0) {
                scrolling = true;
                updateScrollFromMouse(mouseY);
                return true;
            }
        }
        int menuSlot = actorMenuSlotAt(mouseX, mouseY);
        if (menuSlot >= 0) {
            pressedActorSlot = menuSlot;
            pressedButton = button;
            quickCrafting = false;
            quickCraftSlots.clear();
            return true;
        }
        return false;
    }

    /**
     * After a press on an actor slot, a drag with a carried stack becomes quick crafting. The
     * first drag event sends the start click (slot -1, stage argument 0) and adds the pressed
     * slot, and each event then adds the slot under the pointer. Drags with a different button
     * fall through to super.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (scrolling && button == 0) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        if (pressedActorSlot >= 0 && button == pressedButton && !menu.method_34255().method_7960()) {
            if (!quickCrafting) {
                quickCrafting = true;
                menu.click(-1, class_1703.method_7591(0, button), class_1713.field_7789, field_22787.field_1724);
                addQuickCraftSlot(pressedActorSlot, button);
            }
            addQuickCraftSlot(actorMenuSlotAt(mouseX, mouseY), button);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Releasing always ends a thumb drag. If quick crafting started, the end click (stage argument
     * 2) is sent and the menu is committed. Otherwise one click is sent to the pressed slot, of
     * type field_7794 when method_25442() holds and field_7790 otherwise. The press state is
     * cleared in both cases.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        scrolling = false;
        if (pressedActorSlot >= 0 && button == pressedButton) {
            if (quickCrafting) {
                menu.click(-1, class_1703.method_7591(2, button), class_1713.field_7789, field_22787.field_1724);
                commitMenuState();
            } else {
                class_1713 type = method_25442() ? class_1713.field_7794 : class_1713.field_7790;
                clickMenu(pressedActorSlot, button, type);
            }
            pressedActorSlot = -1;
            pressedButton = -1;
            quickCrafting = false;
            quickCraftSlots.clear();
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Over the catalog grid, a positive vertical amount moves up one row and a negative one moves
     * down, clamped to the valid range. Elsewhere the wheel cycles the hotbar selection:
     * scrollHotbar supplies the new slot, and selectHotbar commits it only if it changed.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount == 0.0D) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (isCatalogVisible() && isInside(mouseX, mouseY, left() + GRID_X, top() + GRID_Y, COLUMNS * SLOT_SIZE, VISIBLE_ROWS * SLOT_SIZE)) {
            int direction = verticalAmount > 0.0D ? -1 : 1;
            firstVisibleRow = clampRow(firstVisibleRow + direction);
            return true;
        }
        ActorInventory updated = inventory.scrollHotbar(verticalAmount > 0.0D ? 1 : -1);
        selectHotbar(updated.selectedHotbarSlot());
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While the search field is active it takes every key but Escape (256), so typed digits
        // and Q do not act on the slots.
        if (searchField != null && searchField.method_20315() && keyCode != 256) {
            searchField.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        // Key codes 49 to 57 become the numbers 1 to 9 by subtracting 48, and slotFromNumberKey
        // maps each number to a slot. Over an actor slot the key sends a field_7791 click with
        // that slot as the button; otherwise it selects the hotbar slot.
        if (keyCode >= 49 && keyCode <= 57) {
            int slot = ActorInventory.slotFromNumberKey(keyCode - 48);
            if (hoveredMenuSlot >= 0) {
                clickMenu(hoveredMenuSlot, slot, class_1713.field_7791);
            } else {
                selectHotbar(slot);
            }
            return true;
        }
        // 81 is the Q key
        if (keyCode == 81 && hoveredMenuSlot >= 0) {
            // method_25441() switches the button from 0 to 1 for the field_7795 click.
            clickMenu(hoveredMenuSlot, method_25441() ? 1 : 0, class_1713.field_7795);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * When a world is loaded, method_47330 is run with its method_45162() and the registry lookup,
     * and method_47335() is then filtered by method_47311. A RuntimeException falls back to
     * method_47341(), and an empty result falls back to two fixed groups. The page is clamped to
     * the new count and then moved to the page that holds the selected group, so its tab stays
     * visible.
     */
    private void refreshVanillaGroups() {
        try {
            if (field_22787 != null && field_22787.field_1687 != null) {
                class_7706.method_47330(
                        field_22787.field_1687.method_45162(),
                        false,
                        access.registryLookup()
                );
            }
            visibleGroups = class_7706.method_47335().stream()
                    .filter(class_1761::method_47311)
                    .toList();
        } catch (RuntimeException ignored) {
            visibleGroups = class_7706.method_47341().stream()
                    .filter(class_1761::method_47311)
                    .toList();
        }
        if (visibleGroups.isEmpty()) {
            visibleGroups = List.of(class_7706.method_47328(), class_7706.method_47344());
        }
        tabPage = CreativeTabPagination.clampPage(tabPage, visibleGroups.size());
        int selectedIndex = visibleGroups.indexOf(selectedGroup);
        if (selectedIndex >= 0) {
            tabPage = CreativeTabPagination.pageForIndex(selectedIndex, visibleGroups.size());
        }
    }

    /**
     * Groups of type field_41053 have no catalog and reset the scroll. Type field_41055 uses the
     * group's method_47313(), or, when that is empty, the method_45414() lists of all visible
     * groups joined together; only this type is filtered by search. A stack passes when its
     * registry id and display name, joined by a space and lowercased, contain the stripped and
     * lowercased query. The scroll is clamped at the end because the list may have shrunk.
     */
    private void refreshDisplayedStacks() {
        class_1761 group = selectedGroup == null ? class_7706.method_47328() : selectedGroup;
        if (group.method_47312() == class_1761.class_7916.field_41053) {
            displayedStacks = List.of();
            firstVisibleRow = 0;
            return;
        }
        List<class_1799> source = new ArrayList<>();
        if (group.method_47312() == class_1761.class_7916.field_41055) {
            source.addAll(group.method_47313());
            if (source.isEmpty()) {
                for (class_1761 candidate : visibleGroups) {
                    source.addAll(candidate.method_45414());
                }
            }
        } else {
            source.addAll(group.method_47313());
        }
        String query = searchField == null ? "" : searchField.method_1882().strip().toLowerCase(Locale.ROOT);
        if (group.method_47312() == class_1761.class_7916.field_41055 && !query.isEmpty()) {
            source.removeIf(stack -> {
                class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
                String searchable = (id + " " + stack.method_7964().getString())
                        .toLowerCase(Locale.ROOT);
                return !searchable.contains(query);
            });
        }
        displayedStacks = source.stream()
                .map(class_1799::method_7972)
                .toList();
        firstVisibleRow = clampRow(firstVisibleRow);
    }

    /**
     * Runs every frame from renderSafely, so the field's visibility follows the selected group and
     * its placeholder follows the current labels.
     */
    private void updateWidgetState() {
        ActorInventoryScreenLabels labels = labels();
        if (searchField != null) {
            boolean visible = selectedGroup != null
                    && selectedGroup.method_47312() == class_1761.class_7916.field_41055;
            searchField.method_1862(visible);
            searchField.method_47404(labels.searchPlaceholder());
        }
    }

    /**
     * Unselected tabs are drawn first and the selected one last, so it overlaps its neighbours.
     * Each page arrow appears only when a page exists in that direction, and uses the highlighted
     * texture while hovered.
     */
    private void renderTabs(class_332 context, int mouseX, int mouseY) {
        for (class_1761 group : pageGroups()) {
            if (group != selectedGroup) {
                renderTab(context, group, false);
            }
        }
        if (selectedGroup != null && pageGroups().contains(selectedGroup)) {
            renderTab(context, selectedGroup, true);
        }
        if (pageCount() > 1) {
            boolean previous = tabPage > 0;
            boolean next = tabPage + 1 < pageCount();
            class_2960 previousTexture = previous && isOverPreviousPage(mouseX, mouseY)
                    ? PAGE_BACKWARD_HOVERED
                    : PAGE_BACKWARD;
            class_2960 nextTexture = next && isOverNextPage(mouseX, mouseY)
                    ? PAGE_FORWARD_HOVERED
                    : PAGE_FORWARD;
            if (previous) {
                context.method_52706(previousTexture, previousPageX(), pageButtonY(), 12, 17);
            }
            if (next) {
                context.method_52706(nextTexture, nextPageX(), pageButtonY(), 12, 17);
            }
        }
    }

    /**
     * Positions 0 to 6 on a page form the top row and positions from 7 on form the bottom row,
     * with columns numbered from 1 in the texture name. Position 9, for example, is bottom row
     * column 2, with texture "tab_bottom_<state>_3" and an x offset of 54. The icon is drawn 5
     * right, and 9 down on top tabs or 7 down on bottom tabs, translated forward by 100.
     */
    private void renderTab(class_332 context, class_1761 group, boolean selected) {
        int slot = pageGroups().indexOf(group);
        if (slot < 0) {
            return;
        }
        boolean topRow = slot < 7;
        int column = slot % 7;
        String row = topRow ? "top" : "bottom";
        String state = selected ? "selected" : "unselected";
        class_2960 texture = class_2960.method_60656(
                "container/creative_inventory/tab_" + row + "_" + state + "_" + (column + 1)
        );
        int x = left() + tabX(group);
        int y = top() + (topRow ? -28 : 132);
        context.method_52706(texture, x, y, TAB_WIDTH, TAB_HEIGHT);
        int iconY = y + 8 + (topRow ? 1 : -1);
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0F, 0.0F, 100.0F);
        context.method_51427(group.method_7747(), x + 5, iconY);
        context.method_51431(field_22793, group.method_7747(), x + 5, iconY);
        context.method_51448().method_22909();
    }

    /**
     * Only the window starting at firstVisibleRow is drawn: with firstVisibleRow 2 it shows
     * indices 18 up to 62, or fewer if the list is shorter. The thumb offset is SCROLLER_TRAVEL *
     * row / max, so row 2 of max 4 puts it 48 pixels down; with nothing to scroll it stays at the
     * top with the disabled texture.
     */
    private void renderCatalog(class_332 context, int mouseX, int mouseY) {
        int first = firstVisibleRow * COLUMNS;
        int last = Math.min(displayedStacks.size(), first + COLUMNS * VISIBLE_ROWS);
        for (int index = first; index < last; index++) {
            int visible = index - first;
            int x = left() + GRID_X + (visible % COLUMNS) * SLOT_SIZE;
            int y = top() + GRID_Y + (visible / COLUMNS) * SLOT_SIZE;
            class_1799 stack = displayedStacks.get(index);
            context.method_51427(stack, x + 1, y + 1);
            context.method_51431(field_22793, stack, x + 1, y + 1);
            if (isInside(mouseX, mouseY, x, y, SLOT_SIZE, SLOT_SIZE)) {
                context.method_25294(x, y, x + 16, y + 16, HOVER_COLOR);
                hoveredCatalogStack = stack;
            }
        }
        int maxRow = maxFirstVisibleRow();
        class_2960 scroller = maxRow > 0 ? SCROLLER_TEXTURE : SCROLLER_DISABLED_TEXTURE;
        int thumbY = top() + SCROLLER_Y + (maxRow == 0 ? 0 : SCROLLER_TRAVEL * firstVisibleRow / maxRow);
        context.method_52706(scroller, left() + SCROLLER_X, thumbY, 12, 15);
    }

    /**
     * Hotbar menu slot numbers equal hotbar indices, so hovering index 0 sets hoveredMenuSlot to 0
     * and the label to "1". The selected slot gets an outline.
     */
    private void renderHotbar(class_332 context, int mouseX, int mouseY) {
        int y = top() + HOTBAR_Y;
        for (int slot = 0; slot < ActorInventory.HOTBAR_SIZE; slot++) {
            int x = left() + GRID_X + slot * SLOT_SIZE;
            class_1799 stack = hotbarDisplay[slot];
            context.method_51427(stack, x + 1, y + 1);
            context.method_51431(field_22793, stack, x + 1, y + 1);
            if (slot == inventory.selectedHotbarSlot()) {
                context.method_49601(x, y, SLOT_SIZE, SLOT_SIZE, 0xFF55FF55);
            }
            if (isInside(mouseX, mouseY, x, y, SLOT_SIZE, SLOT_SIZE)) {
                context.method_25294(x, y, x + 16, y + 16, HOVER_COLOR);
                hoveredActorStack = stack;
                hoveredTargetLabel = class_2561.method_43470(Integer.toString(slot + 1));
                hoveredMenuSlot = slot;
            }
        }
    }

    /**
     * Armor slots are stacked downward from (GRID_X, 8) in ActorArmorSlot.values() order, and the
     * off-hand sits at (77, 62). armorSlotAt and isOverOffhand test the same rectangles, so all of
     * these positions must move together.
     */
    private void renderEquipment(class_332 context, int mouseX, int mouseY) {
        ActorArmorSlot[] slots = ActorArmorSlot.values();
        for (int index = 0; index < slots.length; index++) {
            ActorArmorSlot armorSlot = slots[index];
            int x = left() + GRID_X;
            int y = top() + 8 + index * SLOT_SIZE;
            context.method_52706(SLOT_TEXTURE, x, y, SLOT_SIZE, SLOT_SIZE);
            renderEquipmentSlot(
                    context,
                    armorDisplay.getOrDefault(armorSlot, class_1799.field_8037),
                    armorLabel(armorSlot),
                    x,
                    y,
                    mouseX,
                    mouseY,
                    menuSlot(armorSlot)
            );
        }
        int offhandX = left() + 77;
        int offhandY = top() + 62;
        context.method_52706(SLOT_TEXTURE, offhandX, offhandY, SLOT_SIZE, SLOT_SIZE);
        renderEquipmentSlot(
                context,
                offHandDisplay,
                labels().offHand(),
                offhandX,
                offhandY,
                mouseX,
                mouseY,
                ActorInventoryMenu.OFFHAND_SLOT
        );
    }

    /**
     * Records hover state only when the pointer is inside the slot's 18-pixel square, the same
     * rule the hotbar uses.
     */
    private void renderEquipmentSlot(
            class_332 context,
            class_1799 stack,
            class_2561 label,
            int x,
            int y,
            int mouseX,
            int mouseY,
            int menuSlot
    ) {
        context.method_51427(stack, x + 1, y + 1);
        context.method_51431(field_22793, stack, x + 1, y + 1);
        if (isInside(mouseX, mouseY, x, y, SLOT_SIZE, SLOT_SIZE)) {
            context.method_25294(x, y, x + 16, y + 16, HOVER_COLOR);
            hoveredActorStack = stack;
            hoveredTargetLabel = label;
            hoveredMenuSlot = menuSlot;
        }
    }

    /**
     * Puts the method_7972 result on the cursor with a count of 1 or of method_7914(), replacing
     * whatever was carried. Nothing is committed until the stack is placed or the menu is
     * finished.
     */
    private void takeCreativeStack(class_1799 source, boolean single) {
        class_1799 carried = source.method_7972();
        carried.method_7939(single ? 1 : carried.method_7914());
        menu.method_34254(carried);
    }

    /**
     * No click is sent without a player. The before and after stacks are logged only in a
     * development environment; the method_7972 results taken first give the before values for that
     * log.
     */
    private void clickMenu(int slot, int button, class_1713 type) {
        if (field_22787 == null || field_22787.field_1724 == null) {
            return;
        }
        class_1799 carriedBefore = menu.method_34255().method_7972();
        class_1799 slotBefore = slot >= 0 ? menu.stack(slot).method_7972() : class_1799.field_8037;
        menu.click(slot, button, type, field_22787.field_1724);
        commitMenuState();
        if (FabricLoader.getInstance().isDevelopmentEnvironment()) {
            FlashbackActorReplay.LOGGER.debug(
                    "[Flashback Actor Replay/actor inventory] clickType={} slot={} button={} carriedBefore={} slotBefore={} carriedAfter={} slotAfter={}",
                    type,
                    slot,
                    button,
                    carriedBefore,
                    slotBefore,
                    menu.method_34255(),
                    slot >= 0 ? menu.stack(slot) : class_1799.field_8037
            );
        }
    }

    /**
     * A negative slot, from a drag outside every actor slot, is skipped, and so is a slot already
     * in the set.
     */
    private void addQuickCraftSlot(int slot, int button) {
        if (slot >= 0 && quickCraftSlots.add(slot)) {
            menu.click(
                    slot,
                    class_1703.method_7591(1, button),
                    class_1713.field_7789,
                    field_22787.field_1724
            );
        }
    }

    /**
     * The menu state, taken with the current selected hotbar slot, replaces whatever inventory
     * commit passes in. If commit fails, the menu is reloaded from the inventory that commit
     * restored, so the menu and the inventory agree again.
     */
    private void commitMenuState() {
        ActorInventory updated = menu.snapshot(
                inventory.selectedHotbarSlot(),
                access.registryLookup()
        );
        if (!commit(current -> updated)) {
            menu.reload(inventory, access.registryLookup());
        }
    }

    /**
     * Only a carried stack needs settling. The commit is skipped when access is unavailable,
     * because commit would then report a failure and call method_25419 again.
     */
    private void reconcileCursorAndCommit() {
        if (menu.method_34255().method_7960()) {
            return;
        }
        menu.reconcileCursorOnClose();
        if (safeIsAvailable()) {
            commitMenuState();
        }
    }

    private void finishLocalMenu() {
        if (menuClosed) {
            return;
        }
        menuClosed = true;
        reconcileCursorAndCommit();
    }

    /**
     * Skipping an unchanged slot avoids a submit and re-read that would change nothing.
     */
    private void selectHotbar(int slot) {
        if (slot != inventory.selectedHotbarSlot()) {
            commit(current -> current.selectHotbarSlot(slot));
        }
    }

    /**
     * Checks availability first, then lets ActorInventoryCommit.apply run the edit with access's
     * submit and read functions. On success the returned inventory becomes current. On any
     * Exception the previous inventory is restored, the displays are rebuilt from it, the failure
     * is reported and the screen closes. Returns whether the edit was kept.
     */
    private boolean commit(UnaryOperator<ActorInventory> edit) {
        if (!safeIsAvailable()) {
            reportFailure(new IllegalStateException(labels().unavailable().getString()));
            method_25419();
            return false;
        }
        ActorInventory previous = inventory;
        try {
            inventory = ActorInventoryCommit.apply(
                    previous,
                    edit,
                    access::submitInventory,
                    access::readInventory
            );
            rebuildDisplayStacks();
            return true;
        } catch (Exception exception) {
            inventory = previous;
            rebuildDisplayStacks();
            reportFailure(exception);
            method_25419();
            return false;
        }
    }

    /**
     * Armor is cleared first so that a slot absent from inventory.armor() shows as empty through
     * getOrDefault.
     */
    private void rebuildDisplayStacks() {
        for (int slot = 0; slot < ActorInventory.HOTBAR_SIZE; slot++) {
            hotbarDisplay[slot] = safeDecode(inventory.hotbarSlot(slot));
        }
        offHandDisplay = safeDecode(inventory.offHand());
        armorDisplay.clear();
        for (Map.Entry<ActorArmorSlot, ActorItemStack> entry : inventory.armor().entrySet()) {
            armorDisplay.put(entry.getKey(), safeDecode(entry.getValue()));
        }
    }

    /**
     * A snapshot that fails to decode shows as an empty stack instead of breaking the screen.
     */
    private class_1799 safeDecode(ActorItemStack snapshot) {
        try {
            return MinecraftItemStackCodec.decode(snapshot, access.registryLookup());
        } catch (RuntimeException ignored) {
            return class_1799.field_8037;
        }
    }

    /**
     * A check that throws counts as unavailable.
     */
    private boolean safeIsAvailable() {
        try {
            return access.isAvailable();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The column comes from integer division, which truncates toward zero, so a point a few pixels
     * left of the row would still give 0; the isInside check rejects such points. A point 40
     * pixels into the row gives column 2.
     */
    private int hotbarSlotAt(double mouseX, double mouseY) {
        int hotbarSlot = (int) ((mouseX - (left() + GRID_X)) / SLOT_SIZE);
        if (hotbarSlot >= 0 && hotbarSlot < ActorInventory.HOTBAR_SIZE
                && isInside(mouseX, mouseY, left() + GRID_X, top() + HOTBAR_Y, COLUMNS * SLOT_SIZE, SLOT_SIZE)) {
            return hotbarSlot;
        }
        return -1;
    }

    /**
     * Menu slot numbers are checked in this order: hotbar indices, then the armor slot constants,
     * then OFFHAND_SLOT. The result is -1 when nothing is under the pointer.
     */
    private int actorMenuSlotAt(double mouseX, double mouseY) {
        int hotbar = hotbarSlotAt(mouseX, mouseY);
        if (hotbar >= 0) {
            return hotbar;
        }
        ActorArmorSlot armor = armorSlotAt(mouseX, mouseY);
        if (armor != null) {
            return menuSlot(armor);
        }
        return isOverOffhand(mouseX, mouseY) ? ActorInventoryMenu.OFFHAND_SLOT : -1;
    }

    private static int menuSlot(ActorArmorSlot armor) {
        return switch (armor) {
            case HEAD -> ActorInventoryMenu.HEAD_SLOT;
            case CHEST -> ActorInventoryMenu.CHEST_SLOT;
            case LEGS -> ActorInventoryMenu.LEGS_SLOT;
            case FEET -> ActorInventoryMenu.FEET_SLOT;
        };
    }

    /**
     * Armor and off-hand slots exist only on the field_41053 page, so both tests find nothing on
     * other pages.
     */
    private ActorArmorSlot armorSlotAt(double mouseX, double mouseY) {
        if (selectedGroup == null || selectedGroup.method_47312() != class_1761.class_7916.field_41053) {
            return null;
        }
        for (int index = 0; index < ActorArmorSlot.values().length; index++) {
            int x = left() + GRID_X;
            int y = top() + 8 + index * SLOT_SIZE;
            if (isInside(mouseX, mouseY, x, y, SLOT_SIZE, SLOT_SIZE)) {
                return ActorArmorSlot.values()[index];
            }
        }
        return null;
    }

    private boolean isOverOffhand(double mouseX, double mouseY) {
        return selectedGroup != null
                && selectedGroup.method_47312() == class_1761.class_7916.field_41053
                && isInside(mouseX, mouseY, left() + 77, top() + 62, SLOT_SIZE, SLOT_SIZE);
    }

    private class_2561 armorLabel(ActorArmorSlot slot) {
        ActorInventoryScreenLabels labels = labels();
        return switch (slot) {
            case HEAD -> labels.headSlot();
            case CHEST -> labels.chestSlot();
            case LEGS -> labels.legsSlot();
            case FEET -> labels.feetSlot();
        };
    }

    /**
     * Only the first failure reaches access.disableForSession; later ones, such as failures from
     * the close that follows, are dropped.
     */
    private void reportFailure(Throwable cause) {
        if (failureReported) {
            return;
        }
        failureReported = true;
        access.disableForSession(cause);
    }

    /**
     * Hit boxes are TAB_WIDTH by TAB_HEIGHT, starting 32 above the background for the top row and
     * at its bottom edge for the second row.
     */
    private class_1761 tabAt(double mouseX, double mouseY) {
        for (class_1761 group : pageGroups()) {
            int slot = pageGroups().indexOf(group);
            int x = left() + tabX(group);
            int y = top() + (slot < 7 ? -32 : BACKGROUND_HEIGHT);
            if (isInside(mouseX, mouseY, x, y, TAB_WIDTH, TAB_HEIGHT)) {
                return group;
            }
        }
        return null;
    }

    /**
     * The offset is the column times 27, which is the tab width plus one pixel. The max call
     * guards against the -1 returned for a group that is not on this page.
     */
    private int tabX(class_1761 group) {
        int slot = pageGroups().indexOf(group);
        return Math.max(0, slot % 7) * (TAB_WIDTH + 1);
    }

    private List<class_1761> pageGroups() {
        return CreativeTabPagination.page(visibleGroups, tabPage);
    }

    private int pageCount() {
        return CreativeTabPagination.pageCount(visibleGroups.size());
    }

    /**
     * Moving to another page selects that page's first group and resets the scroll; an empty page
     * changes only tabPage.
     */
    private void selectTabPage(int page) {
        tabPage = CreativeTabPagination.clampPage(page, visibleGroups.size());
        List<class_1761> groups = pageGroups();
        if (!groups.isEmpty()) {
            selectedGroup = groups.getFirst();
            firstVisibleRow = 0;
            refreshDisplayedStacks();
            updateWidgetState();
        }
    }

    /**
     * The 12-pixel arrows sit 6 pixels outside each side of the background: left() - 18 + 12 =
     * left() - 6 on the left, and BACKGROUND_WIDTH + 6 on the right.
     */
    private int previousPageX() {
        return left() - 18;
    }

    private int nextPageX() {
        return left() + BACKGROUND_WIDTH + 6;
    }

    private int pageButtonY() {
        return top() + 59;
    }

    private boolean isOverPreviousPage(double mouseX, double mouseY) {
        return isInside(mouseX, mouseY, previousPageX(), pageButtonY(), 12, 17);
    }

    private boolean isOverNextPage(double mouseX, double mouseY) {
        return isInside(mouseX, mouseY, nextPageX(), pageButtonY(), 12, 17);
    }

    /**
     * Maps the pointer into the grid and then adds the scrolled rows. With firstVisibleRow 2, a
     * point 40 right and 20 down gives 2*9 + 1*9 + 2 = 29. An index past the end of the list gives
     * -1.
     */
    private int catalogIndexAt(double mouseX, double mouseY) {
        int relativeX = (int) mouseX - (left() + GRID_X);
        int relativeY = (int) mouseY - (top() + GRID_Y);
        if (relativeX < 0 || relativeY < 0 || relativeX >= COLUMNS * SLOT_SIZE || relativeY >= VISIBLE_ROWS * SLOT_SIZE) {
            return -1;
        }
        int index = firstVisibleRow * COLUMNS + (relativeY / SLOT_SIZE) * COLUMNS + (relativeX / SLOT_SIZE);
        return index < displayedStacks.size() ? index : -1;
    }

    private boolean isCatalogVisible() {
        return selectedGroup != null && selectedGroup.method_47312() != class_1761.class_7916.field_41053;
    }

    private boolean isOverScroller(double mouseX, double mouseY) {
        return isInside(mouseX, mouseY, left() + SCROLLER_X, top() + SCROLLER_Y, 12, 105);
    }

    /**
     * Subtracting 7.5 centers the 15-pixel thumb on the pointer before the position is mapped to a
     * row. With max 4, a pointer 56 below the track top gives (56 - 7.5) / 97 = 0.5, which rounds
     * to row 2. The result is clamped to 0..max.
     */
    private void updateScrollFromMouse(double mouseY) {
        int max = maxFirstVisibleRow();
        if (max <= 0) {
            firstVisibleRow = 0;
            return;
        }
        double relative = (mouseY - (top() + SCROLLER_Y) - 7.5D) / SCROLLER_TRAVEL;
        firstVisibleRow = Math.max(0, Math.min(max, (int) Math.round(relative * max)));
    }

    /**
     * Rows are rounded up: 50 stacks give (50 + 8) / 9 = 6 rows, so the top row can reach 1, while
     * 45 stacks or fewer give 0.
     */
    private int maxFirstVisibleRow() {
        int totalRows = (displayedStacks.size() + COLUMNS - 1) / COLUMNS;
        return Math.max(0, totalRows - VISIBLE_ROWS);
    }

    private int clampRow(int row) {
        return Math.max(0, Math.min(maxFirstVisibleRow(), row));
    }

    /**
     * Centers the background horizontally; with a width of 427, (427 - 195) / 2 = 116.
     */
    private int left() {
        return (field_22789 - BACKGROUND_WIDTH) / 2;
    }

    private int top() {
        return (field_22790 - BACKGROUND_HEIGHT) / 2;
    }

    /**
     * Re-reads the labels on every call so the text follows label changes. A throwing supplier, or
     * a null result that makes requireNonNull throw, keeps lastLabels.
     */
    private ActorInventoryScreenLabels labels() {
        try {
            lastLabels = Objects.requireNonNull(labelsSupplier.get(), "inventory labels");
        } catch (RuntimeException ignored) {
            // Keep the last labels that were read successfully.
        }
        return lastLabels;
    }

    private static ActorInventoryScreenLabels requireLabels(Supplier<ActorInventoryScreenLabels> supplier) {
        return Objects.requireNonNull(Objects.requireNonNull(supplier, "labelsSupplier").get(), "inventory labels");
    }

    /**
     * Bounds are half-open, so a point exactly on a right or bottom edge belongs to the next cell,
     * and neighbouring 18-pixel slots never both match.
     */
    private static boolean isInside(double x, double y, int left, int top, int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }
}
