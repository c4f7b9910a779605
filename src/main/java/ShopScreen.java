/*
 * Runs the shop screen as a state machine. The state field decides which key handler handleKey
 * calls and which page paint draws. The open*Page methods fill categoryIds with category ids for
 * the icon row and reset the shared cursor fields. In each list page, subState 0 moves cursor
 * across the tabs and subState 1 moves itemIndex through the tab's items. detailLines holds the
 * wrapped description, built lazily by the painters and set to null by the handlers whenever the
 * focused item changes. Buying, selling, repairing, discarding, upgrading and healing use two
 * presses: the first press asks via GameScreen.askConfirm, and a later press made while
 * GameScreen.confirmPending is set carries out the action.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ShopScreen {
   /**
    * Owning GameScreen. It draws the background, creates, adds, uses and sells items, and is
    * passed to most Action lookups. exitShop clears its shopScreen field.
    */
   GameScreen game;
   /**
    * Its width and height drive every layout calculation in the paint methods.
    */
   GameCanvas canvas;
   /**
    * Row index in whichever popup is open: the five fixed entries of the main menu in STATE_MAIN,
    * or menuLabels in the item and upgrade menus. Every method that opens a page or menu resets it
    * to 0.
    */
   int selectedIndex = 0;
   /**
    * The only value tested is 2, in openPropsPage.
    */
   int startMode = 0;
   /**
    * Category ids shown as the icon row, with cursor as the index into it. Each open*Page method
    * rebuilds the array with its own filter, so cursor is only meaningful against the array built
    * by the most recent open.
    */
   int[] categoryIds = null;
   int cursor;
   /**
    * 0 while the icon row has focus, 1 while the item list has focus. The list and sell handlers
    * also step back from 2 to 1 on the exit key.
    */
   int subState;
   /**
    * Selected row of the current tab. It indexes Action.getShopItems of the tab on the buy and
    * material pages, and the tab's inventory Vector on the sell, list and upgrade pages.
    */
   int itemIndex;
   int pageIndex;
   int state;
   /**
    * Values held in state. handleKey and paint both switch on them, and BUY and MATERIAL share one
    * key handler, as do ITEM_MENU and CONFIRM.
    */
   final int STATE_MAIN = 0;
   final int STATE_BUY = 1;
   final int STATE_MATERIAL = 2;
   final int STATE_SELL = 4;
   final int STATE_ITEM_LIST = 5;
   final int STATE_ITEM_MENU = 6;
   final int STATE_ACTION = 7;
   final int STATE_UPGRADE = 8;
   final int STATE_CONFIRM = 9;
   /**
    * Labels of the popup menu. executeMenuAction picks its branch by comparing the chosen label
    * with string literals, so the labels added in openItemMenu and openUpgradeMenu must match
    * those literals character for character.
    */
   String[] menuLabels = null;
   /**
    * Item the popup menu acts on. In the upgrade menu it is the equipment chosen as the upgrade
    * target.
    */
   Action selectedItem = null;
   /**
    * Description of the focused item wrapped to the dialog width. null tells the painter to
    * rebuild it, which also resets detailScroll to 0.
    */
   String[] detailLines = null;
   /**
    * First visible line of detailLines. The horizontal keys step it in subState 1 and wrap at both
    * ends.
    */
   int detailScroll = 0;
   /**
    * Snapshot saved by openUpgradePage of the item menu that led to the upgrade page.
    * handleUpgradeKey restores it on the way back, and prevItem is the item that executeMenuAction
    * attaches to the chosen equipment.
    */
   int prevState;
   int prevItemIndex;
   int prevCursor;
   Action prevItem;
   int prevSubState;
   String[] prevMenuLabels;

   /**
    * The screen always opens on the main menu with its first entry selected, whatever startMode
    * is.
    */
   public ShopScreen(GameScreen game, GameCanvas canvas, int startMode) {
      this.game = game;
      this.canvas = canvas;
      this.startMode = startMode;
      this.state = this.STATE_MAIN;
      this.selectedIndex = 0;
   }

   /**
    * Leaves the popup menu. The upgrade menu (STATE_CONFIRM) returns to the upgrade list, and any
    * other menu returns to the item list. The list's cursor, subState and itemIndex are left as
    * they were, so the same row stays selected.
    */
   void cancel() {
      this.menuLabels = null;
      this.selectedItem = null;
      if(this.state == this.STATE_CONFIRM) {
         this.state = this.STATE_UPGRADE;
      } else {
         this.state = this.STATE_ITEM_LIST;
      }

   }

   /**
    * Builds the popup shown after an upgrade target is picked. The first label appears only when
    * the target is equipment, and the last label is the cancel entry, so the menu is never empty.
    */
   void openUpgradeMenu(Action item) {
      this.menuLabels = null;
      // This overwrites selectedItem, but prevItem still holds the item that opened the upgrade
      // page. executeMenuAction needs both of them.
      this.selectedItem = item;
      Vector menu = new Vector();
      if(Action.isEquipment(item.id, this.game)) {
         menu.addElement("B\u1eaft\u00a0\u0111\u1ea7u\u00a0c\u01b0\u1eddng\u00a0h\u00f3a");
      }

      menu.addElement("H\u1ee7y");
      this.menuLabels = new String[menu.size()];
      menu.copyInto(this.menuLabels);
      menu.removeAllElements();
      this.selectedIndex = 0;
      menu = null;
      // STATE_CONFIRM routes keys to handleMenuKey and drawing to paintMenuPage, the same as the
      // item menu, and cancel uses it to return to the upgrade list.
      this.state = this.STATE_CONFIRM;
      this.detailLines = null;
   }

   /**
    * Builds the item's popup menu from its properties. For example, equipment with count 0 gets
    * only the repair label, then the discard label if its category allows it, then cancel. The
    * cancel label is always added last, so handleMenuKey never wraps over an empty array.
    */
   void openItemMenu(Action item) {
      this.menuLabels = null;
      this.selectedItem = item;
      Vector menu = new Vector();
      if(item.count > 0 && Action.isEquipment(item.id, this.game)) {
         menu.addElement("B\u00e1n\u00a0trang\u00a0b\u1ecb");
      }

      if(Action.isEquipment(item.id, this.game)) {
         menu.addElement("S\u1eeda\u00a0trang\u00a0b\u1ecb");
      }

      // The upgrade and use labels exclude each other: an upgradable item with units left never
      // gets the use label.
      if(item.count > 0 && Action.isUpgradable(item.id, this.game)) {
         menu.addElement("C\u01b0\u1eddng\u00a0h\u00f3a\u00a0trang\u00a0b\u1ecb");
      } else if(item.count > 0 && (Action.isUsable(item.id, this.game) || Action.isEquipment(item.id, this.game))) {
         // Ids from 100 through 200 inclusive never get the use label, even when usable.
         if(item.id < 100 || item.id > 200) {
            menu.addElement("Trao\u00a0s\u1eed\u00a0d\u1ee5ng");
         }
      }

      if(Action.groups[Action.getCategory(item.id, this.game)].discardable) {
         menu.addElement("V\u1ee9t\u00a0b\u1ecf");
      }

      // Copying into a fixed array keeps the label order used by selectedIndex and
      // executeMenuAction.
      menu.addElement("H\u1ee7y");
      this.menuLabels = new String[menu.size()];
      menu.copyInto(this.menuLabels);
      menu.removeAllElements();
      this.selectedIndex = 0;
      menu = null;
      this.state = this.STATE_ITEM_MENU;
      this.detailLines = null;
   }

   /**
    * Opens the inventory list with a tab for every group, in Action.groups order. handleListKey
    * handles its keys.
    */
   void openPropsPage() {
      this.selectedIndex = 0;
      this.cursor = 0;
      this.subState = 0;
      this.itemIndex = 0;
      this.pageIndex = 0;
      // Holds one id per group, so on this page cursor equals the group's position in
      // Action.groups.
      this.categoryIds = new int[Action.groups.length];

      int i;
      for(i = 0; i < this.categoryIds.length; ++i) {
         this.categoryIds[i] = Action.groups[i].id;
      }

      // In battle (startMode 2) the tab opens on the category whose name matches. Otherwise
      // it stays on the first category.
      if(this.startMode == 2) {
         for(i = 0; i < this.categoryIds.length; ++i) {
            if(Action.getCategoryName(this.categoryIds[i]).equals("\u0110\u1ea1o\u00a0c\u1ee5")) {
               this.cursor = i;
               break;
            }
         }
      }

      this.detailLines = null;
      this.state = this.STATE_ITEM_LIST;
   }

   /**
    * Same tab set as the props page, but handled by handleSellKey, whose exit key returns to the
    * main menu instead of leaving the shop.
    */
   void openSellPage() {
      this.selectedIndex = 0;
      this.cursor = 0;
      this.subState = 0;
      this.itemIndex = 0;
      this.pageIndex = 0;
      this.categoryIds = new int[Action.groups.length];

      for(int i = 0; i < this.categoryIds.length; ++i) {
         this.categoryIds[i] = Action.groups[i].id;
      }

      this.detailLines = null;
      this.state = this.STATE_SELL;
   }

   /**
    * Switches the item menu to a list of equipment tabs to choose the upgrade target. The fields
    * saved first are what handleUpgradeKey and executeMenuAction read later.
    */
   void openUpgradePage() {
      // The snapshot must be taken before the resets below, otherwise the values to restore would
      // already be zero.
      this.prevState = this.state;
      this.prevItem = this.selectedItem;
      this.prevItemIndex = this.itemIndex;
      this.prevSubState = this.subState;
      this.prevCursor = this.cursor;
      this.prevMenuLabels = this.menuLabels;
      this.selectedIndex = 0;
      this.cursor = 0;
      this.subState = 0;
      this.itemIndex = 0;
      this.pageIndex = 0;
      Vector list = new Vector();

      int i;
      for(i = 0; i < Action.groups.length; ++i) {
         // Only groups flagged both equipment and inShop become tabs. Each id is stored as its
         // decimal string and parsed back below, which keeps the groups order.
         if(Action.groups[i].equipment && Action.groups[i].inShop) {
            list.addElement("" + Action.groups[i].id);
         }
      }

      this.categoryIds = new int[list.size()];

      for(i = 0; i < this.categoryIds.length; ++i) {
         this.categoryIds[i] = Integer.parseInt((String)list.elementAt(i));
      }

      this.detailLines = null;
      this.state = this.STATE_UPGRADE;
   }

   /**
    * Uses the same equipment-and-inShop filter as openUpgradePage but saves nothing, because the
    * buy page returns to the main menu.
    */
   void openBuyPage() {
      this.selectedIndex = 0;
      this.cursor = 0;
      this.subState = 0;
      this.itemIndex = 0;
      this.pageIndex = 0;
      Vector tempItems = new Vector();

      int i;
      for(i = 0; i < Action.groups.length; ++i) {
         if(Action.groups[i].equipment && Action.groups[i].inShop) {
            tempItems.addElement("" + Action.groups[i].id);
         }
      }

      this.categoryIds = new int[tempItems.size()];

      for(i = 0; i < this.categoryIds.length; ++i) {
         this.categoryIds[i] = Integer.parseInt((String)tempItems.elementAt(i));
      }

      this.detailLines = null;
      this.state = this.STATE_BUY;
   }

   /**
    * Tabs here need the goods and inShop flags and also a category name equal to one of three
    * fixed labels. A group with the flags but another name is left out.
    */
   void openMaterialPage() {
      this.selectedIndex = 0;
      this.cursor = 0;
      this.subState = 0;
      this.itemIndex = 0;
      this.pageIndex = 0;
      Vector list = new Vector();

      int i;
      for(i = 0; i < Action.groups.length; ++i) {
         if(Action.groups[i].goods && Action.groups[i].inShop) {
            String name = Action.getCategoryName(Action.groups[i].id);
            if(name.equals("Nguy\u00ean\u00a0li\u1ec7u") || name.equals("\u0110\u1ea1o\u00a0c\u1ee5") || name.equals("Ng\u1ecdc")) {
               list.addElement("" + Action.groups[i].id);
            }
         }
      }

      this.categoryIds = new int[list.size()];

      for(i = 0; i < this.categoryIds.length; ++i) {
         this.categoryIds[i] = Integer.parseInt((String)list.elementAt(i));
      }

      this.detailLines = null;
      this.state = this.STATE_MATERIAL;
   }

   /**
    * Static, so it reads only GameScreen statics: an 85 by 17 panel at the top-left corner with
    * the coin icon and the current money.
    */
   static void drawHeader(Graphics g) {
      GameScreen.drawPanel(g, 0, 0, 85, 17, false);
      g.drawImage(GameScreen.coinIcon, 3, 3, 0);
      GameScreen.drawSmallNumber(g, GameScreen.money, 10, 3);
   }

   void drawMainMenu(Graphics g) {
      this.game.drawBackground(g);
      drawHeader(g);
      String[] menu = new String[]{"Mua\u00a0trang\u00a0b\u1ecb", "Mua\u00a0\u0111\u1ea1o\u00a0c\u1ee5", "B\u00e1n\u00a0v\u1eadt\u00a0ph\u1ea9m", "Tho\u00e1t\u00a0c\u1eeda\u00a0h\u00e0ng", "H\u1ed3i\u00a0ph\u1ee5c\u00a0sinh\u00a0m\u1ec7nh"};
      // The dialog is twice as wide as one label's text, not sized to the longest of the five
      // entries.
      int maxWidth = GameCanvas.font.stringWidth("S\u1eeda\u00a0trang\u00a0b\u1ecb") * 2;
      int itemH = GameCanvas.font.getHeight();
      int dialogH = menu.length * itemH + 10;
      // Subtraction binds tighter than the shift, so this is (screen width - maxWidth) / 2. For
      // example, a 240-pixel canvas and maxWidth 120 give startX 60.
      int startX = GameScreen.canvas.getWidth() - maxWidth >> 1;
      int startY = GameScreen.canvas.getHeight() - dialogH >> 1;
      this.drawMenuList(g, menu, startX, startY, maxWidth, dialogH, this.selectedIndex);
      menu = null;
      GameScreen.drawButtons(g, true, true);
   }

   /**
    * Draws one label per row, itemH apart, starting 5 pixels below the top and 30 pixels in, which
    * leaves room on the left for the cursor image. The graphics color is restored afterwards.
    */
   void drawMenuList(Graphics g, String[] items, int x, int y, int w, int h, int selIdx) {
      GameScreen.drawDialog(g, x, y, w, h, true, false);
      int oldColor = g.getColor();
      g.setColor(0);
      int itemH = GameCanvas.font.getHeight();

      for(int i = 0; i < items.length; ++i) {
         g.drawString(items[i], x + 30, y + 5 + i * itemH, 0);
      }

      // GameScreen.animTick / 6 % 2 * 2 makes the cursor bob 2 pixels, switching every 6 ticks.
      g.drawImage(GameScreen.cursorImage, x + 5 + GameScreen.animTick / 6 % 2 * 2, y + 5 + selIdx * itemH, 0);
      g.setColor(oldColor);
   }

   /**
    * The five selectedIndex values match the five labels in drawMainMenu, in order. The exit key
    * leaves the shop from any row.
    */
   void handleMainKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.exitShop();
         break;
      case -6:
      case -5:
      case 53:
         switch(this.selectedIndex) {
         case 0:
            this.openBuyPage();
            break;
         case 1:
            this.openMaterialPage();
            break;
         case 2:
            this.openSellPage();
            break;
         case 3:
            this.exitShop();
            break;
         case 4:
            // Healing the party takes two presses: the first asks, and the next press with
            // confirmPending set charges 500 and heals.
            if(!GameScreen.confirmPending) {
               GameScreen.askConfirm("To\u00e0n\u00a0b\u1ed9\u00a0sinh\u00a0m\u1ec7nh\u00a0c\u1ee7a\u00a0\u0111\u1ed9i\u00a0h\u1ed3i\u00a0ph\u1ee5c, thu\u00a0ph\u00ed\u00a0500\u00a0kim\u00a0t\u1ec7, c\u00f3\u00a0x\u00e1c\u00a0nh\u1eadn\u00a0kh\u00f4ng");
            } else {
               GameScreen.confirmPending = false;
               // The difference is computed as a long before anything is changed. For example,
               // money 300 gives -200, so the no-money message is shown and money stays at 300.
               long remain = GameScreen.money - (long)500;
               if(remain < 0L) {
                  Events.showNoMoney();
                  GameScreen.refreshNeeded = true;
               } else {
                  GameScreen.money = remain;
                  this.game.healParty();
                  GameScreen.queueDialog("\u0110\u1ed9i\u00a0ng\u0169\u00a0\u0111\u00e3\u00a0h\u1ed3i\u00a0ph\u1ee5c\u00a0v\u1ec1\u00a0tr\u1ea1ng\u00a0th\u00e1i\u00a0t\u1ed1t\u00a0nh\u1ea5t", null);
                  GameScreen.refreshNeeded = true;
               }
            }
         }
         break;
      case -2:
      case 56:
         // Wraps between 0 and 4, the five main-menu rows.
         ++this.selectedIndex;
         if(this.selectedIndex >= 5) {
            this.selectedIndex = 0;
         }
         break;
      case -1:
      case 50:
         --this.selectedIndex;
         if(this.selectedIndex < 0) {
            this.selectedIndex = 4;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Serves both the equipment and the material buy pages. Items come from Action.getShopItems of
    * the current tab, not from the inventory. The vertical keys act only in subState 1.
    */
   void handleBuyKey(int keyCode) {
      int shopItemId;
      switch(keyCode) {
      case -7:
         if(this.subState == 0) {
            // handleKey sends state 8 to handleUpgradeKey, so this branch is reached only if the
            // buy handler is invoked while state is 8.
            if(this.state == this.STATE_UPGRADE) {
               this.openPropsPage();
               this.state = this.prevState;
               this.itemIndex = this.prevItemIndex;
               this.cursor = this.prevCursor;
               this.subState = this.prevSubState;
               this.selectedItem = this.prevItem;
            } else {
               this.state = this.STATE_MAIN;
               this.selectedIndex = 0;
            }
         } else if(this.subState == 1) {
            this.subState = 0;
            this.itemIndex = 0;
            this.detailLines = null;
         }
         break;
      case -6:
      case -5:
      case 53:
         if(this.subState == 0) {
            // A tab with no shop items keeps focus on the icon row.
            int[] shopItemIds = Action.getShopItems(this.categoryIds[this.cursor]);
            if(shopItemIds == null || shopItemIds.length <= 0) {
               return;
            }

            this.subState = 1;
            this.itemIndex = 0;
         } else if(this.subState == 1) {
            int[] shopItemIds = Action.getShopItems(this.categoryIds[this.cursor]);
            if(shopItemIds == null) {
               return;
            }

            // The item id of the selected shop entry is passed both to getPrice and to createItem.
            shopItemId = shopItemIds[this.itemIndex];
            if(!GameScreen.confirmPending) {
               GameScreen.askConfirm("C\u00f3\u00a0x\u00e1c\u00a0nh\u1eadn\u00a0mua\u00a0" + Action.getDisplayName((Action)null, shopItemId, this.game) + " ? Gi\u00e1\u00a0" + Action.getPrice(shopItemId, this.game) + " Kim\u00a0t\u1ec7!");
            } else {
               GameScreen.confirmPending = false;
               // The price is read again when the purchase is carried out rather than reused from
               // the question.
               int price = Action.getPrice(shopItemId, this.game);
               // When money is short, the method returns before anything is charged or created.
               // Otherwise the price is taken first and a newly created item is added to the
               // inventory.
               if(GameScreen.money - (long)price < 0L) {
                  Events.showNoMoney();
                  return;
               }

               GameScreen.money -= (long)price;
               Action newGoods = this.game.createItem(shopItemId);
               this.game.addItem(newGoods);
               newGoods = null;
               GameScreen.queueDialog("Mua\u00a0th\u00e0nh\u00a0c\u00f4ng\uff01\u0110\u00e3\u00a0cho\u00a0v\u00e0o\u00a0h\u00e0nh\u00a0trang", null);
            }
         }
         break;
      case -4:
      case 54:
         if(this.subState == 0) {
            ++this.cursor;
            if(this.cursor >= this.categoryIds.length) {
               this.cursor = 0;
            }
         } else if(this.subState == 1) {
            // In subState 1, detailLines is expected to have been built by paintItemPage before
            // any horizontal key arrives.
            ++this.detailScroll;
            if(this.detailScroll >= this.detailLines.length) {
               this.detailScroll = 0;
            }
         }
         break;
      case -3:
      case 52:
         if(this.subState == 0) {
            --this.cursor;
            if(this.cursor < 0) {
               this.cursor = this.categoryIds.length - 1;
            }
         } else if(this.subState == 1) {
            --this.detailScroll;
            if(this.detailScroll < 0) {
               this.detailScroll = this.detailLines.length - 1;
            }
         }
         break;
      case -2:
      case 56:
         if(this.subState == 1) {
            // Setting detailLines to null makes the next paint wrap the description of the newly
            // selected item.
            this.detailLines = null;
            int[] shopItemIds = Action.getShopItems(this.categoryIds[this.cursor]);
            if(shopItemIds == null) {
               return;
            }

            ++this.itemIndex;
            if(this.itemIndex >= shopItemIds.length) {
               this.itemIndex = 0;
            }
         }
         break;
      case -1:
      case 50:
         if(this.subState == 1) {
            this.detailLines = null;
            int[] shopItemIds = Action.getShopItems(this.categoryIds[this.cursor]);
            if(shopItemIds == null) {
               return;
            }

            --this.itemIndex;
            if(this.itemIndex < 0) {
               this.itemIndex = shopItemIds.length - 1;
            }
         }
         break;
      default:
         break;
      }

   }

   // Half the buy price scaled by remaining durability, at least 10.
   int getSellPrice(Action item) {
      // count serves here as the current durability and getBaseValue as its maximum. The repair
      // cost in executeMenuAction uses the same pair.
      int itemId = item.id;
      int dura = item.count;
      int buy = Action.getPrice(itemId, this.game);
      int maxDura = Action.getBaseValue(itemId, this.game);
      // Half the price is multiplied by the durability before dividing by the maximum, so nothing
      // is truncated early. For example, buy 300 and maxDura 90 give 150, and durability 60 sells
      // for 150*60/90 = 100.
      int sellPrice = buy / 2 * dura / maxDura;
      // The floor also covers a durability of zero, so an item can always be sold for at least 10.
      if(sellPrice < 10) {
         sellPrice = 10;
      }

      return sellPrice;
   }

   /**
    * Key handler for the props page (STATE_ITEM_LIST). Unlike the sell and buy handlers, its exit
    * key on the icon row leaves the shop, and changing tabs calls Action.refresh.
    */
   void handleListKey(int keyCode) {
      switch(keyCode) {
      case -7:
         if(this.subState == 0) {
            this.exitShop();
            this.selectedIndex = 0;
         } else if(this.subState == 1) {
            this.subState = 0;
            this.itemIndex = 0;
            this.detailLines = null;
         } else if(this.subState == 2) {
            this.subState = 1;
         }
         break;
      case -6:
      case -5:
      case 53:
         if(this.subState == 0) {
            Vector categoryItems = GameScreen.getInventory(this.categoryIds[this.cursor]);
            if(categoryItems == null || categoryItems.size() <= 0) {
               return;
            }

            this.subState = 1;
            this.itemIndex = 0;
         } else if(this.subState == 1) {
            // The confirm key in the list opens the popup menu for the selected inventory entry.
            // The menu labels depend on that entry's properties.
            this.openItemMenu((Action)GameScreen.getInventory(this.categoryIds[this.cursor]).elementAt(this.itemIndex));
         }
         break;
      case -4:
      case 54:
         if(this.subState == 0) {
            ++this.cursor;
            if(this.cursor >= this.categoryIds.length) {
               this.cursor = 0;
            }

            Action.refresh();
         } else if(this.subState == 1) {
            ++this.detailScroll;
            if(this.detailScroll >= this.detailLines.length) {
               this.detailScroll = 0;
            }
         }
         break;
      case -3:
      case 52:
         if(this.subState == 0) {
            --this.cursor;
            if(this.cursor < 0) {
               this.cursor = this.categoryIds.length - 1;
            }

            Action.refresh();
         } else if(this.subState == 1) {
            --this.detailScroll;
            if(this.detailScroll < 0) {
               this.detailScroll = this.detailLines.length - 1;
            }
         }
         break;
      case -2:
      case 56:
         // A missing or empty inventory leaves itemIndex unchanged, which prevents a wrap to -1
         // when count is 0.
         if(this.subState == 1) {
            this.detailLines = null;
            Vector items = GameScreen.getInventory(this.categoryIds[this.cursor]);
            if(items == null) {
               return;
            }

            int count = items.size();
            if(count <= 0) {
               return;
            }

            ++this.itemIndex;
            if(this.itemIndex >= count) {
               this.itemIndex = 0;
            }

            items = null;
         }
         break;
      case -1:
      case 50:
         if(this.subState == 1) {
            this.detailLines = null;
            Vector items = GameScreen.getInventory(this.categoryIds[this.cursor]);
            if(items == null) {
               return;
            }

            int count = items.size();
            if(count <= 0) {
               return;
            }

            --this.itemIndex;
            if(this.itemIndex < 0) {
               this.itemIndex = count - 1;
            }

            items = null;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Shared by the item menu and the upgrade menu. The vertical keys wrap selectedIndex over
    * menuLabels.length, and the exit key calls cancel, which picks the list to return to.
    */
   void handleMenuKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.cancel();
         break;
      case -6:
      case -5:
      case 53:
         this.executeMenuAction();
         break;
      case -2:
      case 56:
         ++this.selectedIndex;
         if(this.selectedIndex >= this.menuLabels.length) {
            this.selectedIndex = 0;
         }
         break;
      case -1:
      case 50:
         --this.selectedIndex;
         if(this.selectedIndex < 0) {
            this.selectedIndex = this.menuLabels.length - 1;
         }
         break;
      default:
         break;
      }

   }

   // Stackable items lose one unit; the entry is removed once none is left.
   int consumeItem(Action target) {
      // Returns how many entries remain in the item's inventory Vector. Usable items, and
      // categories whose name contains either of two labels, lose one unit: count 3 becomes 2 and
      // the size is unchanged. Any other item is removed whatever its count.
      int categoryId = Action.getCategory(target.id, this.game);
      Vector bag = GameScreen.getInventory(categoryId);
      if(Action.isUsable(target.id, this.game) || Action.getCategoryName(categoryId).indexOf("\u0110\u1ea1o\u00a0c\u1ee5\u00a0nhi\u1ec7m\u00a0v\u1ee5") != -1 || Action.getCategoryName(categoryId).indexOf("Nguy\u00ean\u00a0li\u1ec7u") != -1) {
         --target.count;
         if(target.count > 0) {
            return bag.size();
         }
      }

      // Also reached when a stackable count drops to 0. For example, count 1 becomes 0 and the
      // entry is removed, so the returned size shrinks by one.
      bag.removeElement(target);
      return bag.size();
   }

   void executeMenuAction() {
      // The branch is chosen by comparing the selected label with the same literals used to build
      // menuLabels. A label that matches none of them does nothing.
      String action = this.menuLabels[this.selectedIndex];
      if(action.equals("B\u1eaft\u00a0\u0111\u1ea7u\u00a0c\u01b0\u1eddng\u00a0h\u00f3a")) {
         if(!GameScreen.confirmPending) {
            GameScreen.askConfirm("C\u00f3\u00a0x\u00e1c\u00a0nh\u1eadn\u00a0d\u00f9ng\u00a0" + Action.getDisplayName(this.prevItem, this.prevItem.id, this.game) + " \u0110\u1ec3\u00a0c\u01b0\u1eddng\u00a0h\u00f3a\u00a0" + Action.getDisplayName(this.selectedItem, this.selectedItem.id, this.game) + " kh\u00f4ng?");
         } else {
            GameScreen.confirmPending = false;
            // The target's children Vector counts upgrades already applied. Once it reaches
            // getMaxUpgrades, the item is refused before anything is attached or consumed.
            if(this.selectedItem.children.size() >= Action.getMaxUpgrades(this.selectedItem.id, this.game)) {
               GameScreen.queueDialog("Trang\u00a0b\u1ecb\u00a0n\u00e0y\u00a0\u0111\u00e3\u00a0\u0111\u1ea1t\u00a0\u0111\u1ebfn\u00a0gi\u1edbi\u00a0h\u1ea1n\u00a0s\u1ed1\u00a0l\u1ea7n\u00a0c\u01b0\u1eddng\u00a0h\u00f3a, kh\u00f4ng\u00a0th\u1ec3\u00a0ti\u1ebfp\u00a0t\u1ee5c\u00a0c\u01b0\u1eddng\u00a0h\u00f3a\uff01", null);
               return;
            }

            // prevItem, the item that opened the upgrade page, is attached to the target, and then
            // one unit of it is used up through consumeItem.
            this.selectedItem.children.addElement(this.prevItem);
            this.consumeItem(this.prevItem);
            // openPropsPage resets cursor and categoryIds. The saved category cursor is restored
            // afterwards so the list reopens on the same tab.
            this.openPropsPage();
            this.cursor = this.prevCursor;
            this.subState = 0;
            this.prevItem = null;
            GameScreen.queueDialog("\u0110\u00e3\u00a0c\u01b0\u1eddng\u00a0h\u00f3a\u00a0ho\u00e0n\u00a0t\u1ea5t\uff01", null);
         }
      } else if(action.equals("V\u1ee9t\u00a0b\u1ecf")) {
         if(!GameScreen.confirmPending) {
            GameScreen.askConfirm("C\u00f3\u00a0x\u00e1c\u00a0nh\u1eadn\u00a0v\u1ee9t\u00a0b\u1ecf\u00a0" + Action.getDisplayName(this.selectedItem, this.selectedItem.id, this.game) + " ?");
         } else {
            GameScreen.confirmPending = false;
            // remain is the number of entries left in the category. At zero the whole tab is
            // empty, so focus returns to the icon row.
            int remain = this.consumeItem(this.selectedItem);
            if(remain <= 0) {
               this.cancel();
               this.subState = 0;
               this.itemIndex = 0;
               this.detailLines = null;
            } else {
               // When the discarded entry left the list, the selection steps back one entry so it
               // stays within the shrunken list. It is clamped at 0. A stack with units left keeps
               // its place.
               if(!GameScreen.getInventory(this.categoryIds[this.cursor]).contains(this.selectedItem)) {
                  --this.itemIndex;
                  if(this.itemIndex < 0) {
                     this.itemIndex = 0;
                  }
               }

               this.cancel();
            }

            GameScreen.queueDialog("\u0110\u00e3\u00a0v\u1ee9t\u00a0b\u1ecf", null);
         }
      } else if(action.equals("S\u1eeda\u00a0trang\u00a0b\u1ecb")) {
         // An item at its maximum durability needs no repair.
         if(this.selectedItem.count >= Action.getBaseValue(this.selectedItem.id, this.game)) {
            GameScreen.queueDialog(Action.getName(this.selectedItem.id, this.game) + " Kh\u00f4ng\u00a0c\u1ea7n\u00a0s\u1eeda\uff01", null);
            return;
         }

         // Cost is missing durability times half the price per durability point, with a floor of
         // 100. For example, buy 300 and maxDura 30 give a unit of 5. Count 10 then costs 20*5 =
         // 100, and count 0 costs 150.
         int buy = Action.getPrice(this.selectedItem.id, this.game);
         int maxDura = Action.getBaseValue(this.selectedItem.id, this.game);
         // Integer division happens in this order. With buy 50 and maxDura 30 the unit becomes 0,
         // so the floor below sets the cost.
         int repairUnit = buy / maxDura / 2;
         int missing = maxDura - this.selectedItem.count;
         int cost = missing * repairUnit;
         if(cost < 100) {
            cost = 100;
         }

         if(!GameScreen.confirmPending) {
            GameScreen.askConfirm("S\u1eeda\u00a0ch\u1eefa\u00a0ho\u00e0n\u00a0to\u00e0n\u00a0trang\u00a0b\u1ecb\u00a0n\u00e0y\u00a0c\u1ea7n\u00a0" + cost + "kim\u00a0t\u1ec7, c\u00f3\u00a0x\u00e1c\u00a0nh\u1eadn\u00a0kh\u00f4ng\uff1f");
         } else {
            GameScreen.confirmPending = false;
            if(GameScreen.money - (long)cost < 0L) {
               Events.showNoMoney();
               return;
            }

            GameScreen.money -= (long)cost;
            // Repair restores count to the full base value rather than adding the missing amount.
            this.selectedItem.count = Action.getBaseValue(this.selectedItem.id, this.game);
            GameScreen.queueDialog("\u0110\u00e3\u00a0s\u1eeda\u00a0ch\u1eefa\u00a0ho\u00e0n\u00a0to\u00e0n\uff01", null);
            this.cancel();
         }
      } else if(action.equals("H\u1ee7y")) {
         this.cancel();
      } else if(action.equals("B\u00e1n\u00a0trang\u00a0b\u1ecb")) {
         // Selling from this menu is delegated to the GameScreen and does not use getSellPrice.
         this.game.sellEquipment();
      } else if(action.equals("C\u01b0\u1eddng\u00a0h\u00f3a\u00a0trang\u00a0b\u1ecb")) {
         // openUpgradePage saves the current menu state, including selectedItem as prevItem,
         // before switching to the equipment tabs.
         this.openUpgradePage();
         GameScreen.queueDialog("Ch\u1ecdn\u00a0trang\u00a0b\u1ecb\u00a0ng\u01b0\u01a1i\u00a0mu\u1ed1n\u00a0c\u01b0\u1eddng\u00a0h\u00f3a!", null);
      } else if(action.equals("Trao\u00a0s\u1eed\u00a0d\u1ee5ng")) {
         // An item with id 407 is refused with a dialog and never reaches useItem.
         if(this.selectedItem.id == 407) {
            GameScreen.queueDialog("Ch\u00eca\u00a0kh\u00f3a\u00a0ch\u1ec9\u00a0c\u00f3\u00a0th\u1ec3\u00a0s\u1eed\u00a0d\u1ee5ng\u00a0khi\u00a0m\u1edf\u00a0b\u1ea3o\u00a0r\u01b0\u01a1ng", null);
            return;
         }

         this.game.useItem();
      }

   }

   /**
    * Central key dispatch. Values with no matching case, including 3 and 7, ignore the key.
    */
   void handleKey(int keyCode) {
      switch(this.state) {
      case STATE_MAIN:
         this.handleMainKey(keyCode);
         break;
      case STATE_BUY:
         this.handleBuyKey(keyCode);
         break;
      case STATE_MATERIAL:
         this.handleBuyKey(keyCode);
         break;
      case 3:
      case 7:
      default:
         break;
      case STATE_SELL:
         this.handleSellKey(keyCode);
         break;
      case STATE_ITEM_LIST:
         this.handleListKey(keyCode);
         break;
      case STATE_ITEM_MENU:
      case STATE_CONFIRM:
         this.handleMenuKey(keyCode);
         break;
      case STATE_UPGRADE:
         this.handleUpgradeKey(keyCode);
      }

   }

   /**
    * With no GameScreen.returnScene it falls back to returnToPrevious. Otherwise it switches to
    * the saved scene and restores the field menu. Items are refreshed through game.shopScreen
    * before that reference is cleared.
    */
   void exitShop() {
      if(GameScreen.returnScene == null) {
         GameScreen.returnToPrevious();
      } else {
         this.game.setScene(GameScreen.returnScene);
         this.game.restoreFieldMenu();
      }

      this.game.shopScreen.refreshItems();
      // The shop drops its own reference from GameScreen, so this instance must not be used after
      // exitShop returns.
      this.game.shopScreen = null;
   }

   /**
    * Delegates to Action.refresh, the same call the props list makes when changing tabs.
    */
   void refreshItems() {
      Action.refresh();
   }

   /**
    * The material page draws exactly like the buy page. paintItemPage tells them apart by state.
    */
   void paintMaterialPage(Graphics g) {
      this.paintItemPage(g);
   }

   void paintBuyOrUpgradePage(Graphics g) {
      this.paintItemPage(g);
   }

   /**
    * Draws the sell and props pages: a dialog, the icon row, then in the bottom area either the
    * centered tab title (subState 0) or the scrollable description (subState 1), and finally the
    * inventory list of the current tab.
    */
   void paintListPage(Graphics g) {
      int margin = 5;
      int oldColor = g.getColor();
      this.game.drawBackground(g);
      int h = this.canvas.getHeight() - 20;
      int w = this.canvas.getWidth() - 10;
      drawHeader(g);
      int yOffset = 18;
      GameScreen.drawDialog(g, margin, yOffset, w, h, true, false);
      this.drawIconGrid(g, margin + 16, w - 32, yOffset + 9, h);
      yOffset += 17;
      int detailH = 45;
      // Canvases at least 320 pixels tall get a taller description area, 60 instead of 45 pixels.
      if(this.canvas.getHeight() >= 320) {
         detailH = 60;
      }

      g.setColor(0);
      String title;
      if(this.subState == 0) {
         title = "";
         title = Action.getCategoryName(this.categoryIds[this.cursor]);
         if(this.state == this.STATE_SELL) {
            title = "B\u00e1n\u00a0" + title;
         }

         // The title is centered horizontally and vertically within the bottom detailH band. For
         // example, height 320, font 16 and detailH 60 give y = 320 - 16 - 22 = 282.
         g.drawString(title, this.canvas.getWidth() - GameCanvas.font.stringWidth(title) >> 1, this.canvas.getHeight() - GameCanvas.font.getHeight() - (detailH - GameCanvas.font.getHeight() >> 1), 0);
      } else {
         // The description is wrapped only when detailLines is null, so handlers set it to null to
         // request a rebuild for the new item.
         if(this.detailLines == null) {
            Action item = (Action)GameScreen.getInventory(this.categoryIds[this.cursor]).elementAt(this.itemIndex);
            this.detailLines = Gfx.wrapText(Action.getDescription(item, item.id, this.game), w - 40, this.canvas);
            this.detailScroll = 0;
            item = null;
         }

         int lineH = GameCanvas.font.getHeight() + 2;
         // For example, detailH 45 and font height 12 give lineH 14, so 3 visible lines and
         // spacing 0. With detailH 60 the result is 4 lines and 1 spare pixel, which is split to
         // center the text.
         int visibleLines = (detailH - 3) / lineH;
         int spacing = detailH - 3 - visibleLines * lineH;
         int startX = margin + 15;
         int startY = this.canvas.getHeight() - 5 - detailH;
         // Left and right arrows show whether lines exist before or after the visible window,
         // matching the horizontal keys that step detailScroll.
         if(this.detailScroll > 0) {
            Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowIcon, margin + GameScreen.animTick / 4 % 2 * 2, this.canvas.getHeight() - detailH + 10 + (detailH - GameScreen.arrowIcon.getHeight() >> 1), 8, 14, 0);
         }

         if(this.detailScroll < this.detailLines.length - 1) {
            Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowIcon, margin + w - 8 - GameScreen.animTick / 4 % 2 * 2, startY + (detailH - GameScreen.arrowIcon.getHeight() >> 1), 8, 14, 1);
         }

         for(int i = 0; i < visibleLines && this.detailScroll + i < this.detailLines.length; ++i) {
            Gfx.drawColoredText(this.canvas, g, this.detailLines[this.detailScroll + i], startX + 5, startY + 3 + i * lineH + spacing / 2, 0);
         }
      }

      // The list fills the space between the icon row and the description area, less 50 pixels of
      // margins.
      int listH = this.canvas.getHeight() - detailH - 50;
      this.drawItemList(g, GameScreen.getInventory(this.categoryIds[this.cursor]), margin + 15, yOffset + 20, this.canvas.getWidth() - 20, listH - 10, this.itemIndex, this.subState == 1, 16, 16);
      GameScreen.drawButtons(g, true, true);
      g.setColor(oldColor);
   }

   /**
    * Draws the buy, material and upgrade pages. The layout is the same as paintListPage, but the
    * upgrade state reads the tab's inventory and the buy states read Action.getShopItems with
    * prices.
    */
   void paintItemPage(Graphics g) {
      int margin = 5;
      int oldColor = g.getColor();
      this.game.drawBackground(g);
      int h = this.canvas.getHeight() - 20;
      int w = this.canvas.getWidth() - 10;
      drawHeader(g);
      int yOffset = 18;
      // The dialog grows over five frames before its content is drawn.
      GameScreen.drawDialog(g, margin + (this.canvas.getWidth() - 10 - w * GameScreen.openProgress / 5) / 2, yOffset + (this.canvas.getHeight() - yOffset - h * GameScreen.openProgress / 5) / 2, w * GameScreen.openProgress / 5, h * GameScreen.openProgress / 5, true, false);
      // GameScreen.openProgress is only incremented here. For example, at 2 the dialog is drawn at
      // 2/5 of its full size, centered, and nothing inside it is drawn yet.
      if(GameScreen.openProgress < 5) {
         ++GameScreen.openProgress;
      }

      if(GameScreen.openProgress >= 5) {
         this.drawIconGrid(g, margin + 20, w - 20, yOffset + 9, h);
         yOffset += 17;
         int detailH = 45;
         if(this.canvas.getHeight() >= 320) {
            detailH = 60;
         }

         g.setColor(0);
         String title;
         if(this.subState == 0) {
            title = "";
            String prefix;
            if(this.state == this.STATE_UPGRADE) {
               prefix = "C\u01b0\u1eddng\u00a0h\u00f3a\u00a0";
            } else {
               prefix = "Mua\u00a0";
            }

            title = prefix + Action.getCategoryName(this.categoryIds[this.cursor]);
            g.drawString(title, this.canvas.getWidth() - GameCanvas.font.stringWidth(title) >> 1, this.canvas.getHeight() - GameCanvas.font.getHeight() - (detailH - GameCanvas.font.getHeight() >> 1), 0);
         } else {
            if(this.detailLines == null) {
               int[] shopItemIds = Action.getShopItems(this.categoryIds[this.cursor]);
               title = "";
               // On the upgrade page, itemIndex indexes the inventory. On the buy pages it indexes
               // shopItemIds, and the description is looked up by id with no item object.
               if(this.state == this.STATE_UPGRADE) {
                  Action item = (Action)GameScreen.getInventory(this.categoryIds[this.cursor]).elementAt(this.itemIndex);
                  title = Action.getDescription(item, item.id, this.game);
               } else {
                  title = Action.getDescription((Action)null, shopItemIds[this.itemIndex], this.game);
               }

               this.detailLines = Gfx.wrapText(title, w - 40, this.canvas);
               this.detailScroll = 0;
               shopItemIds = null;
            }

            int lineH = GameCanvas.font.getHeight() + 2;
            if(this.detailScroll > 0) {
               Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowIcon, margin + GameScreen.animTick / 4 % 2 * 2, this.canvas.getHeight() - detailH + (detailH - GameScreen.arrowIcon.getHeight() >> 1), 8, 14, 0);
            }

            if(this.detailScroll < this.detailLines.length - 1) {
               Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowIcon, margin + w - 8 - GameScreen.animTick / 4 % 2 * 2, this.canvas.getHeight() - detailH + (detailH - GameScreen.arrowIcon.getHeight() >> 1), 8, 14, 1);
            }

            int visibleLines = (detailH - 3) / lineH;
            int spacing = detailH - 3 - visibleLines * lineH;
            int startX = margin + 15;
            int startY = this.canvas.getHeight() - 5 - detailH;

            for(int i = 0; i < visibleLines && this.detailScroll + i < this.detailLines.length; ++i) {
               Gfx.drawColoredText(this.canvas, g, this.detailLines[this.detailScroll + i], startX, startY + 3 + i * lineH + spacing / 2, 0);
            }
         }

         int listH = this.canvas.getHeight() - detailH - 50;
         // Upgrade targets are owned items, so the inventory list shows durability. The buy pages
         // list shop ids with a coin icon and price instead.
         if(this.state == this.STATE_UPGRADE) {
            this.drawItemList(g, GameScreen.getInventory(this.categoryIds[this.cursor]), margin + 15, yOffset + 20, this.canvas.getWidth() - 20, listH - 10, this.itemIndex, this.subState == 1, 0, 16);
         } else {
            this.drawMaterialList(g, Action.getShopItems(this.categoryIds[this.cursor]), margin + 15, yOffset + 20, this.canvas.getWidth() - 20, listH - 10, this.itemIndex, this.subState == 1, 0, 16);
         }
      }

      GameScreen.drawButtons(g, true, true);
      g.setColor(oldColor);
   }

   /**
    * Draws the list page as a backdrop and then centers the popup over it. The popup is sized from
    * a sample string, not from the longest label.
    */
   void paintMenuPage(Graphics g) {
      this.paintListPage(g);
      String sample = "M\u1ed9t\u00a0Hai\u00a0Ba\u00a0B\u1ed1n";
      int itemH = GameCanvas.font.getHeight();
      // The popup is drawn by the GameScreen's drawMenuList. Its width is the sample text plus 40
      // pixels, and its height is one font line per label plus 10.
      int dialogW = GameCanvas.font.stringWidth(sample) + 40;
      int dialogH = this.menuLabels.length * itemH + 10;
      int startX = this.canvas.getWidth() - dialogW >> 1;
      int startY = this.canvas.getHeight() - dialogH >> 1;
      this.game.drawMenuList(g, this.menuLabels, startX, startY, dialogW, dialogH, this.selectedIndex);
   }

   /**
    * Drawing dispatch that mirrors handleKey. BUY and UPGRADE share one painter, SELL and
    * ITEM_LIST share another, and the two menu states draw their popup over the list page.
    */
   void paint(Graphics g) {
      switch(this.state) {
      case STATE_MAIN:
         this.drawMainMenu(g);
         break;
      case STATE_BUY:
      case STATE_UPGRADE:
         this.paintBuyOrUpgradePage(g);
         break;
      case STATE_MATERIAL:
         this.paintMaterialPage(g);
         break;
      case 3:
      case 7:
      default:
         break;
      case STATE_SELL:
      case STATE_ITEM_LIST:
         this.paintListPage(g);
         break;
      case STATE_ITEM_MENU:
      case STATE_CONFIRM:
         this.paintMenuPage(g);
      }

   }

   /**
    * Draws a window of inventory rows around selectedIdx, each row showing a colored name and
    * either the count or a fixed label when count is 0. An empty Vector shows a centered message
    * instead.
    */
   void drawItemList(Graphics g, Vector items, int startX, int startY, int width, int areaHeight, int selectedIdx, boolean isFocused, int nameOffsetX, int rowSize) {
      int prevColor = g.getColor();
      g.setColor(255, 255, 255);
      if(items.size() > 0) {
         int fontH = GameCanvas.font.getHeight();
         // Rows are as tall as the larger of the font height and rowSize, so text never overlaps.
         int lineH = fontH > rowSize ? fontH : rowSize;
         int maxVisible = areaHeight / lineH;
         int total = items.size();
         int startIdx;
         int endIdx;
         // The window starts at 0 until the selection passes the last visible row, then scrolls so
         // the selected row is the last one shown. For example, maxVisible 5, total 12 and
         // selection 7 give rows 3 to 7.
         if(selectedIdx < maxVisible) {
            startIdx = 0;
            endIdx = startIdx + maxVisible < total?startIdx + maxVisible:total;
         } else {
            startIdx = selectedIdx - (maxVisible - 1);
            endIdx = startIdx + maxVisible < total?startIdx + maxVisible:total;
         }

         int curY = startY + 3;

         for(int i = startIdx; i < endIdx; ++i) {
            Action item = (Action)items.elementAt(i);
            if(selectedIdx == i && isFocused) {
               g.drawImage(GameScreen.cursorImage, startX + (isFocused?GameScreen.animTick / 6 % 2 * 3:0) - 4, curY + (rowSize - GameScreen.cursorImage.getHeight()) / 2, 0);
            }

            // rowSize is forced to 16 after the first row's cursor is placed, so later rows
            // ignore the argument passed in.
            rowSize = 16;
            String itemName = Action.getDisplayName(item, item.id, this.game);
            int[] col = Action.getNameColor(item.id, this.game);
            g.setColor(col[0], col[1], col[2]);
            int nameColor = g.getColor();
            col = null;
            // The outlined name is drawn first and the plain name is drawn on top at the same
            // position, in the color set from getNameColor.
            GameScreen.drawOutlinedString(g, itemName, startX + 18, curY + (rowSize - fontH) / 2, nameColor, 930634);
            g.drawString(itemName, startX + 18, curY + (rowSize - fontH) / 2, 0);
            // A count of 0 shows the fixed text in place of the number, aligned to the row top
            // rather than centered.
            if(item.count > 0) {
               GameScreen.drawSmallNumber(g, (long)item.count, startX + width - 33 - 10, curY + (rowSize - fontH) / 2 + (fontH - 9 >> 1));
            } else {
               g.drawString("H\u1ecfng", startX + width - 33 - 10, curY, 0);
            }

            curY += fontH > rowSize?fontH:rowSize;
            item = null;
         }

         // Arrows appear above or below the list only when rows are hidden on that side.
         if(startIdx > 0) {
            Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage, this.canvas.getWidth() - 14 >> 1, startY - 6 - (GameScreen.animTick / 6 % 2) * 2, 14, 8, 0);
         }

         if(endIdx < total) {
            Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage, this.canvas.getWidth() - 14 >> 1, startY + areaHeight - (GameScreen.animTick / 6 % 2) * 2, 14, 8, 1);
         }
      } else {
         String tip = "Kh\u00f4ng\u00a0c\u00f3\u00a0v\u1eadt\u00a0ph\u1ea9m";
         GameScreen.drawOutlinedString(g, tip, this.canvas.getWidth() - GameCanvas.font.stringWidth(tip) >> 1, startY + 20, 16777215, 3355443);
      }

      g.setColor(prevColor);
   }

   /**
    * Draws the category icon row as a window of 28-pixel slots around cursor, using the same
    * scrolling rule as the item lists. The highlighted icon bobs while the row has focus.
    */
   void drawIconGrid(Graphics g, int startX, int gridW, int startY, int gridH) {
      int iconSize = 28;
      int iconDraw = 25;
      // For example, gridW 200 fits 7 slots with 4 pixels left over, and half of that shifts the
      // row to center it.
      int visibleIcons = gridW / iconSize;
      int xOffset = gridW % iconSize;
      int total = this.categoryIds.length;
      int firstIcon;
      int lastIcon;
      // Until cursor passes the last visible slot the row starts at the first tab, then it scrolls
      // so the selected tab is rightmost.
      if(this.cursor < visibleIcons) {
         firstIcon = 0;
         lastIcon = firstIcon + visibleIcons < total?firstIcon + visibleIcons:total;
      } else {
         firstIcon = this.cursor - (visibleIcons - 1);
         lastIcon = firstIcon + visibleIcons < total?firstIcon + visibleIcons:total;
      }

      int displayIdx = 0;

      for(int i = firstIcon; i < lastIcon; ++i) {
         int iconFrame = Action.getCategoryIcon(this.categoryIds[i], this.game);
         int iconY = startY + 3;
         if(this.subState == 0) {
            // Only the selected icon moves, up by 1 or 3 pixels every 4 ticks, and only while
            // subState is 0.
            iconY -= this.cursor == i?GameScreen.animTick / 4 % 2 * 2 + 1:0;
         }

         // Unselected icons add iconSheet.getWidth() / 25, the number of 25-pixel columns in the
         // sheet, to the frame index, which picks a different frame for the unselected look.
         Gfx.drawFrame(GameScreen.canvas, g, this.game.iconSheet, startX + displayIdx * iconSize + xOffset / 2 + 4, iconY, iconDraw, iconDraw - 1, this.cursor == i?iconFrame:iconFrame + this.game.iconSheet.getWidth() / iconDraw);
         ++displayIdx;
      }

      // The side arrows show hidden tabs and are drawn only while the icon row has focus.
      if(this.subState == 0) {
         if(firstIcon > 0) {
            Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowIcon, 0 + GameScreen.animTick / 6 % 2 * 2, startY + 3, 8, 14, 0);
         }

         if(lastIcon < total) {
            Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowIcon, this.canvas.getWidth() - 8 - GameScreen.animTick / 6 % 2 * 2, startY + 3, 8, 14, 1);
         }
      }

   }

   /**
    * Like drawItemList, but rows come from plain item ids, so names and colors are looked up by id
    * and each row shows the buy price instead of a count.
    */
   void drawMaterialList(Graphics g, int[] itemIds, int startX, int startY, int width, int areaHeight, int selectedIdx, boolean isFocused, int nameOffsetX, int rowSize) {
      int prevColor = g.getColor();
      g.setColor(255, 255, 255);
      if(itemIds.length > 0) {
         int fontH = GameCanvas.font.getHeight();
         int lineH = fontH > rowSize ? fontH : rowSize;
         int maxVisible = areaHeight / lineH;
         int total = itemIds.length;
         int startIdx;
         int endIdx;
         if(selectedIdx < maxVisible) {
            startIdx = 0;
            endIdx = startIdx + maxVisible < total?startIdx + maxVisible:total;
         } else {
            startIdx = selectedIdx - (maxVisible - 1);
            endIdx = startIdx + maxVisible < total?startIdx + maxVisible:total;
         }

         int curY = startY + 3;

         for(int i = startIdx; i < endIdx; ++i) {
            int itemId = itemIds[i];
            if(selectedIdx == i && isFocused) {
               g.drawImage(GameScreen.cursorImage, startX + (isFocused?GameScreen.animTick / 6 % 2 * 3:0) - 4, curY + (rowSize - GameScreen.cursorImage.getHeight()) / 2, 0);
            }

            String itemName = Action.getDisplayName((Action)null, itemId, this.game);
            int[] col = Action.getNameColor(itemId, this.game);
            g.setColor(col[0], col[1], col[2]);
            int nameColor = g.getColor();
            col = null;
            // nameOffsetX shifts the name here. The paintItemPage call sites pass 0.
            GameScreen.drawOutlinedString(g, itemName, startX + 18 + nameOffsetX, curY + (rowSize - fontH) / 2, nameColor, 930634);
            g.drawString(itemName, startX + 18 + nameOffsetX, curY + (rowSize - fontH) / 2, 0);
            int price = Action.getPrice(itemId, this.game);
            g.drawImage(GameScreen.coinIcon, startX + width - 73, curY + (rowSize - fontH) / 2 + (fontH - 9 >> 1), 0);
            GameScreen.drawSmallNumber(g, (long)price, startX + width - 63, curY + (rowSize - fontH) / 2 + (fontH - 9 >> 1));
            curY += fontH > rowSize?fontH:rowSize;
         }

         if(startIdx > 0) {
            Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage, this.canvas.getWidth() - 14 >> 1, startY - 6 - (GameScreen.animTick / 6 % 2) * 2, 14, 8, 0);
         }

         if(endIdx < total) {
            Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage, this.canvas.getWidth() - 14 >> 1, startY + areaHeight - (GameScreen.animTick / 6 % 2) * 2, 14, 8, 1);
         }
      } else {
         // The empty message is centered within the list width in black, unlike drawItemList,
         // which centers on the canvas with an outline.
         g.setColor(0);
         String tip = "Kh\u00f4ng\u00a0c\u00f3\u00a0v\u1eadt\u00a0ph\u1ea9m";
         g.drawString(tip, startX + (width - GameCanvas.font.stringWidth(tip) >> 1), startY + 20, 0);
      }

      g.setColor(prevColor);
   }

   /**
    * Key handler for the sell page. Navigation matches the other list handlers, and the exit key
    * on the icon row returns to the main menu.
    */
   void handleSellKey(int keyCode) {
      switch(keyCode) {
      case -7:
         if(this.subState == 0) {
            this.state = this.STATE_MAIN;
            this.selectedIndex = 0;
         } else if(this.subState == 1) {
            this.subState = 0;
            this.itemIndex = 0;
            this.detailLines = null;
         } else if(this.subState == 2) {
            this.subState = 1;
         }
         break;
      case -6:
      case -5:
      case 53:
         if(this.subState == 0) {
            Vector items = GameScreen.getInventory(this.categoryIds[this.cursor]);
            if(items == null || items.size() <= 0) {
               return;
            }

            this.subState = 1;
            this.itemIndex = 0;
         } else if(this.subState == 1) {
            Vector items = GameScreen.getInventory(this.categoryIds[this.cursor]);
            Action item = (Action)items.elementAt(this.itemIndex);
            // The price comes from getSellPrice and is shown in the question. It is computed again
            // on the confirming press, from the same item.
            int price = this.getSellPrice(item);
            if(!GameScreen.confirmPending) {
               GameScreen.askConfirm("C\u00f3\u00a0x\u00e1c\u00a0nh\u1eadn\u00a0b\u00e1n\u00a0" + Action.getDisplayName(item, item.id, this.game) + " " + price + "?");
            } else {
               GameScreen.confirmPending = false;
               // The money is added before the element is removed. This runs only on the second
               // press, after the askConfirm box has set GameScreen.confirmPending.
               GameScreen.money += (long)price;
               items.removeElement(item);
               // After removal the selection steps back one row. For example, selling row 2
               // selects row 1. Selling row 0 drops below 0, which returns focus to the icon row
               // and shows the amount gained.
               --this.itemIndex;
               if(this.itemIndex < 0) {
                  this.subState = 0;
                  this.itemIndex = 0;
                  GameScreen.queueDialog("Kim\u00a0t\u1ec7\u00a0t\u0103ng\u00a0" + price + " !", null);
               }

               this.detailLines = null;
            }
         }
         break;
      case -4:
      case 54:
         if(this.subState == 0) {
            ++this.cursor;
            if(this.cursor >= this.categoryIds.length) {
               this.cursor = 0;
            }
         } else if(this.subState == 1) {
            ++this.detailScroll;
            if(this.detailScroll >= this.detailLines.length) {
               this.detailScroll = 0;
            }
         }
         break;
      case -3:
      case 52:
         if(this.subState == 0) {
            --this.cursor;
            if(this.cursor < 0) {
               this.cursor = this.categoryIds.length - 1;
            }
         } else if(this.subState == 1) {
            --this.detailScroll;
            if(this.detailScroll < 0) {
               this.detailScroll = this.detailLines.length - 1;
            }
         }
         break;
      case -2:
      case 56:
         if(this.subState == 1) {
            this.detailLines = null;
            Vector items = GameScreen.getInventory(this.categoryIds[this.cursor]);
            if(items == null) {
               return;
            }

            int count = items.size();
            if(count <= 0) {
               return;
            }

            ++this.itemIndex;
            if(this.itemIndex >= count) {
               this.itemIndex = 0;
            }

            items = null;
         }
         break;
      case -1:
      case 50:
         if(this.subState == 1) {
            this.detailLines = null;
            Vector items = GameScreen.getInventory(this.categoryIds[this.cursor]);
            if(items == null) {
               return;
            }

            int count = items.size();
            if(count <= 0) {
               return;
            }

            --this.itemIndex;
            if(this.itemIndex < 0) {
               this.itemIndex = count - 1;
            }

            items = null;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Key handler for choosing the upgrade target. Confirming a row opens the upgrade menu for that
    * equipment, and the exit key on the icon row returns to the saved item menu.
    */
   void handleUpgradeKey(int keyCode) {
      switch(keyCode) {
      case -7:
         if(this.subState == 0) {
            // Leaving the upgrade page restores the item menu state saved by openUpgradePage.
            // openPropsPage runs first only to rebuild categoryIds for the props tabs; its state,
            // cursor and subState are then overwritten with the saved values.
            if(this.state == this.STATE_UPGRADE) {
               this.openPropsPage();
               this.state = this.prevState;
               this.itemIndex = this.prevItemIndex;
               this.cursor = this.prevCursor;
               this.subState = this.prevSubState;
               this.selectedItem = this.prevItem;
               this.menuLabels = this.prevMenuLabels;
            }
         } else if(this.subState == 1) {
            this.subState = 0;
            this.itemIndex = 0;
            this.detailLines = null;
         }
         break;
      case -6:
      case -5:
      case 53:
         if(this.subState == 0) {
            Vector items = GameScreen.getInventory(this.categoryIds[this.cursor]);
            if(items == null || items.size() <= 0) {
               return;
            }

            this.subState = 1;
            this.itemIndex = 0;
         } else if(this.subState == 1) {
            // openUpgradeMenu sets selectedItem to this equipment but leaves prevItem, the item
            // being applied, untouched.
            this.openUpgradeMenu((Action)GameScreen.getInventory(this.categoryIds[this.cursor]).elementAt(this.itemIndex));
         }
         break;
      case -4:
      case 54:
         if(this.subState == 0) {
            ++this.cursor;
            if(this.cursor >= this.categoryIds.length) {
               this.cursor = 0;
            }
         } else if(this.subState == 1) {
            ++this.detailScroll;
            if(this.detailScroll >= this.detailLines.length) {
               this.detailScroll = 0;
            }
         }
         break;
      case -3:
      case 52:
         if(this.subState == 0) {
            --this.cursor;
            if(this.cursor < 0) {
               this.cursor = this.categoryIds.length - 1;
            }
         } else if(this.subState == 1) {
            --this.detailScroll;
            if(this.detailScroll < 0) {
               this.detailScroll = this.detailLines.length - 1;
            }
         }
         break;
      case -2:
      case 56:
         // The same empty-list guards as the other handlers keep itemIndex from wrapping to -1
         // when the tab has no items.
         if(this.subState == 1) {
            this.detailLines = null;
            Vector items = GameScreen.getInventory(this.categoryIds[this.cursor]);
            if(items == null) {
               return;
            }

            int count = items.size();
            if(count <= 0) {
               return;
            }

            ++this.itemIndex;
            if(this.itemIndex >= count) {
               this.itemIndex = 0;
            }

            items = null;
         }
         break;
      case -1:
      case 50:
         if(this.subState == 1) {
            this.detailLines = null;
            Vector items = GameScreen.getInventory(this.categoryIds[this.cursor]);
            if(items == null) {
               return;
            }

            int count = items.size();
            if(count <= 0) {
               return;
            }

            --this.itemIndex;
            if(this.itemIndex < 0) {
               this.itemIndex = count - 1;
            }

            items = null;
         }
         break;
      default:
         break;
      }

   }
}
