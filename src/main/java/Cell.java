/**
 * Plain holder for a column, row, span and a size starting at 10.
 */
public final class Cell {
    int col;
    int row;
    int span;
    int size = 10;
}
