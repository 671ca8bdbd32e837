import java.util.Random;

/**
 * Creature built as a random tree of Node2 segments. The root is type 3307 or 3308;
 * every node picks its child types and branch angles from the tables below.
 */
public final class Creature {
    private static Vector3D zAxis;      // branch offset for types 3305 and 3307
    private static Vector3D altZAxis;   // branch offset for the other types
    private static Vector3D segmentOffset; // offset of the two rear segments
    private static Random random;

    private static short[][] jointAngles;         // branch angles per node type
    private static short[][] segmentTypes;         // valid child type IDs

    private int type;
    private short[] angles;                        // branch angles of this node
    private short[] childTypes;                    // allowed child type IDs
    private Creature[] children;                   // sub-branches
    private boolean hasNextSegment;                // false for the last child slot of the parent
    private Node2 node;                            // renderable mesh node

    private static int count;                      // total nodes created
    private static FixedMatrix matrixStack = new FixedMatrix();
    private static int budget;                     // remaining creature budget
    private static int index;                      // collectNodes write cursor

    public static final void reset() {
        count = 0;
        budget = 0;
        index = 0;
    }

    public final int getCount() {
        return count;
    }

    // ── Static initializer ──

    static {
        zAxis = new Vector3D(0, 0, 6309);
        altZAxis = new Vector3D(0, 0, 6309);
        segmentOffset = new Vector3D(0, 4500, 0);
        random = new Random();
        jointAngles = new short[][]{{0, 2048}, {0}, {682, 2048, -682}, {0, 1024, 2048, 3072}, {682, -682}, {0, 1024, 3072}};
        segmentTypes = new short[][]{
            {3301, 3302, 3304, 3309, 3310, 3305, 3306},
            {3301, 3302, 3304, 3309, 3310}
        };
    }

    // ── Constructor: create root creature and grow tree ──

    public Creature(GameState gameState) {
        // Seeding from the sum of the three game state seeds makes the same seeds always grow the
        // same tree; any change to the order or number of random calls below changes every
        // creature.
        random.setSeed(gameState.posX + gameState.posY + gameState.sizeFactor);
        // The budget is static and shared by the whole tree; each constructor call spends one, so
        // a tree holds at most 20 nodes including the root.
        budget = 20;
        int i;
        if (random.nextInt(2) == 0) {
            i = 3307;
        } else {
            i = 3308;
        }
        type = i;
        node = ResourceManager.getGeometry(type);
        node.setAngles(0, 2048, 0);
        node.renderOrder = 2;
        if (type == 3307) {
            angles = jointAngles[4];  // {682, -682}
        } else {
            angles = jointAngles[5];  // {0, 1024, 3072}
        }
        childTypes = segmentTypes[1];
        budget--;
        // Count restarts at 1 for the root; grow() adds one per child, so collectNodes needs an
        // array of at least getCount() slots.
        count = 1;
        grow();
    }

    // ── Private constructor: create typed child node ──

    private Creature(int type) {
        budget--;
        this.type = type;
        switch (type) {
            case 3301:
            case 3302:
                angles = jointAngles[0];
                childTypes = segmentTypes[0];
                return;
            case 3304:
            case 3309:
            case 3310:
                angles = jointAngles[1];
                // A null childTypes marks a leaf: grow() returns at once for these types.
                childTypes = null;
                return;
            case 3305:
                angles = jointAngles[2];
                childTypes = segmentTypes[1];
                return;
            case 3306:
                angles = jointAngles[3];
                childTypes = segmentTypes[1];
                return;
            case 3307:
                angles = jointAngles[4];
                childTypes = segmentTypes[1];
                return;
            case 3308:
                angles = jointAngles[5];
                childTypes = segmentTypes[1];
                break;
            default:
                // Types 3300, 3303 and 3311 reach here and keep null angles and childTypes, so
                // they never grow.
                break;
        }
    }

    // ── Recursive growth ──

    private void grow() {
        if (childTypes == null) {
            return;
        }
        // Types 3305 to 3308 get two extra slots after their angle slots, used for the rear
        // segments.
        boolean hasExtendedAngles = (type == 3307 || type == 3308 || type == 3305 || type == 3306) ? true : false;
        children = new Creature[hasExtendedAngles ? angles.length + 2 : angles.length];
        boolean[] growChildren = new boolean[children.length];

        // Decide which children should grow (based on probability)
        for (int j = 0; j < growChildren.length; j++) {
            // Root types always fill every angle slot; only the two extra slots are rolled.
            if (hasExtendedAngles && j <= children.length - 3 && (type == 3307 || type == 3308)) {
                growChildren[j] = true;
            } else if (type == 3300 || type == 3311 || type == 3303) {
                growChildren[j] = false;
            } else {
                growChildren[j] = random.nextInt(100) < getChance(type);
                // Slot 0 is cleared on every pass through this branch, so a non-root node never
                // grows its first slot even if it rolled true.
                growChildren[0] = false;  // the first slot never grows here
            }
        }

        for (int j = 0; j < children.length; j++) {
            // The budget is checked before each child, so growth stops mid-tree once 20 nodes
            // exist, leaving later slots null.
            if (budget <= 0) {
                return;
            }
            if (!growChildren[j]) {
                continue;
            }
            int childType = 3301;
            // With n = children.length, slots n-2 and n-1 are the extra slots; for angles {0,
            // 1024, 3072}, n is 5 and slots 3 and 4 are extra.
            if (hasExtendedAngles && j > children.length - 3) {
                // One of the two extra slots behind the angle slots
                if (j == children.length - 1 && hasNextSegment && type != 3307 && type != 3308
                        || !hasNextSegment && type != 3307 && type != 3308) {
                    return;
                }
                if (type != 3307 && type != 3305) {
                    childType = 3306;
                } else {
                    childType = 3305;
                }
                if (random.nextInt(2) == 0) {
                    if (j == children.length - 1) {
                        if (hasNextSegment && type != 3307 && type != 3308) {
                            return;
                        }
                        if (random.nextInt(2) == 0) {
                            childType = 3311;
                        } else {
                            childType = 3303;
                        }
                    } else {
                        if (!hasNextSegment && type != 3307 && type != 3308) {
                            return;
                        }
                        childType = 3300;
                    }
                }
            } else {
                // Angle slot: roll until the chance check passes, then take a random allowed type
                if (childTypes != segmentTypes[1]) {
                    if (random.nextInt(2) == 0) {
                        childType = 3305;
                    } else {
                        childType = 3306;
                    }
                }
                boolean matched = false;
                // The roll is made against the previous type, then a new type is drawn, so the
                // type kept is the one drawn after the passing roll, not the one tested.
                while (!matched) {
                    if (random.nextInt(100) < getChance(childType)) {
                        matched = true;
                    }
                    childType = childTypes[random.nextInt(childTypes.length)];
                }
            }

            children[j] = new Creature(childType);
            // The last slot of each parent is marked as having no next segment; the extra-slot
            // checks above read this flag.
            children[j].hasNextSegment = j != children.length - 1;
            children[j].node = ResourceManager.getGeometry(children[j].type);
            children[j].node.renderOrder = 2;
            // The child takes the parent's scratch transform before its own rotation and position
            // are set.
            children[j].node.copyTransform(node.getTransform());

            Vector3D offset = new Vector3D();
            if (!hasExtendedAngles || j <= children.length - 3) {
                // Position child by rotating the branch offset by the joint angle
                children[j].node.setRotation(0, 2048 - angles[j], 0);
                matrixStack.reset();
                matrixStack.copyFrom(node.getTransform());
                matrixStack.rotate(0, -angles[j], 0);

                if (type == 3305 || type == 3307) {
                    offset = matrixStack.rotateVector(zAxis, offset);
                } else {
                    offset = matrixStack.rotateVector(altZAxis, offset);
                }
            } else {
                // Position child along the body axis
                if (j == children.length - 1) {
                    // The last extra slot sits 4500 along +y, the one before it 4500 along -y.
                    offset.set(0, segmentOffset.yComponent, 0);
                } else {
                    offset.set(0, -segmentOffset.yComponent, 0);
                }
            }

            children[j].node.setPosition(offset);
            count++;
            children[j].grow();
        }
    }

    // ── Growth probability per creature type (0-100%) ──

    private int getChance(int type) {
        switch (type) {
            case 3301:
            case 3302:
                return 90;
            case 3303:
            default:
                // Types 3300, 3311 and any unlisted type share the 50 percent case with 3303.
                return 50;
            case 3304:
            case 3309:
            case 3310:
                return 30;
            case 3305:
            case 3307:
            case 3308:
                return 70;
            case 3306:
                return 50;
        }
    }

    // ── Collect all nodes into flat array (depth-first traversal) ──

    public final Node2[] collectNodes(Node2[] nodes) {
        // Nodes are written depth first at the static index, which is not reset here; call reset()
        // before collecting a new tree, or writes continue after the old tree's last slot.
        nodes[index] = node;
        if (children != null) {
            for (int j = 0; j < children.length; j++) {
                // Null slots are skipped, so index stays dense and the array needs only getCount()
                // entries.
                if (children[j] != null && children[j].node != null) {
                    index++;
                    children[j].collectNodes(nodes);
                }
            }
        }
        return nodes;
    }
}
