// Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics: only the
// two triangle calls the game makes. The colour is 0xAARRGGBB; alpha is ignored.
package com.nokia.mid.ui;

public interface DirectGraphics {
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

    void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
