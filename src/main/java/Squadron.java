public class Squadron extends Node2
{
	public Layer2 model;
	public Node2[] children;
	public Node2 anchor;
	public static Vector3D scratch2;
	
	/**
	 * Builds one child node per model segment, each a frame of particleNode with renderOrder 2.
	 * With a null particleNode children stays null and animate2 only refreshes the model.
	 */
	public Squadron( Layer2 spriteNode, Node2 particleNode, int mode )
	{
		this.model = spriteNode;
		scratch2 = new Vector3D();
		
		if( particleNode == null )
		{
			this.children = null;
			return;
		}
		else
		{
			// Sized from model.segments so that animate2 can index children with the same i it
			// uses for segments.
			this.children = new Node2[this.model.positions.length];
			
			for( int i=0; i < this.children.length; i++)
			{
				this.children[i] = (Node2)particleNode.createFrame();
				this.children[i].renderOrder = 2;
			}
		}
	}
	
	public void dispose()
	{
		model.release();
		this.model = null;
	}
	
	public final void accept( Script g )
	{
		
	}
	
	public final ActionListener createFrame()
	{
		return null;
	}
	
	public void animate2()
	{
		// Refresh the model and apply its segments to the child nodes.
		this.model.refresh();
		
		if( model.changed && children != null )
		{
			int stillnum = 0;

			// Segments of type 50000 get no applySegment and no submit, so their child keeps its
			// last state.
			for( int i=0; i < this.model.positions.length; i++ )
			{
				// Segments of type 50000 are skipped and counted as still.
				if( model.positions[i].zComponent != Layer2.PARKED )
				{
					children[i].setPosition( model.positions[i] );
				
					// Orient particles.
					Squadron.scratch2.setFrom( model.velocities[i] );
					Squadron.scratch2.normalize();
					children[i].matrix.lookAt( Squadron.scratch2 );
					
					Display2.renderer.add( children[i] );
				}
				else
				{
					stillnum++;
				}
			}
		
			// Once every joint is still, clear the changed flag.
			if( stillnum >= this.model.positions.length )
			{
				this.model.changed = false;
			}
		}
	}
	
	public void update( long millis )
	{
		this.model.update( millis );
	}
}
