/**
 * Stage subclass that passes null and 50 to its base and also keeps a cell position and caption
 * text.
 */
public final class CaptionItem
extends Stage {
    int cellX;
    int cellY;
    String caption = "";

    public CaptionItem(GameScreen owner, int id, int itemId, int cellX, int cellY, int width, int height, int layer, String text) {
        super(owner, id, itemId, width, height, null, 50);
        this.cellX = cellX;
        this.cellY = cellY;
        this.caption = text;
    }
}
