/*
 * Checks helper rules on their own: play-time formatting, text wrapping, multi-tap text entry,
 * per-language string tables and when a timed script objective fires. Wrapping is reached by
 * reflection through a started game; the other helpers are built or called as plain classes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Rules of the compiled helpers that the game's screens rest on. */
public class RulesTest {
    @Test
    public void formatsPlayTimes() {
        // 65000 ms is 1 min 5 s, shown as minutes and seconds under an hour. 3725000 ms is 1 h 2
        // min 5 s, and 90000000 ms is 25 h, so hours do not wrap at 24.
        assertEquals("01:05", TimeFormat.format(65000L));
        assertEquals("01:02:05", TimeFormat.format(3725000L));
        assertEquals("25:00:00", TimeFormat.format(90000000L));
        assertEquals("24:00:00", TimeFormat.format(86400000L));
        assertEquals("25:01", TimeFormat.formatHm(90060000L));
    }

    @Test
    public void wrapsTextIntoTrimmedLines() throws Exception {
        MIDlet game = Host.startGame();
        Class text = Host.type(game, "TextRenderer");
        // At width 60 both the space and the newline break the text, and no line keeps the space
        // it was split at.
        assertArrayEquals(new String[] {"aaa", "bbb", "ccc"},
                (String[]) Host.call(text, "wrap", "aaa bbb\nccc", Integer.valueOf(60)));
        // a label of one character that fits is kept whole
        assertEquals("a", Host.call(text, "wrapLine", "a", Integer.valueOf(100), Boolean.FALSE));
    }

    @Test
    public void multiTapCyclesCommitsAndDeletes() {
        MultiTapInput input = new MultiTapInput(3);
        input.pressKey(2);
        input.pressKey(2);
        input.pressKey(2);
        input.pressKey(2);
        assertEquals('A', input.currentChar);
        // The press is still pending 500 after the last key; a further update of 501 commits it to
        // the text.
        assertEquals(2, input.update(500));
        assertEquals(0, input.update(501));
        assertEquals("A", input.text);
        // Pressing a different key commits the pending g at once, and a becomes the new pending
        // character.
        input.pressKey(4);
        input.pressKey(2);
        assertEquals("Ag", input.text);
        assertEquals('a', input.currentChar);
        // This press removes the committed g, and the pending a never reaches the text either, as
        // the final "Amt" shows.
        input.pressKey(524288);
        assertEquals("A", input.text);
        input.pressKey(32);
        input.update(1001);
        input.pressKey(64);
        input.update(1001);
        assertEquals("Amt", input.text);
        assertEquals(2, input.update(1001));
    }

    @Test
    public void stringTablesLoadPerLanguageAndMarkAMissingFile() {
        Constants texts = new Constants();
        texts.load(Display2.defaultLanguage);
        assertEquals("229", texts.getString(229));
        assertEquals("443", texts.getString(443));
        texts.load(5);
        // Language 5 has no table, so every index reads as the error marker, whatever its number.
        assertEquals("<ERROR|LANG>", texts.getString(0));
        assertEquals("<ERROR|LANG>", texts.getString(421));
    }

    @Test
    public void aScriptObjectiveFiresOnceAndStaysFired() {
        MessageBox script = new MessageBox();
        Objective timeUp = new Objective(0, 0, 5, 1000);
        timeUp.script = script;
        assertEquals(false, timeUp.evaluate(999L, null));
        // The timer fires at exactly 1000, not at 999, and makes the objective the script's active
        // entry.
        assertEquals(true, timeUp.evaluate(1000L, null));
        assertSame(timeUp, script.activeEntry);
        assertEquals(false, timeUp.evaluate(5000L, null));
        // its message shown, it stays fired for the entries that wait on it
        timeUp.reset();
        assertEquals(false, timeUp.evaluate(5000L, null));
        assertEquals(true, timeUp.triggered);
        // an entry of type 11 has no timer set, so it never fires
        Objective untimed = new Objective(1, 0, 11, 0);
        untimed.script = script;
        assertEquals(false, untimed.evaluate(5000L, null));
    }
}
