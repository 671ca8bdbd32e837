/*
 * Parses the game's delimited text resources into arrays of game objects. loadFile reads a whole
 * resource into the static fileBytes, and each parser walks those bytes one at a time. A parser
 * casts each byte to a char, treats ',' as the end of a field and ';' as the end of a record,
 * skips tab, CR and LF, and collects text in the shared token buffer. Because all parse state is
 * static, one parse has to finish before another starts. Most loaders drop fileBytes when done,
 * while loadStations and getTerrain keep it so later station reads reuse the bytes until
 * clearCache.
 */
import java.io.InputStream;

public final class MapLoader {
	private static InputStream resourceStream;
	private static byte[] fileBytes;
	private static StringBuffer token;
	private static char currentChar;
	private static byte[] stationCache;
	private static String loadedPath;
	public static Class classRef;

	private MapLoader() {
	}

	private static void loadFile(String path) throws Exception {
		// the same path is still loaded, keep its bytes
        if (MapLoader.loadedPath == path && fileBytes != null) {
            return;
        }
		// Resources are looked up through the Class object of java.lang.Class, so a path starting
		// with '/' resolves from the resource root.
		MapLoader.classRef = classRef == null ? (classRef = MapLoader.classForName("java.lang.Class")) : classRef;
		resourceStream = classRef.getResourceAsStream(path);
		fileBytes = new byte[resourceStream.available()];
		resourceStream.read(fileBytes, 0, resourceStream.available());
		resourceStream.close();
		loadedPath = path;
	}

	public static final GameState loadState(int stationId) {
		return loadStations(new short[]{(short)stationId})[0];
	}
	
	/**
	 * Returns one GameState per requested id, in request order. Records are numbered from 0 in
	 * file order and the scan only moves forward, so ids must be ascending and distinct. For {5,
	 * 2}, record 5 is found but 2 has already been passed, leaving slot 1 null. An empty id array
	 * throws on stationIds[0] inside the try, so the error is printed and an empty array is
	 * returned.
	 */
	public static final GameState[] loadStations(short[] stationIds) {
		GameState[] stations = new GameState[stationIds.length];
		try {
			loadFile("/data/txt/stations.txt");
			token = new StringBuffer(30);
			String stationName = "";
			byte[] fields = new byte[4];
			short fieldIndex = 0;
			short stationsFound = 0;
			short currentStationId = 0;
			// Only the record whose number equals the next wanted id is tokenized; the others are
			// skipped byte by byte.
			boolean storeStation = 0 == stationIds[stationsFound];
			for (int i = 0; i < fileBytes.length; i++) {
				currentChar = (char) fileBytes[i];

				switch (currentChar) {
					case '\t':
					case '\n':
					case '\r':
						break;
					case ',':
						if (storeStation) {
							// Field 0 becomes the station name, and the numeric fields go to
							// fields[0] onward.
							if (fieldIndex == 0) {
								stationName = token.toString();
							} else {
								fields[fieldIndex - 1] = Byte.parseByte(token.toString());
							}

							fieldIndex++;
						}

						token = new StringBuffer(30);
						break;
					case ';':
						if (storeStation) {
							// The ';' closes the last numeric field, which is fields[3] for a
							// record with a name and four numbers.
							fields[fieldIndex - 1] = Byte.parseByte(token.toString());
							fieldIndex = 0;
							if (currentStationId == stationIds[stationsFound]) {
								// The fourth numeric field maps 0 to -10 and 100 to 115 here,
								// while getTerrain maps 0 to -15.
								if (fields[3] == 0) {
									fields[3] = -10;
								} else if (fields[3] == 100) {
									fields[3] = 115;
								}
								
								stations[stationsFound++] = new GameState(stationName, currentStationId, fields[0], fields[1], fields[2], fields[3]);
								if (stationsFound >= stationIds.length) {
									return stations;
								}
							}
						}
						
						currentStationId++;
						if (storeStation) {
							token = new StringBuffer(30);
						}
						
						// stationsFound is still below stationIds.length here, because reaching it
						// returns above.
						storeStation = currentStationId == stationIds[stationsFound];
						break;
					default:
						if (storeStation) {
							token.append(currentChar);
						}
				}
			}
		} catch (Exception e) {
			System.out.println("Error loading stations!");
			e.printStackTrace();
		} finally {
			if (token != null) {
				token = null;
			}
		}

		return stations;
	}
	
	public static final Species[] loadSpecies() {
		// Sized from CargoCatalog.fishIds rather than from the file. A file with more records ends
		// the parse with an index error, which is caught below, and the species read so far are
		// kept.
		Species[] allCreatures = new Species[CargoCatalog.fishIds.length];
		try{
			loadFile("/data/txt/creatures.txt");
			token = new StringBuffer(30);
			int fieldCount = 0;
			int creaturesLoaded = 0;
			int[] fields = new int[3];
			for (int i = 0; i < fileBytes.length; i++) {
				currentChar = (char) fileBytes[i];

				switch (currentChar) {
					case '\t':
					case '\n':
					case '\r':
						break;
					case ',':
						// A non-numeric field before the last one throws past the inner catch and
						// aborts the whole parse.
						fields[fieldCount] = Integer.parseInt(token.toString());
						token = new StringBuffer(30);
						fieldCount++;
						break;
					case ';':
						// A non-numeric last field skips the record without advancing
						// creaturesLoaded; the next record still starts at its first field.
						try {
							fields[fieldCount] = Integer.parseInt(token.toString());
							allCreatures[creaturesLoaded++] = new Species(fields[0], fields[1], fields[2]);
							token = new StringBuffer(30);
						} catch (NumberFormatException e) {
						}
						
						fieldCount = 0;
						token = new StringBuffer(30);
						break;
					default:
						token.append(currentChar);
				}
			}
		} catch (Exception e) {
			System.out.println("Error loading creatures!");
			e.printStackTrace();
		} finally {
			if (token != null) {
				token = null;
			}
			
			fileBytes = null;
		}
		
		return allCreatures;
	}
	
	public static final void clearCache() {
		stationCache = null;
		fileBytes = null;
	}
	
	/**
	 * Returns the numeric fields of stations.txt as one flat byte array, built once and cached
	 * until clearCache. Station names fail Byte.parseByte and are skipped without advancing
	 * fieldIndex. With four numbers per record, station n fills offsets 4n to 4n + 3, and the 800
	 * bytes hold 200 stations.
	 */
	public static final byte[] getTerrain() {
		if (stationCache != null) {
			return stationCache;
		}

		// Cached before parsing, so after a failed load later calls still return this partly
		// filled array.
		stationCache = new byte[800];

		try {
			loadFile("/data/txt/stations.txt");
			token = new StringBuffer(30);
			int fieldIndex = 0;
			for (int i = 0; i < fileBytes.length; i++) {
				currentChar = (char) fileBytes[i];
				
				switch (currentChar) {
					case '\t':
					case '\n':
					case '\r':
						break;
					case ',':
					case ';':
						try {
							stationCache[fieldIndex] = Byte.parseByte(token.toString());
							// The fourth numeric field of each station, its depth, is remapped: 0
							// becomes -15 and 100 becomes 115.
							if (fieldIndex % 4 == 3) {
								if (stationCache[fieldIndex] == 0) {
									stationCache[fieldIndex] = -15;
								} else if (stationCache[fieldIndex] == 100) {
									stationCache[fieldIndex] = 115;
								}
							}
							
							fieldIndex++;
						} catch (NumberFormatException e) {
						}

						token = new StringBuffer(30);
						break;
					default:
						token.append(currentChar);
				}
			}
		} catch (Exception e) {
			System.out.println("Error loading stations!");
			e.printStackTrace();
		} finally {
			if (token != null) {
				token = null;
			}
		}

		return stationCache;
	}

	/**
	 * Two passes: the first counts ';' to size the result, and the second parses each record field
	 * by field.
	 */
	public static final Unit[] loadGoods() {
		Unit[] units = null;

		try {
			loadFile("/data/txt/goods.txt");
			token = new StringBuffer(30);
			int i = 0;
			int cargoCount = 0;
			for (i = 0; i < fileBytes.length; i++) {
				currentChar = (char) fileBytes[i];

				switch (currentChar) {
					case ';':
						cargoCount++;
						break;
					default:
						break;
				}
			}

			units = new Unit[cargoCount];
			// Scratch lists for the current record. They are sized to the record count, which
			// bounds how many entries one list may hold.
			byte[] relations = new byte[cargoCount];
			byte[] regions = new byte[cargoCount];
			int r = 0;
			int j = 0;
			int k = 0;
			int l = 0;
			int[] cargoInfo = new int[7];

			for (i = 0; i < fileBytes.length; i++) {
				currentChar = (char) fileBytes[i];

				switch (currentChar) {
					case '\t':
					case '\n':
					case '\r':
						break;
					default:
						// fields 7 and 8 are space-separated byte lists
						if (currentChar == ',') {
							// l is the field being read: 0 to 6 are integers, 7 fills relations
							// and 8 fills regions. For example, 1,2,3,4,5,6,7,10 11,3; gives
							// relations {10, 11} and regions {3}.
							if (l == 6) {
								cargoInfo[l] = Integer.parseInt(token.toString());
								l = 7;
							} else if (l == 7) {
								relations[j++] = Byte.parseByte(token.toString());
								l = 8;
							} else {
								cargoInfo[l] = Integer.parseInt(token.toString());
								l++;
							}

							token = new StringBuffer(30);
						} else if (currentChar == ' ') {
							if (l == 7) {
								relations[j++] = Byte.parseByte(token.toString());
							} else if (l == 8) {
								regions[k++] = Byte.parseByte(token.toString());
							}

							token = new StringBuffer(30);
						} else if (currentChar == ';') {
							if (l == 8) {
								regions[k++] = Byte.parseByte(token.toString());
							} else {
								// A record that ends within its first seven fields stores its last
								// value as an integer and leaves both lists empty.
								cargoInfo[l] = Integer.parseInt(token.toString());
							}

							byte[] lawfulFish = new byte[j];
							byte[] restrictedHealth = new byte[k];
							// When both lists are empty, null is passed for both; when only one is
							// empty, it is passed as a zero-length array.
							if (k != 0 || j != 0) {
								System.arraycopy(relations, 0, lawfulFish, 0, j);
								System.arraycopy(regions, 0, restrictedHealth, 0, k);
							} else {
								lawfulFish = null;
								restrictedHealth = null;
							}

							units[r++] = new Unit(cargoInfo[0], cargoInfo[1], cargoInfo[2], cargoInfo[3], cargoInfo[4], cargoInfo[5], cargoInfo[6], lawfulFish, restrictedHealth);
							token = new StringBuffer(30);
							l = 0;
							j = 0;
							k = 0;
							relations = new byte[cargoCount];
							regions = new byte[cargoCount];
						} else {
							token.append(currentChar);
						}
				}
			}
		} catch (Exception e) {
			System.out.println("Error loading cargo!");
			// Unlike loadStations and loadSpecies, any parse error discards everything read so far
			// and returns null.
			units = null;
		} finally {
			if (token != null) {
				token = null;
			}
			
			fileBytes = null;
		}

		return units;
	}
	
	public static final Equipment[] loadEquipment() {
		Equipment[] allEquipment = null;
		
		try{
			loadFile("/data/txt/equipment.txt");
			token = new StringBuffer(30);
			int i = 0;
			int damageStat = 0;
			for (i = 0; i < fileBytes.length; i++) {
				currentChar = (char) fileBytes[i];

				switch (currentChar) {
					case ';':
						damageStat++;
						break;
					default:
				}
			}

			// One Equipment per ';', each built from nine comma-separated integers.
			allEquipment = new Equipment[damageStat];
			damageStat = 0;
			int fieldCount = 0;
			int[] statInfo = new int[9];

			for (i = 0; i < fileBytes.length; i++) {
				currentChar = (char) fileBytes[i];

				switch (currentChar) {
					case '\t':
					case '\n':
					case '\r':
						break;
					default:
						if (currentChar == ',') {
							statInfo[fieldCount] = Integer.parseInt(token.toString());
							fieldCount++;
							token = new StringBuffer(30);
						} else if (currentChar == ';') {
							statInfo[fieldCount] = Integer.parseInt(token.toString());
							allEquipment[damageStat++] = new Equipment(statInfo[0], statInfo[1], statInfo[2], statInfo[3], statInfo[4], statInfo[5], statInfo[6], statInfo[7], statInfo[8]);
							token = new StringBuffer(30);
							fieldCount = 0;
						} else {
							token.append(currentChar);
						}
				}
			}
		} catch (Exception e) {
			System.out.println("Error loading equipment!");
			allEquipment = null;
		} finally {
			if (token != null) {
				token = null;
			}
			
			fileBytes = null;
		}
		
		return allEquipment;
	}

	public static final HeroStats[] loadShips() {
		HeroStats[] allShips = null;

		try {
			loadFile("/data/txt/ships.txt");
			token = new StringBuffer(30);
			int i = 0;
			int shipCount = 0;
			for (i = 0; i < fileBytes.length; i++) {
				currentChar = (char) fileBytes[i];

				switch (currentChar) {
					case ';':
						shipCount++;
						break;
					default:
				}
			}

			allShips = new HeroStats[shipCount];
			shipCount = 0;
			int fieldCount = 0;
			int[] shipStats = new int[6];

			for (i = 0; i < fileBytes.length; i++) {
				currentChar = (char) fileBytes[i];

				switch (currentChar) {
					case '\t':
					case '\n':
					case '\r':
						break;
					default:
						if (currentChar == ',') {
							shipStats[fieldCount] = Integer.parseInt(token.toString());
							token = new StringBuffer(30);
							fieldCount++;
						} else if (currentChar == ';') {
							shipStats[fieldCount] = Integer.parseInt(token.toString());
							// The sixth value is stored in hundredths, so 125 becomes 1.25F.
							allShips[shipCount++] = new HeroStats(shipStats[0], shipStats[1], shipStats[2], shipStats[3], shipStats[4], (float) shipStats[5] / 100.0F);
							token = new StringBuffer(30);
							fieldCount = 0;
						} else {
							token.append(currentChar);
						}
				}
			}
		} catch (Exception e) {
			System.out.println("Error loading ships!");
			allShips = null;
		} finally {
			if (token != null) {
				token = null;
			}
			
			fileBytes = null;
		}

		return allShips;
	}

	public static final String[] loadNames(int alignmentId, boolean isMale) {
		String nameFile;
		// Alignment 3 uses the second name prefix and every other value uses the first; the file
		// name ends in _m.txt or _f.txt.
		if (alignmentId == 3) {
			nameFile = Display2.namePrefixes[1] + "_" + (isMale ? "m" : "f") + ".txt";
		} else {
			nameFile = Display2.namePrefixes[0] + "_" + (isMale ? "m" : "f") + ".txt";
		}

		String[] allNames = null;

		try {
			loadFile(nameFile);
			token = new StringBuffer(30);
			int i = 0;
			int nameCount = 0;
			for (i = 0; i < fileBytes.length; i++) {
				currentChar = (char) fileBytes[i];

				switch (currentChar) {
					case ';':
						nameCount++;
						break;
					default:
				}
			}

			allNames = new String[nameCount];
			nameCount = 0;

			for (i = 0; i < fileBytes.length; i++) {
				currentChar = (char) fileBytes[i];

				switch (currentChar) {
					case '\t':
					case '\n':
					case '\r':
						break;
					case ';':
						// Each ';' ends one name and text after the last ';' is dropped. Each byte
						// becomes one char, so names are read as single-byte text.
						allNames[nameCount++] = token.toString();
						token = new StringBuffer(30);
						break;
					default:
						token.append(currentChar);
				}
			}
		} catch (Exception e) {
			// A failure after sizing returns the partly filled array with null slots; a failure
			// before sizing returns null.
			System.out.println("Error loading names!");
		} finally {
			if (token != null) {
				token = null;
			}
			
			fileBytes = null;
		}

		return allNames;
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error.
	 */
	public static final Class classForName(String typeName) {
		try {
			return Class.forName(typeName);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
