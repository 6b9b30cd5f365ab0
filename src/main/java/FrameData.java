/**
 * 帧信息
 */
public final class FrameData {
    /**
     * Plain frame record; every field is public and starts at zero.
     */
    public short left;
    public byte layer;
    public short top;
    public short width;
    public short height;
    public short offsetX;
    public byte alpha;
    public byte flip;
}
