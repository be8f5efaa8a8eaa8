import java.util.Hashtable;

/**
 * A paid offer from command 60: its SKU tag, the texts of its checkout prompt, its price in coins
 * and how to pay it by SMS (the short code that starts the SMS text and the number it goes to).
 * Offers are registered by tag and looked up with find (DeviceRegistry.getFileData).
 */
public final class CoinOffer {

    private static final Hashtable offers = new Hashtable();

    // Tag named by the payment info reply (command 135).
    private static String currentTag;

    public final String sku;
    public final String title;
    public final String name;
    public final String description;
    public final int price;
    public final String shortCode;
    public final String group;

    public CoinOffer(String sku, String title, String name, String description, int price, String shortCode, String group) {
        this.sku = sku;
        this.title = title;
        this.name = name;
        this.description = description;
        this.price = price;
        this.shortCode = shortCode;
        this.group = group;
    }

    public static void register(String tag, CoinOffer offer) {
        offers.put(tag, offer);
    }

    /**
     * The offer registered under the tag, or null.
     */
    public static CoinOffer find(String tag) {
        return tag == null ? null : (CoinOffer) offers.get(tag);
    }

    public static void setCurrentTag(String tag) {
        currentTag = tag;
    }
}
