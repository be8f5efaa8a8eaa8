import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Caches retrieved phone-field hierarchy and the list of active regions.<br>
 */
public final class RegionCatalog implements Cancellable2 {

    /** Root phone-field stump. */
    public static final PhoneField rootRegion = new PhoneField("");

    // -- Private -- //

    /** {@literal String}-flag representing 'true' value. */
    private static final String flagOn = String.valueOf(1);

    /** RegionCatalog's singleton. */
    private static RegionCatalog instance;

    /** Timestamp of last change of region cache. */
    private long cacheTime;

    /** Actual timestamp of server-side cache. */
    private long latestCacheTime;

    /** RegionCatalog cache hashed by regions' codes. */
    private final Hashtable regionsByCode = new Hashtable();

    /** Active phone regions ({@link PhoneField} objects), ordered by rating. */
    private final Vector regions = new Vector();

    // -- Record sending & retrieving -- //

    /** A {@link Stack} containing codes of regions to be obtained from server. */
    private final Stack pendingCodes = new Stack();

    /** Interlocking object used in a region lookup process. */
    private Object waitLock;

    /** Whether the server has more chunks for the region being loaded. */
    private boolean running = true;

    /** Set under waitLock when the pending request is answered, failed or timed out. */
    private boolean answered;

    /**
     * Regions obtained so far for the region being loaded.
     */
    private Vector pendingBatch;

    /** Cached list of editable active regions. */
    private Vector visibleRegions;

    /**
     * @return the singleton instance
     */
    public static RegionCatalog getInstance() {
        if (instance == null) {
            instance = new RegionCatalog();
        }
        return instance;
    }

    private RegionCatalog() {
        // Fixed timestamp of the built-in default string; a stored cache replaces the default only
        // when its timestamp is strictly greater.
        cacheTime = 1386592656000L;
        latestCacheTime = cacheTime;
        // The root is keyed by its empty name, so getRegion("") returns rootRegion; parseRegion
        // never registers it again.
        regionsByCode.put(rootRegion.name, rootRegion);
    }

    /**
     * Initialize root via cache or the built-in default.<br>
     * Ask server for the children of required regions and process items.
     */
    public final void loadRegions() {
        // pull region-cache from local storage.
        String rootString;
        // Stored as {Long timestamp, String serialized root}, the same shape the save below
        // writes.
        Object[] cache = (Object[]) ObjectStore.load("RegionCache");
        // One below cacheTime, so with no stored cache the comparison below fails and the built-in
        // string is used.
        long cacheXP = cacheTime - 1L;
        if (cache != null) {
            cacheXP = ((Long) cache[0]).longValue();
        }
        // use the local cache only if it is newer than the default.
        if (cacheXP > cacheTime) {
            cacheTime = cacheXP;
            latestCacheTime = cacheXP;
            // use locally cached value.
            rootString = (String) cache[1];
        }
        else {
            // use default cache.
            rootString = "[,,0,0,1,,,,[1001,,0,1,1,,,,[840,,0,2,,1,a,1001,][994,994,12,2,,1,a,1001,][374,374,11,2,,1,a,1001,][AF,93,11,2,,1,a,1001,][BD,880,14,2,,1,a,1001,][BH,973,11,2,,1,a,1001,][IO,246,0,2,,1,a,1001,][BT,975,0,2,,1,a,1001,][VN,84,11,2,,1,a,1001,][HK,852,11,2,,1,a,1001,][995,995,12,2,,1,a,1001,][IL,972,12,2,,1,a,1001,][IN,91,12,2,,1,a,1001,][ID,62,12,2,,1,a,1001,][JO,962,11,2,,1,a,1001,][IQ,964,12,2,,1,a,1001,][IR,98,0,2,,1,a,1001,][YE,967,0,2,,1,a,1001,][KP,850,0,2,,1,a,1001,][77,77,11,2,,1,a,1001,][KH,855,11,2,,1,a,1001,][QA,974,0,2,,1,a,1001,][996,996,12,2,,1,a,1001,][CN,86,13,2,,1,a,1001,][KW,965,11,2,,1,a,1001,][LA,856,0,2,,1,a,1001,][LB,961,10,2,,1,a,1001,][MO,853,0,2,,1,a,1001,][MY,60,11,2,,1,a,1001,][MV,960,0,2,,1,a,1001,][MN,976,11,2,,1,a,1001,][MM,95,0,2,,1,a,1001,][NP,977,10,2,,1,a,1001,][AE,971,12,2,,1,a,1001,][OM,968,11,2,,1,a,1001,][PK,92,13,2,,1,a,1001,][PS,970,0,2,,1,a,1001,][0,7,12,2,1,1,9,1000;1001,[22,,0,3,,1,a,0,][28,,0,3,,1,a,0,][29,,0,3,,1,a,0,][30,,0,3,,1,a,0,][31,,0,3,,1,a,0,][32,,0,3,,1,a,0,][33,,0,3,,1,a,0,][34,,0,3,,1,a,0,][35,,0,3,,1,a,0,][36,,0,3,,1,a,0,][79,,0,3,,1,a,0,][75,,0,3,,1,a,0,][37,,0,3,,1,a,0,][38,,0,3,,1,a,0,][7,,0,3,,1,a,0,][39,,0,3,,1,a,0,][40,,0,3,,1,a,0,][41,,0,3,,1,a,0,][9,,0,3,,1,a,0,][42,,0,3,,1,a,0,][43,,0,3,,1,a,0,][44,,0,3,,1,a,0,][23,,0,3,,1,a,0,][24,,0,3,,1,a,0,][45,,0,3,,1,a,0,][46,,0,3,,1,a,0,][48,,0,3,,1,a,0,][49,,0,3,,1,a,0,][50,,0,3,,1,a,0,][51,,0,3,,1,a,0,][83,,0,3,,1,a,0,][52,,0,3,,1,a,0,][53,,0,3,,1,a,0,][54,,0,3,,1,a,0,][55,,0,3,,1,a,0,][56,,0,3,,1,a,0,][57,,0,3,,1,a,0,][58,,0,3,,1,a,0,][59,,0,3,,1,a,0,][25,,0,3,,1,a,0,][60,,0,3,,1,a,0,][1,,0,3,,1,a,0,][4,,0,3,,1,a,0,][2,,0,3,,1,a,0,][3,,0,3,,1,a,0,][5,,0,3,,1,a,0,][6,,0,3,,1,a,0,][8,,0,3,,1,a,0,][10,,0,3,,1,a,0,][11,,0,3,,1,a,0,][12,,0,3,,1,a,0,][13,,0,3,,1,a,0,][14,,0,3,,1,a,0,][15,,0,3,,1,a,0,][16,,0,3,,1,a,0,][17,,0,3,,1,a,0,][18,,0,3,,1,a,0,][19,,0,3,,1,a,0,][61,,0,3,,1,a,0,][62,,0,3,,1,a,0,][63,,0,3,,1,a,0,][47,,0,3,,1,a,0,][64,,0,3,,1,a,0,][65,,0,3,,1,a,0,][66,,0,3,,1,a,0,][67,,0,3,,1,a,0,][26,,0,3,,1,a,0,][68,,0,3,,1,a,0,][69,,0,3,,1,a,0,][70,,0,3,,1,a,0,][71,,0,3,,1,a,0,][72,,0,3,,1,a,0,][73,,0,3,,1,a,0,][86,,0,3,,1,a,0,][27,,0,3,,1,a,0,][74,,0,3,,1,a,0,][20,,0,3,,1,a,0,][21,,0,3,,1,a,0,][87,,0,3,,1,a,0,][89,,0,3,,1,a,0,][76,,0,3,,1,a,0,]][SA,966,12,2,,1,a,1001,][SG,65,0,2,,1,a,1001,][SY,963,12,2,,1,a,1001,][992,992,12,2,,1,a,1001,][TH,66,11,2,,1,a,1001,][TW,886,12,2,,1,a,1001,][TM,993,11,2,,1,a,1001,][TR,90,12,2,,1,a,1001,][998,998,12,2,,1,a,1001,][LK,94,11,2,,1,a,1001,][KR,82,0,2,,1,a,1001,][JP,81,0,2,,1,a,1001,]][1004,,0,1,1,,,,[AG,268,0,2,,1,a,1004,][AR,54,0,2,,1,a,1004,][AW,297,0,2,,1,a,1004,][BS,242,0,2,,1,a,1004,][BB,246,0,2,,1,a,1004,][BZ,501,0,2,,1,a,1004,][BM,441,0,2,,1,a,1004,][BO,591,0,2,,1,a,1004,][BR,55,12,2,,1,a,1004,][VE,58,0,2,,1,a,1004,][VG,284,0,2,,1,a,1004,][VI,340,0,2,,1,a,1004,][HT,509,0,2,,1,a,1004,][GP,590,0,2,,1,a,1004,][GT,502,11,2,,1,a,1004,][HN,504,0,2,,1,a,1004,][GD,473,0,2,,1,a,1004,][DO,1809,0,2,,1,a,1004,][KY,345,0,2,,1,a,1004,][CA,,11,2,,1,a,1004,][CO,57,12,2,,1,a,1004,][CR,506,0,2,,1,a,1004,][CU,53,0,2,,1,a,1004,][MX,52,12,2,,1,a,1004,][MS,664,0,2,,1,a,1004,][AN,599,0,2,,1,a,1004,][NI,505,11,2,,1,a,1004,][TC,649,0,2,,1,a,1004,][PA,507,11,2,,1,a,1004,][PY,595,12,2,,1,a,1004,][PE,51,12,2,,1,a,1004,][PR,787,0,2,,1,a,1004,][US,1,11,2,,1,a,1004,][SV,503,11,2,,1,a,1004,][MF,590,0,2,,1,a,1004,][PM,508,0,2,,1,a,1004,][VC,784,0,2,,1,a,1004,][KN,869,0,2,,1,a,1004,][LC,758,0,2,,1,a,1004,][SR,59,10,2,,1,a,1004,][TT,868,0,2,,1,a,1004,][UY,256,0,2,,1,a,1004,][GF,594,0,2,,1,a,1004,][CL,56,11,2,,1,a,1004,][EC,593,11,2,,1,a,1004,][JM,876,0,2,,1,a,1004,]][1002,,0,1,1,,,,[DZ,213,11,2,,1,a,1002,][AI,264,0,2,,1,a,1002,][AO,244,0,2,,1,a,1002,][BJ,229,0,2,,1,a,1002,][CI,225,11,2,,1,a,1002,][BW,267,0,2,,1,a,1002,][BF,226,11,2,,1,a,1002,][BI,257,0,2,,1,a,1002,][GA,241,0,2,,1,a,1002,][GY,592,0,2,,1,a,1002,][GM,220,0,2,,1,a,1002,][GH,233,13,2,,1,a,1002,][GI,350,0,2,,1,a,1002,][DJ,253,0,2,,1,a,1002,][EG,20,11,2,,1,a,1002,][ZM,260,0,2,,1,a,1002,][ZW,263,0,2,,1,a,1002,][CV,238,0,2,,1,a,1002,][CM,237,11,2,,1,a,1002,][KE,254,13,2,,1,a,1002,][CG,242,12,2,,1,a,1002,][CD,242,0,2,,1,a,1002,][LS,266,0,2,,1,a,1002,][LR,23,10,2,,1,a,1002,][LY,218,12,2,,1,a,1002,][MU,230,0,2,,1,a,1002,][MR,222,0,2,,1,a,1002,][MG,261,0,2,,1,a,1002,][MW,265,0,2,,1,a,1002,][ML,223,0,2,,1,a,1002,][MA,212,12,2,,1,a,1002,][MZ,258,0,2,,1,a,1002,][NA,264,0,2,,1,a,1002,][NE,227,0,2,,1,a,1002,][NG,234,13,2,,1,a,1002,][RE,262,0,2,,1,a,1002,][RW,250,0,2,,1,a,1002,][WS,685,0,2,,1,a,1002,][SZ,268,0,2,,1,a,1002,][SC,248,0,2,,1,a,1002,][SN,221,0,2,,1,a,1002,][SO,252,0,2,,1,a,1002,][SD,249,12,2,,1,a,1002,][SL,232,0,2,,1,a,1002,][TZ,255,12,2,,1,a,1002,][TG,228,0,2,,1,a,1002,][TN,216,11,2,,1,a,1002,][UG,256,0,2,,1,a,1002,][CF,236,0,2,,1,a,1002,][TD,235,0,2,,1,a,1002,][GQ,240,0,2,,1,a,1002,][ER,291,0,2,,1,a,1002,][ET,251,0,2,,1,a,1002,][ZA,27,12,2,,1,a,1002,]][1000,,0,1,1,,,,[AT,43,12,2,,1,a,1000,][AX,358,0,2,,1,a,1000,][AL,355,11,2,,1,a,1000,][AD,376,0,2,,1,a,1000,][375,375,12,2,,1,a,1000,][BE,32,11,2,,1,a,1000,][BG,359,12,2,,1,a,1000,][BA,387,11,2,,1,a,1000,][VA,379,0,2,,1,a,1000,][GB,44,12,2,,1,a,1000,][HU,36,11,2,,1,a,1000,][DE,49,13,2,,1,a,1000,][GG,44,0,2,,1,a,1000,][GL,299,0,2,,1,a,1000,][GR,30,12,2,,1,a,1000,][DK,45,10,2,,1,a,1000,][JE,44,0,2,,1,a,1000,][IE,353,12,2,,1,a,1000,][IS,354,0,2,,1,a,1000,][ES,34,11,2,,1,a,1000,][IT,39,12,2,,1,a,1000,][CY,357,11,2,,1,a,1000,][371,371,11,2,,1,a,1000,][370,370,11,2,,1,a,1000,][LI,423,0,2,,1,a,1000,][LU,352,12,2,,1,a,1000,][MK,389,11,2,,1,a,1000,][MT,356,0,2,,1,a,1000,][373,373,11,2,,1,a,1000,][MC,377,0,2,,1,a,1000,][NL,31,11,2,,1,a,1000,][NO,47,10,2,,1,a,1000,][IM,44,0,2,,1,a,1000,][PL,48,11,2,,1,a,1000,][PT,351,12,2,,1,a,1000,][0,7,12,2,1,1,9,1000;1001,[22,,0,3,,1,a,0,][28,,0,3,,1,a,0,][29,,0,3,,1,a,0,][30,,0,3,,1,a,0,][31,,0,3,,1,a,0,][32,,0,3,,1,a,0,][33,,0,3,,1,a,0,][34,,0,3,,1,a,0,][35,,0,3,,1,a,0,][36,,0,3,,1,a,0,][79,,0,3,,1,a,0,][75,,0,3,,1,a,0,][37,,0,3,,1,a,0,][38,,0,3,,1,a,0,][7,,0,3,,1,a,0,][39,,0,3,,1,a,0,][40,,0,3,,1,a,0,][41,,0,3,,1,a,0,][9,,0,3,,1,a,0,][42,,0,3,,1,a,0,][43,,0,3,,1,a,0,][44,,0,3,,1,a,0,][23,,0,3,,1,a,0,][24,,0,3,,1,a,0,][45,,0,3,,1,a,0,][46,,0,3,,1,a,0,][48,,0,3,,1,a,0,][49,,0,3,,1,a,0,][50,,0,3,,1,a,0,][51,,0,3,,1,a,0,][83,,0,3,,1,a,0,][52,,0,3,,1,a,0,][53,,0,3,,1,a,0,][54,,0,3,,1,a,0,][55,,0,3,,1,a,0,][56,,0,3,,1,a,0,][57,,0,3,,1,a,0,][58,,0,3,,1,a,0,][59,,0,3,,1,a,0,][25,,0,3,,1,a,0,][60,,0,3,,1,a,0,][1,,0,3,,1,a,0,][4,,0,3,,1,a,0,][2,,0,3,,1,a,0,][3,,0,3,,1,a,0,][5,,0,3,,1,a,0,][6,,0,3,,1,a,0,][8,,0,3,,1,a,0,][10,,0,3,,1,a,0,][11,,0,3,,1,a,0,][12,,0,3,,1,a,0,][13,,0,3,,1,a,0,][14,,0,3,,1,a,0,][15,,0,3,,1,a,0,][16,,0,3,,1,a,0,][17,,0,3,,1,a,0,][18,,0,3,,1,a,0,][19,,0,3,,1,a,0,][61,,0,3,,1,a,0,][62,,0,3,,1,a,0,][63,,0,3,,1,a,0,][47,,0,3,,1,a,0,][64,,0,3,,1,a,0,][65,,0,3,,1,a,0,][66,,0,3,,1,a,0,][67,,0,3,,1,a,0,][26,,0,3,,1,a,0,][68,,0,3,,1,a,0,][69,,0,3,,1,a,0,][70,,0,3,,1,a,0,][71,,0,3,,1,a,0,][72,,0,3,,1,a,0,][73,,0,3,,1,a,0,][86,,0,3,,1,a,0,][27,,0,3,,1,a,0,][74,,0,3,,1,a,0,][20,,0,3,,1,a,0,][21,,0,3,,1,a,0,][87,,0,3,,1,a,0,][89,,0,3,,1,a,0,][76,,0,3,,1,a,0,]][RO,40,11,2,,1,a,1000,][SM,378,0,2,,1,a,1000,][RS,381,12,2,,1,a,1000,][SK,421,0,2,,1,a,1000,][SI,386,11,2,,1,a,1000,][380,380,12,2,,1,a,1000,][FO,298,0,2,,1,a,1000,][FI,358,12,2,,1,a,1000,][FR,33,11,2,,1,a,1000,][HR,385,0,2,,1,a,1000,][ME,382,11,2,,1,a,1000,][CZ,420,12,2,,1,a,1000,][CH,41,11,2,,1,a,1000,][SE,46,11,2,,1,a,1000,][372,372,11,2,,1,a,1000,]][1003,,0,1,1,,,,[AU,61,11,2,,1,a,1003,][AS,684,0,2,,1,a,1003,][BN,673,0,2,,1,a,1003,][VU,678,0,2,,1,a,1003,][GN,594,0,2,,1,a,1003,][GW,245,0,2,,1,a,1003,][GU,671,0,2,,1,a,1003,][KI,686,0,2,,1,a,1003,][MH,692,0,2,,1,a,1003,][FM,691,0,2,,1,a,1003,][NR,674,0,2,,1,a,1003,][NU,683,0,2,,1,a,1003,][NZ,64,11,2,,1,a,1003,][NC,687,0,2,,1,a,1003,][NF,672,0,2,,1,a,1003,][CK,682,0,2,,1,a,1003,][PW,680,0,2,,1,a,1003,][PG,675,0,2,,1,a,1003,][MP,1670,0,2,,1,a,1003,][SB,677,0,2,,1,a,1003,][TL,670,0,2,,1,a,1003,][TK,690,0,2,,1,a,1003,][TO,676,0,2,,1,a,1003,][TV,688,0,2,,1,a,1003,][WF,681,0,2,,1,a,1003,][FJ,679,0,2,,1,a,1003,][PH,63,12,2,,1,a,1003,][PF,689,0,2,,1,a,1003,]]]";
        }
        // build the region tree from the string.
        parseRegion(rootString);
        // push root-prototype to pending-codes.
        pendingCodes.push(rootRegion.name);
        // An IOException from any request skips the remaining codes and the cache save, but the
        // constraint parsing after the try still runs.
        try {
            // obtain data on all declared regions
            // specified by pendingCodes.
            while (!pendingCodes.isEmpty()) {
                // remove next region-code from the stack.
                String currentCode = (String) pendingCodes.pop();
                // A fresh lock and batch for each code. onResponse pushes newly seen required
                // codes onto pendingCodes, so the hierarchy is fetched depth-first until no new
                // required regions appear.
                waitLock = new Object();
                pendingBatch = new Vector();
                // Reset so every code sends at least one request; onResponse sets it from the
                // server's more-chunks flag.
                running = true;
                // pull chunks of region-data
                // for the picked prototype while the server reports more.
                while (running) {
                    // request for units below current.
                    final Long[] constrain =
                            {new Long(100L), new Long(pendingBatch.size()), new Long(cacheTime)};
                    // Asks for up to 100 entries starting at offset pendingBatch.size(), so each
                    // pass continues after the last chunk, e.g. offsets 0, 100, 200. The root is
                    // requested with a null code.
                    answered = false;
                    AppCore.getInstance().network.sendMessageWithCallback(new Long(115L), new Object[]
                            {constrain, currentCode.equals(rootRegion.name) ? null : currentCode}, this);
                    // wait for digest to be obtained.
                    synchronized (waitLock) {
                        try {
                            // Blocks until onResponse, update or onComplete sets answered, also
                            // when that came before the wait; an interrupt only ends the wait, and
                            // the loop checks running again.
                            while (!answered) {
                                waitLock.wait();
                            }
                        }
                        catch (final InterruptedException ignored) {
                        }
                    }
                }
                // find corresponding region
                // and assign pending list of units to be its children.
                final PhoneField region = getRegion(currentCode);
                // These entries were already registered in regionsByCode by onResponse; here
                // they become the children of the code just loaded.
                final Vector newItems = pendingBatch;
                ConfigValues.sort(newItems, new RatingComparator((byte) 0));
                // An empty reply keeps the children parsed from the stored cache or default string
                // instead of clearing them.
                if (!newItems.isEmpty()) {
                    region.items = newItems;
                }
                // Both are null between loads; notifyWaiters needs a non-null waitLock.
                pendingBatch = null;
                waitLock = null;
            }
            // track cache timestamp.
            if (cacheTime < latestCacheTime) {
                // Saved only when a reply carried a newer server timestamp; the whole tree is
                // written in the format parseRegion reads back.
                ObjectStore.save("RegionCache", new Object[]
                        {new Long(latestCacheTime), serialize(rootRegion)});
                // Later requests in this session send the new timestamp.
                cacheTime = latestCacheTime;
            }
        }
        catch (IOException ignored) {
        }
        // Wrap up: parse client's preference of max symbol count per region from constraints.
        String[] constraints;
        // Space-separated "CODE:length" pairs, e.g. "A:11 B:12" sets max lengths 11 and 12.
        // Unknown codes are skipped; a pair without ':' or with a non-integer length throws out of
        // loadRegions. These limits are applied after the save, so the stored cache does not hold
        // them.
        String constraint = ConfigValues.getString("phone.constraint", null);
        if (!TextUtils.isBlank(constraint)) {
            constraints = TextUtils.splitString(constraint, " ");
            for (int i = 0; i < constraints.length; i++) {
                final String[] c = TextUtils.splitString(constraints[i], ":");
                final String cRegion = c[0];
                final int cMaxLength = Integer.parseInt(c[1]);
                final PhoneField region;
                if ((region = getRegion(cRegion)) != null) {
                    region.setMaxLength(cMaxLength);
                }
            }
        }
    }

    /**
     * Decomposes incoming string into {@link PhoneField} and populates it with other entries found inside.
     * @param digest incoming region-segment
     * @return composed prototype taken from incoming string
     */
    private PhoneField parseRegion(final String digest) {
        // digest is one bracketed node,
        // "[name,pattern,max,min,required,editable,tag,options,children...]"; the outer brackets
        // are stripped here.
        final String s = digest.substring(1, digest.length() - 1);
        int j;
        // j stops at the first '[' (the first child) or at s.length() for a leaf.
        for (j = 0; (j < s.length() && s.charAt(j) != '['); j++) ;
        // j - 1 drops the comma that always follows the options field, e.g. "US,1,11,2,,1,a,1004,"
        // gives the fields US, 1, 11, 2, "", 1, a, 1004.
        final String[] items = TextUtils.splitString(s.substring(0, j - 1), String.valueOf(','));

        final String[] options;
        // Options in items[7], separated by ';', are read only when the tag in items[6] is
        // non-empty; otherwise they are dropped.
        if (items[6].length() == 0) {
            options = null;
        }
        else {
            options = TextUtils.splitString(items[7], String.valueOf(';'));
        }
        String name = items[0];
        String pattern = "".equals(items[1]) ? null : items[1];

        int maxLength = Integer.parseInt(items[2]);
        int minLength = Integer.parseInt(items[3]);
        // Flags are true only for the exact string "1"; serialize writes "" for false.
        boolean required = flagOn.equals(items[4]);
        boolean editable = flagOn.equals(items[5]);
        PhoneField region = new PhoneField(name, pattern, maxLength, minLength, required, editable, options);
        if (items[6].length() > 0) {
            region.setTag(items[6]);
        }
        // The root node's own fields are discarded and its children go to the shared rootRegion. A
        // code seen twice overwrites the earlier entry in regionsByCode.
        if (region.name.equals("")) {
            // root phone
            region = rootRegion;
        }
        else {
            // normal phone
            regionsByCode.put(region.name, region);
        }

        // look for dependent code portions.
        final Vector deps = new Vector();
        // Children must follow each other with no separator, as serialize writes them. k counts
        // bracket depth and each return to 0 closes one child, which is parsed recursively;
        // "[A,...][B,...]" gives two calls.
        if (j < s.length()) {
            // --> populate region with deps at once.
            int k = 0;
            int start = j;
            int i;
            i = j;
            do {
                switch (s.charAt(i)) {
                    case '[':
                        k++;
                        break;
                    case ']':
                        k--;
                        break;
                    default:
                        break;
                }
                // start moves past the closed child; the loop ends when it reaches the end of s.
                if (k == 0) {
                    deps.addElement(parseRegion(s.substring(start, i + 1)));
                    start = i + 1;
                }
                i++;
            }
            while (start != s.length());
        }

        // sort dependencies by rating.
        ConfigValues.sort(deps, new RatingComparator((byte) 0));
        // Replaces any children the node had, including rootRegion's.
        region.items = deps;
        return region;
    }

    /**
     * Writes what parseRegion reads: eight fields each followed by a comma, children back to back,
     * then ']'. A leaf comes out as e.g. "[US,1,11,2,,1,a,1004,]".
     */
    private static String serialize(PhoneField prototype) {
        final StringBuffer buffer = new StringBuffer();

        buffer.append('[');
        // items[0].
        buffer.append(prototype.name).append(',');
        // items[1].
        buffer.append(nullToEmpty(prototype.pattern)).append(',');
        // items[2].
        buffer.append(prototype.getMaxLength()).append(',');
        // items[3].
        buffer.append(prototype.minLength).append(',');
        // items[4].
        buffer.append(prototype.required ? flagOn : "").append(',');
        // items[5].
        buffer.append(prototype.editable ? flagOn : "").append(',');
        // items[6].
        buffer.append(nullToEmpty(prototype.getTag())).append(',');
        // items[7].
        if (prototype.options != null) {
            for (int i = 0; i < prototype.options.length; i++) {
                if (i != 0) buffer.append(';');
                buffer.append(prototype.options[i]);
            }
        }
        // Needed even with no options; parseRegion's j - 1 cut removes it.
        buffer.append(',');
        // deps if present.
        if (prototype.items != null) {
            Enumeration items = prototype.items.elements();
            while (items.hasMoreElements()) {
                buffer.append(serialize((PhoneField) items.nextElement()));
            }
        }
        // done.
        buffer.append(']');
        return buffer.toString();
    }

    private static String nullToEmpty(final String s) {
        return s == null
                ? ""
                : s;
    }

    /**
     * Return phone for requested code.
     * @param code code referencing to particular phone
     * @return phone fields from catalog
     */
    public final PhoneField getRegion(final String code) {
        // No code (the own profile's region comes with its details, command 31): no region.
        return code == null ? null : (PhoneField) regionsByCode.get(code);
    }

    /**
     * @param region original-prototype.
     * @return region named by the first of the region's options.
     */
    public final PhoneField getFirstRegion(final PhoneField region) {
        // Assumes options has at least one element when it is non-null.
        if (region != null && region.options != null) {
            return getRegion(region.options[0]);
        }
        return null;
    }

    /**
     * Finds the region whose pattern matches the given phone, searching
     * depth-first from the root through required regions.
     *
     * @param phone phone-number
     * @return invoked region or {@code null}
     */
    public final PhoneField findRegion(final String phone) {
        return searchRegion(phone, rootRegion);
    }

    /**
     * Depth-first in stored item order, which is rating-sorted. A pattern must equal the whole
     * phone string, ignoring case; only required items are descended into and the first match
     * wins. The root itself is never matched.
     */
    private PhoneField searchRegion(final String subphone, final PhoneField region) {
        if (region.items != null) {
            PhoneField item, item_;
            for (int i = 0; i < region.items.size(); i++) {
                if ((item = (PhoneField) region.items.elementAt(i)).pattern != null &&
                        item.pattern.equalsIgnoreCase(subphone)) {
                    return item;
                }
                else if (item.required) {
                    if ((item_ = searchRegion(subphone, item)) != null) {
                        return item_;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Activates a region and requests its first records.<br>
     *
     * @see #setRegions(java.util.Vector)
     * @param region new phone
     */
    public final void addRegion(PhoneField region) {
        // Already-active regions are ignored, so there is no duplicate and no second request.
        if (regions.contains(region))
            return;
        // add region to the top according to priority.
        final RatingComparator c = new RatingComparator((byte) 1);
        int i = 0;
        // Skips entries that rank ahead of the new one; it lands before the first entry it doesn't
        // rank after, so ties go ahead of existing entries.
        while ((i < regions.size()) && 0 < c.compare(region, regions.elementAt(i))) {
            i++;
        }
        regions.insertElementAt(region, i);
        // flush dial-prompt cache
        visibleRegions = null;

        // clear the related queue if it holds anything.
        final int typeCode;
        // The type code reflects the current chat and active region at this moment.
        if (!DeviceRegistry.getQueue(typeCode =
                classifyRegion(region.name)).isEmpty()) {
            DeviceRegistry.getInstance().clearQueue(typeCode);
        }
        // request the first records for the region.
        try {
            // Requests the first "chunk.size" records (10 if unset); the reply handler carries the
            // type code. On failure the trace is printed and the region stays in the list.
            AppCore.getInstance().network.sendMessageWithCallback(new Long(27L),
                    new Object[]
                            { new Long(ConfigValues.getInt("chunk.size", 10)),
                            region.name, null }, new CommandHandler(new Object[] { new Integer(typeCode) }));
        }
        catch (Throwable t) {
            t.printStackTrace();
            return;
        }
    }

    /**
     * @param serializedRegions comma-separated region codes
     */
    public static void selectRegions(final String serializedRegions) {
        // Unknown codes and the blank-named root are skipped; the final order comes from
        // addRegion's rating insertion, not from this string.
        final String[] items = TextUtils.splitString(serializedRegions, ",");
        final Vector regions = new Vector();

        PhoneField region;
        for (int i = 0; i < items.length; i++) {
            // build regions list.
            if ((region = getInstance().getRegion(items[i])) != null &&
                    !TextUtils.isBlank(region.name)) {
                regions.addElement(region);
            }
        }
        getInstance().setRegions(regions);
    }

    /**
     * Assigns new hierarchy as active and updates dependent-collections.
     * @param roots new-regions.
     */
    public final void setRegions(final Vector roots) {
        // free/remove regions N/A.
        PhoneField prompt;
        // Runs backwards so a removal doesn't shift entries still to be checked.
        for (int i = regions.size() - 1; i >= 0; i--) {
            prompt = (PhoneField) regions.elementAt(i);
            if (!roots.contains(prompt)) {
                // remove
                regions.removeElement(prompt);
                // remove related items.
                final int code = classifyRegion(prompt.name);
                DeviceRegistry.getInstance().clearQueue(code);
            }
        }
        // release vector having region's editable units.
        // will be rebuilt within getVisibleRegions()
        visibleRegions = null;
        // assemble units.
        for (final Enumeration e = roots.elements(); e.hasMoreElements();) {
            // Regions already present are skipped by addRegion; only new ones are inserted and
            // requested.
            addRegion((PhoneField) e.nextElement());
        }
        // remember region-hierarchy keys.
        final StringBuffer valueToSave = new StringBuffer();
        // Saved as comma-joined codes in list order, e.g. "A,B", the format selectRegions reads.
        for (int i = 0; i < regions.size(); i++) {
            valueToSave.append(((PhoneField) regions.elementAt(i)).name);
            if (i != regions.size() - 1) {
                valueToSave.append(",");
            }
        }
        SettingsStore.getInstance().setValue(10L,
                valueToSave.toString(), true);
    }

    /**
     * Return active region classified with the specified type.
     * @param typeCode cursor.
     * @return first matching unit found in units-list.
     */
    public static PhoneField getRegionByCode(final int typeCode) {
        final Vector parent = getInstance().regions;
        PhoneField item;
        for (int i = 0; i < parent.size(); i++) {
            if (classifyRegion((item = (PhoneField) parent.elementAt(i)).name) == typeCode) {
                return item;
            }
        }
        return null;
    }

    /**
     * @return first option-region of the current region if it is editable.
     */
    public static PhoneField getActiveRegion() {
        PhoneField region;
        // Null when the current region is unknown, has no options, its first option is unknown, or
        // that region isn't editable.
        if ((region =
                getInstance().getFirstRegion(getCurrentRegion())) != null && region.editable) {
            return region;
        }
        return null;
    }

    /**
     * @return region of the current chat.
     */
    public static PhoneField getCurrentRegion() {
        // Requires a current chat to be present.
        return getInstance().getRegion(
                DeviceRegistry.getInstance().getCurrentChat().getRegionCode());
    }

    /**
     * Classifies a region: 9 for the current chat's region, 8 for the active region, 10 otherwise.
     * @param region region code
     * @return type code of the region
     */
    public static int classifyRegion(final String region) {
        // The current-chat check comes first, so a region that is both current and active gets 9.
        if (region.equals(
                DeviceRegistry.getInstance().getCurrentChat().getRegionCode())) {
            return 9;
        }
        else {
            PhoneField active;
            if ((active = getActiveRegion()) != null &&
                    region.equals(active.name)) {
                return 8;
            }
            return 10;
        }
    }

    /**
     * @return {@code true} if there are active regions.
     */
    public final boolean hasRegions() {
        return regions != null && !regions.isEmpty();
    }

    /**
     * @return active phones.
     */
    public final Vector getRegions() {
        return regions;
    }

    /**
     * @return phones having editable fields.
     */
    public final Vector getVisibleRegions() {
        // Built lazily and cached; addRegion and setRegions set it to null to force a rebuild.
        if (visibleRegions == null) {
            visibleRegions = new Vector();
            PhoneField item;
            for (int i = 0; regions != null && i < regions.size(); i++) {
                if ((item =
                        (PhoneField) regions.elementAt(i)).editable && containsRegion(item.name)) {
                    visibleRegions.addElement(item);
                }
            }
        }
        return visibleRegions;
    }

    /**
     * Judges if specified phone is in the active list.
     * @param code phone's key.
     * @return {@code true} if phone is present in table.
     */
    public final boolean containsRegion(final String code) {
        if (!hasRegions()) {
            return false;
        }
        return regions.contains(getRegion(code));
    }

    /**
     * Looks up region's formatting data.
     * @param region prototype that consists region's data.
     * @param typeCode reference to associated cluster.
     * @return stored region's type
     */
    public static String typeCode(final PhoneField region, final int typeCode) {
        // Type 9 returns "6" whatever the tag; other types prefer a non-blank tag and fall back by
        // type.
        if (typeCode == 9) {
            return "6";
        }
        String code;
        if (!TextUtils.isBlank(code = region.getTag())) {
            return code;
        }
        switch (typeCode) {
            case 8:
                return "9";
            default:
                return "a";
        }
    }

    // -- Retrieve phones from server -- //

    public final void update(final long code) {
        try {
            // Waits 100 ms, then wakes the loader; running is unchanged, so if it is still true
            // the same offset is requested again.
            Thread.sleep(100L);
        }
        catch (Exception ignored) {
        }
        notifyWaiters();
    }

    // -- Task delivery -- //

    public final void onComplete() {
        notifyWaiters();
    }

    /**
     * Valid only while loadRegions is loading a code; waitLock is null otherwise.
     */
    private void notifyWaiters() {
        synchronized (waitLock) {
            answered = true;
            waitLock.notify();
        }
    }

    /**
     * Called for each chunk loadRegions requests: digest[0][1] is the more-chunks flag, digest[1]
     * the entries (may be null), digest[2] the server cache timestamp.
     */
    public final void onResponse(Long protocolCode, Object[] digest) {
        // whether more chunks follow.
        running = ((Boolean[]) digest[0])[1].booleanValue();
        // drop the root's children if the server cache is newer.
        long srvCacheTime = ((Long) digest[2]).longValue();
        // A newer server timestamp drops the root's children and marks the cache for saving at the
        // end of loadRegions.
        if (srvCacheTime > latestCacheTime) {
            latestCacheTime = srvCacheTime;
            rootRegion.items = null;
        }
        if ((digest[1] != null)) {
            // read incoming regions.
            final ItemList[] incomingRegions = (ItemList[]) digest[1];
            for (int i = 0; i < incomingRegions.length; i++) {
                // bind property-holder.
                final Messenger mr = incomingRegions[i].getModel();
                // Each entry yields strings (name, pattern, tag), then lengths (max, min), then
                // flags (required, editable), then optional options.
                final String[] s_items = (String[]) mr.next();
                final Long[] len_items = (Long[]) mr.next();
                final Boolean[] f_items = (Boolean[]) mr.next();
                String[] options = null;
                if (mr.hasMore()) {
                    options = (String[]) mr.next();
                }
                // make-up phone
                final PhoneField region = new PhoneField(s_items[0], s_items[1],
                        (int)len_items[0].longValue(), (int)len_items[1].longValue(), f_items[0].booleanValue(),
                        f_items[1].booleanValue(), options);
                region.setTag((TextUtils.isBlank(s_items[2])) ? null : s_items[2]);

                // The server's entry takes the place of a known code's object, with its fields;
                // it keeps the known children until the server's list for the code replaces them.
                final PhoneField knownRegion, newRegion = region;
                // additional referencing:
                if ((knownRegion = getRegion(newRegion.name)) != null) {
                    newRegion.items = knownRegion.items;
                }
                // remember required phones to be managed.
                if (newRegion.required) {
                    // Required regions are queued so loadRegions fetches their children too.
                    pendingCodes.push(newRegion.name);
                }
                // add this region to catalog.
                regionsByCode.put(newRegion.name, newRegion);
                // The batch size becomes the offset of the next request.
                pendingBatch.addElement(newRegion);
            }
        }
        // Lets loadRegions check running and continue.
        notifyWaiters();
    }
}
