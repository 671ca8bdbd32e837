/**
 * Records information about a player's equipment.
 */
public final class Equipment
{
  /**
   * Only the values 0, 1 and 2 make isActive return true.
   */
  public int type;
  public int slot;
  public int group;
  
  /** Lower bound of the value range. */
  private int minValue;
  
  /** Upper bound of the value range. */
  public int maxValue;
  
  public int firstValue, secondValue, thirdValue, bonusD;
  
  /** Dynamically set multiplier acts on {@link #currentValue}. */
  public int multiplier;
  
  /** When set, the computed value is divided by 1.25. */
  public boolean isBoosted;
  
  /** 
   * The unmultiplied value of the equipment, computed from the value 
   * range and gameState.difficulty.
   */
  public int currentValue;
  
  /**
   * currentValue starts at the midpoint of the range. For example, min 100 and max 300 give 100 +
   * 200 / 2 = 200.
   */
  public Equipment(int slot, int type, int group, int min, int max, int bA, int bB, int bC, int bD)
  {
    this.slot = slot;
    this.type = type;
    this.group = group;
    this.minValue = min;
    this.maxValue = max;
    firstValue = bA;
    secondValue = bB;
    thirdValue = bC;
    bonusD = bD;
    currentValue = minValue + ((maxValue - minValue) / 2);
    multiplier = 1;
    isBoosted = false;
  }


  public final int getWorth()
  {
    // For example, a value of 200 with multiplier 3 is worth 600.
    return currentValue * multiplier;
  }


  public final int getValue(int index)
  {
    // Index 0, 1 and 2 map to the first three values. Every other index, including a negative one,
    // returns bonusD.
    if (index == 0) return firstValue; 
    else if (index == 1) return secondValue;
    else if (index == 2) return thirdValue;
    else return bonusD;
  }


  public final boolean isActive()
  {
    if (type == 0 || type == 1 || type == 2)
      return true;
    else 
      return false;
  }


  /**
   * Leaves this object unchanged and returns a copy that carries the given level and amount.
   */
  public final Equipment withMultiplier(int level, int amount)
  {
    Equipment result = copy();
    result.currentValue = amount;
    result.multiplier = level;
    return result;
  }


  public final Equipment copyWithUnitMultiplier()
  {
    return withMultiplier(1, currentValue);
  }


  public final Equipment copy()
  {
    Equipment result;
    // The constructor resets currentValue to the midpoint, so the boost flag and the current value
    // are copied back after it. The multiplier is not copied, so the copy keeps 1.
    result = new Equipment(slot, type, group, minValue, maxValue, firstValue, secondValue, thirdValue, bonusD);
    result.isBoosted = isBoosted;
    result.currentValue = currentValue;
    return result;
  }


  public final boolean sameSlot(Equipment item)
  {
    // Only the slots are compared. A null item counts as a different slot.
    if (item == null) return false;
    if (slot == item.slot) return true;
    return false;
  }


  public final String toString()
  {
    String result;
    result  = "" + slot;
    result += " " + type;
    result += " " + group;
    result += " " + minValue;
    result += " " + maxValue;
    result += " " + firstValue;
    result += " " + secondValue;
    result += " " + thirdValue;
    result += " " + bonusD;
    return result;
  }


  public final void updateValue(GameState gameState)
  {
    // The value falls from max toward min as techLevel goes from 0 to 10. With min 100, max 300
    // and techLevel 4, it is 100 + (int)(0.6 × 200) = 220.
    currentValue = minValue + (int)((10 - gameState.techLevel) / 10.0f * (maxValue - minValue));
    // A boosted value of 220 becomes (int)(220 / 1.25) = 176.
    if (isBoosted) currentValue = (int)(currentValue / 1.25f);
  }



  public final void resetValue()
  {
    GameState gameState = GameState2.getCurrentActor();
    updateValue(gameState);
    // This division applies on top of the one in updateValue, so a boosted item goes from 220 to
    // 176 and then to 140.
    currentValue = (int)(currentValue / 1.25f);
  }
}
