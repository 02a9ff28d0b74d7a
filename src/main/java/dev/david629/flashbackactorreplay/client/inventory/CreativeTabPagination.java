/*
 * Splits a creative tab's item list into pages of PAGE_SIZE items and keeps page numbers in range.
 */
package dev.david629.flashbackactorreplay.client.inventory;

import java.util.List;

/** Fixed-size pagination for creative tab item lists. */
public final class CreativeTabPagination {
    public static final int PAGE_SIZE = 14;

    private CreativeTabPagination() {
    }

    public static int pageCount(int itemCount) {
        // Divides rounding up, with at least one page: 0 or negative counts give 1, 14 gives 1 and
        // 15 gives 2.
        return Math.max(1, (Math.max(0, itemCount) + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    public static int clampPage(int page, int itemCount) {
        return Math.max(0, Math.min(pageCount(itemCount) - 1, page));
    }

    public static int pageForIndex(int index, int itemCount) {
        // An out-of-range index falls back to page 0; index 20 of 30 is on page 1.
        if (index < 0 || index >= itemCount) return 0;
        return index / PAGE_SIZE;
    }

    public static <T> List<T> page(List<T> items, int page) {
        int safePage = clampPage(page, items.size());
        int start = safePage * PAGE_SIZE;
        int end = Math.min(items.size(), start + PAGE_SIZE);
        // Returns a view backed by items, not a copy. An empty list gives page 0 with start and
        // end both 0.
        return items.subList(start, end);
    }
}
