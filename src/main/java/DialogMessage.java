/** 对话实体：持有文本内容、选项与所属角色。 */
public final class DialogMessage extends Counter {
	/** 当前文本内容 */
    String text = "";
    String[] options = null;
    int[] values;
    Stage owner;
    
    /**
     * Keeps the message, labels, owner and values as passed; arrays are stored directly, not
     * copied.
     */
    DialogMessage(int type, String message, String[] buttons, Stage s, int[] v) {
        super(12);
        this.text = message;
        this.options = buttons;
        this.owner = s;
        this.values = v;
    }
}
