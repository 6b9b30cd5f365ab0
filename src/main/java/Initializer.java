import java.util.Vector;

/**
 * Reads the game data. LogoScreen runs the loaders once at start. Each file holds one record a
 * line, fields split by '|'; empty lines and lines starting with '#' are skipped.
 */
public final class Initializer {
	GameCanvas game;

	/** Gold a new game starts with. */
	static int startGold;
	/** Items a new game starts with, rows of {item id, level}. */
	static int[][] startItems;
	/** The levels, rows of {level id, start column, start row}; a new game starts on the first. */
	static int[][] levels;
	static String[] levelNames;
	/** Music tracks (MusicPlayer.play) by purpose, e.g. "map", "battle". */
	static String[] soundNames;
	static int[] soundTracks;

	public Initializer(GameCanvas game) {
		this.game = game;
	}

	/**
	 * Forgets data from an earlier start, so the loaders fill everything afresh.
	 */
	final void initialize() {
		Weapon.sets = null;
		Effect.tasks = null;
		Battler.unitData = null;
		DataLoader.slots = null;
		DataLoader.data = null;
		Battle.skills = null;
		MapNavigator.mapPoints = null;
	}

	/**
	 * /option/skill.txt: id|name|cost|power|hit rate|damage rate|turns|target type|effect
	 * type|effect script|description. Ids run from 0 in file order.
	 */
	static void loadSkills(GameCanvas game) {
		Vector records = readRecords(game, "/option/skill.txt");
		int n = records.size();
		Battle.skillNames = new String[n];
		Battle.skills = new int[n][7];
		Battle.skillScripts = new String[n];
		Battle.skillDescriptions = new String[n];
		for (int i = 0; i < n; i++) {
			String[] f = (String[]) records.elementAt(i);
			int id = Integer.parseInt(f[0]);
			Battle.skillNames[id] = f[1];
			for (int j = 0; j < 7; j++) {
				Battle.skills[id][j] = Integer.parseInt(f[2 + j]);
			}
			Battle.skillScripts[id] = f[9];
			Battle.skillDescriptions[id] = f[10];
		}
	}

	/**
	 * /option/item.txt: "gold|amount" once, then "item|item id|level" for each item a new game
	 * starts with.
	 */
	static void loadItems(GameCanvas game) {
		Vector records = readRecords(game, "/option/item.txt");
		Vector items = new Vector();
		for (int i = 0; i < records.size(); i++) {
			String[] f = (String[]) records.elementAt(i);
			if (f[0].equals("gold")) {
				startGold = Integer.parseInt(f[1]);
			} else if (f[0].equals("item")) {
				items.addElement(new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[2]) });
			}
		}
		startItems = new int[items.size()][];
		items.copyInto(startItems);
	}

	/**
	 * /option/unit.txt: id|name|rank|weapon set|hp,mp,attack,defense,speed,dodge,critical|sprite
	 * sheet|skills as "id:level" split by ',' (may be empty). Ids run from 0 in file order; the
	 * sheet of unit i is DataLoader.slots[i]. One record "road|id:level,..." lists the enemies
	 * met on the world map (DataLoader.roadUnits).
	 */
	static void loadUnits(GameCanvas game) {
		Vector records = readRecords(game, "/option/unit.txt");
		for (int i = records.size() - 1; i >= 0; i--) {
			String[] f = (String[]) records.elementAt(i);
			if (f[0].equals("road")) {
				String[] units = split(f[1], ',');
				DataLoader.roadUnits = new int[units.length][];
				for (int j = 0; j < units.length; j++) {
					DataLoader.roadUnits[j] = parseInts(units[j], ':');
				}
				records.removeElementAt(i);
			}
		}
		int n = records.size();
		Battler.unitData = new UnitData[n];
		DataLoader.slots = new CacheSlot[n];
		DataLoader.data = new int[n][];
		for (int i = 0; i < n; i++) {
			String[] f = (String[]) records.elementAt(i);
			int id = Integer.parseInt(f[0]);
			UnitData unit = new UnitData();
			unit.name = f[1];
			unit.rank = Integer.parseInt(f[2]);
			unit.weaponSet = Integer.parseInt(f[3]);
			unit.cacheKey = id;
			DataLoader.data[id] = parseInts(f[4], ',');
			CacheSlot slot = new CacheSlot();
			slot.path = f[5];
			DataLoader.slots[id] = slot;
			String[] skills = split(f[6], ',');
			if (f[6].length() == 0) {
				skills = new String[0];
			}
			unit.skills = new int[skills.length][];
			for (int j = 0; j < skills.length; j++) {
				unit.skills[j] = parseInts(skills[j], ':');
			}
			Battler.unitData[id] = unit;
		}
	}

	/**
	 * /option/point.txt, the world map points: title|description|x|y on the big map|scene|spawn|
	 * column|row.
	 */
	static void loadMapPoints(GameCanvas game) {
		Vector records = readRecords(game, "/option/point.txt");
		MapNavigator.mapPoints = new MapPoint[records.size()];
		for (int i = 0; i < records.size(); i++) {
			String[] f = (String[]) records.elementAt(i);
			MapPoint point = new MapPoint();
			point.title = f[0];
			point.description = f[1];
			point.mapX = Integer.parseInt(f[2]);
			point.mapY = Integer.parseInt(f[3]);
			point.sceneIndex = Integer.parseInt(f[4]);
			point.spawnIndex = Integer.parseInt(f[5]);
			point.column = Integer.parseInt(f[6]);
			point.row = Integer.parseInt(f[7]);
			MapNavigator.mapPoints[i] = point;
		}
	}

	/**
	 * /option/terrain.txt, one record: tile width|tile height|tile sheet|kind of each tile id
	 * from 0, split by ','.
	 */
	static void loadTerrain(GameCanvas game) {
		String[] f = (String[]) readRecords(game, "/option/terrain.txt").elementAt(0);
		Config.tileWidth = Integer.parseInt(f[0]);
		Config.tileHeight = Integer.parseInt(f[1]);
		Config.tileImage = f[2];
		Config.tileKinds = parseInts(f[3], ',');
	}

	/**
	 * /option/level.txt: level id|name|start column|start row. The map of level n is /maps/n.map.
	 */
	static void loadLevels(GameCanvas game) {
		Vector records = readRecords(game, "/option/level.txt");
		int n = records.size();
		levels = new int[n][3];
		levelNames = new String[n];
		for (int i = 0; i < n; i++) {
			String[] f = (String[]) records.elementAt(i);
			levels[i][0] = Integer.parseInt(f[0]);
			levelNames[i] = f[1];
			levels[i][1] = Integer.parseInt(f[2]);
			levels[i][2] = Integer.parseInt(f[3]);
		}
	}

	/**
	 * /option/sound.txt: purpose|track.
	 */
	static void loadSounds(GameCanvas game) {
		Vector records = readRecords(game, "/option/sound.txt");
		int n = records.size();
		soundNames = new String[n];
		soundTracks = new int[n];
		for (int i = 0; i < n; i++) {
			String[] f = (String[]) records.elementAt(i);
			soundNames[i] = f[0];
			soundTracks[i] = Integer.parseInt(f[1]);
		}
	}

	static Vector readRecords(GameCanvas game, String path) {
		String text = game.readResourceText(path);
		Vector records = new Vector();
		String[] lines = split(text, '\n');
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			records.addElement(split(line, '|'));
		}
		return records;
	}

	static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, end).trim());
			start = end + 1;
		}
		parts.addElement(text.substring(start).trim());
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	static int[] parseInts(String text, char separator) {
		String[] parts = split(text, separator);
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Integer.parseInt(parts[i]);
		}
		return values;
	}
}
