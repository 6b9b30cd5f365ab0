/**
 * A value with an enabled flag; construction always leaves it disabled.
 */
public class Counter {
    int value;
    boolean enabled = false;

    public Counter(int value) {
        this.value = value;
        this.enabled = false;
    }
}
