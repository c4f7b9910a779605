/**
 * One part of a script command built with ScriptAction(int, SceneEffect[]).
 */
public class SceneEffect {
}
