/**
 * Models a damageable part with hull, shield and armour pools, each mirrored as a whole percent of
 * its maximum, plus optional slot groups of Layer2 timers and child and follower projectors.
 * applyDamage takes shield, then armour, then hull, while damageShield and damageArmor hit one
 * pool or, when it is empty, the hull. Setting layers recomputes the active group and slot as the
 * enabled layer with the longest interval, which getSlotRatio reports. updateLayer fires the
 * layers whose elapsed time passed their interval. The later block forwards other names to these
 * methods.
 */
public final class Projector
{
	// Components
	public Layer2 layers[][]; // Layer groups, one array per slot
	/**
	 * setChildren also hands this array to every layer already stored.
	 */
	public Projector projectors[]; // Children
	public Projector backProjectors[]; // Other projectors
	// Properties
	public float speed; // Speed multiplier
	public int hull; // Hull value
	public int maxHull; // Max hull value
	public int shield; // Shield value
	private int maxShield; // Max shield value
	public int armor; // Armor value
	private int maxArmor; // Max armor value
	public int slotCount; // Max number of slots
	/**
	 * Whole percents recomputed by updatePercents after every pool change except damageHull.
	 */
	public int hullPercent;
	public int shieldPercent;
	public int armorPercent;
	private int limits[];
	private int timer;
	// States
	public boolean enabled; // Is this projector working
	private boolean damageable; // Can this projector take damage
	// Temporary values
	public FixedMatrix transform; // Transformation matrix
	private Vector3D scratch; // Scratch vector 
	// Links
	public Entity entity; // The entity we are attached to
	public boolean flagged;
	/**
	 * Chosen by updateActive; getSlotRatio reads the active slot only for the active group.
	 */
	public int activeSlot; // active slot in group
	public int activeGroup; // active group
	public boolean broken; // Set when a killing hit empties the hull
	
	
	
	public Projector( float f, int hull, int slotCount ) 
	{
		scratch = new Vector3D();
		// updatePercents runs before the shield and armour maxima are set; with a maximum of 0 the
		// float division gives NaN, which the int cast turns into 0.
		speed = f; this.hull = hull; maxHull = hull; updatePercents();
		// A projector built with no slots keeps layers null, and every layer method then returns
		// early.
		this.slotCount = slotCount; if( slotCount > 0 )
			this.layers = new Layer2[ slotCount ][];
		this.transform = new FixedMatrix();
		enabled = true; damageable = true;
		this.limits = new int[ 6 ]; this.limits[ 0 ] = 1000000;
		entity = null;
		flagged = false;
		this.broken = false;
	}
	
	/**
	 * False when the projector has no entity.
	 */
	public final boolean isPaused() { if( entity != null ) return entity.paused; return false; }
	
	public final void setSpeed( int i ) { speed = i; }
	
	/**
	 * Replaces the children; layers stored later by setLayer do not get this array until it is set
	 * again.
	 */
	public final void setChildren( Projector children[] ) 
	{
		this.projectors = children; 
		if( layers != null )
		{
			for( int i = 0; i < layers.length; i++ )
			{
				if( layers[ i ] != null )
				for( int j = 0; j < layers[ i ].length; j++ )
					if( layers[ i ][ j ] != null ) layers[ i ][ j ].projectors = this.projectors;
			}
		} 
	}
	
	/**
	 * Replaces all children with a one-element array; addChildren is the appending form.
	 */
	public final void addChild( Projector child ) 
	{
		Projector kids[] = new Projector[ 1 ]; kids[ 0 ] = child;
		setChildren( kids );
	}
	
	/**
	 * Appends after the current children in order, e.g. 2 existing plus 3 new give 5, the existing
	 * ones first.
	 */
	public final void addChildren( Projector children[] )
	{
		if( this.projectors == null ) this.setChildren( children );
		else 
		{
			Projector kids[] = new Projector[ this.projectors.length + children.length ];
			for( int i = 0; i < this.projectors.length; i++ ) kids[ i ] = this.projectors[ i ];
			for( int i = 0; i < children.length; i++ ) kids[ this.projectors.length + i ] = children[ i ];
			setChildren( kids );
		}
	}
	
	
	public final Projector getChild( int i ) { return this.projectors[ i ]; }
	
	/**
	 * setHull raises maxHull when the value exceeds it, while setShield and setArmor cap at their
	 * maxima; the setMax methods also refill the pool.
	 */
	public final void setHull(int i) { this.hull = i; if( this.hull > this.maxHull ) this.maxHull = this.hull; updatePercents(); }
	public final void setShield(int i) { this.shield = i; if( this.shield > this.maxShield ) this.shield = this.maxShield; updatePercents(); }
	public final void setArmor(int i) { this.armor = i; if( this.armor > this.maxArmor ) this.armor = this.maxArmor; updatePercents(); }
	public final void setMaxHull(int i) { this.maxHull = i; this.hull = this.maxHull; updatePercents(); }
	public final void setMaxShield(int i) { this.maxShield = i; this.shield = this.maxShield; updatePercents(); }
	public final void setMaxArmor(int i) { this.maxArmor = i; this.armor = this.maxArmor; updatePercents(); }

	public final int getTotal() { return this.shield + this.armor + this.hull; }

	/**
	 * Adds one up to the maximum, e.g. max 10 and shield 9 give 10; a shield above the maximum is
	 * pulled down to it.
	 */
	public final void increaseShield() { if(this.shield + 1 < this.maxShield ) this.shield++; else this.shield = this.maxShield; updatePercents(); }
	public final void increaseHull() { if( this.hull + 1  < this.maxHull ) this.hull++; else this.hull = this.maxHull; updatePercents(); }
	
	private void updatePercents() 
	{
		this.hullPercent = (int)( ( (float)this.hull / (float)this.maxHull ) * 100.0f );
		this.shieldPercent = (int)( ( (float)this.shield / (float)this.maxShield ) * 100.0f );
		this.armorPercent = (int)( ( (float)this.armor / (float)this.maxArmor ) * 100.0f );
	}
	
	public final void setScratch( int x, int y, int z ) { scratch.xComponent = x; scratch.yComponent = y; scratch.zComponent = z; }
	
	/**
	 * Progress of a slot group as elapsed/interval of its active slot, or of slot 0 for other
	 * groups; 0 when there are no layers or the group is empty.
	 */
	public final float getSlotRatio( int i ) 
	{ 
		if( layers != null )
		{
			Layer2 layer = null;
			if( layers[ i ] == null ) return 0.0f;
			if( i == this.activeGroup ) layer = layers[ i ][ activeSlot ]; else layer = layers[ i ][ 0 ];
			if( layer != null ) return (float)layer.elapsed / (float)layer.interval; 
		}
		return 0.0f;
	}
	
	/**
	 * An empty armour passes the full value to the hull; otherwise the excess is lost, e.g. armour
	 * 5 hit by 8 leaves armour 0 and the hull untouched. Nothing happens while disabled or not
	 * damageable.
	 */
	public final void damageArmor( int value )
	{
		if( damageable && enabled )
		{
			if( armor <= 0 ) damageHull( value );
			else armor -= value; if( armor < 0 ) armor = 0;
			updatePercents();
		}
	}
	
	public final void damageShield( int value )
	{
		if( damageable && enabled )
		{
			if( shield <= 0 ) damageHull( value );
			else shield -= value; if( shield < 0 ) shield = 0;
			updatePercents();
		}
	}
	
	/**
	 * Clamps at 0 but leaves the percents and the broken flag alone; changeHull is the form that
	 * refreshes the percents.
	 */
	public final void damageHull( int value )
	{
		hull -= value; if( hull < 0 ) hull = 0;
	}
	
	/**
	 * Excess spills from shield to armour to hull, e.g. shield 10, armour 5 and hull 50 hit by 30
	 * leave 0, 0 and 35. broken is set only when kill is true and the hit drives the hull below
	 * zero; landing on exactly 0 does not set it.
	 */
	public final void applyDamage( int value, boolean kill )
	{
		if( damageable && enabled )
		{
			int diff = shield - value;
			if( diff < 0 ) 
			{
				shield = 0;
				diff = armor - -diff;
				if( diff < 0 ) 
				{
					armor = 0; hull -= -diff;
				} else armor = diff;
			} else shield = diff;
			if( hull < 0 ) 
			{
				hull = 0;
				if( kill ) broken = true;
			}
			updatePercents();	
		}
	}
	
	public final void damage( int value ) 
	{
		applyDamage( value, false );
	}
	
	public final Vector3D getPosition( Vector3D target ) { return transform.getTranslation( target ); }
	
	public final boolean isHullDepleted() { return hull <= 0; }
	
	/**
	 * A type outside 0..slotCount-1 is ignored, but the active slot is recomputed either way.
	 */
	public final void setLayer( Layer2 layer, int type )
	{
		if( layers == null ) return;
		if( type < slotCount &&  type >= 0 )
		{
			layers[ type ] = new Layer2[  1 ];
			layers[ type ][ 0 ] = layer;
		}
		updateActive();
	}
	
	public final void setLayers( Layer2 layers[], int type )
	{
		if( this.layers == null ) return;
		if( type < this.slotCount &&  type >= 0 )
		{
			this.layers[ type ] = new Layer2[ layers.length ];
			// Stores the caller's array itself, so later changes to it show in this group.
			this.layers[ type ] = layers;
		}
		updateActive(); 
	}
	
	/**
	 * Keeps the first enabled layer with the largest interval over all groups; if none is enabled,
	 * activeSlot is 0 and activeGroup keeps its old value.
	 */
	private void updateActive()
	{
		int value = 0;
		activeSlot = 0;
		if( layers == null ) return;
		for( int i = 0; i < layers.length; i++ )
		{
			if( layers[ i ] != null )
			for( int j = 0; j < layers[ i ].length; j++ )
			{
				if( layers[ i ][ j ].interval > value && !layers[ i ][ j ].disabled )
				{
					value = layers[ i ][ j ].interval;
					activeGroup = i;
					activeSlot = j;
				}
			}
		} 
	}
	
	/**
	 * With layers null, setLayer and setLayers return early and store nothing.
	 */
	public final void clearLayers() { slotCount = 0; layers = null; }

	/**
	 * Reads slot 0 of the group, so that group must have been set.
	 */
	public final int getLayerValue( int type ) { return ( layers[ type ][ 0 ].value ) ; }
	
	public final void resetLayer( int type )
	{
		if( layers == null ) return;
		if( type < layers.length && type >= 0 )
		{
			if( layers[ type ] == null ) return;
			for( int i = 0; i < layers[ type ].length; i++ )
			{
				layers[ type ][ i ].elapsed = 0;
			}
		}
	}
	
	/**
	 * Fires each layer in the group whose elapsed exceeds its interval, and zeroes elapsed only
	 * when trigger reports true, so a layer whose trigger returns false is tried again on the next
	 * call.
	 */
	public final void updateLayer( int type, long delta, boolean charged )
	{
		if( layers == null ) return;
		if( type < layers.length && type >= 0 )
		{
			if( layers[ type ] == null ) return;
			for( int i = 0; i < layers[ type ].length; i++ )
			{
				if( layers[ type ][ i ].elapsed > layers[ type ][ i ].interval ) 
					if( layers[ type ][ i ].trigger( transform, delta, charged ) ) layers[ type ][ i ].elapsed = 0;
			}	
		} 
	}
	
	/**
	 * Adds delta to a timer that is zeroed once it passes 3000.
	 */
	public final void tick( long delta ) 
	{ 
		timer += delta;
		if( timer > 3000 ) 
		{
			timer = 0;
		}
	} 

	// State and calls used by the entities, the vehicle and the objectives
	
	/** Shown on the radar; hidden parts are skipped there and by the projectiles. */
	public boolean visible = true;
	/** Reach of the part: half-size of a ship's contact box, or a unit's sensing range. */
	public int radius;
	/** Projectors of the secondary units, set by the level. */
	public Projector subjects[];
	
	public final void setRadius( int r ) { radius = r; }
	/** The vehicle's defence sets its armour pool, and its bias its shield pool. */
	public final void setRange( int i ) { setMaxArmor( i ); }
	public final void setBias( int i ) { setMaxShield( i ); }
	/**
	 * setIndex raises the hull maximum like setHull; setOffset and setFlags cap at the shield and
	 * armour maxima.
	 */
	public final void setIndex( int i ) { setHull( i ); }
	public final void setOffset( int i ) { setShield( i ); }
	public final void setFlags( int i ) { setArmor( i ); }
	/** Maps a world point into this part's space, in place; the radar uses it. */
	public final Vector3D projectPoint( Vector3D point ) { return transform.inverseTransformPoint( point ); }
	public final void setSize( int r ) { setRadius( r ); }
	public final void setLimit( int i ) { setMaxHull( i ); }
	/**
	 * The float form truncates toward zero.
	 */
	public final void setLimit( float f ) { setMaxHull( (int)f ); }
	public final void onHit( int i ) { setHull( i ); }
	public final void changeShield( int value ) { damageShield( value ); }
	/** Takes value from the hull and refreshes the percents. */
	public final void changeHull( int value ) { damageHull( value ); updatePercents(); }
	public final void pulse() { increaseShield(); }
	public final void flush() { increaseHull(); }
	/**
	 * Sum of shield, armour and hull.
	 */
	public final int getSpeedLimit() { return getTotal(); }
	public final float getFraction( int i ) { return getSlotRatio( i ); }
	public final int flagAt( int type ) { return getLayerValue( type ); }
	public final void clearAt( int type ) { resetLayer( type ); }
	public final void advance( int type, long delta, boolean charged ) { updateLayer( type, delta, charged ); }
	public final void setSegment( Layer2 layer, int type ) { setLayer( layer, type ); }
	public final void setSegments( Layer2 layers[], int type ) { setLayers( layers, type ); }
	/**
	 * Replaces the group with this single layer, like setLayer.
	 */
	public final void addLayer( Layer2 layer, int type ) { setLayer( layer, type ); }
	public final void update( long delta ) { tick( delta ); }
	public final void step( int delta ) { tick( delta ); }
	/**
	 * attach appends children, attachTargets replaces them, and attachTo replaces them with one.
	 */
	public final void attach( Projector children[] ) { addChildren( children ); }
	public final void attachTargets( Projector children[] ) { setChildren( children ); }
	public final void attachTo( Projector child ) { addChild( child ); }
	/** The followers are handed to the layers too, since the shots and catches reach them. */
	public final void attachFollowers( Projector followers[] ) 
	{
		this.backProjectors = followers;
		if( layers != null )
		for( int i = 0; i < layers.length; i++ )
			if( layers[ i ] != null )
			for( int j = 0; j < layers[ i ].length; j++ )
				if( layers[ i ][ j ] != null ) layers[ i ][ j ].followers = followers;
	}
	public final Projector getProjector( int i ) { return getChild( i ); }
	public final Projector getWaypoint( int i ) { return getChild( i ); }
	public final Projector getNode( int i ) { return getChild( i ); }
	public final Vector3D getAimPoint( Vector3D target ) { return getPosition( target ); }
	public final Vector3D project( Vector3D target ) { return getPosition( target ); }
	/**
	 * Both are true once the hull is 0 or below.
	 */
	public final boolean isDestroyed() { return isHullDepleted(); }
	public final boolean isDone() { return isHullDepleted(); }
	/** A part that cannot take damage blocks the projectiles aimed at it. */
	public final boolean isBlocked() { return !damageable; }
	/** The part's entity has reached its active state, e.g. a caught fish. */
	public final boolean isReady() { return entity != null && entity.isActive(); }
	/** A waypoint is occupied while the entity that uses it is active. */
	public final boolean isOccupied() { return isReady(); }
}
