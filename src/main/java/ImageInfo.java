/*
 * Holds an image together with a name label and a kind byte.
 */
import javax.microedition.lcdui.Image;

public final class ImageInfo {
    public byte kind;
	/** 名称 */
	public String label;
	/** Image对象 */
    public Image icon;
}
