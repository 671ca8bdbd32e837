/*
 * Wraps one choice in a list: a hero's stats, a piece of equipment, an item, a ship entry, or a
 * plain image, index, count and text. Price, affordability and id are answered from whichever
 * object is set.
 */
import javax.microedition.lcdui.Image;

public final class Selection {
  public HeroStats unit;
  public Equipment skill;
  public Unit item;
  public ShipInfo npc;
  public boolean valid;
  public String text;
  /**
   * Defaults to -1 so hasIndex is false unless an index-taking constructor set it.
   */
  public int index = -1;
  public int count = 0;
  public Image image;

  public Selection(Image image, int index, String text) {
    this.image = image;
    this.text = text;
    this.index = index;
    valid = true;
  }

  public Selection(HeroStats unit) {
    this.unit = unit;
    valid = true;
  }

  public Selection(Equipment skill) {
    this.skill = skill;
    valid = true;
  }

  public Selection(Unit item) {
    this.item = item;
    valid = true;
  }

  /**
   * The only constructor that marks the selection invalid.
   */
  public Selection(String text) {
    this.text = text;
    valid = false;
  }

  public Selection(int index) {
    this.index = index;
    valid = true;
  }

  public Selection(int count, int index) {
    this.count = count;
    this.index = index;
    valid = true;
  }

  public Selection(ShipInfo npc) {
    this.npc = npc;
    valid = true;
  }

  public final boolean hasImage() {
    return image != null;
  }

  public final boolean hasUnit() {
    return unit != null;
  }

  public final boolean hasSkill() {
    return skill != null;
  }

  public final boolean hasItem() {
    return item != null;
  }

  public final boolean isInvalid() {
    return !valid;
  }

  public final boolean hasNpc() {
    return npc != null;
  }

  public final boolean hasIndex() {
    return index >= 0;
  }

  public final boolean isAffordable() {
    // Checks unit, then equipment, then item, and the first one set decides; an item's price is
    // its level. With none set it is never affordable.
    if (hasUnit()) {
      return unit.getTotal() <= GameState2.getGold();
    }
    if (hasSkill()) {
      return skill.getWorth() <= GameState2.getGold();
    }
    if (hasItem()) {
      return item.level <= GameState2.getGold();
    }
    return false;
  }

  public final boolean canUseSkill() {
    if (hasSkill()) {
      // Needs GameState2 to have a hero, since the answer is read straight from it.
      return GameState2.getHero().hasFreeSlot();
    }
    return false;
  }

  public final boolean canUseSkillOnTarget() {
    if (hasSkill()) {
      return GameState2.getHero().hasNoSlotType(skill.type);
    }
    return false;
  }

  public final int getCost() {
    if (hasUnit()) {
      return unit.getTotal();
    }
    if (hasSkill()) {
      return skill.getWorth();
    }
    if (hasItem()) {
      return item.level;
    }
    return 0;
  }

  public final int getTargetId() {
    if (hasUnit()) {
      return unit.level;
    }
    if (hasSkill()) {
      return skill.slot;
    }
    if (hasItem()) {
      return item.kind;
    }
    // Returned when no unit, equipment or item is set.
    return 999999;
  }
}
