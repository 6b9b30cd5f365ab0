/*
 * Finds a tile path for a stage's actor with A*. The constructor builds one node per map tile, and
 * every findPath call reuses those nodes and both lists, so only one search may run at a time.
 * Moves are the four orthogonal steps, and passability comes from GameScreen.checkCollision with
 * the actor's sprite bounds.
 */
import java.util.Vector;

public class PathFinder {
//Instance
	private GameScreen game;
	private Stage stage;
	private DrawUtil nodes[][];//地图上所有的节点
	private Vector openList;
	private Vector closedList;
//Constructors
	public PathFinder(GameScreen game, Stage stage) {
		openList = new Vector();
		closedList = new Vector();
		this.game = game;
		this.stage = stage;
		//初始化节点，每一个点都是一个节点
		nodes = new DrawUtil[this.game.tileMap.columns][this.game.tileMap.rows];
		for (byte i = 0; i < this.game.tileMap.columns; i++)
			for (byte j = 0; j < this.game.tileMap.rows; j++)
				nodes[i][j] = new DrawUtil(this, i, j);
	}

	/**
	 * Leaves the nodes and lists null, so findPath cannot run on an instance made this way.
	 */
	public PathFinder() {
	}
//Methods
	//实现A*算法的函数
	public final int[][] findPath(int startX, int startY, int endX, int endY) {
		//将开始点加入"开放列表"
		int[][] path = null;
		openList.removeAllElements();
		closedList.removeAllElements();

		DrawUtil rootNode = nodes[startX][startY];
		rootNode.costG = 0;
		rootNode.costH = (byte)(Math.abs(rootNode.x - endX) + Math.abs(rootNode.y - endY) );
		rootNode.costF = (rootNode.costG + rootNode.costH);
		// A root that is its own parent stops the backtracking loop below.
		rootNode.parent = rootNode;
		openList.addElement(rootNode);

		final int direction[][] = new int[4][];
		//上，左，右，下
		direction[0] = new int[]{ 0, -1};
		direction[1] = new int[]{ -1, 0};
		direction[2] = new int[]{ 1, 0};
		direction[3] = new int[]{ 0, 1};

		//main loop
		try {
			main_loop: do {
				//从开放列表中取出F值最低的点
				DrawUtil tempNode = null;
				int tempF = Integer.MAX_VALUE;
				for (int i = 0; i < openList.size(); i++) {
					if (tempF > ((DrawUtil) openList.elementAt(i)).costF) {
						tempNode = (DrawUtil) openList.elementAt(i);
						tempF = tempNode.costF;
					}
				}
				//将这个节点移到"关闭列表"
				openList.removeElement(tempNode);
				closedList.addElement(tempNode);
				// 对其所有可达到的点进行操作
				for (int i = 0; i < direction.length; i++) {
					// Neighbours on the outermost ring of tiles, or beyond it, are skipped, so
					// paths stay within columns 1..columns-2 and rows 1..rows-2.
					if(tempNode.y+direction[i][1] <= 0
							|| tempNode.y+direction[i][1] > game.tileMap.rows-2
							|| tempNode.x+direction[i][0] <= 0
							|| tempNode.x+direction[i][0] > game.tileMap.columns-2){
						continue;
					}
					final DrawUtil sideNode = nodes[tempNode.x+direction[i][0]][tempNode.y+direction[i][1]];
					//已经在"关闭列表"中
					if (closedList.contains(sideNode)) {
						continue;
					}
					//如果该点可行
					Bounds actorSprite = Animation.getBounds (game.getActorSprite(stage), stage.frame, stage.wait);
					// A tile is passable when checkCollision returns 0 for the actor's sprite box
					// placed at that tile's pixel position.
					if (game.checkCollision(sideNode.x*Config.tileWidth+ actorSprite.x, sideNode.y*Config.tileHeight+ actorSprite.y, actorSprite.width, actorSprite.height, (MovingActor) stage) == 0) {
						//计算出该点的G值
						int G = tempNode.costG;
						if(direction[i][0] != 0 && direction[i][1] != 0){
							G += 32;
						}else{
							G += 16;
						}
						//是否在"开放列表"中
						if (!openList.contains(sideNode)) {
							openList.addElement(sideNode);
							//当G值最小时，将上一个格子设为本格子
							sideNode.parent = tempNode;
							//计算该格子的GHF值
							sideNode.costG = G;
							sideNode.costH = (byte) (Math.abs(sideNode.x - endX) + Math.abs(sideNode.y - endY));
							sideNode.costF = (sideNode.costG + sideNode.costH);
						} else if (G < sideNode.costG) {	//重新计算F值
							//当G值最小时，将上一个格子设为本格子
							sideNode.parent = tempNode;
							//计算该格子的GHF值
							sideNode.costG = G;
							sideNode.costH = (byte) (Math.abs(sideNode.x - endX) + Math.abs(sideNode.y - endY));
							sideNode.costF = (sideNode.costG + sideNode.costH);
						}
					}
				}

//到达终点后沿父节点回溯，生成路径坐标
			if(tempNode.x == endX
				&& tempNode.y == endY){
				Vector 	ax=new Vector(),
						bx=new Vector();
				while(!(tempNode.x == startX && tempNode.y == startY)&& tempNode.parent != tempNode) {
					ax.addElement(new Integer(tempNode.x));
					bx.addElement(new Integer(tempNode.y));
					tempNode = tempNode.parent;
				}

				path = new int[ax.size()][2];
				for (int i = 0; i < ax.size(); i++) {
					path[i][0] = ((Integer)ax.elementAt(i)).intValue();
					path[i][1] = ((Integer)bx.elementAt(i)).intValue();
				}
				break main_loop;
			}else if(openList.isEmpty()){
				path = null;
				break main_loop;
			}
			}while (true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}
}
