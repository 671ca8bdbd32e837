/*
 * Draws a radar overlay for the current level on top of the 3D view. The constructor computes a
 * square zone centred on the screen and loads the bracket and icon images. render is then called
 * each frame. It re-reads the level's unit collections and builds the cargo icon arrays once, when
 * first needed. For each drawable entity it calls projectUnit and reads the result back from the
 * shared public fields screenX, screenY, onScreen and the clamped flags. formatDistance measures
 * from the projector's point to an entity using the local sqrt, and radarMode, read at
 * construction, decides which layers are drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//## Heads up display drawing radar brackets, labels and distances for the units of the current level.

public final class RadarHud
{
	/**
	 * Bounds of a square zone centred on the screen. They are shared by all instances and
	 * overwritten by each constructor. Cargo icons are drawn only for points strictly inside this
	 * zone.
	 */
	private static int zoneLeft, zoneRight, zoneTop, zoneBottom;
	
	/**
	 * Bracket images. The 'in' variants mark on-screen entities and the 'out' variants mark
	 * entities clamped to the radar frame. The 'far' variants mark on-screen entities that lie
	 * outside the 24000-unit box around the projector point.
	 */
	private Image enemyInBracket, enemyOutBracket;
	private Image friendInBracket, friendOutBracket;
	private Image waypointInBracket, waypointOutBracket;
	private Image enemyFarBracket, friendFarBracket;
	private Image landmarkInBracket, landmarkOutBracket;
	private Image creatureInBracket, creatureOutBracket;
	private Image radarLogo0, radarLogo1;
	private Image boxBracket, crateImage;
	
	/**
	 * Cargo icons indexed like units and ships respectively. Each array is built once, on the
	 * first render that needs it, and stays null otherwise.
	 */
	private Image[] unitCargoIcons, targetCargoIcons;
	private Image cargoImage;
	
	//## visibility of current target
	public int screenX, screenY, centerX, centerY;
	/**
	 * Set by projectUnit: true when the projected point lies within 0..screenWidth and
	 * 0..screenHeight before clamping.
	 */
	public boolean onScreen;
	/**
	 * Set by projectUnit to record which edge an off-screen point was pushed to. clampedTop is set
	 * for points past screenHeight and clampedBottom for points above 0, so their screenY ends at
	 * the lower and upper frame edge respectively.
	 */
	public boolean clampedLeft, clampedRight, clampedBottom, clampedTop;
	
	//## the collections of units in the current level
	public Entity[] units, secondaryUnits;
	
	//## target objects for routing
	public Entity[] targets;
	
	/**
	 * Player-side ships from the level; render casts every entry to Ship.
	 */
	public Entity[] ships;
	
	//## location to route to
	public Model target;
	
	//## the current level
	public Level world;
	
	// Various camera transformations.
	private FixedMatrix context = new FixedMatrix();
	/**
	 * Reused scratch vectors. The projection and position calls take them as output arguments and
	 * return them, so each result is assigned back to the field.
	 */
	private Vector3D viewVector = new Vector3D();
	private Vector3D worldPos = new Vector3D();
	private Vector3D scratchA = new Vector3D();
	private Vector3D scratchB = new Vector3D();
	
	/**
	 * Holds the halved projector coordinates inside formatDistance.
	 */
	private Point3 tmpVec = new Point3();
	private int barHeight;
	/**
	 * One label per base-unit index: the player name, a fixed caption and an empty string. render
	 * indexes it with the base-unit loop counter.
	 */
	private String labels[] = new String[3];
	
	/**
	 * Radar setting read once in the constructor. Any value above 0 adds the frame, the tallies,
	 * the secondary and primary units and the off-screen waypoint brackets. Values 2 or 4 add unit
	 * cargo icons, and 3 or 4 add ship cargo icons.
	 */
	private int radarMode;
	
	private String distanceText;
	
	/**
	 * Images for the two tally counters in the top corners of the frame; their file names depend
	 * on the postfix chosen in the constructor.
	 */
	private Image scanInImage,scanOutImage;
	
	public RadarHud( Level level )
	{
		this.world = level;
		this.centerX = Display2.screenWidth / 2;
		this.centerY = Display2.screenHeight / 2;
		
		
		// Example for a 240x320 screen: zoneLeft is 80 and zoneRight 160. Half that span (40) is
		// applied around the vertical centre, giving zoneTop 120 and zoneBottom 200, an 80x80
		// square.
		RadarHud.zoneLeft = Display2.screenWidth / 3;
		RadarHud.zoneRight = Display2.screenWidth - RadarHud.zoneLeft;
		
		RadarHud.zoneTop = (Display2.screenHeight/2) - ((Display2.screenWidth/2) - RadarHud.zoneLeft);
		
		RadarHud.zoneBottom = (Display2.screenHeight / 2) + (Display2.screenWidth/2 - RadarHud.zoneLeft);
		
		labels[0] = GameState2.getPlayerName();
		labels[1] = "S.T.R.E.A.M. OUT";
		labels[2] = "";
		
		// Load various bracket images.
		try
		{
			this.enemyInBracket = ResourceLoader.loadImage("/data/interface/bracket_enemy_in.png");
			this.enemyOutBracket = ResourceLoader.loadImage("/data/interface/bracket_enemy_out.png");
			this.friendInBracket = ResourceLoader.loadImage("/data/interface/bracket_friend_in.png");
			this.friendOutBracket = ResourceLoader.loadImage("/data/interface/bracket_friend_out.png");
			this.waypointInBracket = ResourceLoader.loadImage("/data/interface/bracket_waypoint_in.png");
			this.waypointOutBracket = ResourceLoader.loadImage("/data/interface/bracket_waypoint_out.png");
			this.landmarkOutBracket = ResourceLoader.loadImage("/data/interface/bracket_landmark_out.png");
			this.landmarkInBracket = ResourceLoader.loadImage("/data/interface/bracket_landmark_in.png");
			this.creatureOutBracket = ResourceLoader.loadImage("/data/interface/bracket_creature_out.png");
			this.creatureInBracket = ResourceLoader.loadImage("/data/interface/bracket_creature_in.png");
			this.enemyFarBracket = ResourceLoader.loadImage("/data/interface/bracket_enemy_far.png");
			this.friendFarBracket = ResourceLoader.loadImage("/data/interface/bracket_friend_far.png");
			this.boxBracket = ResourceLoader.loadImage("/data/interface/bracket_box.png");
			this.crateImage = ResourceLoader.loadImage("/data/interface/crate.png");
			this.cargoImage = ResourceLoader.loadImage("/data/interface/cargo_18.png");
			radarLogo0 = ResourceLoader.loadImage("/data/interface/radar_logo_0.png");
			radarLogo1 = ResourceLoader.loadImage("/data/interface/radar_logo_1.png");
			// Postfix priority: full unlock comes before the green theme setting, and otherwise
			// the default is used. The result selects the c_<postfix>_s and c_<postfix>_f images.
			String postfix = "b";
			
			if( Stats.isFullyUnlocked() )
			{
				postfix = "go";
			}
			else if( GameState2.getSettings().greenTheme )
			{
				postfix = "g";
			}
			else
			{
				postfix = "b";
			}
			
			scanInImage = ResourceLoader.loadImage("/data/interface/c_" + postfix + "_s.png");
			scanOutImage = ResourceLoader.loadImage("/data/interface/c_" + postfix + "_f.png");


			// Set last inside the try block. If any load above throws, the later images stay null
			// and radarMode keeps its default of 0.
			radarMode = GameState2.getSettings().radarMode;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Drops the references to the level data and to three scratch vectors. render and projectUnit
	 * dereference these fields, so neither may run after release.
	 */
	public final void release()
	{
		this.units = null;
		this.secondaryUnits = null;
		this.targets = null;
		this.target = null;
		this.world = null;
		this.scratchA = null;
		this.scratchB = null;
		this.viewVector = null;
	}
	
	// Perform projection of an entity.
	public final void projectUnit( Camera camera, Entity unit )
	{	
		// getBounds fills worldPos, which is transformed into camera space for the depth test. It
		// is then projected to the screen in place, so worldPos ends up holding screen
		// coordinates.
		worldPos = unit.getBounds( worldPos );
		
		viewVector = camera.getViewMatrix( this.context ).transformPointPrecise( worldPos, viewVector );

		// Negating y and z flips the view-space axes; only the sign of the resulting z is used
		// below.
		viewVector.yComponent = -viewVector.yComponent;
		viewVector.zComponent = -viewVector.zComponent;
		
		// Project point to screen.
		camera.projectToScreen( worldPos );
			
		this.screenX = worldPos.xComponent;
		this.screenY = worldPos.yComponent;
		
		// Slopes of the line from the screen centre to the projected point, used to find where
		// that line meets the frame edge. slopeX is the y change per x step away from the centre,
		// and slopeY is the x change per y step.
		float slopeX = 0;
		float slopeY = 0;
			
		if( this.screenX > Display2.screenWidth )
		{
			// right side slope
			slopeX = (float)(this.centerY - this.screenY)/(float)(this.screenX - this.centerX);
		}
		else
		{
			// left side slope
			slopeX = (float)(this.centerY - this.screenY)/(float)(this.centerX - this.screenX);
		}
			
		if( this.screenY > Display2.screenHeight )
		{
			// bottom side slope
			slopeY = (float)(this.centerX - this.screenX)/(float)(this.screenY - this.centerY);
		}
		else
		{
			// top side slope
			slopeY = (float)(this.centerX - this.screenX)/(float)(this.centerY - this.screenY);
		}
		
		// When the negated depth is negative, the point is pushed just outside the screen on the
		// same side of the centre in each axis. It therefore counts as off-screen and is clamped.
		if( viewVector.zComponent < 0 )
		{
			if( this.screenX < this.centerX )
			{
				this.screenX = -1;
			}
			else
			{
				this.screenX = Display2.screenWidth + 1;
			}
			
			if( this.screenY < this.centerY )
			{
				this.screenY = -1;
			}
			else
			{
				this.screenY = Display2.screenHeight + 1;
			}
		}
		
		// Test if on screen.
		this.onScreen = ((this.screenX) <= Display2.screenWidth && (this.screenX) >= 0) && ((this.screenY) <= Display2.screenHeight && (this.screenY) >= 0);
		// The flags are reset on every call because render reads them for the unit just projected.
		this.clampedTop = false;
		this.clampedBottom = false;
		this.clampedRight = false;
		this.clampedLeft = false;
		
		// Clamp off-screen points to the radar frame edges.
		if( this.screenX > Display2.screenWidth )
		{
			// Moves the point 14 px inside the right edge and slides y along the centre line.
			// Example on 240x320 with the point at (360,100): slopeX = (160-100)/(360-120) = 0.25,
			// screenX = 226, screenY = 160-(int)(0.25*106) = 134.
			this.screenX = Display2.screenWidth - 14;
			this.screenY = this.centerY - ((int)(slopeX*(this.screenX - this.centerX)));
			
			this.clampedRight = true;
		}
		else if( this.screenX < 0 )
		{
			this.screenX = 14;
			this.screenY = this.centerY + ((int)(slopeX*(this.screenX - this.centerX)));
			
			this.clampedLeft = true;
		}
			
		// The vertical clamp runs after the horizontal one and can override its x, using slopeY
		// taken from the original projection.
		if( this.screenY > Display2.screenHeight )
		{
			this.screenY = 33+HudBar.hullTextY;
			this.screenX = this.centerX - ((int)(slopeY*(this.screenY - this.centerY)));
			
			this.clampedTop = true;
		}
		else if( this.screenY < 0 )
		{
			this.screenY = 33;
			this.screenX = this.centerX + ((int)(slopeY*(this.screenY - this.centerY)));
			
			this.clampedBottom = true;
		}
		
		// The final clamp keeps every bracket inside the radar frame spanning x 14..14+hullTextX
		// and y 33..33+hullTextY, whose corners render draws.
		if( this.screenX > 14 + HudBar.hullTextX )
		{
			this.screenX = 14 + HudBar.hullTextX;
		}
		else if( this.screenX < 14 )
		{
			this.screenX = 14;
		}
		
		if( this.screenY > 33+HudBar.hullTextY )
		{
			this.screenY = 33+HudBar.hullTextY;
		}
		else if( this.screenY < 33 )
		{
			this.screenY = 33;
		}
	}
	
	// Draw radar brackets, cargo icons and distances for the level's units.
	public final void render( Projector projector, Camera camera )
	{
		// Fetch the level's unit collections.
		this.units = this.world.primaryUnits;
		// The collections are re-read from the level on every frame, so the HUD follows whatever
		// arrays the level currently holds.
		this.secondaryUnits = this.world.secondaryUnits;
		this.targets = this.world.baseUnits;
		this.target = this.world.route;
		this.ships = this.world.playerUnits;
		
		// Unit cargo icons are built once. Only units already destroyed on that first frame get an
		// icon: from the collision kind when a collision unit exists, otherwise salvage or
		// recovery depending on whether the current ship type is 2. Other entries stay null and
		// are skipped when drawing.
		if( (radarMode == 2 || radarMode == 4) && this.unitCargoIcons  == null && this.units != null )
		{
			this.unitCargoIcons = new Image[this.units.length];
			
			for( int i=0; i < this.units.length; i++ )
			{
				if( this.units[i].destroyed )
				{
					Unit coll;
					
					if( ( coll = this.units[i].collision ) != null )
					{
						this.unitCargoIcons[i] = ResourceLoader.loadImage("/data/interface/cargo_" + this.units[i].collision.kind + ".png");
					}
					else
					{
						if( GameState2.currentShip().typeId == 2 )
						{
							this.unitCargoIcons[i] = ResourceLoader.loadImage("/data/interface/cargo_salvage.png");
						}
						else
						{
							this.unitCargoIcons[i] = ResourceLoader.loadImage("/data/interface/cargo_recovery.png");
						}
					}
				}
			}
		}
		
		// Ship cargo icons are built once per HUD, one per ship, from its species index.
		if( (radarMode == 3 || radarMode == 4) && this.targetCargoIcons  == null && this.ships != null )
		{
			this.targetCargoIcons = new Image[this.ships.length];
			
			for( int i=0; i < this.ships.length; i++ )
			{
				this.targetCargoIcons[i] = ResourceLoader.loadImage("/data/interface/cargo_" + ((Ship)this.ships[i]).species.index + ".png");
			}
		}
		
		if( radarMode > 0 )
		{
			// Draws two 12-pixel strokes at each of the four frame corners, outlining the same
			// rectangle that projectUnit clamps to.
			Display2.graphics.setColor( UiTheme.backgroundColor );
			
			Display2.graphics.drawLine( 14, 33, 14, 33+12 );
			Display2.graphics.drawLine( 14, 33, 14+12, 33 );
			
			Display2.graphics.drawLine( 14, 33+HudBar.hullTextY, 14+12, 33+HudBar.hullTextY );
			Display2.graphics.drawLine( 14, 33+HudBar.hullTextY, 14, 33+HudBar.hullTextY-12 );
			
			Display2.graphics.drawLine( 14+HudBar.hullTextX, 33, 14+HudBar.hullTextX-12, 33 );
			Display2.graphics.drawLine( 14+HudBar.hullTextX, 33, 14+HudBar.hullTextX, 33+12 );
			
			Display2.graphics.drawLine( 14+HudBar.hullTextX, 33+HudBar.hullTextY, 14+HudBar.hullTextX-12, 33+HudBar.hullTextY );
			Display2.graphics.drawLine( 14+HudBar.hullTextX, 33+HudBar.hullTextY, 14+HudBar.hullTextX, 33+HudBar.hullTextY-12 );
			
			Display2.graphics.setColor( UiTheme.highlightColor );
			
			// Two tally counters: pass 0 counts wins in the top-left corner and pass 1 counts
			// score in the top-right. A zero count draws nothing, not even the icon.
			for( int j=0; j < 2; j++)
			{

				int currentFuel;
				if( ( currentFuel = j == 0 ? Stats.getWins() : Stats.getScore() ) == 0 )
				{
					continue;
				}
				
				Display2.graphics.drawImage( j == 0 ? scanInImage : scanOutImage, j == 0 ? 14+2 : 14+HudBar.hullTextX-3-40, 33+2, 0 );
				
				int X = j == 0 ? 14+2+12 : 14+HudBar.hullTextX-20-10;
				int Y = 33 + 3;
				
				// Each count draws a 5-pixel vertical tick 2 px right of the previous one. Every
				// fifth count instead draws a diagonal from X-9 to X-1 across the four previous
				// ticks, giving groups of five.
				for( int i=0; i < currentFuel; i++ )
				{
					if( (i+1)%5 == 0 )
					{
						Display2.graphics.drawLine( X-9, Y+5, X-1, Y );
					}
					else
					{
						Display2.graphics.drawLine( X, Y, X, Y+5 );
					}
					
					X += 2;
					
					// Rows wrap 8 px lower when X passes the limit. For example, in pass 0 the
					// first row runs from X=28 to 56 (15 marks), and later rows restart at X=18
					// for 20 marks.
					if( X > ( j == 0 ? 14+2+12+28 : 14+HudBar.hullTextX-2 ) )
					{
						X = j == 0 ? 14+2+2 : 14+HudBar.hullTextX-20-20;
						
						Y += 8;
					}
				}
			}
			
			// Draw friendly secondary unit list (allied escort ships).
			if( this.secondaryUnits != null )
			{
				// Secondary units that are hidden or suspended are skipped entirely.
				for( int i=0; i < this.secondaryUnits.length; i++ )
				{
					if( this.secondaryUnits[i].stage.visible == false )
					{
						continue;
					}
					
					if( this.secondaryUnits[i].isSuspended() )
					{
						continue;
					}
					
					projectUnit( camera, this.secondaryUnits[i] );
					
					if( this.onScreen )
					{
						this.scratchA = projector.projectPoint( this.scratchA );
						this.scratchB = this.secondaryUnits[i].stage.getPosition( this.scratchB );
						
						// Test entity is in zone box
						if( (this.scratchA.xComponent - this.scratchB.xComponent) > 24 * 1000 || (this.scratchA.xComponent - this.scratchB.xComponent) < -24 * 1000 || (this.scratchA.yComponent - this.scratchB.yComponent) > 24 * 1000 || (this.scratchA.yComponent - this.scratchB.yComponent) < -24 * 1000 || (this.scratchA.zComponent - this.scratchB.zComponent) > 24 * 1000 || (this.scratchA.zComponent - this.scratchB.zComponent) < -24 * 1000 )
						{
							// If any axis differs from the projector point by more than 24000, the
							// unit gets the far bracket and no hull bar.
							Display2.graphics.drawImage( this.friendFarBracket, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER );
						}
						else
						{
							Display2.graphics.drawImage( this.friendInBracket, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER );
							
							// The hull bar scales hullPercent to 0..16 px; for example, 50% gives
							// 8 px. It is 2 px wide, with its bottom at screenY+8, growing upward.
							this.barHeight = (int)(this.secondaryUnits[i].stage.hullPercent / 100f * 16f);
							
							Display2.graphics.setColor( -13319376 );
							Display2.graphics.fillRect( this.screenX + 10, this.screenY + 10 - 2 - this.barHeight, 2, this.barHeight );
							
						}
					}
					else
					{
						// Off-screen secondary units still get a bracket at the clamped frame
						// position.
						Display2.graphics.drawImage( this.friendOutBracket, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER );
					}
				}
			}
		}
		
		// Render target waypoints.
		if( this.targets != null )
		{
			for( int i=0; i < this.targets.length; i++ )
			{
				// Null base-unit slots are skipped but still use up an index, so the labels stay
				// tied to slot positions.
				if( this.targets[i] == null )
				{
					continue;
				}
				
				projectUnit( camera, this.targets[i] );
				
				if( this.onScreen )
				{
					this.scratchA = projector.projectPoint( this.scratchA );
					this.scratchB = this.targets[i].stage.getPosition( this.scratchB );
					
					Display2.graphics.drawImage( this.landmarkInBracket, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER );
					
					// Only the first base unit gets a logo, chosen by whether the current actor is
					// home. Its texts are shifted 25 px right to clear the logo.
					if( i == 0 )
					{
						Display2.graphics.drawImage( !GameState2.getCurrentActor().isHome() ? this.radarLogo1 : this.radarLogo0, this.screenX + 5, this.screenY + 2, 0 );
					}
					
					TextRenderer.drawText( this.labels[i], i == 0 ? this.screenX + 25 : this.screenX + 5, this.screenY, 0 );
					
					// Distances are shown only for the first two base units.
					if( i < 2 )
					{
						this.distanceText = formatDistance( this.targets[i].posX, this.targets[i].posY, this.targets[i].posZ, projector );
						TextRenderer.drawText( this.distanceText, i == 0 ? this.screenX + 25 : this.screenX + 5, this.screenY + 10, 1 );
					}
				}
			}
		}
		
		// Render route waypoint.
		if( this.target != null && this.target.getEntity() != null )
		{
			projectUnit( camera, this.target.getEntity() );
				
			// The distance is computed before the on-screen test, so distanceText is refreshed
			// even when only the off-screen bracket is drawn.
			this.distanceText = formatDistance( this.target.getEntity().fixedX, this.target.getEntity().fixedY, this.target.getEntity().fixedZ, projector );
				
			if( this.onScreen )
			{
				Display2.graphics.drawImage( this.waypointInBracket, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER );
				TextRenderer.drawText( this.distanceText, this.screenX - 10, this.screenY + 10, 1 );
			}
			else if( this.radarMode > 0 )
			{
				// The off-screen waypoint bracket needs radarMode above 0, while the on-screen one
				// is drawn in every mode.
				Display2.graphics.drawImage( this.waypointOutBracket, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER );
			}
		}
		
		// Render ships with their cargo labels.
		boolean isCreature = (GameState2.currentShip().typeId == 6);
		
		if( this.ships != null )
		{
			for( int i=0; i < this.ships.length; i++ )
			{
				// Ships are drawn only when alive and either inactive or transformed. The
				// isCreature test limits their brackets to a current ship of type 6.
				if(!((Ship)this.ships[i]).dead && (this.ships[i].isActive() == false || ((Ship)this.ships[i]).transformed) )
				{
					projectUnit( camera, this.ships[i] );
					
					if( this.onScreen )
					{
						this.scratchA = projector.projectPoint( this.scratchA );
						this.scratchB = this.ships[i].stage.getPosition( this.scratchB );
						
						if( isCreature )
						{
							Display2.graphics.drawImage( this.creatureInBracket, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER );
						}
						
						// The cargo icon and targetId caption appear only in modes 3 or 4, and
						// only inside the central zone square. Transformed ships show the shared
						// cargo image instead of their species icon.
						if( (radarMode == 3 || radarMode == 4) && this.targetCargoIcons[i] != null && this.screenX > RadarHud.zoneLeft && this.screenX < RadarHud.zoneRight && this.screenY > RadarHud.zoneTop && this.screenY < RadarHud.zoneBottom )
						{
							Display2.graphics.drawImage( ((Ship)this.ships[i]).transformed ? this.cargoImage : this.targetCargoIcons[i], this.screenX - 20, this.screenY + 10, 0 );
							
							TextRenderer.drawText(((Ship)this.ships[i]).targetId + "t", this.screenX - 20 + 20, this.screenY + 10 + 3, 0 );
						}
					}
					else if( this.radarMode > 0 )
					{
						if( isCreature )
						{
							Display2.graphics.drawImage( this.creatureOutBracket, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER );
						}
					}
				}
			}
		}
		
		// Render non-player world entities.
		if( this.radarMode > 0 && this.units != null )
		{
			for( int i=0; i < this.units.length; i++ )
			{
				if( this.units[i].stage.visible == false )
				{
					continue;
				}
				
				// Suspended units are skipped unless destroyed, so destroyed ones remain visible
				// as crates.
				if( this.units[i].isSuspended() && this.units[i].destroyed == false )
				{
					continue;
				}
				
				projectUnit( camera, this.units[i] );
				
				// A crate is a destroyed unit that is still active or suspended; on screen it uses
				// the box bracket.
				boolean isCrate = this.units[i].destroyed && ( this.units[i].isActive() || this.units[i].isSuspended() );
				
				if( this.onScreen )
				{
					this.scratchA = projector.projectPoint( this.scratchA );
					this.scratchB = this.units[i].stage.getPosition( this.scratchB );
					
					// Test entity is in zone box
					if( (this.scratchA.xComponent - this.scratchB.xComponent) <= 24 * 1000 && (this.scratchA.xComponent - this.scratchB.xComponent) >= -24 * 1000 && (this.scratchA.yComponent - this.scratchB.yComponent) <= 24 * 1000 && (this.scratchA.yComponent - this.scratchB.yComponent) >= -24 * 1000 && (this.scratchA.zComponent - this.scratchB.zComponent) <= 24 * 1000 && (this.scratchA.zComponent - this.scratchB.zComponent) >= -24 * 1000 && this.units[i].layer != 13 && this.units[i].layer != 9996 )
					{
						// Near units inside the 24000-unit box and not on layers 13 or 9996 get
						// the in-bracket, the hull bar and an optional cargo icon. All other
						// on-screen units get only the far or box bracket.
						Display2.graphics.drawImage( isCrate ? this.boxBracket : this.enemyInBracket, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER );
						
						this.barHeight = (int)(this.units[i].stage.hullPercent / 100f * 16f);
						
						Display2.graphics.setColor( -1047803 );
						Display2.graphics.fillRect( this.screenX + 10, this.screenY + 10 - 2 - this.barHeight, 2, this.barHeight );
						
						if( (radarMode == 2 || radarMode == 4) && this.unitCargoIcons[i] != null && this.screenX > RadarHud.zoneLeft && this.screenX < RadarHud.zoneRight && this.screenY > RadarHud.zoneTop && this.screenY < RadarHud.zoneBottom )
						{
							Display2.graphics.drawImage( this.unitCargoIcons[i], this.screenX - 20, this.screenY + 10, 0 );
						}
					}
					else
					{
						Display2.graphics.drawImage( isCrate ? this.boxBracket : this.enemyFarBracket, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER );
					}
				}
				else
				{
					Display2.graphics.drawImage( this.enemyOutBracket, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER );
					
					if( isCrate )
					{
						Display2.graphics.drawImage( this.landmarkOutBracket, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER );
						// The crate image is offset 11 px inward from the edge it was clamped to:
						// right of a left-edge point, left of a right-edge point, below a point
						// clamped to y=33 and above one clamped to the lower edge. The horizontal
						// offsets apply only when no vertical clamp occurred.
						Display2.graphics.drawImage( this.crateImage, this.clampedLeft && this.clampedBottom == false && this.clampedTop == false ? this.screenX + 11 : this.clampedRight && this.clampedBottom == false && this.clampedTop == false ? this.screenX - 11 : this.screenX, this.clampedBottom ? this.screenY + 11 : this.clampedTop ? this.screenY - 11 : this.screenY, Graphics.HCENTER | Graphics.VCENTER );
					}
				}
			}
		}
	}
	
	// Get the distance between a provided 3d point and the projector's point, formatted in m or km.
	private String formatDistance( int posX, int posY, int posZ, Projector projector )
	{
		// The distance is measured from the projector's point, taken fresh on each call.
		this.scratchA = projector.projectPoint( this.scratchA );
			
		this.tmpVec.posX = (int)(this.scratchA.xComponent >> 1);
		this.tmpVec.posY = (int)(this.scratchA.yComponent >> 1);
		this.tmpVec.posZ = (int)(this.scratchA.zComponent >> 1);
		
		// Both points are halved before subtracting, which halves the differences and quarters
		// their squares.
		posX = (int)(posX >> 1);
		posY = (int)(posY >> 1);
		posZ = (int)(posZ >> 1);
		
		// The int sum of squares is divided by 4096 before the square root, so the root equals the
		// true distance divided by 128. Example: a 25600-unit x offset halves to 12800, squares to
		// 163840000, and dividing by 4096 gives 40000, whose root is 200.
		int finalDistance = (int)sqrt(((this.tmpVec.posX - posX) * (this.tmpVec.posX - posX) + (this.tmpVec.posY - posY) * (this.tmpVec.posY - posY) + (this.tmpVec.posZ - posZ) * (this.tmpVec.posZ - posZ)) / 4096f);
		
		// Scaled by 12 into metres, so 200 becomes 2400.
		finalDistance *= 12;
		
		String finalDistanceString = finalDistance + "m";
		
		if( finalDistance >= 1000 )
		{
			// Kilometres keep one decimal, taken from the first digit of the remainder. 2400 has
			// remainder 400 and gives "2.4km", while a remainder under 100, as in 2050, uses "0"
			// and gives "2.0km".
			String decimalFormat = (finalDistance % 1000) >= 100 ? "" + finalDistance % 1000 : "0";
			
			finalDistanceString = finalDistance / 1000 + "." + decimalFormat.substring( 0, 1 ) + "km";
		}
		
		return finalDistanceString;
	}
	
	/**
	 * Square root by bisection. For 20 passes the guess, starting at 65536, moves up if its square
	 * is below a and down if above, by a step that starts at 32768 and halves each pass. Results
	 * therefore stay within 65536 of the start, with a final step of 0.0625.
	 */
	public static final float sqrt(float a)
	{
		float t1=65536f, t3=65536f;
		
		for (int x=0; x<20; x++)
		{
			t1 *= 0.5f;
			
			// use subtraction instead of division
			float diff = a - t3 * t3;
			
			if( diff > 0f )
			{
				t3 += t1;
			}
			else if( diff < 0f )
			{
				t3 -= t1;
			}
		}
		
		return t3;
	}
}
