//## The <code>AEResourceManager</code> manages loading and unloading of resources at run time.
public final class ResourceManager
{
	/**
	 * Parallel script tables: entry i of ids, scripts, scriptNames and scriptLoaded all describe
	 * the same script, and every registration grows all four together.
	 */
	private static int[] ids;
	private static Script[] scripts;
	private static String[] scriptNames;
	private static boolean[] scriptLoaded;
	
	/**
	 * Parallel geometry tables indexed the same way. geometryArgs holds the mesh argument, with -1
	 * meaning none. geometryExtras holds the id of the script applied to the node, with
	 * Integer.MIN_VALUE meaning none.
	 */
	private static int[] geometryIds;
	private static Node2[] geometries;
	private static int[] geometryArgs;
	private static String[] geometryNames;
	private static boolean[] geometryLoaded;
	private static int[] geometryExtras;
	
	/**
	 * Appends a script by copying each array into one that is a slot longer, so each registration
	 * costs time linear in the count. Duplicate ids are accepted, but lookups only reach the first
	 * match. The script itself is created later, on the first getScript.
	 */
	public static final void registerScript( int id, String fileName )
	{
		// Register style.
		if( ResourceManager.scriptNames == null )
		{
			ResourceManager.scriptNames = new String[1];
			ResourceManager.scriptNames[0] = fileName;
			
			ResourceManager.scripts = new Script[1];
			ResourceManager.ids = new int[1];
			ResourceManager.ids[0] = id;
			
			ResourceManager.scriptLoaded = new boolean[1];
			ResourceManager.scriptLoaded[0] = false;
		}
		else
		{
			String[] newScriptNames = new String[ResourceManager.scriptNames.length + 1];
			System.arraycopy( ResourceManager.scriptNames, 0, newScriptNames, 0, ResourceManager.scriptNames.length );
			newScriptNames[ResourceManager.scriptNames.length] = fileName;
			ResourceManager.scriptNames = newScriptNames;
			
			Script[] newScripts = new Script[ResourceManager.scripts.length + 1];
			System.arraycopy( ResourceManager.scripts, 0, newScripts, 0, ResourceManager.scripts.length );
			ResourceManager.scripts = newScripts;
			
			int[] newIds = new int[ResourceManager.ids.length + 1];
			System.arraycopy( ResourceManager.ids, 0, newIds, 0, ResourceManager.ids.length );
			newIds[ResourceManager.ids.length] = id;
			ResourceManager.ids = newIds;
			
			boolean[] newLoaded = new boolean[ResourceManager.scriptLoaded.length + 1];
			System.arraycopy( ResourceManager.scriptLoaded, 0, newLoaded, 0, ResourceManager.scriptLoaded.length );
			newLoaded[ResourceManager.scriptLoaded.length] = false;
			ResourceManager.scriptLoaded = newLoaded;
		}
	}
	
	/**
	 * Appends a geometry entry the same way, copying all six arrays; the node is built lazily by
	 * getGeometry.
	 */
	public static final void registerGeometry( int id, String fileName, int meshArgs, int styleId )
	{
		// Register mesh.
		if( ResourceManager.geometryNames == null )
		{
			ResourceManager.geometryNames = new String[1];
			ResourceManager.geometryNames[0] = fileName;
			
			ResourceManager.geometryArgs = new int[1];
			ResourceManager.geometryArgs[0] = meshArgs;
			
			ResourceManager.geometries = new Node2[1];
			ResourceManager.geometryIds = new int[1];
			ResourceManager.geometryIds[0] = id;
			
			ResourceManager.geometryLoaded = new boolean[1];
			ResourceManager.geometryLoaded[0] = false;
			
			ResourceManager.geometryExtras = new int[1];
			ResourceManager.geometryExtras[0] = styleId;
		}
		else
		{
			String[] newGeometryNames = new String[ResourceManager.geometryNames.length + 1];
			System.arraycopy( ResourceManager.geometryNames, 0, newGeometryNames, 0, ResourceManager.geometryNames.length );
			newGeometryNames[ResourceManager.geometryNames.length] = fileName;
			ResourceManager.geometryNames = newGeometryNames;
		
			int[] newGeometryArgs = new int[ResourceManager.geometryArgs.length + 1];
			System.arraycopy( ResourceManager.geometryArgs, 0, newGeometryArgs, 0, ResourceManager.geometryArgs.length );
			newGeometryArgs[ResourceManager.geometryArgs.length] = meshArgs;
			ResourceManager.geometryArgs = newGeometryArgs;
			
			Node2[] newGeometries = new Node2[ResourceManager.geometries.length + 1];
			System.arraycopy( ResourceManager.geometries, 0, newGeometries, 0, ResourceManager.geometries.length );
			ResourceManager.geometries = newGeometries;
			
			int[] newIds = new int[ResourceManager.geometryIds.length + 1];
			System.arraycopy( ResourceManager.geometryIds, 0, newIds, 0, ResourceManager.geometryIds.length );
			newIds[ResourceManager.geometryIds.length] = id;
			ResourceManager.geometryIds = newIds;
			
			boolean[] newLoaded = new boolean[ResourceManager.geometryLoaded.length + 1];
			System.arraycopy( ResourceManager.geometryLoaded, 0, newLoaded, 0, ResourceManager.geometryLoaded.length );
			newLoaded[ResourceManager.geometryLoaded.length] = false;
			ResourceManager.geometryLoaded = newLoaded;
			
			int[] newExtras = new int[ResourceManager.geometryExtras.length + 1];
			System.arraycopy( ResourceManager.geometryExtras, 0, newExtras, 0, ResourceManager.geometryExtras.length );
			newExtras[ResourceManager.geometryExtras.length] = styleId;
			ResourceManager.geometryExtras = newExtras;
		}
	}
	
	/**
	 * Registers with mesh argument -1, which selects Node2.createImage on load.
	 */
	public static final void registerGeometryDefault( int id, String fileName, int styleId )
	{
		ResourceManager.registerGeometry( id, fileName, -1, styleId );
	}
	
	/**
	 * Linear search by id that marks the entry loaded and creates the script on first use,
	 * wrapping its file name in a one-element array. Returns null for an unknown id. At least one
	 * script must be registered first, since ids is null until then.
	 */
	public static final Script getScript( int id )
	{
		for( int i=0; i < ResourceManager.ids.length; i++)
		{
			if( id == ResourceManager.ids[i] )
			{
				// Loaded style.
				ResourceManager.scriptLoaded[i] = true;
				
				// Create style.
				if( ResourceManager.scripts[i] == null )
				{
					String[] scriptName = new String[]{ ResourceManager.scriptNames[i] };
					ResourceManager.scripts[i] = Script.create( scriptName );
					
					return ResourceManager.scripts[i];
				}
				// Return existing.
				else
				{
					return ResourceManager.scripts[i];
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The first call for an id builds the node, applies its script if one is set, and returns that
	 * node; later calls return createFrame() copies of it. If creation yields null, the slot stays
	 * empty and the next call tries again. An unknown id prints an error and returns null.
	 */
	public static final Node2 getGeometry( int id )
	{
		for( int i=0; i < ResourceManager.geometryIds.length; i++)
		{
			if( id == ResourceManager.geometryIds[i] )
			{
				// Loaded mesh.
				ResourceManager.geometryLoaded[i] = true;
				
				// Create mesh.
				if( ResourceManager.geometries[i] == null )
				{
					// Load model as default.
					if( ResourceManager.geometryArgs[i] == -1 )
					{
						ResourceManager.geometries[i] = Node2.createImage( ResourceManager.geometryIds[i], ResourceManager.geometryNames[i] );
					}
					// Load model with its extra argument.
					else
					{
						ResourceManager.geometries[i] = Node2.createLabel( ResourceManager.geometryIds[i], ResourceManager.geometryNames[i], ResourceManager.geometryArgs[i] );
					}
					
					if( ResourceManager.geometries[i] != null && ResourceManager.geometryExtras[i] != Integer.MIN_VALUE )
					{
						// Style scripts come through getScript, so they are created on demand and
						// shared by every geometry that names the same id.
						ResourceManager.geometries[i].accept( ResourceManager.getScript( ResourceManager.geometryExtras[i] ) );
					}
					
					return ResourceManager.geometries[i];
				}
				// Return existing.
				else
				{
					return (Node2)ResourceManager.geometries[i].createFrame();
				}
			}
		}
		
		System.out.println( "ERROR | AEResourceManager.getGeometryResource(" + id + ") not found !" );
		
		return null;
	}
	
	// Unload any registered resource required.
	public static final void unloadAll()
	{
		// Geometry is released before scripts.
		ResourceManager.unloadGeometry();
		ResourceManager.unloadScripts();
	}
	
	/**
	 * Disposes and clears each built node. Because getGeometry rebuilds empty slots, a later
	 * request loads the node again; registrations are kept.
	 */
	public static final void unloadGeometry()
	{
		for( int i=0; i < ResourceManager.geometries.length; i++ )
		{
			// Delete existing meshes.
			if( ResourceManager.geometries[i] != null )
			{
				ResourceManager.geometries[i].dispose();
				ResourceManager.geometries[i] = null;
			}
		}
	}
	
	/**
	 * Gives each built node a new FixedMatrix transform and leaves unbuilt slots alone.
	 */
	public static final void restoreGeometry()
	{
		for( int i=0; i < ResourceManager.geometries.length; i++ )
		{
			// Reset transforms of loaded meshes.
			if( ResourceManager.geometries[i] != null )
			{
				ResourceManager.geometries[i].setTransform( new FixedMatrix() );
			}
		}
	}
	
	/**
	 * Runs each created script once and then drops it, so the next getScript creates a fresh one.
	 */
	public static final void unloadScripts()
	{
		for( int i=0; i < ResourceManager.scripts.length; i++ )
		{
			if( ResourceManager.scripts[i] != null )
			{
				ResourceManager.scripts[i].run();
				ResourceManager.scripts[i] = null;
			}
		}
	}
}
