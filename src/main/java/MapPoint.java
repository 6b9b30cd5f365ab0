/**
 * One point on the big map. It holds its marker position and the scene and spawn to load when
 * travelled to.
 */
public final class MapPoint {
    String title; //point name
    String description;
    int mapX; //x on the big map
    int mapY; //y on the big map
    int sceneIndex; //scene to load
    int spawnIndex;
    int column;
    int row;
}
