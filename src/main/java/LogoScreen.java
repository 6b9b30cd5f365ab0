/*
 * Runs the game's start-up sequence as a GameState. enter prepares the intro MIDI player and loads
 * the logo images. The first update call parses the text configuration into static tables on
 * GameScreen, Effect and Weapon, then runs the other Initializer loaders. After that, the stage
 * field drives update, paint and keyPressed together: -1 is loading, 0 is a timed logo, 1 waits
 * for key code -6 or -7 to set GameScreen.musicEnabled, 2 plays a frame-by-frame animation from
 * the frames table, and 3 releases the player and sets game.pendingCommand. paint draws only while
 * GameScreen.screenState is 92, and one instance is shared through getInstance until exit clears
 * it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class LogoScreen implements GameState {
	
	private GameCanvas game;
	private static LogoScreen instance = null;
	
	/**
	 * Counts stage-0 updates and is reset to 0 when stage 0 ends.
	 */
	private int tick = 0;
	
	// logo resources
	private Image bgImage;
	/**
	 * The image indices stored in frames select from this array, and index 2 is also the logo that
	 * drawLogo shows.
	 */
	private Image[] logoFrames;
	
	/**
	 * Used in place of logoFrames[5] when a column's image index is 5 and its offset equals
	 * spacing[0] (logoTop) or spacing[2] (logoBottom).
	 */
	private Image logoTop;
	private Image logoBottom;
	private Image buttonImage;
	private Image showImage;
	private Image hintImage;
	private Image frameImage;
	
	/**
	 * Holds -1 until the configuration has loaded, then 0 to 3 as update moves through them; after
	 * stage 3 it becomes 4, which no switch in this class handles.
	 */
	private int stage;
	
	/**
	 * Horizontal centres of the three animation columns, measured from the left edge of bgImage;
	 * paint adds widthStart to them.
	 */
	private int[] xOffsets = { 67, 120, 172 };
	/**
	 * Vertical offsets added to 100 below the top of bgImage for every image other than 5, so
	 * deltas[0] puts an image's centre at 116 and deltas[4] at 97.
	 */
	private int[] deltas = { 16, 14, 5, 1, -3, -2, 2 };
	/**
	 * For image 5 the offset is not a position but a selector that paint matches by value: 18
	 * draws logoTop, 15 draws logoFrames[5], -2 draws logoBottom, and 0 matches none, so the
	 * column stays empty. The values must stay distinct for the match to pick exactly one image.
	 */
	private int[] spacing = { 18, 15, -2, 0 };
	
	private static int frameDelay = 40;
	
	/*
	 * each row holds an (image index, vertical offset) pair for each of the
	 * three columns, followed by extra values; an image index of -1 skips the column
	 */
	private int[][] frames = {
			{
					2,deltas[6],
					0,deltas[6],
					1,deltas[6],
					500
			},
			{
					2,deltas[2],
					0,deltas[2],
					1,deltas[2],
					frameDelay
			},
			{
					2,deltas[1],
					0,deltas[1],
					1,deltas[1],
					frameDelay
			},
			{
					2,deltas[0],
					0,deltas[0],
					1,deltas[0],
					frameDelay,
					2
			},
			{ -1,spacing[0], -1,spacing[0], -1,spacing[0], frameDelay },
			{ -1,spacing[0], 5,spacing[0], -1,spacing[0], frameDelay },
			{ -1,spacing[0], 5,spacing[1], -1,spacing[0], frameDelay },
			{ -1,spacing[0], 5,spacing[2], -1,spacing[0], frameDelay },
			{ -1,spacing[0], 5,spacing[3], -1,spacing[0], frameDelay },
			{ -1,spacing[0], 5,spacing[0], -1,spacing[0], frameDelay },
			{ -1,spacing[0], 5,spacing[1], 5,spacing[0], frameDelay, 1 },
			{ -1,spacing[0], 5,spacing[2], 5,spacing[1], frameDelay },
			{ 5,spacing[0], 5,spacing[3], 5,spacing[2], frameDelay },
			{ 5,spacing[1], 5,spacing[0], 5,spacing[3], frameDelay },
			{ 5,spacing[2], 5,spacing[1], 5,spacing[0], frameDelay },
			{ 5,spacing[3], 5,spacing[2], 5,spacing[1], frameDelay },
			{ 5,spacing[0], 5,spacing[3], 5,spacing[2], frameDelay },
			{ 5,spacing[1], 5,spacing[0], 5,spacing[3], frameDelay },
			{ 5,spacing[2], 2,deltas[0], 5,spacing[0], frameDelay },
			{ 5,spacing[3], 2,deltas[1], 5,spacing[1], frameDelay },
			{ 5,spacing[0], 2,deltas[2], 5,spacing[2], frameDelay },
			{ 5,spacing[1], 2,deltas[3], 5,spacing[3], frameDelay },
			{ 5,spacing[2], 2,deltas[4], 5,spacing[0], frameDelay },
			{ 5,spacing[3], 2,deltas[5], 5,spacing[1], frameDelay },
			{ 3,deltas[0], 2,deltas[6], 5,spacing[2], frameDelay },
			{ 3,deltas[1], 2,deltas[6], 5,spacing[3], frameDelay },
			{ 3,deltas[2], 2,deltas[6], 5,spacing[0], frameDelay },
			{ 3,deltas[3], 2,deltas[6], 5,spacing[1], frameDelay },
			{ 3,deltas[4], 2,deltas[6], 5,spacing[2], frameDelay },
			{ 3,deltas[5], 2,deltas[6], 5,spacing[3], frameDelay },
			{ 4,deltas[0], 2,deltas[6], 3,deltas[6], frameDelay },
			{ 4,deltas[1], 2,deltas[6], 3,deltas[6], frameDelay },
			{ 4,deltas[2], 2,deltas[6], 3,deltas[6], frameDelay },
			{ 4,deltas[6], 2,deltas[6], 3,deltas[6], 1000 },
	};
	
	/**
	 * Row of frames drawn in stage 2. update advances it once per call, so the table's 34 rows set
	 * how many updates the animation lasts.
	 */
	private int index = 0;
	
	// music
	private Player musicPlayer;
	
	/**
	 * gets instance
	 * 
	 * @param game
	 * @return the shared instance
	 */
	public static LogoScreen getInstance(GameCanvas game) {
		// Creates the screen lazily, so the game argument is used only on the first call after
		// exit has reset instance.
		if(instance == null) {
			instance = new LogoScreen(game);
		}
		return instance;
	}
	
	/**
	 * creates object
	 * 
	 * @param game
	 */
	private LogoScreen(GameCanvas game) {
		this.game = game;
	}
	
	public void exit() {
		
		// Clearing the static instance makes the next getInstance call build a new object, so
		// stage, tick and index start over.
		instance = null;
		game.menuItems = null;
		bgImage = null;
		logoTop = null;
		logoBottom = null;
		buttonImage = null;
		showImage = null;
		hintImage = null;
		frameImage = null;
		
		// exit reads logoFrames.length, so it depends on enter having run first.
		for(byte f = 0; f < logoFrames.length; f++) {
			logoFrames[f] = null;
		}
		logoFrames = null;
		
		musicPlayer = null;
		
		// The garbage-collection request comes after every image and player reference has been
		// cleared, so they can be reclaimed.
		System.gc();
	}
	
	public void enter() {
		
		// load music
		
		Class cl = game.midlet.getClass();
		// The path starts with '/', so it is resolved from the root of the application's
		// resources, looked up through the MIDlet's class.
		InputStream midiStream = cl.getResourceAsStream("/logo/sound.mid");
		try {
			musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
			if(musicPlayer != null) {
				
				// play intro only once
				musicPlayer.setLoopCount(1);
				// realize and prefetch run now so that the later start in keyPressed does not wait
				// for the MIDI data. Any MediaException or IOException is swallowed below, and the
				// sequence then goes on without sound.
				musicPlayer.realize();
				musicPlayer.prefetch();
				
			}
		}
		catch (MediaException ex) { }
		catch (IOException e) { }
		finally {
			try {
				// The stream is closed whether or not the player was created.
				midiStream.close();
			}
			catch (IOException e) { }
		}
		
		// Stage -1 makes the next update run the configuration parse before any logo is shown.
		stage = -1;
		
		// load images
		bgImage = DrawUtil.loadImage(bgImage, "/logo/bg.png");
		// Six frames, logo0.png to logo5.png, one for each image index 0 to 5 used in frames.
		logoFrames = new Image[6];
		for(int i = 0; i < logoFrames.length; i++) {
			logoFrames[i] = DrawUtil.loadImage(logoFrames[i], "/logo/logo" + i + ".png");
		}
		logoTop = DrawUtil.loadImage(logoTop, "/logo/logo51.png");
		logoBottom = DrawUtil.loadImage(logoBottom, "/logo/logo52.png");
		buttonImage = DrawUtil.loadImage(buttonImage, "/logo/button.png");
		
		showImage = DrawUtil.loadImage(showImage, "/logo/show.png");
		
		frameImage = DrawUtil.loadImage(frameImage, "/logo/G_9.png");
		hintImage = DrawUtil.loadImage(hintImage, "/logo/G_8.png");
		
		GameScreen.loadDirectionImages();
		
		GameScreen.loadIconImages();
		// paint returns at once unless screenState is 92; the value is set here, again after the
		// progress call, and at the end of stage -1.
		GameScreen.screenState = 92;
		
		// initial loading progress
		GameScreen.addProgress(5, false);
		
		GameScreen.screenState = 92;
		
	}
	
	public void update() {
		
		switch(stage) {
		// Runs once and does all loading inside a single update call, then moves to stage 0. Each
		// text file is read as records on lines ending in \r\n, and every indexOf starts from the
		// previous match, so keys must appear in the order they are searched. A non-numeric value
		// makes parseInt throw NumberFormatException out of update.
		case -1:
			// parse the configuration files
			Initializer init=new Initializer(game);
			////////////////////////////////////////////////
			//Load Mapman
			//
			String strMapMan=""; 
			// The number after @count= sizes the table. Each pass then finds the next @mapman
			// record after the previous line's end, reads the number after @id= up to '|', and
			// stores the text after @src= up to \r\n as the sprite's source.
			strMapMan=init.game.readResourceText("/option/mapman.txt");

			int iMapManBegin=strMapMan.indexOf("@count=",0);
			int iMapManEnd=strMapMan.indexOf("\r\n",iMapManBegin);
			int iMapManCount=Integer.parseInt(strMapMan.substring(strMapMan.indexOf("=",iMapManBegin)+1,iMapManEnd));
			GameScreen.mapSprites=new MapManData[iMapManCount];
			
			for(int i=0;i<GameScreen.mapSprites.length;i++){
				int iMapManidtmp=strMapMan.indexOf("=",strMapMan.indexOf("@id=",strMapMan.indexOf("@mapman",iMapManEnd)));
				int iMapManidEnd=strMapMan.indexOf("|",iMapManidtmp);
				int iMapMansrctmp;
				
				int iMapManid=Integer.parseInt(strMapMan.substring(iMapManidtmp+1,iMapManidEnd));

				iMapMansrctmp=strMapMan.indexOf("=",strMapMan.indexOf("@src=",iMapManidEnd));
				// Moving iMapManEnd to this line's end makes the next pass find the following
				// @mapman record instead of this one.
				iMapManEnd=strMapMan.indexOf("\r\n",iMapMansrctmp);			
				String sTmp=strMapMan.substring(iMapMansrctmp+1,iMapManEnd);
				GameScreen.mapSprites[i]=new MapManData();
				GameScreen.mapSprites[i].source=sTmp;

			}
			GameScreen.addProgress(10, false);		

			///////////////////////////////////////////////
			//Loading Man
			String strMan=""; 
			strMan=init.game.readResourceText("/option/man.txt");

			int iManBegin=strMan.indexOf("@count=",0);
			int iManEnd=strMan.indexOf("\r\n",iManBegin);
			int iManCount=Integer.parseInt(strMan.substring(strMan.indexOf("=",iManBegin)+1,iManEnd));
			// The array is one slot larger than the count and is filled from slot 1, so slot 0
			// stays null; with @count=3, the entries occupy characters[1] to characters[3].
			GameScreen.characters=new Label[iManCount+1];

			for(int i=1;i<GameScreen.characters.length;i++){
				// Each @man| record gives @id, @mapManID and @headPath, each ended by '|', and
				// @name, ended by the line break. iManEnd moves to that line break so the next
				// pass starts at the following record.
				int iManidtmp=strMan.indexOf("=",strMan.indexOf("@id=",strMan.indexOf("@man|",iManEnd)));

				//#Man ID
				int iManid=Integer.parseInt(strMan.substring(iManidtmp+1,strMan.indexOf("|",iManidtmp)));


				iManidtmp=strMan.indexOf("=",strMan.indexOf("@mapManID=",iManidtmp));
				
				//#MapMan ID
				int iMapMan=Integer.parseInt(strMan.substring(iManidtmp+1,strMan.indexOf("|",iManidtmp)));
				iManidtmp=strMan.indexOf("=",strMan.indexOf("@headPath=",iManidtmp));
				
				//#Head Path
				String sHead=strMan.substring(iManidtmp+1,strMan.indexOf("|",iManidtmp));

				iManidtmp=strMan.indexOf("=",strMan.indexOf("@name=",iManidtmp));
				iManEnd=strMan.indexOf("\r\n",iManidtmp);

				//#Name
				String sName=strMan.substring(iManidtmp+1,iManEnd);
				GameScreen.characters[i]=new Label();
				GameScreen.characters[i].headPath=sHead;
				GameScreen.characters[i].name=sName;
				GameScreen.characters[i].id=iManid;
				GameScreen.characters[i].mapManId=iMapMan;
			}

			GameScreen.addProgress(10, false);		

			////////////////////////////////////////////////////
			//LoadTask
			//
			String strTask=""; 
			strTask=game.readResourceText("/option/task.txt");

			// Here the count key is matched as @count without '=', and the '=' is then searched
			// for separately.
			int iTaskBegin=strTask.indexOf("@count",0);
			int iTaskMid=strTask.indexOf("=",iTaskBegin);
			int iTaskEnd=strTask.indexOf("\r\n",iTaskMid);
			int iTaskCount=Integer.parseInt(strTask.substring(iTaskMid+1,iTaskEnd));
			Effect.tasks=new TaskData[iTaskCount];

			for(int i=0;i<Effect.tasks.length;i++){
				// Each @task| record yields id, switch index (@sw) and name up to '|'. The @intro
				// text runs to the line end, and moving iTaskEnd there makes the next pass start
				// at the following record.
				int iTaskidtmp=strTask.indexOf("=",strTask.indexOf("@id=",strTask.indexOf("@task|",iTaskEnd)));

//				#Task ID
				int iTaskid=Integer.parseInt(strTask.substring(iTaskidtmp+1,strTask.indexOf("|",iTaskidtmp)));

//				#sw
				iTaskidtmp=strTask.indexOf("=",strTask.indexOf("@sw=",iTaskidtmp));
				int iTaskSw=Integer.parseInt(strTask.substring(iTaskidtmp+1,strTask.indexOf("|",iTaskidtmp)));


//				#Task Name
				iTaskidtmp=strTask.indexOf("=",strTask.indexOf("@name=",iTaskidtmp));
				String tName=strTask.substring(iTaskidtmp+1,strTask.indexOf("|",iTaskidtmp));
				
//				#Task Content
				iTaskMid=strTask.indexOf("=",strTask.indexOf("@intro=",iTaskidtmp));
				iTaskEnd=strTask.indexOf("\r\n",iTaskMid);
				String tTip=strTask.substring(iTaskMid+1,iTaskEnd);
				Effect.tasks[i]=new TaskData();
				Effect.tasks[i].id=iTaskid;
				Effect.tasks[i].switchIndex=iTaskSw;
				Effect.tasks[i].name=tName;
			}

			GameScreen.addProgress(10, false);		

			////////////////////////////////////////////////////
			//LoadMan Itemtype
			//
			String strMantype=""; 
			strMantype=game.readResourceText("/option/itemType.txt");

			int iMantypeBegin=strMantype.indexOf("@count",0);
			int iMantypeMid=strMantype.indexOf("=",iMantypeBegin);
			int iMantypeCount=Integer.parseInt(strMantype.substring(iMantypeMid+1,strMantype.indexOf("\r\n",iMantypeMid)));
			Weapon.sets=new Stage2[iMantypeCount];
			
			// bags gets one empty Vector per item type, so it is sized to match Weapon.sets.
			GameScreen.bags=new Vector[Weapon.sets.length];
			for(int i=0;i<GameScreen.bags.length;i++){
				GameScreen.bags[i]=new Vector();
			}
			
			
			// Two header values follow the count: @imgPath becomes Weapon.iconPath and @onePrice
			// becomes Weapon.pointPrice. itempEnd then marks the end of the @onePrice line, where
			// the first @itemType| search begins.
			int iImgPathMid=strMantype.indexOf("=",strMantype.indexOf("@imgPath",iMantypeMid));
			String strImgPath=strMantype.substring(iImgPathMid+1,strMantype.indexOf("\r\n",iImgPathMid));
			Weapon.iconPath=strImgPath;
			int iOnePriceMid=strMantype.indexOf("=",strMantype.indexOf("@onePrice",iImgPathMid));
			int itempEnd=strMantype.indexOf("\r\n",iOnePriceMid);
			int iOnePrice=Integer.parseInt(strMantype.substring(iOnePriceMid+1,itempEnd));
			Weapon.pointPrice=iOnePrice;

			for(int i=0;i<Weapon.sets.length;i++){
				//#Itemtype Cfg
				////////////itemTypeBegin
				int iitempidtmp=strMantype.indexOf("=",strMantype.indexOf("@id",strMantype.indexOf("@itemType|",itempEnd)));
				
				//#Item Type id
				int iitempid=Integer.parseInt(strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp)));


				////////////isU
				iitempidtmp=strMantype.indexOf("=",strMantype.indexOf("@isU=",iitempidtmp));
				// Each flag is read as the literal text true or false; any other text keeps the
				// initial value, which is false for isU, isE, isW and isDrop and true for
				// isShopShow.
				boolean bIsU=false; 
				if(strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp)).equals("false")){
					bIsU=false;
				}
				else if(strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp)).equals("true")){
					bIsU=true;
				}

				////////////isE
				iitempidtmp=strMantype.indexOf("=",strMantype.indexOf("@isE=",iitempidtmp));
				boolean bIsE=false; 
				if(strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp)).equals("false")){
					bIsE=false;
				}
				else if(strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp)).equals("true")){
					bIsE=true;
				}
				
				iitempidtmp=strMantype.indexOf("=",strMantype.indexOf("@isW=",iitempidtmp));
				boolean bIsW=false; 
				if(strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp)).equals("false")){
					bIsW=false;
				}
				else if(strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp)).equals("true")){
					bIsW=true;
				}
				
				iitempidtmp=strMantype.indexOf("=",strMantype.indexOf("@isDrop=",iitempidtmp));
				boolean bIsDrop=false; 
				if(strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp)).equals("true")){
					bIsDrop=true;
				}
				else if(strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp)).equals("false")){
					bIsDrop=false;
				}
				
				iitempidtmp=strMantype.indexOf("=",strMantype.indexOf("@isShopShow=",iitempidtmp));
				boolean bIsShow=true; 
				if(strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp)).equals("false")){
					bIsShow=false;
				}
				else if(strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp)).equals("true")){
					bIsShow=true;
				}
				
//				#Image ID
				iitempidtmp=strMantype.indexOf("=",strMantype.indexOf("@imgID=",iitempidtmp));
				int iItemTypeImgId=Integer.parseInt(strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp)));
					
//				#Item Name(Default)				
				iitempidtmp=strMantype.indexOf("=",strMantype.indexOf("|@name=",iitempidtmp));
				String tItemName=strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp));
				

//				#Image Path(Default)
				iitempidtmp=strMantype.indexOf("=",strMantype.indexOf("|@imgPath=",iitempidtmp));
				String tImgPath=strMantype.substring(iitempidtmp+1,strMantype.indexOf("|",iitempidtmp));

				//////////itemLevelBegin
				int iitempMid=strMantype.indexOf("=",strMantype.indexOf("|@itemCount",iitempidtmp));
				itempEnd=strMantype.indexOf("\r\n",iitempMid);
				int iItemLevelCount=Integer.parseInt(strMantype.substring(iitempMid+1,itempEnd));
				
				

				Weapon.sets[i]=new Stage2();
//				#Item Type ID
				Weapon.sets[i].id=iitempid;
//				#Image Path
				Weapon.sets[i].imagePath=tImgPath;				
//				#isE
				Weapon.sets[i].equipment=bIsE;
//				#Item Name
				Weapon.sets[i].title=tItemName;
//				#Default Img ID
				Weapon.sets[i].imageId=iItemTypeImgId;
//				#isW
				Weapon.sets[i].weapons=bIsW;
//				#Item Details
				Weapon.sets[i].frames=new WeaponInfo[iItemLevelCount];
//				#isShopShow
				Weapon.sets[i].available=bIsShow;
//				#isU
				Weapon.sets[i].supplies=bIsU;
//				#isDrop
				Weapon.sets[i].discardable=bIsDrop;
				

				////////////itemDtlBegin
				for(int i1=0;i1<Weapon.sets[i].frames.length;i1++){
					//#Id
					int iItemLevelidtmp=strMantype.indexOf("=",strMantype.indexOf("@id=",strMantype.indexOf("@itemDetail|",iitempMid)));
					int iItemleveId=Integer.parseInt(strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp)));

					//#isShow
					iItemLevelidtmp=strMantype.indexOf("=",strMantype.indexOf("|@isShow=",iItemLevelidtmp));
					String isS=strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp));
					// isShow defaults to true, so text other than true or false leaves the detail
					// marked for sale.
					boolean bIsS=true; 
					if(isS.equals("true")){
						bIsS=true;
					}
					else if(isS.equals("false")){
						bIsS=false;
					}	

					//#isStone
					iItemLevelidtmp=strMantype.indexOf("=",strMantype.indexOf("|@isStone=",iItemLevelidtmp));
					boolean bIsStone=false; 
					if(strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp)).equals("false")){
						bIsStone=false;
					}
					else if(strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp)).equals("true")){
						bIsStone=true;
					}
					
					//#duanCount
					iItemLevelidtmp=strMantype.indexOf("=",strMantype.indexOf("|@duanCount=",iItemLevelidtmp));
					int iItemLeveldn=Integer.parseInt(strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp)));

					//#Attribute Array, comma separated
					iItemLevelidtmp=strMantype.indexOf("=",strMantype.indexOf("@att=",iItemLevelidtmp));
					String strItemLevelAtt=strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp));
					int[] iItemLevelAtt;
					int beginT=0;
					int endT;
					int i3=0;
					// Each detail gets a new array, so no two WeaponInfo entries share stats.
					// Exactly seven comma-separated integers are read: any extras are ignored,
					// while fewer make beginT pass the end of the text. For "1,2", the third pass
					// takes substring(4,3) and throws.
					iItemLevelAtt=new int[7];
					for(int i2=0;i2<iItemLevelAtt.length;i2++){
						if((endT=strItemLevelAtt.indexOf(",",beginT))==-1){
							endT=strItemLevelAtt.length();
						}
						String tT=strItemLevelAtt.substring(beginT,endT);
						beginT=endT+1;
						iItemLevelAtt[i2]=Integer.parseInt(tT);

					}

					//#Magic, '&' separated
					iItemLevelidtmp=strMantype.indexOf("=",strMantype.indexOf("|@magic=",iItemLevelidtmp));
					String strItemLevelExtra=strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp));
					
					// b stays null when the @magic field is empty, so a detail without magic gets
					// a null bonus.
					Bonus b=null;
					if(strItemLevelExtra!=null&&(!strItemLevelExtra.equals(""))){
						String preS;
						int offsetA=0;
						int offsetB=0;
						Vector vS=new Vector();
						// Splits on '&': "3&20&2" yields "3", "20" and "2", and a trailing '&'
						// adds an empty last field.
						while((offsetB=strItemLevelExtra.indexOf("&",offsetA))!=-1){
							preS=strItemLevelExtra.substring(offsetA,offsetB);
							vS.addElement(preS);
							offsetA=offsetB+1;
						}
						vS.addElement(strItemLevelExtra.substring(offsetA,strItemLevelExtra.length()));
						//Magic type,power,turns,chance;
						b=new Bonus();
						int vSSize=vS.size();
						// Up to four '&' fields fill type, power, turns and chance in that
						// order. Missing fields become 0 and extra fields are ignored, so "3&20"
						// gives type 3, power 20, turns 0, chance 0. An empty field throws in
						// parseInt.
						for(int i4=0;i4<4;i4++){
							int iIntTmp=0;
							if(i4<vSSize){
								iIntTmp=Integer.parseInt((String)vS.elementAt(i4));
							}
							switch(i4){
							case 0:
								b.type=iIntTmp;
								break;
							case 1:
								b.power=iIntTmp;
								break;
							case 2:
								b.turns=iIntTmp;
								break;
							case 3:
								b.chance=iIntTmp;
								break;
							default:
								break;
							}
						}

					}

					//#Use Count
					iItemLevelidtmp=strMantype.indexOf("=",strMantype.indexOf("@useCount",iItemLevelidtmp));
					int iItemLeveluse=Integer.parseInt(strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp)));

					//#Image ID
					iItemLevelidtmp=strMantype.indexOf("=",strMantype.indexOf("|@imgID=",iItemLevelidtmp));
					int iItemLevelImgId=Integer.parseInt(strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp)));

					//#r
					iItemLevelidtmp=strMantype.indexOf("=",strMantype.indexOf("@r=",iItemLevelidtmp));
					int iItemLevelR=Integer.parseInt(strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp)));

					//#g
					iItemLevelidtmp=strMantype.indexOf("=",strMantype.indexOf("@g=",iItemLevelidtmp));
					int iItemLevelG=Integer.parseInt(strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp)));

					//#b
					iItemLevelidtmp=strMantype.indexOf("=",strMantype.indexOf("@b=",iItemLevelidtmp));
					int iItemLevelB=Integer.parseInt(strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp)));

					//#Money Needed
					iItemLevelidtmp=strMantype.indexOf("=",strMantype.indexOf("@price=",iItemLevelidtmp));
					int iItemLevelPrice=Integer.parseInt(strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp)));

					//#Name
					iItemLevelidtmp=strMantype.indexOf("=",strMantype.indexOf("@name=",iItemLevelidtmp));
					String strItemLevelName=strMantype.substring(iItemLevelidtmp+1,strMantype.indexOf("|",iItemLevelidtmp));

					//#Intro
					iitempMid=strMantype.indexOf("=",strMantype.indexOf("@intro=",iItemLevelidtmp));
					itempEnd=strMantype.indexOf("\r\n",iitempMid);
					String strItemLevelIntro=strMantype.substring(iitempMid+1,itempEnd);

					Weapon.sets[i].frames[i1]=new WeaponInfo();
					Weapon.sets[i].frames[i1].id=iItemleveId;
					Weapon.sets[i].frames[i1].red=iItemLevelR;
					Weapon.sets[i].frames[i1].green=iItemLevelG;
					Weapon.sets[i].frames[i1].blue=iItemLevelB;
					Weapon.sets[i].frames[i1].forgeLimit=iItemLeveldn;
					Weapon.sets[i].frames[i1].stats=iItemLevelAtt;
					Weapon.sets[i].frames[i1].name=strItemLevelName;
					Weapon.sets[i].frames[i1].forgePart=bIsStone;
					Weapon.sets[i].frames[i1].description=strItemLevelIntro;
					Weapon.sets[i].frames[i1].bonus=b;
					Weapon.sets[i].frames[i1].maxUses=iItemLeveluse;
					Weapon.sets[i].frames[i1].price=iItemLevelPrice;
					Weapon.sets[i].frames[i1].imageId=iItemLevelImgId;
					Weapon.sets[i].frames[i1].forSale=bIsS;
				}
			}

			GameScreen.addProgress(10, false);
			
			Initializer.loadSkills(game);
			
			GameScreen.addProgress(10, false);
			
			Initializer.loadItems(game);
			
			GameScreen.addProgress(5, false);
			
			GameScreen.addProgress(5, false);
			
			GameScreen.addProgress(5, false);
			
			Initializer.loadUnits(game);
			
			GameScreen.addProgress(5, false);
			
			Initializer.loadMapPoints(game);
			
			GameScreen.addProgress(5, false);
			
			Initializer.loadTerrain(game);
			
			GameScreen.addProgress(5, false);
			
			Initializer.loadLevels(game);
			
			GameScreen.addProgress(5, false);
			
			Initializer.loadSounds(game);
			
			// The increments passed to addProgress in enter and in this stage add up to 100, and
			// only this last call passes true.
			GameScreen.addProgress(10, true);
			GameScreen.screenState = 92;
			// Stage 0 begins only after every loader has returned within this one update call.
			stage = 0;

			break;
		case 0:
			
			tick++;
			
			// tick must exceed 20, so the logo alone is shown for 21 updates before the key prompt
			// of stage 1 appears.
			if(tick > 20) {
				tick = 0;
				stage++;
			}
			
			break;
		case 1:
			break;
		case 2:
			// index is advanced before the bound check. With 34 rows, the 34th call in stage 2
			// leaves index at 34, sleeps 2500 ms on the calling thread, and moves to stage 3 in
			// the same call.
			index++;
			if(index >= frames.length) {
				try {
					Thread.sleep(2500L);
				} catch (InterruptedException e) { }
				stage++;
			}
			
			return;
		case 3:
			
			// Only the -6 path started the player; it is stopped and closed on both paths.
			try {
				if(musicPlayer != null) {
					musicPlayer.stop();
				}
				musicPlayer.close();
			}
			catch (Exception e) { }
			
			// Stage 4 follows, so after this the screen only fills black when painted, and update
			// and keyPressed do nothing.
			game.pendingCommand = 1;
			game.lastKey = 0;
			
			stage++;
			break;
		}
	}
	
	/**
	 * Centres showImage horizontally a third of the way down the free height. On a 320-pixel
	 * screen with an 80-pixel image, yStart is 80 and logoFrames[2] is drawn at y 170, 10 pixels
	 * below it.
	 */
	private void drawLogo(Graphics g) {
		// draw logo
		int yStart = (game.getHeight() - showImage.getHeight()) / 3;
		
		g.drawImage(showImage, (game.getWidth() - showImage.getWidth()) >> 1, yStart, 0);
		g.drawImage(logoFrames[2], (game.getWidth() - logoFrames[2].getWidth()) >> 1, yStart + (10 + showImage.getHeight()), 0);
		
		logoFrames[2].getWidth();
		
	}
	
	public void paint(Graphics g) {
		
		// Any screenState other than 92 returns before the screen is cleared.
		switch(GameScreen.screenState) {
		case 92:break;
		default: return;
		}
		
		if(GameScreen.screenState == 92) {
			
			// The screen is cleared to black on every paint, so stages not handled below (-1, 3
			// and 4) show only black.
			g.setColor(0x000000);
			g.fillRect(0, 0, game.getWidth(), game.getHeight());
			
			switch(stage) {
			case 0:
				
				drawLogo(g);
				
				break;
			case 1:
				
				drawLogo(g);
				
				// draw frame
				g.drawImage(frameImage, (game.getWidth() - frameImage.getWidth()) >> 1, game.getHeight() - frameImage.getHeight() - 20, 0);
				
				// draw the two soft key buttons
				DrawUtil.drawTile(game, g, buttonImage, 0, game.getHeight() - 17, 40, 17, 0);
				// Both buttons are 40 by 17 pixels in the bottom corners, with last argument 0 on
				// the left and 1 on the right.
				DrawUtil.drawTile(game, g, buttonImage, game.getWidth() - 40, game.getHeight() - 17, 40, 17, 1);
				
				break;
			case 2:
				
				// bgImage is centred, and every position in frames and xOffsets is taken from its
				// top-left corner, so the animation stays aligned to the background on any screen
				// size.
				int widthStart = (game.getWidth() - bgImage.getWidth()) >> 1;
				int heightStart = (game.getHeight() - bgImage.getHeight()) >> 1;
				
				g.drawImage(bgImage, widthStart, heightStart, 0);
				
				// Column i reads its image index at 2i and its offset at 2i+1 of the current row;
				// index -1 leaves the column empty.
				for(int i = 0; i < 3; i++) {
					if(frames[index][(i << 1)] == -1)  {
						continue;
					}
					
					int imgToTest = frames[index][i << 1];
					int x = xOffsets[i];
					
					// Images 3 and 4 ignore their column: 3 is centred at xOffsets[0] and 4 at
					// xOffsets[2]. In row {4,16, 2,2, 3,2}, column 0 draws logoFrames[4] at (172,
					// 116), column 1 draws logoFrames[2] at (120, 102), and column 2 draws
					// logoFrames[3] at (67, 102), all relative to bgImage.
					if(imgToTest == 3) {
						x = xOffsets[0];
					}
					else if(imgToTest == 4) {
						x = xOffsets[2];
					}
					
					if(imgToTest == 5) {
						// other shifts logoTop and logoBottom one pixel left in columns 1 and 2
						// only; logoFrames[5] is not shifted.
						int[] other = new int[] { 0, -1, -1 };
						if(frames[index][(i<<1) + 1] == spacing[0])
						{
							// logoTop hangs from y 73 and logoBottom from y 72 by their top edges,
							// while logoFrames[5] is centred on y 100, whatever the offset value.
							g.drawImage(logoTop, x + other[i] + widthStart, 73 + heightStart, Graphics.TOP | Graphics.HCENTER);
						}
						else if(frames[index][(i<<1) + 1] == spacing[1])
						{
							g.drawImage(logoFrames[frames[index][(i << 1)]], x + widthStart, heightStart + 100, Graphics.VCENTER | Graphics.HCENTER);
						}
						else if(frames[index][(i<<1) + 1] == spacing[2])
						{
							g.drawImage(logoBottom, x + other[i] + widthStart, 72 + heightStart, Graphics.TOP | Graphics.HCENTER);
						}
					}
					else {
						// With centre anchoring, the image's centre lands at the column x and at
						// 100 plus the row offset below the top of bgImage; with deltas[6] that is
						// y 102.
						g.drawImage(logoFrames[frames[index][(i << 1)]], x + widthStart, frames[index][(i<<1) + 1] + 100 + heightStart, Graphics.VCENTER | Graphics.HCENTER);
					}
				}
				
				break;
			}
		}
	}
	
	public void keyPressed(int value) {
		
		// Only stage 1 reacts to keys, so presses during the timed logo or the animation are
		// ignored.
		switch(stage) {
		case 0:
			break;
		case 1:
			
			switch(value) {
			// -6 turns music on and starts the prefetched player, which plays once during the
			// stage-2 animation. -7 turns music off and never starts the player. Any other key
			// code leaves stage 1 waiting.
			case -6:
				GameScreen.musicEnabled = true;
				stage++;
				
				try {
					if(musicPlayer != null) {
						musicPlayer.start();
					}
				}
				catch (Exception e) { }
				
				break;
			case -7:
				GameScreen.musicEnabled = false;
				stage++;
				break;
			}
			
			break;
		}
	}

	public void keyReleased(int value) {
	}
}
