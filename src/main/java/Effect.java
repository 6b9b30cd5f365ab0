/**
 * The task list read from /option/task.txt.
 */
public final class Effect {
	static TaskData[] tasks;
}
