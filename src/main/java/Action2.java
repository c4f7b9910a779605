/**
 * Base for action records. Active always starts false, and parts stays null unless the array
 * constructor is used.
 */
public class Action2 {
    int id;
    boolean active = false;
    int x, y;
    SceneEffect[] parts;

    public Action2(int aId) {
        id = aId;
        active = false;
    }

    public Action2(int aId, int aX, int aY) {
        id = aId;
        active = false;
        x = aX;
        y = aY;
    }

    public Action2(int aId, SceneEffect[] sceneEffect) {
        id = aId;
        parts = sceneEffect;
    }

}
