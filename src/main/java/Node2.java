public abstract class Node2 extends NodeBase {
	public int offsetZ = 0;
	/**
	 * Static scratch matrices are shared by every node, so queueRender is not reentrant.
	 */
	private static FixedMatrix scratch = new FixedMatrix(), cachedMatrix = new FixedMatrix();
	public int renderOrder;
	public FixedMatrix transform = new FixedMatrix();
	
	public Node2() {
		super();
		renderOrder = 0;
	}

	public void queueRender( Camera camera, SceneRenderer renderQueue ) {
		if ( visible && ( camera.getLayerMask( flags ) != 0 ) ) {
			// Starts from the inverse of the camera matrix; the node matrix multiplied in below
			// maps the node into camera space.
			transform = camera.matrix.invertInto( transform );
			// A nonzero offsetZ adds an extra Euler rotation about the third axis on top of the
			// node matrix, without changing the stored matrix.
			if ( offsetZ != 0 ) {
				scratch.reset();
				scratch.setEulerAngles( 0, 0, offsetZ );
				cachedMatrix = matrix.multiplyInto( scratch, cachedMatrix );
				transform.multiplyBy(/* transform into camera space */ cachedMatrix );
			} else {
				transform.multiplyBy(/* transform into camera space */ matrix );
			}
			renderQueue.addNode( renderOrder, this );
		}
	}
	
	/**
	 * Unlike queueRender, this skips the layer mask check and ignores offsetZ.
	 */
	public final void queueRenderDirect( Camera camera, SceneRenderer renderQueue ) {
		if ( visible ) {
			transform = camera.matrix.invertInto( transform );
			transform.multiplyBy(/* transform into camera space */ matrix );
			renderQueue.addNode( renderOrder, this );
		}
	}

	public abstract void animate2();
	public void onEnter(){
		
	}
	/**
	 * The factory method for creating the Frame of this node.
	 * @return Frame a new <code>Frame</code> instance
	 */
	public abstract Frame createFrame();
	
	public static final Node2 createLabel(int type,String text,int z){
		return new AnimatedMeshActor(type,text,z);
		
	}
	public static final Node2 createGrid(int topCut,int top,int leftCut,int left,int rightCut,int right,int botCut,int bott,byte type){
		return new Billboard(topCut,top,leftCut,left,rightCut,right,botCut,bott,type);
		
	}
	public static final Node2 createImage(int z,String text){
		return  new ImageNode(text);
		
	}
	public static final Node2 createGroup(int z,int length,byte type){
		return new QuadMesh(z,length,type);
		
	}
	public void update(long elapsed){
	}
	public abstract void accept(Script vis);
	
	public abstract void dispose();

	
}
