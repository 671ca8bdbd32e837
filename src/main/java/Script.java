public abstract class Script
{
	//## Use this method to construct a new Script from the given script names.
	public static final Script create( String[] scripts )
	{
		return new TextureSet( scripts );
	}
	
	//## Perform whatever operations are contained within
	abstract public void run();
}
