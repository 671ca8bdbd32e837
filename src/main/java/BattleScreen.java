/**
 * Runs a trading screen over an EquipmentMenu with two tabs: tab 0 lists the hero's bag and tab 1
 * lists the current actor's equipment and heroes. An int state picks what refreshView draws and
 * what handleKeyEvent does: 0 shows the list, 1 paints the DetailPanel for the chosen entry, 2
 * shows messageBox over the list, and 6 leaves the view to the shared StageScene after showPart.
 * handleKeyEvent moves between states and performs sales, purchases and hero trade-ins against
 * GameState2. update does nothing until initialize has run; it then adds ticks, redraws through
 * refreshView and scrolls the detail panel. release drops the built objects, so initialize must
 * run again before the screen is used.
 */
public final class BattleScreen
{
  /**
   * Named alias for state 1, used by refreshView.
   */
  private static final byte INFO = 1;
  /**
   * Named alias for state 6, used by update.
   */
  private static final byte PART = 6;
  private EquipmentMenu selector;
  private int state;
  private DetailPanel effect;
  private int labelOffset;
  /**
   * Static, so the tab stored when the screen is left survives release and is reselected by the
   * next initialize.
   */
  private static int selectedIndex = 0;
  private int[] panelSizes;
  private int panelWidth;
  private ConfirmDialog messageBox;
  private StageScene stationScene;
  private ConfirmDialog infoBox;
  /**
   * Set when infoBox shows a message; while set, handleKeyEvent swallows every key except a key
   * 256 dismissal after more than 200 ticks.
   */
  private boolean messagePending;
  /**
   * Reset to 0 whenever infoBox shows a message and increased by update's deltaTime, so it
   * measures how long the message has been up.
   */
  private long elapsedTicks;
  private boolean initialized;
  /**
   * Refreshed from the selector on every key and on every update.
   */
  private Selection currentItem;

	/**
	 * Unloads the selector's images and drops the panels and dialogs; clearing initialized makes
	 * update return at once until initialize builds them again.
	 */
	public final void release()
	{
		panelSizes = null;
		if (this.selector != null) this.selector.unloadImages();
		this.selector = null;
		this.currentItem = null;
		this.effect = null;
		this.messageBox = null;
		this.infoBox = null;
		this.initialized = false;
		System.gc();
	}
  
  public final void initialize() {
      // Tab 0 gets the hero's bag and tab 1 the actor's equipment and heroes; both tabs are
      // rebuilt the same way after every trade.
      this.selector = new EquipmentMenu(new String[] { Display2.texts.getString(79), Display2.texts.getString(81) }, Display2.texts.getString(62));
      this.selector.setTabBag(0, GameState2.getHero());
      this.selector.setTabItems(1, GameState2.getCurrentActor().equipment, GameState2.getCurrentActor().heroes);
      this.effect = new DetailPanel();
      this.messageBox = new ConfirmDialog(20, Display2.screenHeight / 3, Display2.screenWidth - 40);
      this.state = 0;
      // stationScene is the loader of gameplay screen 1, so detach, showPart and setPartModel here
      // act on that shared scene.
      this.stationScene = ((GameplayScreen2)Display2.screens[1]).loader;
      this.infoBox = new ConfirmDialog(10, Display2.screenHeight / 3, Display2.screenWidth - 20);  
      this.labelOffset = 5;
      // With screenHeight 320, panelWidth is 310 and panelSizes become 101, 101 and 104, the third
      // taking the remainder after two gaps of 2.
      this.panelWidth = Display2.screenHeight - 10;
      this.panelSizes = new int[3];
      this.panelSizes[0] = (this.panelWidth / 3 - 2);
      this.panelSizes[1] = this.panelSizes[0];
      this.panelSizes[2] = (this.panelWidth - this.panelSizes[0] - this.panelSizes[1] - 4);
      // Restores the tab stored when the screen was last left through key 8192.
      this.selector.selectTab(selectedIndex);
      System.gc();
      // Set last, so update draws nothing until every field above exists.
      this.initialized = true;
    }

  public final boolean isIdle()
  {
    return this.state == 0;
  }
  
  public final boolean handleKeyEvent(int keyCode) {
	  // Read before the state checks, so the branches below act on the entry under the cursor when
	  // this key arrives.
	  currentItem = (Selection) selector.getSelectedItem();

    if (keyCode == 256) {
      // A pending info message is dismissed only after more than 200 ticks; that key is consumed
      // and nothing else happens.
      if (this.messagePending && this.elapsedTicks > 200L) {
        this.messagePending = false;
        return true;
      }if (this.state == 4) {
        this.state = 0;
      }
      else if (this.state == 0) {
        if (this.selector.isSelectedEnabled() && 
          this.selector.getSelectedItem() != null) {
          // An entry with an index only raises an info message and does not open the detail panel.
          if (this.currentItem.hasIndex()) {
            this.infoBox.showMessage(Display2.texts.getString(84));
            this.messagePending = true;
            this.elapsedTicks = 0;
          }
          else if ((this.currentItem.hasSkill()) || (this.currentItem.hasUnit())) {
            // The second argument tells the panel whether the entry comes from tab 1.
            this.effect.bind((Selection)this.selector.getSelectedItem(), this.selector.currentTab == 1);
            this.state = 1;
          }
        }
      }
      else if (this.state == 1) {
        this.state = 0;
      }
      else if (this.state == 2) {
        this.state = 0;
      }
      else if (this.state == 3) {
        this.state = 0;
        this.selector.setTabBag(1, GameState2.getHero());
      }
    }
    // While a message is pending, every key other than a successful dismissal is swallowed here.
    if (this.messagePending) {
      return true;
    }if ((keyCode == 2) && (this.state == 0)) {
      this.selector.moveUp();
    }
    if ((keyCode == 64) && (this.state == 0)) {
      this.selector.moveDown();
    }
    // Tabs can change in state 4 as well as in state 0, while up and down move only in state 0.
    if ((keyCode == 4) && (this.state == 4 || this.state == 0)) {
      this.selector.previousTab();
    }
    if ((keyCode == 32) && (this.state == 4 || this.state ==0)) {
      this.selector.nextTab();
    }
    // Key 8192 steps back: from states 0 and 4 it stores the tab and returns false, the only false
    // result of this method; from 1 it returns to the list, from 5 to 4, and from 6 it detaches
    // the preview and returns to the detail panel.
    if (keyCode == 8192) {
      if (this.state == 4) {
    	  selectedIndex = selector.currentTab;
    	  return false;
      }
      else
      {
    	  
      
	      if (this.state == 0) {
	    		  selectedIndex = selector.currentTab;
	    		  return false;
	      }
	      if (this.state == 1) {
	        this.state = 0;
	      }
	      else
	      {
	    	  if (this.state == 5) {
	    		  this.state = 4;
	    	  } else {
			      if (this.state == 6) {
			              this.state = 1;
			              this.stationScene.detach();
			            }
		      } 
	      }
      }
    }
    // Key 16384 advances: state 4 goes to 5, state 0 opens the entry, state 1 performs the trade
    // for the current tab, and state 6 confirms a hero trade-in.
    if (keyCode == 16384) {
      if (this.state == 4) {
        this.state = 5;
      }
      else if ((this.state == 0) && (this.currentItem != null)) {
        if ((this.currentItem.hasSkill()) || (this.currentItem.hasUnit())) {
          this.effect.bind((Selection)this.selector.getSelectedItem(), this.selector.currentTab == 1);
          this.state = 1;
        }
        if (this.currentItem.hasIndex()) {
          this.infoBox.showMessage(Display2.texts.getString(84));
          this.messagePending = true;
          this.elapsedTicks = 0;
        }
      }
      else if (this.state == 1) {
        // State 2 is set first, so every message branch below ends on the message view; only an
        // entry without a skill on tab 0 falls back to 1.
        this.state = 2;
        if (this.selector.currentTab == 0) {
          Equipment equipmentType;
          if (this.currentItem.hasSkill()) {
            int gold = 0;
            // For a type 5 skill, gold is the hero's capacity minus firstValue percent per level:
            // capacity 100, firstValue 20 and level 3 give 100 - 0.6, truncated to 99.
            if (this.currentItem.skill.type == 5) {
              gold = (int)(GameState2.getHero().getCapacity() - 
                this.currentItem.skill.firstValue / 100.0F * GameState2.getHero().level);
            }
            // A slot 42 skill is refused with message 290 while canCarry(1) holds.
            if ((GameState2.getHero().canCarry(1)) && (this.currentItem.skill.slot == 42)) {
              this.messageBox.showMessage(Display2.texts.getString(290));
              this.state = 2;
            } else if ((this.currentItem.skill.type == 5) && (gold < 
              GameState2.getHero().itemWeight)) {
              // Reached when gold is below itemWeight; the shortfall is shown, so itemWeight 105
              // against 99 reports 6.
              this.messageBox.showMessage(
                GameState2.formatMessage(Display2.texts.getString(88), 
                new StringBuffer().append("").append(GameState2.getHero().itemWeight - 
                gold).toString()));
              this.state = 2;
            } else {
              // The sale removes the slot from the hero, credits getCost, and moves a reset,
              // boosted copy into the actor's equipment; both tabs are rebuilt so the lists match
              // the new stock.
              GameState2.getHero().removeSlot(this.currentItem.skill);
              GameState2.addGold(this.currentItem.getCost());
              this.selector.setTabBag(0, GameState2.getHero());
              // equipment and equipmentType name the same copy.
              Equipment equipment = equipmentType = this.currentItem.skill.copy();
              equipmentType.resetValue();
              equipment.isBoosted = true;
              GameState2.getCurrentActor().addEquipment(equipmentType);
              this.selector.setTabItems(1, GameState2.getCurrentActor().equipment, GameState2.getCurrentActor().heroes);
              this.messageBox.showMessage(
                new StringBuffer().append(Display2.texts.getString(Constants.pairsA[this.currentItem.getTargetId()][0])).append(" ").append(Display2.texts.getString(90)).toString());
            }
          }
          else {
            this.state = 1;
          }
        } else if (this.selector.currentTab == 1) {
          Equipment equipmentType;
          if (this.currentItem.hasSkill()) {
            // Purchase checks run in order: enough gold (the message shows cost minus gold),
            // target allowed, skill usable, and no second item 42 on the hero.
            if (!this.currentItem.isAffordable())
              this.messageBox.showMessage(GameState2.formatMessage(
                  Display2.texts.getString(85), 
                  new StringBuffer().append("").append(this.currentItem.getCost() - 
                  GameState2.getGold()).toString()));
            else if (!this.currentItem.canUseSkillOnTarget())
              this.messageBox.showMessage(Display2.texts.getString(145));
            else if ((!this.currentItem.canUseSkill()) || ((this.currentItem.getTargetId() == 42) && 
              (GameState2.getHero().hasEquipmentId(42)))) {
              this.messageBox.showMessage(Display2.texts.getString(144));
            } else {
              Equipment equipment = equipmentType = this.currentItem.skill.copy();
              // The hero's active slots are rebuilt only when the copy is not yet boosted, before
              // it is marked boosted and added.
              if (!equipment.isBoosted) {
                GameState2.getHero().rebuildActiveSlots();
              }
              equipmentType.resetValue();
              equipment.isBoosted = true;
              GameState2.getHero().addSlot(equipmentType);
              // Gold is charged and the entry leaves the actor's stock before both tabs are
              // rebuilt.
              GameState2.addGold(-this.currentItem.getCost());
              GameState2.getCurrentActor().removeEquipment(this.currentItem.skill);
              this.selector.setTabItems(1, GameState2.getCurrentActor().equipment, GameState2.getCurrentActor().heroes);
              this.selector.setTabBag(0, GameState2.getHero());
              this.messageBox.showMessage(
                new StringBuffer().append(Display2.texts.getString(Constants.pairsA[this.currentItem.getTargetId()][0])).append(
                " ").append(Display2.texts.getString(91)).toString());
              // A type 6 skill also starts the gameplay screen's shopView.
              if (this.currentItem.skill.type == 6) {
                ((GameplayScreen2)Display2.screens[1]).shopView.start();
              }
            }
            this.state = 2;
          }
          else if (this.currentItem.hasUnit()) {
            // A unit opens the preview for the actor's hero whose level equals the target id; with
            // no match, state 6 is still entered without showPart.
            this.state = 6;
            for (int i = 0; i < GameState2.getCurrentActor().heroes.length; i++) {
              if (this.currentItem.getTargetId() != GameState2.getCurrentActor().heroes[i].level) continue; this.stationScene.showPart(i);
              return true;
            }
            return true;
          }
        }
      }
      else if (this.state ==6) {
        // The new unit's total may not exceed gold plus the current hero's total: total 5000
        // against gold 1000 and a hero worth 3000 is refused.
        if (this.currentItem.unit.getTotal() > 
          GameState2.getGold() + GameState2.getHero().getTotal()) {
          this.messageBox.showMessage(GameState2.formatMessage(
              Display2.texts.getString(85), 
              new StringBuffer().append("").append(this.currentItem.getCost() - 
              GameState2.getGold() - GameState2.getHero().getTotal()).toString()));
          this.state = 2;
        } else if (this.currentItem.unit.slotCount < GameState2.getHero().countSlots()) {
          this.messageBox.showMessage(GameState2.formatMessage(
              Display2.texts.getString(86), new StringBuffer().append("")
              .append(
              GameState2.getHero().countSlots() - 
              this.currentItem.unit.slotCount).toString()));
          this.state = 2;
        } else if ((int)(this.currentItem.unit.getCapacity() + 
          GameState2.getHero().rawDefense / 
          100.0F * 
          this.currentItem.unit.getCapacity()) < GameState2.getHero().itemWeight)
        {
          // Reached when the unit's capacity plus rawDefense percent of it is below itemWeight:
          // capacity 200 with rawDefense 10 gives 220. The message reports itemWeight minus the
          // plain capacity.
          this.messageBox.showMessage(
            new StringBuffer().append(Display2.texts.getString(87)).append(" ").append(
            GameState2.formatMessage(
            Display2.texts.getString(88), 
            new StringBuffer().append("").append(GameState2.getHero().itemWeight -
            this.currentItem.unit.getCapacity()).toString())).toString());

          this.state = 2;
        } else {
          // trade the current ship in for the selected one, keeping its slots and items
          int idx = 0;
          // idx stays 0 if no hero in the actor's list has the target level.
          for (int i = 0; i < GameState2.getCurrentActor().heroes.length; i++) {
            if (this.currentItem.getTargetId() != GameState2.getCurrentActor().heroes[i].level) continue; idx = i;
            break;
          }

          // Gold changes by the old hero's total minus the new unit's total, so a dearer unit
          // costs the difference and a cheaper one refunds it.
          GameState2.addGold(GameState2.getHero().getTotal() - this.currentItem.unit.getTotal());

          // Slots and items are taken from the old hero before setHero, because getHero returns
          // the new entry afterwards.
          HeroStats hero = GameState2.getHero();
          Equipment[] slots = hero.slots;
          Unit[] items = hero.items;

          // The new hero is a fresh catalog copy for the unit's level that keeps the unit's
          // changed flag; the limit bonus is applied before the old slots and items move in, and
          // the limit is lowered afterwards.
          GameState2.setHero(CargoCatalog.getEntries()[this.currentItem.unit.level].copy());
          GameState2.getHero().changed = this.currentItem.unit.changed;
          GameState2.getHero().applyLimitBonus();

          GameState2.getHero().addSlots(slots);
          GameState2.getHero().resetItems(items);

          GameState2.getHero().downgradeLimit();

          this.stationScene.setPartModel(idx, hero.level);

          // The old hero takes the bought unit's place in the actor's list as a fresh catalog copy
          // of its level with its changed flag, after the preview model at idx has been switched.
          GameState2.getCurrentActor().heroes[idx] = CargoCatalog.getEntries()[hero.level].copy();
          GameState2.getCurrentActor().heroes[idx].downgradeLimit();

          GameState2.getCurrentActor().heroes[idx].changed = hero.changed;
          this.selector.setTabBag(0, GameState2.getHero());
          this.selector.setTabItems(1, GameState2.getCurrentActor().equipment, 
            GameState2.getCurrentActor().heroes);
          this.messageBox.showMessage(
            new StringBuffer().append(Display2.texts.getString(Constants.pairsC[
            GameState2.getHero().level][0])).append(" ").append(Display2.texts.getString(89)).toString());

          this.state = 2;
        }
        // Every outcome of state 6 detaches the preview, refusals included.
        this.stationScene.detach();
      }
    }return true;
  }

  /**
   * Returns true on every call. Ticks are added before drawing so the 200-tick message wait
   * advances, and scrolling reads the held bits 0x2 and 0x40 of keyMask, scaled by deltaTime, only
   * in state 1.
   */
  public final boolean update(int keyMask, int deltaTime) {
    if (!this.initialized) return true;
    this.elapsedTicks += deltaTime;

    // Only in state 6 does the shared scene get key input.
    if (this.state == PART) {
      this.stationScene.update(keyMask);
    }
    refreshView();
    this.currentItem = (Selection)this.selector.getSelectedItem();

    if (this.messagePending) {
      return true;
    }if (((keyMask & 0x2) != 0) && (this.state == 1)) {
      this.effect.scrollUp(deltaTime);
    }
    if (((keyMask & 0x40) != 0) && (this.state == 1)) {
      this.effect.scrollDown(deltaTime);
    }
    return true;
  }

  /**
   * Draws the background, then the list, detail panel or preview label for the state, then the
   * hint line, and infoBox last so it lies on top.
   */
  private void refreshView()
  {
    // In state 6 the background is not drawn, so the part view drawn by stationScene stays visible.
    if (this.state != 6) UiTheme.drawBackground();
    if (this.state == 0) {
      this.selector.render();
      this.selector.drawHeader();
    }
    if (this.state == INFO) {
      this.effect.paint();
    } else if (this.state == 2) {
      this.selector.render();
      this.selector.drawHeader();
      this.messageBox.draw();
    }
    else if (this.state == 6) {
      // Read again because refreshView runs before update refreshes currentItem.
      this.currentItem = ((Selection)this.selector.getSelectedItem());
      // The label is centered at labelOffset plus half of panelWidth, 160 when panelWidth is 310.
      TextRenderer.drawText(Display2.texts.getString(
        Constants.pairsC[this.currentItem.getTargetId()][0]), this.labelOffset + this.panelWidth / 2, 5, 1, 8);
    }

    // Hints are blanked while any message is up; otherwise the pair depends on state and tab, and
    // short-circuiting means hasUnit is evaluated only in state 1, where an entry has been bound.
    if (this.messagePending || this.state == 2) {
      UiTheme.drawHint("", "");
    } else if ((this.state == 6) || ((this.state == INFO) && (this.selector.currentTab == 1) && 
      (!this.currentItem.hasUnit())))
      UiTheme.drawHint(Display2.texts.getString(43), Display2.texts.getString(65));
    else if ((this.state == INFO) && (this.selector.currentTab == 0) && 
      (!this.currentItem.hasUnit()))
      UiTheme.drawHint(Display2.texts.getString(61), Display2.texts.getString(65));
    else if ((this.state == INFO) && (this.selector.currentTab == 1) && 
      (this.currentItem.hasUnit())) {
      UiTheme.drawHint(Display2.texts.getString(225), Display2.texts.getString(65));
    }
    else if ((this.state == INFO) && (this.selector.currentTab == 0) && 
      (this.currentItem.hasUnit()))
      UiTheme.drawHint("", Display2.texts.getString(65));
    else {
      UiTheme.drawHint(Display2.texts.getString(226), Display2.texts.getString(65));
    }

    if (this.messagePending)
      this.infoBox.draw();
  }
}
