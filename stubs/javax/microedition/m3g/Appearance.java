// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: it lets the game run and draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private Material material;
    private final Texture2D[] textures = new Texture2D[2];

    /**
     * The mode is dropped; M3G stores it.
     */
    public void setCompositingMode(CompositingMode mode) {
    }

    public void setPolygonMode(PolygonMode mode) {
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }
}
