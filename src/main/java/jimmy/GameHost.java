/*
 * Interface for anything that exposes a sprite array and spawns sprites by id.
 */
package jimmy;

public interface GameHost {
	public Sprite2[] getSprites();

	public void spawnSprite(Sprite2 sprite, int id);
}
