public interface Solver
{
    void update();

    boolean isFinished();
}
