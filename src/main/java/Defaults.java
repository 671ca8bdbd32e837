/**
 * Constructing it only allocates two Vector3D objects and keeps neither.
 */
public final class Defaults {

    public Defaults() {
        new Vector3D();
        new Vector3D();
    }

}
