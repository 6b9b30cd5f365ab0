/**
 * A map sprite from /option/mapman.txt.
 */
public final class MapManData {
	String source;
}
