/**
 * One part of a script command built with Action2(int, SceneEffect[]).
 */
public class SceneEffect {
}
