/*
 * Shows a selectable list in one of three layouts and turns the user's choice into an action. The
 * layouts are a grid of GridItem icons (modes 34, 35 and 36), a full-screen dialog list with a
 * title band, and a drop-down box placed under a ChoicePanel. Each constructor fills items or
 * entries and then calls computeLayout, which sets position, size, visibleCount, firstVisible and
 * the optional scroll bar that paint and the key, drag and release handlers rely on. show or
 * showPage registers the screen as BrowserCanvas.activeScreen and binds the soft keys. onCommand
 * handles soft-key and popup-menu commands, and executeCommand runs the action chosen by mode for
 * the selected row. normalFont and boldFont are static, so every constructor that assigns
 * normalFont changes it for every ListScreen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ListScreen extends BaseScreen{
    /**
     * Cells per grid row. It stays 1 except in mode 34, where computeLayout derives it from the
     * view width, and row arithmetic in the key, drag and paint code divides by it.
     */
    private int columns = 1;
    /**
     * Command id bound to the left soft key by setupCommands. It is 0 until show sets it, and
     * relayout re-registers commands only when it is nonzero.
     */
    private int menuY = 0;
    /**
     * Set only by the ChoicePanel constructor. When non-null, the box is a drop-down that copies
     * its selection back to the panel and takes its position from it.
     */
    private ChoicePanel parent = null;
    /**
     * Index of the first item drawn. Scrolling code clamps it to the range 0 to count minus
     * visibleCount, and grid code keeps it on row starts.
     */
    private int firstVisible = 0;
    /**
     * Number of items that fit on screen. In grid modes this is whole rows times columns. A value
     * below the item count is what makes a scroll bar appear.
     */
    private int visibleCount = 1;
    public int selectedIndex = 0;
    private ScrollBar scrollBar = null;
    /**
     * Set by the labels constructor. It selects the title-band painting and fixed dialog geometry,
     * and makes a selection run executeCommand(mode).
     */
    boolean isDialog = false;
    private String title = Texts.get(58);
    /**
     * Picks the layout (34, 35 and 36 are grids) and, for dialogs, the executeCommand case that a
     * selection runs.
     */
    int mode = 0;
    private String[] items = null;
    private BitmapFont textFont = null;
    static Font normalFont = Ui.normalFont;
    static Font boldFont = Ui.boldFont;
    /**
     * Extra object for executeCommand. Depending on mode it is cast to ChoiceListener,
     * MediaPlayerListener or String.
     */
    Object payload = null;
    /**
     * 2 when each mail queue entry takes a title row and a status row, otherwise 1. Layout and hit
     * testing multiply line height by it.
     */
    private int linesPerItem = 1;
    // Row under the pointer during the last grid drag, -1 when no drag is running
    private static int lastDragRow = -1;
    /**
     * Grid entries. Only the first entryCount are laid out, painted or opened.
     */
    private GridItem[] entries;
    private int entryCount;

    /**
     * Grid constructor: the first count entries of list are shown.
     */
    ListScreen(GridItem list[], int count, int mode, int window){
        this.windowId = window;
        this.mode = mode;
        // mode is assigned before setEntries because setEntries calls computeLayout, which
        // branches on mode.
        setEntries(list, count);
    }

    /**
     * Drop-down constructor. It copies the panel's options and current selection, then places the
     * box at the panel's on-screen position by subtracting form scroll and canvas offset from the
     * panel's coordinates.
     */
    ListScreen(ChoicePanel panel, int window){
        this.windowId = window;
        parent = panel;
        selectedIndex = parent.selectedIndex;
        items = new String[parent.options.size()];
        parent.options.copyInto(items);
        textFont = parent.textFont;
        // This overwrites the static normalFont with the panel's font. When that font is null,
        // painting and layout fall back to the bitmap textFont path.
        normalFont = parent.font;
        this.x = (short)(parent.x - parent.form.getScrollX() - THJava.instance.getCanvas().offsetX);
        // The box is raised by one line: the system font height when window flag 0x80 is set,
        // otherwise the panel's bitmap text height.
        y = parent.y - parent.form.getScrollY() - THJava.instance.getCanvas().offsetY - ((Config.windowFlags[windowId] & 0x80) != 0 ? normalFont.getHeight() : parent.textFont.getHeight());
        // In toolbar mode 2 the content sits below the toolbar, so the box moves down by its
        // height plus one pixel.
        if(THJava.instance.getCanvas().toolbarMode == 2){
            this.y += THJava.instance.getCanvas().toolbarHeight + 1;
        }
        computeLayout();
    }

    /**
     * Dialog constructor. It shows labels under a heading, with selected preselected and mode
     * choosing the action run on selection.
     */
    ListScreen(String labels[], String heading, int selected, int mode, int window){
        this.windowId = window;
        selectedIndex = selected;
        isDialog = true;
        items = labels;
        this.mode = mode;
        title = heading;
        // Resets the shared normalFont, which a drop-down may have set to its panel's font.
        normalFont = Ui.normalFont;
        Browser.initFonts();
        textFont = Browser.getFont(1, false);
        String first;
        boolean twoRows;
        // Entries take two rows only for the mail queue (mode 32 with the queue enabled) and only
        // when the first label is non-null and non-empty.
        if(THJava.mailQueueEnabled && mode == 32 && items.length > 0 && (first = items[0]) != null && !"".equals(first) && first.substring(first.lastIndexOf('\n') + 1) != null){
            twoRows = true;
        } else{
            twoRows = false;
        }
        linesPerItem = twoRows ? 2 : 1;
        computeLayout();
    }

    final void setEntries(GridItem list[], int count){
        entries = list;
        entryCount = count;
        // items gets one null slot per entry, so key and release code can use items.length as the
        // entry count in grid modes.
        items = new String[entryCount];
        // Clamps the old selection into the new range. For example 7 with 5 entries becomes 4.
        // With 0 entries min gives -1 and max lifts it to 0.
        selectedIndex = Math.max(0, Math.min(selectedIndex, entryCount - 1));
        computeLayout();
    }

    final void setItems(String labels[]){
        // Only replaces the labels. visibleCount, firstVisible and the scroll bar keep the values
        // from the last computeLayout.
        items = labels;
    }

    final int getMode(){
        return mode;
    }

    private void setupCommands(){
        // activeScreen is cleared while the keys are set and restored afterwards. The same bracket
        // is used in onCommand case 124 and in showSelectionInfo.
        BrowserCanvas.activeScreen = null;
        // An empty mail queue gets a blank left key. Otherwise label 19 is bound to menuY, which
        // show sets to the popup-menu command 124.
        if(THJava.mailQueueEnabled && mode == 32 && items.length == 0){
            Ui.softKeys.setKey("", 0, 0);
        } else{
            Ui.softKeys.setKey(Texts.get(19), menuY, 0);
        }
        if(isGridMode()){
            Ui.softKeys.setKey(Texts.get(26), 2, 1);
        } else{
            Ui.softKeys.setKey(Texts.get(20), 2, 1);
        }
        BrowserCanvas.activeScreen = this;
        // Passing null closes any popup menu still open before the command set is refreshed.
        Ui.showMenu(null);
        THJava.updateCommands();
    }

    final void show(){
        // Only one list screen can be active, so a second show while one is up does nothing.
        if(BrowserCanvas.activeScreen instanceof ListScreen){
            return;
        }
        // Binds the left key to command 124, which opens the popup menu. Being nonzero, it also
        // makes relayout re-register the keys.
        menuY = 124;
        activate();
        // An empty non-grid list cannot open a menu. Mode 32 gets a blank key, and the others get
        // command 126, which reloads folders from the root.
        if(items.length <= 0 && !isGridMode()){
            if(mode == 32){
                Ui.softKeys.setKey("", 0, 0);
            } else{
                Ui.softKeys.setKey(Texts.get(5), 126, 0);
            }
        } else{
            Ui.softKeys.setKey(Texts.get(19), 124, 0);
        }
        if(isGridMode()){
            Ui.softKeys.setKey(Texts.get(26), 2, 1);
        } else{
            Ui.softKeys.setKey(Texts.get(20), 2, 1);
        }
        THJava.setModal(true);
        BrowserCanvas.screenActive = true;
        BrowserCanvas.activeScreen = this;
        // Only touch or soft-key-bar devices draw soft keys on the canvas, so only they need the
        // explicit refresh.
        if(THJava.touchScreen || THJava.softKeyBar){
            THJava.instance.getCanvas().updateSoftKeys();
        }
        THJava.instance.getCanvas().repaint();
    }

    /**
     * Shows the list with the left key selecting directly (117) instead of opening a menu. menuY
     * stays 0, so relayout does not rebind the keys.
     */
    final void showPage(){
        if(BrowserCanvas.activeScreen instanceof ListScreen){
            return;
        }
        activate();
        BrowserCanvas.screenActive = true;
        // In mode 25 the left key label depends on the selected service's state, so
        // showSelectionInfo sets it.
        if(mode == 25){
            showSelectionInfo();
        } else{
            Ui.softKeys.setKey(Texts.get(45), 117, 0);
            if(THJava.touchScreen || THJava.softKeyBar){
                THJava.instance.getCanvas().updateSoftKeys();
            }
        }
        Ui.softKeys.setKey(Texts.get(20), 2, 1);
        THJava.setModal(true);
        BrowserCanvas.activeScreen = this;
        THJava.instance.getCanvas().repaint();
    }

    final void relayout(){
        // The panel's form may have scrolled since construction, so the drop-down position is
        // derived again exactly as in the constructor.
        if(parent != null){
            this.x = (short)(parent.x - parent.form.getScrollX() - THJava.instance.getCanvas().offsetX);
            y = parent.y - parent.form.getScrollY() - THJava.instance.getCanvas().offsetY - ((Config.windowFlags[windowId] & 0x80) != 0 ? normalFont.getHeight() : parent.textFont.getHeight());
            if(THJava.instance.getCanvas().toolbarMode == 2){
                y += THJava.instance.getCanvas().toolbarHeight + 1;
            }
        }
        computeLayout();
        if(menuY != 0){
            setupCommands();
        }
    }

    final void paint(Graphics g1){
        // i and j are the box width and height that computeLayout stored. The list branches below
        // use them for clipping and row widths.
        int i = width();
        int j = height();
        if(isGridMode()){
            int cellX = 0;
            int rowY = TitleBar.height;
            int gridWidth = width();
            int gridHeight = height();
            int clipX = g1.getClipX();
            int clipY = g1.getClipY();
            int clipWidth = g1.getClipWidth();
            int clipHeight = g1.getClipHeight();
            // The grey background spans the whole view below the title bar, not just the grid
            // area.
            Util.fillGradient(g1, 0, rowY, gridWidth, THJava.instance.getCanvas().getViewHeight(), 0xcfcfcf, 0xcfcfcf, 0, 0, 0);
            // In mode 34 the grid starts below the room for a centred bold label, which a kind-3
            // selected entry shows, closed by a dark and light separator pair: boldFont height + 10
            // in all, the same that computeLayout moves y down by.
            if(mode == 34){
                if(selectedIndex >= 0 && selectedIndex < entryCount && entries[selectedIndex].kind == 3){
                    g1.setColor(0);
                    g1.setFont(Ui.boldFont);
                    g1.drawString(entries[selectedIndex].label, gridWidth / 2, rowY + 5, Graphics.TOP | Graphics.HCENTER);
                }
                rowY += Ui.boldFont.getHeight() + 8;
                g1.setColor(0x808080);
                g1.drawLine(0, rowY, gridWidth, rowY++);
                g1.setColor(0xe2e2e2);
                g1.drawLine(0, rowY, gridWidth, rowY++);
            }
            int column = 0;
            // Drawing starts at firstVisible and stops at the last entry or once a row starts
            // below the bottom edge. Mode 36 never draws a selection highlight.
            for(int index = firstVisible; index < entryCount && rowY <= bottom; index++){
                entries[index].draw(g1, cellX, rowY, mode != 36 && index == selectedIndex, mode);
                // After the last column the row advances by the height of the entry just drawn.
                // Each one-pixel separator line then adds one more, so rowY grows by height plus 2
                // outside mode 36.
                if(++column == columns){
                    column = 0;
                    rowY += entries[index].height;
                    cellX = 0;
                    if(mode != 36){
                        g1.setColor(0x808080);
                        g1.drawLine(0, rowY, gridWidth, rowY++);
                        g1.setColor(0xe2e2e2);
                        g1.drawLine(0, rowY, gridWidth, rowY++);
                    }
                } else{
                    // Cells in a row are placed side by side by adding each entry's width.
                    cellX += entries[index].width;
                }
            }
            if(visibleCount < entryCount){
                g1.setClip((x + gridWidth) - 7, y, 7, gridHeight + 1);
                if(scrollBar != null){
                    // Thumb geometry is computed in rows, with total rows = ceil(entryCount /
                    // columns). With 10 entries, 3 columns, firstVisible 3, visibleCount 6 and
                    // gridHeight 200, there are 4 rows, the top is y+50 and the height is 100.
                    scrollBar.setBounds(x + gridWidth - 6, y + gridHeight * (firstVisible / columns) / ((entryCount + columns - 1) / columns), 6, gridHeight * (visibleCount / columns) / ((entryCount + columns - 1) / columns));
                    scrollBar.draw(g1, 0, 0);
                }
            }
            // The caller's clip is restored before the indicator and overlay, which draw outside
            // the grid area.
            g1.setClip(clipX, clipY, clipWidth, clipHeight);
            if(THJava.indicator != null && !WindowState.fullScreen[windowId]){
                // The indicator is painted with topOffset temporarily set to the title bar height,
                // and the old value is put back afterwards.
                int savedOffset = BrowserCanvas.topOffset;
                BrowserCanvas.topOffset = TitleBar.height;
                THJava.indicator.paint(g1);
                BrowserCanvas.topOffset = savedOffset;
            }
            if(WindowState.fullScreen[windowId] && THJava.instance.overlay != null){
                THJava.instance.overlay.paint(g1);
            }
            return;
        } else
        if(isDialog){
            // The title band is the gradient above y, and the list body is a second gradient from
            // y to the bottom of the view.
            Util.fillGradient(g1, 0, 0, i + 5, y, 0x148fc2, 0xd6e4f2, 0, 0, 0);
            Util.fillGradient(g1, 0, y, i + 5, THJava.instance.getCanvas().getViewHeight() - y, 0xf0b62b, 0xffffff, 0, 0, 0);
            g1.setColor(0xffffff);
            int titleX = 5;
            // A canvas logo is drawn at the left, and the title shifts right by the logo width
            // plus 2.
            if(THJava.instance.getCanvas().logo != null){
                g1.drawImage(THJava.instance.getCanvas().logo, 5, 0, Graphics.TOP | Graphics.LEFT);
                titleX += THJava.instance.getCanvas().logo.getWidth() + 2;
            }
            // A non-null normalFont means system fonts, so the title is drawn in boldFont.
            // Otherwise bitmap font 2 is used, positioned by its baseline.
            if(normalFont != null){
                g1.setFont(boldFont);
                g1.drawString(title, titleX, 2, Graphics.TOP | Graphics.LEFT);
            } else{
                Browser.getFont(2, false).drawString(g1, title, titleX, 2 + Browser.getFont(2, false).getBaseline());
            }
            g1.setColor(0);
        } else{
            // The drop-down gets a 3-pixel shadow to the right and below, then a white box with a
            // black border on top.
            g1.setColor(0x8fb58b);
            g1.fillRect(x + i, y + 3, 3, j - 2);
            g1.fillRect(x + 3, y + j, i, 3);
            g1.setColor(0xffffff);
            g1.fillRect(x, y, i, j);
            g1.setColor(0);
            g1.drawRect(x, y, i, j);
        }
        int count = items.length;
        int barWidth = 0;
        // 6 pixels are kept for the scroll bar only when the items overflow the box. Otherwise
        // rows use the full width.
        if(visibleCount < count){
            barWidth = 6;
        }
        int clipX = g1.getClipX();
        int clipY = g1.getClipY();
        int clipWidth = g1.getClipWidth();
        int clipHeight = g1.getClipHeight();
        // The clip keeps row highlights and text out of the scroll bar strip.
        g1.setClip(x, y, i - barWidth, j);
        int lineHeight;
        int ellipsisWidth;
        // Line height comes from normalFont, else the panel's item height, else textFont.
        // computeLayout and handleRelease use the same order, so rows, page size and tap positions
        // agree.
        if(normalFont != null){
            lineHeight = normalFont.getHeight();
            ellipsisWidth = normalFont.stringWidth("...");
        } else{
            if(parent != null){
                lineHeight = parent.itemHeight;
            } else{
                lineHeight = textFont.getHeight();
            }
            ellipsisWidth = textFont.stringWidth("...");
        }
        int textX = x + 1;
        int textY = y + 1;
        Font font = g1.getFont();
        if(normalFont != null){
            g1.setFont(normalFont);
        }
        for(int index = firstVisible; index < count; index++){
            String s = items[index];
            String secondRow = null;
            // A mail queue label is split into a title before its first newline and a status after
            // its last newline. For example "Inbox\nx\n3 new" gives "Inbox" and "3 new".
            if(THJava.mailQueueEnabled && mode == 32){
                String firstRow = s.substring(0, s.indexOf('\n'));
                secondRow = s.substring(s.lastIndexOf('\n') + 1);
                s = firstRow;
            }
            // Null labels are skipped without using a row.
            if(s != null){
                // The selected row gets a blue bar with white text, and the colour goes back to
                // black after the item is drawn.
                if(selectedIndex == index){
                    g1.setColor(0x0f49d4);
                    g1.fillRect(textX, textY, i - barWidth, lineHeight);
                    g1.setColor(0xffffff);
                }
                int step = lineHeight;
                if(normalFont != null){
                    // Text is cut to the row width, with the ellipsis width measured once above.
                    g1.drawString(Util.fitText(s, i - barWidth, normalFont, ellipsisWidth), textX + 1, textY, Graphics.TOP | Graphics.LEFT);
                } else{
                    String fitted = Util.fitBitmapText(s, i - barWidth, textFont, ellipsisWidth);
                    textFont.drawBytes(g1, BitmapFont.toBytes(fitted), textX + 1, textY + textFont.getBaseline());
                }
                // The status line is drawn in bold one line below the title and gets the same
                // highlight when selected.
                if(THJava.mailQueueEnabled && secondRow != null){
                    textY += step;
                    if(selectedIndex == index){
                        g1.setColor(0x0f49d4);
                        g1.fillRect(textX, textY, i - barWidth, lineHeight);
                        g1.setColor(0xffffff);
                    }
                    if(normalFont != null){
                        g1.setFont(boldFont);
                        g1.drawString(Util.fitText(secondRow, i - barWidth, normalFont, ellipsisWidth), textX + 1, textY, Graphics.TOP | Graphics.LEFT);
                        g1.setFont(normalFont);
                    } else{
                        String fitted = Util.fitBitmapText(secondRow, i - barWidth, textFont, ellipsisWidth);
                        textFont.drawString(g1, fitted, textX + 1, textY + textFont.getBaseline());
                    }
                }
                textY += step;
                if(selectedIndex == index){
                    g1.setColor(0);
                }
                // Rows below the box bottom are not drawn, so the loop stops once textY passes it.
                if(textY > y + j){
                    break;
                }
            }
        }

        if(visibleCount < count){
            g1.setClip((x + i) - barWidth - 1, y, 7, j + 1);
            // Thumb size and position are proportional to the item counts. With j 100,
            // visibleCount 5, count 20 and firstVisible 10, the thumb is 25 high and starts 50
            // down.
            int thumbHeight = (j * visibleCount) / count;
            int thumbTop = (j * firstVisible) / count;
            scrollBar.setBounds(x + i - barWidth, y + thumbTop + 1, barWidth - 1, thumbHeight);
            scrollBar.draw(g1, 0, 0);
        }
        // The caller's font and clip are restored so later painting is not affected.
        g1.setFont(font);
        g1.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void computeLayout(){
        scrollBar = null;
        // Grid layout: the screen fills the view below the title bar, with mode 36 using item
        // style 2 and the other grid modes style 1 (mode 34 switches to 3 below).
        if(mode == 36 || mode == 34 || mode == 35){
            int gridWidth = THJava.instance.getCanvas().getViewWidth();
            int gridHeight = THJava.instance.getCanvas().getViewHeight() - TitleBar.height;
            y = TitleBar.height;
            x = 0;
            setWidth(gridWidth);
            setHeight(gridHeight);
            int itemStyle;
            if(mode == 36){
                itemStyle = 2;
            } else{
                itemStyle = 1;
            }
            int iconHeight = 0;
            for(int index = 0; index < entryCount; index++){
                // Icons are decoded lazily from imageData. A decode failure leaves image null, and
                // the entry is laid out without an icon.
                if(entries[index].image == null && entries[index].imageData != null){
                    try{
                        entries[index].image = Image.createImage(entries[index].imageData, 0, entries[index].imageData.length);
                    }
                    catch(Exception exception) { }
                }
                if(entries[index].image != null){
                    iconHeight = Math.max(iconHeight, entries[index].image.getHeight());
                }
            }

            // maxIconHeight is static and only grows, so icon sizes from earlier grids still
            // affect cell size.
            GridItem.maxIconHeight = Math.max(iconHeight, GridItem.maxIconHeight);
            if(mode == 34){
                itemStyle = 3;
                // Cells are as wide as the tallest icon plus 20. A 240-wide view with 40-pixel
                // icons gives 4 columns, and gridWidth becomes the 60-pixel cell width.
                columns = gridWidth / (GridItem.maxIconHeight + 20);
                gridWidth /= columns;
                // Leaves room above the grid for the bold label and separators that paint draws in
                // mode 34.
                y += Ui.boldFont.getHeight() + 10;
            }
            for(int index = 0; index < entryCount; index++){
                // Six pixels are held back from each cell for the scroll bar strip.
                entries[index].layout(gridWidth - 6, (byte) itemStyle, mode);
            }

            if(entryCount > 0){
                // All rows are assumed as tall as the first entry. With height 280, a 40-pixel
                // soft-key strip and 60-pixel entries, 4 rows fit, times columns.
                visibleCount = ((height() - Ui.softKeyHeight) / entries[0].height) * columns;
            }
            // The window starts one item before the selection so the item above stays in view. If
            // that overruns the end, the grid pulls back one further. For example, 20 entries, 16
            // visible and selection 10 give 9, then 20-16-1 = 3.
            firstVisible = selectedIndex - 1;
            if(firstVisible + visibleCount > entryCount){
                firstVisible = (entryCount - visibleCount) - 1;
            }
            firstVisible = Math.max(firstVisible, 0);
            // A scroll bar is created only when items overflow. Otherwise there is none.
            if(visibleCount < entryCount){
                scrollBar = new ScrollBar((x + width()) - 6, y + 1, 7, height() - 1);
            }
        } else{
            int boxHeight = 0;
            int boxWidth = 0;
            // Dialogs sit 5 pixels from the left, just below a one-line title or the logo if
            // taller, and use the view width and screen height.
            if(isDialog){
                x = 5;
                if(normalFont != null){
                    y = normalFont.getHeight() + 1;
                } else{
                    y = 1 + TitleBar.height;
                }
                if(THJava.instance.getCanvas().logo != null && THJava.instance.getCanvas().logo.getHeight() > y){
                    y = THJava.instance.getCanvas().logo.getHeight();
                }
                boxWidth = THJava.instance.getCanvas().getViewWidth() - 5;
                boxHeight = Ui.screenHeight - TitleBar.height - 1;
            } else{
                // The drop-down is kept below the title bar and at least 5 pixels from the left
                // edge.
                y = Math.max(y, TitleBar.height);
                x = (short) Math.max(x, 5);
                int maxWidth;
                // The start width is the panel width, reduced by the panel height when the panel
                // is wider than tall. Any item wider than that, plus 6 pixels of padding, widens
                // the box.
                if(parent.width() > parent.height()){
                    maxWidth = parent.width() - parent.height();
                } else{
                    maxWidth = parent.width();
                }
                for(int index = 0; index < items.length; index++){
                    int itemWidth;
                    if(normalFont != null){
                        itemWidth = normalFont.stringWidth(items[index]) + 6;
                    } else{
                        byte bytes[] = BitmapFont.toBytes(items[index]);
                        itemWidth = parent.textFont.bytesWidth(bytes) + 6;
                    }
                    maxWidth = Math.max(maxWidth, itemWidth);
                }

                int totalHeight;
                if(normalFont != null){
                    totalHeight = items.length * normalFont.getHeight() + 5;
                } else
                if(parent != null){
                    totalHeight = items.length * parent.itemHeight + 5;
                } else{
                    totalHeight = items.length * textFont.getHeight() + 5;
                }
                // The height is capped to the screen. If the box would run past the bottom it
                // moves up. With screen 320 and title 20, the cap is 295. Ten 15-pixel items give
                // 155, so y 200 becomes 320-5-155 = 160.
                int maxHeight = Ui.screenHeight - TitleBar.height - 5;
                boxHeight = Math.min(totalHeight, maxHeight);
                if((y + boxHeight) > maxHeight){
                    y = Ui.screenHeight - 5 - boxHeight;
                }
                // Width is handled the same way: capped at the view width minus 10, and moved left
                // when it would cross that limit.
                int maxBoxWidth = THJava.instance.getCanvas().getViewWidth() - 10;
                boxWidth = Math.min(maxWidth, maxBoxWidth);
                if((x + boxWidth) > maxBoxWidth){
                    x = (short) (THJava.instance.getCanvas().getViewWidth() - 5 - boxWidth);
                }
            }
            setWidth(boxWidth);
            setHeight(boxHeight);
            if(normalFont != null){
                // Rows that fit inside the 1-pixel border on each side, with two-row entries
                // counting double.
                visibleCount = (boxHeight - 2) / (linesPerItem * normalFont.getHeight());
            } else
            if(parent != null){
                visibleCount = (boxHeight - 2) / (linesPerItem * parent.itemHeight);
            } else{
                visibleCount = (boxHeight - 2) / (linesPerItem * textFont.getHeight());
            }
            // Same one-above rule as the grid, but clamped so the last page exactly fills the box.
            firstVisible = selectedIndex - 1;
            if(firstVisible + visibleCount > items.length){
                firstVisible = items.length - visibleCount;
            }
            firstVisible = Math.max(firstVisible, 0);
            if(visibleCount < items.length){
                scrollBar = new ScrollBar((x + width()) - 6, y + 1, 7, height() - 1);
            }
        }
    }

    final void onCommand(int command){
        switch(command){
        // Command 2 (right key) and 179 close the screen. In pick mode the window is returned to
        // with 3 instead of hidden.
        case 2:
        case 179:
            BrowserCanvas.screenActive = false;
            if(THJava.pickMode){
                THJava.pickDone = true;
                THJava.instance.returnTo(windowId, 3);
            } else{
                hide();
            }
            // Only command 2 reloads the grid source afterwards: list 0 for mode 36 and list 1 for
            // mode 35.
            if(command != 179){
                if(mode == 36){
                    GridItem.load(0, false, null);
                } else
                if(mode == 35){
                    GridItem.load(1, false, null);
                }
            }
            // Mode 35 drops every decoded icon so they are rebuilt next time.
            if(mode == 35){
                for(int n = 0; n < GridItem.count; n++){
                    GridItem.all[n].image = null;
                }

            }
            // With page content present, the canvas is rendered once with redrawAll set and frozen
            // around the render call, then unfrozen and the flag cleared.
            if(Browser.session != null && Browser.session.content != null){
                BrowserCanvas canvas = THJava.instance.getCanvas();
                canvas.setFrozen(false);
                BrowserCanvas.redrawAll = true;
                canvas.setFrozen(true);
                canvas.render();
                canvas.setFrozen(false);
                BrowserCanvas.redrawAll = false;
                return;
            }
            break;

        case 25:
        case 117:
            // In pick mode a selection only stores the chosen label and returns, through
            // executeCommand case 31.
            if(THJava.pickMode){
                executeCommand(31);
                return;
            }
            if(isGridMode()){
                entries[selectedIndex].open(this);
            } else
            if(isDialog){
                BrowserCanvas.screenActive = false;
                if(mode != 32){
                    hide();
                    executeCommand(mode);
                    return;
                }
                return;
            } else
            if(parent.selectedIndex != selectedIndex){
                parent.selectedIndex = (short) selectedIndex;
                if(parent.listener == null){
                    Net.requestPending = true;
                    THJava.post(THJava.activeWindow, (new StringBuffer()).append(parent.getName()).append(parent.dropDown ? "<dm," : "<lm,").append(parent.selectedIndex).append(">\r\n").toString());
                } else{
                    parent.listener.onChange(parent, 0);
                }
                // The form is invalidated, the panel applies its new selection, and then the form
                // is validated, in that order.
                parent.form.invalidate();
                parent.applySelection();
                parent.form.validate();
            }
            BrowserCanvas.screenActive = false;
            hide();
            return;

        case 124:
            PopupMenu popupmenu = null;
            int index = 0;
            // Mail queue menu for the selected task. It offers a resume, pause or open entry when
            // the task has an attachment, then remove for done or failed tasks (else 145), and
            // always 170 at the end.
            if(THJava.mailQueueEnabled && mode == 32){
                MailboxTask mailboxDataItem;
                if((mailboxDataItem = (MailboxTask) MailboxTask.queue.elementAt(selectedIndex)) != null){
                    int menuType = mailboxDataItem.attachment != null ? 3 : 2;
                    popupmenu = new PopupMenu(menuType, 0, Ui.menuAnchor, false);
                    if(mailboxDataItem.attachment != null){
                        if(mailboxDataItem.status == MailboxTask.PAUSED || mailboxDataItem.status == MailboxTask.FAILED){
                            popupmenu.addItem(166, Texts.get(262), index++, null);
                        } else
                        if(mailboxDataItem.status == MailboxTask.WAITING || mailboxDataItem.status == MailboxTask.LOADING){
                            popupmenu.addItem(165, Texts.get(261), index++, null);
                        } else{
                            popupmenu.addItem(171, Texts.get(46), index++, null);
                        }
                    }
                    if(mailboxDataItem.status == MailboxTask.DONE || mailboxDataItem.status == MailboxTask.FAILED){
                        popupmenu.addItem(169, Texts.get(99), index++, null);
                    } else{
                        popupmenu.addItem(145, Texts.get(27), index++, null);
                    }
                    popupmenu.addItem(170, Texts.get(79), index, null);
                }
            } else
            if(isGridMode()){
                // Grid menu. Mode 34 offers 174, plus 178 and 176 when entries exist. Modes 35 and
                // 36 offer actions by the entry's active flag, 177 only in mode 35, and 179 always
                // last.
                popupmenu = new PopupMenu(-1, 0, Ui.menuAnchor, false);
                if(mode == 34){
                    popupmenu.addItem(174, Texts.get(276), index++, null);
                    if(entryCount > 0){
                        popupmenu.addItem(178, Texts.get(284), index++, null);
                        popupmenu.addItem(176, Texts.get(171), index++, null);
                    }
                } else
                if(entryCount > 0 && (mode == 35 || mode == 36)){
                    if(entries[selectedIndex].active){
                        popupmenu.addItem(178, Texts.get(284), index++, null);
                        popupmenu.addItem(176, Texts.get(171), index++, null);
                    } else{
                        popupmenu.addItem(175, Texts.get(170), index++, null);
                    }
                    if(mode == 35){
                        popupmenu.addItem(177, Texts.get(280), index++, null);
                    }
                }
                popupmenu.addItem(179, Texts.get(285), index, null);
                popupmenu.pack();
            } else{
                // Plain lists get a fixed four-item menu with commands 117, 129, 125 and 126 at
                // indices 0 to 3.
                popupmenu = new PopupMenu(4, 0, Ui.menuAnchor, false);
                popupmenu.addItem(117, Texts.get(45), 0, null);
                popupmenu.addItem(129, Texts.get(62), 1, null);
                popupmenu.addItem(125, Texts.get(46), 2, null);
                popupmenu.addItem(126, Texts.get(5), 3, null);
            }
            BrowserCanvas.activeScreen = null;
            // While the popup is open, the left key selects menu items and the right key is bound
            // to 0x7f.
            Ui.softKeys.setKey(Texts.get(45), SoftKeys.MENU_SELECT, 0);
            Ui.softKeys.setKey(Texts.get(20), 0x7f, 1);
            BrowserCanvas.activeScreen = this;
            Ui.showMenu(popupmenu);
            return;

        case 129:
            if(THJava.mailEnabled){
                MailboxTask.selected = selectedIndex;
                (new BackgroundJob(3, windowId)).start();
                BrowserCanvas.screenActive = false;
                hide();
                return;
            }
            break;

        case 125:
            if(THJava.mailEnabled){
                BrowserCanvas.screenActive = false;
                hide();
                if(items.length > 0){
                    MailboxTask task = new MailboxTask(4, (byte) 0, windowId);
                    // folderEntries holds two elements per folder with the path second, so
                    // selection 2 reads element 5.
                    MailboxTask.setPath(Lists.folderEntries.elementAt((selectedIndex << 1) + 1).toString());
                    MailboxTask.selected = selectedIndex;
                    new Thread(task).start();
                    return;
                }
            }
            break;

        case 126:
            if(THJava.mailEnabled){
                BrowserCanvas.screenActive = false;
                hide();
                // Forces a fresh load and restarts browsing from the root path.
                MailboxTask.reload = true;
                MailboxTask.setPath(Lists.rootPath);
                MailboxTask.openFolder((byte)0, windowId);
                return;
            }
            break;

        case 127:
            // Re-registers the soft keys and closes the popup. The mail queue actions call this
            // after changing state.
            setupCommands();
            return;

        case 165: 
            if(THJava.mailQueueEnabled){
                MailboxTask mailboxDataItem;
                // Pausing is skipped for tasks that already finished.
                if((mailboxDataItem = (MailboxTask) MailboxTask.queue.elementAt(selectedIndex)) != null && mailboxDataItem.status != MailboxTask.DONE){
                    mailboxDataItem.status = MailboxTask.PAUSED;
                }
                onCommand(127);
                return;
            }
            break;

        case 166: 
            if(THJava.mailQueueEnabled){
                MailboxTask mailboxDataItem;
                if((mailboxDataItem = (MailboxTask) MailboxTask.queue.elementAt(selectedIndex)) != null){
                    // A finished task only refreshes the keys. Others are marked loading again.
                    if(mailboxDataItem.status == MailboxTask.DONE){
                        onCommand(127);
                        return;
                    }
                    mailboxDataItem.status = MailboxTask.LOADING;
                }
                // running is set before the thread starts, so a second resume while it runs does
                // not start a second thread.
                if(!mailboxDataItem.running){
                    mailboxDataItem.running = true;
                    new Thread(mailboxDataItem).start();
                }
                onCommand(127);
                return;
            }
            break;

        case 170: 
            if(THJava.mailQueueEnabled){
                // The queue is walked backwards so removing an element does not shift ones still
                // to be checked. Done and failed tasks are dropped, and the last remaining one is
                // selected.
                for(int n = MailboxTask.queue.size() - 1; n >= 0; n--){
                    MailboxTask mailboxDataItem;
                    if((mailboxDataItem = (MailboxTask) MailboxTask.queue.elementAt(n)) != null && (mailboxDataItem.status == MailboxTask.DONE || mailboxDataItem.status == MailboxTask.FAILED)){
                        MailboxTask.queue.removeElement(mailboxDataItem);
                    }
                }

                if(MailboxTask.queue.size() > 0){
                    selectedIndex = MailboxTask.queue.size() - 1;
                }
                // Labels are rebuilt from the queue so rows match the remaining tasks.
                items = MailboxTask.getTitles();
                onCommand(127);
                THJava.instance.getCanvas().repaint();
                return;
            }
            break;

        case 169: 
            if(THJava.mailQueueEnabled){
                MailboxTask mailboxDataItem;
                if((mailboxDataItem = (MailboxTask) MailboxTask.queue.elementAt(selectedIndex)) != null){
                    MailboxTask.queue.removeElement(mailboxDataItem);
                    // After removal the selection moves up one, unless it was already the first
                    // row.
                    if(selectedIndex > 0){
                        selectedIndex--;
                    }
                }
                items = MailboxTask.getTitles();
                onCommand(127);
                THJava.instance.getCanvas().repaint();
                return;
            }
            break;

        case 171: 
            MailboxTask mailboxDataItem;
            // A new MailboxTask (type 4, mode 2) for the selected queue item's folder is started
            // only when the item has status 3.
            if(THJava.mailQueueEnabled && (mailboxDataItem = (MailboxTask) MailboxTask.queue.elementAt(selectedIndex)) != null && mailboxDataItem.status == MailboxTask.DONE){
                // The task runs on its own thread with the item's folder as path. This case
                // breaks, so the list stays open.
                MailboxTask task = new MailboxTask(4, (byte) 2, windowId);
                MailboxTask.setPath(mailboxDataItem.folder);
                new Thread(task).start();
            }
            break;

        case 174: 
            hide();
            GridItem.load(0, true, null);
            return;

        case 175: 
            // Grid entry actions 175, 176 and 178 apply codes 3, 4 and 2 to the selected entry and
            // keep the screen open by rebinding its keys.
            GridItem.apply(entries[selectedIndex], 3);
            setupCommands();
            return;

        case 176: 
            GridItem.apply(entries[selectedIndex], 4);
            setupCommands();
            return;

        case 177: 
            // Hides before loading list 5 for the selected entry, since hide clears
            // GridItem.pending and the images.
            hide();
            GridItem.load(5, true, entries[selectedIndex]);
            return;

        case 178: 
            GridItem.apply(entries[selectedIndex], 2);
            setupCommands();
            return;
        }
    }

    private boolean isGridMode(){
        if(mode == 34 || mode == 35 || mode == 36){
            return true;
        }
        return false;
    }

    /**
     * Static check on whatever screen is active, using the same three grid modes as isGridMode.
     */
    static boolean isGridScreen(){
        if(BrowserCanvas.activeScreen != null && (BrowserCanvas.activeScreen.getMode() == 34 || BrowserCanvas.activeScreen.getMode() == 35 || BrowserCanvas.activeScreen.getMode() == 36)){
            return true;
        }
        return false;
    }

    final boolean handleKey(int keyCode, boolean flag){
        // mapKey turns the raw key code into an action. Actions 5, 6 and 56 move forward, 1, 2 and
        // 50 move back, 8 fires, and others are consumed.
        int action = mapKey(keyCode);
        boolean needRepaint = false;
        boolean forwardKey = false;
        switch(action){
        case 5:
        case 6:
        case 56:
            // In a multi-column grid, 6 and 56 move down a row while 5 still steps one cell. With
            // 4 columns and 10 items, 5 goes to 9, 6 clamps to the last item 9, and 9 wraps to
            // 13-12 = 1 in the top row.
            if(columns > 1 && action != 5){
                if((selectedIndex + columns) <= items.length - 1){
                    selectedIndex += columns;
                } else
                if(selectedIndex / columns < (items.length - 1) / columns){
                    selectedIndex = items.length - 1;
                } else{
                    selectedIndex = (selectedIndex + columns - ((items.length + columns) - 1) / columns * columns);
                    selectedIndex = Math.max(selectedIndex, 0);
                    firstVisible = 0;
                }
            } else
            if(selectedIndex < items.length - 1){
                selectedIndex++;
            } else{
                selectedIndex = 0;
                firstVisible = 0;
            }
            // Scrolls one row, or one item in lists, when the selection passes the bottom of the
            // window.
            if(selectedIndex >= firstVisible + visibleCount){
                firstVisible += columns;
            }
            needRepaint = true;
            // The key also goes to the canvas unless flag says it came from there.
            forwardKey = true;
            if(mode == 25 || THJava.touchScreen && THJava.mailQueueEnabled && mode == 32 || isGridMode()){
                showSelectionInfo();
            }
            break;

        case 1:
        case 2:
        case 50:
            // Moving up a row wraps to the same column in the last row, clamped to the last item.
            // With 4 columns and 10 items, 1 goes to 9 and 2 to 9. With visibleCount 8 the window
            // starts at (9-8+4)/4*4 = 4.
            if(columns > 1 && action != 2){
                if((selectedIndex - columns) >= 0){
                    selectedIndex -= columns;
                } else{
                    selectedIndex = (selectedIndex - columns + ((items.length + columns) - 1) / columns * columns);
                    selectedIndex = Math.min(selectedIndex, items.length - 1);
                    if((firstVisible + visibleCount - 1) < selectedIndex){
                        firstVisible = ((selectedIndex - visibleCount + columns) / columns) * columns;
                    }
                }
            } else
            if(selectedIndex > 0){
                selectedIndex--;
            } else{
                // From the first item, a single step wraps to the last one, and the window is
                // placed so the last page ends there. In grids its start is rounded up to a row
                // start.
                selectedIndex = Math.max(items.length - 1, 0);
                firstVisible = Math.max(selectedIndex - visibleCount + 1, 0);
                if(columns > 1){
                    firstVisible = ((firstVisible + columns) - 1) / columns * columns;
                }
            }
            // Scrolls back one row when the selection moves above the window, but never before the
            // first row.
            if(selectedIndex < firstVisible && firstVisible >= columns){
                firstVisible -= columns;
            }
            if(mode == 25 || THJava.touchScreen && THJava.mailQueueEnabled && mode == 32 || isGridMode()){
                showSelectionInfo();
            }
            needRepaint = true;
            forwardKey = true;
            break;

        case 8:
            if(isGridMode()){
                entries[selectedIndex].open(this);
                return true;
            }
            // An empty list titled with text 6 reloads folders (126) instead of selecting nothing.
            if(0 == items.length && title.equals(Texts.get(6))){
                onCommand(126);
                return true;
            }
            onCommand(117);
            return true;

        default:
            return true;
        }
        if(needRepaint){
            THJava.requestRepaint();
        }
        if(forwardKey && !flag){
            THJava.instance.getCanvas().keyAction(keyCode);
        }
        return true;
    }

    private void showSelectionInfo(){
        if(!isGridMode()){
            // Mode 25 relabels the left key for the selected service: text 170 when its state is
            // not 1, else 171, both bound to 117. The size check skips indexes past the service
            // list.
            if(mode == 25 && selectedIndex < Lists.services.size()){
                BaseScreen screen = BrowserCanvas.activeScreen;
                BrowserCanvas.activeScreen = null;
                if(((ListEntry)Lists.services.elementAt(selectedIndex)).state != 1){
                    Ui.softKeys.setKey(Texts.get(170), 117, 0);
                    if(THJava.touchScreen || THJava.softKeyBar){
                        THJava.instance.getCanvas().updateSoftKeys();
                    }
                } else{
                    Ui.softKeys.setKey(Texts.get(171), 117, 0);
                    if(THJava.touchScreen || THJava.softKeyBar){
                        THJava.instance.getCanvas().updateSoftKeys();
                    }
                }
                BrowserCanvas.activeScreen = screen;
            } else
            if(THJava.mailQueueEnabled && mode == 32){
                if(THJava.touchScreen || THJava.softKeyBar){
                    THJava.instance.getCanvas().updateSoftKeys();
                    return;
                }
            }
        }
    }

    /**
     * Returns false when there is no scroll bar so the caller can handle the drag. dragStartY 0
     * means the drag has not started yet.
     */
    final boolean handleDrag(int i, int j){
        if(scrollBar != null){
            if(dragStartY == 0){
                // The first move decides the kind of drag: on the thumb it moves the thumb, inside
                // the box it moves the content.
                if(i > scrollBar.x && i < scrollBar.right && j > scrollBar.thumb.top && j < scrollBar.thumb.bottom){
                    dragContent = false;
                    dragStartY = j;
                } else
                if(i > x && i < right && j > y && j < bottom){
                    dragContent = true;
                    dragStartY = j;
                }
            } else{
                int count = 0;
                if(parent != null){
                    count = parent.options.size();
                } else
                if(items != null){
                    count = items.length;
                }
                if(isGridMode() && dragContent){
                    int row;
                    if(entryCount > 0){
                        // Grid content scrolls in whole rows. The first move only records the row
                        // under the pointer and returns false.
                        row = (j - y) / entries[0].height;
                    } else{
                        row = 0;
                    }
                    dragStartY = j;
                    if(lastDragRow == -1){
                        lastDragRow = row;
                        return false;
                    }
                    if(row != lastDragRow){
                        int previous = firstVisible;
                        // Dragging down a row moves the window up a row. It is clamped to the last
                        // row-aligned start: count 10, visibleCount 8 and 4 columns give
                        // (10-8+3)/4*4 = 4.
                        firstVisible += (lastDragRow - row) * columns;
                        firstVisible = Math.max(0, firstVisible);
                        firstVisible = Math.min(firstVisible, ((count - visibleCount + columns) - 1) / columns * columns);
                        if(firstVisible != previous){
                            // The reference row advances only when the window actually moved, so a
                            // drag pushed against a limit keeps its original row.
                            lastDragRow = row;
                            THJava.instance.getCanvas().repaint();
                        }
                    }
                } else
                if(Math.abs(dragStartY - j) > (bottom - y) / (count - visibleCount)){
                    int delta;
                    if(dragContent){
                        // The distance is scaled in 1/64 units, by visibleCount for content and by
                        // count for the thumb. A 10-pixel thumb drag over 100 pixels with 20 items
                        // gives 10*20*64/100 = 128, which is 2 steps.
                        delta = (Math.abs(dragStartY - j) * visibleCount << 6) / (bottom - y);
                    } else{
                        delta = (Math.abs(dragStartY - j) * count << 6) / (bottom - y);
                    }
                    // Fractions of a step add up in dragRemainder and become one more step once
                    // they pass 64.
                    dragRemainder += delta & 0x3f;
                    int steps = delta >> 6;
                    if(dragRemainder > 64){
                        steps++;
                        dragRemainder -= 64;
                    }
                    if(dragContent){
                        // Content follows the finger, so the direction is reversed compared with
                        // dragging the thumb.
                        steps = -steps;
                    }
                    if(j < dragStartY){
                        firstVisible -= steps;
                    } else{
                        firstVisible += steps;
                    }
                    firstVisible = Math.min(firstVisible, count - visibleCount);
                    firstVisible = Math.max(firstVisible, 0);
                    dragStartY = j;
                    THJava.instance.getCanvas().repaint();
                }
            }
            return true;
        } else{
            return false;
        }
    }

    final void resetDrag(){
        // Clears the static row reference so the next grid drag starts from its own first row.
        lastDragRow = -1;
    }

    final void handleRelease(int i, int j){
        // A release that ends a drag only resets the drag and changes no selection.
        if(dragStartY != 0){
            dragStartY = 0;
            return;
        }
        // A tap on the bar track above or below the thumb pages by visibleCount-1, keeping one
        // item of overlap, then the window is clamped.
        if(scrollBar != null && i > scrollBar.x && i < scrollBar.right && j > y && j < bottom){
            int count = 0;
            if(parent != null){
                count = parent.options.size();
            } else
            if(items != null){
                count = items.length;
            }
            if(j > scrollBar.thumb.bottom){
                firstVisible += visibleCount - 1;
            } else
            if(j < scrollBar.thumb.top){
                firstVisible -= visibleCount - 1;
            }
            firstVisible = Math.min(firstVisible, count - visibleCount);
            firstVisible = Math.max(firstVisible, 0);
            return;
        }
        if(contains(i, j)){
            int index = 0;
            if(isGridMode()){
                // Grid hits use the first entry's size. With 4 columns, 60x50 cells and
                // firstVisible 8, a tap at x+130, y+70 gives row 2+1 = 3 and column 2, so index
                // 14.
                if(entryCount > 0){
                    int row = (firstVisible / columns) + (j - y) / entries[0].height;
                    index = ((i - x) / entries[0].width) + (row * columns);
                }
            } else
            if(normalFont != null){
                index = firstVisible + (j - y) / (linesPerItem * normalFont.getHeight());
            } else
            if(parent != null){
                index = firstVisible + (j - y) / (linesPerItem * parent.itemHeight);
            } else{
                index = firstVisible + (j - y) / (linesPerItem * textFont.getHeight());
            }
            // Taps below the last item select the last item.
            if(index >= items.length){
                index = items.length - 1;
            }
            // A first tap selects and a second tap on the same item activates it: 117 for lists,
            // open for grid entries.
            if(selectedIndex == index){
                if(!isGridMode()){
                    onCommand(117);
                } else
                if(entries != null){
                    entries[selectedIndex].open(this);
                }
            } else{
                selectedIndex = index;
                if(mode == 25 || THJava.touchScreen && THJava.mailQueueEnabled && mode == 32 || isGridMode()){
                    showSelectionInfo();
                }
                THJava.requestRepaint();
                return;
            }
        }
    }

    /**
     * Runs the action for mode with the current selection. onCommand calls it with mode for
     * dialogs and with 31 in pick mode.
     */
    private void executeCommand(int command){
        switch(command){
        case 19:
            // For mode 19 each row is a menu entry. Rows 0, 1, 5 and 6 open MenuCommand screens,
            // rows 2 to 4 load an external page in the window and return to the canvas, and row 7
            // shows server info.
            switch(selectedIndex){
            case 0:
                BrowserCanvas.setCurrent(new MenuCommand(5, null, this, 0).createScreen());
                return;

            case 1:
                BrowserCanvas.setCurrent(new MenuCommand(3, null, this, 0).createScreen());
                return;

            case 2:
                // With mail enabled and window flag 8192 set, prepareOpen runs before the page
                // request is sent.
                if(THJava.mailEnabled && (Config.windowFlags[windowId] & 8192) != 0){
                    THJava.instance.prepareOpen();
                }
                THJava.send(windowId, Net.externalUrl("http://vendor.example/license-agreement.html"));
                BrowserCanvas.setCurrent(THJava.instance.getCanvas());
                return;

            case 3:
                if(THJava.mailEnabled && (Config.windowFlags[windowId] & 8192) != 0){
                    THJava.instance.prepareOpen();
                }
                THJava.send(windowId, Net.externalUrl("http://vendor.example/faq.html"));
                BrowserCanvas.setCurrent(THJava.instance.getCanvas());
                return;

            case 4:
                if(THJava.mailEnabled && (Config.windowFlags[windowId] & 8192) != 0){
                    THJava.instance.prepareOpen();
                }
                THJava.send(windowId, Net.externalUrl("http://vendor.example/support.html"));
                BrowserCanvas.setCurrent(THJava.instance.getCanvas());
                return;

            case 5:
                MenuCommand.section = 3;
                BrowserCanvas.setCurrent(new MenuCommand(0, null, this, 0).createScreen());
                return;

            case 6:
                BrowserCanvas.setCurrent(new MenuCommand(4, null, this, 0).createScreen());
                return;

            case 7:
                if(THJava.hasInfo){
                    String build = Browser.session.buildInfo;
                    build = Util.format(build, false);
                    String platform = Util.format(Net.platformInfo, false);
                    String device = Util.format(Net.deviceInfo, false);
                    // Window flag 8192 appends text 228 to the build string. A missing server
                    // name, or a missing address or serverState 2, shows text 227 instead.
                    if((Config.windowFlags[windowId] & 8192) != 0){
                        build = (new StringBuffer()).append(build).append(Texts.get(228)).toString();
                    }
                    String info = (new StringBuffer()).append(Texts.get(223)).append(" : ").append(Browser.session.serverName != null ? Browser.session.serverName : Texts.get(227)).append("\n").append(Texts.get(229)).append(" : ").append(Browser.session.getServerAddress() != null && Browser.session.serverState != 2 ? Browser.session.getServerAddress() : Texts.get(227)).append("\n").append(Texts.get(224)).append(" : ").append(build).append("\n").append(Texts.get(225)).append(platform).append("\n").append(Texts.get(226)).append(device).toString();
                    AlertBox.show(Texts.get(172), info, 1, 0, 0, windowId);
                }
                return;
            }
            return;

        case 20:
            if(THJava.mailEnabled){
                MailboxTask.selected = selectedIndex;
                // At the root path the folder list is shown. Row 0 logs in again when a reload is
                // due, or else starts job 2 unless a request is pending. Row 2 starts job 1, and
                // other rows show the list.
                if(MailboxTask.getPath().equals("/")){
                    MailboxTask.showList(windowId);
                    return;
                }
                if(selectedIndex == 0){
                    if(MailboxTask.reload){
                        MailboxTask mailboxLoginThread = new MailboxTask(1, (byte)0, windowId);
                        new Thread(mailboxLoginThread).start();
                        return;
                    }
                    if(!Net.requestPending){
                        (new BackgroundJob(2, windowId)).start();
                        return;
                    }
                } else
                if(selectedIndex == 2){
                    (new BackgroundJob(1, windowId)).start();
                    return;
                } else{
                    MailboxTask.showList(windowId);
                    return;
                }
            }
            break;

        case 27:
            try{
                ListEntry info;
                // Choosing the current language does nothing. Otherwise media on connection type 2
                // is stopped and "<LN 1 6 id>" with CRLF is sent. Exceptions, such as a bad index,
                // are swallowed.
                if((info = (ListEntry) Lists.languages.elementAt(selectedIndex)).id == Texts.languageId){
                    return;
                }
                if(Browser.session != null && Browser.session.connectionType == 2 && Media.current != null){
                    Media.current.stop();
                }
                String request = (new StringBuffer()).append("<LN 1 6 ").append(info.id).append(">\r\n").toString();
                THJava.send(windowId, request);
            }
            catch(Exception exception) { }
            return;

        case 22:
            MailboxTask.selected = selectedIndex;
            MailboxTask.showList(windowId);
            return;

        case 21:
            if(THJava.mailEnabled && items.length > 0){
                MailboxTask task = new MailboxTask(2, (byte) 0, windowId);
                MailboxTask.setPath(Lists.folderEntries.elementAt((selectedIndex << 1) + 1).toString());
                MailboxTask.selected = selectedIndex;
                new Thread(task).start();
                return;
            }
            break;

        case 28:
            if(THJava.mailEnabled && THJava.mailQueueEnabled){
                MailboxTask.selected = selectedIndex;
                // Row 0 opens the root in mode 2, or else queues a type 6 task under a unique name
                // and starts it. Row 1 shows an alert for the current folder with button text 222,
                // and row 2 forces a reload.
                if(selectedIndex == 0){
                    MailboxTask.setPath(Lists.currentPath);
                    if(Lists.currentPath.equals("/")){
                        MailboxTask.openFolder((byte)2, windowId);
                        return;
                    }
                    MailboxTask mailboxLoadFolderMessagesThread = new MailboxTask(6, (byte) 2, windowId);
                    MailboxTask.queue.addElement(mailboxLoadFolderMessagesThread);
                    mailboxLoadFolderMessagesThread.name = MailboxTask.uniqueName(mailboxLoadFolderMessagesThread.name);
                    new Thread(mailboxLoadFolderMessagesThread).start();
                    return;
                } else if(selectedIndex == 1){
                   AlertBox.show(Texts.get(58), (new StringBuffer()).append(Texts.get(218)).append(": ").append(Browser.currentFolder).append("\n").append(Texts.get(100)).toString(), 3, 0x6d, 0, windowId).buttonLabel = Texts.get(222);
                   return;
                } else if(selectedIndex == 2){
                   MailboxTask.reload = true;
                   MailboxTask.setPath(Lists.currentPath);
                   MailboxTask.openFolder((byte) 2, windowId);
                   return;
                }
            }
            break;

        case 29:
            // Same flow as mode 20, but with mode 2, a queued type 6 task for row 0 and job 8 for
            // row 2.
            if(THJava.mailEnabled && THJava.mailQueueEnabled){
                MailboxTask.selected = selectedIndex;
                if(MailboxTask.getPath().equals("/")){
                    MailboxTask.showList(windowId);
                    return;
                }
                if(selectedIndex == 0){
                    if(MailboxTask.reload){
                        MailboxTask mailboxLoginThread = new MailboxTask(1, (byte)2, windowId);
                        new Thread(mailboxLoginThread).start();
                        return;
                    }
                    if(!Net.requestPending){
                        MailboxTask mailboxLoadFolderMessagesThread = new MailboxTask(6, (byte) 2, windowId);
                        MailboxTask.queue.addElement(mailboxLoadFolderMessagesThread);
                        mailboxLoadFolderMessagesThread.name = MailboxTask.uniqueName(mailboxLoadFolderMessagesThread.name);
                        new Thread(mailboxLoadFolderMessagesThread).start();
                        return;
                    }
                } else
                if(selectedIndex == 2){
                    (new BackgroundJob(8, windowId)).start();
                    return;
                } else{
                    MailboxTask.showList(windowId);
                    return;
                }
            }
            break;

        case 17:
            return;

        case 16:
            return;

        case 23:
            THJava.openDefault();
            return;

        case 24:
            // Sends the stored address for this window and row with the browser's URL prefix.
            THJava.send(windowId, Browser.getUrlPrefix() + Net.externalUrl(Browser.settings.urls[windowId][selectedIndex]));
            return;

        case 25:
            THJava.toggleEntry(((ListEntry) Lists.services.elementAt(selectedIndex)).value);
            return;

        case THJava.MAIN_MENU: 
            ((ChoiceListener)payload).onChoice(selectedIndex, null);
            return;

        case 4:
            if(payload != null){
                MediaPlayerListener mediaPlayerListener = (MediaPlayerListener)payload;
                int r_width = 0;
                int r_height = 0;
                // Row 1 sends both canvas dimensions, row 2 only the width, row 3 only the height,
                // and others 0 and 0.
                if(1 == selectedIndex){
                    r_width = THJava.instance.getCanvas().getWidth();
                    r_height = THJava.instance.getCanvas().getHeight();
                } else
                if(2 == selectedIndex){
                    r_width = THJava.instance.getCanvas().getWidth();
                } else
                if(3 == selectedIndex){
                    r_height = THJava.instance.getCanvas().getHeight();
                }
                String post = mediaPlayerListener.getCommand();
                // The listener command is rewritten from the comma after "<mc", with its last
                // three characters dropped. For example "<mc,7>" plus CRLF becomes ",7" and then
                // "<mp,7,w,h>" plus CRLF.
                post = post.substring(post.indexOf("<mc,") + 3);
                post = post.substring(0, post.length() - 3);
                post = (new StringBuffer()).append("<mp").append(post).append(",").append(r_width).append(",").append(r_height).append(">\r\n").toString();
                THJava.send(THJava.activeWindow, post);
            }
            return;

        case 31:
            // The chosen label is stored for the waiting job, and pick mode returns to the window.
            BackgroundJob.pickedValue = items[selectedIndex];
            if(THJava.pickMode){
                THJava.pickDone = true;
                THJava.instance.returnTo(windowId, 3);
                return;
            }
            break;

        case 38:
            if(payload != null){
                // The payload string is answered with whether row 1 was chosen.
                Confirmation.respond((String)payload, selectedIndex == 1);
                return;
            }
            break;

        case 39:
            if(THJava.mailEnabled){
                MailboxTask.selected = selectedIndex;
                // Mail mode 3 variant: row 0 opens the root or starts job 13 when no request is
                // pending, and row 1 forces a reload.
                if(selectedIndex == 0){
                    MailboxTask.setPath(Lists.currentPath);
                    if(Lists.currentPath.equals("/")){
                        MailboxTask.openFolder((byte)3, windowId);
                        return;
                    }
                    if(!Net.requestPending){
                        (new BackgroundJob(13, windowId)).start();
                        return;
                    }
                } else
                if(selectedIndex == 1){
                    MailboxTask.reload = true;
                    MailboxTask.setPath(Lists.currentPath);
                    MailboxTask.openFolder((byte)3, windowId);
                    return;
                }
            }
            break;

        case 40:
            if(THJava.mailEnabled){
                MailboxTask.selected = selectedIndex;
                // Same structure as mode 20, but the login task uses mode 3 and rows 0 and 2 start
                // jobs 13 and 12.
                if(MailboxTask.getPath().equals("/")){
                    MailboxTask.showList(windowId);
                    return;
                }
                if(selectedIndex == 0){
                    if(MailboxTask.reload){
                        MailboxTask mailboxLoginThread = new MailboxTask(1, (byte)3, windowId);
                        new Thread(mailboxLoginThread).start();
                        return;
                    }
                    if(!Net.requestPending){
                        (new BackgroundJob(13, windowId)).start();
                        return;
                    }
                } else
                if(selectedIndex == 2){
                    (new BackgroundJob(12, windowId)).start();
                    return;
                } else{
                    MailboxTask.showList(windowId);
                    return;
                }
            }
            break;
        }
    }

    final void hide(){
        super.hide();
        // Hiding also drops every grid icon and the pending grid list, so no screen keeps decoded
        // images referenced.
        for(int i = 0; i < GridItem.count; i++){
            GridItem.all[i].image = null;
        }

        GridItem.pending = null;
        GridItem.pendingCount = 0;
    }
}
