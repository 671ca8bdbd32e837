/**
 * Holds a hero's base numbers plus totals derived from its equipment slots and carried items.
 * Every mutator that changes slots or items ends in calcStats, which zeroes the derived fields,
 * re-reads each filled slot by its type and converts the defense bonus from a percent. Items feed
 * itemWeight, which canCarry checks against capacity, and an item bonus that is folded into
 * totalLimit. downgradeLimit and applyLimitBonus reset baseLimit from CargoCatalog by level.
 */
public final class HeroStats {
  public int level;
  public int baseAttack;
  public int baseDefense;
  public int itemWeight;
  public int slotCount;
  public float scale;
  public int weaponAttack;
  public int bonusAttack;
  public int weaponRange;
  public int bonusDefense;
  public int rawDefense;
  public int bonusHealth;
  public int skillLevel;
  public int effectDuration;
  public int effectPower;
  public int effectRange;
  public int moveBonus;
  public int rawSlotBonus;
  public boolean canAttackAll;
  public boolean changed;
  public Equipment[] slots;
  public Unit[] items;
  public int minDepth;
  public int maxDepth;
  public int bankKeyOne;
  public int bankKeyTwo;
  public int spare;
  /**
   * Rebuilt by calcStats as baseLimit plus the worth of each filled slot plus getItemBonus;
   * getTotal reads baseLimit, not this.
   */
  private int totalLimit;
  private int baseLimit;
  private Equipment[] activeSlots;

  public HeroStats(int level, int baseAttack, int baseDefense, int baseLimit, int slotCount, float scale) {
    this.level = level;
    this.baseAttack = baseAttack;
    this.baseDefense = baseDefense;
    this.itemWeight = 0;
    this.baseLimit = baseLimit;
    this.totalLimit = baseLimit;
    this.slotCount = slotCount;
    this.scale = scale;
    this.slots = new Equipment[slotCount];
    this.items = null;
    this.changed = false;
    // calcStats walks the slots array, so it must be built before this call.
    calcStats();
  }

  public final int getTotal() {
    // At level 10 a fixed 50000 is returned once Stats reports everything unlocked; any other case
    // returns baseLimit.
    if (level == 10 && Stats.isFullyUnlocked()) {
      return 50000;
    }
    return baseLimit;
  }

  public final int getAttack() {
    return baseAttack + weaponAttack + bonusAttack;
  }

  public final boolean isSkillActive() {
    return skillLevel > 0 ? true : false;
  }

  public final int getSpeed() {
    // moveBonus is a percent on 275: 20 gives 275 + 5500 / 100 = 330.
    return (int) (275.0f + (int) (275.0f * moveBonus) / 100.0f);
  }

  public final int getCapacity() {
    // bonusDefense has already been converted from a percent by calcStats.
    return baseDefense + bonusDefense;
  }

  public final void setItems(Unit[] items) {
    // Needs a non-null array, unlike resetItems, since its length is read directly.
    this.items = items;
    itemWeight = 0;
    for (int i = 0; i < this.items.length; i++) {
      itemWeight += this.items[i].count;
    }
    calcStats();
  }

  public final boolean hasEquipmentId(int equipmentId) {
    if (slots == null) {
      return false;
    }
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] == null || slots[i].slot != equipmentId) {
        continue;
      }
      return true;
    }
    return false;
  }

  /**
   * Takes amount from the first item whose kind matches and stops there; with no match nothing
   * changes but stats are still recomputed. Returns true only when that item fell to zero or
   * below, in which case the array first passes through Unit.collectItems.
   */
  public final boolean useItem(int itemIndex, int amount) {
    boolean zeroItem = false;
    for (int i = 0; i < items.length; i++) {
      if (items[i].kind != itemIndex) {
        continue;
      }
      items[i].addCount(-amount);
      if (items[i].count <= 0) {
        zeroItem = true;
      }
      break;
    }
    if (zeroItem) {
      resetItems(Unit.collectItems(items, true));
    } else {
      resetItems(items);
    }
    return zeroItem;
  }

  public final void resetItems(Unit[] items) {
    this.items = items;
    itemWeight = 0;
    if (items != null) {
      for (int i = 0; i < this.items.length; i++) {
        itemWeight += this.items[i].count;
      }
    }
    calcStats();
  }

  public final boolean canCarry(int amount) {
    // Same total as getCapacity: with weight 30 and capacity 50, amounts up to 20 fit.
    return (amount + itemWeight <= baseDefense + bonusDefense);
  }

  public final void addItem(Unit item) {
    addItems(new Unit[] {item});
  }

  public final void addItems(Unit[] items) {
    resetItems(Unit.mergeCounts(this.items, items));
  }

  public final void setSlots(Equipment[] slots) {
    this.slots = slots;
    calcStats();
  }

  public final void addSlots(Equipment[] slots) {
    for (int i = 0; i < slots.length; i++) {
      addSlot(slots[i]);
    }
  }

  public final void addSlot(Equipment slot) {
    // Fills the first empty entry; with none free the slot is dropped, though stats are still
    // recomputed.
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] == null) {
        slots[i] = slot;
        break;
      }
    }
    calcStats();
  }

  public final void calcStats() {
    canAttackAll = false;
    weaponAttack = 0;
    weaponRange = 0;
    bonusDefense = 0;
    bonusHealth = 0;
    skillLevel = 0;
    effectPower = 0;
    effectRange = 0;
    moveBonus = 0;
    effectDuration = 0;
    bonusAttack = 0;
    rawSlotBonus = 0;
    // Defaults used when no type 3 or type 4 slot supplies its own key.
    bankKeyOne = 22000;
    bankKeyTwo = 23000;
    minDepth = Bank.resolve(bankKeyOne);
    maxDepth = Bank.resolve(bankKeyTwo);
    this.rebuildActiveSlots();
    totalLimit = baseLimit;
    // Types 0, 1 and 5 add up across slots, while the other handled types overwrite, so the last
    // such slot in array order wins; every filled slot adds its worth whatever its type.
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] != null) {
        switch (slots[i].type) {
        case 0:
        case 1:
          rawSlotBonus += slots[i].firstValue;
          break;
        case 3:
          weaponAttack = slots[i].firstValue;
          weaponRange = slots[i].secondValue;
          bankKeyOne = slots[i].thirdValue;
          minDepth = Bank.resolve(bankKeyOne);
          break;
        case 4:
          bonusAttack = slots[i].firstValue;
          bankKeyTwo = slots[i].secondValue;
          maxDepth = Bank.resolve(bankKeyTwo);
          break;
        case 5:
          bonusDefense += slots[i].firstValue;
          break;
        case 6:
          moveBonus = slots[i].firstValue;
          break;
        case 7:
          effectRange = slots[i].firstValue;
          break;
        case 8:
          bonusHealth = slots[i].firstValue;
          break;
        case 9:
          skillLevel = slots[i].firstValue;
          effectPower = slots[i].secondValue;
          effectDuration = slots[i].thirdValue;
          break;
        case 10:
          canAttackAll = true;
          break;
        }

        totalLimit += slots[i].getWorth();
      }
    }

    // bonusDefense is collected as a percentage of the base defense
    rawDefense = bonusDefense;
    // For example base 40 with 25 percent from slots gives 10, while rawDefense keeps the 25.
    bonusDefense = (int) ((float) baseDefense * (float) bonusDefense / 100.0f);
    totalLimit += getItemBonus();
  }

  public final void rebuildActiveSlots() {
    // Sized by the same isActive test used to fill it, so both passes agree in count.
    activeSlots = new Equipment[countActiveSlots()];
    int activeIndex = 0;
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] != null && slots[i].isActive()) {
        activeSlots[activeIndex++] = slots[i];
      }
    }
  }

  public final int takeAllItems() {
    int totalScore = 0;
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        if (items[i] != null) {
          // Each entry scores count times minLevel, truncated: 3 at minLevel 4 gives 12. Stats are
          // not recomputed here, so totalLimit keeps the old item bonus until the next calcStats.
          totalScore += (int) ((float) items[i].count * items[i].minLevel);
        }
      }
    }

    items = null;
    itemWeight = 0;
    return totalScore;
  }

  public final int getItemBonus() {
    int totalBonus = 0;
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        if (items[i] != null) {
          totalBonus += items[i].getTotal();
        }
      }
    }
    return totalBonus;
  }

  public final void removeSlot(Equipment slot) {
    for (int i = 0; i < slots.length; i++) {
      // Clears only the first entry that sameSlot matches.
      if (slots[i] != null && slots[i].sameSlot(slot)) {
        slots[i] = null;
        break;
      }
    }
    calcStats();
  }

  public final int countSlots() {
    int slotCounter = 0;
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] != null) {
        slotCounter++;
      }
    }
    return slotCounter;
  }

  public final int countActiveSlots() {
    int activeCounter = 0;
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] != null && slots[i].isActive()) {
        activeCounter++;
      }
    }
    return activeCounter;
  }

  public final boolean hasNoSlotType(int slotType) {
    // Types 5 and 0 are always reported free, whatever is equipped.
    if (slotType == 5 || slotType == 0)
      return true;

    for (int i = 0; i < slots.length; i++) {
      if (slots[i] != null && slots[i].type == slotType) {
        return false;
      }
    }
    return true;
  }

  public final boolean hasFreeSlot() {
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] == null) {
        return true;
      }
    }
    return false;
  }

  public final HeroStats copy() {
    // clone rebuilds from the constructor arguments, so the copy starts with empty slots, no items
    // and freshly computed stats.
    return clone();
  }

  public final void downgradeLimit() {
    // Sets the limit to the catalog total for this level divided by 1.25, for example 1000 becomes
    // 800.
    baseLimit = (int) ((float) CargoCatalog.getEntries()[level].getTotal() / 1.25f);
  }

  public final void applyLimitBonus() {
    if (GameState2.getHero() != null) {
      // The player's rank, as a percent, is taken off the catalog total, for example 1000 at
      // rank 20 becomes 800. Without a player the limit is left unchanged.
      baseLimit = CargoCatalog.getEntries()[level].getTotal()
          - (int) (GameState2.getRank()
              / 100.0f * (float) CargoCatalog.getEntries()[level].getTotal());
    }
  }

  public final HeroStats clone() {
    return new HeroStats(level, baseAttack, baseDefense, baseLimit, slotCount, scale);
  }
}
