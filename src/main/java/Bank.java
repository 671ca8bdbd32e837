/**
 * Static helpers for cargo prices, distances and travel time; the two Vector3D fields are shared
 * scratch, so travelTime must not run on two threads at once.
 */
public final class Bank 
{   
	private static  Vector3D v3d_1;
	private static  Vector3D v3d_2;
	
	private static  boolean flags[];
	
	static 
	{
		v3d_1 = new Vector3D();
		v3d_2 = new Vector3D();
		
		// Holds 200 flags by default; setFlags replaces the array, so valid indices for setFlag
		// follow whatever array was set last.
		flags = new boolean[ 200 ];
	}
		
	public static final GameState getState( int id ) { return MapLoader.loadState( id ); }
	
	public static final void setFlags(boolean flags[]) { Bank.flags = flags; }
	
	public static final boolean[] getFlags() { return flags; }
	
	public static final void setFlag( int i ) { flags[ i ] = true; }
	
	/**
	 * A depth key as equipment and hulls give it, in metres, held to the 15000..30000 scale that
	 * depthFor and depthPercent map.
	 */
	public static final int resolve( int depth ) { return Math.min( 30000, Math.max( 15000, depth ) ); }
	
	/*-------------- Price calculations -----------------*/
	
	public static final int depthFor( int percent ) 
	{ 
		// Maps 0..100 percent onto 15000..30000, e.g. 50 gives 15000 + 7500 = 22500; negative
		// percents fall below 15000.
		return 15000 + (int)( ( (float)percent / 100.0f ) * 15000.0f );
	}
	
	public static final int depthPercent( int value ) 
	{ 
		// Inverse of depthFor, clamped to 0..100, e.g. 22500 gives 50 and 40000 gives 100.
		return MathUtil.min( 100, MathUtil.max( 0, (int)( ( value - 15000 ) 
				/ 15000.0f * 100.0f ) ) ); 
	}
	
	/**
	 * Squared distance is shifted into 20.12 fixed point before the fixed sqrt and shifted back;
	 * e.g. a 3,4 offset gives 5 and a score of 95, going negative past 100 units.
	 */
	public static final int distanceScore( int x1, int z1, int x2, int z2 ) { return 100 - ( MathUtil.sqrt( (long)( (x2 - x1) * (x2 - x1) + (z2 - z1) * (z2 - z1) << 12 ) ) >> 12 ); }
	
	public static final int computeDistance( int x1, int z1, int x2, int z2 ) { return ( MathUtil.sqrt( (long)( (x2 - x1) * (x2 - x1) + (z2 - z1) * (z2 - z1) << 12 ) ) >> 12 ); }
	
	/**
	 * Depth is divided by 10 before measuring, so z counts a tenth as much as x and y; each whole
	 * unit of distance costs 18.85 time units.
	 */
	public static final float travelTime( GameState from, GameState to ) { if( from.isSameAs( to ) ) return 0.0f; v3d_1.set( from.posX, from.posY, from.sizeFactor / 10 ); v3d_2.set( to.posX, to.posY, to.sizeFactor / 10 ); v3d_1.subtractAssign( v3d_2 ); int distance = MathUtil.sqrt( (long)( v3d_1.xComponent * v3d_1.xComponent + v3d_1.yComponent * v3d_1.yComponent + v3d_1.zComponent * v3d_1.zComponent << 12 ) ) >> 12; return distance * 18.85f; }  
	
	/**
	 * The creatures of the sea around a station: (species kind, chance %) pairs, nearest habitat
	 * first, a habitat being the origin station of the species' catch (its goods record).
	 */
	public static final byte[] getLayout( GameState from ) { byte quality[] = new byte[ CargoCatalog.getSpecies().length ]; byte items[] = new byte[ CargoCatalog.getSpecies().length ]; byte data[] = new byte[ quality.length * 2 ];
			byte terrain[] = MapLoader.getTerrain(); Unit units[] = CargoCatalog.getItems();
			// Find quality levels
			for( byte i = 0; i < quality.length; i++ ) 
			{ 
				items[ i ] = i; 
				// Each unit row takes four bytes of map data, with its x at offset 1 and its z at
				// offset 2; the score is narrowed to a byte.
				quality[ i ] = (byte)Bank.distanceScore( from.posX, from.posY, terrain[ units[ i ].row * 4 + 1 ], terrain[ units[ i ].row * 4 + 2 ] ); 
				// Scores under 50 are zeroed so distant items drop to the end of the sort and skip
				// the rank penalty.
				if( quality[ i ] < 50 ) quality[ i ]  = 0;
			}  
			boolean sorted = false; 
			// Sort them by quality as a bubble sort
			while( !sorted ) 
			{ 
				sorted = true; 
				for( int i = 1; i < quality.length; i++ ) 
				{ 
					// Sorts descending and swaps items in step so each score keeps its item index.
					if( quality[ i - 1 ] < quality[ i ] ) 
					{  
						byte temp = quality[ i - 1 ]; 
						byte tempB = items[ i - 1 ]; 
	
						quality[ i - 1 ] = quality[ i ]; 
						items[ i - 1 ] = items[ i ]; 
						quality[ i ] = temp; 
						items[ i ] = tempB; 
						sorted = false; 
					} 
				}  
			} 
			// Lower each nonzero score by twice its rank
			for( int i = 0; i < quality.length; i++ ) if( quality[ i ] > 0 ) quality[ i ] -= i * 2;
			// Interleave item index and score
			for( int i = 0; i < data.length; i+=2 ) 
			{ 
				data[ i ] = items[ i / 2 ]; 
				data[ i + 1 ] = quality[ i / 2 ]; 
			} 
			return data; 
	}
}
