package jimmy;

public class SaveCode {
	public static final int OFFSET_HEADER = 0;
	public static final int OFFSET_STAGE = 1;
	public static final int OFFSET_POINTS = 3;
	public static final int OFFSET_WORLD = 9;
	public static final int OFFSET_STEPS = 11;
	public static final int OFFSET_FLAGS = 15;
	public static final int OFFSET_DIFFICULTY = 18;
	public static final int OFFSET_CHECKSUM = 19;
	public static final int OFFSET_END = 21;
	
	public int header;
	public int stage;
	public int points;
	public int world;
	public int steps;
	public int flags;
	public int difficulty;
	public int checksum;
	public boolean valid;
	public int slot;
	
	public SaveCode(byte[] data, int slot) {
		this.slot = slot;
		if (data==null || data.length!=OFFSET_END)
			return;
		
		try {
			String code = new String(data);
			header = Integer.parseInt(code.substring(OFFSET_HEADER, OFFSET_STAGE));
			stage = Integer.parseInt(code.substring(OFFSET_STAGE, OFFSET_POINTS));
			points = Integer.parseInt(code.substring(OFFSET_POINTS, OFFSET_WORLD));
			world = Integer.parseInt(code.substring(OFFSET_WORLD, OFFSET_STEPS));
			steps = Integer.parseInt(code.substring(OFFSET_STEPS, OFFSET_FLAGS));
			flags = Integer.parseInt(code.substring(OFFSET_FLAGS, OFFSET_DIFFICULTY));
			difficulty = Integer.parseInt(code.substring(OFFSET_DIFFICULTY, OFFSET_CHECKSUM));
			checksum = Integer.parseInt(code.substring(OFFSET_CHECKSUM));
			valid = true;
		} catch (Exception e) {
		}
	}
	
	public static byte[] encode(int header, int stage, int points,
			int world, int steps, int flags, int difficulty, int checksum) {
		StringBuffer data = new StringBuffer();
		data.append(header);
		data.append(GraphicsUtil.padNumber(stage, OFFSET_POINTS - OFFSET_STAGE));
		data.append(GraphicsUtil.padNumber(points, OFFSET_WORLD - OFFSET_POINTS));
		data.append(GraphicsUtil.padNumber(world, OFFSET_STEPS - OFFSET_WORLD));
		data.append(GraphicsUtil.padNumber(steps, OFFSET_FLAGS - OFFSET_STEPS));
		data.append(GraphicsUtil.padNumber(flags, OFFSET_DIFFICULTY - OFFSET_FLAGS));
		data.append("" + difficulty);
		data.append(GraphicsUtil.padNumber(checksum, OFFSET_END - OFFSET_CHECKSUM));
		byte[] dataString = null;
		if (data.length()==OFFSET_END) {
			dataString = data.toString().getBytes();
		}
		return dataString;
	}
}
