package config;

/**
 * The intermediate security secret key, with the digital card it may come with (card data, its
 * signature and the card id).
 */
public class SecurityKey {
    private final String cardData;
    private final String signature;
    private final String cardId;
    private final String key;

    public SecurityKey(String cardData, String signature, String cardId, String key) {
        this.cardData = cardData;
        this.signature = signature;
        this.cardId = cardId;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isValid() {
        return key != null && !key.isEmpty();
    }

    public String getCardData() {
        return cardData;
    }

    public String getSignature() {
        return signature;
    }

    public String getCardId() {
        return cardId;
    }

    /** For logs: says what is set, never the key itself. */
    public String describe() {
        return "key " + (isValid() ? "set (" + key.length() + " chars)" : "missing")
                + ", card " + (cardData != null ? "set" : "missing");
    }
}
