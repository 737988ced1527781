/*
 * Declares a final class whose only members are public static final int constants, one per name,
 * with no methods or state, so callers read them as fixed identifiers.
 */
package valrarix._engine20;

public final class DrawableIds {
    /**
     * The values rise by exactly one in declaration order, from this first constant through
     * twentyfive_percent_black. No two names share a value, so plain int equality tells them
     * apart.
     */
    public static final int color_picker_frame = 2130837504;
	public static final int color_picker_hues = 2130837505;
	public static final int color_picker_saturation = 2130837506;
	public static final int color_picker_saturation_bg = 2130837507;
	public static final int color_picker_value = 2130837508;
    public static final int fifty_percent_black = 2130837509;
    public static final int icon = 2130837510;
    /**
     * The pref_scene_ constants form one unbroken block in alphabetical order of name, each one
     * greater than the one before.
     */
    public static final int pref_scene_bands = 2130837511;
    public static final int pref_scene_camo_jungle = 2130837512;
    public static final int pref_scene_colorwheel = 2130837513;
    public static final int pref_scene_crayon = 2130837514;
    public static final int pref_scene_hearts1 = 2130837515;
    public static final int pref_scene_icicle = 2130837516;
    public static final int pref_scene_lights = 2130837517;
    public static final int pref_scene_mercury = 2130837518;
    public static final int pref_scene_neonlines = 2130837519;
    public static final int pref_scene_neuron = 2130837520;
    public static final int pref_scene_paint = 2130837521;
    public static final int pref_scene_partylights = 2130837522;
    public static final int pref_scene_pencil = 2130837523;
    public static final int pref_scene_purpleenergy = 2130837524;
    public static final int pref_scene_rainbowline = 2130837525;
    public static final int pref_scene_squares = 2130837526;
    public static final int pref_scene_storm = 2130837527;
    public static final int pref_scene_thorns = 2130837528;
    public static final int pref_scene_tiedyed_tree = 2130837529;
    public static final int pref_scene_whitedwarf = 2130837530;
    public static final int preferencecolor_swatch = 2130837531;
    public static final int thumbnail = 2130837532;
    /**
     * Last and largest value in the class.
     */
    public static final int twentyfive_percent_black = 2130837533;
}
