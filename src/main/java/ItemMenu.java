/*
 * Drives an in-game item menu drawn with MIDP Graphics: a main menu (buy, sell, heal, exit), bag
 * browsing with per-item actions, and a forge flow that attaches a part to an equipment item.
 * handleKey dispatches each key on the integer state, and the draw methods render the same fields,
 * so both sides share itemIds, itemCursor, mode, subCursor, scrollOffset and the cached
 * wrappedLines. Inside a view, mode 0 moves across categories in the top icon strip and mode 1
 * moves within the chosen category's list. Actions that spend or remove things use a two-press
 * pattern on GameScreen.confirmed: the first press shows a prompt, and a later press with the flag
 * set clears it and acts. Gold, bags and messages live as static state on GameScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu {
    GameCanvas canvas;
    /**
     * Screen code that handleKey switches on: 0 main menu, 1 equipment shop, 2 supply shop, 4
     * sell, 5 bag, 6 bag item actions, 8 forge target list, 9 forge actions.
     */
    int state;
    /**
     * Cursor on the five-entry main menu (0 to 4) and, in states 6 and 9, on actionNames.
     * resetItemList and the action builders put it back to 0.
     */
    int menuCursor = 0;
    /**
     * Set ids shown in the icon strip. itemCursor indexes it, and each id is the key for
     * GameScreen.getBag or Weapon.getShopIds when the list below is filled.
     */
    private int[] itemIds = null;
    private int itemCursor;
    /**
     * 0 while choosing a category in the icon strip, 1 while choosing an entry inside it. The -7
     * key steps from 1 back to 0.
     */
    int mode;
    /**
     * Index of the selected entry in the current category's list, which is either a bag Vector or
     * a shop id array.
     */
    int subCursor;
    /**
     * Labels of the current action menu. handleKey picks the action by comparing these exact
     * strings, so the labels added in states 5 and 8 must match the comparisons made in states 6
     * and 9.
     */
    String[] actionNames = null;
    /**
     * Bag item the action menu works on. During forging it is the target, and savedItem holds the
     * part.
     */
    Weapon selectedItem = null;
    /**
     * Description of the selected entry, wrapped to the panel width. Null means the next draw
     * wraps it again and resets scrollOffset to 0, so handlers set it to null whenever the
     * selection changes.
     */
    String[] wrappedLines = null;
    /**
     * First visible line of wrappedLines. The horizontal keys in mode 1 wrap it around the line
     * count.
     */
    private int scrollOffset = 0;

    /**
     * Owning game screen, used for item lookups, party healing, adding bought items and clearing
     * its itemMenu reference on exit.
     */
    private GameScreen game;

    // Menu state saved while a forge target is being chosen
    private int savedState;
    private int savedSub;
    private int savedItemCursor;
    private Weapon savedItem;
    private int savedMode;
    /**
     * Only the -7 path of state 8 restores these. A finished forge returns to the bag view through
     * resetItemList instead.
     */
    private String[] savedActions;

    /**
     * Drops the current action menu and returns to the list it came from: state 9 goes back to the
     * forge target list (8), and every other state goes to the bag view (5). mode, subCursor and
     * itemCursor are left alone, so the same entry stays selected.
     */
    final void cancelAction() {
        actionNames = null;
        selectedItem = null;
        // The forge action menu returns to the forge list
        if (state == 9) {
            state = 8;
            return;
        }
        state = 5;
    }

    /**
     * Loads every set into the icon strip and opens the bag view in category mode with all cursors
     * at 0. The forge paths call it to rebuild the full itemIds before restoring savedItemCursor,
     * because that cursor was saved against the full list.
     */
    final void resetItemList() {
        menuCursor = 0;
        itemCursor = 0;
        mode = 0;
        subCursor = 0;
        itemIds = new int[Weapon.sets.length];
        for (int idx = 0; idx < itemIds.length; idx++) {
            itemIds[idx] = Weapon.sets[idx].id;
        }
        wrappedLines = null;
        state = 5;
    }

    /**
     * Starts on the main menu (state 0) with its cursor on the first entry.
     */
    public ItemMenu(GameScreen game, GameCanvas canvas, int icons) {
        this.game = game;
        this.canvas = canvas;
        this.state = 0;
        this.menuCursor = 0;
    }

    /**
     * Opens the sell view (state 4) over every set, the same list resetItemList builds. A set with
     * an empty bag draws the no-items text there and cannot be entered.
     */
    private void startSell() {
        menuCursor = 0;
        itemCursor = 0;
        mode = 0;
        subCursor = 0;
        itemIds = new int[Weapon.sets.length];
        for (int idx = 0; idx < itemIds.length; idx++) {
            itemIds[idx] = Weapon.sets[idx].id;
        }
        wrappedLines = null;
        state = 4;
    }

    /**
     * Begins choosing a forge target. The current view is saved first (state, cursors, action
     * labels, and selectedItem as the part). Then itemIds is narrowed to available equipment sets
     * and state 8 opens. Ids pass through the Vector as decimal strings and are parsed back, which
     * keeps the order of Weapon.sets.
     */
    private void startCraft() {
        savedState = state;
        savedItem = selectedItem;
        savedSub = subCursor;
        savedMode = mode;
        savedItemCursor = itemCursor;
        savedActions = actionNames;
        menuCursor = 0;
        itemCursor = 0;
        mode = 0;
        subCursor = 0;
        Vector list = new Vector();
        for (int idx = 0; idx < Weapon.sets.length; idx++) {
            if (Weapon.sets[idx].equipment && Weapon.sets[idx].available) {
                list.addElement(new StringBuffer().append(Weapon.sets[idx].id).toString());
            }
        }
        int size = list.size();
        itemIds = new int[size];
        for (int idx = 0; idx < size; idx++) {
            itemIds[idx] = Integer.parseInt((String) list.elementAt(idx));
        }
        wrappedLines = null;
        state = 8;
    }

    /**
     * Opens the supply shop (state 2) over the sets flagged supplies and available, using the same
     * string round trip as startCraft.
     */
    private void startUseList() {
        menuCursor = 0;
        itemCursor = 0;
        mode = 0;
        subCursor = 0;
        Vector list = new Vector();
        for (int idx = 0; idx < Weapon.sets.length; idx++) {
            if (Weapon.sets[idx].supplies && Weapon.sets[idx].available) {
                list.addElement(new StringBuffer().append(Weapon.sets[idx].id).toString());
            }
        }
        int size = list.size();
        itemIds = new int[size];
        for (int idx = 0; idx < size; idx++) {
            itemIds[idx] = Integer.parseInt((String) list.elementAt(idx));
        }
        wrappedLines = null;
        state = 2;
    }

    /**
     * Draws the 60 by 15 gold box at the top left: the coin icon at (3, 3) and the gold amount
     * beside it at x 10.
     */
    static void drawFrame(Graphics graphics) {
        GameScreen.drawFrame(graphics, 0, 0, 60, 15, false);
        graphics.drawImage(GameScreen.coinImage, 3, 3, 0);
        GameScreen.drawNumber(graphics, GameScreen.gold, 10, 3);
    }

    /**
     * Draws a framed column of lines, one font height apart, starting 5 pixels below y and 30
     * pixels in, with the cursor left of the selected row. The colour is restored at the end so
     * callers keep theirs.
     */
    static void drawTextPanel(Graphics graphics, String[] lines, int x, int y, int panelW, int panelH, int selected) {
        GameScreen.drawFrame(graphics, x, y, panelW, panelH, true);
        int color = graphics.getColor();
        graphics.setColor(255, 255, 255);
        int height = GameCanvas.font.getHeight();

        for (int idx = 0; idx < lines.length; idx++) {
            graphics.drawString(lines[idx], x + 30, y + 5 + idx * height, 0);
        }
        // animTick / 6 % 2 << 1 gives a 0 or 2 pixel nudge that toggles every 6 ticks: ticks 0 to
        // 5 give 0 and ticks 6 to 11 give 2.
        graphics.drawImage(GameScreen.cursorImage, x + 5 + (GameScreen.animTick / 6 % 2 << 1), (y + 5) + selected * height, 0);
        graphics.setColor(color);
    }

    /**
     * Main menu keys. Cursor values 0 to 4 map to equipment shop, supply shop, sell, exit and paid
     * healing. The -7 key exits from any entry.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case -7:
                exitMenu();
                return;
            case -6:
            case -5:
            // Codes -6, -5 and 53 (number key 5) confirm. The same three codes confirm in every
            // state.
            case 53:
                switch (menuCursor) {
                    // Opens the equipment shop (state 1). It filters sets the same way startCraft
                    // does but saves nothing, so -7 there simply returns to the main menu.
                    case 0:
                        menuCursor = 0;
                        itemCursor = 0;
                        mode = 0;
                        subCursor = 0;
                        Vector list = new Vector();
                        for (int idx = 0; idx < Weapon.sets.length; idx++) {
                            if (Weapon.sets[idx].equipment && Weapon.sets[idx].available) {
                                list.addElement(new StringBuffer().append(Weapon.sets[idx].id).toString());
                            }
                        }
                        int size = list.size();
                        itemIds = new int[size];
                        for (int idx = 0; idx < size; idx++) {
                            itemIds[idx] = Integer.parseInt((String) list.elementAt(idx));
                        }
                        wrappedLines = null;
                        state = 1;
                        return;
                    case 1:
                        startUseList();
                        return;
                    case 2:
                        startSell();
                        return;
                    case 3:
                        exitMenu();
                        return;
                    // Healing costs a flat 500 gold. The first press only prompts. On the
                    // confirmed press the check is done in long arithmetic: with 300 gold the
                    // result is -200, so the not-enough message shows and nothing else changes.
                    // Both outcomes set GameScreen.loading.
                    case 4:
                        if (!GameScreen.confirmed) {
                            GameScreen.showMessage("队伍生命全部恢复，收费500金币，是否确定");
                            return;
                        } else {
                            GameScreen.confirmed = false;
                            long gold;
                            if ((gold = GameScreen.gold - 500L) < 0L) {
                                GameScreen.showMessage("钱不够！", null);
                                GameScreen.loading = true;
                                return;
                            } else {
                                GameScreen.gold = gold;
                                game.healParty();
                                GameScreen.showMessage("队伍已经恢复到最佳状态", null);
                            }
                        }
                        GameScreen.loading = true;
                        return;
                    default:
                        return;
                }
            case -2:
            case 56:
                // The cursor wraps: advancing from 4 returns to 0, and stepping back from 0 goes
                // to 4.
                if (++menuCursor >= 5) {
                    menuCursor = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                if (--menuCursor < 0) {
                    menuCursor = 4;
                    return;
                }
                break;
        }
    }

    /**
     * Keys for the two shop states (1 and 2). In mode 0, codes -4 and 54 advance through the
     * categories, -3 and 52 step back, and confirm enters one. In mode 1, -2 and 56 or -1 and 50
     * move through Weapon.getShopIds for the category, and confirm buys the offer under subCursor.
     */
    private void handleListKey(int key) {
        switch (key) {
            case -2:
            case 56:
                // Any move in mode 1 clears wrappedLines, so the next draw wraps the new offer's
                // description. The offer count is read from getShopIds on each press, and a null
                // result leaves the cursor unchanged.
                if (mode == 1) {
                    wrappedLines = null;
                    int[] ids = Weapon.getShopIds(itemIds[itemCursor]);
                    if (ids == null) {
                        return;
                    }
                    if (++subCursor >= ids.length) {
                        subCursor = 0;
                        return;
                    }
                }
                return;
            case -1:
            case 50:
                if (mode == 1) {
                    wrappedLines = null;
                    int[] ids = Weapon.getShopIds(itemIds[itemCursor]);
                    if (ids == null) {
                        return;
                    }
                    if (--subCursor < 0) {
                        subCursor = ids.length - 1;
                        return;
                    }
                }
                return;
            // Back key: from the offers it returns to category mode; from category mode it returns
            // to the main menu with the cursor on the first entry.
            case -7:
                if (mode == 0) {
                    if (state == 8) {
                        resetItemList();
                        state = savedState;
                        subCursor = savedSub;
                        itemCursor = savedItemCursor;
                        mode = savedMode;
                        selectedItem = savedItem;
                        break;
                    }
                    state = 0;
                    menuCursor = 0;
                    return;
                } else if (mode == 1) {
                    mode = 0;
                    subCursor = 0;
                    wrappedLines = null;
                    return;
                }
                return;
            case -6:
            case -5:
            case 53:
                if (mode == 0) {
                    // Entering a shop category always starts at its first offer; a category
                    // without offers is not entered. The purchase price is Weapon.getPrice.
                    if (Weapon.getShopIds(itemIds[itemCursor]).length > 0) {
                        mode = 1;
                    }
                    subCursor = 0;
                    return;
                }
                // Buying follows the confirm pattern. The prompt shows the name and price. The
                // confirmed press reads the price again, refuses when gold would drop below 0, and
                // otherwise deducts it and adds a fresh item from game.newItem. For example, 1000
                // gold and a price of 400 leave 600.
                if (mode == 1) {
                    int[] ids;
                    if ((ids = Weapon.getShopIds(itemIds[itemCursor])) == null) {
                        return;
                    }
                    // The offer id from getShopIds is used for the prompt, the price and the new
                    // item alike.
                    int itemId = ids[subCursor];
                    if (!GameScreen.confirmed) {
                        GameScreen.showMessage(new StringBuffer("是否确定购买 ").append(Weapon.getName(null, itemId, game)).append(" ? 价格 ").append(Weapon.getPrice(itemId, game)).append(" 金币!").toString());
                        return;
                    }
                    GameScreen.confirmed = false;
                    int price = Weapon.getPrice(itemId, game);
                    if (GameScreen.gold - price < 0L) {
                        GameScreen.showText("钱不够！", null);
                        return;
                    }
                    GameScreen.gold -= price;
                    Weapon bought = game.newItem(itemId);
                    game.addItem(bought);
                    GameScreen.showText("购买成功！已经放入行囊", null);
                    return;
                }
                return;
            case -4:
            case 54:
                if (mode == 0) {
                    // The category cursor wraps at both ends of itemIds. For example, advancing
                    // from the last of 8 sets goes back to index 0.
                    if (++itemCursor >= itemIds.length) {
                        itemCursor = 0;
                    }
                    return;
                }
                if (mode == 1) {
                    scrollOffset++;
                    if (scrollOffset >= wrappedLines.length) {
                        scrollOffset = 0;
                    }
                }
                return;
            case -3:
            case 52:
                if (mode == 0) {
                    if (--itemCursor < 0) {
                        itemCursor = itemIds.length - 1;
                    }
                    return;
                }
                if (mode == 1) {
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = wrappedLines.length - 1;
                    }
                }
                return;
        }
    }

    /**
     * Takes one unit of item out of its bag and returns the bag's size afterwards. Supplies, and
     * items in a set whose name contains the quest-item text, act as stacks with level as the
     * count: a stack of 3 drops to 2 and stays, and only the unit that brings it to 0 removes the
     * entry. Any other item is removed at once.
     */
    private int removeItem(Weapon item) {
        int setIndex;
        int itemId = item.index;
        Vector list = GameScreen.getBag(setIndex = Weapon.getSetIndex(itemId, game));
        if (Weapon.isSupply(itemId, game) || Weapon.getSetName(setIndex).indexOf("任务物品") != -1) {
            item.level--;
            if (item.level > 0) {
                return list.size();
            }
        }
        list.removeElement(item);
        return list.size();
    }

    /**
     * Routes a key code to the handler for the current state. States 0, 1 and 2 use helper
     * methods. States 4, 5 and 8 share one pattern of category and entry navigation over bags.
     * States 6 and 9 share the action menu. A state without a case ignores the key.
     */
    final void handleKey(final int key) {
        switch (state) {
            case 0: {
                handleMenuKey(key);
                return;
            }
            // Sell view. Navigation matches the bag view, but confirm on an entry sells it instead
            // of opening an action menu.
            case 4: {
                switch (key) {
                    case -2:
                    case 56:
                        if (this.mode == 1) {
                            this.wrappedLines = null;
                            Vector vector;
                            int size;
                            // A null or empty bag leaves subCursor where it is. Otherwise the
                            // cursor wraps over the bag size; for example, advancing from entry 2
                            // of 3 returns to 0.
                            if ((vector = GameScreen.getBag(this.itemIds[this.itemCursor])) != null && (size = vector.size()) > 0) {
                                if (++this.subCursor >= size) {
                                    this.subCursor = 0;
                                }
                                return;
                            }
                        }
                        return;
                    case -1:
                    case 50:
                        if (this.mode == 1) {
                            this.wrappedLines = null;
                            Vector vector;
                            int size;
                            if ((vector = GameScreen.getBag(this.itemIds[this.itemCursor])) != null && (size = vector.size()) > 0) {
                                if (--this.subCursor < 0) {
                                    this.subCursor = size - 1;
                                }
                                return;
                            }
                        }
                        return;
                    case -7:
                        if (this.mode == 0) {
                            this.state = 0;
                            this.menuCursor = 0;
                            return;
                        }
                        if (this.mode == 1) {
                            this.mode = 0;
                            this.subCursor = 0;
                            break;
                        }
                        if (this.mode == 2) {
                            this.mode = 1;
                            return;
                        }
                        return;
                    case -6:
                    case -5:
                    case 53:
                        if (this.mode == 0) {
                            Vector list;
                            int itemId;
                            // Only a category whose bag holds at least one item can be entered,
                            // and entering always starts at its first entry.
                            if ((list = GameScreen.getBag(itemId = this.itemIds[this.itemCursor])) != null && list.size() > 0) {
                                this.mode = 1;
                                this.subCursor = 0;
                                return;
                            }
                            return;
                        } else if (this.mode == 1) {
                            int itemId;
                            // Sets whose name contains the quest text cannot be sold. The check
                            // runs before any price is shown.
                            if (Weapon.getSetName(itemId = this.itemIds[this.itemCursor]).indexOf("任务") != -1) {
                                GameScreen.showMessage("任务物品不能出售!", null);
                                return;
                            }
                            Vector list;
                            Weapon item = (Weapon) (list = GameScreen.getBag(itemId)).elementAt(this.subCursor);
                            Weapon itemRef = item;
                            ItemMenu menuRef = this;
                            int index = itemRef.index;
                            int level = itemRef.level;
                            // The price uses the item's current level, so a worn item sells for
                            // less. Level 0 gives 0 and falls to the floor of 10.
                            int buyPrice = Weapon.getPrice(index, menuRef.game);
                            int maxUses = Weapon.getMaxUses(index, menuRef.game);
                            int price;
                            // The sell price is buyPrice / 2 / maxUses * level, using integer
                            // division at each step, with a floor of 10. For example, buyPrice 400,
                            // maxUses 5 and level 3 give 200, then 40, then 120. A maxUses of 0
                            // would throw an ArithmeticException.
                            if ((price = buyPrice / 2 / maxUses * level) < 10) {
                                price = 10;
                            }
                            final int sellPrice = price;
                            if (!GameScreen.confirmed) {
                                GameScreen.showMessage(new StringBuffer("是否确定出售 ").append(Weapon.getName(item, item.index, this.game)).append(" ").append(sellPrice).append("?").toString());
                                return;
                            }
                            GameScreen.confirmed = false;
                            // After a confirmed sale the gold is added, the item leaves the bag
                            // and subCursor moves back one, so the entry above becomes selected.
                            // Selling entry 0 drops the cursor to -1, which returns to category
                            // mode and shows the gold gained.
                            GameScreen.gold += sellPrice;
                            list.removeElement(item);
                            if (--this.subCursor < 0) {
                                this.mode = 0;
                                this.subCursor = 0;
                                GameScreen.showText(new StringBuffer("金币增加 ").append(sellPrice).append(" !").toString(), null);
                            }
                            break;
                        } else {
                            return;
                        }
                    case -4:
                    case 54:
                        if (this.mode == 0) {
                            if (++this.itemCursor >= this.itemIds.length) {
                                this.itemCursor = 0;
                                return;
                            }
                            return;
                        } else if (this.mode == 1) {
                            if (++this.scrollOffset >= this.wrappedLines.length) {
                                this.scrollOffset = 0;
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    case -3:
                    case 52:
                        if (this.mode == 0) {
                            if (--this.itemCursor < 0) {
                                this.itemCursor = this.itemIds.length - 1;
                                return;
                            }
                            return;
                        } else if (this.mode == 1) {
                            if (--this.scrollOffset < 0) {
                                this.scrollOffset = this.wrappedLines.length - 1;
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
                // Reached after a back key in mode 1 or after a sale, so the description is
                // wrapped again for whatever is now selected.
                this.wrappedLines = null;
                break;
            }
            case 1: {
                handleListKey(key);
                break;
            }
            case 2: {
                handleListKey(key);
                break;
            }
            // Forge target list, entered from startCraft with itemIds limited to equipment sets.
            // Navigation matches the bag view, but confirm on an entry opens the forge action menu
            // (state 9) instead of the normal one.
            case 8: {
                switch (key) {
                    case -2:
                    case 56:
                        if (this.mode == 1) {
                            this.wrappedLines = null;
                            Vector vector;
                            int size;
                            if ((vector = GameScreen.getBag(this.itemIds[this.itemCursor])) != null && (size = vector.size()) > 0) {
                                if (++this.subCursor >= size) {
                                    this.subCursor = 0;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.mode == 1) {
                            this.wrappedLines = null;
                            Vector vector;
                            int size;
                            if ((vector = GameScreen.getBag(this.itemIds[this.itemCursor])) != null && (size = vector.size()) > 0) {
                                if (--this.subCursor < 0) {
                                    this.subCursor = size - 1;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    case -7:
                        if (this.mode == 0) {
                            if (this.state == 8) {
                                // Backing out of category mode undoes startCraft. resetItemList
                                // restores the full set list first, and then the saved state,
                                // cursors, item and labels bring back the action menu the forge
                                // started from.
                                this.resetItemList();
                                this.state = savedState;
                                this.subCursor = savedSub;
                                this.itemCursor = savedItemCursor;
                                this.mode = savedMode;
                                this.selectedItem = savedItem;
                                this.actionNames = savedActions;
                                break;
                            }
                            break;
                        }
                        if (this.mode == 1) {
                            this.mode = 0;
                            this.subCursor = 0;
                            this.wrappedLines = null;
                            break;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (this.mode == 0) {
                            Vector list;
                            int itemId;
                            if ((list = GameScreen.getBag(itemId = this.itemIds[this.itemCursor])) != null && list.size() > 0) {
                                this.mode = 1;
                                this.subCursor = 0;
                                break;
                            }
                            break;
                        } else {
                            if (this.mode != 1) {
                                break;
                            }
                            int itemId;
                            Vector list;
                            // In the forge list, the chosen item becomes the target. The start
                            // option appears only when isEquipment holds, and cancel is always
                            // present.
                            Weapon item = (Weapon) (list = GameScreen.getBag(itemId = this.itemIds[this.itemCursor])).elementAt(this.subCursor);
                            ItemMenu menuRef = this;
                            this.actionNames = null;
                            menuRef.selectedItem = item;
                            Vector vector = new Vector();
                            if (Weapon.isEquipment(item.index, menuRef.game)) {
                                vector.addElement("开始锻造");
                            }
                            vector.addElement("取消");
                            this.actionNames = new String[vector.size()];
                            vector.copyInto(this.actionNames);
                            vector.removeAllElements();
                            // The action cursor starts on the first label. In state 9,
                            // cancelAction returns to this target list.
                            this.menuCursor = 0;
                            this.state = 9;
                            this.wrappedLines = null;
                            break;
                        }
                    case -4:
                    case 54:
                        if (this.mode == 0) {
                            if (++this.itemCursor >= this.itemIds.length) {
                                this.itemCursor = 0;
                                break;
                            }
                            break;
                        } else if (this.mode == 1) {
                            if (++this.scrollOffset >= this.wrappedLines.length) {
                                this.scrollOffset = 0;
                                break;
                            }
                            break;
                        } else {
                            break;
                        }
                    case -3:
                    case 52:
                        if (this.mode == 0) {
                            if (--this.itemCursor < 0) {
                                this.itemCursor = this.itemIds.length - 1;
                                break;
                            }
                            break;
                        } else if (this.mode == 1) {
                            if (--this.scrollOffset < 0) {
                                this.scrollOffset = this.wrappedLines.length - 1;
                                break;
                            }
                            break;
                        } else {
                            break;
                        }
                }
                break;
            }
            // Bag view, the list opened by resetItemList. Confirm on an entry builds its action
            // menu and moves to state 6.
            case 5: {
                switch (key) {
                    case -2:
                    case 56:
                        if (this.mode == 1) {
                            this.wrappedLines = null;
                            Vector vector;
                            int size;
                            if ((vector = GameScreen.getBag(this.itemIds[this.itemCursor])) != null && (size = vector.size()) > 0) {
                                if (++this.subCursor >= size) {
                                    this.subCursor = 0;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.mode == 1) {
                            this.wrappedLines = null;
                            Vector vector;
                            int size;
                            if ((vector = GameScreen.getBag(this.itemIds[this.itemCursor])) != null && (size = vector.size()) > 0) {
                                if (--this.subCursor < 0) {
                                    this.subCursor = size - 1;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    case -7:
                        // Backing out of category mode leaves the whole menu through exitMenu.
                        if (this.mode == 0) {
                            this.exitMenu();
                            this.menuCursor = 0;
                            break;
                        }
                        if (this.mode == 1) {
                            this.mode = 0;
                            this.subCursor = 0;
                            this.wrappedLines = null;
                            break;
                        }
                        if (this.mode == 2) {
                            this.mode = 1;
                            break;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (this.mode == 0) {
                            Vector list;
                            int itemId;
                            if ((list = GameScreen.getBag(itemId = this.itemIds[this.itemCursor])) != null && list.size() > 0) {
                                this.mode = 1;
                                this.subCursor = 0;
                                break;
                            }
                            break;
                        } else {
                            if (this.mode != 1) {
                                break;
                            }
                            int itemId;
                            Vector list;
                            Weapon item = (Weapon) (list = GameScreen.getBag(itemId = this.itemIds[this.itemCursor])).elementAt(this.subCursor);
                            ItemMenu menuRef = this;
                            this.actionNames = null;
                            menuRef.selectedItem = item;
                            Vector vector = new Vector();
                            // The action list is built from the item's flags. Giving needs level
                            // above 0 and isEquipment. Repair needs only isEquipment. Forging needs
                            // level above 0 and isForgePart. Use applies to supplies with level
                            // above 0 that are not forge parts. Discard depends on the set's
                            // discardable flag. Cancel is always last.
                            if (item.level > 0 && Weapon.isEquipment(item.index, menuRef.game)) {
                                vector.addElement("给予装备");
                            }
                            if (Weapon.isEquipment(item.index, menuRef.game)) {
                                vector.addElement("修理装备");
                            }
                            if (item.level > 0 && Weapon.isForgePart(item.index, menuRef.game)) {
                                vector.addElement("锻造装备");
                            } else if (item.level > 0 && Weapon.isSupply(item.index, menuRef.game)) {
                                vector.addElement("给予使用");
                            }
                            // Whether discard is offered comes from the set, looked up through
                            // getSetIndex, not from the item.
                            if (Weapon.sets[Weapon.getSetIndex(item.index, menuRef.game)].discardable) {
                                vector.addElement("丢弃");
                            }
                            vector.addElement("取消");
                            menuRef.actionNames = new String[vector.size()];
                            vector.copyInto(menuRef.actionNames);
                            vector.removeAllElements();
                            menuRef.menuCursor = 0;
                            // State 6 makes cancelAction come back to this bag view.
                            menuRef.state = 6;
                            menuRef.wrappedLines = null;
                            break;
                        }
                    case -4:
                    case 54:
                        if (this.mode == 0) {
                            if (++this.itemCursor >= this.itemIds.length) {
                                this.itemCursor = 0;
                            }
                            // Changing category in this view also calls Weapon.releaseIcons, which
                            // the sell and forge views do not.
                            Weapon.releaseIcons();
                            break;
                        }
                        // In mode 1 these keys scroll the description instead of moving the entry
                        // cursor, and the offset wraps, so from the last line it returns to 0.
                        if (this.mode == 1 && ++this.scrollOffset >= this.wrappedLines.length) {
                            this.scrollOffset = 0;
                            break;
                        }
                        break;
                    case -3:
                    case 52:
                        if (this.mode == 0) {
                            if (--this.itemCursor < 0) {
                                this.itemCursor = this.itemIds.length - 1;
                            }
                            Weapon.releaseIcons();
                            break;
                        }
                        if (this.mode == 1 && --this.scrollOffset < 0) {
                            this.scrollOffset = this.wrappedLines.length - 1;
                            break;
                        }
                        break;
                }
                break;
            }
            // Action menus. State 6 comes from the bag view and state 9 from the forge target
            // list. Both read the chosen label from actionNames[menuCursor], and -7 backs out
            // through cancelAction.
            case 6:
            case 9: {
                switch (key) {
                    case -7: {
                        this.cancelAction();
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        final ItemMenu menuRef = this;
                        final String action;
                        // Forging pairs savedItem, the part chosen before startCraft, with
                        // selectedItem, the target chosen in state 8.
                        if ((action = this.actionNames[menuRef.menuCursor]).equals("开始锻造")) {
                            // The first press only asks for confirmation and returns. The forge
                            // runs on a later press, once GameScreen.confirmed is true, and the
                            // flag is cleared again below so the next action asks anew.
                            if (!GameScreen.confirmed) {
                                // The prompt names the part first and the target second.
                                GameScreen.showMessage(new StringBuffer("是否确定用 ").append(Weapon.getName(menuRef.savedItem, menuRef.savedItem.index, this.game)).append(" 对 ").append(Weapon.getName(menuRef.selectedItem, menuRef.selectedItem.index, this.game)).append(" 进行锻造?").toString());
                                break;
                            }
                            GameScreen.confirmed = false;
                            final int partIndex;
                            // A part whose index is below 1025 only fits weapons in the series
                            // index / Weapon.itemsPerSet = partIndex / 5 + 4. For example, part 1007 gives
                            // partIndex 7, so 7 / 5 + 4 = 5, and only targets with an index from
                            // 500 to 599 are accepted. Parts at 1025 and above skip both checks.
                            if ((partIndex = menuRef.savedItem.index - 1000) < 25) {
                                if (menuRef.selectedItem.index / Weapon.itemsPerSet < 4 || menuRef.selectedItem.index / Weapon.itemsPerSet > 8) {
                                    GameScreen.showMessage("此部件是武器专用部件！", null);
                                    break;
                                }
                                if (partIndex / 5 + 4 != menuRef.selectedItem.index / Weapon.itemsPerSet) {
                                    GameScreen.showMessage("此武器装备无法使用此部件！", null);
                                    break;
                                }
                            }
                            // Besides the type checks, the target's getForgeCount must stay below
                            // Weapon.getForgeLimit for its index. At the limit the message is
                            // shown and nothing is consumed.
                            if (menuRef.selectedItem.getForgeCount() >= Weapon.getForgeLimit(menuRef.selectedItem.index, menuRef.game)) {
                                GameScreen.showMessage("此装备已经达到锻造次数上限，无法继续锻造！", null);
                                break;
                            }
                            // The part object is added to the target's parts list before
                            // removeItem takes one unit out of the bag. resetItemList then returns
                            // to the bag view in category mode, itemCursor is restored, and
                            // savedItem is cleared so the part is not used again.
                            menuRef.selectedItem.parts.addElement(menuRef.savedItem);
                            menuRef.removeItem(menuRef.savedItem);
                            menuRef.resetItemList();
                            menuRef.itemCursor = menuRef.savedItemCursor;
                            menuRef.mode = 0;
                            menuRef.savedItem = null;
                            GameScreen.showMessage("已经锻造完成！", null);
                            break;
                        } else if (action.equals("丢弃")) {
                            if (!GameScreen.confirmed) {
                                GameScreen.showMessage(new StringBuffer("是否确定丢弃 ").append(Weapon.getName(menuRef.selectedItem, menuRef.selectedItem.index, this.game)).append(" ?").toString());
                                break;
                            }
                            GameScreen.confirmed = false;
                            final int remaining;
                            // A bag left empty closes the action menu and returns to category
                            // mode, because no entry is left to select.
                            if ((remaining = menuRef.removeItem(menuRef.selectedItem)) <= 0) {
                                menuRef.cancelAction();
                                menuRef.mode = 0;
                                menuRef.subCursor = 0;
                                menuRef.wrappedLines = null;
                            } else {
                                // A stack that still has units stays in the list, and so does the
                                // cursor.
                                if (!GameScreen.getBag(menuRef.itemIds[menuRef.itemCursor]).contains(menuRef.selectedItem) && --menuRef.subCursor < 0) {
                                    menuRef.subCursor = 0;
                                }
                                menuRef.cancelAction();
                            }
                            GameScreen.showMessage("已经丢弃", null);
                            break;
                        } else if (action.equals("修理装备")) {
                            // Repair charges for the missing uses. On the confirmed press the cost
                            // is deducted only if gold stays at or above 0; otherwise the press
                            // ends with nothing changed.
                            int price = Weapon.getPrice(menuRef.selectedItem.index, menuRef.game);
                            final int maxUses = Weapon.getMaxUses(menuRef.selectedItem.index, menuRef.game);
                            // The repair price is (maxUses - level) * (price / maxUses / 2),
                            // with a minimum of 100. For example, price 400 and maxUses 5 give 40
                            // per level, so a level-2 item costs 3 * 40 = 120. A fully repaired
                            // item still costs 100.
                            final int perLevel = price / maxUses / 2;
                            int repairCost;
                            if ((repairCost = (maxUses - menuRef.selectedItem.level) * perLevel) < 100) {
                                repairCost = 100;
                            }
                            if (!GameScreen.confirmed) {
                                GameScreen.showMessage(new StringBuffer("完全修理此装备需要").append(repairCost).append("金币，是否确定？").toString());
                                break;
                            }
                            GameScreen.confirmed = false;
                            if (GameScreen.gold - repairCost < 0L) {
                                break;
                            }
                            GameScreen.gold -= repairCost;
                            // Repair restores level to the maximum uses, so level works as
                            // durability that drops toward the broken state.
                            menuRef.selectedItem.level = Weapon.getMaxUses(menuRef.selectedItem.index, menuRef.game);
                            GameScreen.showMessage("已经完全修复！", null);
                            menuRef.cancelAction();
                            break;
                        } else if (action.equals("取消")) {
                            menuRef.cancelAction();
                            break;
                        } else if (action.equals("给予装备")) {
                            menuRef.game.chooseEquipTarget();
                            break;
                        } else if (action.equals("锻造装备")) {
                            // Forging from the bag starts with the part: startCraft saves it as
                            // savedItem, and the target is then picked in state 8.
                            menuRef.startCraft();
                            GameScreen.showMessage("选择您要锻造的装备!", null);
                            break;
                        } else {
                            if (action.equals("给予使用")) {
                                int itemId;
                                int setIndex = Weapon.getSetIndex(itemId = menuRef.selectedItem.index, menuRef.game);
                                // Items with index 9 and index 10 only show an explanatory message
                                // here. Every other item goes to game.chooseUseTarget.
                                if (menuRef.selectedItem.index == 9) {
                                   GameScreen.showMessage("钥匙只能在开启宝箱时使用", null);
                                }else if(menuRef.selectedItem.index == 10) {
                                    GameScreen.showMessage("游戏牌子无法直接使用，只能去相关NPC处才可使用", null);
                                }else {
                                    menuRef.game.chooseUseTarget();
                                }
                            }
                            break;
                        }
                    }
                    case -2:
                    case 56: {
                        // The action cursor wraps over the label count. For example, with 3
                        // labels, advancing from 2 returns to 0.
                        if (++this.menuCursor >= this.actionNames.length) {
                            this.menuCursor = 0;
                            break;
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        if (--this.menuCursor < 0) {
                            this.menuCursor = this.actionNames.length - 1;
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * With no dialog open, the event log is popped. Otherwise the dialog is closed and the hand
     * updated. Either way, clearing itemMenu closes this menu.
     */
    private void exitMenu() {
        if (GameScreen.shopNode == null) {
            GameScreen.popState();
        } else {
            GameScreen.closeNode(GameScreen.shopNode);
            game.continueScript();
        }
        // Both exit paths release the weapon icons before the menu reference is cleared.
        Weapon.releaseIcons();
        game.itemMenu = null;
    }

    /**
     * Draws the bag and sell views from top to bottom: gold box, icon strip at y 15, item list
     * from y 37, and a 40-pixel panel at the bottom. The panel shows the selected set's name in
     * mode 0 and the selected item's scrolling description in mode 1. The colour is restored at
     * the end.
     */
    final void drawItemPage(Graphics graphics) {
        final int width = canvas.getWidth();
        final int color = graphics.getColor();
        GameScreen.drawBackground(graphics);
        drawFrame(graphics);
        GameScreen.drawFrame(graphics, 0, 15, canvas.getWidth(), 20, true);
        drawItemIcons(graphics, 0, width, 15);
        GameScreen.drawFrame(graphics, 0, canvas.getHeight() - 40, width, 40, false);
        graphics.setColor(255, 255, 255);
        if (this.mode != 0) {
            // The description is wrapped once per selection and cached. Key handlers clear the
            // cache to force a fresh wrap and a reset of scrollOffset.
            if (this.wrappedLines == null) {
                final Weapon item;
                this.wrappedLines = DrawUtil.wrapText(Weapon.getDescription(item = (Weapon) GameScreen.getBag(this.itemIds[this.itemCursor]).elementAt(this.subCursor), item.index, this.game), width - 10);
                this.scrollOffset = 0;
            }
            final int height = GameCanvas.font.getHeight();
            // The panel fits 37 / font height rows, and half the leftover pixels go above them. A
            // 12-pixel font gives 3 rows with 1 spare pixel, and rowRem / 2 rounds that to 0, so
            // rows start at listY + 3 + row * 12.
            final int rows = 37 / height;
            final int rowRem = 37 - rows * height;
            final int listY = canvas.getHeight() - 40;
            // Arrows at the left and right edges show that lines exist before or after the visible
            // window. They bob 0 or 2 pixels, switching every 4 ticks.
            if (this.scrollOffset > 0) {
                DrawUtil.drawTile(GameScreen.display, graphics, GameScreen.sideArrowImage, 0 + (GameScreen.animTick / 4 % 2 << 1), canvas.getHeight() - 40 + 10 + (20 - GameScreen.sideArrowImage.getHeight() >> 1), 8, 14, 0);
            }
            if (this.scrollOffset < this.wrappedLines.length - 1) {
                DrawUtil.drawTile(GameScreen.display, graphics, GameScreen.sideArrowImage, width + 0 - 8 - (GameScreen.animTick / 4 % 2 << 1), canvas.getHeight() - 40 + 10 + (20 - GameScreen.sideArrowImage.getHeight() >> 1), 8, 14, 1);
            }
            for (int row = 0; row < rows; ++row) {
                // Rows past the end of the text stay empty; they do not wrap around.
                if (this.scrollOffset + row < this.wrappedLines.length) {
                    DrawUtil.drawText(graphics, this.wrappedLines[this.scrollOffset + row], 10, listY + 3 + row * height + rowRem / 2, 0);
                }
            }
        } else {
            String name = Weapon.getSetName(this.itemIds[this.itemCursor]);
            if (this.state == 4) {
                name = new StringBuffer("卖 ").append(name).toString();
            }
            // Subtraction binds tighter than >>, so x is (canvas width - text width) / 2, and y
            // centres one font line in the bottom 40 pixels. For a 320-pixel canvas and a 12-pixel
            // font, y is 320 - 12 - 14 = 294.
            graphics.drawString(name, canvas.getWidth() - GameCanvas.font.stringWidth(name) >> 1, canvas.getHeight() - GameCanvas.font.getHeight() - (40 - GameCanvas.font.getHeight() >> 1), 0);
        }
        // The list height is the canvas height minus the 15-pixel gold box, 20-pixel strip, 4
        // pixels of gaps and the 40-pixel panel, for example 320 - 79 = 241.
        final int listH = canvas.getHeight() - 20 - 4 - 40 - 15;
        GameScreen.drawFrame(graphics, 0, 37, width, listH, false);
        drawItemList(graphics, GameScreen.getBag(this.itemIds[this.itemCursor]), 5, 42, canvas.getWidth() - 10, listH - 10, this.subCursor, this.mode == 1, 16);
        GameScreen.drawCornerButtons(graphics, true, true);
        graphics.setColor(color);
    }

    /**
     * Draws either the forge target list (state 8), with entries and descriptions from the bag, or
     * a shop view, with each offer from getShopIds listed with its price. The bottom panel grows
     * from 45 to 60 pixels on canvases at least 300 pixels tall.
     */
    final void drawTradePage(Graphics graphics) {
        final int width = canvas.getWidth();
        final int color = graphics.getColor();
        GameScreen.drawBackground(graphics);
        drawFrame(graphics);
        GameScreen.drawFrame(graphics, 0, 15, canvas.getWidth(), 20, true);
        drawItemIcons(graphics, 0, width, 15);
        int panelH = 45;
        if (canvas.getHeight() >= 300) {
            panelH = 60;
        }
        GameScreen.drawFrame(graphics, 0, canvas.getHeight() - panelH, width, panelH, false);
        graphics.setColor(255, 255, 255);
        if (this.mode != 0) {
            if (this.wrappedLines == null) {
                int[] ids = Weapon.getShopIds(this.itemIds[this.itemCursor]);
                String desc;
                if (this.state == 8) {
                    final Weapon item;
                    // In state 8 the description belongs to the bag item at subCursor. Otherwise
                    // it belongs to the offer id at subCursor, with no item instance.
                    desc = Weapon.getDescription(item = (Weapon) GameScreen.getBag(this.itemIds[this.itemCursor]).elementAt(this.subCursor), item.index, this.game);
                } else {
                    desc = Weapon.getDescription(null, ids[this.subCursor], this.game);
                }
                this.wrappedLines = DrawUtil.wrapText(desc, width - 10);
                this.scrollOffset = 0;
            }
            final int height = GameCanvas.font.getHeight();
            if (this.scrollOffset > 0) {
                DrawUtil.drawTile(GameScreen.display, graphics, GameScreen.sideArrowImage, 0 + (GameScreen.animTick / 4 % 2 << 1), canvas.getHeight() - panelH + (panelH - GameScreen.sideArrowImage.getHeight() >> 1), 8, 14, 0);
            }
            if (this.scrollOffset < this.wrappedLines.length - 1) {
                DrawUtil.drawTile(GameScreen.display, graphics, GameScreen.sideArrowImage, width + 0 - 8 - (GameScreen.animTick / 4 % 2 << 1), canvas.getHeight() - panelH + (panelH - GameScreen.sideArrowImage.getHeight() >> 1), 8, 14, 1);
            }
            // With panelH 60 and a 14-pixel font, (60 - 3) / 14 gives 4 rows and 1 leftover pixel.
            final int rows = (panelH - 3) / height;
            final int rowRem = panelH - 3 - rows * height;
            final int rowBase = canvas.getHeight() - panelH;
            for (int row = 0; row < rows; ++row) {
                if (this.scrollOffset + row < this.wrappedLines.length) {
                    DrawUtil.drawText(graphics, this.wrappedLines[this.scrollOffset + row], 10, rowBase + 3 + row * height + rowRem / 2, 0);
                }
            }
        } else {
            String prefix;
            if (this.state == 8) {
                prefix = "锻造 ";
            } else {
                prefix = "买 ";
            }
            final String text = new StringBuffer(String.valueOf(prefix)).append(Weapon.getSetName(this.itemIds[this.itemCursor])).toString();
            graphics.drawString(text, canvas.getWidth() - GameCanvas.font.stringWidth(text) >> 1, canvas.getHeight() - GameCanvas.font.getHeight() - (panelH - GameCanvas.font.getHeight() >> 1), 0);
        }
        // Same layout as drawItemPage with panelH in place of the fixed 40, for example 320 - 20 -
        // 4 - 60 - 15 = 221.
        final int listH = canvas.getHeight() - 20 - 4 - panelH - 15;
        GameScreen.drawFrame(graphics, 0, 37, width, listH, false);
        if (this.state == 8) {
            drawItemList(graphics, GameScreen.getBag(this.itemIds[this.itemCursor]), 5, 42, canvas.getWidth() - 10, listH - 10, this.subCursor, this.mode == 1, 16);
        } else {
            drawIdList(graphics, Weapon.getShopIds(this.itemIds[this.itemCursor]), 5, 42, canvas.getWidth() - 10, listH - 10, this.subCursor, this.mode == 1, 16, 16);
        }
        GameScreen.drawCornerButtons(graphics, true, true);
        graphics.setColor(color);
    }

    /**
     * Draws a scrolling list of bag items. Each row shows the icon with its frame, the name in the
     * colour from getNameColor, and at the right either the level or the broken text when level is
     * 0 or less. Rows are max(font height, 16) pixels tall, and an empty bag draws the no-items
     * text instead.
     */
    private void drawItemList(final Graphics graphics, final Vector list, final int x, final int y, final int panelW, final int panelH, final int selected, final boolean hasCursor, final int extra) {
        final int color = graphics.getColor();
        graphics.setColor(255, 255, 255);
        if (list.size() > 0) {
            final int height = GameCanvas.font.getHeight();
            final int visibleRows = panelH / ((height > 16) ? height : 16);
            final int size = list.size();
            int firstRow;
            int lastRow;
            // The window keeps the selection visible. Until the selection passes the first page,
            // rows start at 0; after that the selection sits on the last visible row. With 5
            // visible rows, 10 items and selected 7, firstRow is 3 and lastRow is 8.
            if (selected < visibleRows) {
                firstRow = 0;
                lastRow = ((visibleRows + 0 < size) ? (visibleRows + 0) : size);
            } else {
                lastRow = ((firstRow = selected - (visibleRows - 1)) + visibleRows < size) ? (firstRow + visibleRows) : size;
            }
            // Rows start at y 45, 8 pixels inside the list frame that both page methods draw at y
            // 37.
            int rowY = 45;
            for (int idx = firstRow; idx < lastRow; ++idx) {
                Weapon item = (Weapon) list.elementAt(idx);
                // The cursor is drawn only in entry mode and is nudged 0 or 3 pixels, switching
                // every 6 ticks.
                if (selected == idx && hasCursor) {
                    graphics.drawImage(GameScreen.cursorImage, 5 + (hasCursor ? (GameScreen.animTick / 6 % 2 * 3) : 0) - 4, rowY + (16 - GameScreen.cursorImage.getHeight()) / 2, 0);
                }
                DrawUtil.drawTile(GameScreen.display, graphics, Weapon.getIcon(item.index, game), 21, rowY, 16, 16, Weapon.getImageId(item.index, game));
                graphics.drawImage(game.itemFrameImage, 21, rowY, 0);
                final String name = Weapon.getName(item, item.index, game);
                final int[] attrs = Weapon.getNameColor(item.index, game);
                graphics.setColor(attrs[0], attrs[1], attrs[2]);
                graphics.drawString(name, 39, rowY + (16 - height) / 2, 0);
                if (item.level > 0) {
                    // The level number sits 33 pixels in from the right edge of the panel area,
                    // lowered by (height - 9) / 2 to centre it against the text line.
                    GameScreen.drawNumber(graphics, item.level, panelW + 5 - 33, rowY + (16 - height) / 2 + (height - 9 >> 1));
                } else {
                    graphics.drawString("坏", panelW + 5 - 33, rowY, 0);
                }
                // Each row advances by the larger of the font height and the 16-pixel icon.
                rowY += ((height > 16) ? height : 16);
            }
            // Arrows above the list (y 36) and below it (panelH + 42) mark hidden rows before
            // firstRow or from lastRow on.
            if (firstRow > 0) {
                DrawUtil.drawTile(GameScreen.display, graphics, GameScreen.scrollArrowImage, canvas.getWidth() - 14 >> 1, 36 - (GameScreen.animTick / 6 % 2 << 1), 10, 7, 0);
            }
            if (lastRow < size) {
                DrawUtil.drawTile(GameScreen.display, graphics, GameScreen.scrollArrowImage, canvas.getWidth() - 14 >> 1, panelH + 42 - (GameScreen.animTick / 6 % 2 << 1), 10, 7, 1);
            }
        } else {
            final String text = "无物品";
            graphics.drawString(text, 5 + (panelW - GameCanvas.font.stringWidth(text) >> 1), 62, 0);
        }
        graphics.setColor(color);
    }

    /**
     * Draws the visible slice of itemIds as 16-pixel icons across the strip, using the same
     * windowing as the lists. columns is width / 16, and half the leftover width shifts the icons
     * to centre them. For width 240 that gives 15 columns and no remainder, so slot n sits at x
     * 16n + 4.
     */
    private void drawItemIcons(final Graphics graphics, final int x, final int width, final int y) {
        final int columns = width / 16;
        final int rem = width % 16;
        final int length = itemIds.length;
        int firstCol;
        int lastCol;
        if (itemCursor < columns) {
            firstCol = 0;
            lastCol = ((0 + columns < length) ? (0 + columns) : length);
        } else {
            // With 15 columns, 20 sets and itemCursor 17, the strip shows sets 3 through 17 with
            // the selection on the last slot.
            lastCol = ((firstCol = itemCursor - (columns - 1)) + columns < length) ? (firstCol + columns) : length;
        }
        int slot = 0;
        for (int idx = firstCol; idx < lastCol; ++idx) {
            int itemId;
            int frame = Weapon.getSetImageId(itemId = itemIds[idx], game);
            // In category mode the selected icon is lifted 1 or 3 pixels, switching every 4 ticks.
            // In entry mode every icon sits at y 18.
            DrawUtil.drawTile(GameScreen.display, graphics, game.weaponIconImage, 0 + (slot << 4) + rem / 2 + 4, 18 - ((mode == 0) ? ((itemCursor == idx) ? ((GameScreen.animTick / 4 % 2 << 1) + 1) : 0) : 0), 16, 16, frame);
            ++slot;
        }
        // Side arrows appear only while a category is being chosen.
        if (mode == 0) {
            if (firstCol > 0) {
                DrawUtil.drawTile(GameScreen.display, graphics, GameScreen.sideArrowImage, 0 + (GameScreen.animTick / 6 % 2 << 1), 18, 8, 14, 0);
            }
            if (lastCol < length) {
                DrawUtil.drawTile(GameScreen.display, graphics, GameScreen.sideArrowImage, canvas.getWidth() - 8 - (GameScreen.animTick / 6 % 2 << 1), 18, 8, 14, 1);
            }
        }
    }

    /**
     * Draws shop offers from an id array with the same windowing as drawItemList, but each row
     * shows a coin icon and Weapon.getPrice for the id instead of a level.
     */
    private void drawIdList(final Graphics graphics, final int[] ids, final int x, final int y, final int panelW, final int panelH, final int selected, final boolean hasCursor, final int extra, final int extra2) {
        final int color = graphics.getColor();
        graphics.setColor(255, 255, 255);
        if (ids.length > 0) {
            final int height = GameCanvas.font.getHeight();
            final int visibleRows = panelH / ((height > 16) ? height : 16);
            final int length = ids.length;
            int firstRow;
            int lastRow;
            if (selected < visibleRows) {
                firstRow = 0;
                lastRow = ((visibleRows + 0 < length) ? (visibleRows + 0) : length);
            } else {
                lastRow = ((firstRow = selected - (visibleRows - 1)) + visibleRows < length) ? (firstRow + visibleRows) : length;
            }
            int rowY = 45;
            for (int idx = firstRow; idx < lastRow; ++idx) {
                final int itemId = ids[idx];
                if (selected == idx && hasCursor) {
                    graphics.drawImage(GameScreen.cursorImage, 5 + (hasCursor ? (GameScreen.animTick / 6 % 2 * 3) : 0) - 4, rowY + (16 - GameScreen.cursorImage.getHeight()) / 2, 0);
                }
                DrawUtil.drawTile(GameScreen.display, graphics, Weapon.getIcon(itemId, game), 21, rowY, 16, 16, Weapon.getImageId(itemId, game));
                graphics.drawImage(game.itemFrameImage, 21, rowY, 0);
                final String name = Weapon.getName(null, itemId, game);
                final int[] attrs = Weapon.getNameColor(itemId, game);
                graphics.setColor(attrs[0], attrs[1], attrs[2]);
                graphics.drawString(name, 39, rowY + (16 - height) / 2, 0);
                // power holds the shop price, drawn just right of the coin icon.
                final int power = Weapon.getPrice(itemId, game);
                graphics.drawImage(GameScreen.coinImage, panelW + 5 - 43, rowY + (16 - height) / 2 + (height - 9 >> 1), 0);
                GameScreen.drawNumber(graphics, power, panelW + 5 - 33, rowY + (16 - height) / 2 + (height - 9 >> 1));
                rowY += ((height > 16) ? height : 16);
            }
            if (firstRow > 0) {
                DrawUtil.drawTile(GameScreen.display, graphics, GameScreen.scrollArrowImage, canvas.getWidth() - 14 >> 1, 36 - (GameScreen.animTick / 6 % 2 << 1), 10, 7, 0);
            }
            if (lastRow < length) {
                DrawUtil.drawTile(GameScreen.display, graphics, GameScreen.scrollArrowImage, canvas.getWidth() - 14 >> 1, panelH + 42 - (GameScreen.animTick / 6 % 2 << 1), 10, 7, 1);
            }
        } else {
            final String text = "无物品";
            graphics.drawString(text, 5 + (panelW - GameCanvas.font.stringWidth(text) >> 1), 62, 0);
        }
        graphics.setColor(color);
    }
}
