/**
 * Empty marker type with no state; Layer.copyWithOwner fills each copied block's cell array with
 * fresh instances of it.
 */
public final class Cell {
}
