/**
 * Evaluates one level goal or trigger against a Level's live state each time check is called with
 * the current frame. A type code picks the test, and param gives its unit index, count or
 * threshold; value and remaining serve only type 13, where remaining tracks how many more matching
 * ships are needed. Any subConditions are ANDed first. If all of them pass, the condition is true
 * without its own test. If any fails, types 0 to 6 report false while types 7 and above still run
 * their own test.
 */
public final class Condition
{
	private int type, param, value;
	private Level context;
	private Condition[] subConditions;
	public int remaining;
	
	public Condition( int type, int param, Level context )
	{
		this.type = type;
		this.param = param;
		this.context = context;
	}
	
	public Condition( int type, int param, int value, Level context )
	{
		this( type, param, context );
		this.value = value;
		
		// remaining starts at the full target and is refreshed on each type 13 check.
		if( type == 13 )
		{
			remaining = value;
		}
	}
	
	public final boolean check( int curFrame )
	{
		boolean pass = true;
		
		if ( subConditions != null )
		{
			for ( int i = 0; i < subConditions.length; i++ )
			{
				pass = pass && subConditions[i].check( curFrame );
			}
			
			if ( pass )
			{
				return true;
			}
		}
		
		// Each type tests a different level state; param usually selects a unit or threshold
		switch (type)
		{
			case 0:
				return pass && context.pendingCount == 0;
			
			case 1:
				return pass && context.primaryUnits[param].isActive();
			
			case 2:
				return pass && context.route.getCurrent().paused2;
			
			case 3:
				// The test is strict, so param 100 first passes at frame 101.
				return pass && curFrame > param;
			
			case 4:
				return pass && context.objectives[param].triggered;
			
			case 5:
				return pass && context.remainingTargets == 0;
			
			case 6:
				return pass && context.secondaryUnits[param].isActive();
			
			case 7:
			{
				Entity[] list =context.primaryUnits;
				int cnt = 0;
				
				// Only the first param primary units are checked, so param 0 is always true.
				for ( int i = 0; i < param; i++ )
				{
					if ( list[i].isActive() ) 
					{
						cnt++;
					}
				}
				
				return cnt == param;
			}
			
			case 8:
			{
				Entity[] units = context.playerUnits;
				int count = 0;
				
				for ( int i = 0; i < units.length; i++ )
				{
					if ( units[i].isActive() )
					{
						count++;
					}
				}
				
				// The count must be strictly more than param, so param 0 needs one active unit.
				return count > param;
			}
			
			case 9:
			{
				Entity[] list =context.playerUnits;
				int cnt = 0;
				
				for ( int i = 0; i < list.length; i++ )
				{
					if ( ( (Ship)list[i] ).isCaptured )
					{
						cnt++;
					}
					
					// This scans indices 0 to param, so param 2 needs two captures among the first
					// three ships; a list shorter than param + 1 ends at false.
					if( i >= param )
					{
						return cnt >= param;
					}
				}
				
				break;
			}
			
			case 10:
			{
				Entity[] list =context.playerUnits;
				
				for ( int i = 0; i < list.length; i++ )
				{
					if ( list[i].isActive() && !( (Ship)list[i] ).isCaptured )
					{
						return true;
					}
					
					// Only the first param + 1 ships are examined; an empty list gives false.
					if( i >= param )
					{
						return false;
					}
				}
				
				break;
			}
			
			case 11:
				return( (Station)context.primaryUnits[param] ).canLeave();
			
			case 12:
				return( (Station)context.primaryUnits[param] ).fellIntoPit;
			
			case 13:
			{
				Entity[] units = context.playerUnits;
				int count = 0;
				
				for ( int i = 0; i < units.length; i++ )
				{
					Ship ship = (Ship)units[i];
					
					if ( ship.species.index == param && ( units[i].isActive() || ( (Ship)units[i] ).isCaptured ) )
					{
						count++;
					}
				}
				
				// remaining can go below zero, e.g. value 3 with count 4 gives -1.
				remaining = value - count;
				
				if ( count >= value )
				{
					return true;
				}
				
				break;
			}
			
			case 14:
				return context.hitCount >= param;
			
			case 15:
				return context.primaryUnits[param].stage.enabled;
			
			case 16:
			{
				Entity[] stations = context.primaryUnits;
				
				// An empty station list passes.
				for ( int i = 0; i < stations.length; i++ )
				{
					if ( !( (Station)stations[i] ).canLeave() )
					{
						return false;
					}
				}
				
				return true;
			}
			
			case 17:
			{
				Entity[] stations = context.primaryUnits;
				
				for ( int i = 0; i < stations.length; i++ )
				{
					if ( ( (Station)stations[i] ).fellIntoPit )
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public final boolean isTimer()
	{
		if( type == 3 )
		{
			return true;
		}
		
		return false;
	}
}
