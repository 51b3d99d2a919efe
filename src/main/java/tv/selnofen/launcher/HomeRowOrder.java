package tv.selnofen.launcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Reconciles a saved row order with the rows currently present.
 */
final class HomeRowOrder {
    private HomeRowOrder() {}

    /**
     * Returns known rows in saved order followed by newly discovered rows.
     * In "continue" mode the saved order is ignored.
     */
    static <T> List<T> reconcile(String mode, List<T> savedOrder,
                                 List<T> currentRows, Function<T, String> identity) {
        Map<String, T> byIdentity = new LinkedHashMap<>();
        // putIfAbsent keeps the first row for a duplicate identity, and later duplicates are
        // dropped.
        for (T row : currentRows) byIdentity.putIfAbsent(identity.apply(row), row);
        List<T> ordered = new ArrayList<>();
        if (!"continue".equals(mode))
            for (T row : savedOrder) {
                // remove() emits each current row at most once, even if an identity repeats in the
                // saved order. Saved rows that no longer exist are skipped.
                T current = byIdentity.remove(identity.apply(row));
                if (current != null) ordered.add(current);
            }
        // What is left are new rows, in current order because LinkedHashMap keeps insertion order.
        ordered.addAll(byIdentity.values());
        return ordered;
    }
}
