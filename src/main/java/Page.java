import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A page the server sent: text lines, choice panels and media elements, one under the other,
 * with one of the panels and media in focus. It opens the address chosen on a jump panel.
 */
final class Page implements ChangeListener{
    String title;
    Vector elements = new Vector();
    /**
     * These are the elements' tops in page coordinates, set by validate, one per element.
     */
    private int[] tops = new int[0];
    private int scrollY = 0;
    private int pageHeight = 0;
    /**
     * -1 means nothing is focused yet, as on a newly received page.
     */
    private int focus = -1;
    private boolean valid = false;

    Page(String title){
        this.title = title;
    }

    void addText(String text){
        elements.addElement(text);
    }

    void addPanel(String name, char kind, int selected, String[] options){
        elements.addElement(new ChoicePanel(this, name, kind, selected, options));
    }

    void addMedia(String id, String label){
        elements.addElement(new Media(id, label));
    }

    /**
     * Pages never scroll sideways.
     */
    int getScrollX(){
        return 0;
    }

    int getScrollY(){
        return scrollY;
    }

    void invalidate(){
        valid = false;
    }

    /**
     * Lays the elements out again if the page was invalidated.
     */
    void validate(){
        if(valid){
            return;
        }
        tops = new int[elements.size()];
        // The first element starts 2 px under the title bar.
        int top = TitleBar.height + 2;
        for(int i = 0; i < tops.length; i++){
            tops[i] = top;
            Object element = elements.elementAt(i);
            if(element instanceof ChoicePanel){
                ((ChoicePanel)element).x = 4;
                ((ChoicePanel)element).y = top;
                // Panels and media are followed by a 4 px gap; text lines are not.
                top += ((ChoicePanel)element).height() + 4;
            } else
            if(element instanceof Media){
                ((Media)element).x = 4;
                ((Media)element).y = top;
                top += ((Media)element).h + 4;
            } else{
                top += lineHeight();
            }
        }
        pageHeight = top;
        valid = true;
    }

    static int lineHeight(){
        // The normal font is used when Ui has one, else the bitmap font 1, and the same in
        // textWidth and drawText.
        return Ui.normalFont != null ? Ui.normalFont.getHeight() : Browser.getFont(1, false).getHeight();
    }

    static int textWidth(String s){
        return Ui.normalFont != null ? Ui.normalFont.stringWidth(s) : Browser.getFont(1, false).stringWidth(s);
    }

    /**
     * Draws a line of text with its top at y, in the normal font or the bitmap font.
     */
    static void drawText(Graphics g, String text, int x, int y){
        if(Ui.normalFont != null){
            g.setFont(Ui.normalFont);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        } else{
            // The bitmap font draws at a baseline, so the baseline is added to the wanted top.
            Browser.getFont(1, false).drawString(g, text, x, y + Browser.getFont(1, false).getBaseline());
        }
    }

    void paint(Graphics g, int width){
        validate();
        for(int i = 0; i < tops.length; i++){
            int top = tops[i] - scrollY;
            Object element = elements.elementAt(i);
            if(element instanceof ChoicePanel){
                ((ChoicePanel)element).paint(g, top, i == focus);
            } else
            if(element instanceof Media){
                ((Media)element).paint(g, top, i == focus);
            } else{
                g.setColor(0);
                drawText(g, (String)element, 4, top);
            }
        }
    }

    private boolean focusable(int i){
        return !(elements.elementAt(i) instanceof String);
    }

    private int elementHeight(int i){
        Object element = elements.elementAt(i);
        return element instanceof ChoicePanel ? ((ChoicePanel)element).height() : element instanceof Media ? ((Media)element).h : lineHeight();
    }

    /**
     * Moves the focus to the next (DOWN) or previous (UP) panel or media and scrolls it into
     * view; with none that way, scrolls by a line.
     */
    void moveFocus(boolean down){
        int bottom = Ui.screenHeight;
        int next = focus;
        // This always steps at least once, then skips text lines, which never take the focus.
        do{
            next += down ? 1 : -1;
        } while(next >= 0 && next < tops.length && !focusable(next));
        if(next >= 0 && next < tops.length){
            focus = next;
            // An element above the view is scrolled to sit 2 px under the title bar.
            if(tops[focus] - scrollY < TitleBar.height){
                scrollY = tops[focus] - TitleBar.height - 2;
            }
            // An element below the view is scrolled to end 2 px above Ui.screenHeight, where the
            // soft key bar starts.
            if(tops[focus] + elementHeight(focus) - scrollY > bottom){
                scrollY = tops[focus] + elementHeight(focus) + 2 - bottom;
            }
        } else{
            scrollY += down ? lineHeight() : -lineHeight();
        }
        // min comes before max, so a page shorter than the screen stays at 0. For example,
        // pageHeight 200 with bottom 300 gives -100, then 0.
        scrollY = Math.max(0, Math.min(scrollY, pageHeight - bottom));
    }

    /**
     * Opens the focused element: a panel's list or the media's size list.
     */
    void openFocused(){
        // Nothing is opened before the first focus move or tap.
        if(focus < 0){
            return;
        }
        Object element = elements.elementAt(focus);
        if(element instanceof ChoicePanel){
            new ListScreen((ChoicePanel)element, THJava.activeWindow).show();
        } else{
            ((Media)element).open();
        }
    }

    /**
     * Focuses and opens the panel or media under a tap.
     */
    void tap(int px, int py){
        for(int i = 0; i < tops.length; i++){
            Object element = elements.elementAt(i);
            int top = tops[i] - scrollY;
            // A text line has width 0, so a tap never hits it.
            int w = element instanceof ChoicePanel ? ((ChoicePanel)element).width() : element instanceof Media ? ((Media)element).w : 0;
            if(px >= 4 && px < 4 + w && py >= top && py < top + elementHeight(i)){
                focus = i;
                openFocused();
                return;
            }
        }
    }

    /**
     * A jump panel's change opens the chosen option as an address.
     */
    public void onChange(ChoicePanel panel, int reason){
        // The chosen option goes to THJava.send, as an address or, starting with '<', as a
        // protocol line.
        THJava.send(THJava.activeWindow, (String)panel.options.elementAt(panel.selectedIndex));
    }
}
