package wallet;

import java.util.function.Consumer;

import model.BalanceEntry;

/** Keeps the balances last reported by the reader and hands them to an optional listener. */
public class BalanceUpdater {
    private static volatile BalanceEntry[] balances = new BalanceEntry[0];

    public static void update(BalanceEntry[] entries, Consumer<BalanceEntry[]> listener) {
        balances = entries;
        if (listener != null) {
            listener.accept(entries);
        }
    }

    public static BalanceEntry[] getBalances() {
        return balances;
    }
}
