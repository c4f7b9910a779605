/*
 * Draws and drives the detail screen for one party member, with pages for stats, skills,
 * equipment, a skill description and an equipped-item menu. The page field chooses the paint and
 * key handler, and the key handlers change page, cursors and the shown member through
 * main.showMemberDetail. The static textLines and textScroll cache is shared by the description
 * page and the item menu, and it is rebuilt on the next paint after it is set to null. The
 * equipment page opens the item menu, whose unequip and discard entries act only on a second
 * select press, after GameScreen.confirmPending has been set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Detail screen for one party member. page picks the page: 0 stats, 1 skills, 2 equipment, 8
 * skill description, 9 equipped-item menu. Both paint and key handling dispatch on it, so a new
 * page needs a case in paintCurrentTab and in handleKey.
 */
public class HeroDetailView {
	/**
	 * Owning screen, used for the party list, names, inventory, shared drawing helpers and closing
	 * the view.
	 */
	GameScreen main;

	public HeroDetailView(GameScreen mymain) {
		main = mymain;

	}

	/**
	 * Member shown. Every paint and key handler dereferences it, so it must be set before any page
	 * is painted, and releaseResources sets it back to null.
	 */
	Fighter curchar = null;
	int page = 0;
	/**
	 * Drawn on the stats page and used by updateAnimation for the frame count. releaseResources
	 * frees it only when no enemy formation entries remain.
	 */
	Animation sprite = null;
	/**
	 * Item the menu on page 9 acts on. openItemMenu sets it and closeItemMenu clears it.
	 */
	Action selectedItem = null;
	String[] menuitems = null;
	/**
	 * Cursor row shared by the skills and equipment pages. Every page switch resets it to 0
	 * because the two lists differ in length, and on page 8 it picks which skill's description is
	 * loaded.
	 */
	int selectedRow = 0;
	/**
	 * Cursor in the item menu. openSelectedItem resets it to 0 before each menu is built.
	 */
	int selectedIndex = 0;
	/**
	 * Wrapped description lines, shared by every instance because they are static. Setting this to
	 * null makes the next paint rebuild it and reset textScroll, so any code that changes the text
	 * source must clear it.
	 */
	static String[] textLines = null;
	/**
	 * Index of the first visible wrapped line. The key handlers move it one line at a time and
	 * wrap it between 0 and textLines.length - 1.
	 */
	static int textScroll = 0;
	/**
	 * Read only by handleKeyMain. When it is true, left and right change the page; when it is
	 * false, they change the party member.
	 */
	boolean tabMode;

	void updateAnimation() {
		// Runs the animation at a quarter of the canvas frame rate and wraps it to the clip
		// length. With a 6-frame clip, canvas frame 30 gives 30/4 = 7, and 7 % 6 = 1. sprite must be
		// loaded first, otherwise the frame count is taken from a null sprite.
		curchar.animFrame = GameScreen.animTick / 4 % Animation.frameCount(sprite, 0);

	}

	/**
	 * Party index of the member whose tab is highlighted. It wraps within 0 to party.size() - 1.
	 */
	int memberIndex = 0;

	/**
	 * Draws only while gameState is 20. Any other state leaves the screen untouched.
	 */
	void paint(Graphics g) {

		switch (GameScreen.gameState) {

		case 20:

			paintCurrentTab(g);

			break;

		}

	}

	/**
	 * The panel is 176 by 208, or 200 wide when the canvas is wider than 200, and it is centred
	 * with a shift. Minus binds tighter than >>, so a 240-wide canvas gives (240 - 200) >> 1 = 20.
	 */
	void paintStats(Graphics g) {

		int sw = 176, sh = 208;
		sw = GameScreen.canvas.getWidth() > 200 ? 200 : 176;
		int px = GameScreen.canvas.getWidth() - sw >> 1;
		int py = GameScreen.canvas.getHeight() - sh >> 1;

		GameScreen.drawDialog(g, px, py, sw, sh, true, false);

		Animation.drawFrame(sprite, g, px + 40, py + 100, curchar.animIndex, curchar.animFrame, false);
		GameScreen.drawOutlinedString(g,
				Fighter.getMonsterName(curchar.charType, main),
				px + 20, py + 110, 0xf66b11, 0x333333);

		int headerH = 40;
		int footer = 80;

		// The header box is drawn after the sprite and name so that it covers the top 40 px of the
		// full panel, and the tabs are then drawn into it.
		GameScreen.drawDialog(g, px, py, sw, headerH, true, false);

		paintTabs(g, px, py, sw, headerH);

		int tx = px + 75;
		if (GameScreen.canvas.getWidth() > 200) tx += 21;
		int ty = py + headerH + 5;
		// Each stat row draws the icon and current value, then compares the value with its base. A
		// value below base shows a down arrow with the gap, a value above base shows an up arrow,
		// and an equal value shows nothing. The arrow frame alternates every 3 ticks.
		int tw = drawStatIcon(g, tx + 3, ty, curchar.speed, 1);
		int diff = curchar.speed - curchar.spdBase;

		if (diff < 0) {

			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowDown, tx + 6 + tw, ty, 7, 9,
					GameScreen.animTick / 3 % 2);
			GameScreen.drawSmallNumber(g, Math.abs(diff), tx + 6 + tw + 8, ty + 3);

		} else if (diff > 0) {
			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowUp, tx + 6 + tw, ty, 7, 9, GameScreen.animTick / 3 % 2);
			GameScreen.drawSmallNumber(g, Math.abs(diff), tx + 6 + tw + 8, ty + 3);

		}

		// The same row pattern repeats 18 px lower for each stat, in the order speed, luck,
		// attack, magic and defence. The attribute codes 1, 5, 2, 6 and 7 select icon frames 0, 1,
		// 3, 2 and 4.
		tw = drawStatIcon(g, tx + 3, ty + 18, curchar.luck, 5);
		diff = curchar.luck - curchar.luckBase;
		if (diff < 0) {

			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowDown, tx + 6 + tw, ty + 18, 7, 9,
					GameScreen.animTick / 3 % 2);
			GameScreen.drawSmallNumber(g, Math.abs(diff), tx + 6 + tw + 8, ty + 3 + 18);

		} else if (diff > 0) {
			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowUp, tx + 6 + tw, ty + 18, 7, 9, GameScreen.animTick / 3 % 2);
			GameScreen.drawSmallNumber(g, Math.abs(diff), tx + 6 + tw + 8, ty + 3 + 18);

		}
		tw = drawStatIcon(g, tx + 3, ty + 18 * 2, curchar.attack, 2);
		diff = curchar.attack - curchar.atkBase;

		if (diff < 0) {

			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowDown, tx + 6 + tw, ty + 18 * 2, 7, 9,
					GameScreen.animTick / 3 % 2);
			GameScreen.drawSmallNumber(g, Math.abs(diff), tx + 6 + tw + 8, ty + 3 + 18 * 2);

		} else if (diff > 0) {
			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowUp, tx + 6 + tw, ty + 18 * 2, 7, 9, GameScreen.animTick / 3 % 2);
			GameScreen.drawSmallNumber(g, Math.abs(diff), tx + 6 + tw + 8, ty + 3 + 18 * 2);

		}

		tw = drawStatIcon(g, tx + 3, ty + 18 * 3, curchar.mag, 6);
		diff = curchar.mag - curchar.magBase;

		if (diff < 0) {

			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowDown, tx + 6 + tw, ty + 18 * 3, 7, 9,
					GameScreen.animTick / 3 % 2);
			GameScreen.drawSmallNumber(g, Math.abs(diff), tx + 6 + tw + 8, ty + 3 + 18 * 3);

		} else if (diff > 0) {
			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowUp, tx + 6 + tw, ty + 18 * 3, 7, 9, GameScreen.animTick / 3 % 2);
			GameScreen.drawSmallNumber(g, Math.abs(diff), tx + 6 + tw + 8, ty + 3 + 18 * 3);

		}
		tw = drawStatIcon(g, tx + 3, ty + 18 * 4, curchar.defense, 7);

		diff = curchar.defense - curchar.defBase;

		if (diff < 0) {

			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowDown, tx + 6 + tw, ty + 18 * 4, 7, 9,
					GameScreen.animTick / 3 % 2);
			GameScreen.drawSmallNumber(g, Math.abs(diff), tx + 6 + tw + 8, ty + 3 + 18 * 4);

		} else if (diff > 0) {
			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowUp, tx + 6 + tw, ty + 18 * 4, 7, 9, GameScreen.animTick / 3 % 2);
			GameScreen.drawSmallNumber(g, Math.abs(diff), tx + 6 + tw + 8, ty + 3 + 18 * 4);

		}

		// Footer rows start 80 px above the panel bottom, 18 px apart. drawValuePair takes the
		// limit before the amount, so the experience row shows expPoints first and expToNext after
		// the separator.
		drawValuePair(g, px + 15, py + sh - footer + 6, curchar.expToNext,
				curchar.expPoints, true);
		drawValuePair(g, px + 15, py + sh - footer + 18 + 6, curchar.maxHpCap,
				curchar.hp, false);
		main.drawMpPair(g, px + 15, py + sh - footer + 36 + 6, curchar.mp,
				curchar.maxMp);

		// Frame 5 of the icon strip is the level icon. The level number is drawn 30 px to its
		// right.
		Gfx.drawFrame(GameScreen.canvas, g, GameScreen.iconsImage, px + 15, py + sh - footer + 54 + 6, 25,
				13, 5);
		g.setColor(0x92548);
		Gfx.drawColoredText(GameScreen.canvas, g, "" + curchar.level, px + 45, py + sh - footer + 54 + 5, 0);

		GameScreen.drawButtons(g, true, true);

	}

	/**
	 * Here sh is the header height. sepCount rounds up so that the separator image covers it: with
	 * sh = 40 and a 16-px image, 40 / 16 = 2 with remainder 8, which gives 3 copies.
	 */
	public void paintTabs(Graphics g, int px, int py, int sw, int sh) {

		// The three tab labels share the width left after 16 px margins on each side. For sw =
		// 176, tabW = (176 - 48) / 3 = 42.
		int tabW = (sw - 32 - 16) / 3;
		int tabCount = 3;

		int sepCount = sh / GameScreen.tabLineImage.getHeight();
		if (sh % GameScreen.tabLineImage.getHeight() != 0) sepCount++;
		// separators between the three tabs
		g.setClip(px + 16 + tabW, py + 5, 8, sh - 10);
		for (int r2 = 0; r2 < sepCount; r2++)
			g.drawImage(GameScreen.tabLineImage, px + 16 + tabW - 4, py + 5 + r2 * GameScreen.tabLineImage.getHeight(),
					0);
		// Second separator, after the second tab and its 8-px gap. The clip limits each copy to an
		// 8-px strip and to the header's inner height.
		g.setClip(px + 16 + tabW * 2 + 8, py + 5, 8, sh - 10);
		for (int r2 = 0; r2 < sepCount; r2++)
			g.drawImage(GameScreen.tabLineImage, px + 16 + tabW * 2 + 8 - 4, py + 5 + r2 * GameScreen.tabLineImage.getHeight(), 0);

		// The clip is reset before the labels are drawn so that names are not cut off by the
		// separator strip.
		Gfx.resetClip(g);

		// Each tab starts one tab width plus an 8-px gap after the previous one. For sw = 176 and
		// tabW = 42, the offsets from px are 16, 66 and 116.
		for (int r2 = 0; r2 < tabCount; r2++) {
			int tabX = 0;
			switch (r2) {
			case 0:
				tabX = px + 16;
				break;
			case 1:
				tabX = px + 16 + tabW + 8;
				break;
			case 2:
				tabX = px + 16 + tabW * 2 + 16;
				break;
			}

			// Tab positions past the end of the party show a grey placeholder. A two-member party
			// shows it in the third tab.
			if (r2 > main.party.size() - 1) {
				GameScreen.drawOutlinedString(g, "???", tabX, py + 5, 0x666263, 0x3b1119);
				continue;
			}
			if (r2 == memberIndex) {
				GameScreen.drawOutlinedString(g, Fighter.getMonsterName(((Fighter) main.party.elementAt(r2)).charType, main),
						tabX, py + 5, 0xEFFF00, 0x3b1119);

			} else GameScreen.drawOutlinedString(g, Fighter.getMonsterName(((Fighter) main.party.elementAt(r2))
					.charType, main), tabX, py + 5, 0x666263, 0x3b1119);
		}
	}

	void releaseResources() {
		// Sprite and monster images stay loaded while any enemyFormation entry is non-null. They
		// are freed when the array is null or all its entries are null. curchar is cleared and
		// Action.refresh runs in both cases.
		boolean noEnemies = true;

		if (main.enemyFormation != null) for (byte l = 0; l < main.enemyFormation.length; l++) {
			if (main.enemyFormation[l] != null) noEnemies = false;
		}
		if (noEnemies) {
			Animation.release(sprite);
			sprite = null;
			Fighter.releaseMonsterImages();
		}

		curchar = null;
		Action.refresh();
		System.gc();
	}

	/**
	 * Draws a full-width strip at the canvas origin, four font lines tall, and returns that height
	 * so that the caller can place content below it. Row one holds the name, category and
	 * evolution status, row two the experience and level, and row three HP and MP.
	 */
	int paintSummary(Graphics g) {
		int oldColor = g.getColor();
		int sw = GameScreen.canvas.getWidth();
		int sh = GameCanvas.font.getHeight() * 4;
		int px = 0, py = 0;
		GameScreen.drawDialog(g, px, py, sw, sh, true, false);

		px += 3;

		py += 3;

		g.setColor(0xffffff);

		String nameLabel = main.getFighterName(curchar, true);
		g.drawString(nameLabel, px + 5, py, 0);
		int tww = GameCanvas.font.stringWidth(nameLabel);
		String rankLabel = (Fighter.getFighterCategory(curchar.charType, main));
		rankLabel = Fighter.formatLabel(rankLabel);
		main.drawTaggedText(g, rankLabel, px + tww + 10,
				py);

		// The evolution text is placed a fixed 36 px past the category label's start instead of at
		// a measured label width.
		tww = tww + 31 + 5;
		Fighter.getFighterCategory(curchar.charType, main);

		String evolveText = "";
		// Selects which evolution status text is shown. It is the "cannot" text when charType is in
		// the third position of its group of three (for example 2, 5, 8) or when spare is not
		// zero.
		if ((curchar.charType + 1) % 3 == 0 || curchar.spare != 0)
			evolveText = "Kh\u00f4ng\u00a0th\u1ec3\u00a0ti\u1ebfn\u00a0h\u00f3a";
		else evolveText = "C\u00f3\u00a0th\u1ec3\u00a0ti\u1ebfn\u00a0h\u00f3a";

		g.drawString(evolveText, px + tww + 10, py, 0);

		g.setColor(0xffffff);
		py += GameCanvas.font.getHeight();
		tww = drawValuePair(g, px, py, curchar.expToNext, curchar.expPoints, true);
		main.drawLevel(g, curchar.level, px + 5 + tww, py);
		py += GameCanvas.font.getHeight();
		tww = drawValuePair(g, px, py, curchar.maxHpCap, curchar.hp, false);
		main.drawMpPair(g, px + 5 + tww, py, curchar.mp, curchar.maxMp);

		g.setColor(oldColor);
		return sh;
	}

	/**
	 * barType 0 draws the red style and any other value draws the blue style. max is a divisor, so
	 * it must be non-zero, and a value above max fills the whole bar.
	 */
	static void drawBar(Graphics g, int px, int py, int max,
			int value, int barW, int barType) {
		// 绘制血量、经验等方形槽
		px += 3;
		int oldColor = g.getColor();
		// 底层
		g.setColor(0);
		// The black background spans the full barW, so the unfilled part of the bar shows as
		// empty.
		g.fillRect(px, py, barW, 6);

		if (barType == 0) {
			// 填充经过换算后的血量/经验
			g.setColor(0xD80000);
			if (value > max) {

				g.fillRect(px, py, barW, 6);

			} else {
				// The fill width is scaled with integer math. With barW = 50, value = 30 and max =
				// 80, 1500 / 80 gives 18 px.
				g.fillRect(px, py, barW * value / max, 6);

			}
			// 上下阴影
			g.setColor(0x880000);
			g.drawLine(px, py, px + barW, py);
			g.drawLine(px, py + 5, px + barW, py + 5);
		} else {

			// 填充经过换算后的血量/经验
			g.setColor(0xa1ff);
			if (value > max) {

				g.fillRect(px, py, barW, 6);

			} else {
				g.fillRect(px, py, barW * value / max, 6);

			}
			// 上下阴影
			g.setColor(0x5c91);
			g.drawLine(px, py, px + barW, py);
			g.drawLine(px, py + 5, px + barW, py + 5);

		}

		if (barType == 0) {
			// px was moved 3 px right at entry, so the left cap at px - 3 lands on the caller's x
			// and the right cap sits just past the bar. Both caps use the same image with
			// transform arguments 2 and 0.
			Gfx.drawRegion(g, GameScreen.barEndRed, 0, 0, GameScreen.barEndRed.getWidth(),
					GameScreen.barEndRed.getHeight(), 2, px - 3, py, 0);
			Gfx.drawRegion(g, GameScreen.barEndRed, 0, 0, GameScreen.barEndRed.getWidth(),
					GameScreen.barEndRed.getHeight(), 0, px + barW, py, 0);

		} else {
			Gfx.drawRegion(g, GameScreen.barEndBlue, 0, 0, GameScreen.barEndBlue.getWidth(),
					GameScreen.barEndBlue.getHeight(), 2, px - 3, py, 0);
			Gfx.drawRegion(g, GameScreen.barEndBlue, 0, 0, GameScreen.barEndBlue.getWidth(),
					GameScreen.barEndBlue.getHeight(), 0, px + barW, py, 0);
		}

		// 恢复原来颜色
		g.setColor(oldColor);

	}

	/**
	 * Draws the icon, then the amount, a separator, and the limit. It returns the total pixel
	 * width so that callers can place more content after it.
	 */
	static int drawValuePair(Graphics g, int px, int py, int limit,
			int amount, boolean isExp) {
		// The icon frame is 7 for experience and 8 for HP. The width adds up as icon 25 + gap 5,
		// then the amount, 12 for the separator, then the limit. With two 10-px numbers it returns
		// 30 + 10 + 12 + 10 = 62.
		int tw = 0;
		int frm = isExp ? 7 : 8;
		Gfx.drawFrame(GameScreen.canvas, g, GameScreen.iconsImage, px, py, 25, 13, frm);
		tw += 25 + 5;
		tw += GameScreen.drawSmallNumber(g, amount, px + tw, py + 2);
		Gfx.drawFrame(GameScreen.canvas, g, GameScreen.separatorIcon, px + tw, py + 1, 7, 10, 10);
		tw += 12;
		tw += GameScreen.drawSmallNumber(g, limit, px + tw, py + 2);
		return tw;
	}

	void paintSkillList(Graphics g) {
		int oldColor = g.getColor();

		int sw = 176, sh = 208;
		sw = GameScreen.canvas.getWidth() > 200 ? 200 : 176;
		int px = GameScreen.canvas.getWidth() - sw >> 1;
		int py = GameScreen.canvas.getHeight() - sh >> 1;

		GameScreen.drawDialog(g, px, py, sw, sh, true, false);

		int headerH = 40;

		GameScreen.drawDialog(g, px, py, sw, headerH, true, false);
		paintTabs(g, px, py, sw, headerH);
		g.setColor(0xFFFFFF);
		int skillCount = curchar.skillCount;
		sh -= headerH;
		GameScreen.canvas.getWidth();
		int lineH = GameCanvas.font.getHeight();
		py += headerH;
		if (skillCount > 0) {
			// number of rows that fit, then the visible window that keeps the selection in view
			int rows = sh / lineH;
			int firstRow = 0;
			int endRow = 0;
			// While the selection is within the first screenful, the window starts at row 0.
			// Otherwise it ends on the selection: with rows = 8 and selectedRow = 10, firstRow = 3
			// and endRow = min(11, skillCount).
			if (selectedRow < rows) {
				firstRow = 0;
				endRow = firstRow + rows < skillCount ? firstRow + rows : skillCount;
			} else {

				firstRow = selectedRow - (rows - 1);

				endRow = firstRow + rows < skillCount ? firstRow + rows : skillCount;
			}
			int ly = py + 3;
			for (int r2 = firstRow; r2 < endRow; r2++) {
				// Column 0 of each skillTable row holds the skill id used for the name, the MP
				// cost and later the description.
				int skillId = curchar.skillTable[r2][0];

				if (selectedRow == r2) {
					// The cursor bobs 3 px every 6 ticks and is centred vertically within the row.
					g.drawImage(GameScreen.cursorImage, px
							+ (GameScreen.animTick / 6 % 2) * 3, ly + (lineH - GameScreen.cursorImage
							.getHeight()) / 2, 0);
				}

				// The label combines the skill name with its MP cost and is centred on the whole
				// canvas rather than on the panel.
				String label = "" + WaveController.getSkillName(skillId, main) + " Ti\u00eau\u00a0hao\u00a0"
						+ WaveController.getSkillMp(curchar.skillTable[r2][0], main);

				GameScreen.drawOutlinedString(g, label,
						(GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(label)) >> 1,
						ly, 0xFFFFFF, 0x333333);
				ly += lineH;

			}
			// The up arrow appears when rows above the window are hidden, and the down arrow when
			// rows below it are hidden.
			if (firstRow > 0) Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage,
					(GameScreen.canvas.getWidth() - 14) >> 1, py - 6 - (GameScreen.animTick / 6 % 2)
							* 2, 14, 8, 0);
			if (endRow < skillCount) Gfx.drawFrame(GameScreen.canvas, g, GameScreen.scrollArrowImage,
					(GameScreen.canvas.getWidth() - 14) >> 1, py + sh - (GameScreen.animTick / 6 % 2) * 2,
					14, 8, 1);
		} else {
			String label = "Kh\u00f4ng\u00a0c\u00f3\u00a0k\u1ef9\u00a0n\u0103ng";

			g.drawString(label, (GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(label)) >> 1,
					py + 20, 0);
		}

		GameScreen.drawButtons(g, true, true);

		g.setColor(oldColor);

	}

	void paintEquipList(Graphics g) {

		int oldColor = g.getColor();

		int sw = 176, sh = 208;
		sw = GameScreen.canvas.getWidth() > 200 ? 200 : 176;
		int px = GameScreen.canvas.getWidth() - sw >> 1;
		int py = GameScreen.canvas.getHeight() - sh >> 1;

		GameScreen.drawDialog(g, px, py, sw, sh, true, false);

		int headerH = 40;

		GameScreen.drawDialog(g, px, py, sw, headerH, true, false);
		paintTabs(g, px, py, sw, headerH);
		int lineH = GameCanvas.font.getHeight();
		g.setColor(0xFFFFFF);
		py += headerH + 5;
		px += 17;
		Fighter curChar = curchar;
		String weaponLabel = "V\u0169\u00a0kh\u00ed:";
		GameScreen.drawOutlinedString(g, weaponLabel,
				px, py, 0xFFFFFF, 0);
		px += 5;
		int vx = px + GameCanvas.font.stringWidth(weaponLabel);
		// The weapon row shows the name in the colour from getNameColor, then the item count after
		// it. Without a weapon it shows the empty-slot label.
		if (curChar.equipped != null) {
			int f[] = Action.getNameColor(
					curChar.equipped.id, main);
			g.setColor(f[0], f[1], f[2]);
			GameScreen.drawOutlinedString(g, Action.getDisplayName(
					curChar.equipped, curChar.equipped.id, main),
					vx, py,
					g.getColor(), 0);

			g.setColor(0xFFFFFF);
			vx += 5;
			int lx = vx + GameCanvas.font.stringWidth(Action.getDisplayName(curChar.equipped,
					curChar.equipped.id, main));
			GameScreen.drawSmallNumber(g, curChar.equipped.count, lx, py + (lineH - 12) / 2);
		} else {
			GameScreen.drawOutlinedString(g, "Kh\u00f4ng\u00a0c\u00f3\u00a0trang\u00a0b\u1ecb"
					, vx, py, 0xFFFFFF, 0);
		}
		// Each slot kind gets one row under the weapon row, so cursor row r2 + 1 corresponds to
		// slotGroups[r2].
		for (int r2 = 0; r2 < curChar.slotGroups.length; r2++) {
			// The column x is recomputed from the panel origin because px was moved for the weapon
			// row.
			int sx = (GameScreen.canvas.getWidth() - sw >> 1) + 17;
			py += lineH;
			String slotLabel = Action.getCategoryName(curChar.slotGroups[r2]) + ":";
			GameScreen.drawOutlinedString(g, slotLabel, sx
					, py, 0xFFFFFF, 0);
			sx += 5;
			int ex = sx + GameCanvas.font.stringWidth(Action.getCategoryName(curChar.slotGroups[r2]) + ":");
			// The slot array is indexed by the position of the slot kind's id as found by
			// Fighter.indexOfId. Rows follow the slotGroups order.
			int slotIndex = Fighter.indexOfId(curChar, curChar.slotGroups[r2]);
			if (curChar.equipmentSlots[slotIndex] != null) {
				int f[] = Action.getNameColor(
						curChar.equipmentSlots[slotIndex].id, main);
				g.setColor(f[0], f[1], f[2]);
				GameScreen.drawOutlinedString(g, Action.getDisplayName(
						curChar.equipmentSlots[slotIndex], curChar.equipmentSlots[slotIndex].id, main),
						ex, py, g.getColor(), 0);

				g.setColor(0xFFFFFF);
				ex += 5;
				int lx = ex + GameCanvas.font.stringWidth(Action.getDisplayName(
						curChar.equipmentSlots[slotIndex], curChar.equipmentSlots[slotIndex].id, main));
				GameScreen.drawSmallNumber(g, curChar.equipmentSlots[slotIndex].count, lx, py + (lineH - 12) / 2);
			} else {

				GameScreen.drawOutlinedString(g, "Kh\u00f4ng\u00a0c\u00f3\u00a0trang\u00a0b\u1ecb", ex, py, 0xFFFFFF, 0x333333);
			}

		}

		// The cursor position uses the full-height panel origin plus the header offset. Row 0 is
		// the weapon and row n is the nth slot kind, which matches the wrap range in
		// handleKeyEquip.
		g.drawImage(GameScreen.cursorImage,
				(GameScreen.canvas.getWidth() - sw) / 2 + (GameScreen.animTick / 3 % 2), (GameScreen.canvas.getHeight() - sh) / 2
						+ headerH + 5 + selectedRow * lineH, 0);

		// Left and right arrows at the screen edges pulse 1 px every 3 ticks.
		Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowIcon,
				0 + (GameScreen.animTick / 3 % 2), GameScreen.canvas
						.getHeight() - 14 >> 1, 8, 14, 0);
		Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowIcon,
				GameScreen.canvas.getWidth() - 8 - (GameScreen.animTick / 3 % 2),
				GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);
		GameScreen.drawButtons(g, true, true);
		g.setColor(oldColor);

	}

	/**
	 * Must cover the same page values as handleKey. Any other page draws nothing.
	 */
	void paintCurrentTab(Graphics g) {

		switch (page) {
		case 0:
			paintStats(g);
			break;
		case 1:
			paintSkillList(g);
			break;
		case 2:
			paintEquipList(g);
			break;
		case 8:
			paintDescription(g);
			break;
		case 9:
			paintMenu(g);
			break;
		}

	}

	void paintDescription(Graphics g) {
		int lineH = GameCanvas.font.getHeight();
		int sw = GameScreen.canvas.getWidth() - 10;
		// The panel is 10 px narrower than the canvas and tall enough for three lines plus 16 px
		// of padding.
		int sh = lineH * 3 + 16;
		int px = GameScreen.canvas.getWidth() - sw >> 1;
		int py = GameScreen.canvas.getHeight() - sh >> 1;

		GameScreen.drawDialog(g, px, py, sw, sh, true, false);
		int oldColor = g.getColor();
		g.setColor(0x92548);
		String descText = "";
		// The skill description is wrapped only once and cached in textLines. It is rebuilt only after
		// something sets textLines to null, which handleKeySkills does before it switches to this page.
		if (textLines == null) {
			descText = WaveController.getSkillDescription(curchar.skillTable[selectedRow][0], main);
			textLines = Gfx.wrapText(descText, GameScreen.canvas.getWidth() - 30,
					GameScreen.canvas);
			textScroll = 0;
		}

		if (textScroll > 0) {
			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowIcon,
					px + (GameScreen.animTick / 4 % 2) * 2, py + (sh - GameScreen.arrowIcon.getHeight() >> 1), 8,
					14, 0);

		}
		// The right arrow shows while any line lies after textScroll. Scrolling moves one line at
		// a time, so the arrow stays until the last line is at the top.
		if (textScroll < textLines.length - 1) {
			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowIcon,
					GameScreen.canvas.getWidth() - 8 - (GameScreen.animTick / 4 % 2) * 2,
					py + (sh - GameScreen.arrowIcon.getHeight() >> 1), 8, 14, 1);

		}
		// Fits as many text lines as the inner height allows and centres the leftover pixels. The
		// spareH / 2 term spreads the leftover evenly above and below.
		int cnt = (sh - 16) / lineH;
		// With lineH = 14, sh is 58, so cnt = 42 / 14 = 3 and spareH = 0, and three lines fill the
		// box exactly.
		int spareH = sh - 16 - cnt * lineH;

		int introtextX = px;
		int introtextY = py + 3;
		for (int r2 = 0; r2 < cnt; r2++) {
			if (textScroll + r2 < textLines.length) Gfx.drawColoredText(
					GameScreen.canvas, g, textLines[textScroll + r2],
					introtextX + 15,
					introtextY + 8 + r2 * lineH + spareH / 2,
					0);
		}

		g.setColor(oldColor);
		GameScreen.drawButtons(g, true, true);

	}

	void paintMenu(Graphics g) {
		int lineH = GameCanvas.font.getHeight();

		// The menu is as wide as its widest entry.
		int w = 0;
		// Each width includes 40 px for padding and cursor. Entries of 60 and 90 px give w = 130.
		for (int i = 0; i < menuitems.length; i++) w = Math.max(w, GameCanvas.font.stringWidth(menuitems[i]) + 40);
		int menuH = lineH * menuitems.length + 16;
		int px = GameScreen.canvas.getWidth() - w >> 1;
		// The menu and the 50-px description box below it are centred together vertically.
		int py = GameScreen.canvas.getHeight() - (50 + menuH) >> 1;

		main.drawMenuList(g, menuitems, px, py, w, menuH, selectedIndex);

		// 底框

		GameScreen.drawDialog(g, 0, (GameScreen.canvas.getHeight() - 50), GameScreen.canvas.getWidth(), 50, true, false);
		// Built from the selected item's description. closeItemMenu clears it so that the next
		// item gets its own text.
		if (textLines == null) {
			String descText = Action.getDescription(selectedItem, selectedItem.id, main);
			textLines = Gfx.wrapText(descText, GameScreen.canvas.getWidth() - 30,
					GameScreen.canvas);
			textScroll = 0;
		}

		if (textScroll > 0) {
			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowIcon, 0 + 5 + (GameScreen.animTick / 4 % 2) * 2, GameScreen.canvas
					.getHeight()
					- 50 + (50 - GameScreen.arrowIcon.getHeight() >> 1), 8, 14, 0);

		}
		if (textScroll < textLines.length - 1) {
			Gfx.drawFrame(GameScreen.canvas, g, GameScreen.arrowIcon, GameScreen.canvas.getWidth()
					- 3
					- (GameScreen.animTick / 4 % 2) * 2,
					GameScreen.canvas.getHeight() - 50 + (50 - GameScreen.arrowIcon.getHeight() >> 1), 8, 14, 1);

		}
		// The bottom box leaves 10 px of padding. With lineH = 14, cnt = 40 / 14 = 2 and spareH =
		// 12, so the lines start 6 px lower.
		int cnt = (50 - 10) / lineH;
		int spareH = 50 - 10 - cnt * lineH;

		int introtextX = 0 + 5;
		int introtextY = GameScreen.canvas.getHeight() - 50;
		g.setColor(0x92548);
		for (int r2 = 0; r2 < cnt; r2++) {
			if (textScroll + r2 < textLines.length)
				Gfx.drawColoredText(GameScreen.canvas, g, textLines[textScroll + r2],
						introtextX + 15, 5 + introtextY + r2 * lineH + spareH / 2, 0);
		}

	}

	/**
	 * Converts a stat attribute code into an icon frame in the iconsImage strip. It returns the width
	 * drawn so that a change marker can be placed after the value.
	 */
	static int drawStatIcon(Graphics g, int px, int py, int val, int attr) {
		// 绘制力量/防御等图标
		int tw = 0;

		// Attribute codes with no case keep frame 0, the same icon as speed.
		int frm = 0;
		switch (attr) {
		case 1:
			frm = 0;
			break;
		case 2:// 力量
			frm = 3;
			break;
		case 4:
			frm = 8;
			break;
		case 5:
			frm = 1;
			break;
		case 6:
			frm = 2;
			break;
		case 7:
			frm = 4;
			break;
		case 10:// 经验
			frm = 7;
			break;

		}
		Gfx.drawFrame(GameScreen.canvas, g, GameScreen.iconsImage, px, py, 25, 13, frm);
		tw += 25 + 5;
		tw += GameScreen.drawSmallNumber(g, val, px + tw, py + 3);
		return tw;
	}

	/**
	 * Must cover the same page values as paintCurrentTab. Other pages ignore keys.
	 */
	void handleKey(int key) {

		switch (page) {
		case 0:
			handleKeyMain(key);
			break;
		case 1:
			handleKeySkills(key);
			break;
		case 2:
			handleKeyEquip(key);
			break;
		case 8:
			handleKeyDescription(key);
			break;
		case 9:
			handleKeyMenu(key);
			break;
		}
	}

	/**
	 * -7 closes the view, and the up keys (-1, 50) only leave tab mode. The select keys (-5, -6,
	 * 53) toggle tab mode, which decides what left and right do.
	 */
	void handleKeyMain(int key) {
		switch (key) {
		case -7:
			main.closeDetailView();
			break;
		case -1:
		case 50:
			if (tabMode) {
				tabMode = false;
			}
			break;
		case -3:
		case 52: {
			// in tab mode left/right switches tabs, otherwise party members
			if (tabMode) {
				// page wraps across pages 0 to 2 only. Pages 8 and 9 are reached only through
				// the select key.
				page--;
				if (page < 0)
					page = 3 - 1;
				selectedRow = 0;
			} else {
				memberIndex--;
				if (memberIndex < 0) memberIndex = main.party.size() - 1;
				// memberIndex wraps across the party list. showMemberDetail then loads the newly
				// selected member.
				main.showMemberDetail(memberIndex);
			}
		}

			break;
		case -4:
		case 54: {
			if (tabMode) {
				page++;
				if (page >= 3)
					page = 0;
				selectedRow = 0;
			} else {
				memberIndex++;
				if (memberIndex >= main.party.size()) memberIndex = 0;
				main.showMemberDetail(memberIndex);
			}
		}
			break;
		case -5:
		case -6:
		case 53:
			tabMode = !tabMode;

			break;
		}

	}

	/**
	 * Unlike the stats page, left and right here always change the page, with no tab mode check.
	 */
	void handleKeySkills(int key) {
		int skillCount = curchar.skillCount;
		switch (key) {

		case -7:
			main.closeDetailView();
			return;

		case -3:
		case 52: {
			page--;
			if (page < 0)
				page = 3 - 1;
			selectedRow = 0;

		}

			break;
		case -4:
		case 54: {
			page++;
			if (page >= 3)
				page = 0;
			selectedRow = 0;

		}
			break;
		case -5:
		case -6:
		case 53:
			// Select on an empty skill list closes the whole view instead of opening a
			// description.
			if (skillCount <= 0) {
				main.closeDetailView();
				break;
			}
			page = 8;
			// Clearing textLines makes paintDescription rebuild the text for the skill at selectedRow.
			textLines = null;

			break;
		case -2:
		case 56:

			// These checks guard against a zero-length list, where the wrap would leave selectedRow at
			// -1.
			if (skillCount == 0) break;
			selectedRow++;
			if (selectedRow >= skillCount) selectedRow = 0;
			break;
		case -1:
		case 50:
			if (skillCount == 0) break;
			selectedRow--;
			if (selectedRow < 0) selectedRow = skillCount - 1;
			break;
		}

	}

	/**
	 * The unequip entry is always first and the back entry always last. The discard entry appears
	 * between them only when the item's category group is discardable, so the menu has two or
	 * three entries.
	 */
	void openItemMenu(Action equip) {
		selectedItem = equip;

		Vector v = new Vector();

		v.addElement("Th\u00e1o\u00a0trang\u00a0b\u1ecb");

		if (Action.groups[Action.getCategory(equip.id, main)].discardable)
			v.addElement("V\u1ee9t\u00a0b\u1ecf\u00a0trang\u00a0b\u1ecb");

		v.addElement("Quay\u00a0l\u1ea1i");
		menuitems = new String[v.size()];
		v.copyInto(menuitems);
		v.removeAllElements();
		// Switching to page 9 makes paintMenu build the description text on the next paint
		// whenever textLines is null.
		page = 9;
	}

	/**
	 * Row 0 is the weapon and row n reads equipmentSlots[n - 1]. An empty row opens nothing, so
	 * the view stays on page 2.
	 */
	void openSelectedItem() {
		selectedIndex = 0;
		Action anItem;
		switch (selectedRow) {
		case 0:
			anItem = curchar.equipped;
			break;
		default:
			anItem = curchar.equipmentSlots[selectedRow - 1];

		}
		if (anItem != null) {
			openItemMenu(anItem);
		}
	}

	/**
	 * selectedRow wraps over 0 to slotGroups.length inclusive, one row for the weapon and one per
	 * slot kind. Three slot kinds give rows 0 to 3.
	 */
	void handleKeyEquip(int key) {

		switch (key) {

		case -7:
			main.closeDetailView();
			break;

		case -3:
		case 52: {
			page--;
			if (page < 0)
				page = 3 - 1;
			selectedRow = 0;

		}

			break;
		case -4:
		case 54: {
			page++;
			if (page >= 3)
				page = 0;
			selectedRow = 0;

		}
			return;
		case -5:
		case -6:
		case 53:
			openSelectedItem();
			break;

		case -2:
		case 56:
			selectedRow++;
			if (selectedRow >= curchar.slotGroups.length + 1)
				selectedRow = 0;
			break;
		case -1:
		case 50:
			selectedRow--;
			if (selectedRow < 0)
				selectedRow = curchar.slotGroups.length;
			break;

		}

	}

	/**
	 * Returns to the equipment page and clears the text cache so that a later description or menu
	 * is wrapped afresh. The equipment cursor is kept.
	 */
	void closeItemMenu() {
		menuitems = null;
		selectedItem = null;
		textLines = null;
		page = 2;
	}

	/**
	 * Back or select returns to the skills page with the cache cleared. selectedRow is untouched,
	 * so the cursor stays on the same skill.
	 */
	void handleKeyDescription(int key) {
		switch (key) {
		case -7:
		case -6:
		case -5:
		case 53:
			page = 1;
			textLines = null;
			break;
		case -4:
		case 54:
			textScroll++;
			// Left and right page through the wrapped lines and wrap at both ends. textLines must be
			// built already, which the paint pass that precedes input guarantees.
			if (textScroll >= textLines.length)
				textScroll = 0;
			break;
		case -3:
		case 52:
			textScroll--;
			if (textScroll < 0)
				textScroll = textLines.length - 1;
			break;
		}
	}

	/**
	 * Left and right scroll the description with wrap, and up and down move the menu cursor with
	 * wrap over the two or three entries.
	 */
	void handleKeyMenu(int key) {

		switch (key) {
		case -7:
			// Return
			closeItemMenu();
			break;
		case -5:
		case -6:
		case 53:
			executeMenuAction();
			break;
		case -4:
		case 54:
			textScroll++;
			if (textScroll >= textLines.length) textScroll = 0;
			break;
		case -3:
		case 52:
			textScroll--;
			if (textScroll < 0) textScroll = textLines.length - 1;
			break;
		case -2:
		case 56:
			selectedIndex++;
			if (selectedIndex >= menuitems.length) selectedIndex = 0;
			break;
		case -1:
		case 50:
			selectedIndex--;
			if (selectedIndex < 0) selectedIndex = menuitems.length - 1;
			break;
		}

	}

	void executeMenuAction() {
		// Actions are matched on the displayed label text, so these literals must stay identical
		// to the ones added in openItemMenu.
		String s = menuitems[selectedIndex];
		if (s.equals("Quay\u00a0l\u1ea1i")) {
			closeItemMenu();

			return;
		}

		if (s.equals("Th\u00e1o\u00a0trang\u00a0b\u1ecb")) {

			// Two-step confirm: the first press asks, and the press after the dialog sets
			// confirmPending performs the action and clears the flag.
			if (!GameScreen.confirmPending) {
				GameScreen.askConfirm("C\u00f3\u00a0x\u00e1c\u00a0nh\u1eadn\u00a0th\u00e1o\u00a0"
						+ Action.getDisplayName(
								selectedItem, selectedItem.id, main) + " ?");

			} else {
				// The flag is cleared before acting, so the next unequip or discard again asks
				// first.
				GameScreen.confirmPending = false;
				int categoryId = Action.getCategory(selectedItem.id,
						main);
				// A weapon clears the main weapon slot. Any other item clears the slot found from
				// its category id.
				if (Action.isWeapon(selectedItem.id, main)) {
					curchar.equipped = null;
				} else {
					int slotIndex = Fighter.indexOfId(curchar, categoryId);
					curchar.equipmentSlots[slotIndex] = null;
				}
				// Stats are recomputed after the item is removed so that the change arrows on the
				// stats page reflect it.
				Fighter.refreshStats(curchar);
				// The unequipped item goes back into the inventory. The discard branch below skips
				// this call, so a discarded item is gone.
				main.addItem(selectedItem);
				closeItemMenu();
				GameScreen.queueDialog(
						"\u0110\u00e3\u00a0th\u00e1o\u00a0\u0111\u1eb7t\u00a0l\u1ea1i\u00a0v\u00e0o\u00a0h\u00e0nh\u00a0trang", null);
			}
		}

		else if (s.equals("V\u1ee9t\u00a0b\u1ecf\u00a0trang\u00a0b\u1ecb")) {
			if (!GameScreen.confirmPending) {
				GameScreen.askConfirm("C\u00f3\u00a0x\u00e1c\u00a0nh\u1eadn\u00a0v\u1ee9t\u00a0b\u1ecf\u00a0"
						+ Action.getDisplayName(
								selectedItem, selectedItem.id, main) + " ?");

			} else {
				GameScreen.confirmPending = false;
				int categoryId = Action.getCategory(selectedItem.id,
						main);

				if (Action.isWeapon(selectedItem.id, main)) {
					curchar.equipped = null;
				} else {
					int slotIndex = Fighter.indexOfId(curchar, categoryId);
					curchar.equipmentSlots[slotIndex] = null;
				}
				Fighter.refreshStats(curchar);
				// Closing the menu before the dialog is queued returns the view to the equipment
				// page, which then shows the emptied slot.
				closeItemMenu();
				GameScreen.queueDialog(
						"\u0110\u00e3\u00a0v\u1ee9t\u00a0b\u1ecf", null);
			}
		}

	}

}
