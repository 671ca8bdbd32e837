/**
 * Holds a set of tabs, each a 30-slot item array whose leading non-null slots form its rows, plus
 * one selected row, a scroll window and scroll-bar sizes for the current tab. configure sets the
 * bounds and clears all tab data, and updateLayout recomputes the current tab's row count, visible
 * range and scroll bar from that data. The navigation calls and setTabBag change state and then
 * call updateLayout. The draw methods only read the resulting fields and paint through
 * Display2.graphics in UiTheme colors, so layout must be refreshed after a change and before
 * drawing.
 */
public class TabPanel
{

    public int left;
    public int top;
    public int width;
    public int height;
    public String tabTitles[];
    public Object tabData[][];
    /**
     * Per-tab row count, equal to the index of that tab's first null slot once updateLayout has
     * run for the tab.
     */
    public int tabRowCounts[];
    public int scrollBarLength;
    public int scrollMargin;
    public int scrollBarOffset;
    public boolean hasTitles;
    public int currentTab;
    public int selectedRow;
    public int firstVisibleRow;
    /**
     * Offset of the last row that fits, counted from firstVisibleRow rather than an absolute row
     * index; moveDown adds the two together.
     */
    public int lastVisibleRow;
    public int contentX;
    public int contentY;
    public int rowHeight;
    public int tabHeight;
    /**
     * While nonzero, moveUp and moveDown leave the selection alone; moveDown clears it once the
     * current tab's slot 0 holds an item.
     */
    public int lockState;
    public boolean backgroundVisible;
    public boolean enabled;
    public int toggleState;
    public String title;

    public TabPanel(int left, int top, int width, int height, String tabTitles[], String title)
    {
        // getRowHeight returns this field, so it must be set before configure reads it.
        rowHeight = 8;
        configure(left, top, width, height, tabTitles, title);
        currentTab = 0;
        backgroundVisible = true;
        enabled = true;
    }

    /**
     * Resets geometry, selection and lock, and replaces every tab's data with empty slots.
     */
    public final void configure(int left, int top, int width, int height, String tabTitles[], String title)
    {
        // A panel covering the whole screen is shrunk by a fixed inset.
        if(left == 0 && top == 0 && width == Display2.screenWidth && height == Display2.screenHeight)
        {
            // For example, a 240x320 screen gives a panel at (1,1) sized 237x304.
            height = (height - 6) - 10;
            width -= 3;
            left = 1;
            top = 1;
        }
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        hasTitles = true;
        if(tabTitles == null)
        {
            tabTitles = new String[1];
            tabTitles[0] = "";
            hasTitles = false;
        }
        this.title = title;
        this.tabTitles = tabTitles;
        // Each tab gets a fixed 30 slots, which caps the number of rows a tab can show.
        tabData = new Object[tabTitles.length][30];
        tabRowCounts = new int[tabTitles.length];
        for(int i = 0; i < tabRowCounts.length; i++)
            tabRowCounts[i] = 30;

        lockState = 0;
        selectedRow = 0;
        currentTab = 0;
        firstVisibleRow = 0;
        rowHeight = getRowHeight();
        tabHeight = getTabHeight();
        contentX = left + 4;
        if(hasTitles)
            contentY = top + 11 + tabHeight;
        else
            contentY = top + 11;
        // Lays out each tab in turn, leaving currentTab at the last tab; the constructor sets it
        // back to 0 afterwards.
        for(int i = 0; i < tabTitles.length; i++)
        {
            currentTab = i;
            updateLayout();
        }

    }

    public int getRowHeight()
    {
        return rowHeight;
    }

    public int getTabHeight()
    {
        return 16;
    }

    /**
     * Only the upper bound of i is checked; the tab's old items are dropped and ao is copied into
     * a fresh 30-slot array.
     */
    public final void setTabBag(int i, Object ao[])
    {
        if(i > tabData.length - 1)
        {
			System.out.println("ERROR: Tab " + i + " not available!");
            return;
        }
        tabData[i] = new Object[30];
        if(ao != null)
        {
            for(int j = 0; j < ao.length; j++)
                tabData[i][j] = ao[j];
        }
        // updateLayout works on currentTab, so tab i's row count is refreshed here only when i is
        // the current tab.
        updateLayout();
    }

    public final Object getSelectedItem()
    {
        // A negative selection is reset to row 0 and this call reports no item.
        if(selectedRow < 0)
        {
            selectedRow = 0;
            return null;
        }
        if(tabData[currentTab] == null)
            return null;
        else
            return tabData[currentTab][selectedRow];
    }

    public final void selectTab(int i)
    {
        if(i < tabData.length)
        {
            currentTab = i;
            selectedRow = 0;
            firstVisibleRow = 0;
            updateLayout();
        }
    }

    public void updateLayout()
    {
        scrollBarLength = 0;
        scrollMargin = 0;
        if(tabData[currentTab] != null)
        {
            // A row count becomes the index of the first null slot, or the slot count when no
            // slot is null.
            tabRowCounts[currentTab] = tabData[currentTab].length;
            for(int i = 0; i < tabData[currentTab].length; i++)
            {
                if(tabData[currentTab][i] != null)
                    continue;
                lastVisibleRow = i - 1;
                tabRowCounts[currentTab] = i;
                break;
            }

        }
        lastVisibleRow = tabRowCounts[currentTab] - 1;
        // Finds the first row whose bottom edge passes top + height - 12; with top 0, height 100,
        // contentY 27 and rowHeight 8, rows 0 to 6 fit and row 7 (bottom 91 > 88) does not.
        for(int i = 0; i < tabRowCounts[currentTab]; i++)
        {
            if(contentY + (i + 1) * rowHeight <= (top + height) - 1 - 11)
                continue;
            lastVisibleRow = i - 1;
            // The thumb length is the content height scaled by the fraction of rows shown, e.g.
            // (100 - 27) * 7 / 30 = 17 for 30 rows.
            scrollBarLength = (int)((float)((height - contentY) + top) * ((float)i / (float)tabRowCounts[currentTab]));
            break;
        }

        // For an empty tab this is 0/0 in float, giving NaN, which the int cast turns into 0.
        scrollBarOffset = (int)((float)((height - contentY) + top) * ((float)firstVisibleRow / (float)tabRowCounts[currentTab]));
        // A nonzero margin only when rows overflow and a scroll bar is drawn.
        if(scrollBarLength > 0)
            scrollMargin = 5;
    }

    public void moveUp()
    {
        if(lockState == 0)
        {
            if(selectedRow > 0)
            {
                selectedRow--;
                if(selectedRow < firstVisibleRow)
                    firstVisibleRow--;
            }
        }
        updateLayout();
    }

    public void moveDown()
    {
        if(lockState == 0)
        {
            // At slot 29 there is no next slot, so this returns without refreshing the layout.
            if(selectedRow == tabData[currentTab].length - 1)
                return;
            if(tabData[currentTab][selectedRow + 1] != null)
            {
                selectedRow++;
                // Scrolls one row once the selection moves past the last visible row of the
                // window.
                if(selectedRow > firstVisibleRow + lastVisibleRow)
                    firstVisibleRow++;
            }
        } else
        {
            // While locked, moving down only unlocks, and only when the tab has at least one item;
            // the selection does not move on this call.
            if(tabData[currentTab][0] != null)
                lockState = 0;
        }
        updateLayout();
    }

    public void previousTab()
    {
        if(currentTab > 0)
        {
            currentTab--;
            selectedRow = 0;
            firstVisibleRow = 0;
        }
        updateLayout();
    }

    public void nextTab()
    {
        if(currentTab < tabTitles.length - 1)
        {
            currentTab++;
            selectedRow = 0;
            firstVisibleRow = 0;
        }
        updateLayout();
    }

    public final void drawTabs()
    {
        if(hasTitles)
        {
            Display2.graphics.setColor(UiTheme.highlightColor);
            // Only two tabs are drawn; every currentTab other than 0 is drawn as the second tab
            // being active.
            if(currentTab == 0)
            {
                Display2.graphics.drawLine(left + 2, top + 11, (left + width / 2) - 2, top + 11);
                Display2.graphics.drawLine(left + 2, top + 11, left + 2, (top + 11) + 12 + 2);
                Display2.graphics.drawLine((left + width / 2) - 2, top + 11, (left + width / 2) - 2, (top + 11) + 12 + 2);
                Display2.graphics.drawRect(left + width / 2, top + 11, width / 2 - 1, 12);
                Display2.graphics.drawLine((left + width / 2) - 2, (top + 11) + 12 + 2, left + width - 2, (top + 11) + 12 + 2);
                Display2.graphics.setColor(UiTheme.darkColor);
                Display2.graphics.fillRect((left + width / 2) + 1, (top + 11) + 1, width / 2 - 2, 11);
                TextRenderer.drawText(tabTitles[0], (left + 2) + 2, (top + 11) + 1, 0);
                // Reads tabTitles[1], so a panel with titles needs at least two of them.
                TextRenderer.drawText(tabTitles[1], left + width / 2 + 2, (top + 11) + 1, 1);
                if(UiTheme.isBlinkOn())
                {
                    Display2.graphics.setColor(UiTheme.highlightColor);
                    // A blinking right-pointing marker at the inner edge of the first tab; the
                    // else branch draws a left-pointing one for the second tab.
                    Display2.graphics.fillTriangle((left + width / 2) - 8, ((top + 11) + 11), (left + width / 2) - 8, (top + 11) + 4, (left + width / 2) - 4, (top + 11) + 7);
                }
            } else
            {
                Display2.graphics.drawLine(left + width / 2, top + 11, left + width - 2, top + 11);
                Display2.graphics.drawLine(left + width / 2, top + 11, left + width / 2, (top + 11) + 12 + 2);
                Display2.graphics.drawLine(left + width - 2, top + 11, left + width - 2, (top + 11) + 12 + 2);
                Display2.graphics.drawRect(left + 2, top + 11, width / 2 - 4, 12);
                Display2.graphics.drawLine(left + 2, (top + 11) + 12 + 2, left + width / 2, (top + 11) + 12 + 2);
                Display2.graphics.setColor(UiTheme.darkColor);
                Display2.graphics.fillRect((left + 2) + 1, (top + 11) + 1, width / 2 - 5, 11);
                TextRenderer.drawText(tabTitles[0], (left + 2) + 2, (top + 11) + 1, 1);
                TextRenderer.drawText(tabTitles[1], left + width / 2 + 2, (top + 11) + 1, 0);
                if(UiTheme.isBlinkOn())
                {
                    Display2.graphics.setColor(UiTheme.highlightColor);
                    Display2.graphics.fillTriangle((left + width) - 8, (top + 11) + 3, (left + width) - 8, (top + 11) + 11, (left + width) - 12, (top + 11) + 7);
                }
            }
            Display2.graphics.setColor(UiTheme.highlightColor);
            // Side and bottom edges of the frame below the tab strip.
            Display2.graphics.drawLine(left + 2, ((top + 11) + 12) + 2, left + 2, (top + height) - 2);
            Display2.graphics.drawLine(left + width - 2, ((top + 11) + 12) + 2, left + width - 2, (top + height) - 2);
            Display2.graphics.drawLine(left + 2, (top + height) - 2, left + width - 2, (top + height) - 2);
        }
    }

    public final void drawScrollBar()
    {
        if(scrollBarLength > 0)
        {
            Display2.graphics.setColor(UiTheme.highlightColor);
            // Track line near the right edge with short end caps, stopping 19 pixels above the
            // panel bottom.
            Display2.graphics.drawLine(left + width - 4 - 1, contentY + 2, left + width - 4 - 1, (top + height) - 4 - 1 - 14);
            Display2.graphics.drawLine(left + width - 6, contentY + 3, left + width - 4, contentY + 3);
            Display2.graphics.drawLine(left + width - 6, (top + height) - 6 - 14, left + width - 4, (top + height) - 6 - 14);
            if(UiTheme.isBlinkOn())
                Display2.graphics.setColor(192, 192, 192);
            // The thumb starts scrollBarOffset below the track top and is drawn 22 pixels shorter
            // than scrollBarLength, in gray on blink frames and in the highlight color otherwise.
            Display2.graphics.fillRect(left + width - 6, (contentY + 4 + scrollBarOffset), 3, (scrollBarLength - 8) - 14);
            Display2.graphics.setColor(UiTheme.highlightColor);
        }
    }

    public void drawBackground()
    {
        if(backgroundVisible)
        {
            Display2.graphics.setColor(UiTheme.backgroundColor);
            // Covers the whole panel rectangle, not just the content area.
            Display2.graphics.fillRect(left, top, width, height);
        }
    }

    public final void toggle()
    {
        // Flips between 0 and 1 from the default of 0.
        toggleState = 1 - toggleState;
    }
}
