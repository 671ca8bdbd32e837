/**
 * Runs a spinning entity through a small state machine. State 0 turns the node about y by tick
 * plus a frame counter and, once y passes 75000, resets it to 3000 above its spawn height. Zero
 * hull disables the projector and enters state 3, passing behavior a node-mapped offset. When
 * behavior is done or absent, state 4 resets the entity on the next update.
 */
public final class MovingEntity extends Entity
{
	private int elapsed, oX, oY, oZ, frameCounter;
	
	public MovingEntity( int id, boolean visible, Projector projector, Node2 node, int x, int y,
			int z )
	{
		super( id, visible, projector, node, x, y, z );
		this.oX = x;
		oY = y + 3000;
		this.oZ = z;
		reset();
		// This runs after reset, so the first pass starts at a random height below 75000 rather
		// than at the start height.
		node.setPosition( x, Display2.random.nextInt( 75000 ), z );
		node.setScale( 8192, 8192, 8192);
		node.setRotation( -1024, 0, 0 );
	}
	
	public final void reset()
	{
		state = 0;
		setVisible( true );
		node.setPosition( oX, oY, oZ );
		frameCounter = 0;
		stage.setHull( stage.maxHull );
	}
	
	public final void update(long tick)
    {
		elapsed = (int)tick;
		
		if( stage.hull <= 0 && state != 3 && state != 4 )
		{
			camera.reset();
			stage.enabled = false;
			state = 3;
			
			if( behavior != null )
			{
				offset = node.mapVector( offset );
				behavior.setTarget( offset.xComponent, offset.yComponent, offset.zComponent );
			}
		}
		
		switch( state )
		{
			case 0:
				node.setAngles( 0, elapsed + frameCounter++, 0 );
				
				if( node.getY() > 75000 )
				{
					reset();
					return;
				}
			
			break;
				
			case 3:
				if( behavior != null )
				{
					if( behavior.isDone() )
					{
						state = 4;
						return;
					}
				}
				
				else
				{
					state = 4;
					return;
				}
			
			break;
			
			case 4:
				reset();
		}
	}
	
	public final void removeFromGame()
	{
		if( state != 4 && state != 3 )
		{
			super.removeFromGame();
		}
		
		if( state == 3 && behavior != null )
		{
			behavior.tick( elapsed );
		}
	}
	
	public final boolean contains(int eventType, int eventData, int param)
    {
        return false;
    }
}
