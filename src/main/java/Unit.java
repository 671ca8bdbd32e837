/**
 * Stack of one kind with a level in [minLevel, maxLevel] that transfer charges as its gold price,
 * a count and a pending count. Parallel arrays ids and amounts give the kinds and quantities
 * consume takes for each unit made. transfer moves single units between pending and count and
 * returns the gold change. The static helpers build, search and combine Unit arrays by kind. copy
 * passes the same ids and amounts arrays, so copies share them, while count, pending and timer
 * start again at 0.
 */
public final class Unit {
	public int kind;
	public int col;
	public int row;
	public int cost;
	public int level;
	public int step;
	public int minLevel;
	public int maxLevel;

	public byte[] ids;
	public byte[] amounts;

	public int count;
	public int pending;
	public int timer;

	public Unit(int kind, int col, int row, int cost, int step,
			int minLevel, int maxLevel, byte[] ids, byte[] amounts) {
		this.kind = kind;
		this.col = col;
		this.row = row;
		this.cost = cost;
		this.step = step;
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		this.ids = ids;
		this.amounts = amounts;
		// The level starts at the midpoint, rounded down: minLevel 10 and maxLevel 15 give 12.
		this.level = minLevel + ((maxLevel - minLevel) / 2);
		this.timer = 0;
	}

	public int getTotal() { return this.level * this.count; }
	public float getRatio() { return (float)(this.level - this.minLevel) / (this.maxLevel - this.minLevel); }

	public void addCount(int value) { this.count += value; }
	public void addPending(int value) { this.pending += value; }

	/**
	 * With pendingToCount, one pending unit moves into count only if gold covers the level and
	 * selCount is below the hero's capacity, and -level is returned. Without it, one counted unit
	 * moves back to pending and +level is returned. No gold changes here, and 0 means nothing
	 * moved.
	 */
	public int transfer(boolean pendingToCount, int selCount) {
		if ((pendingToCount) && (pending > 0)
				&& (GameState2.getGold() >= this.level)
				&& (selCount < GameState2.getHero().getCapacity())) {
			addPending(-1);
			addCount(1);
			return -this.level;
		}

		if ((!pendingToCount) && (this.count > 0)) {
			addCount(-1);
			addPending(1);
			return this.level;
		}

		return 0;
	}

	public Unit copyWithCount(int value) { return copyWith(value, this.level); }
	public Unit copyWith(int value, int level) {
		Unit unit = copy();
		unit.level = level;
		unit.count = value;

		return unit;
	}

	public static final boolean hasAtLeast(int kind, int amount, Unit[] source) {
		if (source == null) {
			return false;
		}
		for (int i = 0; i < source.length; i++) {
			// A single unit of the kind must hold the amount; counts of several units of the same
			// kind are not added together.
			if ((source[i].kind == kind) && (source[i].count >= amount)) {
				return true;
			}
		}
		return false;
	}

	public static final boolean hasAny(int kind, Unit[] source) {
		return hasAtLeast(kind, 1, source);
	}

	public static final Unit[] consume(Unit result, Unit[] available, int craftCount) {
		byte[] ids = result.ids;
		byte[] amounts = result.amounts;
		// Each ingredient takes amounts[i] * craftCount from the first available unit of its kind,
		// so 2 per craft times 3 crafts takes 6. An ingredient with no matching unit is skipped,
		// and available is changed in place before mergeCounts adds the product.
		for (int i = 0; i < ids.length; i++) {
			for (int j = 0; j < available.length; j++) {
				if (available[j].kind == ids[i]) {
					available[j].addCount(-(amounts[i] * craftCount));
					break;
				}
			}
		}

		return Unit.mergeCounts(available, new Unit[]{ result.copyWithCount(craftCount) });
	}

	/**
	 * countMode chooses whether count or pending is collected. Each unit with a positive value
	 * yields a copy whose count is that value, so an array with none gives an empty array.
	 */
	public static final Unit[] collectItems(Unit[] source, boolean countMode) {
		if (source == null)
			return null;

		int itemCount = 0;
		Unit[] selected = new Unit[source.length];
		Unit[] units = new Unit[source.length];
		System.arraycopy(source, 0, units, 0, source.length);

		for (int i = 0; i < units.length; i++) {
			if ((countMode) && (units[i].count > 0)) {
				selected[itemCount] = units[i].copyWithCount(units[i].count);
				itemCount++;
			} else if ((!countMode) && (units[i].pending > 0)) {
				selected[itemCount] = units[i].copyWithCount(units[i].pending);
				itemCount++;
			}
		}

		Unit[] result = new Unit[itemCount];
		System.arraycopy(selected, 0, result, 0, itemCount);

		return result;
	}

	public static final Unit[] merge(Unit[] source, Unit[] incoming) {
		int sourceCount = source == null ? 0 : source.length;
		int incomingCount = incoming == null ? 0 : incoming.length;
		Unit[] merged = new Unit[sourceCount + incomingCount];

		// source units keep their counts and incoming units arrive as pending with count 0; when
		// both are null or empty, the result is null.
		if ((sourceCount > 0) && (incomingCount == 0)) {
			for (int i = 0; i < source.length; i++) {
				merged[i] = source[i].copyWithCount(source[i].count);
			}
			return merged;
		}
		if ((incomingCount > 0) && (sourceCount == 0)) {
			for (int i = 0; i < incoming.length; i++) {
				merged[i] = incoming[i].copyWithCount(0);
				merged[i].pending = incoming[i].count;
			}
			return merged;
		}
		if ((sourceCount == 0) && (incomingCount == 0)) {
			return null;
		}
		for (int i = 0; i < source.length; i++) {
			merged[i] = source[i].copyWithCount(source[i].count);
		}
		int mergedCount = sourceCount;
		for (int i = 0; i < incoming.length; i++) {
			for (int j = 0; j < merged.length; j++) {
				// The first null slot ends the filled part, so an incoming kind not yet present is
				// appended there. merged has room for every incoming unit, so a slot is always
				// found.
				if (merged[j] == null) {
					merged[j] = incoming[i].copyWithCount(0);
					merged[j].pending = incoming[i].count;
					mergedCount++;
					break;
				}
				if (incoming[i].sameKind(merged[j])) {
					// A matching kind takes the incoming unit's level, keeps the source count and
					// gets the incoming count as pending.
					merged[j] = incoming[i].copyWithCount(merged[j].count);
					merged[j].pending = incoming[i].count;
					break;
				}
			}
		}

		Unit[] result = new Unit[mergedCount];
		System.arraycopy(merged, 0, result, 0, mergedCount);

		return result;
	}

	/**
	 * Adds counts into the source units in place and appends the unmatched incoming units
	 * themselves, not copies; when every incoming kind matched, the same source array is returned.
	 */
	public static final Unit[] mergeCounts(Unit[] source, Unit[] incoming) {
		if (source == null) {
			return incoming;
		}
		if (incoming == null) {
			return source;
		}
		Unit[] removeList = new Unit[incoming.length];
		for (int i = 0; i < incoming.length; i++) {
			removeList[i] = incoming[i];
		}
		Unit[] newItems = null;
		int newCount = removeList.length;
		for (int i = 0; i < source.length; i++) {
			for (int j = 0; j < removeList.length; j++) {
				if ((removeList[j] != null)
						&& (source[i].kind == removeList[j].kind)) {
					source[i].addCount(removeList[j].count);
					newCount--;
					removeList[j] = null;
				}
			}
		}
		if (newCount > 0) {
			newItems = new Unit[newCount];
			int newItemsCount = 0;
			for (int i = 0; i < removeList.length; i++) {
				if (removeList[i] != null) {
					newItems[(newItemsCount++)] = removeList[i];
				}
			}

			Unit[] result = new Unit[source.length + newItems.length];
			for (int i = 0; i < source.length; i++) {
				result[i] = source[i];
			}
			for (int i = 0; i < newItems.length; i++) {
				result[(i + source.length)] = newItems[i];
			}
			return result;
		}
		return source;
	}

	public Unit copy() {
		return new Unit(this.kind, this.col, this.row, this.cost, this.step,
				this.minLevel, this.maxLevel, this.ids, this.amounts);
	}

	public boolean sameKind(Unit other) {
		if (other == null)
			return false;
		return kind == other.kind;
	}

	public String toString() {
		return kind + " " + row + " " + step + " " + minLevel + " " + maxLevel;
	}
}
