// Stand-in for media3's Consumer: receives parsed values.
package androidx.media3.common.util;

public interface Consumer<T> {
    void accept(T value);
}
