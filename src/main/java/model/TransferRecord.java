package model;

/** A funds transfer the reader reported: its amount and status. */
public class TransferRecord {
    public final int amount;
    public final byte status;

    public TransferRecord(int amount, byte status) {
        this.amount = amount;
        this.status = status;
    }
}
