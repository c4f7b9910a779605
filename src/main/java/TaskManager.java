/**
 * One quest's progress (SaveManager keeps taskId, completed and rewarded), plus the static quest
 * table from /option/task.txt: "@count=N", then one "@task|@id=|@name=|@desc=|" line per task,
 * ids 0..N-1.
 */
public class TaskManager {

    static String[] names;
    static String[] descriptions;

    int taskId;
    boolean completed;
    boolean rewarded;

    public TaskManager(GameScreen game, int taskId) {
        this.taskId = taskId;
    }

    static void loadTasks(GameCanvas canvas) {
        String d = canvas.loadText("/option/task.txt");
        int end = d.indexOf("\r\n", d.indexOf("@count="));
        names = new String[Integer.parseInt(d.substring(d.indexOf("=") + 1, end))];
        descriptions = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            int p = d.indexOf("=", d.indexOf("@id=", d.indexOf("@task|", end))) + 1;
            int id = Integer.parseInt(d.substring(p, d.indexOf("|", p)));
            p = d.indexOf("=", d.indexOf("@name=", p)) + 1;
            names[id] = d.substring(p, d.indexOf("|", p));
            p = d.indexOf("=", d.indexOf("@desc=", p)) + 1;
            end = d.indexOf("|", p);
            descriptions[id] = d.substring(p, end);
        }
    }
}
