/**
 * One inventory slot that can hold a primary and a secondary Fighter.
 */
public class ItemSlot {

    /**
     * -1 means no primary item; the same holds for secondaryId.
     */
    public int primaryId = -1;

    public int level;

    public boolean unlocked;

    public boolean selected;

    public Fighter primaryItem;

    public int count;

    public Fighter secondaryItem;

    /**
     * -1 marks the secondary position as empty.
     */
    public int secondaryId = -1;
}
