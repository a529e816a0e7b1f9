/*
 * Holds static helpers for loading jar resources, drawing random numbers and wrapping text. init
 * must run before randomIndex, which uses the Random that init creates; the loaders build every
 * path from FOLDER. wrapText measures each character in the given font and starts a new line when
 * the next character would pass the width; the String overload uses the shared default font.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Images, data files and texts live in the jar under /unnamed/, beside the classes, so that
 * SpriteAnimation's relative getResourceAsStream finds its frame tables there too.
 */
public final class Resources {

    /**
     * The leading slash makes the path absolute from the jar's root, and the trailing slash lets a
     * name be appended directly.
     */
    private static final String FOLDER = "/unnamed/";

    public static MIDlet midlet;
    // Read by GameScreen before it calls init(), so it is set when the class loads.
    public static Font font = Font.getDefaultFont();
    private static Random random;

    public static void init() {
        random = new Random();
    }

    /**
     * A missing image gives null.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(FOLDER + name);
        } catch (IOException e) {
            System.out.println("no image " + name);
            return null;
        }
    }

    /**
     * Names come without ".png".
     */
    public static Image[] loadImages(String[] names) {
        Image[] images = new Image[names.length];
        for (int i = 0; i < names.length; i++) {
            images[i] = loadImage(names[i] + ".png");
        }
        return images;
    }

    /**
     * Takes names with or without a leading "/".
     */
    public static DataInputStream openStream(String name) throws IOException {
        if (name.startsWith("/")) {
            // Stripping the slash keeps a single slash between FOLDER and the name.
            name = name.substring(1);
        }
        InputStream in = Resources.class.getResourceAsStream(FOLDER + name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        return new DataInputStream(in);
    }

    /**
     * Gives 0 to max, both included: the hints' caller passes 4 for its five hints.
     */
    public static int randomIndex(int max) {
        // random is null until init has run.
        return random.nextInt(max + 1);
    }

    /**
     * Breaks the text into lines no wider than width pixels in lineFont, and at each breakMark,
     * which is dropped.
     */
    public static String[] wrapText(char[] text, Font lineFont, int width, Graphics g,
            String breakMark) {
        String whole = new String(text);
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length; i++) {
            // A break mark ends the line even when that line is empty, so two marks in a row give
            // an empty line. For example, "我我我我#ab" with a width of three characters gives "我我我",
            // then "我" at the mark, then "ab".
            if (whole.startsWith(breakMark, i)) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                // Skips the rest of the mark; the loop's i++ then moves past its last character.
                i += breakMark.length() - 1;
                continue;
            }
            int charWidth = lineFont.charWidth(text[i]);
            // The length check means a character wider than width still starts on a line of its
            // own, without adding an empty line first.
            if (lineWidth + charWidth > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(text[i]);
            lineWidth += charWidth;
        }
        // Only a non-empty remainder is added, so a text ending in a mark gets no empty last line.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String[] wrapText(String text, int width, String breakMark) {
        // The Graphics argument is null; the wrapping above never uses it.
        return wrapText(text.toCharArray(), font, width, null, breakMark);
    }
}
