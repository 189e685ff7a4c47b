/*
 * Holds one 384-by-13 level of 16-pixel tiles, loading tile, decor, checkpoint and cell-link data
 * from a per-level resource and spawn points from a built-in table. It answers collision questions
 * by looking up a flag byte for the tile under a pixel position. Construction reads the flag table
 * and loads level 0; fillLayers must then copy the arrays into two TiledLayers before any pixel
 * query, because queries read the layers, not the arrays. As the view scrolls, spawnObjects walks
 * the spawn list forward from spawnIndex and hands entries within reach to the host's free
 * sprites. Crumbling tiles are tracked in a small pending list and stepped back one tileset frame
 * per restorePendingCells call.
 */
package jimmy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.game.TiledLayer;

public class LevelMap {

    /**
     * Map size in tiles; with TILE_SIZE of 16 the level spans 6144 by 208 pixels, and a flat array
     * index is row * MAP_WIDTH + col.
     */
    public static final int MAP_WIDTH = 384;
    public static final int MAP_HEIGHT = 13;
    public static final int BUMP_DECOR_AMOUNT = 20;
    public static final int TILE_SIZE = 16;
    /**
     * Bit flags tested against entries of blockDescriptions; IS_EXIT is -128 so that bit 7 fits in
     * a signed byte.
     */
    public static final byte IS_FLOOR = 1;
    public static final byte IS_CEILING = 2;
    public static final byte IS_WALL_RIGHT = 4;
    public static final byte IS_WALL_LEFT = 8;
    public static final byte IS_DEADLY = 16;
    public static final byte IS_CRUMBLING = 32;
    public static final byte IS_SECRET = 64;
    public static final byte IS_EXIT = -128;
    public static final int NOTHING = 0;
    public static final int ENEMY = 1;
    public static final int ITEM = 2;
    public static final int EXIT = 3;

    /**
     * One flag byte per ground tile index, 320 entries read once in the constructor and indexed by
     * the result of getTileIndex.
     */
    byte[] blockDescriptions;

    private GameHost game;
    private TiledLayer groundLayer;
    private TiledLayer overlayLayer;
    // cells currently animating, packed as (row << 16) + col; 0 marks a free slot
    private int pendingCells[] = new int[16];

    /**
     * Left edge of the view in pixels; spawning looks at the window just to the right of it.
     */
    public int scrollX = 0;
    /**
     * Position in spawns where the next spawn scan starts; entries before it are not looked at
     * again until resetSpawnPoints.
     */
    public int spawnIndex = 0;
    public int levelNumber = 0;
    /**
     * tiles and decor hold zero-based tile indices in row-major order as read from the level file;
     * fillLayers adds one because TiledLayer cell 0 means empty.
     */
    int[] tiles;
    int[] decor;

    /**
     * Keys and values are cells packed as (row << 16) + col, rebuilt for each level.
     */
    private Hashtable tileLinks;
    /**
     * Integers packed the same way, (row << 16) + col, in file order; findCheckpoint expects them
     * in ascending column order.
     */
    private Vector checkpoints;
    /**
     * Working copy of spawnTable[levelNumber], refilled by resetSpawnPoints.
     */
    int spawns[][];
    // per level: {type, x, y} of each spawn point
    int spawnTable[][][] = {
            {{14,160,192},{0,208,112},{0,416,112},{13,544,144},{3,672,160},{1,688,96},{3,832,160},{1,864,80},{1,976,80},{13,1136,176},{1,1264,112},{3,1323,160},{2,1376,112},{3,1424,160},{1,1488,112},{14,1664,176}},
            {{2,272,112},{1,368,80},{1,512,48},{2,544,112},{3,816,192},{3,832,192},{13,960,80},{12,1296,160},{2,1328,128},{0,1536,112},{12,1600,112},{1,1664,64},{0,1904,64},{0,2112,176}},
            {{2,224,112},{0,432,112},{0,602,112},{2,848,160},{2,960,160},{10,1488,160},{2,1696,32},{2,1728,80},{2,2144,160},{12,2240,160}},
            {{5,448,176},{5,624,176},{5,976,176},{5,1488,176},{5,1552,176},{5,2352,176},{2,2496,176},{0,2736,176},{2,2944,128},{0,3264,192},{0,3680,128}},
            {{12,32,144},{1,400,144},{1,464,48},{3,512,192},{3,640,192},{0,720,96},{13,800,48},{3,1040,144},{3,1056,144},{3,1072,144},{14,1184,192},{5,1632,176},{5,1696,176},{4,1808,128},{5,1872,176},{5,1904,176},{5,1936,176},{4,2064,128},{12,2160,160},{3,2288,176}},
            {{13,64,208},{1,208,160},{4,272,160},{2,544,160},{2,960,192},{10,1072,80},{2,1168,192},{2,1392,192},{0,1872,80},{3,2000,80},{3,2064,80},{3,2128,80},{3,2192,80},{0,2352,192},{1,2784,128},{12,2864,80},{4,2912,32},{1,3008,128},{13,3454,176},{8,3616,96},{2,3696,96},{2,3840,96},{13,3840,192},{2,3952,144}},
            {{8,224,160},{8,304,160},{5,384,160},{7,608,144},{7,688,144},{2,848,176},{6,1216,176},{11,1520,208},{0,2048,160},{2,2144,64},{9,2160,96},{2,2480,128},{3,2544,192},{10,2720,144},{2,2880,48},{0,2896,192}},
            {{2,320,112},{6,416,192},{5,448,96},{0,576,192},{0,832,192},{13,1136,144},{6,1184,192},{6,1360,192},{2,1472,112},{2,1696,192},{13,1776,192},{5,2016,144},{5,2080,80},{12,2224,144},{11,2336,80}},
            {{11,80,96},{11,192,112},{13,224,128},{11,304,128},{0,336,96},{12,368,112},{11,416,144},{3,672,144},{18,704,96},{18,848,96},{5,848,144},{18,992,96},{5,1088,176},{5,1120,176},{3,1280,48},{4,1344,128},{4,1392,48},{4,1584,160},{4,1600,160},{4,1632,160},{18,1648,112},{4,1648,160},{14,1792,160},{18,1952,112},{4,1968,176},{18,2000,96},{5,2064,144},{5,2112,176}},
            {{12,128,176},{1,384,176},{1,480,176},{2,512,96},{3,656,64},{10,672,160},{4,720,64},{10,736,160},{3,944,128},{0,1376,48},{8,2064,144}},
            {{12,192,160},{5,192,160},{5,208,160},{5,300,160},{1,528,64},{1,528,64},{1,576,112},{2,656,160},{2,768,112},{11,2368,144},{11,2512,192},{11,2736,192},{0,2848,112},{1,1264,112},{6,3008,112},{6,3168,160},{12,3424,128}},
            {{5,208,160},{2,448,160},{3,944,144},{2,1040,80},{3,1184,176},{0,1184,48},{2,1200,96},{3,1328,80},{3,1376,80},{3,1376,192},{3,1392,144},{0,1872,192},{0,2368,192},{2,2432,64},{2,2448,64},{9,3056,64},{3,3088,176},{0,3200,80},{18,3520,112},{2,3808,176}},
            {{2,352,144},{6,448,144},{5,528,64},{5,624,96},{1,944,64},{18,1320,80},{0,1536,144},{11,1744,176},{2,2000,176},{8,2032,144},{2,2080,176},{8,2112,128},{10,2416,144}},
            {{0,208,176},{2,480,176},{2,1072,176},{1,1168,176},{0,1392,112},{2,1648,176},{10,2304,128},{10,2448,128},{1,2528,144},{1,2576,144},{1,2768,144},{10,3152,128},{10,3232,128},{8,3360,144}},
            {{0,320,160},{12,464,160},{0,512,128},{2,640,64},{6,928,160},{2,1424,96},{2,1520,96},{12,1616,160},{5,1632,64},{5,1728,64},{3,1712,160},{13,1872,144},{0,1920,128},{0,2304,160},{12,2512,160},{3,3008,128},{14,3120,112},{5,3280,128},{0,3696,176},{18,3784,128},{18,3864,112},{7,3920,128},{0,3936,176},{3,4192,176},{3,4304,176},{13,4640,144},{15,4688,80}}
    };

    /**
     * Block descriptions must be in place before loadLevel, which starts at level 0; the display
     * layers are not set here, so fillLayers must follow before any tile query. A read failure is
     * rethrown as a RuntimeException.
     */
    public LevelMap(GameHost g) {
        game = g;
        try {
            blockDescriptions = new byte[320];
            InputStream is = getClass().getResourceAsStream("/jimmy/levels/description");
            is.read(blockDescriptions, 0, blockDescriptions.length);
            is.close();
        } catch (IOException ioe) {
            System.out.println("Error while loading block description");
            ioe.printStackTrace();
            throw new RuntimeException("Error while loading block description");
        }
        loadLevel(levelNumber);
    }

    /**
     * Loads the arrays for levelNum and rewinds spawning to the map's left edge; a failed load is
     * raised as a RuntimeException.
     */
    public void loadLevel(int levelNum) {
        if (!loadLevelData(levelNum)) {
            throw new RuntimeException("Error while loading level " + levelNum);
        }
        resetSpawnPoints(0);
    }

    /**
     * Copies tiles into l and decor into d. Example: i = 800 gives col 800 % 384 = 32 and row 800
     * / 384 = 2. Decor 0 is written as cell 0, so that layer shows nothing there. Pending crumble
     * slots are cleared because the cells they point to have just been overwritten.
     */
    public void fillLayers(TiledLayer l, TiledLayer d) {
        groundLayer = l;
        overlayLayer = d;
        int i;
        int j;
        for (i = 0; i < tiles.length; i++) {
            j = i % MAP_WIDTH;
            int k = i / MAP_WIDTH;
            try {
                l.setCell(j, k, tiles[i] + 1);
                int dt = decor[i];
                if (dt != 0) {
                    d.setCell(j, k, dt + 1);
                } else {
                    d.setCell(j, k, 0);
                }
            } catch (IndexOutOfBoundsException ioe) {
                System.out.println("Error while initializing level layers col:" + j + "row:" + k + " i=" + i);
            }
        }
        for (i = 0; i < pendingCells.length; i++) {
            pendingCells[i] = 0;
        }
    }

    /**
     * Spawns every entry whose x lies in (x, x + range], taking the first inactive sprite each
     * time, and moves spawnIndex past each entry spawned. The scan stops at the first entry beyond
     * x + range, so it depends on entries being in ascending x. Example: level 0, x = 0, range
     * 192: the entry at 160 is spawned, 208 ends the scan, and spawnIndex becomes 1.
     */
    public void spawnObjects(int x, int range) {
        Sprite2 sp[] = game.getSprites();
        boolean over = false;
        int spawnSpace = 0;
        for (int i = spawnIndex; (i < spawns.length) && (!over); i++) {
            if ((spawns[i][1] > x) && (spawns[i][1] <= x + range)) {
                // spawnSpace is not reset for each entry, so slots already found busy are not
                // checked again.
                while ((spawnSpace < sp.length) && sp[spawnSpace].isActive()) {
                    spawnSpace++;
                }
                // With every sprite active, nothing is spawned for this entry and spawnIndex is
                // not advanced for it.
                if (spawnSpace < sp.length) {
                    spawnIndex = i + 1;
                    sp[spawnSpace].setPosition(spawns[i][1], spawns[i][2]);
                    game.spawnSprite(sp[spawnSpace], spawns[i][0]);
                }
            } else if (spawns[i][1] > x + range) {
                over = true;
            }
        }
    }

    /**
     * Refills spawns from the table for levelNumber, reusing the array when the count matches,
     * then points spawnIndex at the first entry whose x is not left of x. Example: level 0 with x
     * = 400 skips the entries at 160 and 208, so spawnIndex becomes 2.
     */
    public void resetSpawnPoints(int x) {
        scrollX = x;
        if ((spawns == null) || (spawns.length != spawnTable[levelNumber].length)) {
            spawns = new int[spawnTable[levelNumber].length][3];
        }
        for (int i = 0; i < spawnTable[levelNumber].length; i++) {
            spawns[i][0] = spawnTable[levelNumber][i][0];
            spawns[i][1] = spawnTable[levelNumber][i][1];
            spawns[i][2] = spawnTable[levelNumber][i][2];
        }
        int i = 0;
        while ((i < spawns.length) && (spawns[i][1] < x)) {
            i++;
        }
        spawnIndex = i;
    }

    /**
     * Moves the view without spawning anything, unlike scrollBy.
     */
    public void setScrollX(int x) {
        scrollX = x;
    }

    /**
     * Converts pixels to a cell by shifting right 4 (dividing by 16) and returns the ground cell
     * minus one, the zero-based tile index written by fillLayers. Example: (100, 50) gives col 6,
     * row 3. Outside the map it returns 0. Requires fillLayers to have run.
     */
    public int getTileIndex(int x, int y) {
        int col = x >> 4;
        int row = y >> 4;
        if ((col >= 0) && (col < 384) && (row >= 0) && (row < 13)) {
            int tileIndex = groundLayer.getCell(col, row) - 1;
            return tileIndex;
        } else {
            return 0;
        }
    }

    /**
     * Blanks an overlay cell whose tile index is above 0 by writing cell 1, which reads back as
     * index 0, so a second call on the same cell returns false; empty cells and index 0 also
     * return false.
     */
    public boolean removeOverlayTile(int x, int y) {
        int col = x >> 4;
        int row = y >> 4;
        if ((col >= 0) && (col < 384) && (row >= 0) && (row < 13)) {
            int tileIndex = overlayLayer.getCell(col, row) - 1;
            if (tileIndex > 0) {
                overlayLayer.setCell(col, row, 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the flag byte of the ground tile under a pixel; indices of 320 and above are logged
     * and treated as having no flags.
     */
    public byte getBlockDescription(int x, int y) {
        int i = getTileIndex(x, y);
        if (i < blockDescriptions.length) {
            return blockDescriptions[i];
        } else {
            System.out.println((new StringBuffer()).append(getClass()).append(".getBlockDescription() outside range :").append(i).toString());
            return 0;
        }
    }

    /**
     * Only tiles whose flags include IS_CRUMBLING start crumbling.
     */
    public void triggerTile(int x, int y) {
        if ((getBlockDescription(x, y) & IS_CRUMBLING) != 0) {
            markCellPending(x, y);
        }
    }

    /**
     * Stores the cell in the first free pending slot and at once steps its ground cell back by
     * one, to the previous tile in the tileset. With all 16 slots in use, the cell still changes
     * but is not tracked.
     */
    private void markCellPending(int x, int y) {
        int col = x >> 4;
        int row = y >> 4;
        for (int i = 0; i < pendingCells.length; i++) {
            if (pendingCells[i] == 0) {
                pendingCells[i] = (row << 16) + col;
                break;
            }
        }
        groundLayer.setCell(col, row, groundLayer.getCell(col, row) - 1);
    }

    /**
     * Moves each tracked crumbling cell one more tile back while its current tile still has
     * IS_FLOOR; once it shows a tile without IS_FLOOR, the slot is freed. Example: a cell holding
     * value 50 (index 49) whose tile 49 has IS_FLOOR becomes value 49.
     */
    public void restorePendingCells() {
        for (int i = 0; i < pendingCells.length; i++) {
            if (pendingCells[i] != 0) {
                // Unpacks the (row << 16) + col form written by markCellPending.
                int col = pendingCells[i] & 0xFFFF;
                int row = pendingCells[i] >> 16;
                int tileIndex = groundLayer.getCell(col, row) - 1;
                if ((blockDescriptions[tileIndex] & IS_FLOOR) != 0) {
                    groundLayer.setCell(col, row, tileIndex);
                } else {
                    pendingCells[i] = 0;
                }
            }
        }
    }

    /**
     * Returns the cell linked to column i, row j, packed as (row << 16) + col, or 0 when there is
     * no link or no link table.
     */
    public int getTileLink(int i, int j) {
        int l = 0;
        if (tileLinks != null) {
            Integer integer = (Integer) tileLinks.get(new Integer((j << 16) + i));
            if (integer != null) {
                l = integer.intValue();
            }
        }
        return l;
    }

    /**
     * Scans in list order, keeping each checkpoint whose pixel x (column << 4) is at most x and
     * stopping at the first one beyond x. If that one is the very first in the list, it is
     * returned instead, so a position left of all checkpoints still gets one. Example: columns 10
     * and 50 (160 and 800 px) give column 10 for both x = 500 and x = 100. The result is packed,
     * or 0 for an empty list.
     */
    int findCheckpoint(int x) {
        int checkpoint = 0;
        for (int i = 0; i < checkpoints.size(); i++) {
            Integer integer1 = (Integer) checkpoints.elementAt(i);
            if (x >= (integer1.intValue() & 0xFFFF) << 4) {
                checkpoint = integer1.intValue();
            } else {
                if (checkpoint == 0) {
                    checkpoint = integer1.intValue();
                }
                break;
            }
        }
        return checkpoint;
    }

    /**
     * Pixel x of the last checkpoint in the list; the list must not be empty, since
     * Vector.lastElement throws on an empty one.
     */
    public int getLastCheckpointX() {
        int i = ((Integer) checkpoints.lastElement()).intValue();
        return (i & 0xFFFF) << 4;
    }

    /**
     * Takes cell coordinates, not pixels, and shows the tile 20 places later in the tileset.
     */
    public void bumpCell(int x, int y) {
        groundLayer.setCell(x, y, groundLayer.getCell(x, y) + 20);
    }

    /**
     * Moves the view by dx pixels; unless spawnOnly is true, it then spawns entries up to 192
     * pixels right of the new scrollX.
     */
    public void scrollBy(int dx, boolean spawnOnly) {
        scrollX += dx;
        if (!spawnOnly) {
            spawnObjects(scrollX, 192);
        }
    }

    public int getLevelNumber() {
        return levelNumber;
    }

    /**
     * Reads big-endian ints through DataInputStream in this order: MAP_WIDTH * MAP_HEIGHT tile
     * indices, as many decor indices, a checkpoint count with (col, row) pairs, and optionally a
     * link count with (col, row, linked col, linked row) groups. Returns true only when these
     * reads finish; a missing resource or any exception gives false, and the stream is closed
     * either way. levelNumber and the arrays are replaced before reading, so they change even when
     * loading fails.
     */
    private boolean loadLevelData(int i) {
        levelNumber = i;
        tiles = new int[MAP_WIDTH * MAP_HEIGHT];
        decor = new int[MAP_WIDTH * MAP_HEIGHT];
        boolean result = false;
        DataInputStream dis = null;
        try {
            InputStream is = getClass().getResourceAsStream((new StringBuffer()).append("/jimmy/levels/lev.").append(i).toString());
            if (is != null) {
                dis = new DataInputStream(is);
                if (dis != null) {
                    for (int ti = 0; ti < tiles.length; ti++) {
                        tiles[ti] = dis.readInt();
                    }
                    for (int ti = 0; ti < decor.length; ti++) {
                        decor[ti] = dis.readInt();
                    }
                    checkpoints = new Vector();
                    int size = dis.readInt();
                    for (int ti = 0; ti < size; ti++) {
                        int l = dis.readInt();
                        int i2 = dis.readInt();
                        checkpoints.addElement(new Integer((i2 << 16) + l));
                    }
                    tileLinks = new Hashtable();
                    // optional trailing section: pairs of linked cells
                    if (dis.available() > 0) {
                        size = dis.readInt();
                        for (int ti = 0; ti < size; ti++) {
                            int l = dis.readInt();
                            int i2 = dis.readInt();
                            int i3 = dis.readInt();
                            int i4 = dis.readInt();
                            // Keyed by the first cell, so getTileLink(col, row) on that cell
                            // returns the second.
                            tileLinks.put(new Integer((i2 << 16) + l), new Integer((i4 << 16) + i3));
                        }
                    }
                    result = true;
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return result;
    }
}
