/*
 * Saves and loads game progress and options in MIDP record stores. Save slots are stores named
 * "Deep_" plus the slot number, and loadAll reads slots 0 to 3. Options live in a store named
 * "Deep_Options". Each save deletes its store and writes one record through a DataOutputStream.
 * Each load reads the newest record back through a DataInputStream in the same order, so each
 * writer and its reader form one binary format. The static store field is the open handle that
 * every method shares, and nested ship data passes through writeUnit and readUnit in both
 * directions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore
{
	// Record store currently open for reading or writing.
	public static RecordStore store = null;

	/**
	 * Reads slots 0 to 3 in turn; an entry is null wherever readSlot failed, for example because
	 * that store does not exist, so callers must check each of the four entries.
	 */
	public static final SaveData[] loadAll()
	{
		SaveData[] result = new SaveData[4];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = readSlot(i);
		}
		return result;
	}

	public static final SaveData loadSlot(int slot)
	{
		return readSlot(slot);
	}

	public static final void loadOptions()
	{
		try
		{
			try
			{
				// Probe open: if the store is missing, this throws and is ignored. The second open
				// below then throws too, the outer catch resets the handle, and the Display2
				// option fields stay unchanged.
				store = RecordStore.openRecordStore("Deep_Options", false);
				store.closeRecordStore();
			}
			catch (RecordStoreException e) {}

			store = RecordStore.openRecordStore("Deep_Options", false);

			// Reads the newest record. saveOptions recreates the store before adding, so the store
			// holds one record; in a fresh store the first record gets ID 1, getNextRecordID
			// returns 2, and this reads ID 1.
			int recordId = store.getNextRecordID() - 1;
			byte[] data = store.getRecord(recordId);

			ByteArrayInputStream roIs = new ByteArrayInputStream(data);
			DataInputStream roDis;
			// The order must match saveOptions: three one-byte booleans and then a four-byte int,
			// a 7-byte record. A shorter record throws EOFException, an IOException caught below,
			// and any fields read before the failure keep their new values.
			Display2.soundEnabled = (roDis = new DataInputStream(roIs)).readBoolean();
			Display2.musicEnabled = roDis.readBoolean();
			Display2.vibrateEnabled = roDis.readBoolean();
			Display2.brightness = roDis.readInt();

			roDis.close();
			roIs.close();
			store.closeRecordStore();
			store = null;
		}
		catch (RecordStoreException e) { closeStore(); }
		catch (IOException e) { closeStore(); }
	}

	public static final void saveOptions()
	{
		try
		{
			// Deleting first leaves the new store with only the record added below, which is the
			// record loadOptions reads as the newest ID; if no store exists, the exception is
			// ignored.
			RecordStore.deleteRecordStore("Deep_Options");
		}
		catch (RecordStoreException e) {}
	
		try
		{
			store = RecordStore.openRecordStore("Deep_Options", true);
		}
		catch (RecordStoreException e) { return; }

		DataOutputStream dos = null;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeBoolean(Display2.soundEnabled);
			dos.writeBoolean(Display2.musicEnabled);
			dos.writeBoolean(Display2.vibrateEnabled);
			dos.writeInt(Display2.brightness);

			// Closing flushes the DataOutputStream into the byte buffer, so toByteArray below sees
			// every written byte.
			dos.close();
			baos.close();
										
			byte[] data = baos.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			store = null;
		}
		catch (IOException e) {}
		catch (RecordStoreException e) { e.printStackTrace(); closeStore(); }
	}

	/**
	 * Reads fields in exactly the order saveSlot writes them, so any change to one side must be
	 * mirrored in the other. Any exception, including a missing store or truncated data, yields
	 * null, and the store is closed.
	 */
	public static final SaveData readSlot(int slot)
	{
		SaveData s = null;
		try
		{
			// The same probe as in loadOptions: a failure here is ignored and the next open
			// decides the outcome.
			store = RecordStore.openRecordStore("Deep_" + slot, false);
			store.closeRecordStore();
		}
		catch (RecordStoreException e) {}

		try
		{
			store = RecordStore.openRecordStore("Deep_" + slot, false);
			
			// The newest record, which is the only one, because saveSlot deletes the store before
			// it adds one.
			int recordId = store.getNextRecordID() - 1;
			byte[] data = store.getRecord(recordId);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			s = new SaveData();
			// The length of unlockedItems must equal that of Bank.getFlags(), which saveSlot
			// writes at this position.
			for (int i = 0; i < s.unlockedItems.length; i++) {
				s.unlockedItems[i] = dis.readBoolean();
			}
			
			s.credits = dis.readInt();				
			s.rating = dis.readInt();				
			s.playTime = dis.readLong();
			s.kills = dis.readInt();				
			s.wins = dis.readInt();
			s.hull = dis.readInt();				
			s.engine = dis.readInt();
			s.missionCount = dis.readInt();		
			s.level = dis.readInt();	
			s.lastWorth = dis.readInt();	
			s.shield = dis.readInt();		
			s.stationsVisited = dis.readInt();				
			s.weapon = dis.readInt();				
			s.shipA = readUnit(dis);
			s.shipB = readUnit(dis);				
			s.playerName = dis.readUTF();
			s.armor = dis.readInt();	
			s.speed = dis.readInt();	
			s.fireRate = dis.readInt();	
			s.radar = dis.readInt();	
			s.fuel = dis.readInt();
			s.maxWorth = dis.readInt();	
			s.worth = dis.readInt();	
			
			// This length and the ones below come from the live game arrays, not from the record,
			// so the arrays must have the same lengths as when the slot was saved or every later
			// read is shifted.
			s.modeFlags = new boolean[GameState2.getVisited().length];
			for (int i = 0; i < s.modeFlags.length; i++) {
				s.modeFlags[i] = dis.readBoolean();
			}

			s.extraData = new int[Stats.getStates().length];
			for (int i = 0; i < s.extraData.length; i++) {
				s.extraData[i] = dis.readInt();
			}
			
			// The flag picks the portrait form. True means Sizes.byteCount raw bytes. False means
			// a pixel count and then ARGB ints, made into a Sizes.width by Sizes.height image with
			// alpha ignored, so the count must be at least width times height; a 2 by 3 portrait
			// is stored as 6 followed by six ints.
			if (dis.readBoolean())
			{
				byte[] b = new byte[Sizes.byteCount];
				for (int i = 0; i < Sizes.byteCount; i++) {
					b[i] = dis.readByte();
				}
				s.imageData = b;	
			}
			else
			{
				int[] pixels = new int[dis.readInt()];
				for (int i = 0; i < pixels.length; i++) {
					pixels[i] = dis.readInt();
				}
				s.portrait = Image.createRGBImage(pixels, Sizes.width, Sizes.height, false);
			}

			// Exactly 200 flags are read here; saveSlot writes getMarkedCells at this position, so
			// that array must hold 200 entries for the stream to stay aligned.
			boolean[] missionFlags = new boolean[200];
			for (int i = 0; i < missionFlags.length; i++) {
				missionFlags[i] = dis.readBoolean();
			}			

			s.missionFlags = missionFlags;

			boolean[] achievements = new boolean[GameState2.getAchieved().length];
			for (int i = 0; i < achievements.length; i++) {
				achievements[i] = dis.readBoolean();
			}
			s.achievements = achievements;

			// The paid flags are read using the achievements count, so QuestData.getPaid must be
			// as long as getAchieved.
			s.paid = new boolean[achievements.length];
			for (int i = 0; i < s.paid.length; i++) {
				s.paid[i] = dis.readBoolean();
			}

			int count;
			// The saved int is an index into CargoCatalog.getEntries, and the entry found there is
			// copied; an index out of range throws, and the whole load returns null.
			HeroStats hero = CargoCatalog.getEntries()[count = dis.readInt()].copy();
			s.hangar = hero;
			hero.changed = dis.readBoolean();
			hero.downgradeLimit();
			
			// With a count of 0 the copied hero keeps its own slots; saveSlot writes 0 both for a
			// null array and for an empty one.
			if ((count = dis.readInt()) > 0)
			{
				Equipment[] slots = new Equipment[count];

				for (int i = 0; i < count; i++) 
				{
					int id;
					// -1 marks an empty slot; any other value is an index into getEquipmentTypes.
					if ((id = dis.readInt()) == -1)
					{
						slots[i] = null;
					}
					else
					{
						slots[i] = CargoCatalog.getEquipmentTypes()[id].withMultiplier(1, CargoCatalog.getEquipmentTypes()[id].currentValue);
						slots[i].copy();
					}
				}
				
				hero.setSlots(slots);	
			}
			
			Unit[] units;
			if ((count = dis.readInt()) > 0)
			{
				units = new Unit[count];
				for (int i = 0; i < count; i++) 
				{
					// Each unit is stored as id, amount and level. The copy takes the amount with
					// the item's maxLevel, and the saved level then overwrites the unit's level.
					int id = dis.readInt();
					int amount = dis.readInt();
					int level = dis.readInt();
					units[i] = CargoCatalog.getItems()[id].copyWith(amount, CargoCatalog.getItems()[id].maxLevel);	
					units[i].level = level;		
				}
				hero.setItems(units);							
			}
			
			// The extra pass past the array's end reads the selected state.
			int i = 0;
			GameState[] inventoryStates = new GameState[3];
			for (i = 0; i < inventoryStates.length + 1; i++) 
			{
				GameState state = null;
				short typeId;
				// -1 means no state at this position. Otherwise the state is fetched from Bank by
				// its id, and four count-prefixed lists follow in this order: equipment, ships,
				// heroes and missions.
				if ((typeId = dis.readShort()) == -1)
				{
					state = null;
				}
				else
				{
					state = Bank.getState(typeId);
					
					if ((count = dis.readInt()) > 0)
					{
						Equipment[] equipment = new Equipment[count];
						for (int j = 0; j < count; j++)
						{
							int id = dis.readInt();
							int rating = dis.readInt();
							boolean equipped = dis.readBoolean();
							// Each entry is an id, a rating and an equipped flag; the rating
							// becomes the multiplier, and equipped entries are marked as boosted.
							equipment[j] = CargoCatalog.getEquipmentTypes()[id].withMultiplier(rating, CargoCatalog.getEquipmentTypes()[id].currentValue);
							if (equipped)
							{
								equipment[j].copy();
								equipment[j].isBoosted = true;
							}
						}
						state.equipment = equipment;
					}
					
					if ((count = dis.readInt()) > 0)
					{
						Unit[] items = new Unit[count];
						for (int j = 0; j < count; j++)
						{
							int id = dis.readInt();
							int amount = dis.readInt();
							int rating = dis.readInt();
							items[j] = CargoCatalog.getItems()[id].copyWith(amount, CargoCatalog.getItems()[id].maxLevel);
							items[j].level = rating;
						}					
						state.ships = items;	
					}
					
					if ((count = dis.readInt()) > 0)
					{
						HeroStats[] heroes = new HeroStats[count];
						for (int j = 0; j < count; j++) 
						{
							// As with the main hero, the saved int is an index into getEntries,
							// and the entry found is copied.
							int id = dis.readInt();
							heroes[j] = CargoCatalog.getEntries()[id].copy();
							heroes[j].changed = dis.readBoolean();
						}

						state.heroes = heroes;
					}

					if ((count = dis.readInt()) > 0)
					{
						ShipInfo[] ships = new ShipInfo[count];
						for (int j = 0; j < count; j++) {
							ships[j] = readUnit(dis);
						}
						state.missions = ships;
					}
				}
				
				// Passes 0 to 2 fill the inventory, null entries included; pass 3 gives the
				// selected state.
				if (i == inventoryStates.length) {
					s.selectedItem = state;
				} else {
					inventoryStates[i] = state;
				}
			}			

			s.inventory = inventoryStates;
			
			// With a count of 0, scores keeps the default that SaveData gives it.
			if ((count = dis.readInt()) > 0)
			{
				s.scores = new int[count];
				for (int j = 0; j < count; j++) {
					s.scores[j] = dis.readInt();
				}
			}

			// saveSlot writes Display2.timer and the option flags here. These fields must keep
			// the same count and order as those writes.
			s.timer = dis.readInt();
			s.soundOn = dis.readBoolean();				
			s.musicOn = dis.readBoolean();				
			s.invincible = dis.readBoolean();				
			s.autoAim = dis.readBoolean();				
			s.tutorialDone = dis.readBoolean();				
			s.hardMode = dis.readBoolean();				
			s.fullscreen = dis.readBoolean();				
			s.hudVisible = dis.readBoolean();
			
			s.radarOn = dis.readBoolean();				
			s.tracking = dis.readBoolean();	
			
			s.vibrate = dis.readBoolean();				
			s.mirror = dis.readBoolean();				
			s.gridOn = dis.readBoolean();				
			s.trailOn = dis.readBoolean();				
			s.fogOn = dis.readBoolean();				
			s.shadows = dis.readBoolean();				
			s.filtering = dis.readBoolean();
			
			s.antiAlias = dis.readBoolean();				
			s.vsync = dis.readBoolean();				
			s.lights = dis.readBoolean();				
			s.cheats = dis.readBoolean();				
			s.debugMode = dis.readBoolean();				
			s.godMode = dis.readBoolean();				
			dis.close();
			bais.close();
			store.closeRecordStore();
			store = null;
		}
		catch (Exception e) { s = null; closeStore(); }
		return s;
	}

	/**
	 * Replaces slot "Deep_" + slot with a single record holding the whole game state. If the store
	 * cannot be opened, nothing is written.
	 */
	public static final void saveSlot(int slot)
	{
		try
		{
			// Deleting first means the new store holds only this record, which readSlot finds as
			// the newest ID; if no store exists, the exception is ignored.
			RecordStore.deleteRecordStore("Deep_" + slot);
		}
		catch (RecordStoreException e) {}
	
		try
		{
			store = RecordStore.openRecordStore("Deep_" + slot, true);
		}
		catch (RecordStoreException e) { return; }

		DataOutputStream dos = null;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			// Each write pairs with the read at the same position in readSlot, even where the
			// names differ: getGold fills credits and getRank fills rating.
			boolean[] unlocked = Bank.getFlags();
			for (int i = 0; i < unlocked.length; i++) {
				dos.writeBoolean(unlocked[i]);
			}	

			dos.writeInt(GameState2.getGold());
			dos.writeInt(GameState2.getRank());
			dos.writeLong(GameState2.getElapsedTime());
			dos.writeInt(GameState2.getKills());
			dos.writeInt(GameState2.getWave());
			dos.writeInt(GameState2.getShots());
			dos.writeInt(GameState2.getLives());
			dos.writeInt(GameState2.getRounds());
			dos.writeInt(GameState2.getStage());
			dos.writeInt(GameState2.getLastWorth());
			dos.writeInt(GameState2.getSteps());
			dos.writeInt(GameState2.getMoves());
			dos.writeInt(GameState2.getBonus());
			writeUnit(dos, GameState2.getFirstMission());
			writeUnit(dos, GameState2.otherShip());
			dos.writeUTF(GameState2.getPlayerName());
			dos.writeInt(GameState2.getCombo());
			dos.writeInt(GameState2.getPoints());
			dos.writeInt(GameState2.getTurns());
			dos.writeInt(GameState2.getRetries());
			dos.writeInt(GameState2.getScore());
			dos.writeInt(GameState2.getMaxScore());
			dos.writeInt(GameState2.getTargetScore());

			boolean[] modeFlags = GameState2.getVisited();
			for (int i = 0; i < modeFlags.length; i++) {
				dos.writeBoolean(modeFlags[i]);
			}

			int[] extraData = Stats.getStates();
			for (int i = 0; i < extraData.length; i++) {
				dos.writeInt(extraData[i]);
			}
			
			// The flag comes first, then either the raw image bytes or the pixel count and ARGB
			// pixels, the two forms readSlot chooses between.
			dos.writeBoolean(GameState2.getImageData() != null);
			
			if (GameState2.getImageData() != null)
			{
				for (int i = 0; i < Sizes.byteCount; i++) {
					dos.writeByte(GameState2.getImageData()[i]);
				}		
			}
			else
			{
				int[] pixels = new int[GameState2.getPortrait().getWidth() * GameState2.getPortrait().getHeight()];
				// getRGB copies the whole portrait row by row, with a scan length equal to its
				// width.
				GameState2.getPortrait().getRGB(pixels, 0, GameState2.getPortrait().getWidth(), 0, 0, GameState2.getPortrait().getWidth(), GameState2.getPortrait().getHeight());
				dos.writeInt(pixels.length);
				for (int i = 0; i < pixels.length; i++) {
					dos.writeInt(pixels[i]);
				}
			}

			boolean[] missionFlags = GameState2.getMarkedCells();
			for (int i = 0; i < missionFlags.length; i++) {	
				dos.writeBoolean(missionFlags[i]);
			}
	
			boolean[] achievements = GameState2.getAchieved();
			for (int i = 0; i < achievements.length; i++) {
				dos.writeBoolean(achievements[i]);
			}

			boolean[] paid = QuestData.getPaid();
			for (int i = 0; i < paid.length; i++) {
				dos.writeBoolean(paid[i]);
			}

			// Written from the hero's level; readSlot uses this int as the index into getEntries.
			dos.writeInt(GameState2.getHero().level);
			dos.writeBoolean(GameState2.getHero().changed);

			Equipment[] slots = GameState2.getHero().slots;
			if (slots == null) 
			{
				dos.writeInt(0);
			}
			else
			{
				dos.writeInt(slots.length);

				for (int j = 0; j < slots.length; j++) 
				{
					if (slots[j] != null)
					{
						// The slot value of each entry is what readSlot uses as the equipment type
						// index.
						dos.writeInt(slots[j].slot);
					}	
					else
					{
						dos.writeInt(-1);
					}
				}
			}

			Unit[] items = GameState2.getHero().items;
			if (items == null) 
			{
				dos.writeInt(0);
			}	
			else
			{
				dos.writeInt(items.length);

				for (int j = 0; j < items.length; j++) 
				{
					dos.writeInt(items[j].kind);
					dos.writeInt(items[j].count);	
					dos.writeInt(items[j].level);
				}
			}
			
			// The extra pass past the array's end writes the selected state.
			GameState state = null;
			// Writes getActors().length + 1 states, the last one being the selected state.
			// readSlot always reads 3 + 1, so the inventory must have length 3.
			for (int j = 0; j < GameState2.getActors().length + 1; j++)
			{
				state = null;
				// The pass where j equals getActors().length writes the current actor instead of
				// an array entry.
				if (j == GameState2.getActors().length)
				{
					state = GameState2.getCurrentActor();
				}	
				else
				{
					state = GameState2.getActors()[j];
				}

				if (state == null)
				{
					// Written as a short, to match the readShort in readSlot.
					dos.writeShort(-1);
				}
				else
				{
					dos.writeShort(state.id);

					slots = state.equipment;
					if (slots == null) 
					{
						dos.writeInt(0);
					}
					else
					{
						dos.writeInt(slots.length);

						for (int k = 0; k < slots.length; k++) 
						{
							// Each entry is written as id, multiplier and boosted flag, the three
							// values readSlot reads per equipment entry.
							dos.writeInt(slots[k].slot);
							dos.writeInt(slots[k].multiplier);
							dos.writeBoolean(slots[k].isBoosted);
						}						
					}

					items = state.ships;
					if (items == null) 
					{
						dos.writeInt(0);
					}	
					else
					{
						dos.writeInt(items.length);

						for (int k = 0; k < items.length; k++) 
						{
							dos.writeInt(items[k].kind);
							dos.writeInt(items[k].count);	
							dos.writeInt(items[k].level);
						}	
					}

					HeroStats[] heroes = state.heroes;
					if (heroes == null) 
					{
						dos.writeInt(0);
					}
					else
					{
						dos.writeInt(heroes.length);

						for (int k = 0; k < heroes.length; k++)
						{
							dos.writeInt(heroes[k].level);
							dos.writeBoolean(heroes[k].changed);
						}			
					}

					ShipInfo[] ships = state.missions;
					if (ships == null) 
					{
						dos.writeInt(0);
					}
					else
					{
						dos.writeInt(ships.length);
						for (int k = 0; k < ships.length; k++) {
							writeUnit(dos, ships[k]);
						}
					}
				}
			}

			// A null score table is written as count 0, and readSlot then leaves its scores at
			// their default.
			if (Display2.scores == null)
			{
				dos.writeInt(0);	
			}
			else
			{
				dos.writeInt(Display2.scores.length);
				for (int j = 0; j < Display2.scores.length; j++) 
				{
					dos.writeInt(Display2.scores[j]);
				}
			}

			// The timer and these 23 flags pair one to one with the reads at the end of readSlot.
			dos.writeInt(Display2.timer);
			dos.writeBoolean(Display2.soundOn);
			dos.writeBoolean(Display2.musicOn);
			dos.writeBoolean(Display2.invincible);
			dos.writeBoolean(Display2.autoAim);	
			dos.writeBoolean(Display2.tutorialDone);
			dos.writeBoolean(Display2.hardMode);
			dos.writeBoolean(Display2.fullscreen);
			dos.writeBoolean(Display2.hudVisible);	
			dos.writeBoolean(Display2.radarOn);
			dos.writeBoolean(Display2.tracking);
			dos.writeBoolean(Display2.vibrate);
			dos.writeBoolean(Display2.mirror);	
			dos.writeBoolean(Display2.gridOn);
			dos.writeBoolean(Display2.trailOn);
			dos.writeBoolean(Display2.fogOn);
			dos.writeBoolean(Display2.shadows);	
			dos.writeBoolean(Display2.filtering);
			dos.writeBoolean(Display2.antiAlias);
			dos.writeBoolean(Display2.vsync);

			dos.writeBoolean(Display2.lights);
			dos.writeBoolean(Display2.cheats);
			dos.writeBoolean(Display2.debugMode);	
			dos.writeBoolean(Display2.godMode);

			dos.close();
			baos.close();
										
			byte[] data = baos.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			store = null;

		}
		catch (IOException e) {}
		catch (RecordStoreException e) { e.printStackTrace(); closeStore(); }
	}

	/**
	 * Closes the store that a failed read or write left open, so that the next save can delete it.
	 */
	private static void closeStore()
	{
		try
		{
			// Any exception is swallowed, including when store is null or already closed.
			store.closeRecordStore();
		}
		catch (Exception e) {}
		store = null;
	}

	/**
	 * Writes the type id first, and an empty unit stops there. Otherwise comes a fixed flag;
	 * non-fixed units then get their name and Sizes.byteCount data bytes. Last come thirteen ints
	 * and the valid flag, the order readUnit expects.
	 */
	private static void writeUnit(DataOutputStream dos, ShipInfo unit) throws IOException
	{
		dos.writeInt(unit.typeId);
		if (unit.isEmpty())
		{
			return;
		}

		dos.writeBoolean(unit.isFixed);

		if (!unit.isFixed)
		{
			dos.writeUTF(unit.name);

			for (int i = 0; i < Sizes.byteCount; i++) {
				dos.writeByte(unit.data[i]);	
			}
		}	

		dos.writeInt(unit.posX);
		dos.writeInt(unit.tier);	
		dos.writeInt(unit.posY);
		dos.writeInt(unit.locationId);
		dos.writeInt(unit.baseValue);
		dos.writeInt(unit.progress);
		dos.writeInt(unit.goal);
		dos.writeInt(unit.total);
		dos.writeInt(unit.index);
		dos.writeInt(unit.current);
		dos.writeInt(unit.offsetY);
		dos.writeInt(unit.offsetX);
		dos.writeInt(unit.bonus);
		dos.writeBoolean(unit.valid);
	}

	private static ShipInfo readUnit(DataInputStream dis) throws IOException
	{
		int typeId = dis.readInt();

		// readUnit treats a type id of -1 as the empty unit and reads nothing more for it.
		if (typeId == -1)
		{
			return ShipInfo.EMPTY;
		}
		
		ShipInfo result = null;
		
		boolean fixed = dis.readBoolean();
		String name = "";
		byte[] data = null;

		if (fixed)
		{
		}	
		else
		{
			name = dis.readUTF();

			data = new byte[Sizes.byteCount];
			for (int i = 0; i < Sizes.byteCount; i++) {
				data[i] = dis.readByte();	
			}
		}	
		
		// The values map by position: the second int goes to tier, the sixth to progress, and the
		// eleventh and twelfth, written from offsetY and offsetX, are passed to setOffset as
		// height and width.
		int posX = dis.readInt();
		int heading = dis.readInt();	
		int posY = dis.readInt();	
		int dest = dis.readInt();
		int baseValue = dis.readInt();
		int level = dis.readInt();
		int goal = dis.readInt();
		int total = dis.readInt();
		int index = dis.readInt();
		int current = dis.readInt();
		int height = dis.readInt();
		int width = dis.readInt();
		int bonus = dis.readInt();
		boolean valid = dis.readBoolean();

		result = null;
		// Every value is read before a constructor is chosen, so the stream stays aligned for
		// whatever follows; fixed units are built from the type, posY and dest alone.
		if (fixed)
		{
			result = new ShipInfo(typeId, posY, dest);
		}
		else
		{
			result = new ShipInfo(typeId, name, data, posX, posY, dest, baseValue, goal);
		}
	
		// These fields are set after construction, so the saved values overwrite whatever the
		// constructor set.
		result.tier = heading;
		result.setProgress(index, total, current); 
		result.setOffset(width, height);
		result.bonus = bonus;
		result.valid = valid;
		// Saved progress replaces the -1 the constructors start from.
		result.progress = level;
		return result;	
	}
}
