/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: drawImage
 * with manipulation 0 draws the image as it is, with FLIP_HORIZONTAL mirrored left to right,
 * both through MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        // Other manipulations draw unchanged here, while the Nokia API also applies FLIP_VERTICAL,
        // rotations and their combinations.
        int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
