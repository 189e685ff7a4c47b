/*
 * Draws screen pieces with MIDP Graphics: checkerboard backgrounds tinted from an eight-colour
 * palette, bitmap-font text cut from the font image strip, a rotating arc of orange bands, and a
 * sine wave of glyphs; it also zero-pads numbers. Text maps each byte through charToGlyph to a
 * glyph column. drawShadowedText assembles the whole string into a shared pixel buffer with
 * copyGlyph, derives a shadow buffer from it and draws both. Static buffers are reused across
 * calls, so a returned or filled array is overwritten by the next call. hueAngle is mutable shared
 * state that advances on every drawRainbowArc call.
 */
package jimmy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {
	public static final int GLYPH_WIDTH = 10, GLYPH_HEIGHT = 12;
	public static final int BAR_HEIGHT = GLYPH_HEIGHT + 2, BAR_INSET = 13;
	public static final int CHAR_FALLBACK = 39, CHAR_DASH = 40, CHAR_SPACE = 32;
	
	private static int[] palette = {
		0xC9FF83, 0xFFCFDC, 0x5990DB, 0x80FF80, 0xFB9C52, 0x93F3F2, 0xC0C0FF, 0xF5E099,
	};
	
	public static void fillCheckerboard(Graphics g, int sx, int sy, int width, int height,
			int tileColor) {
		// tileColor & 7 wraps any value into the palette; light takes 9 from each channel, e.g.
		// 0xC9FF83 gives 0xC0F67A. No palette channel is below 9, so nothing borrows.
		int dark = palette[tileColor & 7];
		int light = dark - 0x090909;
		
		// Tiles sit on a 32 px grid anchored at the screen origin, not at sx, sy; e.g. sy=40
		// starts at row 1 (y=32), and the clip hides the part above 40.
		int si = sy / 32, sj = sx / 32;
		// Only the clip's size is saved, and the restore always puts the clip origin back at 0,0.
		int x2 = g.getClipWidth(), y2 = g.getClipHeight();
		g.setClip(sx, sy, width, height);
		// The +1 paints the partly visible last tile, e.g. sy+height=70 runs rows 0..2.
		for (int i = si; i < (sy + height)/32 + 1; i++)
			for (int j = sj; j < (sx + width)/32 + 1; j++) {				
				int color = ((i + j) & 1)==0 ? dark : light;
				g.setColor(color);
				
				g.fillRect(j*32, i*32, 32, 32);
			}
		
		g.setClip(0, 0, x2, y2);
	}
	
	public static void drawCornerImage(Graphics g, int width, int height, int colorMod) {
		fillCheckerboard(g, 0, 0, width, height, colorMod);
		
		Image logo = ImageAssets.getLogoImage();
		g.drawImage(logo, width - logo.getWidth(),
				height - logo.getHeight(), Graphics.TOP | Graphics.LEFT);
	}
	
	public static void drawText(Graphics g, String str, int width, int height)
	{
		drawShadowedText(g, str, width, height, false, 0, 0);
	}
	
	private static int[] textBuffer = null;
	private static int[] textShadowBuffer = null;
	public static void drawShadowedText(Graphics g, String str, int width, int height, boolean drawShadow, int shadowPal, int row)
	{
		byte[] str2 = str.getBytes();
		int textWidth = GLYPH_WIDTH*str2.length;
		
		// Buffers are reallocated only when the length changes; copyGlyph overwrites every cell,
		// so reused buffers need no clearing.
		if (textBuffer==null || textBuffer.length != textWidth*GLYPH_HEIGHT) {
			textBuffer = new int[textWidth*GLYPH_HEIGHT];
			textShadowBuffer = new int[textBuffer.length];
		}
		
		for (int i=0; i<str2.length; i++)
			copyGlyph(textBuffer, i*10, 0, str2[i], textWidth);
		for (int i=0; i<textBuffer.length; i++)
		{
			// Pixels with the top alpha bit set become half-transparent black; the shadow is drawn
			// 2 px down-right, and the text is drawn over it.
			if (textBuffer[i]<0)
				textShadowBuffer[i] = 0x80000000;
			else
				textShadowBuffer[i] = textBuffer[i];
		}
		
		// Text is centred horizontally; x goes negative if the text is wider than width.
		int x = (width-textWidth)/2, y = getRowY(height, row);
		if (drawShadow) {
			fillCheckerboard(g, 0, y, width, BAR_HEIGHT, shadowPal);
		}
		g.drawRGB(textShadowBuffer, 0, textWidth, x + 2, y + 2, textWidth, GLYPH_HEIGHT, true);
		g.drawRGB(textBuffer, 0, textWidth, x, y, textWidth, GLYPH_HEIGHT, true);
	}
	
	public static int getRowY(int height, int row) {
		// Row 0 is vertically centred, and each row steps BAR_HEIGHT (14 px); e.g. height 320
		// gives 154, and row 1 gives 168.
		return (height - GLYPH_HEIGHT)/2 + row*BAR_HEIGHT;
	}
	
	public static void drawString(Graphics g, int x, int y, String str)
	{
		// x of 0 means centre in the clip width; the 9 px advance is one less than the 10 px glyph
		// width.
		if (x==0)
			x = (g.getClipWidth() - str.length()*9)/2;
		byte[] str2 = str.getBytes();
		for (int i=0; i<str2.length; i++)
		{
			drawGlyph(g, x, y, str2[i]);
			x+=9;
		}
	}
	
	static int[] glyphPixels = new int[GLYPH_WIDTH*GLYPH_HEIGHT];
	public static void copyGlyph(int[] dest, int dx, int dy, byte chr, int destWidth) {
		byte b = charToGlyph(chr);
		// The font image is one row of glyphs, with glyph n at x = n*10.
		ImageAssets.getFontImage().getRGB(glyphPixels, 0, GLYPH_WIDTH, b*GLYPH_WIDTH, 0, GLYPH_WIDTH, GLYPH_HEIGHT);
		for (int i = 0; i < GLYPH_HEIGHT; i++) {
			int srcIndex = i*GLYPH_WIDTH;
			int destIndex = (i + dy)*destWidth;
			for (int j = 0; j < GLYPH_WIDTH; j++) {
				dest[destIndex + j + dx] = glyphPixels[srcIndex + j];
			}
		}
	}
	
	public static void drawGlyph(Graphics g, int x, int y, byte chr)
	{
		byte b = charToGlyph(chr);
		g.drawRegion(ImageAssets.getFontImage(), b*GLYPH_WIDTH, 0, GLYPH_WIDTH, GLYPH_HEIGHT, 0, x, y,
				Graphics.TOP | Graphics.LEFT);
	}
	
	private static byte charToGlyph(byte c) {
		byte b;
		// Digits map to 0..9, ':' to 10, '.' to 11, '@' to 12, 'A'..'Z' to 13..38, '-' to 40, and
		// anything else, space included, to 39.
		if (c>='0' && c<='9') {
			b = (byte)(c - '0');
		} else if (c>='A' && c<='Z') {
			b = (byte)(c + 13 - 'A');
		} else if (c==':') {
			b = 10;
		} else if (c=='.') {
			b = 11;
		} else if (c=='@') {
			b = 12;
		} else if (c=='-') {
			b = CHAR_DASH;
		} else {
			b = CHAR_FALLBACK;
		}
		return b;
	}
	
	private static int[] imageBuffer = null;
	public static int[] getPixels(Image img) {
		int width = img.getWidth();
		int height = img.getHeight();
		if (imageBuffer==null || imageBuffer.length!=img.getWidth()*img.getHeight()) {
			imageBuffer = new int[img.getWidth()*img.getHeight()];
		}
		
		img.getRGB(imageBuffer, 0, width, 0, 0, width, height);
		
		// Opaque-ish pixels become faint translucent black, turning the image into a shadow
		// silhouette.
		for (int i=0; i<imageBuffer.length; i++) {
			if (imageBuffer[i]<0)
				imageBuffer[i] = 0x40000000;
		}
		
		return imageBuffer;
	}
	
	static int[] barColors = {
		0xFD813A, 0xFC8B43, 0xFB9C52, 0xFAAD60, 0xFB9C52, 0xFC8B43,
	};
	
	static int hueAngle = 0;
	
	public static void drawRainbowArc(Graphics g, int width, int height) {
		// A bounding box twice the area's size, offset by half, centres the ellipse on the area's
		// centre.
		int dx = 2*width, dy = 2*height;
		int x2 = g.getClipWidth(), y2 = g.getClipHeight();
		g.setClip(0, 0, width, height);
		g.setColor(0, 0, 0);
		g.fillRect(width - 1, 0, 1, dy);
		// Each of the six bands spans 31 degrees, overlapping to avoid gaps, and has a twin 180
		// degrees away. hueAngle rises by one per band, so band i starts i degrees later too; e.g.
		// from 0, the bands start at 0, 31 and 62.
		for (int i=0; i<barColors.length; i++) {
			g.setColor(barColors[i]);
			int offset = hueAngle;
			g.fillArc(-width/2, -height/2, dx, dy, offset + 30*i, 31);
			g.fillArc(-width/2, -height/2, dx, dy, (offset + 180) % 360 + 30*i, 31);
			hueAngle = (hueAngle + 1) % 180;
		}
		g.setClip(0, 0, x2, y2);
	}
	
	public static void drawTitle(Graphics g, int x, int y) {
		Image img = ImageAssets.getDiamondImage();
		// In MIDP, an anchor of 0 is treated as TOP|LEFT.
		g.drawImage(img, x, y, 0);
	}
	
	/**
	 * The 64 entries cover one sine period: entry k is sin(2*pi*k/64), so indices must stay within
	 * 0..63.
	 */
	public static double[] sinTable = {0.0, 0.0980171403295606, 0.19509032201612825, 0.29028467725446233, 0.3826834323650898,
		0.47139673682599764, 0.5555702330196022, 0.6343932841636455, 0.7071067811865475, 0.7730104533627369,
		0.8314696123025452, 0.8819212643483549, 0.9238795325112867, 0.9569403357322089, 0.9807852804032304,
		0.9951847266721968, 1.0, 0.9951847266721969, 0.9807852804032304, 0.9569403357322089, 0.9238795325112867,
		0.881921264348355, 0.8314696123025453, 0.7730104533627371, 0.7071067811865476, 0.6343932841636455,
		0.5555702330196022, 0.47139673682599786, 0.3826834323650899, 0.2902846772544624, 0.1950903220161286,
		0.09801714032956083, 1.2246467991473532e-16, -0.09801714032956059, -0.19509032201612836,
		-0.2902846772544621, -0.38268343236508967, -0.47139673682599764, -0.555570233019602, -0.6343932841636453,
		-0.7071067811865475, -0.7730104533627367, -0.8314696123025452, -0.8819212643483549, -0.9238795325112865,
		-0.9569403357322088, -0.9807852804032303, -0.9951847266721969, -1.0, -0.9951847266721969,
		-0.9807852804032304, -0.9569403357322089, -0.9238795325112866, -0.881921264348355, -0.8314696123025455,
		-0.7730104533627369, -0.7071067811865477, -0.6343932841636459, -0.5555702330196022, -0.4713967368259979,
		-0.3826834323650904, -0.2902846772544625, -0.19509032201612872, -0.0980171403295605};
	
	public static void drawWave(Graphics g, byte[] str, int x, int y, int startAngle1, int startAngle2, int bounceWidth, int bounceHeight) {
		for (int i = 0; i < str.length; i++) {
			// Offsets run from 0 to 2*bounceWidth; e.g. bounceWidth 4 at index 16 gives
			// (int)(0.5+4+4)=8.
			int bdx = (int)(0.5 + sinTable[startAngle1]*bounceWidth + bounceWidth);
			int bdy = (int)(0.5 + sinTable[startAngle2]*bounceHeight + bounceHeight);
			drawGlyph(g, x + i*8 + bdx, y + bdy, str[i]);
			// & 63 wraps the index; the vertical phase steps twice as fast, so y does two cycles
			// per x cycle.
			startAngle1 = (startAngle1 + 1) & 63;
			startAngle2 = (startAngle2 + 2) & 63;
		}
	}
	
	public static String padNumber(int points, int len) {
		// Zeros are inserted at the front up to len, e.g. (42,5) gives "00042"; longer numbers are
		// returned unchanged, and a minus sign ends up after the zeros, so (-5,3) gives "0-5".
		StringBuffer buffer = new StringBuffer("" + points);
		int numZeroes = len - buffer.length();
		for (int i=0; i<numZeroes; i++)
			buffer.insert(0, '0');
		return buffer.toString();
	}
}
