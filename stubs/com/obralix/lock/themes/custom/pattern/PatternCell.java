// Stand-in for the maker's lock-theme library (com.obralix.lock.themes.custom), which no registry serves.
package com.obralix.lock.themes.custom.pattern;

/** One dot of the 3x3 pattern grid; a drawn pattern is stored as the Gson JSON of its cells. */
public class PatternCell {
    final int row;
    final int column;

    PatternCell(int row, int column) {
        this.row = row;
        this.column = column;
    }
}
