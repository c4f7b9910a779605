import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself: its static state (gameState and the rest), the shared drawing helpers, the
 * message boxes, and the one instance that is the Screen for ids 0 and 10. Its tick, paint and
 * keys dispatch on gameState.
 */
public class GameScreen implements Screen {

    static GameScreen instance = null;
    static GameCanvas canvas;
    static Random random;
    static MusicPlayer sound;
    static int gameState = 15;
    static int previousState;
    static int animTick;
    static boolean musicEnabled;
    static int difficulty;
    static String currentText;
    static int panelGrowStep;
    static boolean confirmPending;
    /**
     * Entries are "state@index", and returnToPrevious reads only the state before "@". The box
     * states 7, 8 and 83 paint the top entry's state under them.
     */
    static Vector stateStack = new Vector();
    static Image cursorImage, scrollArrowImage, iconsImage;
    static int progress;
    static String[] hints;
    static String hint = "";
    static Vector dialogQueue = new Vector();
    static int dialogGrow;
    static int confirmKey;
    static int screenMode;
    static boolean[] openedPoints;
    static Image plusImage;
    /**
     * Head overlays 0..8, each loaded on first use by loadAnimation.
     */
    static Animation[] overlays = new Animation[9];

    static final int OP_MESSAGE = 1, OP_CHOICE = 2, OP_WALK = 3, OP_PAUSE = 4, OP_ANIMATION = 5, OP_LEAVE = 6, OP_LEVEL = 7, OP_WORLD_MAP = 8, OP_SHOP = 9;
    static final String[] FIELD_MENU = { "Trạng\u00a0thái", "Hành\u00a0trang", "Rèn", "Bản\u00a0đồ", "Lưu", "Âm\u00a0nhạc", "Menu\u00a0chính" };
    static long money;
    static int subIndex;

    // Map side.
    TileMap map;
    Walker playerWalker;
    Object talkingNpc;
    Animation pendingAnim, travelSprite;
    String levelName = "";
    int currentPoint, spawnX, spawnY, stepCount;
    int camX, camY, lastCol, lastRow, captionTicks;
    boolean animating;
    Vector npcs = new Vector();
    Vector triggers = new Vector();
    Vector scriptQueue = new Vector();
    Vector weather = new Vector();
    Vector pendingLines = new Vector();
    Hashtable sprites = new Hashtable();
    ScriptAction command;
    ScriptRecord scriptOwner;
    String[] menuItems;

    // Battle side.
    boolean lowDetail, canInput, flashing;
    Fighter playerActor, enemyActor;
    Fighter[] skillTargets, playerFormation, enemyFormation;
    int[] enemySlideX, playerSlideX;
    int[][] hitRects;
    int enemyActorX, enemyActorY, playerActorX, playerActorY;
    Image shadowImage, actedImage, hitImage, defaultImage;
    Animation hitAnimation, slashAnimation, trailAnimation, blinkAnimation;
    Vector party = new Vector();
    Vector[] inventories;
    Vector tagNames = new Vector();

    // Save and continue (SaveManager): what a save holds besides the party, the bag, the money and
    // the map; followerWalkers are the followers.
    int[] stats;
    boolean bonusFlag, drawAfter, canRetry, extraFlag, flagR;
    int difficulty2, cellHeight, multiplier, experience, areaLevel;
    boolean[] tabsUnlocked;
    int[] cellCooldowns;
    String eventLog;
    Vector followerWalkers = new Vector();
    Vector charEvents = new Vector();
    Vector wallItems = new Vector();
    Vector doorItems = new Vector();
    Vector effects = new Vector();
    Vector mainQuests = new Vector();
    Vector sideQuests = new Vector();
    Vector addedEntries = new Vector();
    Vector enemies = new Vector();
    Hashtable wallNotes = new Hashtable();

    static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    /** Sets gameState 15 and paints the loading bar at once; the last call resets the bar. */
    static void addProgress(int n, boolean last) {
        // A hint is picked only when a bar starts, at progress 0, and is kept until the last call
        // resets the bar.
        if (progress == 0 && hints != null && hints.length > 0) {
            hint = hints[Gfx.randomInt(random, hints.length)];
        }
        gameState = 15;
        progress += n;
        // Painted at once, so the bar moves while loading runs on the game thread.
        canvas.repaint();
        canvas.serviceRepaints();
        if (last) {
            progress = 0;
        }
    }

    static void drawLoading(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int barW = w - 40;
        g.setColor(0x806020);
        g.drawRect(20, h - 40, barW, 8);
        g.setColor(0xffd040);
        // The bar is full at 30: with barW 200, progress 15 fills 15 * 197 / 30 = 98 pixels. Above
        // 30 it stays full.
        g.fillRect(22, h - 38, Math.min(progress, 30) * (barW - 3) / 30, 5);
        if (hint.length() > 0) {
            String[] lines = Gfx.wrapText(hint, w - 20, canvas);
            for (int i = 0; i < lines.length; i++) {
                Gfx.drawColoredText(canvas, g, lines[i], 10, h / 2 + i * GameCanvas.font.getHeight(), 0xffffff);
            }
        }
    }

    static void initAssets() {
        random = new Random();
        sound = MusicPlayer.getInstance(canvas);
        stateStack = new Vector();
    }

    /** The UI images every screen shares. */
    static void loadImages() {
        cursorImage = Gfx.loadImageIfMissing(cursorImage, "/ui/cursor.png");
        scrollArrowImage = Gfx.loadImageIfMissing(scrollArrowImage, "/ui/arrow.png");
        iconsImage = Gfx.loadImageIfMissing(iconsImage, "/ui/icons.png");
    }

    /** New-game defaults. */
    static void initState() {
        difficulty = 0;
        animTick = 0;
        screenMode = 0;
        confirmPending = false;
        stateStack.removeAllElements();
    }

    static void initDialogs() {
        dialogQueue = new Vector();
        dialogGrow = 0;
    }

    /** The tips shown under the loading bar, from /option/hint.txt. */
    static void loadHints(GameCanvas c) {
        String text = c.loadText("/option/hint.txt");
        int end = text.indexOf("\r\n", text.indexOf("@count="));
        // The count is read after the text's first "=", so "@count=" must come first. Each hint is
        // searched for after the end of the one before.
        hints = new String[Integer.parseInt(text.substring(text.indexOf("=") + 1, end))];
        for (int i = 0; i < hints.length; i++) {
            int start = text.indexOf("=", text.indexOf("@hint=", end)) + 1;
            end = text.indexOf("|", start);
            hints[i] = text.substring(start, end);
        }
    }

    /** A plain message box; several queue up and show one after another. */
    static void queueDialog(String text, Object unused) {
        dialogQueue.addElement(text);
        // When a box is already open, the text only joins the queue and shows after the current
        // one.
        if (gameState != 7 && gameState != 8) {
            stateStack.addElement(gameState + "@0");
            gameState = 7;
            dialogGrow = 1;
        }
    }

    /** The yes/no box: yes sets confirmPending and sends the asking key again to its screen. */
    static void askConfirm(String text) {
        // The asking key is replayed on yes. Any queued messages are dropped in favour of the
        // question.
        confirmKey = canvas.lastKey;
        dialogQueue.removeAllElements();
        dialogQueue.addElement(text);
        stateStack.addElement(gameState + "@0");
        gameState = 8;
        dialogGrow = 1;
    }

    static void returnToPrevious() {
        if (stateStack.size() > 0) {
            String entry = (String) stateStack.lastElement();
            stateStack.removeElementAt(stateStack.size() - 1);
            gameState = Integer.parseInt(entry.substring(0, entry.indexOf("@")));
        }
    }

    /** State 7: the box grows open in five ticks. */
    static void updateDialog() {
        if (dialogGrow < 5) {
            dialogGrow++;
        }
    }

    /** State 8: as updateDialog; a confirm already pending is dropped while the question shows. */
    static void updateConfirmDialog() {
        confirmPending = false;
        updateDialog();
    }

    /** Keys of states 7 and 8, whatever screen is current. */
    static void handleDialogKey(int key) {
        boolean yes = key == -6 || key == -5 || key == 53;
        // Only the confirm keys and -7 act, and only once the box is fully open. In state 7 both
        // close the message.
        if (!yes && key != -7 || dialogGrow < 5) {
            return;
        }
        // The question is closed before the replay, so the handler runs in the state that asked.
        if (gameState == 8) {
            dialogQueue.removeAllElements();
            returnToPrevious();
            if (yes) {
                confirmPending = true;
                canvas.dispatchKey(confirmKey);
            }
            return;
        }
        // The next queued message grows again from 1. Closing the last one returns to the stacked
        // state.
        dialogQueue.removeElementAt(0);
        dialogGrow = 1;
        if (dialogQueue.size() == 0) {
            returnToPrevious();
        }
    }

    static void paintMessageBox(Graphics g) {
        if (dialogQueue.size() == 0) {
            return;
        }
        int w = canvas.getWidth() - 20;
        String[] lines = Gfx.wrapText((String) dialogQueue.elementAt(0), w - 20, canvas);
        int h = lines.length * GameCanvas.font.getHeight() + 20;
        int y = canvas.getHeight() - h - 30;
        // The box grows from the centre, w * dialogGrow / 5 wide: for w 220 on a 240-wide screen
        // at dialogGrow 2, it is 88 wide at x 76. The shift binds after the minus.
        drawDialog(g, canvas.getWidth() - w * dialogGrow / 5 >> 1, y + (h - h * dialogGrow / 5 >> 1), w * dialogGrow / 5, h * dialogGrow / 5, true, false);
        if (dialogGrow >= 5) {
            for (int i = 0; i < lines.length; i++) {
                Gfx.drawColoredText(canvas, g, lines[i], 20, y + 10 + i * GameCanvas.font.getHeight(), 0);
            }
            // The back label shows only for a question.
            drawButtons(g, true, gameState == 8);
        }
    }

    /** Soft-key labels: confirm bottom left, back bottom right. */
    static void drawButtons(Graphics g, boolean left, boolean right) {
        int y = canvas.getHeight() - GameCanvas.font.getHeight() - 2;
        if (left) {
            drawOutlinedString(g, "Xác\u00a0nhận", 2, y, 0xffffff, 0);
        }
        if (right) {
            drawOutlinedString(g, "Quay\u00a0lại", canvas.getWidth() - GameCanvas.font.stringWidth("Quay\u00a0lại") - 2, y, 0xffffff, 0);
        }
    }

    /** A flat panel; highlighted panels get a bright edge. */
    static void drawPanel(Graphics g, int x, int y, int w, int h, boolean highlighted) {
        g.setColor(0x283048);
        g.fillRect(x, y, w, h);
        g.setColor(highlighted ? 0xffe080 : 0x8890a8);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A framed dialog box: filled when opaque, with a double edge when selected. */
    static void drawDialog(Graphics g, int x, int y, int w, int h, boolean opaque, boolean selected) {
        if (opaque) {
            g.setColor(0xf0e0b8);
            g.fillRect(x, y, w, h);
        }
        g.setColor(0x805020);
        g.drawRect(x, y, w - 1, h - 1);
        if (selected) {
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
        }
    }

    static void drawOutlinedString(Graphics g, String s, int x, int y, int fg, int outline) {
        Gfx.drawOutlined(g, s, x, y, fg, outline, 0);
    }

    /** Returns the width drawn. */
    static int drawSmallNumber(Graphics g, long value, int x, int y) {
        drawOutlinedString(g, String.valueOf(value), x, y, 0xffffff, 0);
        return GameCanvas.font.stringWidth(String.valueOf(value));
    }

    static void drawLargeNumber(Graphics g, int value, int x, int y) {
        drawOutlinedString(g, String.valueOf(value), x, y, value < 0 ? 0xff4040 : 0x40ff40, 0);
    }

    /** The w by h part of img at (sx, sy), drawn at (x, y). */
    static void drawClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        if (img != null) {
            Gfx.drawRegion(g, img, sx, sy, w, h, 0, x, y, 0);
        }
    }

    public void tick() {
        animTick++;
        // animTick wraps to 0 after 1000, and its users take it modulo small numbers.
        if (animTick > 1000) {
            animTick = 0;
        }
        // Runs before the state switch, so a script whose message box has closed goes on this
        // tick.
        processDialogQueue();
        switch (gameState) {
            case 72:
                // A held direction key goes on as presses, as it keeps walking on the map.
                if (direction(canvas.lastKey) != 9) {
                    WorldMap.current.handleKey(canvas.lastKey);
                }
                WorldMap.current.update();
                // Encounters count only while travelling, and only if the key has not left the
                // world map.
                if (WorldMap.mode == WorldMap.MODE_TRAVEL && gameState == 72) {
                    countEncounter();
                }
                break;
            case 7: updateDialog(); break;
            case 8: updateConfirmDialog(); break;
            case 40: UpgradeScreen.getInstance(this).updateAnimation(); break;
            case 2:
            case 3:
            case 12: tickMap(); break;
            case 20: heroDetail.updateAnimation(); break;
            case 44: tickShop(); break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 88:
            case 103: tickBattle(); break;
            case EVOLVE: battleMenu.tickEvolution(); break;
        }
    }

    /** Walkers, the held direction key, weather and captions; wanderers stand still in states 3 and 12. */
    void tickMap() {
        Walker.tick(playerWalker);
        for (int i = 0; i < npcs.size(); i++) {
            Walker.tick((Walker) npcs.elementAt(i));
        }
        for (int i = 0; i < followerWalkers.size(); i++) {
            Walker.tick((Walker) followerWalkers.elementAt(i));
        }
        int dir = direction(canvas.lastKey);
        // The player walks on every tick the key is held, but only in state 2 and while no script
        // runs.
        if (gameState == 2 && dir != 9 && scriptOwner == null) {
            stepPlayer(dir);
        }
        for (int i = 0; i < weather.size(); i++) {
            Effect e = (Effect) weather.elementAt(i);
            if (e.update(camX, camY)) {
                placeParticle(e);
            }
        }
        // Each caption line stays 40 ticks, and the next one follows.
        if (captionTicks > 0 && --captionTicks == 0) {
            pendingLines.removeElementAt(0);
            captionTicks = pendingLines.size() > 0 ? 40 : 0;
        }
    }

    /** The facing a key asks for (-1 left, 0 up, 1 right, 2 down), or 9. */
    static int direction(int key) {
        switch (key) {
            // Game-key codes and the keypad digits 2, 8, 4 and 6.
            case -1: case 50: return 0;
            case -2: case 56: return 2;
            case -3: case 52: return -1;
            case -4: case 54: return 1;
        }
        return 9;
    }

    void stepPlayer(int dir) {
        playerWalker.facing = dir;
        // A step is 4 pixels. A blocked step counts no step and fires no trigger.
        if (Walker.tryStep(playerWalker, 4)) {
            stepCount++;
            countEncounter();
            // This is the cell under the walker's centre: with tileWidth 16, x 23 is column (23 +
            // 8) / 16 = 1. Triggers fire once on entering a cell, not on every step inside it.
            int col = (playerWalker.x + TileMap.tileWidth / 2) / TileMap.tileWidth;
            int row = (playerWalker.y + TileMap.tileHeight / 2) / TileMap.tileHeight;
            if (col != lastCol || row != lastRow) {
                lastCol = col;
                lastRow = row;
                for (int i = 0; i < triggers.size(); i++) {
                    ScriptRecord t = (ScriptRecord) triggers.elementAt(i);
                    if (t.x / TileMap.tileWidth == col && t.y / TileMap.tileHeight == row) {
                        runScript(t.script, t);
                    }
                }
            }
        }
    }

    public void keyPressed(int key) {
        switch (gameState) {
            case 2: mapKey(key); break;
            case 3: choiceKey(key); break;
            case 12: fieldMenuKey(key); break;
            case 72: WorldMap.current.handleKey(key); break;
            case 80: MainMenuScreen.handleMusicMenuKey(key); break;
            case 83: Events.handleKey(key); break;
            case 40: UpgradeScreen.getInstance(this).handleInput(key); break;
            case 20: heroDetail.handleKey(key); break;
            case 44: shopScreen.handleKey(key); break;
            case 45: memberKey(key); break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 88: battleKey(key); break;
        }
    }

    void mapKey(int key) {
        if (scriptOwner != null) {
            return;
        }
        int dir = direction(key);
        if (dir != 9) {
            stepPlayer(dir);
        } else if (key == -6) {
            // -6 opens the field menu, stacked on the map.
            stateStack.addElement(gameState + "@0");
            gameState = 12;
            menuItems = FIELD_MENU;
            subIndex = 0;
        } else if (key == -5 || key == 53) {
            talk();
        }
    }

    /** Fire while facing an NPC runs its script; it turns to the player and stands while it runs. */
    void talk() {
        // A 1x1 probe one tile ahead of the player's centre, in the facing direction.
        int x = playerWalker.x + TileMap.tileWidth / 2 + (playerWalker.facing == -1 ? -TileMap.tileWidth : playerWalker.facing == 1 ? TileMap.tileWidth : 0);
        int y = playerWalker.y + TileMap.tileHeight / 2 + (playerWalker.facing == 0 ? -TileMap.tileHeight : playerWalker.facing == 2 ? TileMap.tileHeight : 0);
        for (int i = 0; i < npcs.size(); i++) {
            Walker npc = (Walker) npcs.elementAt(i);
            if (npc.script != null && overlaps(x, y, 1, 1, npc.x, npc.y, TileMap.tileWidth, TileMap.tileHeight)) {
                // The NPC turns back: up 0 and down 2 swap by 2 - f, left -1 and right 1 by -f.
                npc.facing = playerWalker.facing == 0 || playerWalker.facing == 2 ? 2 - playerWalker.facing : -playerWalker.facing;
                Walker.setWalkFrame(npc);
                talkingNpc = npc;
                runScript(npc.script, npc);
                return;
            }
        }
    }

    void choiceKey(int key) {
        ShopData choice = (ShopData) command;
        if (direction(key) == 0 || direction(key) == 2) {
            // Adding length - 1 moves up with wrap: with 3 answers, row 0 goes to 2.
            subIndex = (subIndex + (direction(key) == 0 ? choice.lines.length - 1 : 1)) % choice.lines.length;
        } else if (key == -5 || key == -6 || key == 53) {
            String line = choice.lines[subIndex];
            // Each line is "answer&scriptId". The choice state is left first, so the chosen
            // script's own states stack on the map.
            returnToPrevious();
            command = null;
            runScript(scriptOwner.findScript(Integer.parseInt(line.substring(line.indexOf("&") + 1))), scriptOwner);
        }
    }

    void fieldMenuKey(int key) {
        int dir = direction(key);
        if (dir == 0 || dir == 2) {
            subIndex = (subIndex + (dir == 0 ? menuItems.length - 1 : 1)) % menuItems.length;
        } else if (key == -7) {
            returnToPrevious();
        } else if (key == -5 || key == -6 || key == 53) {
            switch (subIndex) {
                case 0: openDetailView((Fighter) party.elementAt(0)); break;
                case 1: openItemBag(); break;
                case 2: openForge(); break;
                case 3: WorldMap.show(this, currentPoint, 0, WorldMap.MODE_VIEW, currentPoint, gameState); break;
                case 4: saveGame(); break;
                case 5: MainMenuScreen.openMusicMenu(gameState); break;
                // The main menu in state 21, entered after this pass.
                case 6: canvas.nextScreen = 1; canvas.nextGameState = 21; break;
            }
        }
    }

    /** Back on the standing frame when the direction key is let go. */
    public void keyReleased(int key) {
        if (gameState == 2 && direction(key) != 9) {
            Walker.setWalkFrame(playerWalker);
        }
    }

    public void paint(Graphics g) {
        int state = gameState;
        // A box state draws the stacked state's scene, then the box over it.
        if ((state == 7 || state == 8 || state == 83) && stateStack.size() > 0) {
            String entry = (String) stateStack.lastElement();
            state = Integer.parseInt(entry.substring(0, entry.indexOf("@")));
        }
        switch (state) {
            case 15: drawLoading(g); return;
            case 72: WorldMap.current.paint(g); break;
            case 2:
            case 3:
            case 12:
            case 80: drawMap(g); break;
            case 40:
                drawMap(g);
                UpgradeScreen.getInstance(this).paint(g);
                break;
            case 20:
                if (detailFrom >= 16 && detailFrom <= 19) {
                    paintBattle(g, detailFrom);
                } else {
                    drawMap(g);
                }
                heroDetail.paintCurrentTab(g);
                break;
            case 44: shopScreen.paint(g); break;
            case 45:
                shopScreen.paint(g);
                drawMenuList(g, menuItems, 40, 60, canvas.getWidth() - 80, menuItems.length * GameCanvas.font.getHeight() + 16, subIndex);
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 88:
            case 103: paintBattle(g, state); break;
            case EVOLVE: drawEvolution(g); break;
        }
        switch (gameState) {
            case 3:
                ShopData choice = (ShopData) command;
                String[] answers = new String[choice.lines.length];
                for (int i = 0; i < answers.length; i++) {
                    answers[i] = choice.lines[i].substring(0, choice.lines[i].indexOf("&"));
                }
                drawMenuList(g, answers, 20, canvas.getHeight() - 60 - answers.length * GameCanvas.font.getHeight(), canvas.getWidth() - 40, answers.length * GameCanvas.font.getHeight() + 16, subIndex);
                drawDialog(g, 10, 10, canvas.getWidth() - 20, GameCanvas.font.getHeight() + 10, true, false);
                Gfx.drawColoredText(canvas, g, choice.label, 16, 15, 0);
                break;
            case 12:
                drawMenuList(g, menuItems, 10, 10, 100, menuItems.length * GameCanvas.font.getHeight() + 16, subIndex);
                drawButtons(g, true, true);
                break;
            case 80: MainMenuScreen.paintMusicMenu(g); break;
            case 7:
            case 8: paintMessageBox(g); break;
            case 83: Events.paint(g); break;
        }
    }

    /** Base layers under the walkers, the top layer over them, then weather and the caption. */
    void drawMap(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int tw = TileMap.tileWidth;
        int th = TileMap.tileHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // Only the tiles in view are drawn: columns camX / tw to (camX + w) / tw, kept on the map.
        int c0 = Math.max(0, camX / tw);
        int r0 = Math.max(0, camY / th);
        int c1 = Math.min(map.cols - 1, (camX + w) / tw);
        int r1 = Math.min(map.rows - 1, (camY + h) / th);
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                map.drawBaseLayer(g, c * tw - camX, r * th - camY, c, r);
            }
        }
        // Walkers go between the base layer and the upper layers, so upper tiles cover them.
        for (int i = 0; i < npcs.size(); i++) {
            drawWalker(g, (Walker) npcs.elementAt(i));
        }
        for (int i = 0; i < followerWalkers.size(); i++) {
            drawWalker(g, (Walker) followerWalkers.elementAt(i));
        }
        drawWalker(g, playerWalker);
        if (pendingAnim != null && scriptOwner != null) {
            Animation.drawFrame(pendingAnim, g, scriptOwner.x - camX + tw / 2, scriptOwner.y - camY, 0, animTick / 2 % Animation.frameCount(pendingAnim, 0), false);
        }
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                map.drawLayers(g, c * tw - camX, r * th - camY, c, r);
            }
        }
        for (int i = 0; i < weather.size(); i++) {
            ((Effect) weather.elementAt(i)).draw(g, camX, camY);
        }
        if (pendingLines.size() > 0) {
            String line = (String) pendingLines.elementAt(0);
            int lw = GameCanvas.font.stringWidth(line) + 20;
            drawDialog(g, w - lw >> 1, 20, lw, GameCanvas.font.getHeight() + 10, true, false);
            drawOutlinedString(g, line, (w - lw >> 1) + 10, 25, 0xffffff, 0);
        }
    }

    /** Feet at the bottom centre of the walker's cell; a left-facing walker is mirrored. */
    void drawWalker(Graphics g, Walker w) {
        // A walker with x below 0 is hidden.
        if (w.x >= 0) {
            Animation.drawFrame(getSprite(w), g, w.x - camX + TileMap.tileWidth / 2, w.y - camY + TileMap.tileHeight, w.sequence, w.frame, Gfx.isNone(w.facing));
            if (w.overlayIndex >= 0) {
                Animation.drawFrame(overlays[w.overlayIndex], g, w.x - camX + TileMap.tileWidth / 2, w.y - camY - 8, 0, w.overlayTicks / 2 % Animation.frameCount(overlays[w.overlayIndex], 0), false);
            }
        }
    }

    /** A list box with the cursor on the selected row; the rows scroll to keep it in view. */
    void drawMenuList(Graphics g, String[] items, int x, int y, int w, int h, int selected) {
        drawDialog(g, x, y, w, h, true, false);
        int fh = GameCanvas.font.getHeight();
        int rows = Math.max(1, (h - 10) / fh);
        // Scrolls so the selection sits on the last visible row: with 4 rows, selection 6 shows
        // rows 3 to 6.
        int first = Math.max(0, selected - rows + 1);
        for (int i = first; i < items.length && i < first + rows; i++) {
            drawOutlinedString(g, items[i], x + 18, y + 8 + (i - first) * fh, i == selected ? 0xffe080 : 0xffffff, 0);
        }
        // The cursor bobs one pixel, switching every 5 ticks.
        g.drawImage(cursorImage, x + 6 + animTick / 5 % 2, y + 8 + (selected - first) * fh + (fh - cursorImage.getHeight() >> 1), 0);
    }

    /** Map music while a game is on. */
    public void onEnter() {
        sound.playTrack(2);
    }

    public void onLeave() {
        sound.stopPlayer();
    }

    /** A pause on the map opens the field menu, so play waits there. */
    public void onPause() {
        if (gameState == 2 && scriptOwner == null) {
            // Acts as if -6 were pressed, opening the field menu over the map.
            mapKey(-6);
        }
    }

    public void release() {
        if (map != null) {
            map.release();
        }
        sprites.clear();
        weather.removeAllElements();
    }

    /** Screen 0: initState's and resetGame's defaults, the starting party and bag, and the first level at its start cell. */
    void startNewGame() {
        // The flags, the party and the bag are reset before the hero and the items go in.
        initState();
        resetGame();
        Fighter hero = new Fighter(this, 0);
        Fighter.growToLevel(hero, 1);
        party.addElement(hero);
        money = 2000;
        addItem(createItem(0));
        for (int i = 0; i < 5; i++) {
            addItem(createItem(100));
            addItem(createItem(102));
        }
        // -1 takes the level's start cell and facing. The player is then put on spawnX/spawnY.
        loadLevel(0, -1, -1, 0);
        playerWalker.x = spawnX;
        playerWalker.y = spawnY;
        enterStartState();
        addPendingLine(levelName);
    }

    /** New-game defaults of all a save holds; the lists are left empty for SaveManager.load. */
    void resetGame() {
        party = new Vector();
        // These are sized by the world map points and the item groups, so both tables must be
        // loaded first.
        openedPoints = new boolean[WorldMap.points.length];
        money = 0;
        inventories = new Vector[Action.groups.length];
        for (int i = 0; i < inventories.length; i++) {
            inventories[i] = new Vector();
        }
        stats = new int[4];
        bonusFlag = drawAfter = canRetry = extraFlag = flagR = false;
        difficulty2 = cellHeight = multiplier = experience = areaLevel = currentPoint = 0;
        tabsUnlocked = new boolean[4];
        cellCooldowns = new int[WorldMap.points.length];
        eventLog = "";
        Vector[] lists = { tagNames, followerWalkers, charEvents, wallItems, doorItems, effects, mainQuests, sideQuests, addedEntries, enemies };
        for (int i = 0; i < lists.length; i++) {
            lists[i].removeAllElements();
        }
        wallNotes.clear();
    }

    /**
     * Screen 10 (continue): the defaults, the save read over them, then the saved level at the
     * saved cell and facing, with the music the save has chosen.
     */
    void resumeGame() {
        initState();
        resetGame();
        // The walker exists before the load so the save can set its facing, which loadLevel then
        // receives.
        playerWalker = new Walker(this, 0, 0, 0, 4, 0, 0, 0);
        new SaveManager(this, canvas).load();
        // load sets currentPoint and spawnX/spawnY. The level is the one at the saved world map
        // point.
        loadLevel(WorldMap.points[currentPoint].levelId, spawnX, spawnY, playerWalker.facing);
        playerWalker.x = spawnX;
        playerWalker.y = spawnY;
        enterStartState();
        addPendingLine(levelName);
        // Music that is on with volume 0 is raised to level 2.
        if (musicEnabled && MusicPlayer.volumeLevel == 0) {
            MusicPlayer.volumeLevel = 2;
        }
        if (musicEnabled) {
            sound.playTrack(2);
        } else {
            sound.stopPlayer();
        }
    }

    /** A follower with that id (sprite /sprite/id.ani) at x, y facing dir, in state kind. */
    void addFollower(int id, int x, int y, int dir, int kind) {
        Walker w = new Walker(this, x, y, kind, 4, 0, id, id);
        w.period = 16;
        w.facing = dir;
        Walker.setWalkFrame(w);
        followerWalkers.addElement(w);
    }

    /** A saved wall note ("key*text" in wallItems, which the caller keeps) by its key. */
    void addWallItem(int key, String text) {
        wallNotes.put(new Integer(key), text);
    }

    /** The map state, with the view on the player. */
    static void enterStartState() {
        gameState = 2;
        // Centres the view on the player's cell, kept on the map.
        instance.camX = instance.clampView(instance.playerWalker.x + TileMap.tileWidth / 2 - canvas.getWidth() / 2, instance.map.width, canvas.getWidth());
        instance.camY = instance.clampView(instance.playerWalker.y + TileMap.tileHeight / 2 - canvas.getHeight() / 2, instance.map.height, canvas.getHeight());
    }

    /** A view offset kept on the map; a map smaller than the view is centred. */
    int clampView(int v, int size, int view) {
        // For map 480 and view 240, v -30 gives 0 and v 300 gives 240. A 200 map in a 240 view
        // gives -20, which centres it.
        return size <= view ? (size - view) / 2 : Math.max(0, Math.min(v, size - view));
    }

    /**
     * Reads /level/N.txt: "@level|@map=|@name=|@x=|@y=|@dir=|@weather=|@point=|@monsters=|@mlevel=|"
     * (point: the world map point the level opens for travel, or -1; monsters: the monster.txt ids
     * met at random here, comma-separated or empty, grown to level mlevel), then "@count=" and the
     * NPCs "@npc|@id=|@sprite=|@x=|@y=|@kind=|@dir=|@script=|" (kind 0 stands, 1 wanders), then
     * "@count=" and the trigger cells "@trigger|@x=|@y=|@script=|", then "@count=" and the script
     * commands in order, "@cmd|@script=|@op=|@a=|@b=|@c=|@d=|@text=|" (OP_ constants). Positions
     * are pixels; x below 0 keeps the level's start cell and facing.
     */
    void loadLevel(int level, int x, int y, int facing) {
        String d = canvas.loadText("/level/" + level + ".txt");
        // The level text is read with Action's cursor, so the fields must follow the order of the
        // format above.
        Action.at = 0;
        String mapFile = Action.next(d, "map");
        levelName = Action.next(d, "name");
        int startX = Integer.parseInt(Action.next(d, "x"));
        int startY = Integer.parseInt(Action.next(d, "y"));
        int startDir = Integer.parseInt(Action.next(d, "dir"));
        int weatherKind = Integer.parseInt(Action.next(d, "weather"));
        int point = Integer.parseInt(Action.next(d, "point"));
        String ids = Action.next(d, "monsters");
        areaMonsters = ids.length() == 0 ? new int[0] : Action.ints(ids);
        areaLevel = Integer.parseInt(Action.next(d, "mlevel"));
        // The first random battle comes 30 to 59 steps after arriving.
        nextEncounter = stepCount + 30 + Gfx.randomInt(random, 30);
        if (point >= 0) {
            openedPoints[point] = true;
            currentPoint = point;
        }
        // The old map and the sprite cache go before the new map loads.
        release();
        map = new TileMap(this, mapFile, true);
        spawnX = x < 0 ? startX : x;
        // y is taken only together with x: an x below 0 takes the start cell's y too.
        spawnY = x < 0 ? startY : y;
        playerWalker = new Walker(this, spawnX, spawnY, 0, 4, 0, 0, 0);
        playerWalker.facing = x < 0 ? startDir : facing;
        // Only the player pushes the view.
        playerWalker.pushing = true;
        Walker.setWalkFrame(playerWalker);
        // -1 is no column, so the first cell entered fires its triggers.
        lastCol = -1;
        talkingNpc = null;
        scriptOwner = null;
        command = null;
        scriptQueue.removeAllElements();
        pendingLines.removeAllElements();
        captionTicks = 0;
        npcs.removeAllElements();
        triggers.removeAllElements();
        Vector scripts = new Vector();
        Vector owners = new Vector();
        // NPCs and trigger cells both own scripts, so both are collected as owners.
        for (int i = count(d); i > 0; i--) {
            int id = Integer.parseInt(Action.next(d, "id"));
            int sprite = Integer.parseInt(Action.next(d, "sprite"));
            Walker npc = new Walker(this, Integer.parseInt(Action.next(d, "x")), Integer.parseInt(Action.next(d, "y")), Integer.parseInt(Action.next(d, "kind")), 2, 0, sprite, id);
            npc.period = 16;
            npc.facing = Integer.parseInt(Action.next(d, "dir"));
            npc.scriptId = Integer.parseInt(Action.next(d, "script"));
            Walker.setWalkFrame(npc);
            npcs.addElement(npc);
            owners.addElement(npc);
        }
        for (int i = count(d); i > 0; i--) {
            ScriptRecord t = new ScriptRecord(this, Integer.parseInt(Action.next(d, "x")), Integer.parseInt(Action.next(d, "y")), 0, 0, null, 0);
            t.scriptId = Integer.parseInt(Action.next(d, "script"));
            triggers.addElement(t);
            owners.addElement(t);
        }
        // Commands with the same script key go into one list, in file order. Element 0 is the key.
        for (int i = count(d); i > 0; i--) {
            String key = Action.next(d, "script");
            Vector script = null;
            for (int j = 0; j < scripts.size(); j++) {
                if (((Vector) scripts.elementAt(j)).elementAt(0).equals(key)) {
                    script = (Vector) scripts.elementAt(j);
                }
            }
            if (script == null) {
                script = new Vector();
                script.addElement(key);
                scripts.addElement(script);
            }
            script.addElement(readCommand(d, Integer.parseInt(Action.next(d, "op"))));
        }
        // Every owner gets every script of the level and picks its own by scriptId.
        for (int i = 0; i < owners.size(); i++) {
            ScriptRecord owner = (ScriptRecord) owners.elementAt(i);
            for (int j = 0; j < scripts.size(); j++) {
                owner.addScript((Vector) scripts.elementAt(j));
            }
            owner.script = owner.findScript(owner.scriptId);
        }
        // A weather kind below 0 means none. Otherwise 30 particles are spread down the screen.
        for (int i = 0; i < (weatherKind < 0 ? 0 : 30); i++) {
            Effect e = new Effect(canvas, weatherKind);
            placeParticle(e);
            e.y = Gfx.randomInt(random, canvas.getHeight());
            weather.addElement(e);
        }
    }

    /** The number after the next "@count=". */
    static int count(String d) {
        // 7 skips "@count=", and the number ends at CRLF. The cursor moves past it, so the records
        // after it are read next.
        Action.at = d.indexOf("@count=", Action.at) + 7;
        return Integer.parseInt(d.substring(Action.at, d.indexOf("\r\n", Action.at)));
    }

    /** One script command as the ScriptAction record that fits it. */
    ScriptAction readCommand(String d, int op) {
        // All five fields are read for every op, so the cursor passes the whole record.
        int a = Integer.parseInt(Action.next(d, "a"));
        int b = Integer.parseInt(Action.next(d, "b"));
        int c = Integer.parseInt(Action.next(d, "c"));
        int e = Integer.parseInt(Action.next(d, "d"));
        String text = Action.next(d, "text");
        switch (op) {
            case OP_CHOICE:
                // With a 2, "Q&Yes&3&No&4" gives title "Q" and lines "Yes&3" and "No&4". Each line
                // takes two "&" pieces, and the last runs to the end.
                String[] lines = new String[a];
                int at = text.indexOf("&");
                String title = text.substring(0, at);
                for (int i = 0; i < a; i++) {
                    int end = text.indexOf("&", at + 1);
                    end = text.indexOf("&", end + 1);
                    lines[i] = text.substring(at + 1, end < 0 ? text.length() : end);
                    at = end;
                }
                return new ShopData(op, title, lines, null, null);
            case OP_WALK: return new MovingEntity(op, a, b, 4, 0);
            case OP_PAUSE: return new Attack(op, a);
            case OP_ANIMATION: return new EffectObject(op, a, 2, 0, false);
            case OP_LEAVE:
                ScriptRecord[] actors = new ScriptRecord[a];
                for (int i = 0; i < a; i++) {
                    // Up to three leaving NPCs, by the ids in b, c and d, in order. An id with no
                    // NPC gives null.
                    actors[i] = findNpc(i == 0 ? b : i == 1 ? c : e);
                }
                return new Attack(op, actors);
            case OP_LEVEL: return new Attack(op, a, b, c, e);
            case OP_BATTLE: return new Attack(op, Action.ints(text), null, a, 0);
        }
        // Any other op keeps its text, as a message does.
        return new Attack(op, text);
    }

    Walker findNpc(int id) {
        for (int i = 0; i < npcs.size(); i++) {
            if (((Walker) npcs.elementAt(i)).id == id) {
                return (Walker) npcs.elementAt(i);
            }
        }
        return null;
    }

    /** A new weather particle above or right of the view. */
    void placeParticle(Effect e) {
        // x falls across the width plus half the height, and y up to 40 above the top. The camera
        // position at placement is kept.
        e.x = Gfx.randomInt(random, canvas.getWidth() + canvas.getHeight() / 2);
        e.y = -Gfx.randomInt(random, 40);
        e.size = 4 + Gfx.randomInt(random, 8);
        e.speed = 4 + Gfx.randomInt(random, 5);
        e.originX = camX;
        e.originY = camY;
    }

    /** Runs a script (its key, then its commands) for its owner, an NPC or a trigger cell. */
    void runScript(Vector script, ScriptRecord owner) {
        scriptOwner = owner;
        scriptQueue.removeAllElements();
        // Element 0 is the script key, not a command.
        for (int i = 1; i < script.size(); i++) {
            scriptQueue.addElement(script.elementAt(i));
        }
        command = null;
        advanceQueue();
    }

    /** Starts the next command once the running one is released; the last one ends the script. */
    void advanceQueue() {
        if (command != null) {
            return;
        }
        if (scriptQueue.size() == 0) {
            scriptOwner = null;
            talkingNpc = null;
            return;
        }
        command = (ScriptAction) scriptQueue.elementAt(0);
        scriptQueue.removeElementAt(0);
        // A trigger's script acts on the player, an NPC's script on that NPC.
        Walker actor = scriptOwner instanceof Walker ? (Walker) scriptOwner : playerWalker;
        switch (command.id) {
            case OP_MESSAGE:
                queueDialog(((Attack) command).message, null);
                break;
            case OP_CHOICE:
                // A choice keeps command set until choiceKey clears it.
                stateStack.addElement(gameState + "@0");
                gameState = 3;
                subIndex = 0;
                break;
            case OP_WALK:
                MovingEntity walk = (MovingEntity) command;
                talkingNpc = null;
                Walker.setPath(actor, new PathFinder(this, actor).findPath(actor.x / TileMap.tileWidth, actor.y / TileMap.tileHeight, walk.column, walk.row));
                Walker.startWalk(actor, actor.x, actor.y, command, false);
                break;
            case OP_PAUSE:
                Walker.startPause(actor, ((Attack) command).value, command);
                break;
            case OP_ANIMATION:
                pendingAnim = new Animation("/effect/" + ((EffectObject) command).animId + ".ani");
                Walker.setAction(actor, command);
                break;
            case OP_LEAVE:
                Walker.leaveAll(((Attack) command).items, command);
                break;
            case OP_WORLD_MAP:
                // The world map and the shop end the script: the command, queue and owner are
                // dropped before the screen opens.
                command = null;
                scriptQueue.removeAllElements();
                scriptOwner = null;
                travelSprite = new Animation("/jian.ani");
                WorldMap.show(this, currentPoint, 0, WorldMap.MODE_TRAVEL, currentPoint, gameState);
                break;
            case OP_SHOP:
                command = null;
                scriptQueue.removeAllElements();
                scriptOwner = null;
                talkingNpc = null;
                openShop(0);
                break;
            case OP_BATTLE:
                startEncounter(((Attack) command).ids, ((Attack) command).amount, true);
                break;
            case OP_LEVEL:
                Attack go = (Attack) command;
                // loadLevel drops the command, queue and owner, so a level change ends the script.
                loadLevel(go.amount, go.extra, go.cost, go.reward);
                playerWalker.x = spawnX;
                playerWalker.y = spawnY;
                enterStartState();
                addPendingLine(levelName);
                break;
        }
    }

    /** The command a walker held is done. */
    void finishCommand(ScriptAction a) {
        // A walker finishing an older command does not end the current one.
        if (a == command) {
            command = null;
        }
    }

    /** Pixel to grid: a y down to a multiple of the tile height, an x to one of the tile width. */
    static int roundToGridY(int y) {
        // With tileHeight 16, y 37 gives 32.
        return y / TileMap.tileHeight * TileMap.tileHeight;
    }

    static int roundToGridX(int x) {
        return x / TileMap.tileWidth * TileMap.tileWidth;
    }

    /** Overlay animation i (0..8, /effect/i.ani) that a walker with that overlayIndex shows over its head. */
    static void loadAnimation(int i) {
        if (overlays[i] == null) {
            overlays[i] = new Animation("/effect/" + i + ".ani");
        }
    }

    /** The walker's map sprite, /sprite/N.ani by its spriteId. */
    Animation getSprite(ScriptRecord r) {
        // One Animation per sprite id, kept until release or releaseSprites clears the cache.
        Integer key = new Integer(r.spriteId);
        Animation a = (Animation) sprites.get(key);
        if (a == null) {
            a = new Animation("/sprite/" + r.spriteId + ".ani");
            sprites.put(key, a);
        }
        return a;
    }

    Animation getAnimation() {
        return pendingAnim;
    }

    /** 0 when the walker's box moved step pixels towards dir is free. */
    int isWalkable(int dir, int step, int x, int y, Walker w) {
        IntRange box = Animation.getCollisionBox(getSprite(w), x, y);
        // Probes the collision box at the position moved step pixels: up 0, down 2, left -1, right
        // 1.
        return getCollision(x + (dir == -1 ? -step : dir == 1 ? step : 0) + box.offsetX, y + (dir == 0 ? -step : dir == 2 ? step : 0) + box.offsetY, box.boxWidth, box.boxHeight, w);
    }

    boolean isWalkable(int col, int row, Walker w) {
        return getCollision(col * TileMap.tileWidth, row * TileMap.tileHeight, TileMap.tileWidth, TileMap.tileHeight, w) == 0;
    }

    /** 0 = free; 1 = off the map or a blocking tile (its mapValue.txt value); 2 = another walker. */
    int getCollision(int x, int y, int w, int h, Walker walker) {
        // Tiles are tested before walkers, so 1 wins when both apply.
        if (x < 0 || y < 0 || x + w > map.width || y + h > map.height) {
            return 1;
        }
        for (int c = x / TileMap.tileWidth; c <= (x + w - 1) / TileMap.tileWidth; c++) {
            for (int r = y / TileMap.tileHeight; r <= (y + h - 1) / TileMap.tileHeight; r++) {
                for (int l = 0; l < map.layers.length; l++) {
                    // A non-zero tile index on any layer blocks.
                    if (map.getTileIndex(map.layers[l][c][r]) != 0) {
                        return 1;
                    }
                }
            }
        }
        // i -1 is the player. The walker itself and hidden walkers (x below 0) never block.
        for (int i = -1; i < npcs.size(); i++) {
            Walker other = i < 0 ? playerWalker : (Walker) npcs.elementAt(i);
            IntRange box = Animation.getCollisionBox(getSprite(other), other.x, other.y);
            if (other != walker && other.x >= 0 && overlaps(x, y, w, h, other.x + box.offsetX, other.y + box.offsetY, box.boxWidth, box.boxHeight)) {
                return 2;
            }
        }
        return 0;
    }

    boolean isInsideMap(int x, int y) {
        return x >= 0 && y >= 0 && x + TileMap.tileWidth <= map.width && y + TileMap.tileHeight <= map.height;
    }

    /** The view follows a walker that pushes it, once the walker has passed the middle. */
    void moveLeft(int n) {
        if (playerWalker.x + TileMap.tileWidth / 2 - camX < canvas.getWidth() / 2) {
            camX = clampView(camX - n, map.width, canvas.getWidth());
        }
    }

    void moveUp(int n) {
        if (playerWalker.y + TileMap.tileHeight / 2 - camY < canvas.getHeight() / 2) {
            camY = clampView(camY - n, map.height, canvas.getHeight());
        }
    }

    void moveRight(int n) {
        if (playerWalker.x + TileMap.tileWidth / 2 - camX > canvas.getWidth() / 2) {
            camX = clampView(camX + n, map.width, canvas.getWidth());
        }
    }

    void moveDown(int n) {
        if (playerWalker.y + TileMap.tileHeight / 2 - camY > canvas.getHeight() / 2) {
            camY = clampView(camY + n, map.height, canvas.getHeight());
        }
    }

    boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges that only touch do not count as overlapping.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** A light framed box for dark text. */
    void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xf0e8d0);
        g.fillRect(x, y, w, h);
        g.setColor(0x806020);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** The key was used: a held key does not repeat it. */
    void consumeKey(int key) {
        if (canvas.lastKey == key) {
            canvas.lastKey = 0;
        }
    }

    /** Key 0 on the world map: the keys it takes. */
    void handleZeroKey() {
        queueDialog("Phím\u00a02,\u00a04,\u00a06,\u00a08:\u00a0di\u00a0chuyển.&Phím\u00a05:\u00a0chọn.", null);
    }

    /** A script's message command ends once its box has been closed, and the script goes on. */
    void processDialogQueue() {
        if (command != null && command.id == OP_MESSAGE && gameState != 7) {
            command = null;
            advanceQueue();
        }
    }

    /** Loads the images freed for the world map back: the tile sets, and with all the walker sprites. */
    void reloadMapImages(boolean all) {
        for (int i = 0; i < map.tileSets.length; i++) {
            map.tileSets[i].image = Gfx.loadImageIfMissing(map.tileSets[i].image, map.tileSets[i].name);
        }
        if (all) {
            getSprite(playerWalker);
        }
    }

    /** Frees the walker sprites, and with all the running animation too. */
    void releaseSprites(boolean all) {
        sprites.clear();
        if (all) {
            pendingAnim = null;
        }
    }

    void freeCachedImages() {
        map.releaseImages();
    }

    /** A caption line shown at the top for a while; several show one after another. */
    void addPendingLine(String s) {
        pendingLines.addElement(s);
        if (captionTicks == 0) {
            captionTicks = 40;
        }
    }

    /** One use wears gear a; true when it is worn out and the bag holds a sound one of its id. */
    boolean checkExpired(Action a) {
        if (a.count > 0) {
            // The count stops at 0.
            a.count--;
        }
        return a.count <= 0 && findSpare(a.id) != null;
    }

    /**
     * Puts gear a on f, a weapon in equipped, other gear in the slot of its group; a new item not
     * in the bag takes a sound one of its id from there. The piece it replaces goes to the bag.
     */
    void moveItemToSlot(Fighter f, Action a) {
        if (getInventory(a.id / Action.ACTION_ITEM).indexOf(a) < 0) {
            a = findSpare(a.id);
        }
        getInventory(a.id / Action.ACTION_ITEM).removeElement(a);
        // A slot index below 0 puts the piece in equipped.
        int slot = Fighter.indexOfId(f, a.id / Action.ACTION_ITEM);
        Action old = slot < 0 ? f.equipped : f.equipmentSlots[slot];
        if (slot < 0) {
            f.equipped = a;
        } else {
            f.equipmentSlots[slot] = a;
        }
        if (old != null) {
            addItem(old);
        }
        Fighter.refreshStats(f);
    }

    /** The bag's list for an item group. */
    static Vector getInventory(int group) {
        return instance.inventories[group];
    }

    Action createItem(int id) {
        return Action.create(id, this);
    }

    /** Puts an item in the bag; items of a usable group stack on one of the same id. */
    void addItem(Action item) {
        Vector bag = getInventory(item.id / Action.ACTION_ITEM);
        // Other items keep separate entries with their own count, such as the durability of gear.
        if (Action.groups[item.id / Action.ACTION_ITEM].usable) {
            for (int i = 0; i < bag.size(); i++) {
                Action held = (Action) bag.elementAt(i);
                if (held.id == item.id) {
                    held.count += item.count;
                    return;
                }
            }
        }
        bag.addElement(item);
    }

    // Item side: the shop and the bag (ShopScreen), state 44; the party member to use an item on, state 45.
    static Image coinIcon, arrowIcon;
    static int openProgress;
    static boolean refreshNeeded;
    static Object returnScene;
    ShopScreen shopScreen;
    Image iconSheet;

    /** The shop (mode 0, a merchant's) or the bag (1 from the field menu, 2 in battle). */
    void openShop(int mode) {
        coinIcon = Gfx.loadImageIfMissing(coinIcon, "/ui/coin.png");
        arrowIcon = Gfx.loadImageIfMissing(arrowIcon, "/ui/arrowh.png");
        iconSheet = Gfx.loadImageIfMissing(iconSheet, "/ui/itemicons.png");
        shopScreen = new ShopScreen(this, canvas, mode);
        openProgress = 0;
        returnScene = null;
        // The shop stacks its return state. The bag keeps it in returnScene instead, which
        // setScene restores.
        if (mode == 0) {
            stateStack.addElement(gameState + "@0");
        } else {
            returnScene = new Integer(gameState);
        }
        gameState = 44;
        if (mode != 0) {
            shopScreen.openPropsPage();
        }
    }

    /** After the heal the map behind the shop is painted again. */
    void tickShop() {
        if (refreshNeeded) {
            refreshNeeded = false;
            canvas.repaint();
        }
    }

    /** The bag's way back: the state it was opened from. */
    void setScene(Object scene) {
        gameState = ((Integer) scene).intValue();
    }

    /** Back in the field menu its entries show again, on the bag. */
    void restoreFieldMenu() {
        if (gameState == 12) {
            menuItems = FIELD_MENU;
            subIndex = 1;
        }
    }

    /** The map behind the shop and the field bag, the battle behind the battle bag. */
    void drawBackground(Graphics g) {
        if (returnScene == null || ((Integer) returnScene).intValue() == 12) {
            drawMap(g);
        } else {
            battleMenu.drawBattle(g);
        }
    }

    void healParty() {
        for (int i = 0; i < party.size(); i++) {
            Fighter f = (Fighter) party.elementAt(i);
            f.hp = f.maxHpCap;
            f.mp = f.maxMp;
            f.alive = true;
        }
    }

    /** "Bán trang bị" in the bag: after a yes the item goes for the shop's sell price. */
    void sellEquipment() {
        Action item = shopScreen.selectedItem;
        int price = shopScreen.getSellPrice(item);
        // The first call asks. A yes replays the key, which calls this again with confirmPending
        // set.
        if (!confirmPending) {
            askConfirm("Có\u00a0xác\u00a0nhận\u00a0bán\u00a0" + Action.getDisplayName(item, item.id, this) + " " + price + "?");
            return;
        }
        // Cleared so the next sale asks again.
        confirmPending = false;
        money += price;
        closeItemMenu(shopScreen.consumeItem(item));
        queueDialog("Kim\u00a0tệ\u00a0tăng\u00a0" + price + " !", null);
    }

    /** "Trao sử dụng": the party member to use the item on; in a capture the item is thrown as the lure. */
    void useItem() {
        if (BattleMenu.capturing && shopScreen.startMode == 2) {
            Action lure = shopScreen.selectedItem;
            boolean caught = battleMenu.captureRoll(lure, enemyActor);
            shopScreen.consumeItem(lure);
            shopScreen.exitShop();
            returnToPrevious();
            playerActor.finished = true;
            battleMenu.startCapture(caught);
            return;
        }
        menuItems = new String[party.size()];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = Fighter.getMonsterName(((Fighter) party.elementAt(i)).charType, this);
        }
        subIndex = 0;
        stateStack.addElement(gameState + "@0");
        gameState = 45;
    }

    /** Gear goes on the member, anything else is applied and used up; in battle the bag closes on a spent turn. */
    void memberKey(int key) {
        int dir = direction(key);
        if (dir == 0 || dir == 2) {
            subIndex = (subIndex + (dir == 0 ? menuItems.length - 1 : 1)) % menuItems.length;
        } else if (key == -7) {
            returnToPrevious();
        } else if (key == -5 || key == -6 || key == 53) {
            // Back in the bag before the item is used, so any message stacks on the bag.
            returnToPrevious();
            Fighter f = (Fighter) party.elementAt(subIndex);
            Action item = shopScreen.selectedItem;
            if (Action.isEquipment(item.id, this)) {
                moveItemToSlot(f, item);
                closeItemMenu(getInventory(item.id / Action.ACTION_ITEM).size());
            } else {
                new SkillCatalog(this).applyItem(item, this, f);
                closeItemMenu(shopScreen.consumeItem(item));
            }
            if (shopScreen.startMode == 2) {
                shopScreen.exitShop();
                spendTurn();
            }
        }
    }

    /** Back from the item menu to a bag list of left items. */
    void closeItemMenu(int left) {
        shopScreen.cancel();
        shopScreen.detailLines = null;
        // Keeps the row on the list: with 3 left, row 3 becomes 2. With none left, subState and
        // the row go to 0.
        if (shopScreen.itemIndex >= left) {
            shopScreen.itemIndex = left - 1;
        }
        if (left <= 0) {
            shopScreen.subState = 0;
            shopScreen.itemIndex = 0;
        }
    }

    /** A bag item of that id that is not worn out, or null. */
    Action findSpare(int id) {
        Vector bag = getInventory(id / Action.ACTION_ITEM);
        for (int i = 0; i < bag.size(); i++) {
            Action held = (Action) bag.elementAt(i);
            // A worn-out item (count 0) is no spare.
            if (held.id == id && held.count > 0) {
                return held;
            }
        }
        return null;
    }

    // Battle joins: the bag's use and the lure spend the acting member's turn; the hero view over the battle.
    int detailFrom;

    /** The acting member has acted outside the command queue: the next member's menu, or the queued commands and the round. */
    void spendTurn() {
        playerActor.finished = true;
        battleMenu.enterBattleMenu();
        battleMenu.processQueue();
        if (battlePhase == 1 && battleMenu.nextActiveIndex(playerFormation) == -1) {
            battleMenu.setNextState(2);
        }
    }

    // Battles: the start, the per-state dispatch, the results.
    static int slotsPerSide = 3;
    /** Script command: a fixed battle (no escape) against the monster ids in text, comma-separated, at level a. */
    static final int OP_BATTLE = 10;
    static final int EVOLVE = 35;
    BattleMenu battleMenu;
    int[] areaMonsters = new int[0];
    int nextEncounter;
    Vector actionQueue, commandQueue, experienceGains;
    ItemSlot pendingCommand;
    Fighter playerReplacement, enemyReplacement;
    int[] playerStagger, enemyStagger;
    int battlePhase, pendingState, exitDirection, actionDelay, actionCount, cursorSlot, targetSlot, lastAction;
    int listIndex, sideMargin, playerBonusY, enemyBonusY, slideY, bottomMargin, phase2, round, evolveCounter, lureProgress;
    boolean active, cannotEscape, commandMenuOpen, enemySide, dialogFrame, lureCaught;
    String[] labelTexts;
    Image backdropImage, selectedButtonImage, dataImage, arrowImage;

    /** A battle against ids (a random group of one to four of them unless fixed) grown to level. */
    void startEncounter(int[] ids, int level, boolean fixed) {
        if (battleMenu == null) {
            battleMenu = new BattleMenu(this, canvas);
        }
        enemies = new Vector();
        // Not fixed: 1 to 4 monsters, each a random id from the list. Fixed: one monster of each
        // id.
        int n = fixed ? ids.length : 1 + Gfx.randomInt(random, 4);
        for (int i = 0; i < n; i++) {
            Fighter f = new Fighter(this, ids[fixed ? i : Gfx.randomInt(random, ids.length)]);
            Fighter.growToLevel(f, level);
            enemies.addElement(f);
        }
        playerFormation = new Fighter[slotsPerSide];
        enemyFormation = new Fighter[slotsPerSide];
        playerSlideX = new int[slotsPerSide];
        enemySlideX = new int[slotsPerSide];
        playerStagger = new int[slotsPerSide];
        enemyStagger = new int[slotsPerSide];
        // Only slotsPerSide (3) units per side take the field. The rest wait in their pool.
        placeSide(party, playerFormation, playerSlideX, playerStagger);
        placeSide(enemies, enemyFormation, enemySlideX, enemyStagger);
        actionQueue = new Vector();
        commandQueue = new Vector();
        experienceGains = new Vector();
        pendingCommand = new ItemSlot();
        playerActor = enemyActor = playerReplacement = enemyReplacement = null;
        skillTargets = null;
        exitDirection = actionDelay = slideY = 0;
        commandMenuOpen = false;
        active = canInput = true;
        // A script battle cannot be fled.
        cannotEscape = fixed;
        sideMargin = 50;
        // Leaves room for three lines of text at the bottom.
        bottomMargin = GameCanvas.font.getHeight() * 3 + 12;
        dialogFrame = true;
        backdropImage = Gfx.loadImageIfMissing(backdropImage, "/battle/bg.png");
        selectedButtonImage = Gfx.loadImageIfMissing(selectedButtonImage, "/battle/button.png");
        dataImage = Gfx.loadImageIfMissing(dataImage, "/battle/data.png");
        arrowImage = Gfx.loadImageIfMissing(arrowImage, "/battle/arrow.png");
        shadowImage = Gfx.loadImageIfMissing(shadowImage, "/battle/shadow.png");
        actedImage = Gfx.loadImageIfMissing(actedImage, "/battle/acted.png");
        hitImage = Gfx.loadImageIfMissing(hitImage, "/battle/hit.png");
        plusImage = Gfx.loadImageIfMissing(plusImage, "/battle/plus.png");
        hitRects = new int[6][];
        for (int i = 0; i < 6; i++) {
            // Six 16x16 cells stacked down the hit sheet: cell i sits at y = i * 16.
            hitRects[i] = new int[] { 0, i * 16, 16, 16 };
        }
        hitAnimation = new Animation("/battle/hit.ani");
        slashAnimation = new Animation("/battle/slash.ani");
        trailAnimation = new Animation("/battle/trail.ani");
        blinkAnimation = new Animation("/battle/blink.ani");
        battlePhase = 0;
        gameState = 16;
    }

    /** The living members of a side's pool fill its slots, each offset to slide in. */
    void placeSide(Vector pool, Fighter[] side, int[] slide, int[] stagger) {
        int n = 0;
        for (int i = 0; i < pool.size() && n < slotsPerSide; i++) {
            Fighter f = (Fighter) pool.elementAt(i);
            // Fallen members are skipped and leave no gap.
            if (f.alive) {
                f.finished = false;
                Fighter.resetStage(f);
                side[n] = f;
                // Each unit starts 150 pixels off so it slides in, and every other slot stands 15
                // pixels out.
                slide[n] = 150;
                stagger[n] = n % 2 * 15;
                n++;
            }
        }
    }

    /** Random encounters: on a level with monsters, or on the world map travelled from it, a battle after 30 to 59 more steps. */
    void countEncounter() {
        if (areaMonsters.length > 0 && stepCount >= nextEncounter) {
            // With stepCount 100, the next battle comes at step 130 to 159.
            nextEncounter = stepCount + 30 + Gfx.randomInt(random, 30);
            startEncounter(areaMonsters, areaLevel, false);
        }
    }

    void tickBattle() {
        switch (gameState) {
            case 103: battleMenu.updateSweepAnimation(); break;
            case 34: updateCapture(); break;
            default: battleMenu.updateState();
        }
        // Captions count down in battle too.
        if (captionTicks > 0 && --captionTicks == 0) {
            pendingLines.removeElementAt(0);
            captionTicks = pendingLines.size() > 0 ? 40 : 0;
        }
    }

    void paintBattle(Graphics g, int state) {
        switch (state) {
            case 88: battleMenu.drawTargetSelect(g); break;
            case 103: battleMenu.drawSweepAnimation(g); break;
            default: battleMenu.drawBattle(g);
        }
        if (state == 17 || state == 18) {
            battleMenu.drawList(g);
        }
        if (state == 18) {
            battleMenu.drawOptions(g);
        }
        if (state == 19) {
            drawSkillList(g);
        }
        if (state == 34) {
            drawDialog(g, 40, 40, canvas.getWidth() - 80, 10, true, false);
            g.setColor(0xffd040);
            // The bar grows as lureProgress falls from 100 to 0.
            g.fillRect(42, 42, (canvas.getWidth() - 84) * (100 - lureProgress) / 100, 6);
        }
        if (pendingLines.size() > 0) {
            String line = (String) pendingLines.elementAt(0);
            drawOutlinedString(g, line, canvas.getWidth() - GameCanvas.font.stringWidth(line) >> 1, 4, 0xffffff, 0);
        }
    }

    void battleKey(int key) {
        switch (gameState) {
            case 16: battleMenu.handleKey(key); break;
            case 88: battleMenu.handleTargetKey(key); break;
            case 19: battleMenu.handleCommandKey(key); break;
            case 17: battleMenu.navigateList(key); break;
            case 18: battleMenu.handleOptionKey(key); break;
        }
        battleMenu.releaseSelectKey(key);
    }

    /** State 19: the acting unit's skills with their MP, and the chosen one's description. */
    void drawSkillList(Graphics g) {
        int n = getSkillCount(playerActor);
        String[] rows = new String[n];
        for (int i = 0; i < n; i++) {
            rows[i] = WaveController.getSkillName(playerActor.skillTable[i][0], this) + "\u00a0MP" + WaveController.getSkillMp(playerActor.skillTable[i][0], this);
        }
        int w = canvas.getWidth() - 20;
        int fh = GameCanvas.font.getHeight();
        drawMenuList(g, rows, 10, 10, w, Math.min(n, 5) * fh + 16, listIndex);
        // The description is wrapped once and cached until wrappedLines is cleared.
        if (MainMenuScreen.wrappedLines == null) {
            MainMenuScreen.wrappedLines = Gfx.wrapText(WaveController.getSkillDescription(playerActor.skillTable[listIndex][0], this), w - 20, canvas);
            MainMenuScreen.linesScroll = 0;
        }
        int y = Math.min(n, 5) * fh + 30;
        drawDialog(g, 10, y, w, fh + 16, true, false);
        drawOutlinedString(g, MainMenuScreen.wrappedLines[MainMenuScreen.linesScroll], 20, y + 8, 0xffffff, 0);
        drawButtons(g, true, true);
    }

    /** The evolving unit blinks in the middle of the map. */
    void drawEvolution(Graphics g) {
        drawMap(g);
        if (animTick / 3 % 2 == 0) {
            Animation.drawFrame(Fighter.getFighterImage(playerActor.charType, this), g, canvas.getWidth() / 2, canvas.getHeight() / 2, 0, 0, false);
        }
        drawOutlinedString(g, getFighterName(playerActor, true) + "\u00a0đang\u00a0tiến\u00a0hóa", 10, 10, 0xffffff, 0);
    }

    /** State 34: the lure runs, then the monster joins the party or the lure fails. */
    void updateCapture() {
        // Falls 4 a tick, so a lure started at 100 ends after 25 ticks.
        lureProgress -= 4;
        if (lureProgress > 0) {
            return;
        }
        String text = "Dụ\u00a0dỗ\u00a0thất\u00a0bại";
        if (lureCaught) {
            text = getFighterName(enemyActor, true) + "\u00a0gia\u00a0nhập\u00a0đội\u00a0ngũ";
            // The caught monster moves from the enemy pool to the party, reset for its next
            // battle.
            enemies.removeElement(enemyActor);
            Fighter.resetStage(enemyActor);
            enemyActor.finished = false;
            party.addElement(enemyActor);
            battleMenu.selectReplacement();
        }
        gameState = 16;
        if (battlePhase == 8) {
            spendTurn();
        }
        // Queued once the state is back at 16, so the message stacks on the battle.
        queueDialog(text, null);
    }

    /** The bottom panel: the unit's name, level, hp and mp. */
    void paintUnitPanel(Graphics g, Fighter f, int side) {
        if (f == null) {
            return;
        }
        int fh = GameCanvas.font.getHeight();
        int y = canvas.getHeight() - bottomMargin;
        drawPanel(g, 0, y, canvas.getWidth(), bottomMargin - fh - 2, side < 0);
        drawOutlinedString(g, getFighterName(f, true) + "\u00a0LV:" + f.level, 6, y + 4, side < 0 ? 0x80ff80 : 0xff8080, 0);
        drawOutlinedString(g, "HP:" + f.hp + "/" + f.maxHpCap + "\u00a0MP:" + f.mp + "/" + f.maxMp, 6, y + 4 + fh, 0xffffff, 0);
    }

    void fillTintedRect(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xe0d0a0);
        g.fillRect(x, y, w, h);
    }

    String getFighterName(Fighter f, boolean colored) {
        // An empty name shows the monster name of the unit's type.
        return f.name.length() > 0 ? f.name : Fighter.getMonsterName(f.charType, this);
    }

    /** The unit's slot on its side, or -1. */
    int indexOfActor(Fighter f, boolean player) {
        Fighter[] side = player ? playerFormation : enemyFormation;
        for (int i = 0; side != null && i < side.length; i++) {
            if (side[i] == f) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the side has a living unit, on the field or in its pool. */
    boolean hasActiveActor(boolean players) {
        Vector pool = players ? party : enemies;
        for (int i = 0; i < pool.size(); i++) {
            if (((Fighter) pool.elementAt(i)).alive) {
                return true;
            }
        }
        return false;
    }

    /** A living pool member off the field that no queued withdrawal already brings in. */
    Fighter findIdleUnit(Vector pool, Fighter[] side, Vector actions) {
        for (int i = 0; i < pool.size(); i++) {
            Fighter f = (Fighter) pool.elementAt(i);
            boolean free = f.alive && f != playerReplacement && f != enemyReplacement;
            for (int j = 0; j < side.length; j++) {
                free &= side[j] != f;
            }
            for (int j = 0; j < actions.size(); j++) {
                free &= ((QueuedAction) actions.elementAt(j)).target != f;
            }
            if (free) {
                return f;
            }
        }
        return null;
    }

    boolean isSelectable(Fighter f) {
        return f.alive && indexOfActor(f, true) == -1;
    }

    int getSkillCount(Fighter f) {
        return f.skillCount;
    }

    int getSkillValue(Fighter f, int skillId) {
        return WaveController.getSkillPower(skillId, this);
    }

    /** Experience a level needs. */
    int experienceForLevel(Fighter f, int level) {
        // Level 3 needs 20 + 90 = 110.
        return 20 + level * level * 10;
    }

    /** Experience for an hp change made on target. */
    int experienceForHit(Fighter f, int change, Fighter target) {
        // A change of 37 on a level 4 target gives 7 + 12 = 19.
        return Math.abs(change) / 5 + target.level * 3;
    }

    /** The evolved unit (playerActor, already of the new type) takes that type's base stats. */
    void promoteTo(int type) {
        Fighter.growToLevel(playerActor, 1);
        Fighter.refreshStats(playerActor);
    }

    /**
     * Won: experience (with level ups), the money and the drops, then back to the map; a monster
     * of the first two of its evolution triple (monster.txt ids 3-5, 6-8) at level 10 evolves
     * first (state EVOLVE).
     */
    void computeBattleResults() {
        long gold = 0;
        for (int i = 0; i < enemies.size(); i++) {
            Fighter f = (Fighter) enemies.elementAt(i);
            // The reward is divided before the level multiplies it: reward 45 at level 3 gives 4 *
            // 3 = 12.
            gold += Fighter.getRewardValue(f.charType, this) / 10 * f.level;
            int[][] drops = Fighter.getDrops(f.charType, this);
            for (int j = 0; drops != null && j < drops.length; j++) {
                Action item = createItem(drops[j][0]);
                // Drops of a usable group take the dropped count. Other drops keep their base
                // count.
                if (Action.groups[drops[j][0] / Action.ACTION_ITEM].usable) {
                    item.count = drops[j][1];
                }
                addItem(item);
            }
        }
        money += gold;
        Vector lines = new Vector();
        for (int i = 0; i < experienceGains.size(); i++) {
            int[] gain = (int[]) experienceGains.elementAt(i);
            Fighter f = (Fighter) party.elementAt(gain[0]);
            f.expPoints += gain[1];
            lines.addElement(getFighterName(f, true) + "\u00a0nhận\u00a0được\u00a0" + gain[1] + "\u00a0kinh\u00a0nghiệm");
            // Several levels can come at once, never past the type's cap.
            while (f.expPoints >= f.expToNext && f.level < Fighter.getLevelCap(f.charType, this)) {
                Fighter.levelUp(f, false);
                lines.addElement(getFighterName(f, true) + "\u00a0lên\u00a0cấp\u00a0" + f.level);
            }
        }
        // Leaving first sets the map state, which EVOLVE is then stacked on.
        leaveBattle();
        for (int i = 0; i < party.size(); i++) {
            Fighter f = (Fighter) party.elementAt(i);
            // Types 3, 4, 6 and 7 evolve at level 10, while 5 and 8 end their triple. Only the
            // first such member evolves, since playerActor stays null only until one is found.
            if (playerActor == null && f.charType >= 3 && f.charType % 3 < 2 && f.level >= 10) {
                playerActor = f;
                evolveCounter = 0;
                stateStack.addElement(gameState + "@0");
                gameState = EVOLVE;
            }
        }
        // The messages stack on EVOLVE, so they show before the evolution.
        queueDialog("Chiến\u00a0thắng!\u00a0Nhận\u00a0được\u00a0" + gold + "\u00a0tiền", null);
        for (int i = 0; i < lines.size(); i++) {
            queueDialog((String) lines.elementAt(i), null);
        }
    }

    /** Lost: a tenth of the money is gone and the party stands up again on the map. */
    void skimGold() {
        // Money 1234 loses 123.
        long lost = money / 10;
        money -= lost;
        for (int i = 0; i < party.size(); i++) {
            Fighter f = (Fighter) party.elementAt(i);
            f.alive = true;
            f.hp = f.maxHpCap;
        }
        leaveBattle();
        queueDialog("Thất\u00a0bại!\u00a0Mất\u00a0" + lost + "\u00a0tiền", null);
    }

    /** Fled. */
    void fleeBattle() {
        leaveBattle();
    }

    /** Clears both sides and the queues, and goes back to the map; a script's battle command ends. */
    void leaveBattle() {
        for (int i = 0; i < party.size(); i++) {
            Fighter f = (Fighter) party.elementAt(i);
            Fighter.resetStage(f);
            f.finished = false;
            f.condition = null;
            f.statModifier = null;
            Fighter.refreshStats(f);
        }
        enemies.removeAllElements();
        enemyFormation = new Fighter[slotsPerSide];
        playerActor = enemyActor = null;
        skillTargets = null;
        // Every stacked state is dropped, and the battle returns straight to the world map or the
        // map.
        stateStack.removeAllElements();
        Fighter.releaseMonsterImages();
        if (WorldMap.current != null) {
            // Returns to the world map if one is open, as after a battle met while travelling.
            gameState = 72;
        } else {
            enterStartState();
        }
        // A script's battle command ends here, and its script goes on.
        if (command != null && command.id == OP_BATTLE) {
            command = null;
            advanceQueue();
        }
    }

    // The party status view (state 20), opened from the field menu and from battle.
    static Image arrowDown, arrowUp, separatorIcon, tabLineImage, barEndRed, barEndBlue;
    HeroDetailView heroDetail;

    void openDetailView(Fighter f) {
        detailFrom = gameState;
        // The stack entry keeps the field menu row after "@".
        stateStack.addElement(gameState + "@" + subIndex);
        gameState = 20;
        if (heroDetail == null) {
            heroDetail = new HeroDetailView(this);
        }
        arrowDown = Gfx.loadImageIfMissing(arrowDown, "/ui/down.png");
        arrowUp = Gfx.loadImageIfMissing(arrowUp, "/ui/up.png");
        separatorIcon = Gfx.loadImageIfMissing(separatorIcon, "/ui/digits.png");
        tabLineImage = Gfx.loadImageIfMissing(tabLineImage, "/ui/tabline.png");
        barEndRed = Gfx.loadImageIfMissing(barEndRed, "/ui/barred.png");
        barEndBlue = Gfx.loadImageIfMissing(barEndBlue, "/ui/barblue.png");
        arrowIcon = Gfx.loadImageIfMissing(arrowIcon, "/ui/arrowh.png");
        heroDetail.page = 0;
        heroDetail.selectedRow = 0;
        heroDetail.tabMode = false;
        HeroDetailView.textLines = null;
        // A member not in the party shows member 0.
        heroDetail.memberIndex = Math.max(0, party.indexOf(f));
        showMemberDetail(heroDetail.memberIndex);
    }

    /** Shows party member i, its sprite on the first frame of action 0 (the one updateAnimation runs). */
    void showMemberDetail(int i) {
        Fighter f = (Fighter) party.elementAt(i);
        heroDetail.curchar = f;
        heroDetail.sprite = Fighter.getFighterImage(f.charType, this);
        f.animIndex = 0;
        f.animFrame = 0;
    }

    void closeDetailView() {
        heroDetail.releaseResources();
        returnToPrevious();
    }

    /** Text with colour tags, white where untagged. */
    void drawTaggedText(Graphics g, String s, int x, int y) {
        g.setColor(0xffffff);
        Gfx.drawColoredText(canvas, g, s, x, y, 0xffffff);
    }

    /** The mp label, then current/max. */
    void drawMpPair(Graphics g, int x, int y, int value, int max) {
        Gfx.drawFrame(canvas, g, iconsImage, x, y, 25, 13, 1);
        // The separator and the max follow the drawn width of the current value.
        x += 30 + drawSmallNumber(g, value, x + 30, y + 2);
        Gfx.drawFrame(canvas, g, separatorIcon, x, y + 1, 7, 10, 10);
        drawSmallNumber(g, max, x + 12, y + 2);
    }

    /** The level label, then the number. */
    void drawLevel(Graphics g, int value, int x, int y) {
        Gfx.drawFrame(canvas, g, iconsImage, x, y, 25, 13, 5);
        drawSmallNumber(g, value, x + 30, y + 2);
    }

    void openItemBag() {
        openShop(gameState == 12 ? 1 : 2);
    }

    /** The forge, gameState 40: UpgradeScreen over the map, on its first page. */
    void openForge() {
        stateStack.addElement(gameState + "@0");
        gameState = 40;
        tabImage = Gfx.loadImageIfMissing(tabImage, "/ui/tab.png");
        UpgradeScreen.getInstance(this);
        UpgradeScreen.state = UpgradeScreen.STATE_CATEGORY;
    }

    /** The forge's title strip, 29x15 cells: 0 the left half of both titles, 1 and 2 their right halves. */
    Image tabImage;

    /** Back on the field menu from the forge: its entries again, the forge's title strip freed. */
    void closeForge() {
        menuItems = FIELD_MENU;
        tabImage = null;
    }

    /** Field menu "Lưu": the player's cell into spawnX/spawnY, the save with the loading bar, then says whether it saved. */
    void saveGame() {
        int state = gameState;
        spawnX = playerWalker.x;
        spawnY = playerWalker.y;
        new SaveManager(this, canvas).save(true);
        // The loading bar sets state 15, so state 15 after save is taken as saved. The state
        // before is then put back.
        boolean saved = gameState == 15;
        gameState = state;
        queueDialog(saved ? "Đã\u00a0lưu\u00a0trò\u00a0chơi." : "Không\u00a0thể\u00a0lưu\u00a0lúc\u00a0này.", null);
    }
}
