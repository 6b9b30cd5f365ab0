/**
 * A unit sprite sheet: its path, and the animation once loaded.
 */
public final class CacheSlot {
	String path;
	Animation animation;
}
