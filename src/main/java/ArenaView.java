/**
 * Runs a two-tab selection screen whose tab 0 lists GameState2's ships and tab 1 the current
 * actor's missions, moving through four states: 0 the list, 1 the details of the picked entry, 3
 * an option panel for it, and 2 the shop map screen, which then gets every key and update. The
 * confirming flag lays a yes/no dialog over states 0, 1 and 3 and takes their keys until the
 * selection key 256 closes it. handleKey changes the state, update scrolls and redraws, and
 * refresh draws what the state and flag call for, the dialog last so it sits on top.
 */
public final class ArenaView {
   /**
    * Tab 0 holds ships and tab 1 missions; setItems fills them by these indexes, and several
    * branches test currentTab == 1 to mean the mission tab.
    */
   private MissionPanel menu = new MissionPanel(new String[]{Display2.texts.getString(37), Display2.texts.getString(328)}, Display2.texts.getString(37));
   private ShipInfo selectedShip;
   private DetailPanel infoPanel;
   private ConfirmDialog confirm;
   private ColonyMapScreen mapScreen;
   private long elapsed;
   /**
    * 0 list, 1 details, 2 map, 3 option panel; handleKey, update and refresh all branch on it.
    */
   private int state;
   /**
    * While true, the dialog owns the keys of states 0, 1 and 3, and refresh draws it over
    * everything else.
    */
   private boolean confirming;
   private OptionMenu bankPanel;
   /**
    * Station record of the selected ship's location, loaded on entering state 3; option 0 checks
    * its cost against the hero's depth range.
    */
   private GameState pendingState;

   public ArenaView() {
      this.menu.setItems(1, GameState2.getCurrentActor().missions);
      this.menu.setItems(0, GameState2.getShips());
      this.state = 0;
      this.infoPanel = new DetailPanel();
      this.confirm = new ConfirmDialog(20, Display2.screenHeight / 3, Display2.screenWidth - 40);
      this.bankPanel = new OptionMenu();
      this.confirming = false;
      System.gc();
   }

   /**
    * Reloads only the ship tab; the mission tab keeps its items.
    */
   public final void reset() {
      this.menu.setItems(0, GameState2.getShips());
   }

   /**
    * handleKey checks for a null menu after a purchase and then reports the key as not handled.
    */
   public final void release() {
      this.menu = null;
      this.selectedShip = null;
      this.infoPanel = null;
      this.confirm = null;
      System.gc();
   }

   /**
    * Returns to the list; the confirming flag is left as it is.
    */
   public final void cancelSelection() {
      this.state = 0;
      this.selectedShip = null;
   }

   public final int getMenuIndex() { return this.menu.currentTab; }

   public final boolean isIdle() { return this.state == 0; }

   /**
    * Returns true when the key was consumed. False goes back for the back key 8192 on the list,
    * for option 1 when the ship is at the current actor's location, and after a purchase if the
    * menu was released; the caller handles those.
    */
   public final boolean handleKey(int key) {
      if (this.state != 2) {
         if (this.state == 0) {
            if (this.confirming) {
               // A dialog open in the list comes from the gold check below or from a purchase: yes
               // opens the map without a source, no just closes it.
               if (key == 256) {
                  if (this.confirm.isYes()) {
                     this.openMap(false);
                  } else {
                     this.state = 0;
                  }
                  this.confirming = false;
               } else if (key == 32) {
                  this.confirm.selectNo();
               } else if (key == 4) {
                  this.confirm.selectYes();
               }

               return true;
            }

            // Keys 256 and 16384 both pick the highlighted entry; with no entry nothing happens,
            // but the key is still consumed.
            if (key == 256 || key == 16384) {
               if (this.menu.getSelectedItem() != null) {
                  this.selectedShip = ((Selection)this.menu.getSelectedItem()).npc;
                  if (key == 256 && this.confirming) {
                     this.state = 0;
                  } else {
                     // An entry whose tier exceeds the gold opens the dialog with the shortfall,
                     // e.g. tier 500 and 320 gold put 180 into text 85, and the details stay
                     // closed.
                     if (GameState2.getGold() < this.selectedShip.tier) {
                        this.confirm.showMessage(GameState2.formatMessage(Display2.texts.getString(85), "" + (this.selectedShip.tier - GameState2.getGold())));
                        this.confirming = true;
                        return true;
                     }

                     this.infoPanel.bind((Selection)this.menu.getSelectedItem(), true);
                     this.state = 1;
                  }
               }

               return true;
            }

            if (key == 4 && this.state == 0) {
               this.menu.previousTab();
            }

            if (key == 32 && this.state == 0) {
               this.menu.nextTab();
            }

            if (key == 2 && this.state == 0) {
               this.menu.moveUp();
            }

            if (key == 64 && this.state == 0) {
               this.menu.moveDown();
            }

            // On the list the back key is not consumed, so the caller can leave the screen.
            if (key == 8192) {
               if (this.state == 0) {
                  return false;
               }

               if (this.state == 1) {
                  this.state = 0;
                  return true;
               }
            }
         } else if (this.state == 1) {
            if (this.confirming) {
               if (key == 256) {
                  // This dialog is the one opened below for a fixed ship elsewhere; no keeps the
                  // details open.
                  if (this.confirm.isYes()) {
                     this.openMap(false);
                  } else {
                     this.state = 1;
                  }

                  this.confirming = false;
               } else if (key == 32) {
                  this.confirm.selectNo();
               } else if (key == 4) {
                  this.confirm.selectYes();
               }
            } else {
               // Back returns to the list; other keys that do not select are ignored in the
               // details.
               if (key != 256 && key != 16384) {
                  if (key == 8192) {
                     this.state = 0;
                  }
               } else if (this.selectedShip.isFixed && this.selectedShip.valid && this.selectedShip.locationId != GameState2.getCurrentActor().id) {
                  this.confirm.setMessage(Display2.texts.getString(252), true);
                  this.confirm.selectYes();
                  this.confirming = true;
               } else if (!this.selectedShip.isFixed) {
                  // Loads the location's station record for the depth check of option 0, and sets
                  // the panel up for the mission tab and for a ship already at the current actor's
                  // location.
                  this.pendingState = Bank.getState(this.selectedShip.locationId);
                  this.bankPanel.setup(this.menu.currentTab == 1, this.selectedShip.locationId == GameState2.getCurrentActor().id);
                  this.state = 3;
               }
            }
         } else if (this.state == 3) {
            if (this.confirming) {
               if (key == 256) {
                  // Yes on the option-0 dialog commits. On the ship tab the other ship is cleared
                  // to ShipInfo.EMPTY. On the mission tab the entry becomes the current mission
                  // and other ship, leaves the actor's missions, and its tier is taken from the
                  // gold. previousTab is called, and a ship away from the current actor raises the
                  // text-252 dialog again, which state 0 then handles.
                  if (this.confirm.isYes()) {
                     this.confirming = false;
                     this.state = 0;
                     if (this.menu.currentTab == 0) {
                        GameState2.setOther(ShipInfo.EMPTY);
                        this.menu.moveDown();
                     } else {
                        GameState2.setCurrentMission(this.selectedShip);
                        GameState2.setOther(this.selectedShip);
                        GameState2.getCurrentActor().removeMission(this.selectedShip);
                        GameState2.addGold(-this.selectedShip.tier);
                        this.menu.previousTab();
                        if (this.selectedShip.locationId != GameState2.getCurrentActor().id) {
                           this.confirm.setMessage(Display2.texts.getString(252), true);
                           this.confirming = true;
                        }
                     }

                     // release nulls the menu; the key is then reported as not handled instead of
                     // refilling the lists.
                     if (this.menu == null) {
                        return false;
                     }

                     // Both tabs are refilled because the commit may have changed the missions and
                     // the other ship.
                     this.menu.setItems(1, GameState2.getCurrentActor().missions);
                     this.menu.setItems(0, GameState2.getShips());
                     this.menu.moveDown();
                     return true;
                  }

                  this.confirming = false;
               } else if (key == 4) {
                  this.confirm.selectYes();
               } else if (key == 32) {
                  this.confirm.selectNo();
               }

               return true;
            }

            if (key == 2) {
               this.bankPanel.moveUp();
            } else if (key == 64) {
               this.bankPanel.moveDown();
            } else if (key == 256) {
               switch(this.bankPanel.selected) {
               case 0:
                  if (this.menu.currentTab == 0) {
                     this.confirm.setMessage(Display2.texts.getString(244), true);
                  } else {
                     // Mission offers warn with text 255 when the location's cost lies outside the
                     // hero's minDepth..maxDepth, e.g. cost 32000 with range 15000..30000. The
                     // warning is dropped for the current actor's own location and for type 13.
                     boolean badLoc = this.pendingState.cost > GameState2.getHero().maxDepth || this.pendingState.cost < GameState2.getHero().minDepth;
                     if (this.selectedShip.locationId == GameState2.getCurrentActor().id || this.selectedShip.typeId == 13) {
                        badLoc = false;
                     }

                     // With no other ship the dialog shows only the price; otherwise it also shows
                     // the other ship's tier.
                     if (GameState2.otherShip().isEmpty()) {
                        this.confirm.setMessage(Display2.texts.getString(264) + ": " + this.selectedShip.tier + " $\n" + (badLoc ? Display2.texts.getString(255) + "\n" : ""), true);
                     } else {
                        this.confirm.setMessage(Display2.texts.getString(242) + "\n" + Display2.texts.getString(264) + ": " + this.selectedShip.tier + " $\n" + Display2.texts.getString(243) + ": " + GameState2.otherShip().tier + " $\n" + (badLoc ? Display2.texts.getString(255) + "\n" : "") + Display2.texts.getString(244), true);
                     }
                  }

                  this.confirming = true;
                  break;
               case 1:
                  // Option 1 at the current location hands the selection to the shop view and
                  // leaves the key unhandled; elsewhere it opens the map, with the entry as source
                  // on the mission tab.
                  if (this.selectedShip.locationId == GameState2.getCurrentActor().id) {
                     this.mapScreen = ((GameplayScreen2)Display2.screens[1]).shopView;
                     this.mapScreen.finishSelection();
                     return false;
                  }

                  this.openMap(this.menu.currentTab == 1);
                  break;
               case 2:
                  // Option 2 goes back to the details.
                  this.state = 1;
               }
            }
         }

         return true;
      } else {
         // When the map screen does not consume the key, the view falls back to the option panel
         // if the map was opened with a source, else to the details.
         if (!this.mapScreen.handleKey(key)) {
            if (this.mapScreen.hasSource) {
               this.state = 3;
            } else {
               this.state = 1;
            }
         }

         return true;
      }
   }

   /**
    * The source decides where handleKey returns once the map gives up a key: state 3 with one,
    * state 1 without.
    */
   private void openMap(boolean selling) {
      this.mapScreen = ((GameplayScreen2)Display2.screens[1]).shopView;
      this.mapScreen.setSource(selling ? this.selectedShip : null);
      this.state = 2;
   }

   /**
    * Always returns true. In state 2 the map screen updates itself and nothing is drawn here;
    * otherwise direction bits 2 and 64 scroll the details in state 1, and the screen is redrawn.
    */
   public final boolean update(int direction, int delta) {
      this.elapsed += (long)delta;
      if (this.state == 2) {
         this.mapScreen.update(direction, delta);
      } else {
         if ((direction & 2) != 0 && this.state == 1) {
            this.infoPanel.scrollUp(delta);
         }

         if ((direction & 64) != 0 && this.state == 1) {
            this.infoPanel.scrollDown(delta);
         }

         this.refresh();
      }

      return true;
   }

   public final boolean isMapOpen() { return this.state == 2; }

   public final boolean isColonyMode() { return this.state == 2 && this.menu.currentTab == 1; }

   /**
    * Draws in layers: background, then the list or details, then the hint bar, then in state 3 the
    * details with the option panel, and last the dialog. The empty hints clear the bar under the
    * panels.
    */
   public final void refresh() {
      UiTheme.drawBackground();
      if (this.state == 0) {
         this.menu.render();
      }

      if (this.state == 1) {
         this.infoPanel.paint();
      }

      if (this.state == 0) {
         // The left hint, text 226, is shown only when an entry is highlighted.
         UiTheme.drawHint(this.menu.getSelectedItem() != null ? Display2.texts.getString(226) : "", Display2.texts.getString(65));
      } else if (this.selectedShip == null || !this.selectedShip.valid || this.selectedShip.isFixed && this.selectedShip.locationId == GameState2.getCurrentActor().id) {
         UiTheme.drawHint("", Display2.texts.getString(65));
      } else {
         UiTheme.drawHint(Display2.texts.getString(74), Display2.texts.getString(65));
      }

      if (this.state == 3) {
         this.infoPanel.paint();
         UiTheme.drawHint("", "");
         this.bankPanel.draw();
      }

      if (this.confirming) {
         UiTheme.drawHint("", "");
         this.confirm.draw();
      }

   }
}
