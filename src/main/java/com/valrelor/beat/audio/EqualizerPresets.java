/*
 * Holds ten fixed equalizer presets of five band gains each, collected in PRESETS in a fixed order
 * so that a caller picks a preset by its array index. Every preset lists its five values in the
 * same band order, and FLAT is all zeros.
 */
package com.valrelor.beat.audio;

public final class EqualizerPresets {

    private static short[] PRESET_NORMAL = new short[] {300, 0, 0, 0, 300};
    private static short[] PRESET_CLASSICAL = new short[] {500, 300, -200, 400, 400};
    private static short[] PRESET_DANCE = new short[] {600, 0, 200, 400, 100};
    private static short[] PRESET_FLAT = new short[] {0, 0, 0, 0, 0};
    private static short[] PRESET_FOLK = new short[] {300, 0, 0, 200, -100};
    private static short[] PRESET_HEAVY_METAL = new short[] {400, 100, 900, 300, 0};
    private static short[] PRESET_HIP_HOP = new short[] {500, 300, 0, 100, 300};
    private static short[] PRESET_JAZZ = new short[] {400, 200, -200, 200, 500};
    private static short[] PRESET_POP = new short[] {-100, 200, 500, 100, -200};
    private static short[] PRESET_ROCK = new short[] {500, 300, -100, 300, 500};

    /**
     * The index follows the order listed here: NORMAL is 0, FLAT is 3 and ROCK is 9. Reordering
     * these entries changes which preset a given index selects.
     */
    public static final short[][] PRESETS = {
        PRESET_NORMAL,
        PRESET_CLASSICAL,
        PRESET_DANCE,
        PRESET_FLAT,
        PRESET_FOLK,
        PRESET_HEAVY_METAL,
        PRESET_HIP_HOP,
        PRESET_JAZZ,
        PRESET_POP,
        PRESET_ROCK
    };

}
