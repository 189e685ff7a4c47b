package jimmy;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
	
	public static final int SFX_BUBBLEBURST = 0;
    public static final int SFX_ITEM = 1;
    public static final int SFX_SWOSH = 2;
    public static final int SFX_RESERVED = 3;

	/**
	 * The order must match the SFX_ constants. An index with no file makes playSfx log an error
	 * instead of playing.
	 */
	private String[] SFX_FILES = {
			"bubbleburst",
			"item",
			"swosh"
	};
	// Volume levels of the music and the sfx
	int musicVolume = 10;
	int sfxVolume = 30;
	private Runtime runtime;
	
	// Set to true once all sfx have been loaded.
	public boolean loaded;
	public StringBuffer log;
	/**
	* Sfx players defined as MIDP 2.0 type Player
	*/
	
	private Player musicPlayer;
	Player[] sfxPlayers;
	Player tempPlayer;
	/**
	* Constructor for sound manager
	*
	* @param log Buffer that playback errors are appended to
	*/
	public SoundManager(StringBuffer log) {
	this.log = log;
	runtime = Runtime.getRuntime();
	}
	/**
	* Sets the volume level for sfx. Changes will become active when new sfx
	* are loaded.
	*
	* @param volume Volume level for sfx
	*/
	
	public void setSfxVolume(int volume) {
	sfxVolume = volume;
	}
	/**
	* Sets the volume level for the background music.
	*
	* @param volume Volume level for background music
	*/
	public void setMusicVolume(int volume) {
	musicVolume = volume;
	}
	
	/**
	* Loads in the sfx. The sfx are loaded from .mp3 files
	* stored within the JAR file.
	*/
	public void loadSfx() throws MediaException {
	sfxPlayers = new Player[SFX_FILES.length];
	for (int i = 0; i < SFX_FILES.length; i++) { // Load all sound effects
		// A relative name is resolved against this class's package, so the files live under
		// jimmy/audio/.
		InputStream is = getClass().getResourceAsStream("audio/" + SFX_FILES[i] + ".mp3");
		sfxPlayers[i] = createPlayer(is, sfxVolume, "audio/mpeg");
		sfxPlayers[i].prefetch();
		// Set loop count
		sfxPlayers[i].setLoopCount(1);

	}
	
	// If any effect fails to load, the exception leaves this false and later entries stay null.
	loaded = true;
	}
	/**
	* Plays a sound effect from the sfx players on a separate thread.
	*
	* @param sfxIndex Index of the sfx to play
	*/
	public void playSfx(final int sfxIndex) {
	    
	    // start() runs on its own thread so the caller does not wait on the media system. Errors
	    // go to log, not to the caller.
	    Thread thread = new Thread() {
	     public void run(){
		    try {
			    sfxPlayers[sfxIndex].start();
		    } catch (Exception e) {
			    log.append("playsfx() problem playing sound " + e + "\n");
		    }
	         }
		};
	    
	    thread.start();
	}
	public void playMusic(){
	    try{
		    if(musicPlayer == null){
			    // The player is created once and reused, and -1 makes it loop until stopMusic().
			    musicPlayer = createPlayer(getClass().getResourceAsStream("audio/level_2_8.mp3"), musicVolume, "audio/mpeg");
		    }
		    musicPlayer.setLoopCount(-1);
		    musicPlayer.start();
	    }
	    catch(Exception e){
		    e.printStackTrace();
	    }
	}
	/**
	 * playMusic() must have created the player first.
	 */
	public void stopMusic(){
	    try{
		    musicPlayer.stop();
	    }
	    catch(MediaException e){
		    e.printStackTrace();
	    }
	}
	    /*
	* Creates a player utilizing the Mobile Media API of MIDP 2.0 that is
	* returned.
	*
	* @param is The InputStream to read in the audio
	* @param v Volume level for the player created
	* @return Player object for the InputStream
	* @throws MediaException if creation failed
	*/
	private Player createPlayer(InputStream is, int v, String TYPE_MP3) throws MediaException {
	    Player p = null;
	    try {
		    p = Manager.createPlayer(is, TYPE_MP3);
		    
		    p.prefetch();
		    p.realize();
		    
		    // VolumeControl levels run from 0 to 100. A player without the control plays at its
		    // default volume.
		    VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
		    
		    if (vc != null) {
			    
			    vc.setLevel(v);
		    }
		    
		    } catch (Exception e) {
		    
			    e.printStackTrace();
			    // Any failure, including a missing resource, reaches the caller as a
			    // MediaException.
			    throw new MediaException(e.toString());
		    }
		    
		return p;
		
	}
	
}
