/**
 * A character from /option/man.txt: name, portrait and map sprite (an index into
 * GameScreen.mapSprites).
 */
public final class Label {
	int id;
	int mapManId;
	String headPath;
	String name;
}
