public class MovingEntity extends ScriptAction {
    int column;
    int row;
    int speed = 0;
    int lifetime = 0;

    /**
     * Stores the target cell, speed and lifetime exactly as given.
     */
    MovingEntity(int actionId, int targetColumn, int targetRow, int moveSpeed, int duration) {
        super(actionId);
        column = targetColumn;
        row = targetRow;
        speed = moveSpeed;
        lifetime = duration;
    }
}
