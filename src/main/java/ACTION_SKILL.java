/**
 * Holds one selectable skill entry: a label, optional subtext, a skill index or a callback record,
 * and visible and selected flags that start true and false. Each constructor fills a different
 * subset, and the other fields keep their defaults.
 */
public class ACTION_SKILL extends ScriptAction {
    String text = "";
    String subtext = "";
    ScriptRecord listener = null;
    boolean visible = true;
    boolean selected = false;
    int index;

    ACTION_SKILL(int actionId, int skillIndex, String label) {
        super(actionId);
        text = label;
        index = skillIndex;
    }

    ACTION_SKILL(int actionId, String label, ScriptRecord callback) {
        super(actionId);
        text = label;
        listener = callback;
    }

    ACTION_SKILL(int actionId, String label, String subLabel, int skillIndex) {
        super(actionId);
        text = label;
        subtext = subLabel;
        index = skillIndex;
    }

    void setListener(Walker walker) {
        listener = walker;
    }
}
