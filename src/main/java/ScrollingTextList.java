/**
 * Shows the rows of the current TabPanel tab as a single-column list starting at firstVisibleRow,
 * with selection that wraps at both ends. The background is drawn only when scrollEnabled is set,
 * and the constructor clears it. The rows of a tab end at its first null entry, and the window
 * shows rows firstVisibleRow through firstVisibleRow + lastVisibleRow.
 */
public final class ScrollingTextList extends TabPanel {

    private boolean scrollEnabled;

    public ScrollingTextList(int x, int y, int width, int height, String[] lines) {
        super(x, y, width, height, lines, "");
        enabled = false;
        contentX = x;
        scrollEnabled = false;
    }

    public final void drawBackground() {
        if (scrollEnabled) {
            super.drawBackground();
        }
    }

    public final void moveDown() {
        if (lockState == 0) {
            // The tab array must hold a null after its last row, or this lookup runs past the end
            // of the array.
            if (tabData[currentTab][selectedRow + 1] != null) {
                selectedRow++;
            } else {
                firstVisibleRow = 0;
                selectedRow = 0;
            }

            if (selectedRow > firstVisibleRow + lastVisibleRow) {
                firstVisibleRow++;
            }
        } else if (tabData[currentTab][0] != null) {
            // When locked, moving down unlocks the list only if the tab has a row; moveUp never
            // unlocks it.
            lockState = 0;
        }

        updateLayout();
    }

    public final void moveUp() {
        if (lockState == 0) {
            if (selectedRow > 0) {
                selectedRow--;
            } else {
                // Wrap around to the last entry
                int n0 = 1;

                // For example, with rows A, B, C then null, n0 stops at 4, so selectedRow = 2 and
                // firstVisibleRow = 3 - lastVisibleRow before the decrement below.
                while (tabData[currentTab][n0++] != null) {
                }

                selectedRow = n0 - 2;
                firstVisibleRow = n0 - 1 - lastVisibleRow;
            }

            if (firstVisibleRow > 0) {
                firstVisibleRow--;
            }
        }

        updateLayout();
    }

    public final void drawItems() {
        for (int i = firstVisibleRow; i < tabData[currentTab].length; i++) {
            if (tabData[currentTab][i] == null) {
                break;
            }

            // Rows past the window are skipped without breaking the loop, which ends only at the
            // first null.
            if (i < firstVisibleRow + lastVisibleRow + 1) {
                drawItem(tabData[currentTab][i], i);
            }
        }

    }

    public final void drawItem(Object item, int index) {
        // The label narrows by 7 when a scroll bar is shown. Only the selected row is highlighted,
        // and only while unlocked and enabled.
        UiTheme.drawLabel(item.toString(), contentX, contentY + (index - firstVisibleRow) * rowHeight, scrollBarLength > 0 ? super.width - 7 : super.width, lockState == 0 && index == selectedRow && enabled);
    }
}
