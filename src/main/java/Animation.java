/*
 * Loads a binary animation resource into nested arrays of image clips, frames built from clip
 * parts, and actions that list frames, then draws one frame of one action per call. load runs once
 * from the constructor. It reads the header, the image file name and three counted tables, and
 * ends by precomputing each frame's width and height. paint, getSize and getBounds each map an
 * action and frame through actions to a frame index, and they clamp those indices the same way.
 * The image is fetched lazily by the first paint that draws a part.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
	/**
	 * Null until paint first needs it, then loaded from path.
	 */
	private Image image;
	/**
	 * One row of four shorts per clip: 0 and 1 go to drawRegion as the source position, and
	 * computeFrameSizes adds 2 as width and 3 as height.
	 */
	private short clips[][];
	/**
	 * Eight bytes per frame; getBounds reads 0 and 1 as left and top and 2 and 3 as right and
	 * bottom.
	 */
	private byte frameBounds[][];
	/**
	 * Per frame, a list of parts: clip index, x offset, y offset and a transform code from 0 to 7.
	 */
	private byte frameParts[][][];
	private byte actionInfo[][];
	/**
	 * Per action, a list of two-byte entries whose first byte indexes frameBounds and frameParts.
	 */
	public byte actions[][][];
	/**
	 * Per action and frame, the width and height of the union of that frame's part rectangles.
	 */
	private int frameSizes[][][];
	private String path;
	public Animation(String path){
		this.image=null;
		clips=null;
		frameBounds=null;
		frameParts=null;
		actionInfo=null;
		actions=null;
		frameSizes=null;
		// load's boolean is dropped, so after a bad header or a read error the arrays stay null or
		// partly filled.
		load(this, path);
	}
	/**
	 * After release, getActionCount, getFrameCount, paint and getBounds throw, since only the
	 * Animation reference is null-checked.
	 */
	static void release(Animation animation){
		if(animation==null){
			return;
		}
		animation.image=null;
		animation.clips=null;
		animation.frameBounds=null;
		animation.frameParts=null;
		animation.actionInfo=null;
		animation.actions=null;
		animation.frameSizes=null;
	}
	static int getActionCount(Animation animation){
		if(animation==null){
			return 0;
		}
		return animation.actions.length;
	}
	static int getFrameCount(Animation animation, int action){
		if(animation==null){
			return 0;
		}
		return animation.actions[action].length;
	}
	/**
	 * Draws every part of the chosen frame in order, each clip at x, y plus its own offsets. When
	 * flip is set, the transform is swapped in pairs (0 and 2, 1 and 3, 4 and 6, 5 and 7), so
	 * flipping twice gives back the same value, and the part's x offset is negated.
	 */
	public static void paint(Animation animation, Graphics g, int x, int y, int action, int frame, boolean flip) {
		if(animation==null){
			return;
		}
		// Out-of-range indices fall back to 0: in an action with three frames, frame 3 draws frame
		// 0.
		if(action>=animation.actions.length){
			action=0;
		}
		if(frame>animation.actions[action].length-1){
			frame=0;
		}

		int frameIndex = animation.actions[action][frame][0];
		int part = 0;
		do {
			if(part >= animation.frameParts[frameIndex].length)
				break;
			int offsetX = 0;
			int offsetY = 0;
			byte partData[] = animation.frameParts[frameIndex][part];
			short clip[] = animation.clips[partData[0]];
			byte transform = 0;
			// Codes 1, 3, 5 and 7 shift the part by clip height minus clip width, on x for 1 and 5
			// and on y for 3 and 7; a 10 by 16 clip with code 1 gets offsetX 6. Codes outside 0 to
			// 7 keep transform 0 and no offset.
			switch(partData[3]) {
			case 0:
				transform = 0;
				break;

			case 1:
				transform = 5;
				offsetX = clip[3] - clip[2];
				break;

			case 2:
				transform = 3;
				break;

			case 3:
				transform = 6;
				offsetY = clip[3] - clip[2];
				break;

			case 4:
				transform = 2;
				break;

			case 5:
				transform = 7;
				offsetX = clip[3] - clip[2];
				break;

			case 6:
				transform = 1;
				break;

			case 7:
				transform = 4;
				offsetY = clip[3] - clip[2];
				break;
			}
			// Inside the loop, so a frame with no parts never triggers the load.
			if(animation.image==null){
				animation.image=DrawUtil.loadImage(animation.image, animation.path);
			}
			// mirror the transform horizontally
			if(flip)
				switch(transform) {
				case 0:
					transform = 2;
					break;

				case 1:
					transform = 3;
					break;

				case 2:
					transform = 0;
					break;

				case 3:
					transform = 1;
					break;

				case 4:
					transform = 6;
					break;

				case 5:
					transform = 7;
					break;

				case 6:
					transform = 4;
					break;

				case 7:
					transform = 5;
					break;
				}
			// When flipped, the x offset is negated and the part is anchored by its right edge
			// instead of its left, mirroring it about x.
			if(flip)
				DrawUtil.drawRegion(g, animation.image, clip[0], clip[1], clip[2], clip[3], transform, -partData[1] + x + offsetX, partData[2] + y + offsetY, Graphics.TOP | Graphics.RIGHT);
			else
				DrawUtil.drawRegion(g, animation.image, clip[0], clip[1], clip[2], clip[3], transform, partData[1] + x + offsetX, partData[2] + y + offsetY, Graphics.TOP | Graphics.LEFT);
			part++;
		} while(true);
		if(GameCanvas.showBounds){
			Bounds bounds = getBounds(animation, action, frame);
			g.setColor(0xff, 0, 0);
			g.drawRect(x + bounds.x, y + bounds.y, bounds.width, bounds.height);
		}
	}

	/**
	 * Stream layout after the header: the image name as UTF; the clip count, then four shorts per
	 * clip; the frame count, then per frame eight bound bytes, a part count and four bytes per
	 * part; the action count, then per action four info bytes, a frame count and two bytes per
	 * frame.
	 */
	private static boolean load(Animation animation, String path) {
		String directory;
		InputStream inputstream;
		DataInputStream datainputstream = null;
		byte header[];
		byte magic[];
		byte version[];
		try {
			inputstream = "a".getClass().getResourceAsStream(path);
			datainputstream = new DataInputStream(inputstream);
			directory = DrawUtil.getDirectory(path);
			// file header: magic bytes followed by the format version
			magic = (new byte[] {
					74, 67, 65, 78, 73
			});
			version = (new byte[] {
					48, 49, 49
			});
			// Eight bytes are read: the first five must equal magic and the next three version.
			header = new byte[8];
			datainputstream.read(header);

			for(int i = 0; i < magic.length; i++)
				if(magic[i] != header[i])
					return false;

			for(int j = 0; j < version.length; j++)
				if(version[j] != header[j + 5])
					return false;

			String s = datainputstream.readUTF();
			animation.path = (new StringBuffer(String.valueOf(directory))).append(s).toString();
			// Each count is one unsigned byte from read(), so a table holds 0 to 255 rows; a -1 at
			// end of stream makes the array size negative, which the catch turns into false.
			animation.clips = new short[datainputstream.read()][4];
			int k = 0;
			do {
				if(k >= animation.clips.length)
					break;
				animation.clips[k][0] = datainputstream.readShort();
				animation.clips[k][1] = datainputstream.readShort();
				animation.clips[k][2] = datainputstream.readShort();
				animation.clips[k][3] = datainputstream.readShort();
				k++;
			} while(true);
			animation.frameBounds = new byte[datainputstream.read()][8];
			animation.frameParts = new byte[animation.frameBounds.length][][];
			int l = 0;
			do {
				if(l >= animation.frameBounds.length)
					break;
				animation.frameBounds[l][0] = datainputstream.readByte();
				animation.frameBounds[l][1] = datainputstream.readByte();
				animation.frameBounds[l][2] = datainputstream.readByte();
				animation.frameBounds[l][3] = datainputstream.readByte();
				animation.frameBounds[l][4] = datainputstream.readByte();
				animation.frameBounds[l][5] = datainputstream.readByte();
				animation.frameBounds[l][6] = datainputstream.readByte();
				animation.frameBounds[l][7] = datainputstream.readByte();
				animation.frameParts[l] = new byte[datainputstream.read()][4];
				for(int i1 = 0; i1 < animation.frameParts[l].length; i1++) {
					animation.frameParts[l][i1][0] = datainputstream.readByte();
					animation.frameParts[l][i1][1] = datainputstream.readByte();
					animation.frameParts[l][i1][2] = datainputstream.readByte();
					animation.frameParts[l][i1][3] = datainputstream.readByte();
				}

				l++;
			} while(true);
			animation.actionInfo = new byte[datainputstream.read()][4];
			animation.actions = new byte[animation.actionInfo.length][][];
			int j1 = 0;
			do {
				if(j1 >= animation.actionInfo.length)
					break;
				animation.actionInfo[j1][0] = datainputstream.readByte();
				animation.actionInfo[j1][1] = datainputstream.readByte();
				animation.actionInfo[j1][2] = datainputstream.readByte();
				animation.actionInfo[j1][3] = datainputstream.readByte();
				animation.actions[j1] = new byte[datainputstream.read()][2];
				for(int k1 = 0; k1 < animation.actions[j1].length; k1++) {
					animation.actions[j1][k1][0] = datainputstream.readByte();
					animation.actions[j1][k1][1] = datainputstream.readByte();

				}
				j1++;
			} while(true);

			// Needs clips, frameParts and actions all filled, so it runs last.
			computeFrameSizes(animation);
			System.gc();
		} catch(Exception exception) {
			System.out.println(new StringBuffer("ani load error ").append(path).toString());
			return false;
		} finally {
			// closes the resource stream too, on every path
			try {
				datainputstream.close();
			} catch(Exception exception) {
			}
		}
		return true;
	}

	/**
	 * For each action frame, takes the smallest part x and y and the largest x plus clip width and
	 * y plus clip height; parts at x -5 with width 10 and at x 2 with width 20 give minX -5, maxX
	 * 22, width 27.
	 */
	private static void computeFrameSizes(Animation animation) {
		animation.frameSizes = new int[animation.actions.length][][];
		for(int i = 0; i < animation.actions.length; i++) {
			animation.frameSizes[i] = new int[animation.actions[i].length][2];
			for(int j = 0; j < animation.actions[i].length; j++) {
				// Because of these sentinels, a frame with no parts is stored with width and
				// height -1998.
				int minX = 999;
				int minY = 999;
				int maxX = -999;
				int maxY = -999;
				int frameIndex = animation.actions[i][j][0];
				for(int part = 0; part < animation.frameParts[frameIndex].length; part++) {
					byte partData[] = animation.frameParts[frameIndex][part];
					short clip[] = animation.clips[partData[0]];
					if(partData[1] < minX)
						minX = partData[1];
					if(partData[2] < minY)
						minY = partData[2];
					if(partData[1] + clip[2] > maxX)
						maxX = partData[1] + clip[2];
					if(partData[2] + clip[3] > maxY)
						maxY = partData[2] + clip[3];

				}

				animation.frameSizes[i][j][0] = maxX - minX;
				animation.frameSizes[i][j][1] = maxY - minY;
			}

		}

	}

	/**
	 * Clamps like paint; returns null if the lookup fails.
	 */
	static int[] getSize(Animation animation, int i, int j) {
		if(animation==null){
			return null;
		}
		int size[] = null;
		if(i>=animation.actions.length){
			i=0;
		}

		if(j>=animation.actions[i].length){
			j=0;
		}
		try {
			// Returns the stored row itself, so a caller writing into it changes the cached size.
			size=animation.frameSizes[i][j];

		} catch(Exception exception) {
			size = null;
		}

		return size;
	}

	/**
	 * Width and height are right minus left and bottom minus top; bound bytes -8, -20, 8, 0 give x
	 * -8, y -20, width 16, height 20.
	 */
	public static Bounds getBounds(Animation animation, int i, int j) {

		if (i >= animation.actions.length) {
			i = 0;
		}
		if (j >= animation.actions[i].length) {
			j = 0;
		}

		int frameIndex = animation.actions[i][j][0];
		byte left = animation.frameBounds[frameIndex][0];
		byte top = animation.frameBounds[frameIndex][1];
		int width = animation.frameBounds[frameIndex][2] - animation.frameBounds[frameIndex][0];
		int height = animation.frameBounds[frameIndex][3] - animation.frameBounds[frameIndex][1];
		Bounds bounds = new Bounds(left, top, width, height);
		bounds.x = left;
		bounds.y = top;
		bounds.width = width;
		bounds.height = height;

		return bounds;
	}
}
