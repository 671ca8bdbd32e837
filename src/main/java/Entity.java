/**
 * Base for game objects that pair a Projector stage with a scene node. The constructor places the
 * node at (x, y, z) with zero rotation, gives the stage the node's matrix, and points the stage
 * back at this entity. A short state code drives activity: activate sets 4, show sets 1 and makes
 * the stage visible, and deactivate sets 5 and hides it, while isActive tests for 4 and
 * isSuspended for 3. draw queues the node on Display2.renderer each time it is called.
 */
public abstract class Entity {
	public short state =0;
	public Projector stage;
	public Node2 node;
	public Level camera;
	public Model model;
	public int layer;
	public boolean visible;
	public Vector3D position = new Vector3D(), offset = new Vector3D();
	public int posX,posY,posZ;
	public Behavior behavior;
	public boolean dirty,paused, destroyed;
	public Unit collision;

	/**
	 * stage must be non-null, because stage.entity is set even when nod is null; with no node, the
	 * stage keeps its own transform.
	 */
	public Entity(int layer,boolean visible,Projector stage, Node2 nod, int x, int y, int z) {
		super();
		this.stage= stage;
		this.node = nod;
		this.layer = layer;

		this.visible=visible;
		if(node!=null){
			node.setTranslation(x, y, z);

			node.setRotation(0, 0, 0);
			stage.transform=nod.matrix;
		}
		stage.entity=this;
		this.posX = x;
		this.posY = y;
		this.posZ = z;
		paused = false;
		destroyed = false;
		dirty = false;
		if(position==null){
			position = new Vector3D();
		}
	}

	public abstract void update(long elapsed);

	/**
	 * Afterwards stage and node are null, so setVisible, show, deactivate, attachStages, addLayer
	 * and getBounds cannot be called again.
	 */
	public void release(){
		stage = null;
		if(node!=null){
			node.dispose();
		}
		node = null;
		camera =null;
		model = null;
		if(behavior!=null){
			behavior.release();
		}
		behavior=null;
	}

	public void setVisible(boolean v){
		stage.visible = v;
	}

	public void onEvent (int evcode){};

	public final void attachStages(Projector[] sons) {
		stage.attach(sons);
		
	}

	public final void addLayer(Layer2 l, int layerID) {
		stage.addLayer(l, layerID);
		
	}

	public abstract boolean contains(int x2, int y2, int z2);

	public boolean overlaps(Vector3D p) {
		return false;
	}

	public Vector3D getHitBox(Vector3D index) {
		return null;
	}

	public Vector3D getBounds(Vector3D index) {
		return node.getPosition();
	}
	public final boolean collides(Vector3D p) {
		return overlaps(p);
	}
	public final Vector3D deflect(Vector3D p) {
		return getHitBox(p);
	}
	public final void hide() {
		deactivate();
	}
	public void removeFromGame(){
		Display2.renderer.add(node);
	}
	/** Draws the entity; removeFromGame is its draw pass. */
	public final void draw(){
		removeFromGame();
	}
	public final Vector3D getPose(Vector3D index) {
		return getBounds(index);
	}
	public final boolean isActive(){
		if(state==4){
			return true;
		}
		return false;
	}
	public final boolean isSuspended(){
		if(state==3){
			return true;
		}
		return false;
	}

	public final void activate(){
		state=4;
	}
	public final void deactivate(){
		state=5;
		stage.visible=false;
	}
	public final void show(){
		state=1;
		stage.visible=true;
	}
}
