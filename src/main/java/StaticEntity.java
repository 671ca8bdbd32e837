/**
 * Fixed scene object whose position, stored apart from the node, is handed out as its bounds.
 */
public class StaticEntity extends Entity 
{
	public int posX2;
	public int posY2;
	public int posZ2;
	public static Vector3D scratchVector = new Vector3D();
	/** Collision shapes of the parts, tested by subclasses in containsPoint. */
	public Shape[] shapes;
	
	
	public StaticEntity( int id, Node2 node, int x, int y, int z )
	{
		// Fixed 2000 projector distance for every static object.
		super( id, false, new Projector( 2000.0F, 0, 0), node, x, y, z );
		posX2 = x;
		posY2 = y;
		posZ2 = z;
	}
	
	/** For objects with their own projector, such as the fish. */
	public StaticEntity( int id, boolean visible, Projector stage, Node2 node, int x, int y, int z )
	{
		super( id, visible, stage, node, x, y, z );
		posX2 = x;
		posY2 = y;
		posZ2 = z;
	}
	
	/** Height the object was spawned at. */
	public int spawnY;
	/** False once the object has been caught or turned into something else. */
	public boolean intact;
	/** The camera that relativePos is measured from. */
	public Camera body;
	/** Position relative to body. */
	public Vector3D relativePos = new Vector3D();
	
	/** An inactive object's projector stops working, so it no longer updates or gets hit. */
	public final void setActive(boolean active)
	{
		stage.enabled = active;
	}
	
	public void update(long elapsedTime)
	{
		
	}
	
	/**
	 * Fills and returns the caller's vector, so no new object is made per call.
	 */
	public Vector3D getBounds(Vector3D referencePos )
	{
		referencePos.set(posX2, posY2, posZ2);
		return referencePos;
	}
	
	public void removeFromGame()
	{
		Display2.renderer.add(node);
	}
	
	public boolean contains(int eventType, int eventData, int param)
    {
        return false;
    }
	
	
}
