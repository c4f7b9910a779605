public class MovingEntity extends Action2 {
    int column;
    int row;
    int speed = 0;
    int lifetime = 0;

    /**
     * Stores the start cell, speed and lifetime exactly as given.
     */
    MovingEntity(int actionId, int startColumn, int startRow, int moveSpeed, int duration) {
        super(actionId);
        column = startColumn;
        row = startRow;
        speed = moveSpeed;
        lifetime = duration;
    }
}
