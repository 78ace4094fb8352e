package ir.fennolin.sdk_notif.model;

/**
 * Plain holder for a light's colour, as the four ARGB components that setLight passes to
 * Color.argb.
 */
public class ColorSetting {

    private int alpha;
    private int red;
    private int green;
    private int blue;

    public ColorSetting(int alpha, int red, int green, int blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
