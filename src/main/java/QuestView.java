/**
 * Displays the cargo lists and item details to the player.
 */
public final class QuestView
{
  /**
   * STATE_ITEMS shows the cargo list, STATE_JOURNEY the detail panel and STATE_HUD the dialog over
   * the list.
   */
  private static final int STATE_ITEMS = 0;
  private static final int STATE_HUD = 1;
  private static final int STATE_JOURNEY = 2;

  private Selection selectedItem;
  private int state;
  private CargoPanel menu;
  private DetailPanel gameView;
  private ConfirmDialog hud;
  private boolean backPressed;
  private boolean initialized;

  private int holdTimeA;
  private int holdTimeB;
  private long elapsedTime;
  private int lastDelta;


  public QuestView()
  {
  }


  public final void dispose()
  {
    // start must have run first, because menu is still null before that.
    menu.unloadImages();
    menu = null;
    gameView = null;
    hud = null;
    initialized = false;
    System.gc();
  }



  public final void start()
  {
    state = STATE_ITEMS;
    backPressed = false;

    menu = new CargoPanel(
    	    new String[] {
    	        Display2.texts.getString(266),
    	        Display2.texts.getString(267)
    	    },
    	    Display2.texts.getString(235)
    	);

    gameView = new DetailPanel();
    hud = new ConfirmDialog(20, Display2.screenHeight / 3, Display2.screenWidth - 40);

    // load cargo information
    GameState2.updateUnitLevels();
    // Hero items and actor ships are merged into tab 0. The lines below split that list back with
    // collectItems, true for the hero and false for the ships.
    menu.setCargo(0, Unit.merge(GameState2.getHero().items, GameState2.getCurrentActor().ships));
    GameState2.getHero().resetItems(Unit.collectItems(menu.cargoList, true));
    GameState2.getCurrentActor().ships = Unit.collectItems(menu.cargoList, false);
    menu.setCargo(1, EncounterGenerator.getSortedItems());
    System.gc();
    // update does nothing until this flag is set.
    initialized = true;
  }



  /**
   * The key codes are 256 for fire, 4 and 32 to move, 2 and 64 for tabs or scrolling, 8192 for
   * cancel and 16384 for details. It returns false only for cancel on the item list with no dialog
   * open; every other path returns true.
   */
  public final boolean handleKey(int key)
  {
    // The selection is read before any key action, so opening the detail view binds the entry
    // selected before this key.
    selectedItem = (Selection) menu.getSelectedItem();
    // Select or close views via fire.
    if (key == 256)
    {
      if (backPressed)
      {
        backPressed = false;
        return true;
      }

      if (state == STATE_ITEMS)
      {
        menu.onSelect();
      }

      else if (state == STATE_JOURNEY)
      {
        state = STATE_ITEMS;
      }

      else if (state == STATE_HUD)
        state = STATE_ITEMS;
    }



    // Move selection up (left).
    if (key == 4 && state == STATE_ITEMS)
    {
      menu.moveUp();
    }

    // Move selection down (right).
    if (key == 32 && state == STATE_ITEMS)
    {
      menu.moveDown();
    }

    // Switch tabs or scroll the detail view (up).
    if (key == 2)
    {
      if (state == STATE_ITEMS)
        menu.previousTab();
      else if (state == STATE_JOURNEY)
        gameView.scrollUp(lastDelta);
    }

    // Switch tabs or scroll the detail view (down).
    if (key == 64)
    {
      if (state == STATE_ITEMS)
        menu.nextTab();
      else if (state == STATE_JOURNEY)
        gameView.scrollDown(lastDelta);
    }



    // Close views via cancel.
    if (key == 8192)
    {
      if (state == STATE_ITEMS
            && !menu.hasOpenDialog())
      {
        return false;
      }
      else if (state == STATE_JOURNEY)
      {
        state = STATE_ITEMS;
      }

    }



    // Show detail view.
    if (key == 16384)
    {
        if (state == STATE_ITEMS
            && !menu.hasOpenDialog())
        {
            if (selectedItem != null)
            {
                // Details open only when an entry is selected. The second argument to bind is true
                // when tab 0 is shown.
                state = STATE_JOURNEY;
                gameView.bind
                (
                    selectedItem,
                        (menu.currentTab == 0)
                );
            }

        }
        else if (state == STATE_HUD)
            state = STATE_ITEMS;
    }



    if (backPressed)
    {
        return true;
    }

    return true;
  }



  /**
   * Always returns true. Each call renders first, then refreshes the selection and the hold
   * timers.
   */
  public final boolean update(int keyState, int delta)
  {
    if (!initialized)
      return true;

    elapsedTime += delta;
    lastDelta = delta;
    render();

    if (menu.getSelectedItem() != null)
      selectedItem = (Selection) menu.getSelectedItem();

    if (backPressed)
      return true;

    if (state == STATE_ITEMS)
    {
      // page through the list while left or right is held
      if ((keyState & 4) == 0)
        holdTimeA = 0;
      else
        holdTimeA += delta;
        
      if ((keyState & 0x20) == 0)
        holdTimeB = 0;
      else
        holdTimeB += delta;
        
        if (holdTimeA > 500)
        {
          menu.pageUp();
          holdTimeA = 0;
        }
        if (holdTimeB > 500)
        {
          menu.pageDown();
          holdTimeB = 0;
        }
        
    }
    
    return true;
  }



  public final int getSelectedIndex()
  {
    return menu.currentTab;
  }



  public final boolean isIdle()
  {
      // This is the same condition under which cancel makes handleKey return false.
      if (state == STATE_ITEMS
              && !menu.hasOpenDialog())
      {
          return true;
      }
      return false;
  }



  public final void render()
  {
      UiTheme.drawBackground();

      if (state == STATE_ITEMS)
          menu.render();

      if (state == STATE_JOURNEY)
          gameView.paint();

      // The hint labels are cleared while the dialog state or a menu dialog is showing. The item
      // list gets both labels and other views only the right one.
      if (state == STATE_HUD
              || menu.hasOpenDialog())
      {
          UiTheme.drawHint("", "");
      }
      else if (state == STATE_ITEMS)
      {
          UiTheme.drawHint(Display2.texts.getString(226), Display2.texts.getString(65));
      }
      else
          UiTheme.drawHint("", Display2.texts.getString(65));

      if (state == STATE_HUD)
      {
          menu.render();
          hud.draw();
      }

      if (backPressed)
          hud.draw();
  }
}
