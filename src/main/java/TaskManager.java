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

    /**
     * Only taskId is set here; completed and rewarded start false.
     */
    public TaskManager(GameScreen game, int taskId) {
        this.taskId = taskId;
    }

    static void loadTasks(GameCanvas canvas) {
        String text = canvas.loadText("/option/task.txt");
        // end is the line break after the count, so the first @task| search begins past the
        // header.
        int end = text.indexOf("\r\n", text.indexOf("@count="));
        // The first '=' in the file is taken, so @count= must be the first assignment.
        names = new String[Integer.parseInt(text.substring(text.indexOf("=") + 1, end))];
        descriptions = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            int p = text.indexOf("=", text.indexOf("@id=", text.indexOf("@task|", end))) + 1;
            int id = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@name=", p)) + 1;
            // Stored by the file's id, not row order: an id outside 0..N-1 throws, and a repeated
            // id leaves another slot null.
            names[id] = text.substring(p, text.indexOf("|", p));
            p = text.indexOf("=", text.indexOf("@desc=", p)) + 1;
            end = text.indexOf("|", p);
            descriptions[id] = text.substring(p, end);
        }
    }
}
