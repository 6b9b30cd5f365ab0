/**
 * One task: shown in the task list once the story sets its switch.
 */
public final class TaskData {
	int id;
	int switchIndex;
	String name;
}
