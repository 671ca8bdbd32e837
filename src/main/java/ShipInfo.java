/**
 * Holds one entry's data: type, a location looked up by id, goal and progress counters, a progress
 * percent, and a direction, distance and level relative to the current actor. The full constructor
 * builds a regular entry, whose label and hint come from keys indexed by typeId. The
 * three-argument constructor builds a fixed one, whose keys are indexed by stage and formatted
 * with the location name. EMPTY marks the absence of an entry with typeId -1. Both constructors
 * and setLocationId copy the location's name from Bank at call time.
 */
public final class ShipInfo {
  /**
   * Shared instance; isEmpty is true for it because its typeId is -1.
   */
  public static final ShipInfo EMPTY = new ShipInfo();
  public boolean isFixed;
  public int typeId;
  public String name = "";
  public byte[] data;
  public int posX;
  public int posY;
  public int tier;
  public int locationId;
  public String locationName = "";
  public int baseValue;
  public int goal;
  public int progress;
  public boolean valid;
  public boolean visible;
  public int distance;
  public int direction;
  public int level;
  public int offsetX;
  public int offsetY;
  public int index;
  public int total;
  public int current;
  public int percent;
  public int bonus;
  public boolean selected = false;
  public boolean locked = false;

  public ShipInfo(int typeId, String name, byte[] data, int posX, int posY, int locationId, int baseValue, int goal) {
    this.typeId = typeId;
    this.name = name;
    this.data = data;
    this.posX = posX;
    this.posY = posY;
    this.locationId = locationId;
    GameState bank = Bank.getState(this.locationId);
    this.locationName = bank.name;
    this.baseValue = baseValue;
    this.goal = goal;
    // progress starts at -1, so with goal 3, isComplete turns true after five advances, at
    // progress 4.
    this.progress = -1;
    this.isFixed = false;
    this.valid = true;
    this.direction = 0;
  }

  public ShipInfo(int typeId, int posY, int locationId) {
    this.typeId = typeId;
    this.posY = posY;
    this.locationId = locationId;
    GameState bank = Bank.getState(locationId);
    this.locationName = bank.name;
    // goal -1 makes advance do nothing; addProgress still counts, and any positive amount makes
    // isComplete true.
    this.goal = -1;
    this.progress = -1;
    this.isFixed = true;
    this.valid = true;
  }

  private ShipInfo() {
    this.typeId = -1;
    this.isFixed = false;
    this.valid = false;
  }

  public final boolean isEmpty() {
    return this.typeId == -1;
  }

  public final void setProgress(int index, int total, int current) {
    this.index = index;
    this.total = total;
    this.current = current;
    // Float division keeps the fraction: current 3 of total 8 gives 37. With total 0 the quotient
    // is infinite or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
    this.percent = ((int)((float) current / total * 100.0F));
  }

  public final void setOffset(int offsetX, int offsetY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  public final String getLabel() {
    if (this.isFixed) {
      return GameState2.formatMessage(Display2.texts.getString(Constants.statusKeys[GameState2.getStage()]), this.locationName);
    }

    return Display2.texts.getString(Constants.titleKeys[this.typeId]);
  }

  public final String getHint() {
    if (this.isFixed) {
      return GameState2.formatMessage(Display2.texts.getString(Constants.hintKeys[GameState2.getStage()]), this.locationName);
    }

    return Display2.texts.getString(Constants.hintKeys2[this.typeId]);
  }

  public final void setLocationId(int loc) {
    this.locationId = loc;
    GameState bank = Bank.getState(this.locationId);
    this.locationName = bank.name;
  }

  public final void advance() {
    if (this.goal > -1) {
      this.progress += 1;
    }
  }

  public final void addProgress(int cargoAmount) {
    this.progress += cargoAmount;
  }

  public final boolean isComplete() {
    return this.progress > this.goal;
  }

  // direction codes: 1-4 mostly along one axis, 5-8 diagonal
  public final void computeDirection()
  {
    GameState dest = Bank.getState(this.locationId);
    this.distance = (int)Bank.travelTime(GameState2.getCurrentActor(), dest);
    // level receives the destination's cost, and distance receives the travel time from the
    // current actor.
    this.level = dest.cost;

    int currentX = GameState2.getCurrentActor().posX;
    int currentY = GameState2.getCurrentActor().posY;
    int destX = dest.posX;
    int destY = dest.posY;

    int diffX = destX - currentX;
    int diffY = destY - currentY;

    // An axis direction needs the larger axis to dominate by more than a fifth of
    // |diffX| + |diffY|. With diffX 10 and diffY 2, 8 > 2 gives 1; with diffX 10 and diffY 9, 1 >
    // 3 fails and the result falls to diagonal 5.
    if ((diffX > 0) && (MathUtil.abs(diffX) > MathUtil.abs(diffY)) && (MathUtil.abs(MathUtil.abs(diffX) - MathUtil.abs(diffY)) > (MathUtil.abs(diffX) + MathUtil.abs(diffY)) / 5))
    {
      this.direction = 1;
    }
    else if ((diffX < 0) && (MathUtil.abs(diffX) > MathUtil.abs(diffY)) && (MathUtil.abs(MathUtil.abs(diffX) - MathUtil.abs(diffY)) > (MathUtil.abs(diffX) + MathUtil.abs(diffY)) / 5))
    {
      this.direction = 3;
    }
    else if ((diffY > 0) && (MathUtil.abs(diffY) > MathUtil.abs(diffX)) && (MathUtil.abs(MathUtil.abs(diffX) - MathUtil.abs(diffY)) > (MathUtil.abs(diffX) + MathUtil.abs(diffY)) / 5))
    {
      this.direction = 2;
    }
    else if ((diffY < 0) && (MathUtil.abs(diffY) > MathUtil.abs(diffX)) && (MathUtil.abs(MathUtil.abs(diffX) - MathUtil.abs(diffY)) > (MathUtil.abs(diffX) + MathUtil.abs(diffY)) / 5))
    {
      this.direction = 4;
    }
    else if ((diffX > 0) && (diffY > 0)) {
      this.direction = 5;
    }
    else if ((diffX > 0) && (diffY < 0)) {
      this.direction = 8;
    }
    else if ((diffX < 0) && (diffY > 0)) {
      this.direction = 6;
    }
    else if ((diffX < 0) && (diffY < 0)) {
      this.direction = 7;
    }
  }

  public final int getDuration() {
    // The divisor is rank halved and clamped to 1..20: baseValue 600 gives 120 at rank 10, stays
    // 600 at rank 0 or 1, and is 30 from rank 40 on.
    return this.baseValue / MathUtil.min(20, MathUtil.max(1, GameState2.getRank() / 2));
  }
}
