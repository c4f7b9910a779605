import java.util.Vector;

/**
 * Holds a script actor's position, size, animation cursor and any record lists attached to it.
 */
public class ScriptRecord
{
    GameScreen engine;
    int x;
    int y;
    int width;
    int height;
    Vector records2;
    Vector recordLists;
    int count;
    int limit;
    int id;
    int cursor;
    int lastIndex;
    int frameCount;
    Action2 sprite;
    int index;
    int records;
    int flags;
    boolean enabled;
    
    /**
     * An out-of-range action index resets both cursor and frame to zero; changing to a different
     * action restarts its frame at zero, while repeating the same action keeps the frame.
     */
    void updateCursor(final int cursor, final Animation animation) {
        if (cursor >= Animation.getAnimCount(animation)) {
            this.cursor = 0;
            this.lastIndex = 0;
            return;
        }
        if (cursor != this.cursor) {
            this.lastIndex = 0;
        }
        this.cursor = cursor;
    }
    
    public ScriptRecord(final GameScreen engine, final int x, final int y, final int count, final int limit, final Vector records2, final int id) {
        this.engine = null;
        this.index = 0;
        this.sprite = null;
        this.records = 0;
        this.flags = 0;
        this.enabled = true;
        this.x = 0;
        this.y = 0;
        this.cursor = 0;
        this.lastIndex = 0;
        this.engine = engine;
        this.x = x;
        this.y = y;
        this.records2 = records2;
        this.count = count;
        this.limit = limit;
        this.id = id;
    }
    
    void setRecords(final Vector records2) {
        // The replacement only takes effect while the game state is 2; in any other state the call
        // is ignored.
        if (GameScreen.gameState == 2) {
            this.records2 = records2;
        }
    }
    
    void addRecord(final Vector vector) {
        // The list of record lists is created lazily on the first add, so it stays null until
        // then.
        if (this.recordLists == null) {
            this.recordLists = new Vector();
        }
        this.recordLists.addElement(vector);
    }
    
    // Returns the record list whose first element equals the given key
    Vector findRecord(final int key) {
        if (this.recordLists == null) {
            return null;
        }
        for (int size = this.recordLists.size(), i = 0; i < size; ++i) {
            final Vector vector = (Vector)this.recordLists.elementAt(i);
            // Empty or null lists are skipped; the first element must be a decimal string,
            // otherwise parseInt throws NumberFormatException.
            if (vector != null && vector.size() != 0 && Integer.parseInt((String)vector.elementAt(0)) == key) {
                return vector;
            }
        }
        return null;
    }
}
