/*
 * Loads a tile map from a binary resource and draws its cells. It also keeps static tables, read
 * from mapValue.txt, that give a per-tile value for each named tile set. readMapFile fills in the
 * map size, tile sets, tile descriptors and layer grids. Drawing looks up a tile number's
 * descriptor by id, then its set by kind, and loads the set image on first use. tileWidth and
 * tileHeight are static, so each map load sets them for every instance and for any code that reads
 * TileMap.tileWidth.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {

    /**
     * mapNames[i] pairs with mapDetails[i], and both stay null until loadMapValues runs.
     */
    static String[] mapNames = null;
    static int[][] mapDetails = null;

    public int width;
    public int height;
    
    public static int tileWidth = 16;
      
    public static int tileHeight = 16;
    public int cols;
    public int rows;

    public SpriteFrame[] tileSets;
    public PackedStats[] tileDescriptors;

    public TileCell[][] tileInfo;
    /**
     * Indexed as [layer][col][row]; drawLayers draws the last layer and drawBaseLayer draws all
     * the earlier ones.
     */
    public short[][][] layers;

    /**
     * Returns 0 for tile 0, before loadMapValues has run, or when no name matches. Otherwise it
     * picks the first mapNames entry that matches the set name and reads that entry's detail value
     * at the tile's cell in the set image. The descriptor and set lookups must succeed, because
     * their results are used without a null check.
     */
    int getTileIndex(int tileId) {
        if (tileId == 0) {
            return 0;
        }
        
        if (mapNames == null) {
            return 0;
        }

        PackedStats tileData = findTileInfo(tileId);
        SpriteFrame ts = findTileSet(tileData.setKind);

        int index = -1;
        for (int i = 0; i < mapNames.length; i++) {
            // A match is either name containing the other, and the first match in file order wins.
            if (ts.name.indexOf(mapNames[i]) != -1 || mapNames[i].indexOf(ts.name) != -1) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return 0;
        }
        int[] info = mapDetails[index];

        // The image has to be loaded here because its width gives the number of tiles per row.
        if (ts.image == null) {
            ts.image = Gfx.loadImageIfMissing(ts.image, ts.name);
        }
        int imageWidth = ts.image.getWidth();
        int imageHeight = ts.image.getHeight();

        int tilesPerRow = imageWidth / tileWidth;
        int tilesPerCol = imageHeight / height;

        // The descriptor's srcX and srcY give the tile's pixel position in the set image. A
        // tile at (48,32) in a 128-pixel-wide set gives tilesPerRow 8, cell (3,2) and index 2 * 8
        // + 3 = 19.
        int facX = tileData.srcX / tileWidth;
        int facY = tileData.srcY / tileHeight;
        return info[facY * tilesPerRow + facX];
    }

    // Reads the @count, @mapName, @mapTileCount and @detail entries of mapValue.txt.
    static void loadMapValues(GameCanvas main) {
        // Each value runs from just after '=' to the next "\r\n", so the file needs CRLF line
        // ends, with one after every value, the last included.
        String text = main.loadText("/option/mapValue.txt");
        int start = 0;
        int end = 0;

        start = text.indexOf("@count", start);
        start = text.indexOf("=", start);
        end = text.indexOf("\r\n", start);
        int count = Integer.parseInt(text.substring(start + 1, end));

        mapNames = new String[count];
        mapDetails = new int[count][];

        for (int i = 0; i < count; i++) {
            // Each search starts where the previous value ended, so entry i uses the i-th @mapName
            // in the file.
            start = text.indexOf("@mapName=", end);
            start = text.indexOf("=", start);
            end = text.indexOf("\r\n", start);

            mapNames[i] = text.substring(start + 1, end);

            start = text.indexOf("@mapTileCount=", start);
            start = text.indexOf("=", start);
            end = text.indexOf("\r\n", start);

            int tileCount = Integer.parseInt(text.substring(start + 1, end));
            mapDetails[i] = new int[tileCount];

            start = text.indexOf("@detail=", start);
            start = text.indexOf("=", start);
            end = text.indexOf("\r\n", start);

            String items = text.substring(start + 1, end);

            // @detail holds tileCount comma-separated items; the last item has no comma, so its
            // end falls back to the string length.
            int prev = 0;
            int ps = 0;
            int itemEnd = 0;
            for (int j = 0; j < tileCount; j++) {
                itemEnd = items.indexOf(",", prev);
                if (itemEnd == -1) {
                    itemEnd = items.length();
                }
                String data = items.substring(prev, itemEnd);
                prev = itemEnd + 1;

                // The stored value is what follows the first colon; for "3:12" that is 12. With no
                // colon, indexOf gives -1 and the whole item is parsed.
                int colon = data.indexOf(":", 0) + 1;
                mapDetails[i][j] = Integer.parseInt(data.substring(colon, data.length()));
            }
        }
    }

    /**
     * Drops only the images; descriptors and layers remain, and drawTile and getTileIndex reload
     * the images on next use.
     */
    void releaseImages() {
        if (tileSets != null) {
            for (int i = 0; i < tileSets.length; i++) {
                tileSets[i].image = null;
            }
        }
    }

    /**
     * Drops everything read from the map file, so the map cannot be drawn again until load runs.
     */
    void release() {
        if (tileSets != null) {
            for (int i = 0; i < tileSets.length; i++) {
                tileSets[i].image = null;
            }
            tileSets = null;
        }

        tileDescriptors = null;
        tileInfo = null;
        layers = null;
    }

    SpriteFrame findTileSet(int kind) {
        for (int i = 0; i < tileSets.length; i++) {
            if (tileSets[i].kind == kind) {
                return tileSets[i];
            }
        }
        return null;
    }

    PackedStats findTileInfo(int tileNumber) {
        for (int i = 0; i < tileDescriptors.length; i++) {
            if (tileDescriptors[i].id == tileNumber) {
                return tileDescriptors[i];
            }
        }
        return null;
    }

    public void drawLayers(Graphics g, int x, int y, int col, int row) {
        drawTile(g, x, y, layers[layers.length - 1][col][row]);
    }

    /**
     * Draws every layer except the last at one cell. Where layer 0 is empty, the cell is first
     * filled black and the previous color is then restored.
     */
    public void drawBaseLayer(Graphics g, int x, int y, int col, int row) {
        for (int i = 0; i < layers.length - 1; i++) {
            if (i == 0) {
                if (layers[i][col][row] == 0) {
                    int color = g.getColor();
                    g.setColor(0, 0, 0);
                    g.fillRect(x, y, tileWidth, tileHeight);
                    g.setColor(color);
                }
            }
            drawTile(g, x, y, layers[i][col][row]);
        }
    }

    /**
     * Tile number 0 means an empty cell. The descriptor's mirror and flip bytes are packed into
     * the transform passed to drawRegion.
     */
    public void drawTile(Graphics g, int x, int y, int tileNumber) {
        if (tileNumber == 0) {
            return;
        }
        PackedStats data = findTileInfo(tileNumber);
        SpriteFrame set = findTileSet(data.setKind);

        byte trans = Gfx.packBits(data.mirrorBit, data.flipBit);
        if (set.image == null) {
            set.image = Gfx.loadImageIfMissing(set.image, set.name);
        }
        Gfx.drawRegion(g, set.image, data.srcX, data.srcY, data.srcWidth, data.srcHeight, trans, x, y, 0);
    }

    /**
     * Reads the map at once; the no-argument constructor followed by load gives the same result
     * later.
     */
    public TileMap(GameScreen screen, String mapFile, boolean showProgress) {
        readMapFile(screen, mapFile, showProgress);
    }

    public TileMap() {
    }

    public void load(GameScreen screen, String mapFile, boolean showProgress) {
        readMapFile(screen, mapFile, showProgress);
    }

    /**
     * Reads, in order: four ints for the map and tile size, then a set count and a kind byte and
     * UTF name per set. Next come a descriptor count and each descriptor's id, kind, x, y, width,
     * height, mirror and flip. Last are a layer count and each layer's shorts, column by column.
     * Any exception is printed and swallowed, and true is returned either way, so a failed read
     * can leave the map partly filled.
     */
    private boolean readMapFile(GameScreen screen, String mapFile, boolean showProgress) {
        try {
            InputStream is = getClass().getResourceAsStream(mapFile);
            DataInputStream dis = new DataInputStream(is);
            int setCount, layerCount;
            String name;

            // Each progress step adds 2, and a full load makes 8 steps plus one per tile set.
            if (showProgress) {
                GameScreen.addProgress(2, false);
            }
            this.width = dis.readInt();
            this.height = dis.readInt();
            this.tileWidth = dis.readInt();
            this.tileHeight = dis.readInt();
            // Uses integer division: a 330-pixel width with 16-pixel tiles gives 20 columns and
            // drops the 10-pixel remainder.
            this.cols = width / tileWidth;
            this.rows = height / tileHeight;
            if (showProgress) {
                GameScreen.addProgress(2, false);
            }

            setCount = dis.readInt();

            tileSets = new SpriteFrame[setCount];
            byte kind;
            for (int i = 0; i < setCount; i++) {
                if (showProgress) {
                    GameScreen.addProgress(2, false);
                }
                kind = dis.readByte();
                name = dis.readUTF();
                SpriteFrame tileSet = new SpriteFrame();
                tileSet.kind = kind;
                tileSet.name = name;

                tileSets[i] = tileSet;
                kind = 0;
                name = null;
                tileSet = null;
            }
            if (showProgress) {
                GameScreen.addProgress(2, false);
            }

            tileDescriptors = new PackedStats[dis.readInt()];
            if (showProgress) {
                GameScreen.addProgress(2, false);
            }
            short descId;
            byte descKind;
            short descX;
            short descY;
            short descWidth;
            short descHeight;
            byte descMirror;
            byte descFlip;
            for (int i = 0; i < tileDescriptors.length; i++) {
                descId = dis.readShort();
                descKind = dis.readByte();
                descX = dis.readShort();
                descY = dis.readShort();
                descWidth = dis.readShort();
                descHeight = dis.readShort();
                descMirror = dis.readByte();
                descFlip = dis.readByte();
                PackedStats tileData = new PackedStats();
                tileData.id = descId;
                tileData.setKind = descKind;
                tileData.srcX = descX;
                tileData.srcY = descY;
                tileData.srcWidth = descWidth;
                tileData.srcHeight = descHeight;
                tileData.mirrorBit = descMirror;
                tileData.flipBit = descFlip;
                tileDescriptors[i] = tileData;

                descId = 0;
                descKind = 0;
                descX = 0;
                descY = 0;
                descWidth = 0;
                descHeight = 0;
                descMirror = 0;
                descFlip = 0;
                tileData = null;
            }

            if (showProgress) {
                GameScreen.addProgress(2, false);
            }

            layerCount = dis.readInt();
            if (showProgress) {
                GameScreen.addProgress(2, false);
            }
            // Sized from the cols and rows just computed, so the file must hold layerCount × cols
            // × rows shorts of layer data.
            layers = new short[layerCount][cols][rows];
            if (showProgress) {
                GameScreen.addProgress(2, false);
            }
            for (int layer = 0; layer < layerCount; layer++) {
                for (int col = 0; col < cols; col++) {
                    for (int row = 0; row < rows; row++) {
                        layers[layer][col][row] = dis.readShort();
                    }
                }
            }

            if (showProgress) {
                GameScreen.addProgress(2, false);
            }

            dis.close();
            dis = null;
            is = null;
            name = null;
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        System.gc();
        return true;
    }
}
