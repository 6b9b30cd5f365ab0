/*
 * Runs a timed tank mini-game. onEnter resets the counters and creates the tank, runners and
 * images. update advances one tick of timer, spawning, hit detection, runner movement and tank
 * animation. render draws the scene, and onKey steers or fires. The game is won when timeLeft
 * reaches zero and lost when escaped reaches maxEscape. escaped and scrollSpeed are static and
 * shared across instances.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShootScreen extends BaseScreen {
	//All Instance
	//公共部分开始
	private String intro = null;
	private Animation mans[];
	private Animation bloodAnim = null;	//血迹动画

	//公共部分结束

	//不同部分开始
	private Cannon tank = null;
	private Runner runners[];
	private Image bgImage=null;
	private int bgOffset = 0;
	private int bgSpare = 0;
	//逃走的敌人数
	static int escaped = 0;
	private int maxEscape = 100;				//最大逃走数字
	private int timeLeft = 500;
   //击中效果
	private Vector hits = new Vector();

	//背景滚动速度
	static int scrollSpeed = 6;
	//动画帧计时器
	private int hitTimer = 2;
	private boolean flashing = false;
	private int flashFrame = 0;				//帧索引
	
	//Constructors
	public ShootScreen(GameScreen owner) {
		super(owner);
	}

	final String getTitle(){
		return intro;
	}

	//Canvas method
	public final void onEnter(int diffLevel){
		super.onEnter(diffLevel);

		// Fewer escapes are tolerated at higher levels; for example, level 2 gives 100 - 40 = 60.
		maxEscape = 100-20*diffLevel;
		intro="小游戏介绍:&"
				+"为了掩护同伴撤退，开坦克追杀敌人，右上角显示的是逃跑的敌人，中间显示剩余时间，在规定的时间中敌人逃跑的数量没有超过"+maxEscape+"个游戏胜利，否则失败。"
				+"提示：按确定键可以发射炮弹，坦克自身也可以把敌人碾压致死。"
				+"& "
				+"&确认键开始游戏!";
		escaped = 0;
		timeLeft = 500;
		bgOffset = 0;
		bgSpare = 0;
		hits.removeAllElements();

		flashAnim = new Animation("/shanguang.ani");
		mans = new Animation[2];
		mans[0] = new Animation("/mans/hanjian.ani");
		mans[1] = new Animation("/mans/ribenbing1.ani");

		tank = new Cannon();
		
		bgImage = DrawUtil.loadImage(
			 bgImage,
				"/attack/snow.png");
		
		bloodAnim = new Animation(
				"/attack/blood.ani");
		runners = new Runner[10];
		for (int i = 0; i < runners.length; i++) {
			runners[i] = new Runner(spawnY(), DrawUtil.randomInt(GameScreen.random, 2));
		}
	}
//随机生成敌人的纵坐标
	private static int spawnY(){
		return GameScreen.display.getHeight()*3/8+16 + DrawUtil.randomInt(GameScreen.random, GameScreen.display.getHeight()*7/16-16);
	}
	
	public final void onExit(){
		GameScreen.releaseSprites();

		bgImage = null;
	
		if(mans[0] != null){
			Animation.release(mans[0]);
		}
		if(mans[1] != null){
			Animation.release(mans[1]);
		}
		if(flashAnim != null){
			Animation.release(flashAnim);
		}
		if(bloodAnim != null){
			Animation.release(bloodAnim);
		}
	
		mans = null;
		runners = null;
		tank.bounds = null;
		if(tank.tankAnim != null){
			Animation.release(tank.tankAnim);
		}
		if(tank.centerAnim != null){
			Animation.release(tank.centerAnim);
		}
		if(tank.flashAnim != null){
			Animation.release(tank.flashAnim);
		}
		System.gc();
		tank = null;
		System.gc();
		super.onExit();
	}

	public final void update(){
		if(paused){
			return;
		}
		// One call is one tick; if both limits are hit on the same tick, the win is checked first
		// and takes precedence.
		timeLeft--;

		//成功！！！
		if(timeLeft <= 0){
			leave(true);
			GameScreen.showMessage("你成功了完成歼灭任务");
			return;
		}

	//失败！！！
		if(escaped >= maxEscape){
			leave(false);
			GameScreen.showMessage("你放走了"+escaped+"敌人,任务失败");
			return;
		}

//背景
		bgOffset += scrollSpeed;
		// The offset wraps at the image width, so the two copies drawn in render join into a
		// continuous strip.
		if(bgOffset >= bgImage.getWidth()){
			bgOffset = 0;
		}

//怪
		if (DrawUtil.randomInt(GameScreen.random, 100) > 80) {
			for (int i = 0; i < runners.length; i++) {
				if (!(runners[i].active)) {
					int y = spawnY();
					int type = DrawUtil.randomInt(GameScreen.random, 2);
					runners[i].posX = -16;
					runners[i].posY = y;
					runners[i].active = true;
					runners[i].type = type;
					break;
				}
			}
		}

		hitTimer--;
		if(hitTimer == 0){
			hitTimer = 2;
			// Each hit entry is {x, y, frame}. Frames step every second tick, and the entry is
			// dropped after the flash's last frame; i-- keeps the element that shifted into slot i
			// from being skipped.
			for(int i=0;i<hits.size();i++){
				int n[]=(int[])hits.elementAt(i);
				n[2]++;
				if(n[2] == Animation.getFrameCount(flashAnim, 0)){
					hits.removeElementAt(i);
					i--;
				}
			}
		}
// 碰撞
		for (int i = 0; i < runners.length; i++) {
			if (runners[i].active) {
				boolean switchmode = false;
				int x = runners[i].posX;
				int y = runners[i].posY;
				//被坦克碾压
				if (x > tank.tankX + tank.bounds.x && x < tank.tankX + tank.bounds.x + tank.bounds.width
						&& y > tank.tankY + tank.bounds.y && y < tank.tankY + tank.bounds.y + tank.bounds.height) {
					scrollSpeed = 0;
					switchmode = true;
				} else if (tank.firing == true) {
					//在炮弹落点范围内
					switchmode = x > tank.centerX - 30 && x < tank.centerX + 30
							&& y > tank.centerY - 35 && y < tank.centerY + 40;
				}else{
					switchmode = false;
				}

				// A hit runner leaves a flash entry at its spot and returns to the pool at x -16,
				// so the movement step below skips it on this tick.
				if(switchmode){
					final int n[] = new int[3];
					n[0] = runners[i].posX;
					n[1] = runners[i].posY;
					n[2] = 0;

					hits.addElement(n); 

					runners[i].frame = 0;
					runners[i].posX = -16;
					runners[i].active = false;
				}
			}

			//Run Path
			Runner runner = runners[i];
			int maxFrame = Animation.getFrameCount(mans[runners[i].type], 6);
			{
				if (runner.active) {		//只活跃的runner，运行
					runner.posX += 4;
					//跑出屏幕右侧: counted once, on the tick it crosses the edge
					if (runner.posX > GameScreen.display.getWidth() && runner.posX - 4 <= GameScreen.display.getWidth()) {
						escaped++;
					}

					// With a 176-px screen, a runner at 180 is counted, and one reaching 188 is
					// retired.
					if (runner.posX > GameScreen.display.getWidth() +8) {
						runner.active = false;
					}
					if(runner.active){
						runner.frameTimer--;
						if (runner.frameTimer == 0) {
							runner.frameTimer = 2;
							runner.frame++;
							// Running frames come from action 6 and wrap to 0 at that action's
							// frame count.
							if (maxFrame == runner.frame ) {
								runner.frame = 0;
							}
						}
					}
				}
			}
		}
		//按纵坐标排序，便于绘制遮挡
		Runner tempRun = null;

		// Bubble sort by posY with a fixed bound of 9, which requires exactly ten runners; render
		// relies on this order to layer the sprites.
		for(int i = 0; i<9; i++)
			for(int j=0;j<(9-i);j++){
				if(runners[j].posY > runners[j+1].posY){
					tempRun = runners[j];
					runners[j] = runners[j+1];
					runners[j+1] = tempRun;
				}
			}
		// After a crush sets it to 0, this step raises it to 2, then 4, then 6 over three ticks.
		if (scrollSpeed < 6) {
			scrollSpeed += 2;
		} else {
			scrollSpeed = 6;
		}

		//坦克动画
		if (tank.animState == 0) {
			tank.animFrame++;
			if (tank.animFrame == Animation.getFrameCount(tank.tankAnim, 0)) {
				tank.animFrame = 0;
			}
		} else {
			tank.animFrame++;
			if (tank.animFrame == Animation.getFrameCount(tank.tankAnim, 0)) {
				tank.animFrame = 0;
				tank.firing = false;
				tank.animState = 0;
			}
		}
	}

	public final void render(Graphics g){
		//Start Render
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, GameScreen.display.getWidth(), GameScreen.display.getHeight());
		int offsetX = 0;

		//将屏幕抖动
		if(tank.firing){
			offsetX = DrawUtil.randomInt(GameScreen.random, 5);
		}

		//使背景动起来
		if(scrollSpeed > 4){
			g.drawImage(bgImage,bgOffset + offsetX , 0, 0);
			g.drawImage(bgImage,bgOffset - bgImage.getWidth() + offsetX , 0, 0);
		}else{
			g.setColor(0xff0000);
			g.fillRect(0, 0, GameScreen.display.getWidth(), GameScreen.display.getHeight());
			flashing = true;
		}
//打敌人
		if(hits.size() != 0){
			int maxHit = hits.size();
			for(int i=0; i<maxHit; i++){
				final int n[] = (int[])hits.elementAt(i);
				Animation.paint(flashAnim, g, n[0] + offsetX, n[1], 0, n[2], false);
			}
		}
//按纵坐标先后绘制坦克和敌人
		boolean rendered = false;

		// Because runners is sorted by posY, the tank is drawn just before the first runner below
		// it, so lower runners overlap it. Inactive runners are drawn too, at their parked x.
		for (int i = 0; i < runners.length; i++) {
			if (runners[i].posY > tank.tankY) {
				if(!rendered){
					rendered = true;
					tank.draw(g, offsetX, 0);
				}
			}
			Animation.paint(mans[runners[i].type], g, runners[i].posX + offsetX, runners[i].posY, 6, runners[i].frame, false);
		}

		if(!rendered){
			tank.draw(g, offsetX, 0);
		}

		if(flashing == true){
			Animation.paint(bloodAnim, g, tank.tankX - 15, tank.tankY, 0, flashFrame, false);
			// The blood splash advances one frame per render call, not per update, and stops after
			// its last frame.
			if(++flashFrame == Animation.getFrameCount(bloodAnim, 0)){
				flashing = false;
				flashFrame = 0;
			}
		}
		// The width of this label sets the x of both numbers.
		int labelWidth = GameCanvas.font.stringWidth("拆弹数：");
		g.drawString("时间：", 5, 0, 0);
		GameScreen.drawNumber(g, timeLeft, labelWidth + 5, 0);

		g.setColor(0x000000);
//逃走的敌人数
		g.drawString("逃走敌人 ： ", GameScreen.display.getWidth()/2, 0, 0);
		GameScreen.drawNumber(g, escaped, GameScreen.display.getWidth()/2+labelWidth+10, 0);
		super.render(g);
	}

	/**
	 * While paused, keys go to the menu. Otherwise each action accepts two codes: up and down move
	 * the tank 2 px, and left and right move the aim marker 6 px.
	 */
	public final void onKey(int keyCode){
		if (paused) {
			super.handleMenuKey(keyCode);
			dispMIDlet.keyReleased(keyCode);
		}else {
			switch (keyCode) {
			case -1:
			case 50:
				//上
				tank.moveY(-2);
				return;
			case -2:
			case 56:
				//下
				tank.moveY(2);
				return;
			case -3:
			case 52:
				//左
				tank.moveX(-6);
				return;
			case -4:
			case 54:
				//右
				tank.moveX(6);
				return;
			case -5:
			case 53:
				//开炮
				if (!(tank.firing)) {
					tank.firing = true;
					tank.animState = 1;
					tank.animFrame = 0;
				}
				break;
			case -7:
			case -6:
				//菜单
				buildMenu();
				dispMIDlet.keyReleased(keyCode);
				return;
			}
		}
	}

}
