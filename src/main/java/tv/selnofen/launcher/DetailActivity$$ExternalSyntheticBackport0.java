/*
 * Declares an empty final class with no fields or methods.
 */
package tv.selnofen.launcher;

public final class DetailActivity$$ExternalSyntheticBackport0 {
}
