import java.util.Vector;

/**
 * Holds a script actor's position, state, animation sequence and the scripts attached to it.
 */
public class ScriptRecord
{
    GameScreen engine;
    int x;
    int y;
    int savedState;
    int height;
    Vector script;
    Vector scripts;
    int scriptId;
    int spriteId;
    int id;
    int sequence;
    int frame;
    int facing;
    ScriptAction command;
    int state;
    int actionTicks;
    int leaveTicks;
    boolean enabled;
    
    /**
     * An out-of-range action index resets both sequence and frame to zero; changing to a different
     * action restarts its frame at zero, while repeating the same action keeps the frame.
     */
    void setSequence(final int sequence, final Animation animation) {
        if (sequence >= Animation.getActionCount(animation)) {
            this.sequence = 0;
            this.frame = 0;
            return;
        }
        if (sequence != this.sequence) {
            this.frame = 0;
        }
        this.sequence = sequence;
    }
    
    public ScriptRecord(final GameScreen engine, final int x, final int y, final int scriptId, final int spriteId, final Vector script, final int id) {
        this.engine = null;
        this.state = 0;
        this.command = null;
        this.actionTicks = 0;
        this.leaveTicks = 0;
        this.enabled = true;
        this.x = 0;
        this.y = 0;
        this.sequence = 0;
        this.frame = 0;
        this.engine = engine;
        this.x = x;
        this.y = y;
        this.script = script;
        this.scriptId = scriptId;
        this.spriteId = spriteId;
        this.id = id;
    }
    
    void setScript(final Vector script) {
        // The replacement only takes effect while the game state is 2; in any other state the call
        // is ignored.
        if (GameScreen.gameState == 2) {
            this.script = script;
        }
    }
    
    void addScript(final Vector vector) {
        // The list of record lists is created lazily on the first add, so it stays null until
        // then.
        if (this.scripts == null) {
            this.scripts = new Vector();
        }
        this.scripts.addElement(vector);
    }
    
    // Returns the record list whose first element equals the given key
    Vector findScript(final int key) {
        if (this.scripts == null) {
            return null;
        }
        for (int size = this.scripts.size(), i = 0; i < size; ++i) {
            final Vector vector = (Vector)this.scripts.elementAt(i);
            // Empty or null lists are skipped; the first element must be a decimal string,
            // otherwise parseInt throws NumberFormatException.
            if (vector != null && vector.size() != 0 && Integer.parseInt((String)vector.elementAt(0)) == key) {
                return vector;
            }
        }
        return null;
    }
}
