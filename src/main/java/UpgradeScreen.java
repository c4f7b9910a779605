/*
 * Runs a forge screen where the player upgrades equipment, through one shared instance driven by a
 * state code. handleInput sends each key to the handler for the current state, and paint draws the
 * page for that state. Handlers move through a category list, an owned-item list, a target list
 * and a confirmation page, or through a recipe list and its description view. Three static
 * Hashtables, filled when the instance is built, map an item ID string to the IDs it can become
 * and to the prerequisite items and materials needed to make it. tryUpgrade takes prerequisites
 * and materials out of the GameScreen inventories, an animation state then runs, and
 * completeUpgrade adds the new item and reloads the list.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * state, host and the three tables are static, so they are shared by every caller and survive a
 * clearTables call, except the tables' contents. Cursors and per-page data are instance fields
 * that each handler fills before it changes state and sets back to null when the player backs out.
 */
public class UpgradeScreen {

	/** 状态：确认升级 */
	public static final int STATE_CONFIRM = 4;

	/** 状态：升级动画 */
	public static final int STATE_ANIMATE = 5;

	/** 状态：动画收回 */
	public static final int STATE_CLOSING = 6;

	/**
	 * 按键事件处理分发
	 *
	 * @param keyCode 按键码
	 */
	public void handleInput(int keyCode) {
		// The state numbers are not consecutive. STATE_ANIMATE and STATE_CLOSING have no handler,
		// so keys pressed during the animation are ignored.
		switch (state) {
			case STATE_CATEGORY: //处理选择类别的按键事件
				handleCategoryMenuKey(keyCode);
				break;
			case STATE_ENTRY: //处理选择条目的按键事件
				handleEntryKey(keyCode);
				break;
			case STATE_TARGET: //处理选择升级目标的按键事件
				handleTargetKey(keyCode);
				break;
			case STATE_CONFIRM: //处理确认升级的按键事件
				handleConfirmKey(keyCode);
				break;
			case STATE_RECIPE: //处理配方列表的按键事件
				handleRecipeListKey(keyCode);
				break;
			case STATE_DESCRIPTION: //处理查看升级描述的按键事件
				handleDescriptionKey(keyCode);
				break;
		}
	}

	/** 当前页面状态代码 */
	public static int state;

	/** 状态：选择类别 */
	public static final int STATE_CATEGORY = 1;

	/** 状态：选择条目 */
	public static final int STATE_ENTRY = 2;

	/** 状态：选择升级目标 */
	public static final int STATE_TARGET = 3;

	/**
	 * 前置需求表
	 * key：要升级的物品ID
	 * value：需求数据ID
	 */
	public static Hashtable prerequisites = new Hashtable();
	/**
	 * 材料表
	 * key：要升级的物品ID
	 * value：前半部分材料的ID, 后半部分对应的是所需的数量
	 */
	public static Hashtable materials = new Hashtable();

	/**
	 * 可升级数据表
	 * key：要升级的物品ID
	 * value：可能的升级物品ID
	 */
	public static Hashtable nextLevels = new Hashtable();

	/** 状态：查看升级描述 */
	public static final int STATE_DESCRIPTION = 8;

	/** 选择的条目索引 */
	public int selectedIndex;

	/** 主界面选项文本 */
	String[] categories = {
			"Trọng\u00a0Kiếm", "Trường\u00a0Đao", "Linh\u00a0Kiếm", "Rèn\u00a0chi\u00a0tiết"
	};

	/** 当前物品列表 */
	Vector entries;

	/** 条目名称列表 */
	String[] entryNames;

	/** 前置需求描述文本 */
	String prereqText;

	/** 材料描述文本 */
	String materialText;

	/** 前置需求描述行 */
	String[] prereqLines;

	/** 材料描述行 */
	String[] materialLines;

	/** 当前选择的装备条目 */
	Action selectedEntry;

	/** 当前选择的升级目标ID */
	int selectedId;

	/** 当前选择的配方列表索引 */
	int recipeIndex;

	/** 描述滚动偏移 */
	int scrollOffset;

	/** 游戏界面引用 */
	static GameScreen host;

	/** 描述文本行数组 */
	String[] descLines;

	/** 升级目标列表索引 */
	int targetIndex;

	/** 主菜单选中索引 */
	int categoryIndex;

	/** 配方列表条目 */
	String[] recipeNames;

	/** 前置需求列表 */
	int[] prereqs;

	/** 材料列表 */
	int[] ingredientIds;

	/** 材料数量列表 */
	int[] ingredientCounts;

	/** 升级目标ID列表 */
	int[] targetIds;

	/** 升级动画 */
	Animation animation;

	/** 当前升级动画的宽度 */
	int animW;

	/** 当前升级动画的高度 */
	int animH;

	/** 动画扩展步进 */
	int animStep;

	/** 升级动画开始的时间戳 */
	long startTime;

	/** 当前时间戳 */
	long now;

	/** 是否结束 */
	boolean finished;

	/** 当前实例 */
	private static UpgradeScreen instance;

	/** 私有构造方法 */
	private UpgradeScreen() {
		// The static tables are filled here, so every getInstance call after clearTables has
		// dropped the instance rebuilds them before use.
		initTables();
	}

	/**
	 * 获取实例
	 *
	 * @param host 游戏界面引用
	 */
	public static UpgradeScreen getInstance(GameScreen host) {
		// The instance is created lazily on the first call and then reused.
		if (instance == null) {
			instance = new UpgradeScreen();
		}
		// host is stored only while it is still null, so a later call with a different GameScreen
		// keeps the first one; clearTables does not reset it.
		if (UpgradeScreen.host == null) {
			UpgradeScreen.host = host;
		}
		return instance;
	}

	/** 状态：配方列表 */
	public static final int STATE_RECIPE = 7;

	/** 处理配方列表的按键事件 */
	public void handleRecipeListKey(int keyCode) {
		// Confirm, up, down and back are each matched by several key codes; other keys fall
		// through the switch and change nothing.
		switch (keyCode) {
			case -6: //确认
			case -5:
			case 53:
				// The cursor is kept off header rows, so this entry is an item ID string that
				// previewUpgrade can pass to Integer.parseInt.
				previewUpgrade(recipeNames[recipeIndex]);
				break;
			case -1: //上移
			case 50:
				// Moving up wraps from the first row to the last. Example: with the cursor on row
				// 1, up gives row 0, which is the first header, so the skip below steps again to
				// -1 and wraps to the last row.
				recipeIndex--;
				if (recipeIndex < 0) {
					recipeIndex = recipeNames.length -1;
				}
				//跳过类别标题
				if (recipeNames[recipeIndex].equals("Trọng\u00a0Kiếm")
						|| recipeNames[recipeIndex].equals("Trường\u00a0Đao")
						|| recipeNames[recipeIndex].equals("Linh\u00a0Kiếm")) {
					// Only one extra step is taken, so this lands on an ID row as long as no two
					// header rows are next to each other.
					recipeIndex--;
					if (recipeIndex < 0) {
						recipeIndex = recipeNames.length -1;
					}
				}
				break;
			case -2: //下移
			case 56:
				// Moving down wraps from the last row to row 0. Row 0 is a header, so the skip
				// below moves on to row 1.
				recipeIndex++;
				if (recipeIndex > recipeNames.length - 1) {
					recipeIndex = 0;
				}
				//跳过类别标题
				if (recipeNames[recipeIndex].equals("Trọng\u00a0Kiếm")
						|| recipeNames[recipeIndex].equals("Trường\u00a0Đao")
						|| recipeNames[recipeIndex].equals("Linh\u00a0Kiếm")) {
					recipeIndex++;
					if (recipeIndex > recipeNames.length - 1) {
						recipeIndex = 0;
					}
				}
				break;
			case -7: //返回
				// Dropping recipeNames lets loadRecipeList rebuild the list the next time the
				// category is chosen.
				recipeNames = null;
				state = STATE_CATEGORY;
				break;
		}
	}

	/** 处理查看升级描述的按键事件 */
	public void handleDescriptionKey(int keyCode) {
		switch (keyCode) {
			case -1: //上移
			case 50:
				// scrollOffset is the first wrapped line drawn by paintDescription. It wraps
				// between 0 and descLines.length - 1, so up on the first line jumps to the last.
				scrollOffset--;
				if (scrollOffset < 0) {
					scrollOffset = descLines.length -1;
				}
				break;
			case -2: //下移
			case 56:
				scrollOffset++;
				if (scrollOffset > descLines.length - 1) {
					scrollOffset = 0;
				}
				break;
			case -7: //返回
				// The recipe list and its cursor are left as they were, so returning shows the
				// same row selected.
				scrollOffset = 0;
				descLines = null;
				state = STATE_RECIPE;
				break;
		}
	}

	/** 显示物品可升级成的目标及所需材料 */
	public void previewUpgrade(String item) {
		// descLines is cleared first, so the description never shows text left from an earlier
		// item while this one has no upgrade.
		descLines = null;
		int itemId = Integer.parseInt(item);
		// nextLevels is keyed by the item's own ID as a string. A {-1} array marks an item with no
		// further upgrade. For example, "14" maps to {-1}, so item 14 gets the dialog and the
		// state stays STATE_RECIPE.
		int[] nextIds = (int[]) nextLevels.get(String.valueOf(itemId));
		if (nextIds.length <= 0 || (nextIds.length == 1 && nextIds[0] == -1)) {
			GameScreen.queueDialog(Action.getName(itemId, host) + "Không\u00a0thể\u00a0thăng\u00a0cấp\uff01", null);
			return;
		}
		String desc = "";
		for (int i = 0; i < nextIds.length; i++) {
			// One block is appended per target. The $ and & sequences are left in the text for
			// Gfx.wrapText and Gfx.drawColoredText to handle.
			desc = desc + "$Nâng\u00a0cấp\u00a0thành : &/" + getLevelName(nextIds[i]) + " " + Action.getName(nextIds[i], host) + "&*Cần\u00a0nguyên\u00a0liệu : &/";
			// materials is looked up by the target ID, so it holds what is needed to make that
			// target. Each array lists material IDs in its first half and the matching counts in
			// its second half.
			int[] nextNeeds = (int[]) materials.get(String.valueOf(nextIds[i]));
			int[] nextItems = new int[nextNeeds.length / 2];
			int[] nextNums = new int[nextNeeds.length / 2];
			// Example: target 1 maps to {100, 102, 5, 5}, which splits into IDs {100, 102} and
			// counts {5, 5}, shown as two name(count) entries.
			for (int j = 0; j < nextNeeds.length / 2; j++) {
				nextItems[j] = nextNeeds[j];
			}
			for (int j = nextNeeds.length / 2; j < nextNeeds.length; j++) {
				nextNums[j - nextNeeds.length / 2] = nextNeeds[j];
			}
			for (int j = 0; j < nextItems.length; j++) {
				// Entries are joined with the separator, and only the last one is closed with &.
				if (j != nextItems.length - 1) {
					desc = desc + Action.getName(nextItems[j], host) + "(" + nextNums[j] + ")"
							+ "、";
				} else {
					desc = desc + Action.getName(nextItems[j], host) + "(" + nextNums[j] + ")&";
				}
			}
		}
		// The text is wrapped to the canvas width minus 52 pixels. The offset starts at the first
		// line for each new item.
		descLines = Gfx.wrapText(desc, GameScreen.canvas.getWidth() - 52, GameScreen.canvas);
		scrollOffset = 0;
		state = STATE_DESCRIPTION;
	}

	/** 处理选择升级目标的按键事件 */
	public void handleTargetKey(int keyCode) {
		// Up and down wrap through targetIds, the same array paintTargetList draws, so targetIndex
		// always names a drawn row.
		switch (keyCode) {
			case -6: //确认
			case -5:
			case 53:
				// loadDetail reads targetIds[targetIndex] and moves to the confirmation page.
				loadDetail();
				break;
			case -1: //上移
			case 50:
				targetIndex--;
				if (targetIndex < 0) {
					targetIndex = targetIds.length - 1;
				}
				break;
			case -2: //下移
			case 56:
				targetIndex++;
				if (targetIndex > targetIds.length - 1) {
					targetIndex = 0;
				}
				break;
			case -7: //返回
				// selectedIndex is kept, so the owned-item list returns with the same row
				// highlighted.
				state = STATE_ENTRY;
				selectedEntry = null;
				targetIds = null;
				break;
		}
	}

	/** 处理选择类别的按键事件 */
	public void handleCategoryMenuKey(int keyCode) {
		switch (keyCode) {
			case -6: //确认
			case -5:
			case 53:
				// The category text itself is passed, and loadCategory matches it against the same
				// strings held in categories.
				loadCategory(categories[categoryIndex]);
				break;
			case -1: //上移
			case 50:
				categoryIndex--;
				if (categoryIndex < 0) {
					categoryIndex = categories.length - 1;
				}
				break;
			case -2: //下移
			case 56:
				categoryIndex++;
				if (categoryIndex > categories.length - 1) {
					categoryIndex = 0;
				}
				break;
			case -7: //返回
				// Leaving the forge empties the tables and drops the instance through clearTables,
				// then tells the host to close the forge.
				GameScreen.returnToPrevious();
				clearTables();
				host.closeForge();
				break;
		}
	}

	/** 处理选择条目的按键事件 */
	public void handleEntryKey(int keyCode) {
		switch (keyCode) {
			case -6: //确认
			case -5:
			case 53:
				// panelGrowStep is reset to 1 before selectEntry runs.
				GameScreen.panelGrowStep = 1;
				selectEntry();
				break;
			case -1: //上移
			case 50:
				// The cursor wraps between 0 and entryNames.length - 1. entryNames and entries are
				// built from the same Vector, so the index fits both.
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = entryNames.length - 1;
				}
				break;
			case -2: //下移
			case 56:
				selectedIndex++;
				if (selectedIndex > entryNames.length - 1) {
					selectedIndex = 0;
				}
				break;
			case -7: //返回
				// The list data is released and the cursor reset, so the next category starts on
				// its first row.
				selectedIndex = 0;
				state = STATE_CATEGORY;
				entries = null;
				entryNames = null;
				System.gc();
				break;
		}
	}

	/** 处理确认升级的按键事件 */
	public void handleConfirmKey(int keyCode) {
		switch (keyCode) {
			case -6: //确认
			case -5:
			case 53:
				// tryUpgrade checks materials and prerequisites itself, so a confirm press may
				// only show a not-enough notice.
				tryUpgrade();
				break;
			case -7: //返回
				// The wrapped lines must be cleared along with the texts, because paintConfirm
				// wraps again only while prereqLines and materialLines are null.
				state = STATE_TARGET;
				prereqText = null;
				materialText = null;
				prereqLines = null;
				materialLines = null;
				prereqs = null;
				ingredientIds = null;
				ingredientCounts = null;
				break;
		}
	}

	/** 加载所选类别的物品列表 */
	public void loadCategory(String category) {
		// The first three categories read GameScreen inventory groups 0, 2 and 3, the same group
		// indexes loadRecipeList uses. The fourth category opens the recipe list instead.
		entries = null;
		Action temp = null;
		String categoryName = null;
		if (category.equals("Trọng\u00a0Kiếm")) {
			entries = GameScreen.getInventory(0);
			for (int i = 0; i < entries.size(); i++) {
				temp = (Action) entries.elementAt(i);
				Action.getDisplayName(temp, temp.id, host);
			}
			entryNames = new String[entries.size()];
			categoryName = "Trọng\u00a0Kiếm";
		} else if (category.equals("Trường\u00a0Đao")) {
			entries = GameScreen.getInventory(2);
			entryNames = new String[entries.size()];
			categoryName = "Trường\u00a0Đao";
		} else if (category.equals("Linh\u00a0Kiếm")) {
			entries = GameScreen.getInventory(3);
			entryNames = new String[entries.size()];
			categoryName = "Linh\u00a0Kiếm";
		} else if (category.equals("Rèn\u00a0chi\u00a0tiết")) {
			loadRecipeList();
			return;
		}
		// An empty category only queues a dialog. The state stays STATE_CATEGORY, so the menu
		// remains on screen.
		if (entries.size() <= 0) {
			GameScreen.queueDialog("Không\u00a0có" + categoryName + "Có\u00a0thể\u00a0thăng\u00a0cấp!", null);
			return;
		}
		// Names are filled in the same order as entries, so selectEntry can use selectedIndex on
		// either array.
		for (int i = 0; i < entryNames.length; i++) {
			temp = (Action) entries.elementAt(i);
			entryNames[i] = Action.getDisplayName(temp, temp.id, host);
		}
		selectedIndex = 0;
		state = STATE_ENTRY;
	}

	/** 加载配方列表：每个类别的标题后跟该类别的物品ID */
	public void loadRecipeList() {
		// Each category header string is followed by the IDs of that group's items as strings. The
		// handlers and paintRecipeList tell headers apart by comparing with these exact strings.
		recipeNames = null;
		Vector vector  = new Vector();
		vector.addElement("Trọng\u00a0Kiếm");
		for (int i = 0; i < Action.groups[0].items.length; i++) {
			vector.addElement(Action.groups[0].items[i].id + "");
		}
		vector.addElement("Trường\u00a0Đao");
		for (int i = 0; i < Action.groups[2].items.length; i++) {
			vector.addElement(Action.groups[2].items[i].id + "");
		}
		vector.addElement("Linh\u00a0Kiếm");
		for (int i = 0; i < Action.groups[3].items.length; i++) {
			vector.addElement(Action.groups[3].items[i].id + "");
		}
		recipeNames = new String[vector.size()];
		vector.copyInto(recipeNames);
		// Row 0 is always the first header, so the cursor starts on row 1, the first ID below it.
		recipeIndex = 1;
		state = STATE_RECIPE;
	}

	/** 条目选择处理 */
	public void selectEntry() {
		// The chosen Action is kept in selectedEntry, because removeEntry and completeUpgrade
		// later need that exact object as well as its ID.
		selectedEntry = (Action) entries.elementAt(selectedIndex);
		int entryId = selectedEntry.id;
		targetIds = (int[]) nextLevels.get(String.valueOf(entryId));
		// When the item has no upgrade, targetIds still holds that array while the state stays at
		// STATE_ENTRY.
		if (targetIds.length <= 0 || (targetIds.length == 1 && targetIds[0] == -1)) {
			GameScreen.queueDialog(Action.getName(entryId, host) + "Không\u00a0thể\u00a0thăng\u00a0cấp\uff01", null);
			return;
		}
		// targetIndex starts on the first target, so a value left from a longer list cannot
		// point past the end of this one.
		targetIndex = 0;
		state = STATE_TARGET;
	}

	/** 加载所选升级目标的前置需求与材料信息 */
	public void loadDetail() {
		// Both texts start empty because the lines below append to them with +=.
		prereqText = "";
		materialText = "";
		// selectedId keeps the chosen target for tryUpgrade and completeUpgrade. Both
		// prerequisites and materials are looked up by this target ID.
		selectedId = targetIds[targetIndex];
		int targetId = this.selectedId;
		prereqs = (int[]) prerequisites.get(String.valueOf(targetId));
		int[] upgradeNeeds = (int[]) materials.get(String.valueOf(targetId));
		// Example: target 3 maps to {100, 103, 104, 7, 1, 2}, which gives ingredientIds {100, 103,
		// 104} and ingredientCounts {7, 1, 2}.
		ingredientIds = new int[upgradeNeeds.length / 2];
		ingredientCounts = new int[upgradeNeeds.length / 2];
		for (int i = 0; i < upgradeNeeds.length / 2; i++) {
			ingredientIds[i] = upgradeNeeds[i];
		}
		for (int i = upgradeNeeds.length / 2; i < upgradeNeeds.length; i++) {
			ingredientCounts[i - upgradeNeeds.length / 2] = upgradeNeeds[i];
		}
		String prereqContent = null;
		// A {-1} table shows the "none" text and ends prereqText without the trailing "&" used
		// after real requirements.
		if (prereqs[0] == -1) {
			prereqText += "Không";
		} else {
			// These case lists match the prerequisite arrays in initTables. Targets 4, 208, 214,
			// 217, 306, 312 and 315 have two alternatives joined by "Hoặc". Target 213 has two
			// alternatives plus a third item joined by "Và". All other targets have one item. Each
			// item shows the number held (countOf) over Action.getBaseValue divided by 90 with
			// integer division.
			switch (targetId) {
				case 4:
				case 208:
				case 214:
				case 217:
				case 306:
				case 312:
				case 315:
					prereqContent = Action.getName(prereqs[0], host)
							+ "(" + countOf(prereqs[0]) + "/"
							+ (Action.getBaseValue(prereqs[0], host) / 90)
							+ ")" + "Hoặc"
							+ Action.getName(prereqs[1], host)
							+ "(" + countOf(prereqs[1]) + "/"
							+ (Action.getBaseValue(prereqs[1], host) / 90)
							+ ")";
					break;
				case 213:
					prereqContent = Action.getName(prereqs[0], host)
							+ "(" + countOf(prereqs[0]) + "/"
							+ (Action.getBaseValue(prereqs[0], host) / 90)
							+ ")" + "Hoặc"
							+ Action.getName(prereqs[1], host)
							+ "(" + countOf(prereqs[1]) + "/"
							+ (Action.getBaseValue(prereqs[1], host) / 90)
							+ ")" + "Và"
							+ Action.getName(prereqs[2], host)
							+ "(" + countOf(prereqs[2]) + "/"
							+ (Action.getBaseValue(prereqs[2], host) / 90)
							+ ")";
					break;
				default:
					prereqContent = Action.getName(prereqs[0], host)
							+ "(" + countOf(prereqs[0])
							+ "/" + (Action.getBaseValue(prereqs[0], host) / 90) + ")";
					break;
			}
			// & is added only after real requirements, which sets the prerequisite text apart from
			// the "none" case.
			prereqText += prereqContent + "&";
		}
		String ownContent = "";
		// Each material shows its held stack count (getHeldCount) over the needed count, joined by
		// the separator with none after the last.
		for (int i = 0; i < ingredientIds.length; i++) {
			if (i != ingredientIds.length - 1) {
				ownContent += Action.getName(ingredientIds[i], host) +
						"(" + getHeldCount(ingredientIds[i]) + "/" +
						ingredientCounts[i] + ")" + "、";
			} else {
				ownContent += Action.getName(ingredientIds[i], host) +
						"(" + getHeldCount(ingredientIds[i]) + "/" +
						ingredientCounts[i] + ")";
			}

		}
		materialText += ownContent;
		state = STATE_CONFIRM;
	}

	/** 获取物品栏中该物品的数量 */
	public int getHeldCount(int itemId) {
		// Items are looked up in the inventory group given by Action.getCategory. Only the first
		// Action with a matching ID is read, and 0 is returned when none matches.
		Vector vec = GameScreen.getInventory(Action.getCategory(itemId, host));
		int maxCount = vec.size();
		Action tempAction = null;
		int heldCount = 0;
		for (int i = 0; i < maxCount; i++) { //遍历该类别下的所有物品
			tempAction = (Action) vec.elementAt(i);
			if (itemId == tempAction.id) {
				heldCount = tempAction.count;
				break;
			}
		}
		return heldCount;
	}

	/** 尝试升级 */
	public void tryUpgrade() {
		// Every material is checked first. If any is short, the method returns before any item or
		// material is removed.
		boolean enough = true;
		int targetId = this.selectedId;
		for (int i = 0; i < ingredientIds.length; i++) {
			if (getStock(ingredientIds[i]) < ingredientCounts[i]) {
				enough = false;
				break;
			}
		}
		if (!enough) {
			Events.notifyNotEnough();
			return;
		}
		boolean prereqMet = false; //前置条目是否已移除
		if (prereqs[0] != -1) {
			switch (targetId) {
				case 4:
				case 208:
				case 214:
				case 217:
				case 306:
				case 312:
				case 315:
					// Example: for target 208 either 204 or 205 must be present as an entry.
					// Holding neither ends with the not-enough notice.
					if (countOf(prereqs[0]) < 1 && countOf(prereqs[1]) < 1) {
						//未达到需求
						Events.notifyNotEnough();
						return;
					}
					// When both alternatives are held, the first one in the table is taken.
					if (countOf(prereqs[0]) >= 1) {
						prereqMet = removeEntry(prereqs[0]);
					} else if (countOf(prereqs[1]) >= 1) {
						prereqMet = removeEntry(prereqs[1]);
					}
					break;
				case 213:
					// Target 213 needs 212 (the third item) plus either 208 or 209. The third item
					// is removed in both branches, together with the first alternative held.
					if (!(((countOf(prereqs[0]) >= 1) ||
							(countOf(prereqs[1]) >= 1))
							&& countOf(prereqs[2]) >= 1)) {
						//未达到需求
						Events.notifyNotEnough();
						return;
					}
					if (countOf(prereqs[0]) >= 1 && countOf(prereqs[2]) >= 1) {
						removeEntry(prereqs[0]);
						prereqMet = removeEntry(prereqs[2]);
					} else if (countOf(prereqs[1]) >= 1 && countOf(prereqs[2]) >= 1) {
						removeEntry(prereqs[1]);
						prereqMet = removeEntry(prereqs[2]);
					}
					break;
				default:
					if (prereqs[0] == -1) {//无前置
						break;
					}
					if (countOf(prereqs[0]) < 1) {
						//未达到需求
						Events.notifyNotEnough();
						return;
					}
					if (countOf(prereqs[0]) >= 1) {
						prereqMet = removeEntry(prereqs[0]);
					}
					break;
			}
			// Materials are taken only after the prerequisites are removed. The animation starts
			// only when both steps report success.
			boolean consumed = consumeIngredients();
			if (prereqMet && consumed) {
				startUpgradeAnimation();
			}
		}
	}

	/** 播放升级动画 */
	public void startUpgradeAnimation() {
		// startTime marks the beginning of the hold that updateAnimation waits for once the box
		// fills the screen.
		startTime = System.currentTimeMillis();
		animW = 0;
		animH = 0;
		finished = false;
		// A new Animation is loaded for each upgrade; completeUpgrade releases it.
		animation = new Animation("/dz/datie.ani");
		// The step is a tenth of the longer side. Example: on 240x320 the step is 32, so width
		// reaches 256 after 8 updates and height reaches 320 after 10.
		if (GameScreen.canvas.getWidth() > GameScreen.canvas.getHeight()) {
			animStep = GameScreen.canvas.getWidth() / 10;
		} else {
			animStep = GameScreen.canvas.getHeight() / 10;
		}
		state = STATE_ANIMATE;
	}

	/** 扣除材料 */
	public boolean consumeIngredients() {
		// For each material, the needed count is subtracted from the first stack with that ID in
		// its inventory group. A stack that drops to 0 or below is removed.
		for (int i = 0; i < ingredientIds.length; i++) {
			Vector vec = GameScreen.getInventory(Action.getCategory(ingredientIds[i], host));
			Action tempAction = null;
			for (int j = 0; j < vec.size(); j++) { //遍历该类别下的所有物品
				tempAction = (Action) vec.elementAt(j);
				if (tempAction.id != ingredientIds[i]) {
					continue;
				}
				tempAction.count -= ingredientCounts[i];
				if (tempAction.count <= 0) {
					vec.removeElementAt(j);
				}
				// Stopping after the first match means the removeElementAt above never shifts an
				// element the loop would still visit. The method returns true after every material
				// has been processed.
				break;
			}
		}
		return true;
	}

	/**
	 * 移除升级所需的条目
	 *
	 * @param prereqId 条目物品ID
	 */
	public boolean removeEntry(int prereqId) {
		// Prerequisites are looked up in the inventory group of the prerequisite item, not of the
		// selected item.
		Vector vec = GameScreen.getInventory(Action.getCategory(prereqId, host));
		// The selected item is the one taken when it is the entry asked for, so another copy with
		// the same ID stays in the bag.
		if (selectedEntry.id == prereqId && vec.removeElement(selectedEntry)) {
			return true;
		}
		// If the selected item is not the one asked for, the first entry with that ID is removed.
		// true is returned even when no entry matched.
		for (int i = 0; i < vec.size(); i++) { //遍历该类别下的所有物品
			if (((Action) vec.elementAt(i)).id == prereqId) {
				vec.removeElementAt(i);
				break;
			}
		}
		return true;
	}

	/** 获取材料的库存数量 */
	public int getStock(int itemId) {
		// tempAction is set back to null after each non-matching element, so a loop that ends
		// without a match returns 0. A match returns that stack's count field.
		Vector vec = GameScreen.getInventory(Action.getCategory(itemId, host));
		Action tempAction = null;
		for (int j = 0; j < vec.size(); j++) { //遍历该类别下的所有物品
			tempAction = (Action) vec.elementAt(j);
			if (tempAction.id == itemId) {
				break;
			}
			tempAction = null;
		}
		return tempAction == null ? 0 : tempAction.count;
	}

	/** 统计物品栏中该前置条目的个数 */
	public int countOf(int itemId) {
		// Matching Action entries are counted, not their count fields, so two separate copies of
		// item 204 give 2 whatever their stack sizes.
		Vector vec = GameScreen.getInventory(Action.getCategory(itemId, host));
		Action tempAction = null;
		int count = 0;
		for (int j = 0; j < vec.size(); j++) { //遍历该类别下的所有物品
			tempAction = (Action) vec.elementAt(j);
			if (tempAction.id == itemId) {
				count++;
			}
		}
		return count;
	}

	/** 刷新动画进度 */
	public void updateAnimation() {
		// In STATE_ANIMATE each call grows the black box by animStep on each side until it covers
		// the canvas.
		switch (state)
		{
			case STATE_ANIMATE:
				if (animW < GameScreen.canvas.getWidth()) {
					animW += animStep;
				}
				if (animH < GameScreen.canvas.getHeight()) {
					animH += animStep;
				}
				if (animW >= GameScreen.canvas.getWidth() && animH >= GameScreen.canvas.getHeight()) {
					now = System.currentTimeMillis();
					// The elapsed time uses integer seconds, so the upgrade completes only after a
					// full 6000 ms. Example: 5999 ms gives 5, which is not greater than 5; 6000 ms
					// gives 6.
					if ((now - startTime) / 1000 > 5) {
						completeUpgrade();
					}
				}
				break;
			case STATE_CLOSING: {
				// In STATE_CLOSING each call shrinks the width by animStep while both sides are
				// still positive.
				if (animW > 0 && animH > 0) {
					animW -= animStep;
					animH = animStep;
				}
			}
				break;
		}
	}

	/** 更新升级后物品数据在物品栏中的状态 */
	public void completeUpgrade() {
		// The upgraded item is taken out of its inventory group. If removeEntry has already
		// removed this same object, removeElement returns false and nothing changes.
		Vector vec = GameScreen.getInventory(Action.getCategory(selectedEntry.id, host));
		vec.removeElement(selectedEntry);
		// The new Action is built from the target ID and its base value and handed to
		// host.addItem.
		Action tempAction = new Action(host, selectedId, Action.getBaseValue(selectedId, host));
		host.addItem(tempAction);
		// loadCategory sets the state to STATE_ENTRY, or leaves it unchanged and queues a dialog
		// if the category is now empty.
		loadCategory(categories[categoryIndex]);
		// The selection is cleared after loadCategory, because loadCategory reads categoryIndex
		// but not the selection fields.
		resetSelection();
		if (animation != null) {
			Animation.release(animation);
			animation = null;
		}
		// The success dialog is queued before the dialog naming the new item.
		GameScreen.queueDialog("Thăng\u00a0cấp\u00a0thành\u00a0công\uff01", null);
		GameScreen.queueDialog("Nhận\u00a0được\u00a0" + Action.getDisplayName(tempAction, tempAction.id, host), null);
	}

	/** 重置属性 */
	public void resetSelection() {
		// selectedIndex, categoryIndex and the recipe fields are not reset, so the lists keep
		// their cursor positions.
		selectedEntry = null;
		targetIds = null;
		materialText = null;
		materialLines = null;
		prereqLines = null;
		prereqText = null;
		prereqs = null;
		ingredientIds = null;
		ingredientCounts = null;
	}

	/**
	 * 绘制菜单页面
	 *
	 * @param g 绘图对象
	 */
	public void paint(Graphics g) {
		// STATE_CLOSING has no branch here, so nothing is drawn by this method in that state.
		switch (state) {
			case STATE_CATEGORY:
				paintCategoryMenu(g); //升级主菜单
				break;
			case STATE_ENTRY:
				paintEntryMenu(g);//升级条目选择
				break;
			case STATE_TARGET:
				paintTargetList(g); //升级目标列表
				break;
			case STATE_CONFIRM:
				paintConfirm(g); //确认界面
				break;
			case STATE_ANIMATE:
				paintAnimation(g); //动画绘制
				break;
			case STATE_RECIPE:
				paintRecipeList(g); //配方列表
				break;
			case STATE_DESCRIPTION:
				paintDescription(g); //绘制升级描述
				break;
		}
	}

	/**
	 * 绘制升级描述
	 */
	public void paintDescription(Graphics g) {
		int oldColor = g.getColor();
		int itemHeight = GameCanvas.font.getHeight();
		// The box is the canvas width minus 20 and a third of its height, centred on the canvas.
		int width = GameScreen.canvas.getWidth() - 20;
		int height = GameScreen.canvas.getHeight() / 3;
		int arrowW = 14;
		int arrowH = 8;
		int startX = (GameScreen.canvas.getWidth() - width) / 2;
		int startY = (GameScreen.canvas.getHeight() - height) / 2;
		GameScreen.drawDialog(g, startX, startY, width, height, true, false);
		int maxEntries = descLines.length;
		int itemY = startY + 10;
		// The clip keeps the text inside the box. The loop draws every line from scrollOffset to
		// the end and relies on the clip to hide lines that do not fit.
		g.setClip(startX + 16, itemY - 2, width, height - 16);
		for (int i = scrollOffset; i < descLines.length; i++) {
			int textX = startX + 17;
			g.setColor(0x92548);
			Gfx.drawColoredText(GameScreen.canvas, g, descLines[i], textX, itemY, 0);
			itemY += itemHeight;
		}
		Gfx.resetClip(g);
		// Both arrows bob by 0 or 2 pixels, switching every 6 ticks of GameScreen.animTick.
		if (scrollOffset > 0) { //可上翻
			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage,
					(GameScreen.canvas.getWidth() - arrowW >> 1), startY - 6 - GameScreen.animTick / 6 % 2 * 2,
					arrowW, arrowH, 0
			);
		}
		// The down arrow shows while a line follows the one at scrollOffset.
		if (scrollOffset < maxEntries - 1) { //可下翻
			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage,
					(GameScreen.canvas.getWidth() - arrowW >> 1), startY + height - GameScreen.animTick / 6 % 2 * 2,
					arrowW, arrowH, 1
			);
		}
		g.setColor(oldColor);
	}

	/**
	 * 绘制配方列表页面
	 *
	 * @param g 绘图对象
	 */
	public void paintRecipeList(Graphics g) {
		int oldColor = g.getColor();
		int height = GameCanvas.font.getHeight();
		int arrowW = 14;
		int arrowH = 8;
		int titlePadding = 10;
		int displayCount = 0;
		int titleBarHeight = titlePadding + GameCanvas.font.getHeight();
		GameScreen.drawDialog(g, 0, 0, GameScreen.canvas.getWidth(), titleBarHeight, true, false);
		g.setColor(255, 255, 255);
		String title = "Rèn\u00a0chi\u00a0tiết";
		GameScreen.drawOutlinedString(g, title,
				(GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(title)) / 2,
				(titleBarHeight - height) / 2, 0xffffff, 0x851
		);
		// Example with a 320-pixel canvas and 16-pixel font: borderHeight is 320 / 3 * 2 = 212,
		// borderY is (320 - 212) / 3 * 2 = 72, and (212 - 20) / 16 gives 12 visible rows.
		int borderHeight = GameScreen.canvas.getHeight() / 3 * 2;
		int borderWidth = GameScreen.canvas.getWidth() - 20;
		int borderX = (GameScreen.canvas.getWidth() - borderWidth) / 2;
		int borderY = (GameScreen.canvas.getHeight() - borderHeight) / 3 * 2;
		GameScreen.drawDialog(g, borderX, borderY - 5, borderWidth, borderHeight + 5, true, false);
		int maxEntries = recipeNames.length;
		displayCount = (borderHeight - 20) / height;

		//计算可见范围，displayCount 之后作为结束索引
		int startIndex = 0;
		// The window scrolls only once the cursor passes the last visible row, and then keeps the
		// cursor on the bottom row. Example: with 12 rows and recipeIndex 15, startIndex is 4 and
		// the end index is 16, or the list length if that is smaller.
		if (recipeIndex < displayCount) {
			startIndex = 0;
			displayCount = startIndex + displayCount < maxEntries ? startIndex + displayCount : maxEntries;
		} else {
			startIndex = recipeIndex - (displayCount - 1);
			displayCount = startIndex + displayCount < maxEntries ? startIndex + displayCount : maxEntries;
		}
		int itemY = borderY + 10;
		// From here on, displayCount is the exclusive end index, not a row count.
		for (int i = startIndex; i < displayCount; i++) {
			// The text x position is centred on the width of a long sample label, so every row
			// starts at the same column.
			int textOffsetX = 3 + (borderWidth - GameCanvas.font.stringWidth("LV8 : Bàn\u00a0Long\u00a0Thôn\u00a0Nguyệt\u00a0Đao")) / 2;
			int textX = borderX + textOffsetX;
			if (recipeIndex == i) { //绘制光标
				g.drawImage(
						GameScreen.cursorImage,
						textX - 30 + GameScreen.animTick / 6 % 2 * 3,
						itemY + (height - GameScreen.cursorImage.getHeight()) / 2, 0
				);
			}
			// Header rows are centred and outlined. ID rows are parsed and shown as level text
			// plus item name.
			if (recipeNames[i].equals("Trọng\u00a0Kiếm") || recipeNames[i].equals("Trường\u00a0Đao")
					|| recipeNames[i].equals("Linh\u00a0Kiếm")) {
				title = recipeNames[i];
				GameScreen.drawOutlinedString(g, title,
						borderX + 3 + (borderWidth - GameCanvas.font.stringWidth(title)) / 2,
						itemY,
						0xffffff, 0x851
				);
			} else {
				g.setColor(0x92548);
				Gfx.drawColoredText(GameScreen.canvas, g, getLevelName(Integer.parseInt(recipeNames[i]))
						+ " : " + Action.getName(Integer.parseInt(recipeNames[i]), host), textX, itemY, 0);
			}
			itemY += height;
		}
		if (startIndex > 0) { //可上翻
			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage,
					(GameScreen.canvas.getWidth() - arrowW >> 1), borderY - 6 - GameScreen.animTick / 6 % 2 * 2,
					arrowW, arrowH, 0
			);
		}
		// A down arrow means rows remain past the exclusive end index.
		if (displayCount < maxEntries) { //可下翻
			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage,
					(GameScreen.canvas.getWidth() - arrowW >> 1), borderY + borderHeight - GameScreen.animTick / 6 % 2 * 2,
					arrowW, arrowH, 1
			);
		}
		g.setColor(oldColor);
		GameScreen.drawButtons(g, true, true);
	}

	/**
	 * 根据物品ID获取物品品阶展示文本
	 *
	 * @param equipId 物品ID
	 * @return 品阶文本，未知时为空串
	 */
	public String getLevelName(int equipId) {
		// IDs below 100, from 200 to 299, and from 300 to 399 each have their own table. Any ID
		// outside these tables, for example 150, returns the empty string. Example: 213 falls in
		// the second block and gives "LV.5".
		String lv = "";
		if (equipId < 100) {
			switch (equipId) {
				case 0: lv = "LV.1";break;
				case 1:case 2: lv = "LV.2";break;
				case 3:case 4:case 5:case 6: lv = "LV.3";break;
				case 7:case 8: lv = "LV.4";break;
				case 9:case 10: lv = "LV.5";break;
				case 11:case 12:case 13: lv = "LV.6";break;
				case 14:case 15:case 16:case 17: lv = "LV.7";break;
				case 18: lv = "LV.8";break;
			}
		} else if (equipId >= 200 && equipId < 300) {
			switch (equipId) {
				case 200: lv = "LV.1";break;
				case 201:case 202: lv = "LV.2";break;
				case 203:case 204:case 205:case 206: lv = "LV.3";break;
				case 207:case 208:case 209:case 210:case 211: lv = "LV.4";break;
				case 212:case 213:case 214:case 215: lv = "LV.5";break;
				case 216:case 217: lv = "LV.6";break;
				case 218:case 219: lv = "LV.7";break;
				case 220: lv = "LV.8";break;
			}
		} else if (equipId >= 300 && equipId < 400) {
			switch (equipId) {
				case 300:case 301: lv = "LV.1";break;
				case 302:case 303:case 304: lv = "LV.2";break;
				case 305:case 306:case 307: lv = "LV.3";break;
				case 308:case 309:case 310:case 311: lv = "LV.4";break;
				case 312:case 313:case 314: lv = "LV.5";break;
				case 315: lv = "LV.6";break;
				case 316: lv = "LV.7";break;
			}
		}
		return lv;
	}

	/**
	 * 绘制升级动画的黑色遮罩
	 *
	 * @param g 绘图对象
	 */
	public void paintClosing(Graphics g) {
		// The black box is centred by offsetting half of the unused width and height.
		g.setColor(0);
		g.fillRect((GameScreen.canvas.getWidth() - animW) >> 1, (GameScreen.canvas.getHeight() - animH) >> 1, animW, animH); //主区域
	}

	/**
	 * 绘制升级动画
	 *
	 * @param g 绘图对象
	 */
	public void paintAnimation(Graphics g) {
		g.setColor(0);
		g.fillRect((GameScreen.canvas.getWidth() - animW) >> 1, (GameScreen.canvas.getHeight() - animH) >> 1, animW, animH); //主区域
		// The status text and animation frame appear only after the box is larger than frame 0 of
		// the animation in both width and height.
		if (animW > Animation.frameSize(animation, 0, 0)[0] &&
				animH > Animation.frameSize(animation, 0, 0)[1]) {
			String status = "Đang\u00a0thăng\u00a0cấp...";
			// The animation is drawn at two thirds of the canvas height, and the text sits 10
			// pixels above the top of its first frame.
			GameScreen.drawOutlinedString(g, status,
					(GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(status)) >> 1,
					(GameScreen.canvas.getHeight() / 3 * 2) - Animation.frameSize(animation, 0, 0)[1] - 10,
					0xffffff, 0xE334A);
			//绘制动画
			Animation.drawFrame(
					animation, g, (GameScreen.canvas.getWidth()) >> 1,
					GameScreen.canvas.getHeight() / 3 * 2, 0, GameScreen.animTick / 4 % Animation.frameCount(animation, 0), false);
		}
	}

	/**
	 * 绘制升级目标列表页面
	 *
	 * @param g 绘图对象
	 */
	public void paintTargetList(Graphics g) {
		int height = GameCanvas.font.getHeight();
		// The dialog is 176 pixels wide, or 200 on canvases wider than 200. Its height grows with
		// the number of targets.
		int width = 176;
		if (GameScreen.canvas.getWidth() > 200) {
			width = 200;
		}
		int titleBarHeight = 16 + height; //标题栏高度
		int allBorderHeight = targetIds.length * (height + 5) + titleBarHeight + 20;
		int startX = (GameScreen.canvas.getWidth() - width) / 2;
		int startY = (GameScreen.canvas.getHeight() - allBorderHeight) / 2;
		GameScreen.drawDialog(g, startX, startY, width, allBorderHeight, true, false);
		g.setColor(0xB3E3ED); //选项的背景色
		for (int i = 0; i < targetIds.length; i++) {
			g.fillRect(startX + 12,
					startY + titleBarHeight + 5 + i * (height + 10),
					width - 24, height + 5); //绘制选项的背景
			GameScreen.drawOutlinedString(g, getLevelName(targetIds[i])
							+ " " + Action.getName(targetIds[i], host),
					startX + 13, startY + titleBarHeight + 5
							+ i * (height + 10)
							+ (height + 5 - height) / 2, 0xffffff, 0xE334A
			); //绘制选项的文字
			// Only the row at targetIndex gets the cursor, drawn at the right end of the row and
			// bobbing by 0 or 3 pixels.
			if (i == targetIndex) {
				Gfx.drawRegionSwapped(g, 2, GameScreen.cursorImage,
						startX + width - 12 - GameScreen.cursorImage.getWidth()
								+ GameScreen.animTick / 6 % 2 * 3,
						startY + titleBarHeight + 5
								+ i * (height + 10)
								+ (height + 5
								- GameScreen.cursorImage.getHeight()) / 2, 0, 0,
						GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0
				);
			}
		}
		// The title bar is drawn after the rows, so it is painted over anything they draw in that
		// area.
		GameScreen.drawDialog(g, startX, startY, width, titleBarHeight, true, false); //标题栏
		GameScreen.drawOutlinedString(g,
				"Thăng\u00a0cấp\u00a0thành", startX + (width - GameCanvas.font.stringWidth("Thăng\u00a0cấp\u00a0thành")) / 2, startY
						+ (titleBarHeight - height) / 2, 0xC0D6E4, 0xE334A
		); //描边文字
	}

	/**
	 * 绘制菜单页面
	 *
	 * @param g 绘图对象
	 */
	public void paintCategoryMenu(Graphics g) {
		// The box width comes from the text of the last category plus 40 pixels.
		int borderWidth = GameCanvas.font.stringWidth(categories[categories.length - 1]) + 40;
		int borderHeight = GameCanvas.font.getHeight() * categories.length + 15;
		int borderX = GameScreen.canvas.getWidth() - borderWidth >> 1;
		int borderY = GameScreen.canvas.getHeight() - borderHeight>> 1;
		host.drawMenuList(g, categories, borderX, borderY, borderWidth, borderHeight,
				categoryIndex);
		GameScreen.drawButtons(g, true, true);
	}

	/**
	 * 绘制条目选择页面
	 *
	 * @param g 绘图对象
	 */
	public void paintEntryMenu(Graphics g) {
		// The box width comes from a fixed long item name plus 40 pixels, not from the names in
		// the list.
		int borderWidth = GameCanvas.font.stringWidth("Bàn\u00a0Long\u00a0Thôn\u00a0Nguyệt\u00a0Đao") + 40;
		int height = GameCanvas.font.getHeight();
		int borderHeight = height * entryNames.length + 15;
		// Five rows at most set the box height. Longer lists are left to drawMenuList.
		if (entryNames.length > 5) {
			borderHeight = (height * 5) + 15;
		}
		int borderX = GameScreen.canvas.getWidth() - borderWidth >> 1;
		int borderY = GameScreen.canvas.getHeight() - borderHeight>> 1;
		host.drawMenuList(g, entryNames, borderX, borderY, borderWidth, borderHeight,
				 selectedIndex);
		GameScreen.drawButtons(g, true, true);
	}

	/**
	 * 绘制确认页面
	 *
	 * @param g 绘图对象
	 */
	public void paintConfirm(Graphics g) {
		// The dialog has a fixed height of 208 pixels, and the width rule is the same as in
		// paintTargetList.
		int width = 176, dialogHeight = 208;
		if (GameScreen.canvas.getWidth() > 200) {
			width = 200;
		}
		int height = GameCanvas.font.getHeight();
		int startX = GameScreen.canvas.getWidth() - width >> 1;
		int startY = GameScreen.canvas.getHeight() - dialogHeight >> 1;
		GameScreen.drawDialog(g, startX, startY, width, dialogHeight, true, false);
		int tabHeight = 15;
		int titleHeight = 32;
		int tabWidth = 29;
		//前置需求标题
		GameScreen.drawDialog(g, startX, startY, width, titleHeight, true, false);
		Gfx.drawFrame(GameScreen.canvas, g, host.tabImage,
				startX + (width - tabWidth * 2) / 2,
				startY + (titleHeight - tabHeight) / 2,
				tabWidth,
				tabHeight, 0);
		Gfx.drawFrame(GameScreen.canvas, g, host.tabImage,
				startX + (width - tabWidth * 2) / 2 + tabWidth,
				startY + (titleHeight - tabHeight) / 2,
				tabWidth,
				tabHeight, 1);

		// Text is wrapped once and cached. The cache is cleared by handleConfirmKey on back and by
		// resetSelection.
		if (prereqLines ==
				null) {
			prereqLines = Gfx.wrapText(prereqText, width - 30, GameScreen.canvas); //行数
		}
		g.setColor(0x000000);
		for (int i =
			 0; i < prereqLines.length; i++) {
			g.drawString(prereqLines[i], startX + 14,
					startY + titleHeight + 3 + i * height, 0
			);
		}
		//材料标题
		GameScreen.drawDialog(g, startX, startY + titleHeight + 3 + prereqLines.length * height + 3, width, titleHeight, true, false);
		Gfx.drawFrame(GameScreen.canvas, g, host.tabImage,
				startX + (width - tabWidth * 2) / 2,
				startY + titleHeight + 3 + prereqLines.length * height + 3 + (titleHeight - tabHeight) / 2,
				tabWidth,
				tabHeight, 0);
		Gfx.drawFrame(GameScreen.canvas, g, host.tabImage,
				startX + (width - tabWidth * 2) / 2 + tabWidth,
				startY + titleHeight + 3 + prereqLines.length * height + 3 + (titleHeight - tabHeight) / 2,
				tabWidth,
				tabHeight, 2);
		if (materialLines ==
				null) {
			materialLines = Gfx.wrapText(materialText, width - 30, GameScreen.canvas); //行数
		}
		g.setColor(0x000000);
		for (int i =
			 0; i < materialLines.length; i++) {
			g.drawString(materialLines[i], startX + 14,
					startY + titleHeight * 2 + prereqLines.length * height + 3 + 3 + i * height, 0
			);
		}

		// Two frames from GameScreen.iconsImage are drawn at the bottom corners of the dialog.
		Gfx.drawFrame(GameScreen.canvas, g, GameScreen.iconsImage, startX + 14,
				startY + dialogHeight - 8 - 14, 25, 13, 9);
		Gfx.drawFrame(GameScreen.canvas, g, GameScreen.iconsImage, startX + width - 14 - 25, startY + dialogHeight - 8 - 14, 25, 13, 10);
	}

	/** 初始化前置需求、材料、可升级数据 */
	public static void initTables() {
		// Keys are item IDs as strings. nextLevels is keyed by the current item, while
		// prerequisites and materials are keyed by the item being made. In prerequisites and
		// nextLevels, {-1} means none. Every materials array has even length and holds IDs then
		// counts. Example: "0" needs 3 of 100 and 2 of 101.
		nextLevels.put("0", new int[]{1, 2});
		prerequisites.put("0", new int[]{-1});
		materials.put("0", new int[]{100, 101, 3, 2});
		nextLevels.put("1", new int[]{3, 4});
		prerequisites.put("1", new int[]{0});
		materials.put("1", new int[]{100, 102, 5, 5});
		nextLevels.put("2", new int[]{5, 6});
		prerequisites.put("2", new int[]{0});
		materials.put("2", new int[]{100, 103, 5, 5});
		nextLevels.put("3", new int[]{11});
		prerequisites.put("3", new int[]{1});
		materials.put("3", new int[]{100, 103, 104, 7, 1, 2});
		nextLevels.put("4", new int[]{7});
		prerequisites.put("4", new int[]{1, 2});
		materials.put("4", new int[]{100, 102, 105, 7, 2, 2});
		nextLevels.put("5", new int[]{7});
		prerequisites.put("5", new int[]{2});
		materials.put("5", new int[]{100, 103, 106, 8, 4, 2});
		nextLevels.put("6", new int[]{8});
		prerequisites.put("6", new int[]{2});
		materials.put("6", new int[]{100, 102, 103, 15, 6, 3, 2, 2});
		nextLevels.put("7", new int[]{9});
		prerequisites.put("7", new int[]{2});
		materials.put("7", new int[] {
				103, 105, 107, 108, 8, 3, 2, 3
		});
		nextLevels.put("8", new int[]{10});
		prerequisites.put("8", new int[]{2});
		materials.put("8", new int[]{100, 103, 105, 109, 15, 10, 4, 5});
		nextLevels.put("9", new int[]{11});
		prerequisites.put("9", new int[]{2});
		materials.put("9", new int[] {
				103, 105, 108, 110, 5, 2, 4, 7
		});
		nextLevels.put("10", new int[]{12, 13});
		prerequisites.put("10", new int[]{2});
		materials.put("10", new int[]{100, 103, 111, 20, 15, 10});
		nextLevels.put("11", new int[]{14, 15});
		prerequisites.put("11", new int[]{2});
		materials.put("11", new int[] {
				100, 102, 103,
				104, 106, 10, 15, 10, 7, 7
		});
		nextLevels.put("12", new int[]{16});
		prerequisites.put("12", new int[]{2});
		materials.put("12", new int[] {
				100, 103, 107, 113, 10, 10, 2, 20
		});
		nextLevels.put("13", new int[]{17});
		prerequisites.put("13", new int[]{2});
		materials.put("13", new int[]{103, 105, 108, 114, 15, 6, 8, 10});
		// Items 14, 17 and 18 map to {-1}, so selecting them shows the cannot-upgrade dialog.
		nextLevels.put("14", new int[]{-1});
		prerequisites.put("14", new int[]{2});
		materials.put("14", new int[] {
				100, 112, 115, 116, 20, 5, 10, 3
		});
		nextLevels.put("15", new int[]{18});
		prerequisites.put("15", new int[]{2});
		materials.put("15", new int[] {
				103, 115, 116, 117, 15, 8, 8, 8
		});
		nextLevels.put("16", new int[]{18});
		prerequisites.put("16", new int[]{2});
		materials.put("16", new int[] {
				103, 114, 115, 118,
				20, 7, 6, 15
		});
		nextLevels.put("17", new int[]{-1});
		prerequisites.put("17", new int[]{2});
		materials.put("17", new int[] {
				100, 103, 114, 116, 119,
				10, 10, 5, 5, 10
		});
		nextLevels.put("18", new int[]{-1});
		prerequisites.put("18", new int[]{2});
		materials.put("18", new int[] {
				100, 103, 117, 118,
				119, 120, 50, 50, 20, 20, 20, 20
		});
		// The 200 block follows the same layout. Several targets, such as 208, 213, 214 and 217,
		// list more than one prerequisite, matching the special cases in loadDetail and
		// tryUpgrade.
		nextLevels.put("200", new int[]{201, 202});
		prerequisites.put("200", new int[]{-1});
		materials.put("200", new int[] {
				100, 101, 3, 2
		});
		nextLevels.put("201", new int[]{203, 204});
		prerequisites.put("201", new int[]{200});
		materials.put("201", new int[] {
				100, 102, 5, 5
		});
		nextLevels.put("202", new int[]{205, 206});
		prerequisites.put("202", new int[]{200});
		materials.put("202", new int[]{100, 103, 5, 5});
		nextLevels.put("203", new int[]{207});
		prerequisites.put("203", new int[]{201});
		materials.put("203", new int[]{100, 103, 104, 5, 1, 3});
		nextLevels.put("204", new int[]{208});
		prerequisites.put("204", new int[]{201});
		materials.put("204", new int[]{100, 102, 105, 6, 4, 1});
		nextLevels.put("205", new int[]{209});
		prerequisites.put("205", new int[]{202});
		materials.put("205", new int[]{100, 103, 106, 7, 2, 4});
		nextLevels.put("206", new int[]{210, 211});
		prerequisites.put("206", new int[]{202});
		materials.put("206", new int[] {
				100, 102, 103, 107, 6, 1, 2, 6
		});
		nextLevels.put("207", new int[]{212});
		prerequisites.put("207", new int[]{203});
		materials.put("207", new int[] {
				103, 105, 107, 108, 4, 4, 2, 4
		});
		nextLevels.put("208", new int[]{213});
		prerequisites.put("208", new int[]{204, 205});
		materials.put("208", new int[] {
				100, 103, 105, 109, 15, 8, 4, 6
		});
		nextLevels.put("209", new int[]{213});
		prerequisites.put("209", new int[]{205});
		materials.put("209", new int[] {
				103, 105, 108, 110, 7, 4, 3, 6
		});
		nextLevels.put("210", new int[]{214});
		prerequisites.put("210", new int[]{206});
		materials.put("210", new int[]{100, 103, 111, 20, 17, 8});
		nextLevels.put("211", new int[]{215});
		prerequisites.put("211", new int[]{206});
		materials.put("211", new int[] {
				100, 102, 103, 104, 106, 10, 18, 12, 8, 5
		});
		nextLevels.put("212", new int[]{216});
		prerequisites.put("212", new int[]{207});
		materials.put("212", new int[] {
				100, 103, 107, 113, 10, 10, 2, 20
		});
		nextLevels.put("213", new int[]{217});
		prerequisites.put("213", new int[]{208, 209, 212});
		materials.put("213", new int[] {
				103, 105, 108, 114, 18, 9, 6, 7
		});
		nextLevels.put("214", new int[]{217});
		prerequisites.put("214", new int[]{210, 211});
		materials.put("214", new int[] {
				100, 112, 115, 116, 17, 8, 8, 7
		});
		nextLevels.put("215", new int[]{-1});
		prerequisites.put("215", new int[]{211});
		materials.put("215", new int[] {
				103, 104, 116, 117, 20, 7, 6, 2
		});
		nextLevels.put("216", new int[]{218});
		prerequisites.put("216", new int[]{212});
		materials.put("216", new int[] {
				103, 114, 115, 118,
				20, 6, 8, 18
		});
		nextLevels.put("217", new int[]{219});
		prerequisites.put("217", new int[]{213, 214});
		materials.put("217", new int[] {
				100, 103, 114, 116, 119, 8,
				6, 6, 3, 12
		});
		nextLevels.put("218", new int[]{-1});
		prerequisites.put("218", new int[]{216});
		materials.put("218", new int[] {
				100, 103, 115, 116, 118,
				15, 8, 5, 12, 7
		});
		nextLevels.put("219", new int[]{220});
		prerequisites.put("219", new int[]{217});
		materials.put("219", new int[] {
				100, 103, 117, 118, 119, 120,
				25, 25, 10, 10, 10, 10
		});
		nextLevels.put("220", new int[]{-1});
		prerequisites.put("220", new int[]{219});
		materials.put("220", new int[] {
				100, 103, 117, 118,
				119, 120, 50, 50, 20, 20, 20, 20
		});
		// In the 300 block both 300 and 301 have no prerequisite, and 306, 312 and 315 have two
		// alternatives each.
		nextLevels.put("300", new int[]{302, 303});
		prerequisites.put("300", new int[]{-1});
		materials.put("300", new int[]{100, 101, 5, 10});
		nextLevels.put("301", new int[]{304});
		prerequisites.put("301", new int[]{-1});
		materials.put("301", new int[]{100, 101, 5, 10});
		nextLevels.put("302", new int[]{305});
		prerequisites.put("302", new int[]{300});
		materials.put("302", new int[] {
				100, 102, 5, 5
		});
		nextLevels.put("303", new int[]{306});
		prerequisites.put("303", new int[]{300});
		materials.put("303", new int[] {
				100, 103, 5, 6
		});
		nextLevels.put("304", new int[]{307});
		prerequisites.put("304", new int[]{301});
		materials.put("304", new int[] {
				100, 103, 104, 7, 1, 2
		});
		nextLevels.put("305", new int[]{308});
		prerequisites.put("305", new int[]{302});
		materials.put("305", new int[] {
				100, 102, 105, 3, 8, 1
		});
		nextLevels.put("306", new int[]{309});
		prerequisites.put("306", new int[]{303, 304});
		materials.put("306", new int[] {
				100, 103, 106, 4, 5, 5
		});
		nextLevels.put("307", new int[]{310, 311});
		prerequisites.put("307", new int[]{304});
		materials.put("307", new int[] {
				100, 102, 103, 107, 5, 3, 1, 3
		});
		nextLevels.put("308", new int[]{312});
		prerequisites.put("308", new int[]{305});
		materials.put("308", new int[] {
				103, 105, 107, 108, 2, 2, 3, 5
		});
		nextLevels.put("309", new int[]{312});
		prerequisites.put("309", new int[]{306});
		materials.put("309", new int[] {
				100, 103, 105, 109, 7, 5, 4, 7
		});
		nextLevels.put("310", new int[]{313});
		prerequisites.put("310", new int[]{307});
		materials.put("310", new int[] {
				103, 105, 108, 110, 9, 6, 6, 3
		});
		nextLevels.put("311", new int[]{314});
		prerequisites.put("311", new int[]{307});
		materials.put("311", new int[] {
				100, 111, 114, 20, 5, 20
		});
		nextLevels.put("312", new int[]{315});
		prerequisites.put("312", new int[]{308, 309});
		materials.put("312", new int[] {
				100, 102, 103, 106, 116, 15, 12, 15, 7, 6
		});
		nextLevels.put("313", new int[]{315});
		prerequisites.put("313", new int[]{310});
		materials.put("313", new int[] {
				100, 103, 107, 116, 10, 10, 2, 20
		});
		nextLevels.put("314", new int[]{-1});
		prerequisites.put("314", new int[]{311});
		materials.put("314", new int[] {
				100, 103, 114, 116, 119, 8,
				8, 4, 3, 15
		});
		nextLevels.put("315", new int[]{316});
		prerequisites.put("315", new int[]{312, 313});
		materials.put("315", new int[] {
				100, 103, 117, 118,
				119, 120, 25, 25, 10, 10, 10, 10
		});
		nextLevels.put("316", new int[]{-1});
		prerequisites.put("316", new int[]{315});
		materials.put("316", new int[] {
				100, 103, 117, 118,
				119, 120, 50, 50, 20, 20, 20, 20
		});
	}

	/** 清空数据表 */
	public static void clearTables() {
		// Emptying the tables and dropping the instance makes the next getInstance build a fresh
		// instance, which fills the tables again. The static state and host fields are not reset.
		prerequisites.clear();
		materials.clear();
		nextLevels.clear();
		instance = null;
	}
}
