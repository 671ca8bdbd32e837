/*
 * Serves localized text by numeric index, read as UTF strings from per-language resource files
 * under /data/lang/. load picks the language folder, reads the main table at once and then
 * allocates empty tables for ships, cargo, items, medals and 47 numbered groups. getString maps an
 * index to one of those tables and reads a table's whole file the first time one of its entries is
 * found null. All tables and scratch fields are static, so every instance shares them; the short
 * arrays below hold indices meant for getString.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Constants {
    /**
     * Main table of 422 entries, covering indices 0 to 421 and filled by load.
     */
    private static String[] strings;
    private static String[] shipStrings;
    private static String[] cargoStrings;
    private static String[] itemStrings;
    private static String[] medalStrings;
    /**
     * One row per group file, sized from groupSizes by allocateTables; the rows stay null until
     * then.
     */
    private static String[][] groupStrings;
    private static String basePath;
    private static int language;
    /**
     * Scratch values shared by every getString call and overwritten on each one.
     */
    private static int tmpIndex;
    private static int tmpOffset;
    private static int tmpGroup;
    public static final short[] statusIds = {135,136};
    public static final short[] ids4 = {7,8,9,15};
    public static final short[] ids10 = {630,353,354,356,355,357,358,361,363,364};
    public static final short[] tips = {146,147,148,149,150,150,151,152,153,154,155,156,157,158,159,160,161,162};
    public static final short[] ids19 = {19,62,81,37,328,235,267,73,64,63};

    /**
     * Entry counts of the group files "0" to "46" in order; they add up to 427, so group indices
     * run from 622 to 1048.
     */
    private static final int[] groupSizes = {12,5,1,2,8,5,5,5,5,6,8,17,19,9,9,4,9,12,8,12,14,9,3,14,19,9,27,5,4,13,6,17,2,9,4,7,2,10,2,4,8,6,12,12,7,9,32};
    /**
     * Every value here lies in the main range, 366 to 420; hintKeys below lines up entry for entry
     * with the next index or the same one.
     */
    public static final short[] statusKeys = {420,420,420,366,368,368,420,370,420,372,374,420,376,378,380,382,384,420,386,388,420,390,420,392,420,394,396,398,420,400,420,402,420,404,404,404,420,404,420,409,409,409,412,414,420,416,420,418};
    public static final short[] hintKeys = {421,421,421,367,369,369,421,371,421,373,375,421,377,379,381,383,385,421,387,389,421,391,421,393,421,395,397,399,421,401,421,403,421,405,406,407,421,408,421,410,410,411,413,415,421,417,421,419};
    public static final short[] titleKeys = {168,165,167,166,172,173,175,176,174,169,170,177,178,171,164};
    public static final short[] hintKeys2 = {183,180,182,181,187,188,190,191,189,184,185,192,193,186,179};
    public static final short[] idsK = {198,195,197,196,202,203,205,206,204,199,200,207,208,201,194};
    public static final short[] idsL = {215,216,217,218,219};
    public static final short[] idsM = {210,211,212,213,214};
    public static final short[] idsN = {220,221,222,223,224};
    public static final short[] idsO = {277,278,279};
    /**
     * Each pair holds two consecutive indices in the medal range 574 to 621.
     */
    public static final short[][] statementIdPairs = {{574,575},{576,577},{578,579},{580,581},{582,583},{584,585},{586,587},{588,589},{590,591},{592,593},{594,595},{596,597},{598,599},{600,601},{602,603},{604,605},{606,607},{608,609},{610,611},{612,613},{614,615},{616,617},{618,619},{620,621}};
    public static final short[][] pairsA = {{486,487},{488,489},{490,491},{492,493},{494,495},{496,497},{498,499},{500,501},{502,503},{504,505},{506,507},{508,509},{510,511},{512,513},{514,515},{516,517},{518,519},{520,521},{522,523},{524,525},{526,527},{528,529},{530,531},{532,533},{534,535},{536,537},{538,539},{540,541},{542,543},{544,545},{546,547},{548,549},{550,551},{552,553},{554,555},{556,557},{558,559},{560,561},{562,563},{564,565},{566,567},{568,569},{570,571},{572,573}};
    /**
     * Each pair joins a main-table index (93 to 134) with a cargo index (444 to 485), both halves
     * stepping by one per pair.
     */
    public static final short[][] pairsB = {{93,444},{94,445},{95,446},{96,447},{97,448},{98,449},{99,450},{100,451},{101,452},{102,453},{103,454},{104,455},{105,456},{106,457},{107,458},{108,459},{109,460},{110,461},{111,462},{112,463},{113,464},{114,465},{115,466},{116,467},{117,468},{118,469},{119,470},{120,471},{121,472},{122,473},{123,474},{124,475},{125,476},{126,477},{127,478},{128,479},{129,480},{130,481},{131,482},{132,483},{133,484},{134,485}};
    /**
     * Pairs of consecutive indices in the ship range 422 to 443.
     */
    public static final short[][] pairsC = {{422,423},{424,425},{426,427},{428,429},{430,431},{432,433},{434,435},{436,437},{438,439},{440,441},{442,443}};
    public static final short[] pairsD = {236,237,236,237};
    
    public Constants() {
        super();
    }
    
    /**
     * Values 0 to 8 of i add a two-letter subfolder; any other value leaves the bare /data/lang/
     * path. allocateTables runs after the main read and replaces every lazy table with empty
     * arrays, so text cached for an earlier language is dropped and read again from the new folder
     * on the next getString.
     */
    public final void load(final int i) {                
        Constants.basePath = "/data/lang/";
        Constants.language = i;
        switch(language) {
            case 0:
                Constants.basePath = Constants.basePath+"de/";
                break;
            case 1:
                Constants.basePath = Constants.basePath+"en/";
                break;            
            case 2:
                Constants.basePath = Constants.basePath+"es/";
                break;
            case 3:
                Constants.basePath = Constants.basePath+"fr/";
                break;
            case 4:
                Constants.basePath = Constants.basePath+"it/";
                break;
            case 5:
                Constants.basePath = Constants.basePath+"cz/";
                break;
            case 6:
                Constants.basePath = Constants.basePath+"ru/";
                break;
            case 7:
                Constants.basePath = Constants.basePath+"pl/";
                break;
            case 8:
                Constants.basePath = Constants.basePath+"pt/";
                break;
            default:
                break;
        }
        this.loadStrings(Constants.strings, "main");
        this.allocateTables();
    }
    
    private void loadStrings(final String[] strings, final String fileName) {
        
        Object inputStream = null;
        try {
            // getResourceAsStream returns null for a missing file; the first readUTF then throws
            // and the catch below fills the table.
            inputStream = getClass().getResourceAsStream(Constants.basePath + fileName + ".lang");
            final DataInputStream inputStream2 = new DataInputStream((InputStream)inputStream);
            // One readUTF per slot in file order, so the file must hold at least strings.length
            // strings.
            for(int i = 0; i < strings.length; ++i) {
                strings[i] = inputStream2.readUTF();
            }
            inputStream2.close();
        }
        catch(Exception e) {
            // Any failure, a short file included, overwrites every slot, even ones already read,
            // with the marker text; since these slots are no longer null, getString never retries
            // the load.
            for(int i = 0; i < strings.length; ++i) {
                strings[i] = "<ERROR|LANG>";
            }
        }
    }
    
    /**
     * Ranges: 0 to 421 main, 422 to 443 ships, 444 to 485 cargo, 486 to 573 items, 574 to 621
     * medals, 622 and up the numbered groups. Each lazy range is shifted to a zero-based slot in
     * its own table.
     */
    public final String getString(final int index) {

        if (index < 422) {
            return Constants.strings[index];
        } else if (index < 444) {
            tmpIndex = index - 422;
            // A null slot means the ships file was not read yet; the whole file is loaded, not
            // just this entry.
            if (Constants.shipStrings[tmpIndex] == null) {
                this.loadStrings(Constants.shipStrings, "ships");
            }
            return Constants.shipStrings[tmpIndex];
        } else if (index < 486) {

            tmpIndex = index - 444;
            if (Constants.cargoStrings[tmpIndex] == null) {
                this.loadStrings(Constants.cargoStrings, "cargo");
            }
            return Constants.cargoStrings[tmpIndex];
        } else if (index < 574) {
            tmpIndex = index - 486;
            if (Constants.itemStrings[tmpIndex] == null) {
                this.loadStrings(Constants.itemStrings, "items");
            }
            return Constants.itemStrings[tmpIndex];
        } else if (index < 622) {
            tmpIndex = index - 574;
            if (Constants.medalStrings[tmpIndex] == null) {
                this.loadStrings(Constants.medalStrings, "medals");
            }
            return Constants.medalStrings[tmpIndex];
        } else {
            // Locate the group file holding this index and the offset within it
            tmpIndex = index - 622;
            tmpGroup = 0;
            // Adds group sizes until the running total passes tmpIndex. Example: index 640 gives
            // tmpIndex 18; totals 12, 17, 18 do not pass it, 20 does at i = 3, so the offset is 18
            // - (20 - 2) = 0 and the entry is read from file "3".
            for(int i = 0; i < Constants.groupSizes.length; ++i) {
                tmpGroup += Constants.groupSizes[i];
                if (tmpIndex < tmpGroup) {
                    tmpOffset = tmpIndex - (tmpGroup - groupSizes[i]);
                    tmpGroup = i;
                    break;
                }
            }
            // Rows exist only after allocateTables, so load has to run before any group lookup.
            if (Constants.groupStrings[tmpGroup][tmpOffset] == null) {
                // The group file is named by its number in decimal, such as "3".
                this.loadStrings(Constants.groupStrings[tmpGroup], tmpGroup + "");
            }
            return Constants.groupStrings[tmpGroup][tmpOffset];
        }
    }
    
    /**
     * Creates empty rows for every group and fresh lazy tables whose sizes match the getString
     * ranges (22, 42, 88, 48).
     */
    public final void allocateTables() {
        for(int i = 0; i < Constants.groupStrings.length; ++i) {
            Constants.groupStrings[i] = new String[Constants.groupSizes[i]];
        }
        Constants.shipStrings = new String[22];
        Constants.cargoStrings = new String[42];
        Constants.itemStrings = new String[88];
        Constants.medalStrings = new String[48];
    }
    
    static {
        Constants.strings = new String[422];
        Constants.shipStrings = new String[22];
        Constants.cargoStrings = new String[42];
        Constants.itemStrings = new String[88];
        Constants.medalStrings = new String[48];
        Constants.groupStrings = new String[47][];
        Constants.basePath = null;
        // The language comes from Display2 at class load, but basePath stays null until load
        // builds it.
        Constants.language = Display2.defaultLanguage;
    }
}
