/*
 * SaveCode turns a save into a fixed 21-character decimal text and back. Each OFFSET constant is
 * where a field starts, and the next constant ends it: savesLeft 1 digit, lives 2, points 6, items
 * 2, spawnX 4, timeLeft 3, slot 1, level 2. encode builds the bytes from values, and the
 * constructor parses stored bytes, setting valid only when every field parses. recordId is carried
 * along so the caller can tell which stored record a code came from.
 */
package jimmy;

public class SaveCode {
	public static final int OFFSET_SAVES_LEFT = 0;
	public static final int OFFSET_LIVES = 1;
	public static final int OFFSET_POINTS = 3;
	public static final int OFFSET_ITEMS = 9;
	public static final int OFFSET_SPAWN_X = 11;
	public static final int OFFSET_TIME_LEFT = 15;
	public static final int OFFSET_SLOT = 18;
	public static final int OFFSET_LEVEL = 19;
	public static final int OFFSET_END = 21;
	
	public int savesLeft;
	public int lives;
	public int points;
	public int items;
	public int spawnX;
	public int timeLeft;
	public int slot;
	public int level;
	/**
	 * Stays false when the data has the wrong length or any field fails to parse; fields parsed
	 * before a failure keep their values.
	 */
	public boolean valid;
	public int recordId;
	
	public SaveCode(byte[] data, int recordId) {
		this.recordId = recordId;
		// Null or wrongly sized data leaves every field zero and valid false.
		if (data==null || data.length!=OFFSET_END)
			return;
		
		try {
			// Uses the platform default character encoding, matching getBytes in encode.
			String code = new String(data);
			savesLeft = Integer.parseInt(code.substring(OFFSET_SAVES_LEFT, OFFSET_LIVES));
			lives = Integer.parseInt(code.substring(OFFSET_LIVES, OFFSET_POINTS));
			points = Integer.parseInt(code.substring(OFFSET_POINTS, OFFSET_ITEMS));
			items = Integer.parseInt(code.substring(OFFSET_ITEMS, OFFSET_SPAWN_X));
			spawnX = Integer.parseInt(code.substring(OFFSET_SPAWN_X, OFFSET_TIME_LEFT));
			timeLeft = Integer.parseInt(code.substring(OFFSET_TIME_LEFT, OFFSET_SLOT));
			slot = Integer.parseInt(code.substring(OFFSET_SLOT, OFFSET_LEVEL));
			// Reads to the end, which the length check limits to two characters.
			level = Integer.parseInt(code.substring(OFFSET_LEVEL));
			valid = true;
		} catch (Exception e) {
		}
	}
	
	public static byte[] encode(int savesLeft, int lives, int points,
			int items, int spawnX, int timeLeft, int slot, int level) {
		StringBuffer data = new StringBuffer();
		// savesLeft and slot are appended without padding, so each must be a single digit.
		data.append(savesLeft);
		data.append(GraphicsUtil.padNumber(lives, OFFSET_POINTS - OFFSET_LIVES));
		data.append(GraphicsUtil.padNumber(points, OFFSET_ITEMS - OFFSET_POINTS));
		data.append(GraphicsUtil.padNumber(items, OFFSET_SPAWN_X - OFFSET_ITEMS));
		data.append(GraphicsUtil.padNumber(spawnX, OFFSET_TIME_LEFT - OFFSET_SPAWN_X));
		data.append(GraphicsUtil.padNumber(timeLeft, OFFSET_SLOT - OFFSET_TIME_LEFT));
		data.append("" + slot);
		data.append(GraphicsUtil.padNumber(level, OFFSET_END - OFFSET_LEVEL));
		byte[] dataString = null;
		// Any text that is not exactly 21 characters, such as one from a savesLeft of 10, makes
		// encode return null.
		if (data.length()==OFFSET_END) {
			dataString = data.toString().getBytes();
		}
		return dataString;
	}
}
