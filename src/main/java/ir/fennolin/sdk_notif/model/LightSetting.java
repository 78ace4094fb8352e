/*
 * Plain mutable holder for a notification light: a colour setting plus on and off durations,
 * filled either through the three-argument constructor or through the setters after the
 * no-argument one.
 */
package ir.fennolin.sdk_notif.model;

public class LightSetting {

    private ColorSetting color;
    /**
     * Durations are stored exactly as given; nothing here checks their range or sign.
     */
    private int lightOnDuration;
    private int lightOffDuration;

    public LightSetting() {
    }

    public LightSetting(ColorSetting color, int lightOnDuration, int lightOffDuration) {
        this.color = color;
        this.lightOnDuration = lightOnDuration;
        this.lightOffDuration = lightOffDuration;
    }

    public ColorSetting getColor() {
        return color;
    }

    public void setColor(ColorSetting color) {
        this.color = color;
    }

    public int getLightOnDuration() {
        return lightOnDuration;
    }

    public void setLightOnDuration(int lightOnDuration) {
        this.lightOnDuration = lightOnDuration;
    }

    public int getLightOffDuration() {
        return lightOffDuration;
    }

    public void setLightOffDuration(int lightOffDuration) {
        this.lightOffDuration = lightOffDuration;
    }
}
