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

	public void traverse( Camera camera, SceneRenderer renderQueue ) {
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
	 * Unlike traverse, this skips the layer mask check and ignores offsetZ.
	 */
	public final void traverseChildren( Camera camera, SceneRenderer renderQueue ) {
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
	public ActionListener createFrame() {
		return copy();
	}

	/**
	 * Each node type overrides either copy or createFrame; the one it keeps calls the other.
	 */
	public ActionListener copy() {
		return createFrame();
	}
	
	public static final Node2 createLabel(int type,String text,int z){
		return new AnimatedMeshActor(type,text,z);
		
	}
	public static final Node2 createGrid(int topCut,int top,int leftCut,int left,int rightCut,int right,int botCut,int bott,byte type){
		return new Billboard(topCut,top,leftCut,left,rightCut,right,botCut,bott,type);
		
	}
	public static final Node2 createImage(int z,String text){
		return  new AnimatedMeshActor(z, text, -1);
		
	}
	public static final Node2 createGroup(int z,int length,byte type){
		return new QuadMesh(z,length,type);
		
	}
	public void update(long elapsed){
	}
	public abstract void accept(Script vis);
	
	public abstract void dispose();

	/** Milliseconds per animation frame. */
	public int frameDuration = 1;

	// Animation; nodes without frames keep the defaults, AnimatedMeshActor overrides them.

	/** Plays frames first..last. */
	public void setFrameRange(int first, int last) {
	}

	/** 1 plays once, 2 loops, 3 plays backwards once. */
	public void setPlayMode(byte mode) {
	}

	public void setSpeed(int millis) {
		frameDuration = millis > 0 ? millis : 1;
	}

	public int getCurrentFrame() {
		return 0;
	}

	public void setCurrentFrame(int frame) {
	}

	public final void applyParams(int first, int last) { setFrameRange(first, last); }
	public final void setFrame(int first, int last) { setFrameRange(first, last); }
	public final void setFrame(int frame) { setCurrentFrame(frame); }
	public final void setRange(int first, int last) { setFrameRange(first, last); }
	public final void setFlags(byte mode) { setPlayMode(mode); }
	/** Advances the animation to the given time. */
	public final void animate(int time) { update(time); }
	public final void setScript(Script script) { accept(script); }

	// Placement aliases used by the game code

	public final void setTranslation(int x, int y, int z) { setPosition(x, y, z); }
	public final void placeAt(int x, int y, int z) { setPosition(x, y, z); }
	public final void placeAt(Vector3D position) { setPosition(position); }
	public final void setOffset(int x, int y, int z) { setPosition(x, y, z); }
	public final void setOffset(Vector3D position) { setPosition(position); }
	public final void setOrigin(int x, int y, int z) { setPosition(x, y, z); }
	public final void moveTo(Vector3D position) { setPosition(position); }
	public final void moveBy(int x, int y, int z) { translate(x, y, z); }
	public final void setDelta(int x, int y, int z) { translate(x, y, z); }
	public final void setAngles(int x, int y, int z) { setRotation(x, y, z); }
	public final void setScaleXYZ(int x, int y, int z) { setScale(x, y, z); }
	public final void setLocalScale(int x, int y, int z) { setScale(x, y, z); }
	public final void scaleTo(int x, int y, int z) { setScale(x, y, z); }
	public void setTile(int x, int y, int z) { setPosition(x, y, z); }
	public final void attachTo(int x, int y, int z) { setPosition(x, y, z); }
	public final void setMatrix(FixedMatrix m) { setTransform(m); }
	public final void copyTransform(FixedMatrix m) { setTransform(m); }
	public final void alignTo(FixedMatrix m) { setTransform(m); }

	/** Moves the node d units along its own z axis. */
	public final void moveForward(int d) {
		localTransform.translateAlongZ(d);
		invalidate();
	}

	/** Pitches about its own x axis: a positive angle lowers the nose, its z axis. */
	public final void setForwardSpeed(int angle) { steer(angle, 0); }
	/** Levels the nose: a positive angle raises it. */
	public final void yaw(int angle) { steer(-angle, 0); }
	/** Turns the heading: a positive angle turns the nose to its right. */
	public final void setOffsetZ(int angle) { steer(0, angle); }

	/**
	 * Adds to the pitch and the heading. They are taken heading first, then pitch (Euler order
	 * YXZ), so a pitch turns about the node's own x axis at every heading and a heading turn keeps
	 * it upright; whole angles add up exactly at any frame rate.
	 */
	private void steer(int pitch, int heading) {
		localTransform.setEulerOrder((short) 2);
		rotate(pitch, heading, 0);
	}
	public final void updateTransform() { update(true); }

	// World queries

	public final FixedMatrix getTransform() { return matrix; }
	public final FixedMatrix getTarget() { return matrix; }

	/** Copies the world matrix into m. */
	public final FixedMatrix getMatrix(FixedMatrix m) {
		m.copyFrom(matrix);
		return m;
	}

	public final Vector3D getDirection(Vector3D v) { return matrix.getAxisZ(v); }
	public final Vector3D getForward(Vector3D v) { return matrix.getAxisZ(v); }
	public final Vector3D getRight(Vector3D v) { return matrix.getAxisX(v); }
	/** The heading, which the autopilot turns towards a target's direction. */
	public final Vector3D getNormal(Vector3D v) { return matrix.getAxisZ(v); }
	public final Vector3D getCenter(Vector3D v) { return matrix.getTranslation(v); }
}
