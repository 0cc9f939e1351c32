/*
 * Keeps an ordered strip of at most 26 tabs and handles selecting, scrolling and painting them.
 * Each tab is a CacheWorker whose count field holds its kind (1 to 8) and which carries either an
 * ItemData (owner) or a PageManager (loader). Public methods add, look up, update and mark
 * entries. Each one adjusts the scroll window (firstVisible..lastVisible), the selected index and
 * the width of the selected tab, and all of them do so while holding the items monitor. paint()
 * draws only the tabs in that window, with the selected tab widened to show its label. The class
 * also runs as a thread. Selection changes on kinds 1, 2, 7 and 8 wake it through this object's
 * monitor, and it requests a repaint once the selection has settled.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The items Vector is the lock for every piece of list state; this object's own monitor is used
 * only to wake run().
 */
public final class MenuList extends Thread
{

    /**
     * The three accessors below read the entry at index without locking items, and
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size-1.
     */
    public final ItemData getItemData(int index)
    {
        return ((CacheWorker)items.elementAt(index)).owner;
    }

    public final PageManager getItemValue(int index)
    {
        return ((CacheWorker)items.elementAt(index)).loader;
    }

    public final int getItemType(int index)
    {
        return ((CacheWorker)items.elementAt(index)).count;
    }

    /**
     * dir 1 moves to the previous tab and dir 2 to the next; any other value leaves the selection
     * where it is but still runs the updates that follow. Each move shifts the window only when
     * the selection leaves it.
     */
    public final void moveSelection(int dir)
    {
        synchronized(items)
        {
            if(dir == 1)
            {
                if(selected != 0)
                {
                    selected--;
                    if(selected < firstVisible)
                    {
                        firstVisible = selected;
                        updateLastVisible();
                    }
                } else
                {
                    // Wrapping from the first tab to the last pins the window to the end. For
                    // example, with 8 entries and visibleCount 5, lastVisible becomes 7 and
                    // firstVisible becomes 3.
                    selected = items.size() - 1;
                    lastVisible = selected;
                    updateFirstVisible();
                }
            } else
            if(dir == 2)
            {
                if(selected != items.size() - 1)
                {
                    selected++;
                    if(selected > lastVisible)
                    {
                        lastVisible = selected;
                        updateFirstVisible();
                    }
                } else
                {
                    selected = 0;
                    firstVisible = 0;
                    updateLastVisible();
                }
            }
            // After any move the soft key, the selected width and the tab's attention flag are
            // refreshed, so the new tab shows its own label and loses its highlight.
            applySoftKey(selected);
            updateListWidth(getSelectedTextWidth());
            toggleItem(selected, false);
            // For these kinds the redraw is deferred: redrawPending is set and the worker thread
            // is woken. The thread repaints only after the selection stays on one tab for a full
            // 400 ms sleep.
            if(getItemType(selected) == 7 || getItemType(selected) == 8 || getItemType(selected) == 1 || getItemType(selected) == 2)
            {
                redrawPending = true;
                try
                {
                    synchronized(this)
                    {
                        notify();
                    }
                }
                catch(Exception ignored) { }
            } else
            {
                redrawPending = false;
            }
            // Integer.MAX_VALUE is passed straight to requestRepaint, whose meaning is defined in
            // Context.
            owner.requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * Jumps straight to idx. Unlike moveSelection, it does not call requestRepaint itself.
     */
    public final void selectItem(int idx)
    {
        synchronized(items)
        {
            int oldSelected = selected;
            selected = idx;
            // If idx is outside the window, the window is moved to end at idx. The two update
            // calls then clamp it to the start when it fits, for example idx 2 with visibleCount 5
            // gives firstVisible 0 and lastVisible 4.
            if(selected > lastVisible || selected < firstVisible)
                lastVisible = selected;
            updateListWidth(getSelectedTextWidth());
            updateFirstVisible();
            updateLastVisible();
            applySoftKey(selected);
            toggleItem(selected, false);
            if(getItemType(selected) == 7 || getItemType(selected) == 8 || getItemType(selected) == 1 || getItemType(selected) == 2)
            {
                // Re-selecting the same tab does not wake the worker, so repeated selects of a tab
                // that is already selected do not queue extra delayed repaints.
                if(oldSelected != idx)
                {
                    redrawPending = true;
                    try
                    {
                        synchronized(this)
                        {
                            notify();
                        }
                    }
                    catch(Exception ignored) { }
                }
            } else
            {
                redrawPending = false;
            }
        }
    }

    /**
     * An index of -1, as returned by the indexOf lookups when nothing matches, is ignored.
     * Removing any entry clears limitWarned, so the next time the list is full the alert is shown
     * again.
     */
    public final void removeItem(int idx)
    {
        synchronized(items)
        {
            if(idx == -1)
                return;
            items.removeElementAt(idx);
            limitWarned = false;
            // Entries at or before the selection shift left, so selected is decremented to stay on
            // the same tab. The window start is pulled back by one so that a scrolled window
            // closes the gap.
            if(idx <= selected)
                selected--;
            if(firstVisible > 0)
                firstVisible--;
            updateLastVisible();
            applySoftKey(selected);
            updateListWidth(getSelectedTextWidth());
        }
    }

    /**
     * Calls processQueue on the selected entry when it is kind 7. Only if that call does not
     * return true does it scan every kind-7 entry, returning true at the first whose processQueue
     * returns true. That scan includes the selected one again.
     */
    public final boolean hasActiveTask()
    {
        synchronized(items)
        {
            boolean active = false;
            if(getItemType(selected) == 7)
                active = getEntry(selected).loader.processQueue();
            if(!active)
            {
                int count = items.size();
                for(int i = 0; i < count; i++)
                    if(((CacheWorker)items.elementAt(i)).count == 7 && ((CacheWorker)items.elementAt(i)).loader.processQueue())
                        return true;

                return false;
            } else
            {
                return false;
            }
        }
    }

    /**
     * Calls owner.setSpecialVisible(name, true) for the name of each kind-5 entry, in list order.
     */
    public final void refreshSpecialItems()
    {
        synchronized(items)
        {
            int specialCount = items.size();
            for(int i = 0; i < specialCount; i++)
                if(((CacheWorker)items.elementAt(i)).count == 5)
                    owner.setSpecialVisible(((CacheWorker)items.elementAt(i)).owner.name, true);
        }
    }

    /**
     * Rebuilds the fixed leading tabs. Kind 1 is added first and selected, kind 8 follows, and
     * kind 2 is appended only when Context flag 17 is 1.
     */
    public final void resetList()
    {
        synchronized(items)
        {
            items.removeAllElements();
            limitWarned = false;
            lastVisible = -1;
            firstVisible = -1;
            selected = 0;
            // firstVisible and lastVisible are -1 here, and addEntry with select=true recomputes
            // both from the new size.
            addEntry(1, null, null, true);
            addEntry(8, null, null, false);
            if(Context.getFlag(17) == 1)
                addEntry(2, null, null, false);
        }
    }

    public final void recalcLayout()
    {
        synchronized(items)
        {
            updateListWidth(getSelectedTextWidth());
        }
    }

    /**
     * Manages the per-entry attention flag (isReady). Passing highlight=false, or passing the
     * selected index, clears it and calls notifySelectionCleared. Passing highlight=true for any
     * other tab sets it and calls notifySelectionChanged. Each notification fires only when the
     * flag actually changes, and an index of -1 is ignored.
     */
    public final void toggleItem(int i, boolean highlight)
    {
        synchronized(items)
        {
            if(i != -1)
                if(!highlight || i == selected)
                {
                    if(((CacheWorker)items.elementAt(i)).isReady())
                    {
                        ((CacheWorker)items.elementAt(i)).setReady(false);
                        owner.notifySelectionCleared();
                    }
                } else
                if(!((CacheWorker)items.elementAt(i)).isReady())
                {
                    ((CacheWorker)items.elementAt(i)).setReady(true);
                    owner.notifySelectionChanged();
                }
        }
    }

    /**
     * Worker loop for deferred repaints. It blocks in wait() until moveSelection or selectItem
     * calls notify on this object. Any exception, including an interrupt, is swallowed and the
     * loop starts waiting again.
     */
    public final void run()
    {
        while(true)
        {
            try
            {
                while(true)
                {
                    synchronized(this)
                    {
                        // idle is true only while blocked in wait(). A notify that arrives while
                        // the thread is polling below is lost, but the polling loop already tracks
                        // later selection changes.
                        idle = true;
                        wait();
                    }
                    idle = false;
                    // wait until the selection has stopped changing
                    int last = selected;
                    while(true)
                    {
                        // For example, if the selection changes at 100 ms and 700 ms, the loop
                        // sleeps until about 1200 ms, when a full 400 ms pass with no change.
                        Thread.sleep(400L);
                        if(selected == last)
                            break;
                        last = selected;
                    }
                    redrawPending = false;
                    owner.requestRepaint(Integer.MAX_VALUE);
                }
            }
            catch(Exception ignored) { }
        }
    }

    /**
     * Forwards to setItemValue with task 2, priority 1 and kind 0, with timestamp and flags set to
     * -1 and note, code and currentTitle set to null. Of the arguments, recordId, body,
     * accessType, title, url, mode, itemName and source are passed through.
     */
    public final void addMenuItem(int task, int recordId, String body, int accessType, String title, 
            String url, int mode, String itemName, String note, short priority, int timestamp, int flags, 
            String source, String code, String currentTitle)
    {
        setItemValue(2, recordId, body, accessType, title, url, mode, itemName, 
                null, (short)1, -1, -1, source, null, null, 0);
    }

    public final CacheWorker getEntry(int index)
    {
        return (CacheWorker)items.elementAt(index);
    }

    /**
     * Each of these lookups scans under the items lock and returns the first matching index, or -1
     * when none matches.
     */
    public final int indexOfType(int kind)
    {
        synchronized(items)
        {
            int itemCount = items.size();
            for(int k = 0; k < itemCount; k++)
                if(((CacheWorker)items.elementAt(k)).count == kind)
                    return k;
        }
        return -1;
    }

    public final int indexOfTitle(String title)
    {
        synchronized(items)
        {
            int itemCount = items.size();
            for(int i = 0; i < itemCount; i++)
                if(((CacheWorker)items.elementAt(i)).count == 3 && ((CacheWorker)items.elementAt(i)).owner.getTitle().equals(title))
                    return i;
        }
        return -1;
    }

    public final int indexOfValue(PageManager pm)
    {
        synchronized(items)
        {
            int itemCount = items.size();
            for(int i = 0; i < itemCount; i++)
                if(((CacheWorker)items.elementAt(i)).count == 7 && ((CacheWorker)items.elementAt(i)).loader.equals(pm))
                    return i;
        }
        return -1;
    }

    public final int indexOfName(String name, int type)
    {
        synchronized(items)
        {
            int itemCount = items.size();
            for(int i = 0; i < itemCount; i++)
                if(((CacheWorker)items.elementAt(i)).count == type && ((CacheWorker)items.elementAt(i)).owner.name.equals(name))
                    return i;
        }
        return -1;
    }

    /**
     * Name matching depends on the kind: kinds 3 and 6 compare owner.getLabel(), kind 4 compares
     * owner.name, and any other kind never matches.
     */
    public final int indexOfTypeAndName(int kind, String name)
    {
        synchronized(items)
        {
            int itemCount = items.size();
            for(int k = 0; k < itemCount; k++)
                if(((CacheWorker)items.elementAt(k)).count == kind)
                {
                    if(((CacheWorker)items.elementAt(k)).count == 3 || ((CacheWorker)items.elementAt(k)).count == 6)
                    {
                        if(((CacheWorker)items.elementAt(k)).owner.getLabel().equals(name))
                            return k;
                        continue;
                    }
                    if(((CacheWorker)items.elementAt(k)).count == 4 && ((CacheWorker)items.elementAt(k)).owner.name.equals(name))
                        return k;
                }
        }
        return -1;
    }

    /**
     * Appends an entry built from pm when pm is non-null, and otherwise from type and item. With
     * select=true the new last entry becomes selected and the window scrolls to the end. Otherwise
     * only lastVisible is recomputed, which reveals the entry only if the window has room. Returns
     * false when the list is full.
     */
    public final boolean addEntry(int type, ItemData item, PageManager pm, boolean select)
    {
        synchronized(items)
        {
            // The size is checked before adding, so up to 26 entries fit; a call made with 26
            // entries already present is rejected.
            if(items.size() <= 25)
            {
                if(pm != null)
                    items.addElement(new CacheWorker(pm));
                else
                    items.addElement(new CacheWorker(type, item));
                if(select)
                {
                    lastVisible = items.size() - 1;
                    selected = lastVisible;
                    updateFirstVisible();
                } else
                {
                    updateLastVisible();
                }
                updateListWidth(getSelectedTextWidth());
                if(select)
                    applySoftKey(selected);
                return true;
            }
            // The limit alert is shown once until removeItem or resetList clears limitWarned.
            // Later rejections fail silently.
            if(!limitWarned)
            {
                owner.showAlert(PacketItem.getString(338), 43, PacketItem.getString(120), Context.softKey, 2, -1);
                limitWarned = true;
            }
            return false;
        }
    }

    /**
     * Sets the global Context.softKey from the kind of entry i. It uses the same values getIconId
     * returns, and unknown kinds leave the soft key unchanged.
     */
    private void applySoftKey(int i)
    {
        switch(((CacheWorker)items.elementAt(i)).count)
        {
        case 1:
            Context.softKey = 10;
            break;

        case 2:
            Context.softKey = 50;
            break;

        case 3:
        case 4:
        case 5:
        case 6:
            Context.softKey = 6;
            break;

        case 7:
            Context.softKey = 48;
            break;

        case 8:
            Context.softKey = 55;
            break;

        default:
            break;
        }
    }

    /**
     * Kinds 3 to 6 share 6, and kinds outside 1 to 8 give -1.
     */
    public final int getIconId(int index)
    {
        switch(((CacheWorker)items.elementAt(index)).count)
        {
        case 3:
        case 4:
        case 5:
        case 6:
            return 6;

        case 1:
            return 10;

        case 2:
            return 50;

        case 7:
            return 48;

        case 8:
            return 55;
        }
        return -1;
    }

    /**
     * Returns the pixel width, in Context.canvasFont, of the label the selected tab would show. It
     * mirrors the label choice in drawItem, and string 128 is the default when the list is empty
     * or the kind is unknown.
     */
    private int getSelectedTextWidth()
    {
        String s = PacketItem.getString(128);
        if(items.size() > 0)
            switch(((CacheWorker)items.elementAt(selected)).count)
            {
            case 1:
                s = PacketItem.getString(128);
                break;

            case 2:
                s = PacketItem.getString(324);
                break;

            case 3:
            case 6:
                s = ((CacheWorker)items.elementAt(selected)).owner.getLabel();
                break;

            case 4:
                s = PacketItem.getString(135);
                break;

            case 5:
                if(((CacheWorker)items.elementAt(selected)).owner != null)
                    s = ((CacheWorker)items.elementAt(selected)).owner.name;
                else
                    s = PacketItem.getString(66);
                break;

            case 7:
                s = getItemValue(selected).getUrl();
                break;

            case 8:
                if(((CacheWorker)items.elementAt(selected)).owner != null)
                    s = ((CacheWorker)items.elementAt(selected)).owner.name;
                else
                    s = PacketItem.getString(66);
                break;
            }
        return Context.canvasFont.stringWidth(s);
    }

    /**
     * Sets selectedWidth. When all entries fit, the selected tab gets its text width plus 23 (12
     * for the icon, plus 9 and 2 of padding), capped so that the strip ends at listBottom. When
     * they do not all fit, it gets clipWidth, which exactly fills the strip beside visibleCount-1
     * other tabs.
     */
    private void updateListWidth(int extra)
    {
        if(items.size() <= visibleCount)
        {
            // For example, with listBottom 162, rowHeight 21 and 3 entries: a text width of 50
            // gives 73, since 73+42 is at most 162. A text width of 140 would need 163+42=205, so
            // the width is capped to 162-42=120.
            if((extra + 12 + 9 + 2) + (items.size() - 1) * rowHeight > listBottom)
                selectedWidth = listBottom - (items.size() - 1) * rowHeight;
            else
                selectedWidth = extra + 12 + 9 + 2;
        } else
        {
            selectedWidth = clipWidth;
        }
    }

    /**
     * Sets lastVisible from firstVisible. The window always spans visibleCount entries when the
     * list overflows, and spans the whole list otherwise.
     */
    private void updateLastVisible()
    {
        if(items.size() <= visibleCount)
            lastVisible = items.size() - 1;
        else
            lastVisible = firstVisible + visibleCount - 1;
    }

    /**
     * Sets firstVisible from lastVisible. For example, with visibleCount 5 and lastVisible 6 on an
     * 8-entry list, firstVisible becomes 2, and any lastVisible of 4 or less gives 0.
     */
    private void updateFirstVisible()
    {
        if(items.size() <= visibleCount || lastVisible <= visibleCount - 1)
            firstVisible = 0;
        else
            firstVisible = lastVisible - visibleCount + 1;
    }

    /**
     * Precomputes per-row colour tables. The three tab fills have barHeight-3 rows, matching the
     * fill loops in drawItem, and the background has barHeight rows. Call this again if barHeight
     * or the palette changes.
     */
    public final void loadGradients()
    {
        selectedGradient = PacketItem.makeGradient(PacketItem.getColor(5), PacketItem.getColor(6), Context.barHeight - 3);
        normalGradient = PacketItem.makeGradient(PacketItem.getColor(8), PacketItem.getColor(9), Context.barHeight - 3);
        alertGradient = PacketItem.makeGradient(PacketItem.getColor(11), PacketItem.getColor(12), Context.barHeight - 3);
        backgroundGradient = PacketItem.makeGradient(PacketItem.getColor(3), PacketItem.getColor(4), Context.barHeight);
    }

    /**
     * Recomputes the strip geometry from the current canvas size, using the same steps as the
     * constructor. selectedWidth stays at 61 until the next updateListWidth call, such as
     * recalcLayout.
     */
    public final void initLayout()
    {
        rowHeight = 21;
        clipWidth = 61;
        selectedWidth = clipWidth;
        listBottom = Context.canvasWidth - 14;
        // clipWidth starts at 61, the minimum width of the selected tab, and is then enlarged to
        // absorb the remainder. For example, with canvasWidth 176, listBottom is 162 and
        // visibleCount is (162-61)/21+1=5, so clipWidth becomes 162-4*21=78.
        visibleCount = (listBottom - clipWidth) / rowHeight + 1;
        clipWidth = listBottom - (visibleCount - 1) * rowHeight;
        height = (Context.canvasHeight - Context.barHeight - 4) - 20;
        width = (Context.displayWidth - 4) - 4;
    }

    /**
     * The thread is not started here, and run() only services wake-ups once something starts it.
     */
    public MenuList(Context owner, RecordCodec store)
    {
        items = null;
        selected = 0;
        lastVisible = -1;
        firstVisible = -1;
        limitWarned = false;
        lastAlertTime = System.currentTimeMillis();
        idle = true;
        rowHeight = 21;
        clipWidth = 61;
        selectedWidth = clipWidth;
        listBottom = Context.canvasWidth - 14;
        visibleCount = (listBottom - clipWidth) / rowHeight + 1;
        clipWidth = listBottom - (visibleCount - 1) * rowHeight;
        // items must exist before resetList, which locks on it and adds the initial tabs.
        items = new Vector();
        height = (Context.canvasHeight - Context.barHeight - 4) - 20;
        width = (Context.displayWidth - 4) - 4;
        this.owner = owner;
        this.store = store;
        resetList();
        loadGradients();
    }

    /**
     * Draws the tab bar across the top barHeight rows. It draws the background, then scroll arrows
     * for hidden tabs on either side, then the unselected tabs, and finally the selected tab on
     * top.
     */
    public final void paint(Graphics g)
    {
        synchronized(items)
        {
            // shared by both arrows: a lit up-arrow suppresses the unlit down-arrow
            boolean arrowShown = false;
            // Every tab before the selected one in the window is rowHeight wide, so the selected
            // tab starts at 7 plus that many rows. For example, firstVisible 2 and selected 4 give
            // x=49.
            int x = 7 + (selected - firstVisible) * rowHeight;
            for(int i = 0; i < Context.barHeight; i++)
            {
                g.setColor(backgroundGradient[i]);
                g.drawLine(0, i, Context.canvasWidth, i);
            }

            // The up arrow is lit only when arrows are enabled and some hidden tab to the left,
            // other than the selected one, carries the attention flag. Otherwise it is drawn
            // unlit.
            if(firstVisible > 0)
            {
                for(int i = 0; i < firstVisible; i++)
                {
                    if(!((CacheWorker)items.elementAt(i)).isReady() || selected == i)
                        continue;
                    if(owner.showArrows)
                    {
                        PacketItem.drawUpArrow(g, true, 0, Context.barHeight / 2 - 6);
                        arrowShown = true;
                    }
                    break;
                }

                if(!arrowShown)
                {
                    PacketItem.drawUpArrow(g, false, 0, Context.barHeight / 2 - 6);
                }
            }
            // The down arrow is lit in the same way for hidden tabs past lastVisible, scanning
            // from the end.
            if(lastVisible < items.size() - 1)
            {
                for(int i = items.size() - 1; i > lastVisible; i--)
                {
                    if(!((CacheWorker)items.elementAt(i)).isReady() || selected == i)
                        continue;
                    if(owner.showArrows)
                    {
                        arrowShown = true;
                        PacketItem.drawDownArrow(g, true, Context.canvasWidth - 12, Context.barHeight / 2 - 6);
                    }
                    break;
                }

                if(!arrowShown)
                    PacketItem.drawDownArrow(g, false, Context.canvasWidth - 12, Context.barHeight / 2 - 6);
            }
            // The slot for the selected tab is skipped by advancing selectedWidth, which leaves
            // exactly the gap that the final drawItem call fills.
            int drawX = 7;
            for(int i = firstVisible; i <= lastVisible; i++)
                if(i != selected)
                    drawX += drawItem(drawX, i, false, g);
                else
                    drawX += selectedWidth;

            drawItem(x, selected, true, g);
        }
    }

    /**
     * Calls update on every kind-3 entry with task 3, the given text and value, and the remaining
     * arguments fixed.
     */
    public final void updateTitles(String text, int kind, int value, String label)
    {
        synchronized(items)
        {
            int itemCount = items.size();
            for(int k = 0; k < itemCount; k++)
                switch(((CacheWorker)items.elementAt(k)).count)
                {
                case 3:
                    ((CacheWorker)items.elementAt(k)).owner.update(3, null, text, null, (short)6, -1, value, null, true, "-1", 
                            null, 0);
                    break;
                }
        }
    }

    /**
     * Only kind-5 entries are searched by name. Returns false when none matches, and otherwise
     * passes task, text and value to that entry's update.
     */
    public final boolean updateItemByName(String name, int kind, int task, String text, int value, String label)
    {
        synchronized(items)
        {
            int index = indexOfName(name, 5);
            if(index == -1)
                return false;
            ((CacheWorker)items.elementAt(index)).owner.update(task, null, text, null, (short)6, -1, value, null, true, "-1", 
                    null, 0);
            return true;
        }
    }

    /**
     * Draws one tab at x and returns its width so the caller can advance. Inactive tabs are
     * rowHeight wide and show only an icon. The active tab uses selectedWidth, a separate palette
     * and gradient, and also draws its label.
     */
    private int drawItem(int x, int i, boolean active, Graphics g)
    {
        int itemWidth;
        if(active)
            itemWidth = selectedWidth;
        else
            itemWidth = rowHeight;
        if(!active)
            g.setColor(PacketItem.getColor(15));
        else
            g.setColor(PacketItem.getColor(14));
        // rightEdge is the last pixel column of the tab. The frame spans x to rightEdge-1, and the
        // fill runs from x+1 to rightEdge-2.
        int rightEdge = x + itemWidth - 1;
        int innerRight = rightEdge - 2;
        g.drawLine(x, 2, x, Context.barHeight - 1);
        g.drawLine(x + 1, 1, innerRight, 1);
        g.drawLine(rightEdge - 1, 2, rightEdge - 1, Context.barHeight - 1);
        if(!active)
            g.setColor(PacketItem.getColor(10));
        else
            g.setColor(PacketItem.getColor(7));
        g.drawLine(x + 1, 2, rightEdge - 2, 2);
        if(!active)
        {
            // An unselected tab with the attention flag gets the alert fill only when
            // owner.showArrows is on. Otherwise it looks like any other tab.
            if(((CacheWorker)items.elementAt(i)).isReady() && owner.showArrows)
            {
                g.setColor(PacketItem.getColor(13));
                g.drawLine(x + 1, 2, rightEdge - 2, 2);
                for(int j = 0; j < Context.barHeight - 3; j++)
                {
                    g.setColor(alertGradient[j]);
                    g.drawLine(x + 1, 3 + j, rightEdge - 2, 3 + j);
                }

            } else
            {
                for(int j = 0; j < Context.barHeight - 3; j++)
                {
                    g.setColor(normalGradient[j]);
                    g.drawLine(x + 1, 3 + j, rightEdge - 2, 3 + j);
                }

            }
        } else
        {
            for(int j = 0; j < Context.barHeight - 3; j++)
            {
                g.setColor(selectedGradient[j]);
                g.drawLine(x + 1, 3 + j, rightEdge - 2, 3 + j);
            }

        }
        // The baseline is drawn on both sides of the active tab but not under it, so the selected
        // tab appears open toward the content.
        if(active)
        {
            g.setColor(PacketItem.getColor(14));
            g.drawLine(0, Context.barHeight - 1, x, Context.barHeight - 1);
            g.drawLine(rightEdge, Context.barHeight - 1, Context.canvasWidth, Context.barHeight - 1);
        }
        String itemLabel = PacketItem.getString(128);
        int iconId = 0;
        switch(((CacheWorker)items.elementAt(i)).count)
        {
        case 1:
            itemLabel = PacketItem.getString(128);
            iconId = 52;
            break;

        case 2:
            itemLabel = PacketItem.getString(324);
            iconId = 53;
            break;

        case 3:
        case 6:
            itemLabel = ((CacheWorker)items.elementAt(i)).owner.getLabel();
            iconId = 58;
            break;

        case 4:
            itemLabel = PacketItem.getString(135);
            iconId = 57;
            break;

        case 5:
            if(((CacheWorker)items.elementAt(i)).owner != null)
                itemLabel = ((CacheWorker)items.elementAt(i)).owner.name;
            else
                itemLabel = PacketItem.getString(66);
            iconId = 57;
            break;

        case 7:
            iconId = 56;
            itemLabel = getItemValue(i).getUrl();
            break;

        case 8:
            if(((CacheWorker)items.elementAt(i)).owner != null)
                itemLabel = ((CacheWorker)items.elementAt(i)).owner.name;
            else
                itemLabel = PacketItem.getString(66);
            iconId = 54;
            break;
        }
        PacketItem.drawIcon(g, iconId, x + 1 + 3, 4, Graphics.LEFT | Graphics.TOP);
        if(active)
        {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // The label must fit the space left after the icon and padding (itemWidth minus 22).
            // For example, a 73-pixel tab leaves 51 pixels for text.
            itemLabel = PacketItem.truncate(itemLabel, (itemWidth - 12 - 1) - 9, g);
            g.setColor(PacketItem.getColor(17));
            g.drawString(itemLabel, x + 1 + 6 + 12, 3, Graphics.LEFT | Graphics.TOP);
        }
        return itemWidth;
    }

    /**
     * Builds a PacketItem list of the kind 3, 4, 5 and 6 entries only. Each row keeps its index
     * into items, so a choice can be mapped back to the tab, and it is marked "*" when the tab has
     * its attention flag.
     */
    public final PacketItem buildSaveList()
    {
        synchronized(items)
        {
            PacketItem list = new PacketItem(47, PacketItem.getString(9));
            int itemCount = items.size();
            for(int i = 0; i < itemCount; i++)
            {
                CacheWorker entry = (CacheWorker)items.elementAt(i);
                switch(entry.count)
                {
                case 4:
                    list.addEntry(57, PacketItem.getString(135), (byte)1, 
                            !entry.isReady() ? null : "*", i, false, null);
                    break;

                case 5:
                    list.addEntry(57, entry.owner.name, (byte)1, 
                            !entry.isReady() ? null : "*", i, false, null);
                    break;

                case 3:
                case 6:
                    list.addEntry(58, entry.owner.getLabel(), (byte)1, 
                            !entry.isReady() ? null : "*", i, false, null);
                    break;
                }
            }

            list.finish();
            return list;
        }
    }

    /**
     * Routes an incoming message to its tab, creating the tab if needed. mode 1 or below matches
     * by accessType and title, and higher modes match kind 4 or 5 tabs by itemName. After the
     * update, the tab is highlighted unless it is selected, and a throttled sound may play. body
     * must be non-null since it is trimmed, itemName must be non-null when mode is above 1, and
     * title must be non-null when mode is 1 or below.
     */
    public final void setItemValue(int task, int recordId, String body, int accessType, String title, String url, int mode, String itemName, String note, short priority, int timestamp, int flags, String source, String code, String currentTitle, int kind)
    {
        synchronized(items)
        {
            ItemData viewItem = null;
            CacheWorker matchedEntry = null;
            boolean success = false;
            int itemCount = items.size();
            int matchIndex = -1;
            for(int i = 0; i < itemCount; i++)
            {
                matchedEntry = (CacheWorker)items.elementAt(i);
                // Kinds 1, 2, 7 and 8 never match. With mode 1 or below, the owner must match
                // accessType and title, and the tab must be kind 6, or kind 3 when accessType is
                // 1. With a higher mode, the tab must be kind 4 or 5 with owner.name equal to
                // itemName.
                if(matchedEntry.count != 2 && matchedEntry.count != 1 && matchedEntry.count != 7 && matchedEntry.count != 8 && (mode <= 1 ? matchedEntry.owner.matchesType(accessType, title) && (accessType == 1 && matchedEntry.count == 3 || matchedEntry.count == 6) : (matchedEntry.count == 4 || matchedEntry.count == 5) && matchedEntry.owner.name.equals(itemName)))
                {
                    matchIndex = i;
                    break;
                }
            }

            if(matchIndex == -1)
            {
                boolean res;
                // A new named tab is kind 4 when mode is 2 and kind 5 otherwise. When itemName
                // equals url, the message is forced to task 3 with a default code of "-1".
                if(mode > 1)
                {
                    viewItem = new ItemData(null, accessType, itemName, mode, this.owner);
                    if(itemName.equals(url))
                    {
                        task = 3;
                        if(code == null || code.length() == 0)
                            code = "-1";
                        if(mode == 2)
                            url = PacketItem.getString(135);
                    }
                    if(mode != 2)
                        res = addEntry(5, viewItem, null, false);
                    else
                        res = addEntry(4, viewItem, null, false);
                } else
                {
                    DataRecord rec = null;
                    // An existing stored record is reused when recordId is found in store.
                    // Otherwise a fresh DataRecord is built from title, with the title stored in
                    // the field chosen by accessType.
                    if(recordId != -1)
                    {
                        int recIndex = store.indexOfId(recordId);
                        if(recIndex >= 0)
                            rec = store.recordAt(recIndex);
                    }
                    if(rec == null)
                    {
                        DataRecord newRec = new DataRecord(title, -1, -1, 0);
                        if(accessType != 1)
                        {
                            newRec.setAttribute(-1, title, Context.getFieldIndex(accessType), 0);
                            viewItem = new ItemData(newRec, accessType, null, mode, this.owner);
                            res = addEntry(6, viewItem, null, false);
                        } else
                        {
                            newRec.setField(57, title);
                            viewItem = new ItemData(newRec, accessType, null, mode, this.owner);
                            res = addEntry(3, viewItem, null, false);
                        }
                    } else
                    {
                        viewItem = new ItemData(rec, accessType, null, mode, this.owner);
                        if(accessType != 1)
                            res = addEntry(6, viewItem, null, false);
                        else
                            res = addEntry(3, viewItem, null, false);
                    }
                }
                // If addEntry rejected the tab because the list is full, the message is dropped
                // without an update or a sound.
                if(!res)
                    return;
                matchIndex = items.size() - 1;
                viewItem = ((CacheWorker)items.elementAt(matchIndex)).owner;
                try
                {
                    // For the new tab, the url argument is replaced by the tab's label when it has
                    // one. The update's ninth argument is false when accessType is not 1 and true
                    // when it is 1.
                    if(accessType != 1)
                    {
                        if(viewItem.getLabel() == null)
                        {
                            if(task == 3 && viewItem.getType() == 2)
                                url = PacketItem.getString(135);
                        } else
                        {
                            url = viewItem.getLabel();
                        }
                        success = viewItem.update(task, url, body.trim(), note, priority, timestamp, flags, source, false, code, currentTitle, kind);
                    } else
                    {
                        if(viewItem.getLabel() == null)
                        {
                            if(task == 3 && viewItem.getType() == 2)
                                url = PacketItem.getString(135);
                        } else
                        {
                            url = viewItem.getLabel();
                        }
                        success = viewItem.update(task, url, body.trim(), note, priority, timestamp, flags, source, true, code, currentTitle, kind);
                    }
                }
                catch(Exception e)
                {
                    // A failing update still counts as success, so the notification sound can
                    // still play.
                    success = true;
                    e.printStackTrace();
                }
                // Only mode 3 brings a newly created tab into focus.
                if(mode == 3)
                    selectItem(matchIndex);
            } else
            if(mode > 1)
            {
                // Same itemName==url handling as for a new named tab, but a null code here becomes
                // "0" rather than "-1".
                if(itemName.equals(url))
                {
                    task = 3;
                    if(code == null || code.length() == 0)
                        code = "-1";
                    if(mode == 2)
                        url = PacketItem.getString(135);
                }
                if(code == null)
                    code = "0";
                success = matchedEntry.owner.update(task, url, body.trim(), note, priority, timestamp, flags, source, true, code, currentTitle, kind);
            } else
            {
                // When the message url is just the title, the tab's existing label is used
                // instead.
                if(title.equals(url))
                    url = matchedEntry.owner.getLabel();
                if(code == null)
                    code = "-1";
                success = matchedEntry.owner.update(task, url, body.trim(), note, priority, timestamp, flags, source, true, code, currentTitle, kind);
            }
            // The selected tab loses its attention flag and any other tab gains it, so only unseen
            // tabs light up.
            if(selected == matchIndex)
                toggleItem(matchIndex, false);
            else
                toggleItem(matchIndex, true);
            // The sound plays only when Context flag 2 is 1, the update succeeded, and more than
            // 2000 ms have passed since the last sound. For example, messages at 0, 1500 and 2600
            // ms after the last sound play only at 2600.
            if(Context.getFlag(2) == 1 && success && System.currentTimeMillis() - lastAlertTime > 2000L)
            {
                lastAlertTime = System.currentTimeMillis();
                AlertType.INFO.playSound(owner.display);
            }
        }
    }

    /**
     * Finds the kind 3 or 6 tab whose owner id equals id and posts a status line into it. Status
     * 1, 3 and 4 pick distinct format strings, and any other value uses the default one. Nothing
     * happens when no tab matches.
     */
    public final void setItemStatus(int id, int status)
    {
        synchronized(items)
        {
            int itemCount = items.size();
            CacheWorker matchedEntry = null;
            int matchIndex = -1;
            for(int i = 0; i < itemCount; i++)
            {
                if(((CacheWorker)items.elementAt(i)).count != 3 && ((CacheWorker)items.elementAt(i)).count != 6)
                    continue;
                matchedEntry = (CacheWorker)items.elementAt(i);
                if(matchedEntry.owner.getId() != id)
                    continue;
                matchIndex = i;
                break;
            }

            if(matchIndex != -1)
            {
                ItemData viewItem = matchedEntry.owner;
                String pageTitle = PacketItem.getString(152);
                String pageContent;
                switch(status)
                {
                case 1:
                    pageContent = PacketItem.format(PacketItem.getString(166), matchedEntry.owner.getLabel());
                    break;

                case 3:
                    pageContent = PacketItem.format(PacketItem.getString(164), matchedEntry.owner.getLabel());
                    break;

                case 4:
                    pageContent = PacketItem.format(PacketItem.getString(163), matchedEntry.owner.getLabel());
                    break;

                default:
                    pageContent = PacketItem.format(PacketItem.getString(165), matchedEntry.owner.getLabel());
                    break;
                }
                // This update always uses task 3 and passes the text built above, with its title
                // taken from string 152.
                viewItem.update(3, pageTitle, pageContent, null, (short)1, -1, -1, null, true, "-1", null, 0);
                if(selected != matchIndex)
                    toggleItem(matchIndex, true);
                // Same 2000 ms sound throttle as setItemValue, but without a success check.
                if(Context.getFlag(2) == 1 && System.currentTimeMillis() - lastAlertTime > 2000L)
                {
                    lastAlertTime = System.currentTimeMillis();
                    AlertType.INFO.playSound(owner.display);
                }
            }
        }
    }

    /**
     * Opens a tab for rec, or focuses the existing one. Any entry with an owner is checked, first
     * by description when type is 1 and then by the field that Context.getFieldIndex gives for
     * type.
     */
    public final void addOrUpdateRecord(DataRecord rec, int type, int itemType)
    {
        synchronized(items)
        {
            CacheWorker cacheItem = null;
            int itemCount = items.size();
            int matchIndex = -1;
            for(int i = 0; i < itemCount; i++)
            {
                cacheItem = (CacheWorker)items.elementAt(i);
                if(cacheItem.owner != null)
                {
                    if(type == 1 && cacheItem.owner.matchesType(1, rec.description))
                    {
                        matchIndex = i;
                        break;
                    }
                    int fieldIdx = Context.getFieldIndex(type);
                    if(fieldIdx > -1 && cacheItem.owner.matchesType(type, rec.getAttribute(String.valueOf(fieldIdx))))
                    {
                        matchIndex = i;
                        break;
                    }
                }
            }

            if(matchIndex == -1)
            {
                // The tab kind is 3 when type is 1 and 6 otherwise. The new tab is selected,
                // unless addEntry refuses it because the list is full.
                int recordType = -1;
                switch(1)
                {
                case 1:
                    if(type == 1)
                        recordType = 3;
                    else
                        recordType = 6;
                    break;

                case 2:
                    recordType = 4;
                    break;

                case 3:
                    recordType = 5;
                    break;
                }
                ItemData viewItem = new ItemData(rec, type, null, 1, owner);
                addEntry(recordType, viewItem, null, true);
            } else
            {
                // An existing tab takes the new type, becomes selected, and has its attention flag
                // cleared.
                cacheItem.owner.setKind(type);
                selectItem(matchIndex);
                toggleItem(matchIndex, false);
            }
        }
    }

    /**
     * Finds the first tab whose owner matches key under the slot that Context.toSlot gives for
     * type. It stores txt as that tab's edit value, clears editText, sets state 2 and turns the
     * tab into kind 4.
     */
    public final void markItemEdited(String txt, String key, byte type)
    {
        synchronized(items)
        {
            int matchIndex = -1;
            type = (byte)Context.toSlot(type);
            int itemCount = items.size();
            for(int i = 0; i < itemCount; i++)
            {
                if(((CacheWorker)items.elementAt(i)).owner == null || !((CacheWorker)items.elementAt(i)).owner.matchesKey(type, key))
                    continue;
                matchIndex = i;
                break;
            }

            if(matchIndex != -1)
            {
                ItemData viewItem = ((CacheWorker)items.elementAt(matchIndex)).owner;
                viewItem.setEditValue(txt);
                viewItem.editText = null;
                viewItem.setState(2);
                ((CacheWorker)items.elementAt(matchIndex)).count = 4;
                // Kind 4 shows a different label (string 135), so the selected width is
                // recomputed.
                recalcLayout();
            }
        }
    }

    /**
     * Time of the last notification sound, used to keep sounds at least 2000 ms apart. It starts
     * at construction time, so no sound plays in the first two seconds.
     */
    private long lastAlertTime;
    /**
     * Current pixel width of the selected tab, set by updateListWidth.
     */
    private int selectedWidth;
    private int rowHeight;
    /**
     * Width the selected tab gets when the list overflows, chosen so it plus visibleCount-1 rows
     * fills listBottom exactly.
     */
    private int clipWidth;
    /**
     * Index of the selected tab in items. Readers outside the lock, such as run(), may see it
     * mid-change.
     */
    public int selected;
    /**
     * Inclusive index range of the tabs drawn by paint(). Both are -1 only before the first entry
     * is added.
     */
    private int lastVisible;
    private int firstVisible;
    /**
     * Right limit of the tab strip in pixels, 14 less than the canvas width.
     */
    private int listBottom;
    /**
     * Maximum number of tabs that fit at once, counting the selected tab at its clipped width.
     */
    private int visibleCount;
    /**
     * Ensures the list-full alert appears only once until an entry is removed or the list is
     * reset.
     */
    private boolean limitWarned;
    /**
     * True while a deferred repaint for a kind 1, 2, 7 or 8 tab is pending in the worker thread.
     */
    public boolean redrawPending;
    public boolean idle;
    /**
     * Per-row colour tables filled by loadGradients and indexed by row within the bar.
     */
    private int normalGradient[];
    private int selectedGradient[];
    private int alertGradient[];
    private int backgroundGradient[];
    public int width;
    public int height;
    private Context owner;
    /**
     * Ordered CacheWorker entries. This Vector is also the monitor that guards the selection and
     * window fields.
     */
    public Vector items;
    private RecordCodec store;
}
