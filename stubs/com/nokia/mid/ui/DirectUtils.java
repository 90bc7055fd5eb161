/*
 * Stand-in for the phone maker's UI API, which no registry serves. It holds only what GameBase
 * uses: a mutable image of the given size filled with one colour.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // Alpha dropped, unlike Nokia's UI API.
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
