/**
 * Handles phone-keypad multi-tap text entry. pressKey cycles through the letters of the pressed
 * key's row and keeps that letter pending, and it commits the pending letter to text when a
 * different key is pressed. update is fed elapsed time and commits the pending letter after more
 * than 1000 units without a key press. Key codes 524288 and 8192 delete the last committed
 * character instead. A letter is upper case at the start of the text or after a space, and lower
 * case otherwise.
 */
public final class MultiTapInput {
	private int maxLength;
	private static final char keyTable[][] = { { 'A', 'B', 'C' },
			{ 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' },
			{ 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' },
			{ 'W', 'X', 'Y', 'Z' }, { ' ' } };

	private int lastKey = 0;
	private int charIndex;
	private int keyIndex;
	private int elapsed;
	public char currentChar = ' ';
	public String text = "";
	private int keyCode;

	public MultiTapInput(int i) {
		maxLength = i;
	}

	// maps a key state bit to its row in keyTable; anything else gives the space row
	private int keyToIndex(int i) {
		switch (i) {
		case 2:
			return 0;
		case 4:
			return 2;
		case 32:
			return 4;
		case 64:
			return 6;
		case 256:
			return 3;
		case 512:
			return 5;
		case 1024:
			return 7;
		case 65536:
			return 1;
		default:
			return 8;
		}
	}

	public final int update(int i) {
		elapsed += i;
		// When the last key code is 16384, update always reports 0 and commits nothing.
		if (keyCode == 16384)
			return 0;
		// Once text reaches maxLength, the pending letter is never committed, and pressKey stops
		// appending too.
		if (text.length() >= maxLength)
			return 2;
		// A pending space commits on the next update without waiting for the timeout, while the
		// delete codes and the idle state (keyCode 0) never commit.
		if (((elapsed > 1000) || (currentChar == ' '))
				&& (keyCode != 0)
				&& (keyCode != 524288)
				&& (keyCode != 8192)) {
			elapsed = 0;
			lastKey = 0;
			text = new StringBuffer().append(text)
					.append(currentChar).toString();
			currentChar = ' ';
			keyCode = 0;
			charIndex = 0;
			return 0;
		} else {
			return 2;
		}
	}

	public final void pressKey(int i) {
		keyCode = i;
		elapsed = 0;
		if ((i != 524288) && (i != 8192)) {
			// Pressing 2 and then 4 appends the pending 'A' first, so the new key starts at its
			// own first letter, 'G', which becomes 'g' because text now ends in 'A'.
			if ((i != lastKey)
					&& (currentChar != ' ')
					&& (text.length() < maxLength)) {
				text = new StringBuffer().append(text)
						.append(currentChar).toString();
				charIndex = 0;
			}
			keyIndex = keyToIndex(i);
			// Repeated presses wrap around: the fifth press of the four-letter row P-S returns to
			// 'P'.
			if (charIndex >= keyTable[keyIndex].length)
				charIndex = 0;
			currentChar = keyTable[keyIndex][charIndex++];
			if ((text.length() > 0)
					&& (text.charAt(text.length() - 1) != ' '))
				currentChar = String.valueOf(currentChar)
						.toLowerCase().charAt(0);
			lastKey = i;
		} else {
			if (text.length() > 0) {
				elapsed = 0;
				currentChar = ' ';
				charIndex = 0;
				text = text.substring(0, text.length() - 1);
				return;
			}
			return;
		}
	}
}
