/*
 * Shows a scrollable world map whose points are parsed from /option/bigWorldMap.txt by loadPoints,
 * which must run before a map is built because open indexes points. show frees walker sprites,
 * creates the single static current map and sets gameState to 72. handleKey moves a cursor by
 * moveStep, rescrolls through centerView and reselects through findPointAt, while update walks the
 * cursor toward pending targets and route pairs. In view mode most keys call exit; in travel mode
 * a confirmed select on an opened point calls confirmTravel, which loads that point's level.
 * Statics such as selected, engine, mode and startState carry state between instance and static
 * methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WorldMap
{
    /**
     * Parsed points; index i also indexes GameScreen.openedPoints in paint and handleKey.
     */
    static ItemInfo[] points;
    /**
     * The one live map, set by show and cleared by release, so by both exit and confirmTravel.
     */
    static WorldMap current;
    Image bigMapImage;
    Image pointImage;
    Image pointImageGrey;
    Animation cursorAnim;
    /**
     * Cursor position when the map opened; in view mode paint keeps the player drawn here while
     * the cursor moves.
     */
    int originX;
    int originY;
    /**
     * Index of the point under the cursor, or -1 when findPointAt matched none.
     */
    static int selected;
    static int targetIndex;
    int pad;
    /**
     * Countdown in update ticks, -1 when off; while it is not -1 handleKey ignores every key, and
     * reaching 0 calls exit.
     */
    int delay;
    /**
     * gameState that exit and confirmTravel restore.
     */
    static int startState;
    int halfViewWidth;
    int halfViewHeight;
    /**
     * Cursor position in map pixels; handleKey clamps it to 0..mapWidth and 0..mapHeight.
     */
    int targetX;
    int targetY;
    /**
     * Point update walks the cursor toward; -1 on an axis means that axis has no target.
     */
    int pendingX;
    int pendingY;
    /**
     * Pixels moved per key press or per update tick.
     */
    int moveStep;
    /**
     * Player facing captured by show and put back on leaving the map.
     */
    static int savedFacing;
    static GameScreen engine;
    /**
     * Visible area, the canvas size capped at 240 by 320, set in open.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * Draw offset of the big map image, zero or negative after centerView.
     */
    int offsetX;
    int offsetY;
    int selectedStep;
    int routeStep;
    /**
     * When true, update feeds route pairs into pendingX and pendingY one after another.
     */
    boolean routing;
    int[][] route;
    /**
     * Size of the big map in pixels, fixed at 240 by 320 by the static initializer.
     */
    static int mapWidth;
    static int mapHeight;
    boolean travelling;
    /**
     * MODE_TRAVEL makes arrow keys turn the player and count steps and lets select travel;
     * MODE_VIEW only browses and leaves on most keys.
     */
    public static final int MODE_VIEW = 0;
    public static final int MODE_TRAVEL = 1;
    static int mode;
    
    // Parses the world map entries from the option file
    static void loadPoints(final GameCanvas gameCanvas) {
        // The text needs an @count= line ending in CRLF, then that many @world| records with
        // fields @id, @x, @y, @name, @sID, @dx and @dy each ending at '|', and @dir ending at
        // CRLF.
        final String gamePropText = gameCanvas.loadText("/option/bigWorldMap.txt");
        int searchFrom = 0;
        int lineStart = 0;
        // countPos is the '=' after @count, and the number runs to the next CRLF; for example
        // "@count=3\r\n" allocates three points.
        final int countPos = gamePropText.indexOf("=", gamePropText.indexOf("@count=", searchFrom));
        int lineEnd = gamePropText.indexOf("\r\n", countPos);
        WorldMap.points = new ItemInfo[Integer.parseInt(gamePropText.substring(countPos + 1, lineEnd))];
        for (int i = 0; i < WorldMap.points.length; ++i) {
            // Each record search starts at the previous record's line end and each field search at
            // the previous field's '=', so fields must appear in this order.
            final int idPos = gamePropText.indexOf("=", gamePropText.indexOf("@id=", gamePropText.indexOf("@world|", lineEnd)));
            final int id = Integer.parseInt(gamePropText.substring(idPos + 1, gamePropText.indexOf("|", idPos)));
            final int xPos = gamePropText.indexOf("=", gamePropText.indexOf("@x=", idPos));
            final int x = Integer.parseInt(gamePropText.substring(xPos + 1, gamePropText.indexOf("|", xPos)));
            final int yPos = gamePropText.indexOf("=", gamePropText.indexOf("@y=", xPos));
            final int y = Integer.parseInt(gamePropText.substring(yPos + 1, gamePropText.indexOf("|", yPos)));
            final int namePos = gamePropText.indexOf("=", gamePropText.indexOf("@name=", yPos));
            // The name is taken exactly as written between '=' and '|', spaces included.
            final String name = gamePropText.substring(namePos + 1, gamePropText.indexOf("|", namePos));
            final int sceneIdPos = gamePropText.indexOf("=", gamePropText.indexOf("@sID=", namePos));
            final int sceneId = Integer.parseInt(gamePropText.substring(sceneIdPos + 1, gamePropText.indexOf("|", sceneIdPos)));
            final int dxPos = gamePropText.indexOf("=", gamePropText.indexOf("@dx=", sceneIdPos));
            final int dx = Integer.parseInt(gamePropText.substring(dxPos + 1, gamePropText.indexOf("|", dxPos)));
            final int dyPos = gamePropText.indexOf("=", gamePropText.indexOf("@dy=", dxPos));
            final int dy = Integer.parseInt(gamePropText.substring(dyPos + 1, gamePropText.indexOf("|", dyPos)));
            final int dirPos = gamePropText.indexOf("=", gamePropText.indexOf("@dir=", dyPos));
            // The CRLF ending @dir becomes lineEnd, where the search for the next @world| starts.
            final int dirEnd = gamePropText.indexOf("\r\n", dirPos);
            lineEnd = dirEnd;
            final String dirText = gamePropText.substring(dirPos + 1, dirEnd);
            // Facing codes are up 0, left -1, right 1, down 2, the same codes handleKey and update
            // assign; any other word leaves 0.
            int dirValue = 0;
            if (dirText.equals("up")) {
                dirValue = 0;
            }
            else if (dirText.equals("left")) {
                dirValue = -1;
            }
            else if (dirText.equals("right")) {
                dirValue = 1;
            }
            else if (dirText.equals("down")) {
                dirValue = 2;
            }

            (WorldMap.points[i] = new ItemInfo()).name = name;
            WorldMap.points[i].id = id;
            WorldMap.points[i].x = x;
            WorldMap.points[i].y = y;
            // levelId takes the @sID value; confirmTravel later rounds dx and dy to the grid.
            WorldMap.points[i].levelId = sceneId;
            WorldMap.points[i].dx = dx;
            WorldMap.points[i].dy = dy;
            WorldMap.points[i].facing = dirValue;
        }
    }
    
    /**
     * Passes engine.overlaps a 16-by-16 box at x-8, y and each point's 10-by-10 box; the first
     * index for which it returns true becomes selected, so earlier points win when several match,
     * else selected stays -1.
     */
    void findPointAt(final int x, final int y) {
        WorldMap.selected = -1;
        for (int i = 0; i < WorldMap.points.length; ++i) {
            if (WorldMap.engine.overlaps(x - 8, y, 16, 16, WorldMap.points[i].x, WorldMap.points[i].y, 10, 10)) {
                WorldMap.selected = i;
                return;
            }
        }
    }
    
    /**
     * Sets up the view for point index selected, which must be valid or the points access throws.
     */
    public void open(final int selected, final int extra) {
        this.routeStep = 0;
        // The constructor calls open last, so this overrides its value: view mode ends with 6
        // pixels per step, travel mode with 1.
        this.moveStep = 6;
        if (WorldMap.mode == WorldMap.MODE_TRAVEL) {
            this.moveStep = 1;
        }
        // Example: a 176x208 canvas gives a 176x208 view; a 360x640 canvas gives 240x320.
        if (GameScreen.canvas.getWidth() > 240) {
            WorldMap.viewWidth = 240;
        }
        else {
            WorldMap.viewWidth = GameScreen.canvas.getWidth();
        }
        if (GameScreen.canvas.getHeight() > 320) {
            WorldMap.viewHeight = 320;
        }
        else {
            WorldMap.viewHeight = GameScreen.canvas.getHeight();
        }
        WorldMap.selected = selected;
        this.selectedStep = WorldMap.selected;
        // The half sizes must be set before centerView below, which subtracts them from the cursor
        // position.
        this.halfViewWidth = WorldMap.viewWidth >> 1;
        this.halfViewHeight = WorldMap.viewHeight >> 1;
        this.targetX = WorldMap.points[WorldMap.selected].x;
        this.targetY = WorldMap.points[WorldMap.selected].y;
        this.centerView(this.targetX, this.targetY);
        this.originX = this.targetX;
        this.originY = this.targetY;
        this.routing = false;
        // Reselecting from the cursor may leave selected at -1, or at an earlier point that also
        // overlaps.
        this.findPointAt(this.targetX, this.targetY);
    }
    
    /**
     * Returns the first point whose name occurs anywhere inside s, or -1; an earlier short name
     * contained in a longer one wins.
     */
    int indexOfPoint(final String s) {
        for (int i = 0; i < WorldMap.points.length; ++i) {
            if (s.indexOf(WorldMap.points[i].name) != -1) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Stores the shared engine and startState, loads the point images and cursor animation, then
     * calls open.
     */
    public WorldMap(final GameScreen engine, final int selected, final int extra, final int mode, final int delay, final int startState) {
        this.pad = 0;
        this.pointImage = null;
        this.pointImageGrey = null;
        this.originX = 0;
        this.originY = 0;
        this.pendingX = -1;
        this.pendingY = -1;
        this.moveStep = 4;
        this.selectedStep = 0;
        this.routeStep = 0;
        this.routing = false;
        this.route = null;
        this.travelling = false;
        this.delay = -1;
        WorldMap.startState = startState;
        WorldMap.engine = engine;
        this.pointImage = Gfx.loadImageIfMissing(this.pointImage, "/mappoint.png");
        this.pointImageGrey = Gfx.loadImageIfMissing(this.pointImageGrey, "/mappointhui.png");
        this.cursorAnim = new Animation("/jian.ani");
        WorldMap.mode = mode;
        if (WorldMap.mode == WorldMap.MODE_VIEW) {
            this.moveStep = 6;
        }
        else {
            this.moveStep = 6;
        }
        this.delay = delay;
        // These offsets use viewWidth and viewHeight from before open runs (0 for the first map);
        // centerView inside open replaces them.
        this.offsetX = WorldMap.viewWidth - WorldMap.mapWidth >> 1;
        this.offsetY = WorldMap.viewHeight - WorldMap.mapHeight >> 1;
        WorldMap.selected = selected;
        this.open(selected, extra);
    }
    
    // Scrolls the map so that the given point stays centred, clamped to the map edges
    void centerView(final int x, final int y) {
        final int viewWidth = WorldMap.viewWidth;
        final int viewHeight = WorldMap.viewHeight;
        // Example with a 176-wide view: halfViewWidth 88, x 200 gives 112, which reaches the limit
        // 240-176 = 64, so offsetX becomes -64; x 100 gives 12, inside range, so -12. With the
        // full 240-wide view the limit is 0 and offsetX is always 0.
        this.offsetX = x - this.halfViewWidth;
        if (this.offsetX <= 0) {
            this.offsetX = 0;
        }
        else if (this.offsetX >= WorldMap.mapWidth - viewWidth) {
            this.offsetX = -1 * (WorldMap.mapWidth - viewWidth);
        }
        else {
            this.offsetX *= -1;
        }
        this.offsetY = y - this.halfViewHeight;
        if (this.offsetY <= 0) {
            this.offsetY = 0;
        }
        else if (this.offsetY >= WorldMap.mapHeight - viewHeight) {
            this.offsetY = (WorldMap.mapHeight - viewHeight) * -1;
        }
        else {
            this.offsetY *= -1;
        }
    }
    
    /**
     * Draws three nested squares in blue, red and green whose sides shrink from 20 to 1 as
     * animTick advances, offset by 15 and 25 ticks, centred on x,y, and restores the caller's
     * colour.
     */
    void drawPulse(final Graphics graphics, final int x, final int y) {
        final int color = graphics.getColor();
        graphics.setColor(0, 0, 255);
        final int size1 = 20 - GameScreen.animTick % 20;
        graphics.drawRect(x - size1 / 2, y - size1 / 2, size1, size1);
        graphics.setColor(255, 0, 0);
        final int size2 = 20 - (GameScreen.animTick + 15) % 20;
        graphics.drawRect(x - size2 / 2, y - size2 / 2, size2, size2);
        graphics.setColor(0, 255, 0);
        final int size3 = 20 - (GameScreen.animTick + 25) % 20;
        graphics.drawRect(x - size3 / 2, y - size3 / 2, size3, size3);
        graphics.setColor(color);
    }
    
    void drawPlayer(final Graphics graphics, final int x, final int y) {
        // Uses the walker's current sequence and frame, with the flag from Gfx.isNone on its
        // facing.
        Animation.drawFrame(WorldMap.engine.getSprite(WorldMap.engine.playerWalker), graphics, x, y, WorldMap.engine.playerWalker.sequence, WorldMap.engine.playerWalker.frame, Gfx.isNone(WorldMap.engine.playerWalker.facing));
    }
    
    Image getBigMap() {
        // Loads /bigmap.png on first use; release drops it, so a later paint loads it again.
        if (this.bigMapImage == null) {
            this.bigMapImage = Gfx.loadImageIfMissing(this.bigMapImage, "/bigmap.png");
        }
        return this.bigMapImage;
    }
    
    void paint(final Graphics graphics) {
        final int color = graphics.getColor();
        // left and top centre the capped view on larger screens; for example a 360-wide canvas
        // gives left = (360-240)>>1 = 60.
        int left = 0;
        int top = 0;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        if (GameScreen.canvas.getWidth() > 240) {
            left = GameScreen.canvas.getWidth() - WorldMap.viewWidth >> 1;
        }
        if (GameScreen.canvas.getHeight() > 320) {
            top = GameScreen.canvas.getHeight() - WorldMap.viewHeight >> 1;
        }
        graphics.drawImage(this.getBigMap(), this.offsetX + left, this.offsetY + top, 0);
        for (int i = 0; i < WorldMap.points.length; ++i) {
            // Offsets are zero or negative, so subtracting their absolute value maps points to
            // view coordinates; a point is drawn while its corner lies within the view plus 10
            // pixels.
            final int px = WorldMap.points[i].x - Math.abs(this.offsetX);
            final int py = WorldMap.points[i].y - Math.abs(this.offsetY);
            if (px >= 0 && px < WorldMap.viewWidth + 10 && py >= 0 && py < WorldMap.viewHeight + 10) {
                // Points whose opened flag is clear are drawn grey; the index into openedPoints is
                // the point's index.
                if (GameScreen.openedPoints[i]) {
                    // the selected point blinks
                    if (WorldMap.selected == i) {
                        // Shown on ticks 0 to 2 and hidden on 3 to 5 of every six.
                        if (GameScreen.animTick / 3 % 2 == 0) {
                            graphics.drawImage(this.pointImage, px + left, py + top, 0);
                        }
                    }
                    else {
                        graphics.drawImage(this.pointImage, px + left, py + top, 0);
                    }
                }
                else {
                    graphics.drawImage(this.pointImageGrey, px + left, py + top, 0);
                }
            }
        }
        // In view mode the player stays at the origin and the animated cursor marks target; in
        // travel mode the player itself is drawn at target.
        if (WorldMap.mode == WorldMap.MODE_VIEW) {
            this.drawPlayer(graphics, this.originX - Math.abs(this.offsetX) + 5 + left, this.originY - Math.abs(this.offsetY) + top + 10);
            // The cursor is centred on target by half its frame width, and its frame advances
            // every 6 ticks modulo the frame count.
            Animation.drawFrame(this.cursorAnim, graphics, this.targetX - Math.abs(this.offsetX) + left - Animation.frameSize(this.cursorAnim, 0, 0)[0] / 2, this.targetY - Math.abs(this.offsetY) + 5 + top, 0, GameScreen.animTick / 6 % Animation.frameCount(this.cursorAnim, 0), false);
        }
        else {
            this.drawPlayer(graphics, this.targetX - Math.abs(this.offsetX) + left, this.targetY - Math.abs(this.offsetY) + top + 10);
        }
        if (WorldMap.selected != -1) {
            final String text = WorldMap.points[WorldMap.selected].name;
            final int anchor = 0;
            final int boxWidth = GameCanvas.font.stringWidth(text) + 10;
            final int height = GameCanvas.font.getHeight();
            int boxY;
            // The name box goes to the screen bottom while the cursor is in the upper half, and to
            // the top otherwise.
            if (this.targetY - Math.abs(this.offsetY) + 6 < GameScreen.canvas.getHeight() / 2) {
                boxY = GameScreen.canvas.getHeight() - 10 - height;
            }
            else {
                boxY = 0;
            }
            WorldMap.engine.drawBox(graphics, GameScreen.canvas.getWidth() - boxWidth - 20, boxY, boxWidth + 10, height + 10);
            graphics.setColor(0);
            graphics.drawString(text, GameScreen.canvas.getWidth() - boxWidth - 10, boxY + 5, anchor);
        }
        if (WorldMap.mode == WorldMap.MODE_TRAVEL && WorldMap.selected != -1) {
            // Precedence makes this (canvas width - frame width) >> 1, centring the sprite
            // horizontally near the bottom edge.
            Animation.drawFrame(WorldMap.engine.travelSprite, graphics, GameScreen.canvas.getWidth() - Animation.frameSize(WorldMap.engine.travelSprite, 0, 0)[0] >> 1, GameScreen.canvas.getHeight() - 2, 0, GameScreen.animTick / 4 % Animation.frameCount(WorldMap.engine.travelSprite, 0), false);
        }
        graphics.setColor(color);
        GameScreen.drawButtons(graphics, true, true);
    }
    
    /**
     * Queues a walk target for update; -1 leaves an axis without a target. While either is set,
     * handleKey accepts only key -6.
     */
    void setTarget(final int pendingX, final int pendingY) {
        this.pendingX = pendingX;
        this.pendingY = pendingY;
    }
    
    /**
     * Leaves the map into the selected point's level: restores facing and gameState, records
     * currentPoint, loads the level with the grid-rounded dx, dy and the point's facing, then puts
     * the player at the engine's spawn point.
     */
    void confirmTravel() {
        // release clears only this map's images and current; the statics read below stay set.
        WorldMap.current.release();
        WorldMap.current = null;
        WorldMap.engine.playerWalker.facing = WorldMap.savedFacing;
        Walker.setFacingFrame(WorldMap.engine.playerWalker);
        GameScreen.gameState = WorldMap.startState;
        WorldMap.engine.animating = false;
        final int currentIndex = WorldMap.selected;
        WorldMap.engine.currentPoint = currentIndex;
        int unusedX = 0;
        int unusedY = 0;
        // dx is rounded with the X grid helper and dy with the Y grid helper; loadLevel receives
        // them in that order.
        final int gridX = GameScreen.roundToGridX(WorldMap.points[currentIndex].dx);
        final int gridY = GameScreen.roundToGridY(WorldMap.points[WorldMap.selected].dy);
        WorldMap.engine.loadLevel(WorldMap.points[WorldMap.selected].levelId, gridX, gridY, WorldMap.points[WorldMap.selected].facing);
        // Copies spawnX and spawnY as they stand once loadLevel has returned.
        WorldMap.engine.playerWalker.x = WorldMap.engine.spawnX;
        WorldMap.engine.playerWalker.y = WorldMap.engine.spawnY;
        GameScreen.enterStartState();
        WorldMap.engine.addPendingLine(WorldMap.engine.levelName);
    }
    
    /**
     * Records the selected point as current and runs confirmTravel; called on a confirmed select
     * and when a route runs out.
     */
    void travelNow() {
        WorldMap.engine.currentPoint = WorldMap.selected;
        this.confirmTravel();
    }
    
    void handleKey(final int keyCode) {
        // while walking along a route only the soft key is accepted
        if (keyCode != -6 && (this.pendingX != -1 || this.pendingY != -1)) {
            return;
        }
        // A running delay locks all input until update exits the map.
        if (this.delay != -1) {
            return;
        }
        // Codes 50, 56, 52 and 54 are the digits 2, 8, 4 and 6 and pair with -1 to -4 for up,
        // down, left and right; -5, -6 and digit 5 select; -7 closes view mode; digit 0 goes to
        // the engine.
        switch (keyCode) {
            case -1:
            case 50: {
                if (WorldMap.mode == WorldMap.MODE_TRAVEL) {
                    WorldMap.engine.playerWalker.facing = 0;
                    Walker.setFacingFrame(WorldMap.engine.playerWalker);
                    ++WorldMap.engine.stepCount;
                }
                // Example: targetY 3 with moveStep 6 gives -3, clamped to 0.
                this.targetY -= this.moveStep;
                if (this.targetY < 0) {
                    this.targetY = 0;
                }
                this.centerView(this.targetX, this.targetY);
                this.findPointAt(this.targetX, this.targetY);
                break;
            }
            case -2:
            case 56: {
                if (WorldMap.mode == WorldMap.MODE_TRAVEL) {
                    WorldMap.engine.playerWalker.facing = 2;
                    Walker.setFacingFrame(WorldMap.engine.playerWalker);
                    ++WorldMap.engine.stepCount;
                }
                this.targetY += this.moveStep;
                // The cursor may reach mapHeight itself, one pixel past the last row.
                if (this.targetY > WorldMap.mapHeight) {
                    this.targetY = WorldMap.mapHeight;
                }
                this.centerView(this.targetX, this.targetY);
                this.findPointAt(this.targetX, this.targetY);
                break;
            }
            case -3:
            case 52: {
                if (WorldMap.mode == WorldMap.MODE_TRAVEL) {
                    WorldMap.engine.playerWalker.facing = -1;
                    Walker.setFacingFrame(WorldMap.engine.playerWalker);
                    ++WorldMap.engine.stepCount;
                }
                this.targetX -= this.moveStep;
                if (this.targetX < 0) {
                    this.targetX = 0;
                }
                this.centerView(this.targetX, this.targetY);
                this.findPointAt(this.targetX, this.targetY);
                break;
            }
            case -4:
            case 54: {
                if (WorldMap.mode == WorldMap.MODE_TRAVEL) {
                    WorldMap.engine.playerWalker.facing = 1;
                    Walker.setFacingFrame(WorldMap.engine.playerWalker);
                    ++WorldMap.engine.stepCount;
                }
                this.targetX += this.moveStep;
                if (this.targetX > WorldMap.mapWidth) {
                    this.targetX = WorldMap.mapWidth;
                }
                this.centerView(this.targetX, this.targetY);
                this.findPointAt(this.targetX, this.targetY);
                break;
            }
            case -6:
            case -5:
            case 53: {
                // The first select on an opened point asks for confirmation; a select made while
                // confirmPending is set clears it and travels; an unopened point instead queues a
                // dialog with its name.
                if (WorldMap.mode == WorldMap.MODE_TRAVEL) {
                    if (WorldMap.selected != -1) {
                        if (!GameScreen.openedPoints[WorldMap.selected]) {
                            GameScreen.queueDialog(WorldMap.points[WorldMap.selected].name + "Kh\u00f4ng\u00a0th\u1ec3\u00a0v\u00e0o\uff01", null);
                            // Returns after consuming so the consumeKey after the switch does not
                            // run a second time.
                            WorldMap.engine.consumeKey(keyCode);
                            return;
                        }
                        if (!GameScreen.confirmPending) {
                            String message = WorldMap.points[WorldMap.selected].name;
                            final StringBuffer sb = new StringBuffer("C\u00f3\u00a0\u0111\u1ebfn\u00a0");
                            message = sb.append(message).append(" ?").toString();
                            GameScreen.askConfirm(message);
                        }
                        else {
                            GameScreen.confirmPending = false;
                            this.travelNow();
                        }
                    }
                }
                else {
                    // In view mode every select key leaves the map.
                    exit();
                }
                WorldMap.engine.consumeKey(keyCode);
                break;
            }
            case -7: {
                if (WorldMap.mode == WorldMap.MODE_VIEW) {
                    exit();
                }
                WorldMap.engine.consumeKey(keyCode);
                break;
            }
            case 48: {
                WorldMap.engine.handleZeroKey();
                WorldMap.engine.consumeKey(keyCode);
                break;
            }
            default: {
                // Any unlisted key leaves view mode and is ignored in travel mode.
                if (WorldMap.mode == WorldMap.MODE_VIEW) {
                    exit();
                    break;
                }
                break;
            }
        }
    }
    
    void update() {
        // The walker frame advances every tick, even when nothing moves.
        Walker.advanceFrame(WorldMap.engine.playerWalker);
        if (this.delay != -1) {
            // Example: delay 3 exits on the third update.
            --this.delay;
            if (this.delay == 0) {
                exit();
            }
        }
        // move one step towards the pending target
        if (this.pendingX != -1 || this.pendingY != -1) {
            Walker.setFacingFrame(WorldMap.engine.playerWalker);
            // Both axes step in the same tick when both are pending, so the walk is diagonal and
            // the facing ends as the Y direction.
            if (this.pendingX != -1) {
                if (this.targetX < this.pendingX) {
                    // Example: targetX 10, pendingX 20, moveStep 6 gives 16, then 22, which snaps
                    // to 20 and clears pendingX.
                    this.targetX += this.moveStep;
                    WorldMap.engine.playerWalker.facing = 1;
                    if (this.targetX >= this.pendingX) {
                        this.targetX = this.pendingX;
                        this.pendingX = -1;
                    }
                }
                else if (this.targetX >= this.pendingX) {
                    this.targetX -= this.moveStep;
                    WorldMap.engine.playerWalker.facing = -1;
                    if (this.targetX <= this.pendingX) {
                        this.targetX = this.pendingX;
                        this.pendingX = -1;
                    }
                }
            }
            if (this.pendingY != -1) {
                if (this.targetY < this.pendingY) {
                    this.targetY += this.moveStep;
                    WorldMap.engine.playerWalker.facing = 2;
                    if (this.targetY >= this.pendingY) {
                        this.targetY = this.pendingY;
                        this.pendingY = -1;
                    }
                }
                else if (this.targetY >= this.pendingY) {
                    this.targetY -= this.moveStep;
                    WorldMap.engine.playerWalker.facing = 0;
                    if (this.targetY <= this.pendingY) {
                        this.targetY = this.pendingY;
                        this.pendingY = -1;
                    }
                }
            }
            ++WorldMap.engine.stepCount;
            this.centerView(this.targetX, this.targetY);
            // routeStep is raised before the lookup, so pairs are taken from index 1 on; past the
            // last pair the map travels to the selected point.
            if (this.pendingY == -1 && this.pendingX == -1 && this.routing) {
                ++this.routeStep;
                if (this.routeStep >= this.route.length) {
                    this.travelNow();
                }
                else {
                    this.pendingX = this.route[this.routeStep][0];
                    this.pendingY = this.route[this.routeStep][1];
                }
            }
        }
        // Runs the engine's dialog queue every tick, including dialogs queued by handleKey.
        WorldMap.engine.processDialogQueue();
    }
    
    /**
     * Restores the walker facing saved when the map opened and returns to the state that was active
     * before.
     */
    static void exit() {
        // current must be set here; release also nulls it.
        WorldMap.current.release();
        WorldMap.current = null;
        // Unlike confirmTravel, exit reloads the engine's map images and uses setWalkFrame instead
        // of setFacingFrame.
        WorldMap.engine.reloadMapImages(false);
        WorldMap.engine.playerWalker.facing = WorldMap.savedFacing;
        Walker.setWalkFrame(WorldMap.engine.playerWalker);
        GameScreen.gameState = WorldMap.startState;
    }
    
    void release() {
        this.pointImage = null;
        this.bigMapImage = null;
        this.pointImageGrey = null;
        // The null check lets a second call skip Animation.release.
        if (this.cursorAnim != null) {
            Animation.release(this.cursorAnim);
        }
        this.cursorAnim = null;
        WorldMap.current = null;
    }
    
    static void show(final GameScreen gameScreen, final int selected, final int extra, final int mode, final int targetIndex, final int startState) {
        // Walker sprites and cached images are freed first so the map images have room to load.
        gameScreen.releaseSprites(true);
        gameScreen.freeCachedImages();
        // An open map is reused as it is, so selected, mode and startState take effect only when
        // none exists.
        if (WorldMap.current == null) {
            WorldMap.current = new WorldMap(gameScreen, selected, extra, mode, -1, startState);
        }
        WorldMap.targetIndex = targetIndex;
        // Captured after construction so exit and confirmTravel can restore it.
        WorldMap.savedFacing = WorldMap.engine.playerWalker.facing;
        // exit and confirmTravel later set gameState back to startState.
        GameScreen.gameState = 72;
    }
    
    static {
        WorldMap.selected = 0;
        WorldMap.current = null;
        WorldMap.targetIndex = 0;
        WorldMap.startState = -1;
        // Equal to the view cap in open, so a full-size 240x320 view never scrolls and centerView
        // keeps both offsets at 0.
        WorldMap.mapWidth = 240;
        WorldMap.mapHeight = 320;
        // Zero until open sizes the view.
        WorldMap.viewWidth = 0;
        WorldMap.viewHeight = 0;
        WorldMap.mode = 0;
    }
}
