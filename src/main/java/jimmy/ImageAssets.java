/*
 * Loads the game's PNG images from the classpath into shared static fields and hands them out
 * through static getters. Creating an ImageAssets instance is what fills the fields, so it must
 * happen before any getter is used; until then every getter except getHappyImage returns null. All
 * loading goes through loadImage, which returns null instead of throwing when a file cannot be
 * read.
 */
package jimmy;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageAssets {
	
	/**
	 * Public constants for other classes; nothing in this class reads them.
	 */
	public static final int TILE_SIZE = 16;
	public static final int HUD_ICON = 7;
	public static final int MENU_ICON = 11;
	public static final int PAUSE_ICON = 10;

	/**
	 * Each image field is shared by every caller and stays null if its file failed to load.
	 */
	static Image BLOCKS_IMAGE;
	static Image ITEMS_IMAGE;
	static Image BUBBLES_IMAGE;
	static Image JIMMY_IMAGE;
	static Image FIONA_IMAGE;
	static Image POINTS_IMAGE;
	static Image BULLETS_IMAGE;
	static Image YELLOW_IMAGE;
	static Image LADYBUG_IMAGE;
	static Image BLOPS_IMAGE;
	static Image EYE_IMAGE;
	static Image HEART_IMAGE;
	static Image DIAMOND_IMAGE;
	static Image STARS_IMAGE;
	static Image MAGNET_IMAGE;
	static Image FONT_IMAGE;
	static Image LOGO_IMAGE;
	static Image JIMMYLOGO_IMAGE;
	
	/**
	 * Building a second instance reloads every file and replaces all the shared images.
	 */
	public ImageAssets() {
		loadImages();
	}

	public static Image getBlocksImage() {
		return BLOCKS_IMAGE;
	}

	public static Image getItemsImage() {
		return ITEMS_IMAGE;
	}

	public static Image getEyeImage() {
		return EYE_IMAGE;
	}


	public static Image getJimmyImage() {
		return JIMMY_IMAGE;
	}

	public static Image getHappyImage() {
		// This getter caches nothing and reads the file again on each call, so it works before
		// construction but returns a new Image, or null, every time.
		return loadImage("happy");
	}
	public static Image getFionaImage() {
		return FIONA_IMAGE;
	}

	public static Image getBubblesImage() {
		return BUBBLES_IMAGE;
	}
	
	public static Image getPointsImage() {
		return POINTS_IMAGE;
	}
	
	public static Image getBulletsImage() {
		return BULLETS_IMAGE;
	}
	
	public static Image getBlopsImage() {
		return BLOPS_IMAGE;
	}
	public static Image getYellowImage() {
		return YELLOW_IMAGE;
	}
	public static Image getLadybugImage() {
		return LADYBUG_IMAGE;
	}
	public static Image getHeartImage() {
		return HEART_IMAGE;
	}
	public static Image getDiamondImage() {
		return DIAMOND_IMAGE;
	}
	public static Image getStarsImage() {
		return STARS_IMAGE;
	}
	public static Image getMagnetImage() {
		return MAGNET_IMAGE;
	}
	public static Image getFontImage() {
		return FONT_IMAGE;
	}
	public static Image getLogoImage() {
		return LOGO_IMAGE;
	}
	public static Image getJimmyLogoImage() {
		return JIMMYLOGO_IMAGE;
	}
	
	/**
	* Loads in the needed graphics from the JAR file.
	*/
	private void loadImages() {
		// Load images
		BLOCKS_IMAGE = loadImage( "blocks" );
		ITEMS_IMAGE = loadImage( "items" );
		JIMMY_IMAGE = loadImage( "jimmy" );
		FIONA_IMAGE = loadImage("fiona");
		BUBBLES_IMAGE = loadImage("bubbles");
		POINTS_IMAGE = loadImage("points");
		BULLETS_IMAGE = loadImage("bullets");
		YELLOW_IMAGE = loadImage("yellow");
		LADYBUG_IMAGE = loadImage("ladybug");
		BLOPS_IMAGE = loadImage("blops");
		EYE_IMAGE = loadImage("eye");
		HEART_IMAGE = loadImage("heart");
		DIAMOND_IMAGE = loadImage("diamond");
		STARS_IMAGE = loadImage("stars");
		MAGNET_IMAGE = loadImage("magnet");
		FONT_IMAGE = loadImage("font");
		LOGO_IMAGE = loadImage("logo");
		JIMMYLOGO_IMAGE = loadImage("jimmylogo");
	}

	/**
	* Loads in an image from the JAR file.
	*
	* @param name The name of the file to load in
	* @return Image read in, or null if loading failed
	*/
	public static Image loadImage( String name ) {
		Image img = null;
		try {
			// The name becomes a classpath resource path, so "blocks" gives
			// /jimmy/images/blocks.png.
			img = Image.createImage( "/jimmy/images/" + name + ".png" );
		} catch( IOException e ) {
			// Only IOException is caught here; the error is printed and the caller gets null.
			System.out.println( "Error while loading "+name );
			e.printStackTrace();
			}
		return img;

	}
}
