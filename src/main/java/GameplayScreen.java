/**
 * Runs one play session: load builds a level and its vehicle, camera and HUD, update advances and
 * draws one frame from a bitmask of held keys, handleKey reacts to single key presses, and release
 * tears everything down. load must run first, since it sets up the session objects and then
 * running, and update and handleKey do nothing while running is false. A group of boolean flags
 * (modalOpen, dialogActive, settingsOpen, errorShown, warningShown, pendingAlert, textEntryOpen)
 * decides which overlay is drawn and which one receives keys. While modalOpen is set, the play
 * timers stop and the world is drawn without input. Frame time is summed into several millisecond
 * timers that gate hints, popups, menu scrolling and music.
 */
public final class GameplayScreen extends BaseCanvas {
    /**
     * Taken from the level's world in initSession. It owns the vehicle, segment and zone state
     * that steering keys and zone checks act on, and is disposed in release.
     */
    private RideController rideController;
    /**
     * Built in initSession at screen size and registered with both the input manager and the
     * renderer. While a boost is launched, update sets its zoom every frame.
     */
    private Camera camera;
    /**
     * Gets the camera, sidePanel and controlPanel in initSession. updateWorld dispatches it once
     * per non-modal frame, inside the acquired graphics view.
     */
    private InputManager inputHandler;
    /**
     * Follows the vehicle through the camera. Its mode is switched by the ProgressTracker static
     * methods when toggleMode changes, and release detaches its target and origin listeners.
     */
    private ChaseCamera controlPanel;
    /**
     * Registered with the input manager but created with enabled set to false. It is also handed
     * to the ProgressTracker.
     */
    private IkConstraint sidePanel;

    /**
     * Its armed, active and locked flags gate click handling, popups and HUD drawing. Its update
     * result becomes inCombat each frame.
     */
    private ProgressTracker progress;
    /**
     * Created on first use when the map is opened. While textEntryOpen is set, it takes keys and
     * frame updates, and its return value decides whether it stays open.
     */
    private ColonyMapScreen textInput;

    /**
     * Created once in load and reused by later loads, and disposed in release. It supplies the
     * world, objectives, time limit, trigger zones and units.
     */
    private Level gameState;

    private RadarHud statsPanel;

    /**
     * Holds the level objectives and is drawn every frame until the game is over.
     */
    private MessageBox achievements;

    /**
     * Created lazily and reused for mission dialogs. While dialogActive is set, it receives every
     * key and the frame is drawn through it.
     */
    private DialogBox popup;

    /**
     * Created lazily. It receives keys and held-key scrolling only while modal with no other
     * overlay open.
     */
    private BattleView pauseMenu;

    /**
     * The zone choice menu. Its selected index picks the zone target on key 256, and it is also
     * passed to progress.update. It is rebuilt when level triggers are cleared or when the route's
     * destination is paused2.
     */
    private Menu overlay;
    /**
     * A single ConfirmDialog shared by the travel prompt (errorShown), the dock prompt
     * (warningShown) and the game-over prompt. Key 256 reads its yes or no choice.
     */
    private ConfirmDialog messageBox;
    /**
     * The one-shot hint or alert. Most hint paths create it only when it is null, so if several
     * hints fire before it is confirmed, the first text is the one shown. Confirming it clears it.
     */
    private DialogBox pendingPopup;

    /**
     * Set at the end of a successful load and cleared in release.
     */
    private boolean running;
    /**
     * Toggled by key 512. While set, each non-modal, non-combat frame advances the ride whenever
     * it has a segment index but is not on the segment.
     */
    private boolean autoRun;
    /**
     * The master modal flag. While set, activeTime, idleTimer, the elapsed game time and the theme
     * timer stop, and update only draws the open overlay.
     */
    private boolean modalOpen;
    private boolean dialogActive;
    /**
     * Rewritten from progress.update every frame. While set, it blocks steering and camera keys,
     * pauses idleTimer and switches renderScene to the combat HUD.
     */
    private boolean inCombat;
    /**
     * Set when hull reaches 0 or below. From then on, the hint and popup checks stop, renderScene
     * shows the end text, and keys go to the retry prompt.
     */
    private boolean gameOver;
    private boolean errorShown;
    private boolean warningShown;
    private boolean textEntryOpen;
    private boolean settingsOpen;
    private boolean hasNearbyTarget;
    private boolean hasNearbyObject;
    /**
     * Makes the stage 27 station popup in checkPopupTriggers open only once per session.
     */
    private boolean bonusAwarded;
    private boolean pendingAlert;

    // camera mode: 0 default, 1 follow, 2 orbit, 3 top
    private int toggleMode;
    /**
     * Stepped 0 to 1 to 2 to 3 by cycleTimer thresholds in stage 1. It is not reset by initSession
     * or load.
     */
    private int tutorialStep;
    /**
     * Ranges from 500 to 900 as the boost fraction goes from 0 to 1. For example, a fraction of
     * 0.5 gives 500 + 200 = 700.
     */
    private int zoomLevel;
    /**
     * The level's time limit in milliseconds. A value of 0 or less disables the timeout popup, and
     * the HUD is given maxTime minus activeTime as the remaining time.
     */
    private int maxTime;

    /**
     * Milliseconds summed only while not modal. It drives the timeout, the 20 s hint delays and
     * the event lookup.
     */
    private long activeTime;
    /**
     * Summed only while neither modal nor in combat. checkGameStatus resets it every time it
     * passes 3000, so the popup checks that need it above 3000 run at most about every 3 s.
     */
    private long idleTimer;
    /**
     * Summed every frame, modal or not. It paces the stage 1 tutorial steps and the 10 s cycle.
     */
    private long cycleTimer;
    /**
     * Summed every frame. It limits pause menu scrolling to one step per 150 ms and is zeroed
     * after map and dialog input.
     */
    private long uiTimer;
    private long frameStartTime;
    private long previousTime;
    /**
     * Milliseconds between this frame's start and the previous one. It is fed into every timer and
     * every world and HUD update.
     */
    private long frameDelta;
    

    /**
     * Disposes or releases each session object, then drops the references and clears running so
     * later update and handleKey calls return at once. controlPanel is used without a null check,
     * so this expects a session created by load.
     */
    public final void release() {
        if (rideController != null)
            rideController.dispose();

        rideController = null;

        if (popup != null) {
            popup.release();
        }
        popup = null;
        camera = null;
        if (gameState != null) {
            gameState.dispose();
        }
        gameState = null;

        if (statsPanel != null) {
            statsPanel.release();
        }
        statsPanel = null;

        if (achievements != null) {
            achievements.reset();
        }
        achievements = null;
        // Pairs with HudBar.loadImages in load.
        HudBar.releaseImages();
        if (pauseMenu != null) {
            pauseMenu.release();
        }
        // Detaches both chase camera listeners before the camera and input references are dropped.
        controlPanel.setTarget((ActionListener) null);
        controlPanel.setOrigin((ActionListener) null);

        inputHandler = null;
        camera = null;

        pauseMenu = null;
        progress = null;
        running = false;
        overlay = null;
        // Requests a garbage collection once the session graph is no longer referenced.
        System.gc();
    }
    

    /**
     * Starts a session. If the level's advance step reports false, load returns without building
     * anything and running keeps its old value. Otherwise it builds the session, restores saved
     * vehicle values, places the ride on the saved segment, and resets the timers just before
     * setting running.
     */
    public final void load() {
        if (gameState == null) {
            gameState = new Level();
        }

        if (!gameState.advance())
            return;

        // Must come before the lines below, since it assigns rideController and maxTime.
        initSession();
        HudBar.loadImages();
        maxTime = gameState.maxTime;
        Display2.soundManager.stopPlayback();

        // Values saved by handleClickInput when leaving by the secondary zone. Each one of 0 or
        // more is applied to the attached vehicle, and -1 means nothing was saved.
        if (GameState2.storedIndex >= 0) {
            rideController.attachVehicle.setIndex(GameState2.storedIndex);
        }

        if (GameState2.storedOffset >= 0) {
            rideController.attachVehicle.setOffset(GameState2.storedOffset);
        }

        if (GameState2.storedFlags >= 0) {
            rideController.attachVehicle.setFlags(GameState2.storedFlags);
        }

        // Applies the restored values once, then all three are reset to -1 so a later load does
        // not apply them again.
        rideController.applyVehicle();
        GameState2.storedIndex = -1;
        GameState2.storedOffset = -1;
        GameState2.storedFlags = -1;

        pendingAlert = false;
        textEntryOpen = false;
        hasNearbyTarget = false;
        hasNearbyObject = false;

        int index;

        // Restores the saved segment. An index past the last layer wraps to 0; for example, with 3
        // layers, 5 becomes 0. advanceSegment is then called until the controller's own segment
        // index matches.
        if ((index = GameState2.getSettings().segmentIndex) >= 0 && rideController.attachVehicle.layers != null) {
            if (index >= rideController.attachVehicle.layers.length)
                index = 0;

            while (index != rideController.segmentIndex) {
                rideController.advanceSegment();
            }
        }

        UiTheme.setRedraw(false);
        HudBar.setMessage(-1, -1, "");

        System.gc();
        // Both frame stamps are set to now, so the first update sees a delta near 0 instead of the
        // time spent loading.
        frameStartTime = System.currentTimeMillis();
        previousTime = System.currentTimeMillis();
        activeTime = 0L;
        idleTimer = 0L;
        running = true;
    }

    /**
     * Builds the per-session objects from the level and resets the play flags. The camera is
     * created first because the input manager, renderer, chase camera and IK constraint all take
     * it. resetMode puts the chase camera in the default mode that matches toggleMode 0.
     */
    private void initSession() {
        rideController = gameState.world;
        achievements = new MessageBox();
        achievements.setEntries(gameState.objectives);

        camera = Camera.create(Display2.screenWidth, Display2.screenHeight, 500, 100, 31768);
        inputHandler = new InputManager();
        // Registration order is camera, then sidePanel, then controlPanel. This is the order the
        // dispatch in updateWorld sees them.
        inputHandler.register(camera);
        Display2.renderer.setCamera(camera);

        controlPanel = new ChaseCamera(rideController.vehicle, camera);
        sidePanel = new IkConstraint(rideController.vehicle, camera);
        sidePanel.enabled = false;
        inputHandler.register(sidePanel);
        inputHandler.register(controlPanel);
        statsPanel = new RadarHud(gameState); 
        maxTime = gameState.maxTime;

        HudBar.setNotifyText(null);
        progress = new ProgressTracker(controlPanel, sidePanel, gameState);
        // Sets the default camera mode so it agrees with toggleMode being reset to 0 below.
        ProgressTracker.resetMode(controlPanel, gameState);
        autoRun = false;
        gameOver = false;
        toggleMode = 0;
        modalOpen = false;
        inCombat = false;
        activeTime = 0L;
        idleTimer = 0L;
        settingsOpen = false;
        errorShown = false;
        warningShown = false;
        bonusAwarded = false;
        frameStartTime = System.currentTimeMillis();
        previousTime = System.currentTimeMillis();
    }

    public final boolean isActive() {
        return running;
    }

    /**
     * Runs one frame from the held-key bitmask: first timing, then either a modal frame that draws
     * one overlay and returns, or a play frame. A play frame runs click and hint checks, popups,
     * status checks, the progress update, the world update, rendering, steering and the music
     * timers. Any exception is printed and ends the frame without stopping the session.
     */
    public final void update(int keyState) {
        try {
            if (!running) {
                return;
            }

            // For example, a previous stamp of 1000 and a current one of 1033 give a delta of 33,
            // which every timer then gains.
            frameStartTime = System.currentTimeMillis();
            frameDelta = frameStartTime - previousTime;
            previousTime = frameStartTime;
            cycleTimer += frameDelta;
            uiTimer += frameDelta;

            // Play time, idle time, game time and the theme timer only run outside modal states.
            if (!modalOpen) {
                activeTime += frameDelta;
                if (!inCombat) {
                    idleTimer += frameDelta;
                }
                GameState2.addElapsedTime(frameDelta);
                UiTheme.advanceTimer((int) frameDelta);
            }

            if (!gameOver) {
                if (modalOpen) {
                    // The pause menu gets held keys only when it is the topmost overlay. Its
                    // scrolling is throttled by uiTimer.
                    if (!dialogActive && !settingsOpen && !errorShown && !warningShown && !pendingAlert) {
                        pauseMenu.update(keyState, (int) frameDelta);

                        // At 33 ms frames, bits 2 and 64 move the selection about every fifth
                        // frame instead of every frame.
                        if (uiTimer > 150L) {
                            uiTimer = 0L;

                            if ((keyState & 2) != 0) {
                                pauseMenu.moveUp((int) frameDelta);
                            }

                            if ((keyState & 64) != 0) {
                                pauseMenu.moveDown((int) frameDelta);
                            }
                        }
                    }

                    // running is checked again after the menu step, so a session ended meanwhile
                    // draws nothing more.
                    if (!running)
                        return;

                    // While modal, the scene is drawn static and the renderer runs without input
                    // dispatch. After that, exactly one overlay is drawn, in this priority:
                    // settings, then the confirm box, then the pending alert, then the dialog,
                    // then the pause menu.
                    gameState.drawSceneStatic(frameDelta);
                    rideController.syncState(!inCombat);
                    Display2.view.acquire(Display2.graphics);
                    Display2.renderer.update();
                    Display2.view.release(Display2.graphics);

                    if (settingsOpen) {
                        overlay.render();
                        return;
                    } else if (!errorShown && !warningShown) {
                        // An open map keeps updating under the alert, with key state 0 so the held
                        // keys go nowhere.
                        if (pendingAlert) {
                            pendingPopup.update(keyState, (int) frameDelta);

                            if (this.textEntryOpen) {
                                textInput.update(0, (int) frameDelta);
                            }

                            // The pending alert is drawn every frame after it is updated. It stays
                            // up until key 256 clears pendingAlert in handleKey.
                            pendingPopup.draw();
                            return;
                        }

                        if (dialogActive) {
                            // The theme timer is advanced here because the non-modal advance at
                            // the top of the frame was skipped.
                            UiTheme.advanceTimer((int) frameDelta);
                            popup.update(keyState, (int) frameDelta);
                            popup.draw();
                            return;
                        } else {
                            pauseMenu.draw();
                            return;
                        }
                    } else {
                        // Reached when the travel or dock confirm box is open.
                        messageBox.draw();
                        return;
                    }

                }

                // Zone and click handling runs only when progress is armed or inactive and no
                // confirm box is open. A true result means it took the frame, such as opening the
                // map or switching screens.
                if ((progress.armed || !progress.active) && !errorShown && !warningShown && handleClickInput(keyState, (int) frameDelta)) {
                    return;
                }

                // one-time hints, each shown at most once per run
                if (!Display2.warnedDepth && GameState2.getStage() > 14 && activeTime > 20000L && !GameState2.currentShip().isComplete() && gameState.primaryUnits == null) {
                    // For example, in stage 15 after 20 s of play, with the current ship not
                    // complete and no primary units, this hint opens. Each hint sets a Display2
                    // flag so it never fires again while that flag stays set.
                    modalOpen = true;

                    if (pendingPopup == null) {
                        pendingPopup = new DialogBox(Display2.texts.getString(347));
                    }

                    pendingAlert = true;
                    Display2.warnedDepth = true;
                }

                // Fires when the ride's depth drops below the settings minimum. The next check
                // fires above the maximum.
                if (!Display2.warnedLow && rideController.depth < GameState2.getSettings().minDepth) {
                    modalOpen = true;

                    if (pendingPopup == null) {
                        pendingPopup = new DialogBox(Display2.texts.getString(344));
                    }

                    pendingAlert = true;
                    Display2.warnedLow = true;
                }

                if (!Display2.warnedHigh && rideController.depth > GameState2.getSettings().maxDepth) {
                    modalOpen = true;

                    if (pendingPopup == null) {
                        pendingPopup = new DialogBox(Display2.texts.getString(345));
                    }

                    pendingAlert = true;
                    Display2.warnedHigh = true;
                }

                // Fires once lives reach exactly 1.
                if (!Display2.warnedFuel && GameState2.getLives() == 1) {
                    modalOpen = true;

                    if (pendingPopup == null) {
                        pendingPopup = new DialogBox(Display2.texts.getString(348));
                    }

                    pendingAlert = true;
                    Display2.warnedFuel = true;
                }

                if (!Display2.warnedWeapon && HudBar.isDialogScrolledOut() && GameState2.getStage() != 7 && GameState2.getCurrentActor().id != 1) {
                    modalOpen = true;

                    if (pendingPopup == null) {
                        pendingPopup = new DialogBox(Display2.texts.getString(349));
                    }

                    pendingAlert = true;
                    Display2.warnedWeapon = true;
                }

                // Mission popups are only considered after more than 3 s of idle time, and not
                // while a dialog is up or the current ship is selected or locked.
                if (idleTimer > 3000L && !dialogActive && !GameState2.currentShip().selected && !GameState2.currentShip().locked) 
                    checkPopupTriggers();
                
            }

            // While launched, the zoom follows the boost fraction every frame, including the
            // modal-free game-over frames.
            if (rideController.launched) {
                zoomLevel = 500 + (int) (rideController.getBoostFraction() * 400.0F);
                camera.setZoom(zoomLevel);
            }

            // This runs before checkGameStatus, so it still sees the idleTimer value above 3000
            // that checkGameStatus then resets.
            if (!GameState2.currentShip().selected && !gameOver && tryShowEventPopup())
                return;

            if (!gameOver) 
                checkGameStatus();
            
            // The combat flag computed here is used for the rest of this frame and for the idle
            // timer of the next one.
            inCombat = progress.update((int) frameDelta, controlPanel, overlay);

            updateWorld();
            renderScene();

            // Steering runs only outside combat and game over. Bits 4 and 32 turn, bits 2 and 64
            // brake or accelerate (swapped when invertControls is set), and bit 256 advances.
            // While a zone is set, the turn, brake and accelerate bits show status message 7
            // instead of steering.
            if (!gameOver && !inCombat) {
                if (rideController.segmentIndex >= 0 && autoRun  && !rideController.isOnSegment()) {
                    rideController.advance(frameDelta);
                }

                if ((keyState & 4) != 0) {
                    if (rideController.hasZone)
                        HudBar.showStatusMessage(7, rideController);
                    else
                        rideController.turnLeft(frameDelta);
                }

                if ((keyState & 32) != 0) {
                    if (rideController.hasZone)
                        HudBar.showStatusMessage(7, rideController);
                    else
                        rideController.turnRight(frameDelta);
                }

                if ((keyState & 2) != 0) {
                    if (rideController.hasZone)
                        HudBar.showStatusMessage(7, rideController);
                    else if (Display2.invertControls)
                        rideController.accelerate(frameDelta);
                    else
                        rideController.brake(frameDelta);
                }

                if ((keyState & 64) != 0) {
                    if (rideController.hasZone)
                        HudBar.showStatusMessage(7, rideController);
                    else if (Display2.invertControls)
                        rideController.brake(frameDelta);
                    else
                        rideController.accelerate(frameDelta);
                }

                if ((keyState & 256) != 0) 
                    rideController.advance(frameDelta);

            }

            // Stage 1 tutorial pacing. For example, cycleTimer 3600 moves step 0 to 1, 7100 moves
            // 1 to 2, and 8800 moves 2 to 3 and plays track 0. The timer wraps after 68 s.
            if (progress.active && GameState2.getStage() == 1) {
                if (cycleTimer > 68000L)
                    cycleTimer = 0L;
                else if (cycleTimer > 8750L && tutorialStep == 2) {
                    tutorialStep++;
                    Display2.soundManager.playTrack(0);
                } else if ((cycleTimer > 3500L && tutorialStep == 0) || (cycleTimer > 7000L && tutorialStep == 1))
                    tutorialStep++;

            } else if (cycleTimer > 10000L) {
                Display2.random.nextInt(SoundManager.trackIndexes.length);
                Display2.random.nextInt(Display2.soundManager.trackCount);
                // Outside the stage 1 tutorial, the cycle restarts every 10 s.
                cycleTimer = 0L;
            }

            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * Advances the level and the ride, then updates the renderer between acquire and release of
     * the shared graphics view. The catch releases the view too, so a failure in the middle does
     * not leave it acquired.
     */
    private void updateWorld() {
        try {
            gameState.drawScene(frameDelta);
            gameState.updateEffects(frameDelta);
            rideController.update(frameDelta);
            rideController.syncState(!inCombat);
            Display2.view.acquire(Display2.graphics);
            // Input is dispatched only here, so camera and IK handlers never run during modal
            // frames.
            inputHandler.dispatch(true);
            Display2.renderer.update(System.currentTimeMillis());
            Display2.view.release(Display2.graphics);
            return;
        } catch (Exception e) {
            Display2.view.release(Display2.graphics);
            e.printStackTrace();
            return;
        }
    }

    /**
     * Draws the HUD for the current state. In combat it shows the stage HUD, or a dialog in stage
     * 1 or while progress is locked. After game over it shows the end text. Otherwise it draws the
     * ride, the radar and the HUD bar. Objectives are drawn on top unless the game is over.
     */
    private void renderScene() {
        if (inCombat) {
            if (GameState2.getStage() > 1 && !progress.locked) {
                Display2.hud.show();
            } else {
                HudBar.drawDialog();
            }

            HudBar.drawNotification();
            if(!progress.locked)
                HudBar.updateWarning(frameDelta, rideController, true);
        } else if (gameOver) {
            TextRenderer.drawText(Display2.texts.getString(139), Display2.screenWidth / 2, 20, 0, 8);
            // The end prompt appears 3 s after game over, the same delay handleKey waits before
            // taking keys.
            if(idleTimer > 3000L)
                messageBox.draw();
        } else {
            rideController.render(!inCombat, camera);
            statsPanel.render(rideController.attachVehicle, camera);
            // The HUD gets the remaining time, for example 60000 - 45000 = 15000 ms. Its delta is
            // 0 while modal so its own animations pause.
            HudBar.draw(modalOpen ? 0L : frameDelta, maxTime - activeTime, rideController, autoRun);
        }

        if (!gameOver) {
            achievements.draw(activeTime, rideController);
        }

    }

    /**
     * Checks hull, the secondary trigger and the time limit. It opens a mode 2 dialog for either
     * of the last two, and on game over it prepares the end prompt. It is called only while not
     * game over.
     */
    private void checkGameStatus() {
        // A hull of 0 or less ends the game. The game-over block at the end of this method then
        // runs in the same call.
        if (rideController.getHull() <= 0) {
            gameOver = true;
            Display2.texts.getString(139); 
        }

        if (gameState.isSecondaryTriggered((int) frameDelta)) {
            if (popup == null) {
                popup = new DialogBox();
            }

            popup.show(GameState2.currentShip(), 2);
            dialogActive = true;
            modalOpen = true;
        }

        // This reset closes the 3 s idle window shared with checkPopupTriggers and
        // tryShowEventPopup earlier in the same frame.
        if (idleTimer > 3000L) {
            idleTimer = 0L;

            // For example, with maxTime 60000 and activeTime 60033, the dialog opens unless the
            // primary trigger is a timer. The check only runs when the 3 s idle window elapses.
            if (maxTime > 0 && activeTime > maxTime && !gameState.primaryTrigger.isTimer()) {
                if (popup == null) {
                    popup = new DialogBox();
                }

                popup.show(GameState2.currentShip(), 2);
                dialogActive = true;
                modalOpen = true;
            }
        }

        if (gameOver) {
            // Zeroing idleTimer starts the 3 s delay before renderScene draws the prompt and
            // handleKey accepts keys.
            idleTimer = 0L;
            controlPanel.snapToTarget();
            // The message is set on the shared confirm box, which the game-over key handling then
            // reads for yes or no.
            Display2.setLayout(0);

            if (messageBox == null) {
                messageBox = new ConfirmDialog();
            }

            messageBox.setMessage(Display2.texts.getString(276), true);
        }
    }

    /**
     * Opens an event popup when a primary trigger fires or a ship is found for the current time.
     * Returns true when the frame should stop there. In mode 27 with a fixed current ship, the
     * story moves on to the next stage instead of showing a popup.
     */
    private boolean tryShowEventPopup() {
        // The event lookup only runs after more than 3 s of idle time. The lookup uses activeTime,
        // so play time spent in modal states does not count.
        if (idleTimer > 3000L) {

            ShipInfo ship = GameState2.findShip(false, activeTime);
            if ((gameState.isPrimaryTriggered((int) activeTime)) || ship != null) {
                if (GameState2.currentShip().isFixed && GameState2.getStage() == 27) {
                    GameState2.next();
                    gameState.clearTriggers();
                    GameState2.setCurrentMission(ShipInfo.EMPTY);
                } else {
                    // An unfixed current mission is committed before its dialog opens.
                    if (!GameState2.currentShip().isFixed) 
                        GameState2.commitShip();
                    
                    if (GameState2.currentShip().isFixed && (!GameState2.currentShip().isFixed || !DialogBox.canRetry(GameState2.getStage()))) {
                        return false;
                    } else {
                        if (popup == null) {
                            popup = new DialogBox();
                        }
                        // Mode 1 shows the ship found for the current time, or the current ship
                        // when none was found.
                        popup.show(ship != null ? ship : GameState2.currentShip(), 1);
                        dialogActive = true;
                        modalOpen = true;
                        return true;
                    }
                }
                // Also reached after the mode-27 advance. True tells the caller to skip the rest of
                // this frame.
                return true;

            }
        }

        return false;
    }

    /**
     * Opens a mission dialog when progress is armed and the current mission qualifies, or whenever
     * another ship is pending. Because && binds tighter than ||, a pending ship alone is enough.
     * Failing that, it opens the stage 27 bonus dialog once the station is inactive.
     */
    public final void checkPopupTriggers() {

        if (progress.armed && (DialogBox.isPlayable(GameState2.getStage()) || !GameState2.currentShip().isFixed) && !GameState2.currentShip().isEmpty() && GameState2.currentShip().typeId != 13 && GameState2.currentShip().typeId != 14 && GameState2.currentShip().valid || GameState2.hasPending()) {
            // An unfixed mission of type 8 opens nothing.
            if(!GameState2.currentShip().isFixed && GameState2.currentShip().typeId == 8) {
                return;
            } else {
                // An existing popup is reopened as it is. A new one is built from the pending
                // other ship in mode 2, or from the current ship in mode 0.
                if (popup == null) {
                    if (GameState2.hasPending())
                        popup = new DialogBox(GameState2.otherShip(), 2);
                    else 
                        popup = new DialogBox(GameState2.currentShip(), 0);
                    
                }
                modalOpen = true;
                dialogActive = true;
            } 

        } else if (GameState2.currentShip().isFixed && GameState2.getStage() == 27 && !bonusAwarded && ((Station) gameState.primaryUnits[0]).isInactive()) {
            // Casts the first primary unit to Station. Mode 3 is shown once, as bonusAwarded then
            // stays set for the session.
            popup = new DialogBox(GameState2.currentShip(), 3);
            modalOpen = true;
            dialogActive = true;
            bonusAwarded = true;
        } 

    }

    /**
     * Updates the zone flags from the anchor position and reacts to them. It returns true only
     * when it took over the frame: a map update, opening the map, or switching to screen 1. Every
     * other path returns false and lets update continue.
     */
    public final boolean handleClickInput(int keyState, int delta) {
        hasNearbyTarget = gameState.isInsideSecondaryZone(rideController.getAnchorPos());
        hasNearbyObject = gameState.isInsidePrimaryZone(rideController.getAnchorPos());

        // With a non-empty mission that is not type 8, the zones only change the notify text. No
        // travel or docking is offered.
        if (!GameState2.currentShip().isEmpty() && GameState2.currentShip().typeId != 8) {
            if (!hasNearbyObject && !hasNearbyTarget) {
                HudBar.setNotifyText(null);
            } else {
                HudBar.setNotifyText(Display2.texts.getString(269));
            }

            return false;
        }

        // Travel is offered only inside the secondary zone while base unit 1, cast to Ship2, is
        // retreating.
        if (hasNearbyTarget && ((Ship2) gameState.baseUnits[1]).retreating) { 
            // The vehicle's hull, shield and armour are saved so load can restore them on
            // the next run. Any value of 0 or more is applied there.
            GameState2.storedIndex = rideController.attachVehicle.hull;
            GameState2.storedOffset = rideController.attachVehicle.shield;
            GameState2.storedFlags = rideController.attachVehicle.armor;

            // With a zone set and a destination chosen, a confirm box opens once. Its yes or no is
            // handled in handleKey under errorShown.
            if (rideController.hasZone && Level.destination != null) {
                if (!errorShown) {
                    if (messageBox == null) {
                        messageBox = new ConfirmDialog();
                    }

                    messageBox.setMessage(new StringBuffer().append(Display2.texts.getString(334)).append(": ").append(Level.destination.name).append("\n").append(Display2.texts.getString(247)).toString(), true); 
                    messageBox.selectYes();
                    errorShown = true;
                    modalOpen = true;
                    rideController.setZone((Entity)null);
                }

                return false;
            }

            // While the map is open it takes this frame's keys, and the first hint for browsing or
            // selecting is raised once. uiTimer is zeroed so held keys do not carry over to the
            // pause menu.
            if (this.textEntryOpen) {
                if (!Display2.mapHintShown && !textInput.isSelecting()) {
                    modalOpen = true;
                    if (pendingPopup == null) {
                        pendingPopup = new DialogBox(Display2.texts.getString(361));
                    }

                    pendingAlert = true;
                    Display2.mapHintShown = true;
                } else if (!Display2.mapChoiceHintShown && textInput.isSelecting()) {
                    modalOpen = true;

                    if (pendingPopup == null) {
                        pendingPopup = new DialogBox(Display2.texts.getString(362));
                    }

                    pendingAlert = true;
                    Display2.mapChoiceHintShown = true;
                }

                this.textEntryOpen = textInput.update(keyState, delta);
                uiTimer = 0L;
                return true;
            }

            // From stage 3 on (stage 6 with actor 0 excluded), standing in the zone with no zone
            // set shows a notice and, once, a hint.
            if (!rideController.hasZone && GameState2.getStage() > 2 && (GameState2.getStage() != 6 || GameState2.getCurrentActor().id != 0)) {
                HudBar.setNotifyText(Display2.texts.getString(270));
                if (!Display2.baseHintShown) {
                    modalOpen = true;
                    if (pendingPopup == null) {
                        pendingPopup = new DialogBox(Display2.texts.getString(342));
                    }

                    pendingAlert = true;
                    Display2.baseHintShown = true;
                }
            }

            // Key bit 0x20000 or reaching the secondary zone either asks to travel to the chosen
            // destination, or opens the map. In stages 1 and 2, and in stage 6 with actor 0, it
            // shows a fixed popup instead.
            if ((keyState & 0x20000) != 0 || rideController.isOnSecondaryZone()) {
                if (Level.destination != null) {
                    if (!errorShown) {
                        if (messageBox == null) {
                            messageBox = new ConfirmDialog();
                        }

                        messageBox.setMessage(new StringBuffer().append(Display2.texts.getString(334)).append(": ").append(Level.destination.name).append("\n").append(Display2.texts.getString(247)).toString(), true); 
                        messageBox.selectYes();
                        errorShown = true;
                        modalOpen = true;
                        rideController.setZone((Entity)null);
                    }

                    return false;
                }

                // The map is started with no source and already committed, and the zone is cleared
                // so reaching it does not reopen the map next frame.
                if (GameState2.getStage() != 1 && GameState2.getStage() != 2 && (GameState2.getStage() != 6 || GameState2.getCurrentActor().id != 0)) {
                    if (textInput == null) {
                        textInput = new ColonyMapScreen();
                    }

                    textInput.start();
                    textInput.setSource(null);
                    textInput.committed = true;

                    rideController.setZone((Entity)null);
                    this.textEntryOpen = true;
                    return true;
                }

                pendingPopup = new DialogBox(Display2.texts.getString(291));  
                rideController.setZone((Entity)null);
                pendingAlert = true;
                modalOpen = true;
            }
        } else if (hasNearbyObject) {
            // In the primary zone with no zone set, a notice is shown. After 20 s of play, a dock
            // hint is also raised once.
            if (!rideController.hasZone) {
                HudBar.setNotifyText(Display2.texts.getString(271)); 
                if (!Display2.dockHintShown && activeTime > 20000L) {
                    modalOpen = true;
                    if (pendingPopup == null) {
                        pendingPopup = new DialogBox(Display2.texts.getString(343)); 
                    }

                    pendingAlert = true;
                    Display2.dockHintShown = true;
                }
            }

            // Docking switches to screen 1 after recording the ride. This is blocked in stage 5
            // with actor 0 and in stage 6 with any actor but 0, where a popup is shown instead
            // (text 292 in stage 5, text 291 otherwise).
            if(rideController.isOnPrimaryZone()) {
                if ((GameState2.getStage() != 5 || GameState2.getCurrentActor().id != 0) && (GameState2.getStage() != 6 || GameState2.getCurrentActor().id == 0)) {
                    Stats.recordShip(rideController);
                    Display2.screenManager.setScreen(Display2.screens[1]);
                    return true;
                }
                pendingPopup = new DialogBox(Display2.texts.getString(GameState2.getStage() == 5 ? 292 : 291)); 
                pendingAlert = true;
                modalOpen = true;
                rideController.setZone((Entity)null); 
            }
            
            // Pressing bit 0x20000 off the secondary zone opens the dock confirm box once,
            // formatted with the current actor's name. handleKey resolves it under warningShown.
            if ((keyState & 0x20000) != 0 && !rideController.isOnSecondaryZone()) {
                if (!warningShown) {
                    if (messageBox == null) {
                        messageBox = new ConfirmDialog();
                    }

                    messageBox.setMessage(GameState2.formatMessage(Display2.texts.getString(272), GameState2.getCurrentActor().name), true); 
                    messageBox.selectYes();
                    warningShown = true;
                    modalOpen = true;
                }

                return false;
            }
        } else {
            HudBar.setNotifyText(null);
        }

        return false;
    }

    /**
     * Does nothing while another modal state is open. Otherwise it opens the pause menu in mode 1.
     */
    public final void openPauseMenu() {
        if (!modalOpen) {

            if (pauseMenu == null) {
                pauseMenu = new BattleView();
            }

            pauseMenu.setMode(1);
            modalOpen = true;
        }
    }

    /**
     * Routes one key press to whichever state owns input. The order is: pending alert, dialog,
     * settings, travel confirm, dock confirm, pause menu. When nothing is modal, the key goes to
     * the map, to the play keys, or to the game-over prompt. Each path returns as soon as it has
     * handled the key.
     */
    public final void handleKey(int keyCode) {
        if (!running) {
            return;
        }

        if (modalOpen) {
            // Confirming a pending alert closes the whole modal state, whichever hint raised it,
            // unless the gate's or the dock's confirm box (errorShown, warningShown) is open over
            // it: that box takes the key.
            if (pendingAlert && keyCode == 256 && !errorShown && !warningShown) {
                // Clearing modalOpen also resumes the timers. The ride's segment is reset after
                // the alert.
                pendingAlert = false;
                modalOpen = false;
                pendingPopup = null;
                rideController.resetSegment();
                return;
            }

            // A false result from the popup means it has closed. The mission state is then updated
            // according to the branches below.
            if (dialogActive) {
                if (!popup.handleKey(keyCode)) {
                    modalOpen = false;
                    dialogActive = false;

                    if (GameState2.hasPending()) {
                        GameState2.setOther(ShipInfo.EMPTY);
                    } else if (GameState2.currentShip().selected) {
                        // A fixed, selected mission ends the run: back to screen 0, track 0 and a
                        // full game reset. An unfixed one clears the mission, the triggers, the
                        // time limit, the zone and the route, and builds a fresh zone menu.
                        if (GameState2.currentShip().isFixed) {
                            Display2.screenManager.setScreen(Display2.screens[0]);
                            Display2.soundManager.playTrack(0);
                            GameState2.resetGame();
                            return;
                        } else {
                            GameState2.setOther(ShipInfo.EMPTY);
                            gameState.clearTriggers();
                            maxTime = 0;
                            GameState2.setCurrentMission(ShipInfo.EMPTY);
                            rideController.activeZone = null;

                            if (rideController.hasZone)
                                rideController.setZone((Entity)null);

                            rideController.markIntro();
                            gameState.route = null;
                            overlay = new Menu(gameState);
                        }
                    } else if (!GameState2.currentShip().locked && !GameState2.getFirstMission().locked) { 
                        // Neither the current nor the first mission is locked, so only progress is
                        // reset.
                        progress.reset();
                    } else {
                        // keepLevel is 1 only when the first mission is locked and the current one
                        // is not fixed. In that case triggers, route and overlay are kept.
                        int keepLevel = GameState2.getFirstMission().locked && !GameState2.currentShip().isFixed ? 1 : 0;
                        // The locked mission is the current one if it is locked, otherwise the
                        // first mission. If it is visible, play returns to screen 0 and no reward
                        // is given.
                        ShipInfo ship;

                        if ((ship = GameState2.currentShip().locked ? GameState2.currentShip() : GameState2.getFirstMission()).visible) { 
                            Display2.screenManager.setScreen(Display2.screens[0]);
                            Display2.soundManager.playTrack(0);
                            return;
                        }

                        // A fixed mission moves the story on. An unfixed one clears the pending
                        // other ship. Either way, its posY value is added as gold and shown as a
                        // bonus, and the time limit is removed.
                        if (ship.isFixed) {
                            GameState2.next();
                        } else {
                            GameState2.setOther(ShipInfo.EMPTY);
                        }

                        GameState2.addGold(ship.posY); 
                        HudBar.showBonus(ship.posY); 
                        maxTime = 0;

                        if (keepLevel == 0) {
                            gameState.clearTriggers();
                            GameState2.setCurrentMission(ShipInfo.EMPTY);
                            rideController.activeZone = null;

                            if (rideController.hasZone) {
                                rideController.setZone((Entity)null);
                            }

                            rideController.markIntro();
                            gameState.route = null;
                            overlay = new Menu(gameState);
                        }
                    }

                    // Zeroed so the pause menu's 150 ms scroll throttle starts again from the
                    // close.
                    uiTimer = 0L;
                    return;
                }
            } else {
                if (settingsOpen) {
                    // Key 1024 closes the zone menu. Keys 2 and 64 move its selection, and key 256
                    // applies it. Each check tests settingsOpen again, so a key that closed the
                    // menu is not also applied to it.
                    if (keyCode == 1024) {
                        settingsOpen = false;
                        modalOpen = false;
                    }

                    if (keyCode == 2 && settingsOpen) {
                        overlay.selectPrevious();
                    }

                    if (keyCode == 64 && settingsOpen) {
                        overlay.selectNext();
                    }

                    if (keyCode == 256 && settingsOpen) {
                        settingsOpen = false;
                        HudBar.setNotifyText(null);
                        HudBar.showStatusMessage(5, rideController);

                        if (rideController != null) {
                            rideController.resetSegment();
                        }

                        modalOpen = false;
                        int actionType;
                        // Choice 0 targets base unit 1 and choice 1 targets base unit 0. Choice 2
                        // targets the route's destination, if there is a route. Any other choice
                        // leaves no zone set.
                        switch (actionType = overlay.selected) {
                            case 0:
                                rideController.setZone(gameState.baseUnits[1]);
                                return;
                            case 1:
                                rideController.setZone(gameState.baseUnits[0]);
                                return;
                            case 2:
                                if (gameState.route != null) 
                                    rideController.setZone(gameState.route.destination());
                                break;
                            default:
                                break;
                        }
                    }

                    return;
                }

                // Key 256 closes the travel confirm box, and keys 4 and 32 pick yes or no. In
                // stages 1 and 2, and in stage 6 with actor 0, confirming shows a fixed popup
                // instead of travelling or opening the map.
                if (errorShown) {
                    if (keyCode == 256) {
                        errorShown = false;

                        if (GameState2.getStage() != 1 && GameState2.getStage() != 2 && (GameState2.getStage() != 6 || GameState2.getCurrentActor().id != 0)) {
                            // Yes travels to Level.destination and clears it, as a committed choice on
                            // the map does. In mode 5 the story mission moves there first.
                            if (messageBox.isYes()) {
                                if (GameState2.getStage() == 5) {
                                    GameState2.getFirstMission().setLocationId(Level.destination.id);
                                }

                                GameState2.moveTo(Level.destination);
                                Level.setAssetsLoaded();
                                Level.destination = null;
                                HudBar.showBonus(0);
                                Display2.screenManager.setScreen(Display2.screens[2]);
                                GameState2.incrementSteps();
                            } else {
                                // Choosing no opens the map instead, committed and with no source,
                                // and returns to play.
                                if (textInput == null) {
                                    textInput = new ColonyMapScreen();
                                }

                                textInput.start();
                                textInput.setSource(null);
                                textInput.committed = true;

                                this.textEntryOpen = true;
                                modalOpen = false;
                            }
                        } else {
                            pendingPopup = new DialogBox(Display2.texts.getString(291));
                            pendingAlert = true;
                            modalOpen = true;
                        }
                    }

                    if (keyCode == 4) 
                        messageBox.selectYes();

                    if (keyCode == 32) {
                        messageBox.selectNo();
                        return;
                    }

                } else if (warningShown) {
                    // Key 256 closes the dock confirm box. Yes docks and switches to screen 1
                    // under the same stage and actor rules as handleClickInput. Otherwise a popup
                    // is shown. No just returns to play.
                    if (keyCode == 256) {
                        warningShown = false;
                        if (messageBox.isYes()) {
                            if ((GameState2.getStage() != 5 || GameState2.getCurrentActor().id != 0) && (GameState2.getStage() != 6 || GameState2.getCurrentActor().id == 0)) {
                                Stats.recordShip(rideController);
                                Display2.screenManager.setScreen(Display2.screens[1]);
                            } else {
                                pendingPopup = new DialogBox(Display2.texts.getString(GameState2.getStage() == 5 ? 292 : 291));  
                                pendingAlert = true;
                                modalOpen = true;
                            }
                        } else {
                            modalOpen = false;
                        }
                    }

                    if (keyCode == 4) 
                        messageBox.selectYes();

                    if (keyCode == 32) {
                        messageBox.selectNo();
                        return;
                    }

                } else if (pauseMenu != null) {
                    // The menu sees every key first. Then key 256, 16384 or 8192 closes the modal
                    // state when the matching menu call returns true, and keys 4 and 32 move left
                    // or right.
                    pauseMenu.handleKey(keyCode);

                    if (keyCode == 256 && pauseMenu.confirm()) {
                        modalOpen = false;
                        return;
                    }

                    if (keyCode == 16384 && pauseMenu.onBack()) {
                        modalOpen = false;
                    }

                    if (keyCode == 8192 && pauseMenu.onMenu()) {
                        modalOpen = false;
                    }

                    if (keyCode == 4) 
                        pauseMenu.moveLeft();

                    if (keyCode == 32) {
                        pauseMenu.moveRight();
                        return;
                    }
                }
            }
        } else {
            // An open map takes every key while nothing is modal, and its result decides whether
            // it stays open.
            if (this.textEntryOpen) {
                this.textEntryOpen = textInput.handleKey(keyCode);
                return;
            }

            if(!gameOver) {
                // Key 16384 opens the pause menu in mode 1. modalOpen is false on this path, so
                // the toggle always opens it and the key ends there.
                if (keyCode == 16384) {
                    if (pauseMenu == null) {
                        pauseMenu = new BattleView();
                    }
                    pauseMenu.setMode(1);
                    modalOpen = !modalOpen;
                    if (modalOpen) 
                        return;
                }
                
                if (!inCombat) {
                    // Each camera key switches to its mode, and pressing the same key again
                    // returns to the default mode. For example, 4096 goes from 0 to 2, and 4096
                    // again goes from 2 back to 0.
                    if (keyCode == 4096) {
                        if (this.toggleMode != 2) {
                            ProgressTracker.setOrbitMode(controlPanel);
                            this.toggleMode = 2;
                        } else {
                            ProgressTracker.resetMode(controlPanel, gameState);
                            this.toggleMode = 0;
                        }
                    }

                    if (keyCode == 131072) {
                        if (this.toggleMode != 1) {
                            ProgressTracker.setFollowMode(controlPanel);
                            this.toggleMode = 1;
                        } else {
                            ProgressTracker.resetMode(controlPanel, gameState);
                            this.toggleMode = 0;
                        }
                    }

                    if (keyCode == 2048) {
                        if (this.toggleMode != 3) {
                            ProgressTracker.setTopMode(controlPanel);
                            this.toggleMode = 3;
                        } else {
                            ProgressTracker.resetMode(controlPanel, gameState);
                            this.toggleMode = 0;
                        }
                    }

                    // Boost can only start while not already launched. After that, update drives
                    // the zoom from the boost fraction.
                    if (keyCode == 65536 && !rideController.launched) {
                        rideController.startBoost();
                        HudBar.showStatusMessage(3, rideController);
                    }

                    // Steps to the next segment only when the ride has a segment index.
                    if (keyCode == 32768 && rideController.segmentIndex != -1) {
                        rideController.advanceSegment();
                        HudBar.showStatusMessage(0, rideController);
                    }

                    // Status message 1 is shown for on and 2 for off.
                    if (keyCode == 512) {
                        autoRun = !autoRun;
                        HudBar.showStatusMessage(autoRun ? 1 : 2, rideController);
                    }

                    // Key 1024 first clears an active zone. Otherwise it opens the settings
                    // overlay, rebuilding it when missing or when the route's destination is
                    // reached.
                    if (keyCode == 1024) {
                        // Clearing the zone consumes the key, so a second press is needed to open
                        // the menu.
                        if (rideController.hasZone) {
                            rideController.setZone((Entity)null);                            
                            HudBar.showStatusMessage(6, rideController);
                            return;
                        }

                        if (!settingsOpen) {
                            // For example, once the route destination is paused2, the menu is
                            // rebuilt before it opens.
                            if (overlay == null || (gameState.route != null && gameState.route.destination().paused2)) {
                                overlay = new Menu(gameState);
                            }
                            settingsOpen = true;
                            modalOpen = true;
                            return;
                        }
                    }
                } else {
                    // In combat, key 256 skips the current progress step and resets the segment.
                    // Boost can still be started.
                    if (keyCode == 256) {
                        progress.skip();
                        rideController.resetSegment();
                    }
                    
                    if (keyCode == 65536 && !rideController.launched) {
                        rideController.startBoost();
                        HudBar.showStatusMessage(3, rideController);
                        return;
                    }
                }
            } else if(idleTimer > 3000L) {
                // With no gold or no save in slot 3, any key returns to the main menu, so the
                // retry prompt is only used when both exist.
                if(GameState2.getGold() == 0 || SaveStore.loadSlot(3) == null) {
                    Display2.screenManager.setScreen(Display2.screens[0]);
                    Display2.soundManager.playTrack(0);
                } else {
                    // Keys 32 and 4 pick no or yes on the prompt, and key 256 acts on the choice.
                    if(keyCode == 32) {
                        messageBox.selectNo();
                        return;
                    }

                    if(keyCode == 4) {
                        messageBox.selectYes();
                        return;
                    }
                    
                    if(keyCode == 256) {
                        // Yes loads the last save slot, the autosave, and restarts on screen 1.
                        // Without an autosave any key has gone to the main menu above.
                        if(messageBox.isYes()) {
                            // Applies the last entry of loadAll and marks the intro on screen 1
                            // before switching to it.
                            SaveData[] slots;
                            (slots = SaveStore.loadAll())[slots.length - 1].apply();
                            ((GameplayScreen2) Display2.screens[1]).markIntro();
                            Display2.screenManager.setScreen(Display2.screens[1]);
                        }
                        else {
                            // Choosing no returns to screen 0 and plays track 0.
                            Display2.screenManager.setScreen(Display2.screens[0]);
                            Display2.soundManager.playTrack(0);
                        }
                    }
                }
            }
        }
    }
}
