/**
 * A script node: its kind and whether it is closed; construction always leaves it open.
 */
public class Counter {
    int kind;
    boolean closed = false;

    public Counter(int kind) {
        this.kind = kind;
        this.closed = false;
    }
}
