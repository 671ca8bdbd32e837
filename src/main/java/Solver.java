/**
 * Declares an update action plus a query for whether it is enabled.
 */
public interface Solver
{
    void update();

    boolean isEnabled();
}
