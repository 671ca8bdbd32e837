/**
 * Wraps a DustParticles layer whose mesh has render order 2. While active stays true, update and
 * animate2 return without work. activateAt, apply and stop refresh the layer and clear active;
 * after that, update advances the particles and animate2 adds the mesh to Display2.renderer on
 * each call.
 */
public final class MapLayer extends Node2 {
  private DustParticles layer;
  public boolean active;
  public boolean multiFrame;

  public MapLayer(Script description, int rows, int cols, int cellWidth, int cellHeight, int tileCount, int scrollWindowTileWidth, int scrollWindowTileHeight, int columns, byte treePrefix)
  {
    this.layer = new DustParticles(tileCount, description, 128, rows, cols, cellWidth, cellHeight, columns, scrollWindowTileWidth, scrollWindowTileHeight, treePrefix);
    this.layer.mesh.renderOrder = 2;
    this.active = true;
    // True only when more than one tile exists.
    this.multiFrame = (tileCount > 1);
  }
  public MapLayer(Script description, int rows, int cols, int cellWidth, int cellHeight, int tileCount, int scrollWindowTileWidth, int scrollWindowTileHeight, int columns) {
    // Supplies 2 as the last argument.
    this(description, rows, cols, cellWidth, cellHeight, tileCount, scrollWindowTileWidth, scrollWindowTileHeight, columns, (byte) 2);
  }

  public final void setTile(int row, int col, int tile) {
    this.layer.mesh.setTile(row, col, tile);
  }

  public final void apply(Vector3D position, Vector3D locale)
  {
    // The vector's x, y and z become row, column and tile.
    activateAt(position.xComponent, position.yComponent, position.zComponent);
  }

  public final void activateAt(int row, int col, int tile) {
    this.layer.mesh.setTile(row, col, tile);
    this.layer.refresh();
    this.active = false;
  }

  public final void stop()
  {
    this.layer.refresh();
    this.active = false;
  }

  public final void update(long elapsedTicks) {
    if (this.active) {
      return;
    }
    // The tick count is narrowed to int.
    this.layer.update((int)elapsedTicks);
    
  }

public final void animate2() {
	if (this.active) {
      return;
    }
    Display2.renderer.add(this.layer.mesh);
}

  public final ActionListener createFrame() {
    return null;
  }
  public final void accept(Script element) {
  }
  public final void dispose() {
    this.layer.dispose();
  }
}
