package wallet;

import java.util.function.Consumer;

import model.TransferRecord;

/** Keeps the last completed funds transfer and hands it to an optional listener. */
public class TransferUpdater {
    private static volatile TransferRecord lastTransfer;

    public static void update(TransferRecord record, Consumer<TransferRecord> listener) {
        lastTransfer = record;
        if (listener != null) {
            listener.accept(record);
        }
    }

    public static TransferRecord getLastTransfer() {
        return lastTransfer;
    }
}
