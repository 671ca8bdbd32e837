/**
 * The modal menu of three screens, opened with setMode: mode 0 is the main menu (GameScreen: new
 * game, continue, options, help, exit), mode 1 the pause menu in flight (GameplayScreen: resume,
 * options, main menu) and mode 2 the system menu in a station (GameplayScreen2: save, load,
 * options, main menu). Below the entry list there are pages: the options, the help topics and one
 * topic's text, the save slots (0-2) or load slots (0-3, 3 being the autosave), and the name
 * entry of a new game.
 *
 * The owner calls update and draw once per frame, handleKey with every pressed key and then the
 * key's own method: moveUp/moveDown (up, down), moveLeft/moveRight (left, right), confirm (fire),
 * onBack (left soft key, back key) and onMenu (right soft key). confirm, onBack and onMenu return
 * true when the menu as a whole may close: confirm on Resume, onBack on the entry list and onMenu
 * unless a message was open. A message box (ConfirmDialog) asks before leaving a game for the main
 * menu and tells what a save or load did; any key closes a notice, and it also goes after
 * NOTICE_TIME ms.
 *
 * New game first asks for the player's name, filled with the name the game has (GameState2's
 * default on a first run). It is typed by multi-tap (MultiTapInput): the keys 2-9 and the arrows
 * and fire standing for them give letters, 0 and 1 a space, the right soft and clear keys delete,
 * and the left soft key takes the name and starts the game in flight.
 */
public final class BattleView {
    /**
     * These are page ids, separate from the entry ids below.
     */
    private static final int LIST = 0, OPTIONS = 1, HELP = 2, HELP_TEXT = 3, SAVE = 4, LOAD = 5, NAME = 6;

    /**
     * Entry ids index ENTRY_TEXT, so their order must match it: RESUME (5) shows text 10 and
     * SHOW_LOAD (8) shows text 17.
     */
    private static final int NEW_GAME = 0, CONTINUE = 1, SHOW_OPTIONS = 2, SHOW_HELP = 3, EXIT = 4,
            RESUME = 5, MAIN_MENU = 6, SHOW_SAVE = 7, SHOW_LOAD = 8;

    /** The entries of each mode. */
    private static final int[][] ENTRIES = {
        { NEW_GAME, CONTINUE, SHOW_OPTIONS, SHOW_HELP, EXIT },
        { RESUME, SHOW_OPTIONS, MAIN_MENU },
        { SHOW_SAVE, SHOW_LOAD, SHOW_OPTIONS, MAIN_MENU } };

    /** Text ids of the entries, by entry. */
    private static final int[] ENTRY_TEXT = { 0, 1, 2, 4, 5, 10, 11, 16, 17 };

    /** Text ids of the options: sound, music, vibration, brightness. */
    private static final int[] OPTION_TEXT = { 6, 7, 8, 9 };

    /** Text ids of the list titles by mode (the main menu shows the logo instead). */
    private static final int[] MODE_TITLE = { -1, 21, 66 };

    private static final int TEXT_ON = 14, TEXT_OFF = 15, TEXT_EMPTY = 13, TEXT_SAVED = 18,
            TEXT_LEAVE = 20, TEXT_BACK = 65;

    /**
     * A notice closes 2000 ms, that is 2 seconds, after it opens.
     */
    private static final int NOTICE_TIME = 2000;

    /** Letters of the player's name. */
    private static final int NAME_LENGTH = 10;

    /** The play time of the game left for the main menu, whose load sets the time to 0. */
    private static long leftTime;

    /**
     * The mode, from 0 to 2, indexes ENTRIES and MODE_TITLE.
     */
    private int mode;
    private int page;
    private int cursor;
    /**
     * This is the entry list cursor, restored when a page goes back to the list or a new game
     * starts.
     */
    private int listCursor;
    private int helpTopic;
    private int firstLine;
    private String[] helpLines;
    private SaveData[] slots;
    private ConfirmDialog message;
    /**
     * asking is true for the leave question and false for a notice. Only a notice times out or
     * closes on any key.
     */
    private boolean asking;
    private int noticeTime;
    /** Set when handleKey spent the key on closing a notice, so its own method does nothing. */
    private boolean consumed;
    /** The name entry of a new game. */
    private MultiTapInput nameInput;

    /**
     * Shows the entry list of the mode with the first entry selected.
     */
    public final void setMode(int mode) {
        // Dropping the message and the page data keeps a question or slot list from one mode out
        // of the next.
        this.mode = mode;
        page = LIST;
        cursor = 0;
        message = null;
        helpLines = null;
        slots = null;
    }

    /**
     * Clears the key consumed by the last notice and closes a notice after NOTICE_TIME ms.
     */
    public final void update(int keys, int dt) {
        consumed = false;
        // nameInput only exists while the name page is open; on other pages it may be null.
        if (page == NAME) {
            nameInput.update(dt);
        }
        // A question stays open until it is answered; only notices time out.
        if (message != null && !asking) {
            noticeTime += dt;
            if (noticeTime > NOTICE_TIME) {
                message = null;
            }
        }
    }

    public final void draw() {
        if (page == NAME) {
            drawName();
        } else if (page == HELP_TEXT) {
            UiTheme.drawTitle(Display2.texts.getString(Constants.ids19[helpTopic]));
            int rows = getTextRows();
            // The range is inclusive, so exactly rows lines are drawn, starting at firstLine.
            TextRenderer.drawStringLinesRange(helpLines, 8, 14, 0, 1, firstLine, firstLine + rows - 1);
        } else {
            int count = getCount();
            String[] labels = new String[count];
            // The width is at least 100, or the widest label plus 30, but no wider than the screen
            // less 10. On a 176 pixel screen that limit is 166.
            int width = 100;
            for (int i = 0; i < count; i++) {
                labels[i] = getLabel(i);
                width = Math.max(width, TextRenderer.stringWidth(labels[i]) + 30);
            }
            width = Math.min(width, Display2.screenWidth - 10);
            // This is the title's 12 pixels plus 10 per entry and one spare row, less 5. Five
            // entries give 12 + 60 - 5 = 67.
            int height = 12 + (count + 1) * 10 - 5;
            int x = (Display2.screenWidth - width) >> 1;
            int y = (Display2.screenHeight - UiTheme.getBarHeight() - height) >> 1;
            if (mode == 0 && page == LIST && LoadingScreen.getLogo() != null) {
                // The anchor 17 is Graphics.HCENTER | Graphics.TOP, so the logo is centred at the
                // top of the screen.
                Display2.graphics.drawImage(LoadingScreen.getLogo(), Display2.screenWidth >> 1, 10, 17);
                // The entry list is moved down below the logo whenever the centred position would
                // overlap it.
                y = Math.max(y, 20 + LoadingScreen.getLogo().getHeight());
            }
            UiTheme.drawPanel(getTitle(), x, y, width, height, true);
            for (int i = 0; i < count; i++) {
                UiTheme.drawLabel(labels[i], x, y + 12 + i * 10, width, i == cursor);
            }
            // The summary of the saved game under the cursor goes below the slots, as far as it fits.
            int rows = (Display2.screenHeight - UiTheme.getBarHeight() - y - height - 5) / TextRenderer.getLineHeight();
            // Rows can be zero or negative on a short screen, and then no summary is drawn. slots
            // is only loaded on the save and load pages.
            if ((page == SAVE || page == LOAD) && slots[cursor] != null && rows > 0) {
                TextRenderer.drawStringLinesRange(TextRenderer.wrap(slots[cursor].toString(), width - 10), x + 5,
                        y + height + 5, 0, 1, 0, rows - 1);
            }
        }
        // On the name page the left soft key starts the game, so it shows the new game text. The
        // right soft key has no label in the main menu.
        UiTheme.drawBottomBarsEx(page == NAME ? Display2.texts.getString(ENTRY_TEXT[NEW_GAME])
                : page != LIST ? Display2.texts.getString(TEXT_BACK) : "",
                mode != 0 ? Display2.texts.getString(TEXT_BACK) : "", false);
        if (message != null) {
            message.draw();
        }
    }

    /**
     * Any key closes a notice and is spent on it.
     */
    public final void handleKey(int key) {
        // Every key on the name page is spent here. Otherwise the arrows and fire, which type
        // letters, would also move the cursor or confirm.
        consumed = false;
        if (message != null && !asking) {
            message = null;
            consumed = true;
        } else if (page == NAME) {
            nameInput.pressKey(key);
            consumed = true;
            if (key == 16384) {
                startGame();
            }
        }
    }

    /**
     * Moves the selection up, or on a help text scrolls up a line plus one per 100 ms of dt.
     */
    public final void moveUp(int dt) {
        // While a message is open, up and down do nothing; left and right pick yes or no instead.
        if (consumed || message != null) {
            return;
        }
        if (page == HELP_TEXT) {
            // A dt of 250 scrolls 1 + 250 / 100 = 3 lines.
            scrollText(-(1 + dt / 100));
        } else if (getCount() > 0) {
            // The cursor wraps from the first entry to the last.
            cursor = cursor > 0 ? cursor - 1 : getCount() - 1;
        }
    }

    public final void moveDown(int dt) {
        if (consumed || message != null) {
            return;
        }
        if (page == HELP_TEXT) {
            scrollText(1 + dt / 100);
        } else if (getCount() > 0) {
            cursor = cursor < getCount() - 1 ? cursor + 1 : 0;
        }
    }

    /**
     * Answers yes in a question, lowers an option or shows the previous help topic.
     */
    public final void moveLeft() {
        if (consumed) {
            return;
        }
        if (message != null) {
            message.selectYes();
        } else if (page == OPTIONS) {
            changeOption(cursor, -1);
        } else if (page == HELP_TEXT) {
            // The length is added before subtracting 1, because Java's % keeps the sign. This way
            // topic 0 wraps to the last topic instead of -1.
            showHelpText((helpTopic + Constants.ids19.length - 1) % Constants.ids19.length);
        }
    }

    public final void moveRight() {
        if (consumed) {
            return;
        }
        if (message != null) {
            message.selectNo();
        } else if (page == OPTIONS) {
            changeOption(cursor, 1);
        } else if (page == HELP_TEXT) {
            showHelpText((helpTopic + 1) % Constants.ids19.length);
        }
    }

    /**
     * Carries out the selected entry, option, topic or slot. Returns true only for Resume.
     */
    public final boolean confirm() {
        if (consumed) {
            return false;
        }
        if (message != null) {
            // The answer is read before the message is dropped.
            boolean yes = message.isYes();
            message = null;
            // A notice only closes, whatever is selected; only a yes to the leave question leaves
            // the game.
            if (asking && yes) {
                leaveGame();
            }
            return false;
        }
        switch (page) {
            case LIST:
                return choose(ENTRIES[mode][cursor]);
            case OPTIONS:
                changeOption(cursor, 1);
                break;
            case HELP:
                showHelpText(cursor);
                break;
            case HELP_TEXT:
                closePage();
                break;
            case SAVE:
                // The slots are reloaded so the labels and summary show the new save.
                SaveStore.saveSlot(cursor);
                slots = SaveStore.loadAll();
                showNotice(Display2.texts.getString(TEXT_SAVED));
                break;
            case LOAD:
                if (slots[cursor] == null) {
                    showNotice(Display2.texts.getString(TEXT_EMPTY));
                } else {
                    // A load from a station ends the stay there, as leaveGame does.
                    if (mode == 2) {
                        QuestData.end();
                    }
                    slots[cursor].apply();
                    ((GameplayScreen2) Display2.screens[1]).markIntro();
                    Display2.screenManager.setScreen(Display2.screens[1]);
                }
                break;
        }
        return false;
    }

    /**
     * Closes a message, or goes from a page back to the one above it. Returns true on the entry
     * list, where there is nothing to go back to.
     */
    public final boolean onBack() {
        if (consumed) {
            return false;
        }
        if (message != null) {
            message = null;
            return false;
        }
        if (page != LIST) {
            closePage();
            return false;
        }
        return true;
    }

    /**
     * Closes a message, or goes back to the entry list from any page and returns true.
     */
    public final boolean onMenu() {
        if (consumed) {
            return false;
        }
        if (message != null) {
            message = null;
            return false;
        }
        // Closing a help text only goes back to the topics, so the loop may need two steps to
        // reach the list.
        while (page != LIST) {
            closePage();
        }
        return true;
    }

    /**
     * Only the large references are dropped; page and cursor stay as they were.
     */
    public final void release() {
        message = null;
        helpLines = null;
        slots = null;
    }

    private boolean choose(int entry) {
        switch (entry) {
            case NEW_GAME:
                listCursor = cursor;
                nameInput = new MultiTapInput(NAME_LENGTH);
                // The input is filled with the current name, so pressing the left soft key at once
                // keeps it.
                nameInput.text = GameState2.getPlayerName();
                page = NAME;
                break;
            case CONTINUE:
                // The game left for the main menu goes on; without one a saved game is chosen.
                if (ScreenManager.currentScreen != null) {
                    if (ScreenManager.currentScreen == Display2.screens[1]) {
                        ((GameplayScreen2) Display2.screens[1]).markIntro();
                    }
                    // The main menu's load set the play time to 0, so the time saved when leaving
                    // is put back.
                    GameState2.setElapsedTime(leftTime);
                    Display2.screenManager.setScreen(ScreenManager.currentScreen);
                } else {
                    openPage(LOAD);
                }
                break;
            case SHOW_OPTIONS:
                openPage(OPTIONS);
                break;
            case SHOW_HELP:
                openPage(HELP);
                break;
            case EXIT:
                Display2.exitHandler.exit();
                break;
            case RESUME:
                return true;
            case MAIN_MENU:
                message = new ConfirmDialog();
                message.setMessage(Display2.texts.getString(TEXT_LEAVE), true);
                asking = true;
                break;
            case SHOW_SAVE:
                openPage(SAVE);
                break;
            case SHOW_LOAD:
                openPage(LOAD);
                break;
        }
        return false;
    }

    /**
     * Starts a new game under the name typed, or the one it was filled with when all was deleted.
     */
    private void startGame() {
        // A blank or all-space name keeps the name the game already has.
        String name = nameInput.text.trim();
        if (name.length() > 0) {
            GameState2.setPlayerName(name);
        }
        nameInput = null;
        page = LIST;
        cursor = listCursor;
        GameState2.resetGame();
        Display2.screenManager.setScreen(Display2.screens[2]);
    }

    /**
     * The name typed so far, the letter still being chosen and a cursor, in a panel like the entry
     * list's.
     */
    private void drawName() {
        // A currentChar of ' ' means no letter is being chosen. The trailing "_" is the cursor.
        String name = nameInput.text + (nameInput.currentChar != ' ' ? String.valueOf(nameInput.currentChar) : "") + "_";
        int width = Math.min(Display2.screenWidth - 10, Math.max(100, TextRenderer.stringWidth(name) + 30));
        // The panel holds a single row: 12 + 10 + 5 = 27.
        int height = 12 + 10 + 5;
        int x = (Display2.screenWidth - width) >> 1;
        int y = (Display2.screenHeight - UiTheme.getBarHeight() - height) >> 1;
        UiTheme.drawPanel(Display2.texts.getString(ENTRY_TEXT[NEW_GAME]), x, y, width, height, true);
        UiTheme.drawLabel(name, x, y + 12, width, true);
    }

    /**
     * Leaves the flight or the station for the main menu; Continue can return to it.
     */
    private void leaveGame() {
        // A stay at a station ends as it does when the player leaves it.
        if (mode == 2) {
            QuestData.end();
        }
        // The screen being left is stored so that Continue can return to it.
        ScreenManager.currentScreen = Display2.screenManager.current;
        // The time is read before the main menu's load sets it to 0.
        leftTime = GameState2.getElapsedTime();
        Display2.screenManager.setScreen(Display2.screens[0]);
        Display2.soundManager.playTrack(0);
    }

    private void openPage(int newPage) {
        // Only one list cursor is kept, which is enough because pages are opened only from the
        // entry list.
        listCursor = cursor;
        page = newPage;
        cursor = 0;
        if (page == SAVE || page == LOAD) {
            // Only the save and load pages load slots; on any other page slots stays null.
            slots = SaveStore.loadAll();
        }
    }

    /**
     * A help text goes back to the topics, any other page to the entry list; leaving the options
     * stores them.
     */
    private void closePage() {
        if (page == HELP_TEXT) {
            page = HELP;
            // The topic list comes back with the topic just read selected.
            cursor = helpTopic;
            helpLines = null;
            return;
        }
        if (page == OPTIONS) {
            // Options are stored once, on leaving the page, not after each change.
            SaveStore.saveOptions();
        }
        page = LIST;
        cursor = listCursor;
        slots = null;
    }

    private void showNotice(String text) {
        message = new ConfirmDialog();
        message.showMessage(text);
        asking = false;
        // The timer is restarted so every notice gets its full time.
        noticeTime = 0;
    }

    private void showHelpText(int topic) {
        helpTopic = topic;
        String text = Display2.texts.getString(Constants.ids10[topic]);
        // A missing text gives an empty page instead of a wrapping error.
        helpLines = TextRenderer.wrap(text != null ? text : "", Display2.screenWidth - 16);
        firstLine = 0;
        page = HELP_TEXT;
    }

    /** Rows of help text that fit between the title and the soft key bar. */
    private int getTextRows() {
        // The 24 pixels are the title. For example, (208 - 20 - 24) / 12 = 13 rows. At least 1 row
        // is always kept.
        return Math.max(1, (Display2.screenHeight - UiTheme.getBarHeight() - 24) / TextRenderer.getLineHeight());
    }

    private void scrollText(int lines) {
        firstLine = Math.max(0, Math.min(helpLines.length - getTextRows(), firstLine + lines));
    }

    /**
     * Sound switches all sound, music the music of the menus, brightness moves in steps of 10
     * from 0 to 100; vibration buzzes once when switched on.
     */
    private void changeOption(int option, int step) {
        switch (option) {
            case 0:
                Display2.soundEnabled = !Display2.soundEnabled;
                updateMusic();
                break;
            case 1:
                Display2.musicEnabled = !Display2.musicEnabled;
                updateMusic();
                break;
            case 2:
                Display2.vibrateEnabled = !Display2.vibrateEnabled;
                Display2.vibrate(200);
                break;
            case 3:
                // Each step moves brightness by 10 and is clamped to 0..100, so pressing left at 0
                // stays at 0.
                Display2.brightness = Math.max(0, Math.min(100, Display2.brightness + step * 10));
                break;
        }
    }

    /**
     * The main menu plays track 0 and the station track 1 while sound and music are on; the flight
     * has no music.
     */
    private void updateMusic() {
        if (Display2.soundEnabled && Display2.musicEnabled) {
            // A track that is already playing is not restarted.
            if (mode != 1 && !Display2.soundManager.isPlaying()) {
                Display2.soundManager.playTrack(mode == 0 ? 0 : 1);
            }
        } else {
            Display2.soundManager.stopPlayback();
        }
    }

    private int getCount() {
        switch (page) {
            case OPTIONS:
                return OPTION_TEXT.length;
            case HELP:
                return Constants.ids19.length;
            case SAVE:
                // The last slot is the autosave, which only loads.
                return slots.length - 1;
            case LOAD:
                return slots.length;
            default:
                return ENTRIES[mode].length;
        }
    }

    private String getTitle() {
        switch (page) {
            case OPTIONS:
                return Display2.texts.getString(ENTRY_TEXT[SHOW_OPTIONS]);
            case HELP:
                return Display2.texts.getString(ENTRY_TEXT[SHOW_HELP]);
            case SAVE:
                return Display2.texts.getString(ENTRY_TEXT[SHOW_SAVE]);
            case LOAD:
                return Display2.texts.getString(ENTRY_TEXT[SHOW_LOAD]);
            default:
                // A title id of -1 means no title; the main menu shows the logo instead.
                return MODE_TITLE[mode] < 0 ? "" : Display2.texts.getString(MODE_TITLE[mode]);
        }
    }

    private String getLabel(int row) {
        switch (page) {
            case OPTIONS:
                String value;
                if (row == 3) {
                    value = Display2.brightness + "%";
                } else {
                    boolean on = row == 0 ? Display2.soundEnabled : row == 1 ? Display2.musicEnabled : Display2.vibrateEnabled;
                    value = Display2.texts.getString(on ? TEXT_ON : TEXT_OFF);
                }
                return Display2.texts.getString(OPTION_TEXT[row]) + ": " + value;
            case HELP:
                return Display2.texts.getString(Constants.ids19[row]);
            case SAVE:
            case LOAD:
                if (slots[row] == null) {
                    // Slots are shown numbered from 1.
                    return (row + 1) + ". " + Display2.texts.getString(TEXT_EMPTY);
                }
                return (row + 1) + ". " + slots[row].playerName + " " + TimeFormat.format(slots[row].playTime);
            default:
                return Display2.texts.getString(ENTRY_TEXT[ENTRIES[mode][row]]);
        }
    }
}
