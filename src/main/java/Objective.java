/**
 * Holds one scripted condition that a MessageBox checks during a ride against a RideController.
 * evaluate tests the condition chosen by conditionType, using argument or the targets list of
 * projector indices, against the controller's vehicle, course or overlay, or against game
 * counters. It latches: once it returns true, triggered stays set, every later call returns false,
 * and the entry becomes the script's activeEntry. Type 6 entries wait on another entry's triggered
 * flag, so entries of one script can fire in sequence.
 */
public final class Objective
{
    /**
     * Must be set before evaluate can fire: type 6 reads another entry from it and any firing
     * entry stores itself as its activeEntry.
     */
    public MessageBox script;
    public int      index;
    public int      value;
    private int     conditionType;
    private int     argument;
    private int[]   targets;
    private Condition timer;
    public boolean  triggered;
    public boolean  enabled;
    /**
     * Overlay index seen at the previous type 0 check; starts at 0.
     */
    private int     lastValue;

    /**
     * targets holds only the argument, so the list-based types check that single projector.
     */
    public Objective(int index, int value, int conditionType, int argument)
    {
        this.index = index;
        this.value = value;
        this.conditionType = conditionType;
        this.argument = argument;
        targets = new int[] { argument };
        triggered = false;
        enabled = false;
    }

    /**
     * argument is taken from the first target, so the array must have at least one element; it is
     * stored as given, without a copy.
     */
    public Objective(int index, int value, int conditionType, int[] targets)
    {
        this.index = index;
        this.value = value;
        this.conditionType = conditionType;
        argument = targets[0];
        this.targets = targets;
        triggered = false;
    }

    public final void enable()
    {
        enabled = true;
    }

    /**
     * Called once its message has been shown. A fired entry stays fired (evaluate latches), so
     * the entries that wait on it (type 6) go on to fire; nothing is left to clear.
     */
    public final void reset()
    {
    }

    /**
     * Returns true exactly once, on the call that fires; a fired entry returns false from then on.
     */
    public final boolean evaluate(long elapsed, RideController controller)
    {
        if (triggered)
        {
            return false;
        }
        boolean v = false;
        switch (conditionType)
        {
        case 0:
            if (controller.overlay != null)
            {
                // Fires when the overlay index moves past the value it had, and that value
                // equalled argument: with argument 2, a move from 2 to 3 fires, while a jump from
                // 1 to 3 does not.
                v = controller.overlay.currentIndex > lastValue && lastValue == argument;
                lastValue = controller.overlay.currentIndex;
            }
            break;
        case 1:
            Projector[] front = controller.attachVehicle.projectors;
            for (int i = 0; i < targets.length; i++)
            {
                if (front[targets[i]].isReady())
                {
                    v = true;
                    break;
                }
            }
            break;
        case 2:
            Projector[] rear = controller.attachVehicle.backProjectors;
            for (int i = 0; i < targets.length; i++)
            {
                if (rear[targets[i]].isReady())
                {
                    v = true;
                    break;
                }
            }
            break;
        case 5:
            // elapsed and argument are compared in the same units.
            v = elapsed >= argument;
            break;
        case 6:
            // Fires once the entry at index argument in the same script has fired.
            v = script.getEntry(argument).triggered;
            break;
        default:
            break;
        case 8:
            Projector[] flagCheck = controller.attachVehicle.projectors;
            for (int i = 0; i < targets.length; i++)
            {
                if (!flagCheck[targets[i]].isDone() && flagCheck[targets[i]].flagged)
                {
                    v = true;
                    break;
                }
            }
            break;
        case 12:
            Projector[] halfCheck = controller.attachVehicle.projectors;
            for (int i = 0; i < targets.length; i++)
            {
                // maxHull / 2 is integer division: with maxHull 9 the limit is 4, so hull 3 or
                // lower fires.
                if (halfCheck[targets[i]].hull < halfCheck[targets[i]].maxHull / 2)
                {
                    v = true;
                    break;
                }
            }
            break;
        case 13:
            v = GameState2.getWave() > 0;
            break;
        case 17:
            Projector[] others = controller.attachVehicle.projectors;
            // True when every projector other than index argument is done or ready; an empty
            // projector array gives true.
            v = true;
            int slot = 0;
            while (slot < others.length)
            {
                if (slot == argument || others[slot].isDone()
                        || others[slot].isReady())
                {
                    ++slot;
                    continue;
                }
                v = false;
                break;
            }
            break;
        case 18:
            v = ((Station)controller.attachVehicle.projectors[argument].entity).isInactive()
                    || ((Station)controller.attachVehicle.projectors[argument].entity).caught;
            break;
        case 19:
            Projector[] damageCheck = controller.attachVehicle.projectors;
            for (int i = 0; i < targets.length; i++)
            {
                // Division comes before the multiply: maxHull 10 gives 10 / 4 = 2, times 3 is 6,
                // so hull below 6 fires.
                if (damageCheck[targets[i]].hull < damageCheck[targets[i]].maxHull / 4 * 3)
                {
                    v = true;
                    break;
                }
            }
            break;
        case 11:
            // elapsed is narrowed to int here. Nothing sets a timer, and without one the entry
            // never fires, as a type with no case.
            v = timer != null && timer.check((int)elapsed);
            break;
        case 15:
            v = false;
            for (Projector projector : controller.attachVehicle.projectors)
            {
                if (projector.isReady() && !projector.isDone())
                {
                    v = true;
                    break;
                }
            }
            break;
        case 14:
            v = ((Station)controller.attachVehicle.projectors[argument].entity).canLeave();
            break;
        case 9:
            v = true;
            for (int target : targets)
            {
                if (!controller.attachVehicle.projectors[target].isReady())
                {
                    v = false;
                    break;
                }
            }
            break;
        case 4:
            // Fires when the course has no pending count left, zero or below.
            v = controller.course.pendingCount <= 0;
            break;
        case 10:
            for (int target : targets)
            {
                if (controller.attachVehicle.backProjectors[target].flagged)
                {
                    v = true;
                    break;
                }
            }
            break;
        case 3:
            // Fires when the course has no remaining targets, zero or below.
            v = controller.course.remainingTargets <= 0;
            break;
        case 16:
            for (Projector projector : controller.attachVehicle.projectors)
            {
                if (!projector.isDone() && projector.flagged)
                {
                    v = true;
                    break;
                }
            }
            break;
        }
        // Because of the early return above, this only ever moves triggered from false to true.
        triggered = v;
        if (triggered)
        {
            script.activeEntry = this;
        }
        return v;
    }
}
