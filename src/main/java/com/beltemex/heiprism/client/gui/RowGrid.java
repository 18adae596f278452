/*
 * Places count rows of rowHeight pixels, each gap apart, downward from startY, and tests whether a
 * mouse point lies in a row.
 */
package com.beltemex.heiprism.client.gui;

record RowGrid(int x, int width, int startY, int rowHeight, int gap, int count) {

    int y(int row) {
        if (row < 0 || row >= count) {
            throw new IndexOutOfBoundsException("row=" + row + ", count=" + count);
        }
        return startY + row * (rowHeight + gap);
    }

    boolean contains(int row, double mouseX, double mouseY) {
        int rowY = y(row);
        return mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + rowHeight;
    }

    int bottom() {
        // An empty grid ends at startY; otherwise the grid ends at the last row's bottom edge,
        // without a trailing gap.
        return count <= 0 ? startY : y(count - 1) + rowHeight;
    }
}
