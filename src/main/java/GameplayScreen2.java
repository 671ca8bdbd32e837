/*
 * Runs a colony screen across many calls. load is called again and again to build the stage loader
 * and the heavy views one per call. After that, update runs each tick and handleKey routes each
 * key. Boolean flags decide which sub-view owns the frame and the input, and update and handleKey
 * each test them in their own fixed order. While popupBlocking is set, the active view gets no
 * input until key 256 dismisses the popup. One-time hints are gated by flags on Display2, so a
 * hint is not created again while its flag stays set.
 */
import javax.microedition.lcdui.Image;

/**
 * Colony screen that hosts the menu and the training, arena, shop, quest, gear and battle
 * sub-views. Only one sub-view is active at a time, and update and handleKey test the flags in a
 * fixed order. Nothing runs until load has finished every loading step and set ready.
 */
public final class GameplayScreen2 extends BaseCanvas {

    /**
     * Timestamp of the current tick. It is compared with lastTime to get frameDelta.
     */
    private long currentTime;
    private long lastTime;
    private long frameDelta;
    /**
     * Milliseconds added up each tick. load resets it to 0, and entering the arena sets it to
     * -150.
     */
    private long elapsedTotal;
    /**
     * Milliseconds since loading finished. While it is below 2300, update only draws the intro
     * line, and handleKey accepts only key 256, which jumps it to 2301.
     */
    private long stateElapsed;

    // menu state
    private int selectedIndex;
    /**
     * One slot per menu entry, seven in all. The slot at selectedIndex holds 1 and every other
     * slot holds 0, and drawHud reads these to highlight the selected item.
     */
    private int[] menuSelection;
    private Image logoImage;

    // interface
    public StageScene    loader;
    /**
     * Created on the first load call after the loader is ready, and kept for the life of the
     * screen until release.
     */
    private BattleView   battleView;

    // state flags
    private boolean menuVisible;
    /**
     * Set by menu entry 5. While it is true, handleKey passes keys to battleView and skips the
     * menu handling.
     */
    private boolean inBattle;
    private boolean messageShown;  // confirm message box shown
    /**
     * Each of these active flags makes its view own update and handleKey. The flag is cleared when
     * that view's handleKey returns false, which hands control back to the menu.
     */
    private boolean arenaActive;
    private boolean trainingActive;
    private boolean shopActive;
    private boolean questActive;
    private boolean gearActive;
    private boolean dialogueOpen;   // event dialogue shown
    private boolean helpOpen;       // help text shown
    private boolean hintsActive;    // medal dialogs being shown
    private boolean popupBlocking;  // popup dialog on top

    /**
     * Shared by the home reward message, the stage 12 message and the exit prompt. exitConfirm
     * tells the exit prompt apart from the others when key 256 confirms.
     */
    private ConfirmDialog messageBox;
    private ArenaView    arenaView;
    private BattleScreen trainingView;
    public  ColonyMapScreen      shopView;
    private QuestView    questView;
    private GearView     gearView;
    private DialogBox    dialogueView;
    private DialogBox    popupView;
    private HelpView     helpView;
    private MedalDialog  hintView;
    private ShipInfo    pendingEvent;   // event shown in the dialogue
    /**
     * Passed to UiTheme.drawPanel and drawMenuItem in drawHud. menuTop is set in load so the panel
     * sits 10 px higher for each menu entry.
     */
    private int          menuColumn;
    private int          menuTop;
    private int          menuLeft;
    /**
     * Set by markIntro. When true, load skips medal hints, rewards, stage items and the save, and
     * update shows text 36 instead of 32. update clears it once 2300 ms have passed.
     */
    private boolean showIntro = false;
    /**
     * Cleared and then set inside the final load call, so the save that counts the reward runs
     * once per full load.
     */
    private boolean rewardGiven = false;
    private boolean exitConfirm;   // exit prompt active
    /**
     * Money returned by takeAllItems at home. It is added to gold only when the player
     * acknowledges the message or closes an event dialogue, and is then zeroed.
     */
    private int rewardAmount;
    /**
     * One {medal index, count} pair for each medal whose count is positive. hintIndex steps
     * through the pairs.
     */
    private int[][] hintEntries;
    private int hintIndex;
    /**
     * Set when the Bank flag for the current actor is false. It lets checkPopups show the stage 16
     * or stage 18 warning, and it is cleared when either warning is shown or when a battle is
     * confirmed.
     */
    private boolean priceWarning;
    /**
     * Set when the bonus popup is created. Dismissing that popup pays the bonus and clears the
     * flag.
     */
    private boolean bonusPrompted;
    /**
     * 100 at home and 50 elsewhere. The bonus payout is the bonus count squared times this value.
     */
    private int	unitPrice;
    private boolean ready;

    /**
     * Releases all views and resources.
     */
    public final void release() {
        // Every view reference set to null here makes a later run of load calls rebuild that view
        // from scratch.
        trainingView.release();
        trainingView = null;
        shopView.clearCaches();
        shopView = null;
        questView.dispose();
        questView = null;
        menuSelection = null;
        battleView.release();
        battleView = null;
        arenaView.release();
        arenaView = null;
        messageBox = null;

        // The loader is null if loading never started, so it is only released when present.
        if (loader != null) {
            loader.release();
        }
        loader = null;

        // With ready false, update and handleKey return at once and isActive reports false until
        // load completes again.
        ready = false;
        logoImage = null;
        System.gc();
    }

    public final void markIntro() {
        // Must be set before the final load call to skip the arrival rewards and show intro text
        // 36.
        showIntro = true;
    }

    /**
     * Meant to be called repeatedly until isActive returns true. Each call does at most one loading
     * step: it advances the loader, or creates one heavy view and returns. When every view exists,
     * the rest of the state is set up in a single call.
     */
    public final void load() {
        // Only the first call, when loader is null, does the arrival work, so it runs once per
        // load sequence.
        if (loader == null) {
            priceWarning = false;
            // The price warning is armed when the Bank flag at the current actor's id is false.
            if (!Bank.getFlags()[GameState2.getCurrentActor().id]) {
                priceWarning = true;
            }
            unitPrice = GameState2.getCurrentActor().isHome() ? 100 : 50;
            // The previous arrival time is read before moveTo runs. For example, an arrival at
            // 10000 with play time 45000 gives a gap of 35000, which is over 30000, so random
            // items are added.
            long lastVisit = GameState2.arrivalTime;
            GameState2.moveTo(GameState2.getCurrentActor());
            if (GameState2.getElapsedTime() - lastVisit > 30000L) {
                EncounterGenerator.addRandomItems(GameState2.getCurrentActor());
            }
            GameState2.getCurrentActor().discover();
            GameState2.updateUnitLevels();
            loader = new StageScene(0);
        }
        // Until the stage loader reports ready, each call only advances it and returns, so no view
        // is built yet.
        if (!loader.ready) {
            loader.load();
            return;
        }

        // views are created one per call while loading
        QuestData.begin();
        if (battleView == null) {
            // There is no return here, so the first call after the loader is ready creates both
            // battleView and arenaView.
            battleView = new BattleView();
        }
        // Each flag is cleared on the way past its view, so in the final call every one of these
        // views starts inactive.
        inBattle = false;
        if (arenaView == null) {
            arenaView = new ArenaView();
            return;
        }
        arenaActive = false;
        if (trainingView == null) {
            trainingView = new BattleScreen();
            trainingView.initialize();
            return;
        }
        trainingActive = false;
        if (shopView == null) {
            shopView = new ColonyMapScreen();
            shopView.start();
            return;
        }
        shopActive = false;
        menuVisible = true;
        // gearView and helpView are made anew in the final call, while the heavier views are
        // reused if they already exist.
        gearView = new GearView();
        gearActive = false;
        helpView = new HelpView();
        helpOpen = false;
        popupBlocking = false;
        // selectedIndex is not reset, so the menu reopens on the last chosen entry. For example,
        // selectedIndex 2 gives {0,0,1,0,0,0,0}.
        menuSelection = new int[7];
        for (int i = 0; i < menuSelection.length; i++) {
            menuSelection[i] = 0;
            if (i == selectedIndex) {
                menuSelection[i] = 1;
            }
        }
        menuColumn = 1;
        // For example, a screen height of 320 gives 320 - 32 - 70 = 218.
        menuTop = Display2.screenHeight - 32 - (menuSelection.length * 10);
        menuLeft = 60;
        rewardAmount = 0;
        rewardGiven = false;
        exitConfirm = false;
        stateElapsed = 0;
        messageBox = new ConfirmDialog(20, Display2.screenHeight / 2, Display2.screenWidth - 40);
        // Logo index 2 is used once the quest is completed. Otherwise it is 0 at home and 1 away.
        logoImage = ResourceLoader.loadImage("/data/interface/logo_"+(QuestData.isCompleted() ? 2 : (GameState2.getCurrentActor().isHome() ? 0 : 1))+".png");

        // All the arrival events below are skipped when the intro variant is shown.
        if (!showIntro) {
            // Starts the medal dialogs if any medal count is positive.
            advanceHints();
            if (GameState2.getCurrentActor().isHome()) {
                // The amount is only shown here. It is paid when the message is confirmed or a
                // dialogue closes.
                rewardAmount = GameState2.getHero().takeAllItems();
                if (rewardAmount > 0) {
                    showMessage(Display2.texts.getString(257)+
                                "      "+rewardAmount+" $");
                }
            } else if (GameState2.getStage() == 12 && GameState2.getCurrentActor().id == 3) {
                // Shown away from home only at stage 12 at actor 3.
                showMessage(Display2.texts.getString(258));
            }
            // At stage 2 the actor's equipment is replaced by one copy of equipment type 0, and
            // trainingView is initialized again after the change.
            if (GameState2.getStage() == 2) {
                GameState2.getCurrentActor().equipment = new Equipment[]{CargoCatalog.getEquipmentTypes()[0].copy()};
                trainingView.initialize();
            }
            // At stage 33 or 34, at the first mission's location, the actor gets one unit of item
            // 37 unless it already holds one.
            if ((GameState2.getStage() == 33 || GameState2.getStage() == 34)
                && (GameState2.getCurrentActor().id == GameState2.getFirstMission().locationId)) {
                if (!Unit.hasAny(37,
                        GameState2.getCurrentActor().ships)) {
                    GameState2.getCurrentActor().ships = Unit.mergeCounts(
                            GameState2.getCurrentActor().ships,
                            new Unit[]{CargoCatalog
                            .
                            getItems()
                            [37].
                            copyWithCount(
                            1)});
                }
            } else if ((GameState2.getStage() == 36
                || GameState2.getStage() == 37)
                && (GameState2.getCurrentActor().id == GameState2.getFirstMission().locationId)) {
                // At stage 36 or 37, the same rule applies with item 38.
                if (!Unit.hasAny(38,
                        GameState2.getCurrentActor().ships)) {
                    GameState2.getCurrentActor().ships = Unit.mergeCounts(
                            GameState2.getCurrentActor().ships,
                            new Unit[]{CargoCatalog
                            .
                            getItems()
                            [38].
                            copyWithCount(
                            1)});
                }
            } else if (((GameState2.getStage() == 41 && Unit.hasAny(36, GameState2.getHero().items)) || GameState2.getStage() == 42)
                    && (GameState2.getCurrentActor().id == 14)
                    && !GameState2.getHero().hasEquipmentId(42)
                    && !GameState2.getCurrentActor().hasEquipment(42)) {
                // At actor 14, in stage 41 with the hero holding item 36 or in stage 42, equipment
                // 42 is added when neither hero nor actor has it. trainingView is then initialized
                // again.
                GameState2.getCurrentActor().addEquipment(CargoCatalog.getEquipmentTypes()[42].copy());
                trainingView.initialize();
            }
        }
        if (!rewardGiven && !showIntro) {
            // The reward is added, slot 3 is saved, and the reward is taken away again. This way
            // the save counts the reward while gold in memory waits for the player to acknowledge
            // it.
            GameState2.addGold(rewardAmount);
            SaveStore.saveSlot(3);
            GameState2.addGold(-rewardAmount);
            rewardGiven = true;
        }
        // questView is created and started only the first time. Later loads reuse it.
        if (questView == null) {
            questView = new QuestView();
            questView.start();
        }
        questActive = false;
        Display2.soundManager.playTrack(1);
        elapsedTotal = 0;
        GameState2.updateUnitLevels();
        System.gc();

        // Both times are set at the very end so the first frameDelta does not include the time
        // spent loading.
        currentTime = System.currentTimeMillis();
        lastTime = System.currentTimeMillis();

        ready = true;
        UiTheme.setTheme(!GameState2.getCurrentActor().isHome());
    }

    /**
     * Setting messageShown makes handleKey route keys to the box and makes drawHud draw it.
     */
    private void showMessage(final String message) {
        messageBox.showMessage(message);
        messageShown = true;
    }

    /**
     * Has two modes. With no hint showing and no popup blocking, it collects the positive medal
     * counts and shows the first one. For example, counts {0,3,0,1} give the entries {1,3} and
     * {3,1}. Otherwise it moves to the next entry and ends the hints after the last one.
     */
    private void advanceHints() {
        if (!hintsActive && !popupBlocking) {
            hintEntries = null;
            int[] counts = QuestData.getMedalCounts();
            int count = 0;
            int i;
            for (i = 0; i < counts.length; i++) {
                if (counts[i] > 0) {
                    count++;
                }
            }
            if (count > 0) {
                hintEntries = new int[count][2];
                int idx = 0;
                for (i = 0; i < counts.length; i++) {
                    if (counts[i] > 0) {
                        hintEntries[idx++] = new int[]{i, counts[i]};
                    }
                }
                hintsActive = true;
                hintIndex = 0;
                hintView = new MedalDialog();
                hintView.setMedal(hintEntries[0][0], hintEntries[0][1]);
            }
        } else {
            // Reached from handleKey on key 256 while the medal dialogs are active.
            hintIndex++;
            if (hintIndex >= hintEntries.length) {
                hintsActive = false;
            } else {
                hintView.setMedal(hintEntries[hintIndex][0], hintEntries[hintIndex][1]);
            }
        }
    }

    public final boolean isActive() {
        return ready;
    }

    /**
     * Main game loop tick.
     *
     * @param keyState current key state
     */
    public final void update(int keyState) {
        if (!ready) {
            return;
        }

        // The redraw request is cleared each tick. drawHud sets it again from the pulse only when
        // the screen is idle.
        UiTheme.setRedraw(false);
        currentTime = System.currentTimeMillis();
        // frameDelta is the number of milliseconds since the previous tick. The same amount is
        // added to elapsedTotal, stateElapsed and the play time.
        frameDelta = currentTime - lastTime;
        lastTime = currentTime;
        elapsedTotal += frameDelta;
        stateElapsed += frameDelta;

        // update playtime
        GameState2.addElapsedTime(frameDelta);
        QuestData.update(GameState2.getElapsedTime());

        // The stage loader is updated only while no full-screen sub-view or help is open. Battle
        // and dialogue still let it run.
        if (!arenaActive && !trainingActive
                && !shopActive && !questActive
                && !gearActive && !helpOpen) {
            if (loader != null) {
                loader.update();
            }
        }
        if (stateElapsed < 2300) {
            // Text 36 is used for the intro variant and text 32 otherwise. It is drawn one line
            // above the bottom bar.
            TextRenderer.drawText(Display2.texts.getString(showIntro ? 36
                    : 32),
                    5, Display2.screenHeight - UiTheme.getBarHeight() - TextRenderer.getLineHeight(), 1);
        } else {
            showIntro = false;
        }

        // Returning here keeps events, popups and views idle until the intro line has finished.
        if (stateElapsed < 2300) {
            return;
        }
        if (!dialogueOpen) {
            // A new event is polled each tick while no dialogue is open. A result opens a type 1
            // dialogue and is kept as pendingEvent for handleKey.
            ShipInfo found = GameState2.findShip(true, 0L);
            if (found != null) {
                pendingEvent = found;
            }
            if (found != null) {
                dialogueView = new DialogBox(found, 1);
                dialogueOpen = true;
            }
        }

        // Popups are only checked while neither the message box nor a dialogue is showing.
        if (!messageShown && !dialogueOpen) {
            checkPopups();
        }

        // While a popup blocks, the views get input 0, but the popup itself gets the real keyState
        // further down.
        int effectiveInput = keyState;
        if (popupBlocking) {
            effectiveInput = 0;
        }

        // Only the first matching branch runs: help, dialogue, battle, arena, training, shop,
        // quest, gear, and otherwise the HUD. Help returns early, so no popup is drawn over it.
        if (helpOpen) {
            helpView.update(effectiveInput, (int) frameDelta);
            return;
        } else if (dialogueOpen) {
            // The background is drawn under the dialogue when quest, arena or training is active.
            if (questActive || arenaActive || trainingActive) {
                UiTheme.drawBackground();
            }
            dialogueView.update(effectiveInput, (int) frameDelta);
            dialogueView.draw();
        } else if (inBattle) {
            battleView.update(effectiveInput, (int) frameDelta);
            battleView.draw();
        } else if (arenaActive) {
            UiTheme.advanceTimer((int) frameDelta);
            arenaView.update(effectiveInput, (int) frameDelta);
            // The hint text depends on the arena mode and shopView.isSelecting: 360 or 359 in
            // colony mode, and 362 or 361 with the map open. Since each check needs popupView to
            // be null, at most one hint is created per tick.
            if (arenaView != null && (arenaView.isColonyMode())) {
                if (shopView.isSelecting() && popupView == null && !Display2.arenaSelectResultHintShown) {
                    popupView = new DialogBox(Display2.texts.getString(360));
                    Display2.arenaSelectResultHintShown = true;
                    popupBlocking = true;
                }
                if (!shopView.isSelecting() && popupView == null && !Display2.arenaResultHintShown) {
                    popupView = new DialogBox(Display2.texts.getString(359));
                    Display2.arenaResultHintShown = true;
                    popupBlocking = true;
                }
            } else if (arenaView != null && (arenaView.isMapOpen())) {
                if (shopView.isSelecting() && popupView == null && !Display2.shopSelectHintShown) {
                    popupView = new DialogBox(Display2.texts.getString(362));
                    Display2.shopSelectHintShown = true;
                    popupBlocking = true;
                }
                if (!shopView.isSelecting() && popupView == null && !Display2.shopHintShown) {
                    popupView = new DialogBox(Display2.texts.getString(361));
                    Display2.shopHintShown = true;
                    popupBlocking = true;
                }
            }
        } else if (trainingActive) {
            UiTheme.advanceTimer((int) frameDelta);
            trainingView.update(effectiveInput, (int) frameDelta);
        } else if (shopActive) {
            shopView.update(effectiveInput, (int) frameDelta);
            if (shopView != null) {
                // These are the same shop hints as in the arena's map mode, and they share the
                // same shown flags.
                if (shopView.isSelecting() && popupView == null && !Display2.shopSelectHintShown) {
                    popupView = new DialogBox(Display2.texts.getString(362));
                    Display2.shopSelectHintShown = true;
                    popupBlocking = true;
                }
                if (!shopView.isSelecting() && popupView == null && !Display2.shopHintShown) {
                    popupView = new DialogBox(Display2.texts.getString(361));
                    Display2.shopHintShown = true;
                    popupBlocking = true;
                }
            }
        } else if (questActive) {
            UiTheme.advanceTimer((int) frameDelta);
            questView.update(effectiveInput, (int) frameDelta);
        } else if (gearActive) {
            UiTheme.advanceTimer((int) frameDelta);
            gearView.update(effectiveInput, (int) frameDelta);
        } else {
            drawHud();
        }

        // The popup is drawn last so it appears over whichever view ran this tick.
        if (popupBlocking) {
            popupView.update(keyState, (int) frameDelta);
            popupView.draw();
        }
    }

    /**
     * Every check needs popupView to be null, so at most one popup is created per call, and the
     * earlier checks take priority.
     */
    public final void checkPopups() {
        // At stage 16, anywhere but actor 5, text 280 is shown with the player name filled in.
        if (priceWarning && popupView == null && GameState2.getStage() == 16) {
            if (GameState2.getCurrentActor().id != 5) {
                popupView = new DialogBox(GameState2.formatMessage(Display2.texts.getString(280), GameState2.getPlayerName()));
                priceWarning = false;
                popupBlocking = true;
            }
        }
        if (priceWarning && popupView == null && GameState2.getStage() == 18) {
            // At stage 18 the warning appears only away from home and not at actor 6.
            if (!GameState2.getCurrentActor().isHome() && GameState2.getCurrentActor().id != 6) {
                popupView = new DialogBox(Display2.texts.getString(281));
                popupBlocking = true;
                priceWarning = false;
            }
        }
        if (popupView == null && !Display2.playerHintShown && GameState2.getHero().changed) {
            popupView = new DialogBox(Display2.texts.getString(346));
            popupBlocking = true;
            Display2.playerHintShown = true;
        }
        // The quest hints wait until the medal dialogs are finished.
        if (!hintsActive && popupView == null && !Display2.questActiveHintShown && QuestData.isActive()) {
            popupView = new DialogBox(Display2.texts.getString(350));
            Display2.questActiveHintShown = true;
            popupBlocking = true;
        }
        if (!hintsActive && popupView == null && !Display2.questCompletedHintShown && QuestData.isCompleted()) {
            popupView = new DialogBox(Display2.texts.getString(351));
            Display2.questCompletedHintShown = true;
            popupBlocking = true;
        }
        if (!hintsActive && popupView == null && !Display2.questPendingHintShown && !QuestData.isActive() && GameState2.getCurrentActor().hasUnlockedContent()) {
            popupView = new DialogBox(Display2.texts.getString(352));
            Display2.questPendingHintShown = true;
            popupBlocking = true;
        }
        if (!hintsActive && popupView == null && !bonusPrompted && QuestData.getBonusCount() > 0) {
            // Text choice by bonus count: below 4 gives 284, 4 to 6 gives 285, 7 to 11 gives 286,
            // and 12 or more gives 287. For example, a count of 5 with unitPrice 50 shows 285 and
            // a total of 5 * 5 * 50 = 1250. The money is only added when the popup is dismissed.
            int textId = (QuestData.getBonusCount() < 4) ? 284 : (QuestData.getBonusCount() < 7)
                ? 285 : (QuestData.getBonusCount() < 12) ? 286 : 287;
            popupView = new DialogBox(Display2.texts.getString(283)+": "+QuestData.getBonusCount()+
                "\n"+QuestData.getBonusCount()+" x "+QuestData.getBonusCount()+" x "+unitPrice+" $\n"+
                Display2.texts.getString(40)+": "+(QuestData.getBonusCount() * QuestData.getBonusCount() * unitPrice)+" $\n\n"+
                Display2.texts.getString(textId)+"\n", true);
            bonusPrompted = true;
            popupBlocking = true;
        }
    }

    private void drawHud() {
        // The actor name, status and tech level are drawn in rows at y 3, 13 and 23, right of the
        // logo.
        Display2.graphics.drawImage(logoImage, 3, 3, 0);
        TextRenderer.drawText(GameState2.getCurrentActor().name, logoImage.getWidth() + 6, 3, 0, 17);
        // The status text is chosen from Constants.statusIds, at index 1 when the current actor's
        // cell is marked and at index 0 otherwise.
        TextRenderer.drawText(Display2.texts.getString(Constants.statusIds[GameState2.getMarkedCells()[GameState2.getCurrentActor().id] ? 1 : 0]), logoImage.getWidth() + 6, 13, 1, 17);
        TextRenderer.drawText(Display2.texts.getString(44)+": "+GameState2.getCurrentActor().techLevel, logoImage.getWidth() + 6, 23, 1, 17);
        if (menuVisible) {
            // With seven entries the panel height is 12 + 8 * 10 - 5 = 87. The items start 12 px
            // below menuTop and are 10 px apart.
            UiTheme.drawPanel("", menuColumn, menuTop, menuLeft, 12 + ((menuSelection.length + 1) * 10) - 5);
            UiTheme.drawMenuItem(Display2.texts.getString(62), menuColumn,
                menuTop + 12, menuLeft, menuSelection[0] == 1, false, true);
            UiTheme.drawMenuItem(Display2.texts.getString(37), menuColumn,
                menuTop + 12 + 10, menuLeft, menuSelection[1] == 1, false, true);
            UiTheme.drawMenuItem(Display2.texts.getString(73), menuColumn,
                menuTop + 12 + 20, menuLeft, menuSelection[2] == 1, false, true);
            UiTheme.drawMenuItem(Display2.texts.getString(235), menuColumn,
                menuTop + 12 + 30, menuLeft, menuSelection[3] == 1, false, true);
            UiTheme.drawMenuItem(Display2.texts.getString(64), menuColumn,
                menuTop + 12 + 40, menuLeft, menuSelection[4] == 1, false, true);
            UiTheme.drawMenuItem(Display2.texts.getString(66), menuColumn,
                menuTop + 12 + 50, menuLeft, menuSelection[5] == 1, false, true);
            UiTheme.drawMenuItem(Display2.texts.getString(241), menuColumn,
                menuTop + 12 + 60, menuLeft, menuSelection[6] == 1, false, true);
        } else if (!dialogueOpen && !questActive && !trainingActive
                && !shopActive && !inBattle && !arenaActive && !messageShown && !hintsActive && !gearActive) {
            UiTheme.advanceTimer((int) frameDelta);
            UiTheme.setRedraw(UiTheme.isPulseOn());
        }
        // The bottom hint labels are blanked while a medal dialog or the message box is drawn.
        // Otherwise texts 67 and 241 are used.
        if (hintsActive) {
            UiTheme.drawHint("", "");
            hintView.draw();
        } else if (messageShown) {
            UiTheme.drawHint("", "");
            messageBox.draw();
        } else {
            UiTheme.drawHint(Display2.texts.getString(67),
                Display2.texts.getString(241));
        }
    }

    /**
     * Handles keyboard input and scene transitions.
     *
     * @param keyCode key code
     */
    public final void handleKey(final int keyCode) {
        if (!ready) {
            return;
        }

        // Runs for every key once loading has finished, even during the intro.
        GameState2.updateMultiplier();
        if (stateElapsed < 2300) {
            // During the intro, only key 256 acts. It skips the rest of the intro and reapplies
            // the theme.
            if (keyCode == 256) {
                stateElapsed = 2301;
                UiTheme.setTheme(!GameState2.getCurrentActor().isHome());
            }
            return;
        }
        if (helpOpen) {
            // Keys 131072, 16384 and 8192 are all passed on as 131072, and help closes when
            // helpView.handleKey returns false. Any other key is ignored.
            if (keyCode == 131072 || keyCode == 16384
                || keyCode == 8192) {
                if (!helpView.handleKey(131072)) {
                    helpOpen = false;
                }
            }
            return;
        }
        if (popupBlocking) {
            // Only key 256 dismisses a popup. Dismissing the bonus popup pays the bonus count
            // squared times unitPrice and clears the bonus.
            if (keyCode == 256) {
                popupBlocking = false;
                popupView = null;
                UiTheme.setTheme(!GameState2.getCurrentActor().isHome());
                if (bonusPrompted) {
                    GameState2.addGold((QuestData.getBonusCount()
                        * (QuestData.getBonusCount() * unitPrice)));
                    QuestData.clearBonus();
                    bonusPrompted = false;
                }
            }
            return;
        }
        // Opens help text chosen by the active view and its state. No help opens in battle.
        // Handling goes on below with the same key, so the dialogue or active view also gets it.
        if (keyCode == 131072) {
            if (trainingActive) {
                helpView.show(Display2.texts.getString(353));
            } else if (arenaActive) {
                if (arenaView.getMenuIndex() == 1) {
                    helpView.show(Display2.texts.getString(355));
                } else {
                    helpView.show(Display2.texts.getString(356));
                }
            } else if (questActive) {
                if (questView.getSelectedIndex() == 0) {
                    helpView.show(Display2.texts.getString(357));
                } else {
                    helpView.show(Display2.texts.getString(358));
                }
            } else if (shopActive) {
                if (shopView.isSelecting()) {
                    helpView.show(Display2.texts.getString(361));
                } else {
                    helpView.show(Display2.texts.getString(362));
                }
            } else if (gearActive) {
                if (gearView.isMenuVisible()) {
                    helpView.show(Display2.texts.getString(364));
                } else {
                    helpView.show(Display2.texts.getString(363));
                }
            } else if (!inBattle) {
                helpView.show(Display2.texts.getString(365));
            }
            if (!inBattle) {
                helpOpen = true;
            }
        }
        if (dialogueOpen) {
            // The event is applied once the dialogue's handleKey returns false. Types 13 and 14
            // use the hero item at offsetX/offsetY, unless the event is fixed with offsetX 36
            // outside stage 41, and they restart questView.
            if (!dialogueView.handleKey(keyCode)) {
                if (pendingEvent.typeId == 13 || pendingEvent.typeId == 14) {
                    if (!pendingEvent.isFixed || pendingEvent.offsetX != 36 || GameState2.getStage() == 41) {
                        GameState2.getHero().useItem(pendingEvent.offsetX, pendingEvent.offsetY);
                    }
                    questView.start();
                }
                // Fixed events advance the stage; other events commit the ship. In both cases posY
                // is added as gold and the mission is removed.
                if (pendingEvent.isFixed) {
                    GameState2.next();
                } else {
                    GameState2.commitShip();
                }
                GameState2.addGold(pendingEvent.posY);
                GameState2.removeMission(pendingEvent);
                arenaView.refresh();
                dialogueOpen = false;
                // Any reward still unpaid from arrival is added when the dialogue closes.
                if (rewardAmount > 0) {
                    GameState2.addGold(rewardAmount);
                    rewardAmount = 0;
                }
            }
            return;
        }
        if (arenaActive) {
            // In each active view, key 32 while the view is idle shows that view's one-time hint.
            // The view still receives the key afterwards.
            if (keyCode == 32 && arenaView.isIdle()
                && popupView == null && !Display2.arenaHintShown) {
                popupView = new DialogBox(Display2.texts.getString(355));
                Display2.arenaHintShown = true;
                popupBlocking = true;
            }
            if (!arenaView.handleKey(keyCode)) {
                arenaActive = false;
            }
            return;
        }
        if (trainingActive) {
            if (keyCode == 32 && trainingView.isIdle()
                && popupView == null && !Display2.trainingHintShown) {
                popupView = new DialogBox(Display2.texts.getString(354));
                Display2.trainingHintShown = true;
                popupBlocking = true;
            }
            if (!trainingView.handleKeyEvent(keyCode)) {
                trainingActive = false;
            }
            return;
        }
        if (shopActive) {
            if (!shopView.handleKey(keyCode)) {
                shopActive = false;
            }
            return;
        }
        if (questActive) {
            if (keyCode == 32 && questView.isIdle()
                && popupView == null && !Display2.questHintShown) {
                popupView = new DialogBox(Display2.texts.getString(358));
                Display2.questHintShown = true;
                popupBlocking = true;
            }
            if (!questView.handleKey(keyCode)) {
                questActive = false;
            }
            return;
        }
        if (gearActive) {
            if (keyCode == 32
                && popupView == null && !Display2.gearHintShown) {
                popupView = new DialogBox(Display2.texts.getString(364));
                Display2.gearHintShown = true;
                popupBlocking = true;
            }
            if (!gearView.handleKey(keyCode)) {
                gearActive = false;
            }
            return;
        }
        if (hintsActive) {
            // Key 256 steps to the next medal. Every other key is swallowed while the medal
            // dialogs show.
            if (keyCode == 256) {
                advanceHints();
            }
            return;
        }
        if (messageShown) {
            // Key 4 selects yes, key 32 selects no, and key 256 confirms.
            if (keyCode == 4) {
                messageBox.selectYes();
            }
            if (keyCode == 32) {
                messageBox.selectNo();
            }
            if (keyCode == 256) {
                // A confirmed exit counts a round, moves the player to the current actor, clears
                // the pending mode, route and ship to -1, ends the quest and switches to
                // screens[2]. Any other confirmation pays the pending reward.
                if (messageBox.isYes() && exitConfirm) {
                    exitConfirm = false;
                    GameState2.incrementRounds();
                    GameState2.moveTo(GameState2.getCurrentActor());
                    GameState2.pendingMode = -1;
                    GameState2.pendingRoute = -1;
                    GameState2.pendingShip = -1;
                    QuestData.end();
                    Display2.screenManager.setScreen(Display2.screens[2]);
                } else if (rewardAmount > 0) {
                    GameState2.addGold(rewardAmount);
                    rewardAmount = 0;
                }
                messageShown = false;
            }
            return;
        }
        if (menuVisible && !inBattle) {
            // Key 256 opens the entry at selectedIndex. The hints and dialogue checks repeat
            // guards already applied above.
            if (keyCode == 256 && !dialogueOpen && !hintsActive) {
                switch (selectedIndex) {
                    case 0:
                        trainingActive = true;
                        if (popupView == null && !Display2.trainingIntroShown) {
                            popupView = new DialogBox(Display2.texts.getString(353));
                            Display2.trainingIntroShown = true;
                            popupBlocking = true;
                        }
                        return;
                    case 1:
                        // The arena is locked before stage 9 and the shop before stage 7. At stage
                        // 42 both are blocked with text 289 unless the hero has equipment 42.
                        if (GameState2.getStage() < 9) {
                            popupView = new DialogBox(GameState2.formatMessage(Display2.texts.getString(282), GameState2.getPlayerName()));
                            popupBlocking = true;
                            return;
                        } else if (GameState2.getStage() == 42
                            && !GameState2.getHero().hasEquipmentId(42)) {
                            popupView = new DialogBox(Display2.texts.getString(289));
                            popupBlocking = true;
                            return;
                        }
                        arenaActive = true;
                        arenaView.reset();
                        // Set negative when the arena starts, not zero.
                        elapsedTotal = -150;
                        if (popupView == null && !Display2.arenaIntroShown) {
                            popupView = new DialogBox(Display2.texts.getString(356));
                            Display2.arenaIntroShown = true;
                            popupBlocking = true;
                        }
                        return;
                    case 2:
                        if (GameState2.getStage() < 7) {
                            popupView = new DialogBox(GameState2.formatMessage(Display2.texts.getString(282), GameState2.getPlayerName()));
                            popupBlocking = true;
                            return;
                        } else if (GameState2.getStage() == 42
                                && !GameState2.getHero().hasEquipmentId(42)) {
                            popupView = new DialogBox(Display2.texts.getString(289));
                            popupBlocking = true;
                            return;
                        }
                        shopActive = true;
                        shopView.setSource(null);
                        return;
                    case 3:
                        // The quest entry works only away from home. At home it shows text 256
                        // instead.
                        if (!GameState2.getCurrentActor().isHome()) {
                            questActive = true;
                            if (popupView == null && !Display2.questIntroShown) {
                                popupView = new DialogBox(Display2.texts.getString(357));
                                Display2.questIntroShown = true;
                                popupBlocking = true;
                            }
                        } else {
                            popupView = new DialogBox(Display2.texts.getString(256));
                            popupBlocking = true;
                        }
                        return;
                    case 4:
                        gearActive = true;
                        gearView.refreshText();
                        if (popupView == null && !Display2.gearIntroShown) {
                            popupView = new DialogBox(Display2.texts.getString(363));
                            Display2.gearIntroShown = true;
                            popupBlocking = true;
                        }
                        return;
                    case 5:
                        inBattle = true;
                        battleView.setMode(2);
                        return;
                    case 6:
                        openExitPrompt();
                        return;
                }
            }
            // Keys 64 and 2 move the highlight down and up with wraparound. For example, index 6
            // with key 64 goes to 0, and index 0 with key 2 goes to 6.
            if (keyCode == 64) {
                menuSelection[selectedIndex] = 0;
                if (selectedIndex < menuSelection.length - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
                menuSelection[selectedIndex] = 1;
            }
            if (keyCode == 2) {
                menuSelection[selectedIndex] = 0;
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = menuSelection.length - 1;
                }
                menuSelection[selectedIndex] = 1;
            }
            if (keyCode == 16384) {
                menuVisible = !menuVisible;
                return;
            }
        }
        // Key 8192 opens the exit prompt outside battle, whether the menu is shown or hidden.
        if (!inBattle && keyCode == 8192) {
            openExitPrompt();
        }
        if (inBattle) {
            // Every key goes to battleView.handleKey first, and the mapped keys then trigger the
            // movement calls.
            battleView.handleKey(keyCode);
            if (keyCode == 4) {
                battleView.moveLeft();
            }
            if (keyCode == 32) {
                battleView.moveRight();
            }
            if (keyCode == 2) {
                battleView.moveUp((int) frameDelta);
            }
            if (keyCode == 64) {
                battleView.moveDown((int) frameDelta);
            }
            if (keyCode == 16384) {
                battleView.onBack();
            }
            // Leaves battle when onMenu returns true, and resets the battle mode to 2.
            if (keyCode == 8192 && battleView.onMenu()) {
                inBattle = !inBattle;
                battleView.setMode(2);
            }
            if (keyCode == 256 && !dialogueOpen && !hintsActive) {
                // Confirming in battle clears the price warning. Battle ends when confirm returns
                // true.
                priceWarning = false;
                if (battleView.confirm()) {
                    inBattle = false;
                }
            }
            return;
        } else if (keyCode == 16384) {
            menuVisible = !menuVisible;
        }
    }

    /**
     * Stage 3 blocks the exit with text 288. Stage 42 without equipment 42 blocks it with text
     * 289. Otherwise the yes/no box asks text 234 with yes preselected, and sets exitConfirm so
     * the confirm handler leaves the screen.
     */
    private void openExitPrompt() {
        if (GameState2.getStage() == 3) {
            popupView = new DialogBox(Display2.texts.getString(288));
            popupBlocking = true;
            return;
        }
        if (GameState2.getStage() == 42 && !GameState2.getHero().hasEquipmentId(42)) {
            popupView = new DialogBox(Display2.texts.getString(289));
            popupBlocking = true;
            return;
        }
        if (!messageShown && !dialogueOpen && !hintsActive) {
            messageBox.setMessage(Display2.texts.getString(234), true);
            messageBox.selectYes();
            messageShown = true;
            exitConfirm = true;
        }
    }
}
