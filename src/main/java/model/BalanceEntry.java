package model;

/** One balance the reader reports: the fund's tag and its amount. */
public class BalanceEntry {
    public final byte tag;
    public final int amount;

    public BalanceEntry(byte tag, int amount) {
        this.tag = tag;
        this.amount = amount;
    }
}
