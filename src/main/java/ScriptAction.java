/**
 * Base for script actions: an id, an active flag that starts false, and an optional position or
 * SceneEffect parts.
 */
public class ScriptAction {
    int id;
    boolean active = false;
    int x, y;
    SceneEffect[] parts;

    public ScriptAction(int aId) {
        id = aId;
        active = false;
    }

    public ScriptAction(int aId, int aX, int aY) {
        id = aId;
        active = false;
        x = aX;
        y = aY;
    }

    public ScriptAction(int aId, SceneEffect[] sceneEffect) {
        id = aId;
        parts = sceneEffect;
    }

}
