package pang;

/**
 * The game's tables: screen geometry, sprite sheet layouts, animation frames, physics, the 20
 * levels and the texts. Sizes are in pixels and speeds in 16.16 fixed point unless noted. Sheet
 * layouts list one {width, height} pair per frame, packed top-down in one column of the sheet.
 */
public interface Constants {

    // Play field, 29x22 tiles drawn at (1,9) on the 176x220 screen; the HUD starts below it at 182.
    short[] playSize = {174, 172};
    /**
     * screenSize, SCREEN_SIZE and playArea are the same array object as playSize, so writing an
     * element through any of the four names changes all four.
     */
    short[] screenSize = playSize;
    short[] SCREEN_SIZE = playSize;
    short[] playArea = playSize;

    // One map tile, also the cell of the block and border sheets.
    short[] tileSize = {6, 8};
    /**
     * TILE_SIZE and frameSize share tileSize's array.
     */
    short[] TILE_SIZE = tileSize;
    short[] frameSize = tileSize;

    // Player frame (a grid cell of prota_t.png) and the hit box centred on the player.
    short[] playerSize = {20, 24};
    /**
     * Centred in the 20x24 frame, the hit box leaves 4 pixels at each side and 2 at the top and
     * bottom.
     */
    short[] spriteSize = {12, 20};
    // [1] is the player height: bubbles split within 1.5 of it above the feet get a bigger kick.
    short[] tileSteps = {6, 24};
    // Offset from the player centre to the top-left corner of each of the 13 player frames.
    byte[] anchorOffsets = {
        10, 12, 10, 12, 10, 12, 10, 12, 10, 12, 10, 12, 10, 12,
        10, 12, 10, 12, 10, 12, 10, 12, 10, 12, 10, 12};
    // Shield sheet cell, and the offset that centres it on the player.
    short[] shieldSize = {28, 32};
    /**
     * Half of shieldSize (28 / 2 = 14, 32 / 2 = 16), so it has to change with the shield cell.
     */
    byte[] shieldOffset = {14, 16};

    // Bubble sheet: 0-3 bubbles by phase, 4-15 the diagonal kind (3 frames a phase), 16-21 the
    // pop effect (2 frames for phases 1-3).
    short[] bubbleSizes = {
        28, 28, 20, 20, 12, 12, 8, 8,
        28, 28, 28, 28, 28, 28, 20, 20, 20, 20, 20, 20,
        12, 12, 12, 12, 12, 12, 8, 8, 8, 8, 8, 8,
        28, 28, 28, 28, 20, 20, 20, 20, 12, 12, 12, 12};

    // Shot sheet: 0-5 harpoon tip and trail for 3 animation steps, 6-9 the sticky wire's tips and
    // trails, 10 a pellet, 11 its impact.
    short[] spriteSizes = {
        6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8,
        4, 4, 6, 6};

    // Enemy sheet: 0-8 walker (walk, fall, stunned, knocked away), 9-19 hopper (start, move,
    // pause, hit, descend, die), 20-23 flyer (fly, frozen, die), 24-27 hopper sparks, 28-35 flyer
    // loop, 36 half of a flattened walker, 37-38 flyer death, 39-40 spare.
    short[] enemySizes = {
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        12, 12, 12, 12, 12, 12, 12, 12,
        8, 8, 8, 8, 8, 8, 8, 8,
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
        8, 6, 12, 12, 12, 12, 16, 16, 16, 16};
    /**
     * SPRITE_SIZES is the enemySizes array itself.
     */
    short[] SPRITE_SIZES = enemySizes;
    // Fixed box a shot must reach to hit an enemy.
    short[] enemySize = {16, 16};

    // Icon sheet: 0-2 weapons, 3-5 shield, 6-7 dynamite, 8 clock, 9 hourglass, 10 extra life (also
    // the HUD life), 11-14 the life icon's death and level-clear frames, 15-28 fruit.
    short[] hudSize = {
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
    /**
     * ITEM_SIZES is the hudSize array itself. Its 58 values are the 29 frames 0-28 listed above.
     */
    short[] ITEM_SIZES = hudSize;

    // Digit sheet: 0-9 time digits, 10-19 score digits.
    short[] digitSteps = {
        6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8,
        6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8};

    // HUD sheet, {w, h, x, y} per frame: time panel, weapon box, map marker, done marker.
    short[] sizes = {84, 36, 0, 0, 30, 30, 0, 36, 12, 12, 0, 66, 14, 14, 0, 78};

    // Bitmap font cell; glyph i is the character 32 + i.
    short[] typoRects = {6, 8};
    /**
     * There are 91 entries, so the font covers characters 32 to 122 only.
     */
    byte[] glyphWidths = {
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};

    // Per-frame flags handed to SpriteSheet, which keeps them but never reads them.
    byte[] frameFlagsData = {}, typoFrameFlags = {};
    boolean[] frameFlagBits = {}, typoFlags = {};

    // Player animations: stand, walk, climb up, climb down, shoot, die, level clear, step up,
    // step over a ladder top. frameCounts holds {frames, 1 = hold the last frame} for each.
    byte[][] animFrames = {
        {0}, {1, 2, 3, 4}, {5, 6}, {6, 5}, {7, 8}, {9, 10}, {11, 12}, {1}, {5, 6, 5, 6}};
    /**
     * The first value of each pair must equal the length of the matching animFrames row (1, 4, 2,
     * 2, 2, 2, 2, 1, 4). Only the death animation (index 5) holds its last frame.
     */
    byte[] frameCounts = {1, 0, 4, 0, 2, 0, 2, 0, 2, 1, 2, 0, 2, 0, 1, 0, 4, 0};

    // Enemy animations by kind, as enemy sheet frames, with their frame counts.
    byte[][] WALKER_FRAMES = {{0, 1, 2, 3}, {4}, {5, 6}, {7, 8}, {36}};
    /**
     * Here and in the two count tables below, each count equals the length of the matching frames
     * row.
     */
    byte[] WALKER_FRAME_COUNTS = {4, 1, 2, 2, 1};
    byte[][] SHOOTER_FRAMES = {{9, 10}, {11, 12}, {13}, {14, 15}, {16}, {17, 18, 19}};
    byte[] SHOOTER_FRAME_COUNTS = {2, 2, 1, 2, 1, 3};
    byte[][] FLYER_FRAMES = {
        {20, 21}, {28, 29, 30, 31, 32, 33, 34, 35, 28, 29, 30, 31}, {22}, {23, 37, 38}};
    byte[] FLYER_FRAME_COUNTS = {2, 12, 1, 3};
    // One closed loop of the flyer, {dx, dy} per loop frame; frames 3-9 head left.
    byte[] LOOP_PATH = {
        4, 0, 3, -2, 2, -3, 0, -4, -2, -3, -3, -2, -4, 0, -3, 2, -2, 3, 0, 4, 2, 3, 3, 2};
    /**
     * One entry per LOOP_PATH pair (12 in all), with 2 on frames 3-9. The dx values and the dy
     * values of LOOP_PATH each sum to 0, so a flyer ends a loop where it began.
     */
    byte[] LOOP_TRANSFORMS = {0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 0, 0};
    // The hopper's small circle, {dx, dy} per step.
    byte[] SPIRAL_PATH = {2, 0, 1, 1, 0, 2, -1, 1, -2, 0, -1, -1, 0, -2, 1, -1};
    // Pixels per tick for the walker, the hopper and the flyer.
    int[] SPEED_X = {1, 2, 3};
    /**
     * Indexed like SPEED_X: walker, hopper, flyer.
     */
    int[] SPEED_Y = {3, 2, 2};

    // Bubble physics. Per level: base speed index, jumpHeights row, velocityStep index, gravity
    // row. jumpHeights caps the vertical speed of each phase; a floor bounce takes 4/7 of it.
    byte[] levelParams = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1};
    /**
     * levelParams has 4 values for each of the 20 levels. Levels 0-4 read {0, 0, 0, 0}, levels 5-9
     * {1, 0, 1, 0}, levels 10-14 {1, 1, 1, 1} and levels 15-19 {2, 1, 2, 1}. Every index stays
     * within the three- and two-entry tables. 50000 in 16.16 is about 0.76 pixels a tick.
     */
    int[] baseVelocities = {50000, 58000, 66000};
    int[] velocityStep = {0, 4000, 8000};
    /**
     * In 16.16, 439000 is about 6.7 pixels a tick. A floor bounce sets 4/7 of it, 250857, about
     * 3.8.
     */
    int[][] jumpHeights = {{439000, 380000, 315000, 253000}, {470000, 400000, 330000, 265000}};
    /**
     * 4000 adds about 0.06 pixels a tick to the vertical speed on each tick.
     */
    int[][] gravity = {{4000, 4000, 4000, 4000}, {4500, 4500, 4500, 4500}};
    // Points for popping a bubble of each phase.
    short[] scoreValues = {50, 100, 150, 200};
    // Per level, percent chances that a split drops item 0-6.
    byte[] dropChances = {
        10, 10, 5, 10, 5, 5, 5, 10, 10, 5, 10, 5, 5, 5, 10, 10, 5, 10, 5, 5, 5,
        10, 10, 5, 10, 5, 5, 5, 10, 10, 10, 10, 5, 5, 5, 10, 10, 10, 10, 5, 5, 5,
        10, 10, 10, 10, 5, 5, 5, 10, 10, 10, 10, 5, 5, 5, 5, 10, 10, 10, 5, 10, 5,
        5, 10, 10, 10, 5, 10, 5, 5, 10, 10, 10, 5, 10, 5, 5, 10, 10, 10, 5, 10, 5,
        5, 10, 10, 10, 10, 5, 5, 5, 10, 10, 10, 10, 5, 5, 5, 10, 10, 10, 10, 5, 5,
        5, 10, 10, 10, 10, 5, 5, 5, 10, 10, 10, 10, 10, 5, 5, 10, 10, 10, 10, 10, 5,
        5, 10, 10, 10, 10, 10, 5, 5, 10, 10, 10, 10, 10, 5};

    // Per level: time limit in seconds, percent chances of a walker, a hopper and a flyer chain,
    // walker start {x, 1 = on the floor}, whether a fruit may appear, and the player's start tile.
    short[] timeLimits = {
        100, 100, 110, 110, 120, 120, 130, 130, 140, 140,
        150, 150, 160, 160, 170, 170, 180, 180, 190, 200};
    /**
     * 3 values for each of the 20 levels, and every triple sums to 100 (50+30+20, 40+30+30,
     * 35+35+30, 30+35+35).
     */
    byte[] spawnChance = {
        50, 30, 20, 50, 30, 20, 50, 30, 20, 50, 30, 20, 50, 30, 20,
        40, 30, 30, 40, 30, 30, 40, 30, 30, 40, 30, 30, 40, 30, 30,
        35, 35, 30, 35, 35, 30, 35, 35, 30, 35, 35, 30, 35, 35, 30,
        30, 35, 35, 30, 35, 35, 30, 35, 35, 30, 35, 35, 30, 35, 35};
    /**
     * 20 pairs, one per level.
     */
    short[] spawnCoords = {
        16, 1, 40, 0, 16, 1, 16, 1, 16, 1, 40, 0, 16, 1, 16, 1, 16, 1, 40, 0,
        16, 1, 16, 1, 16, 1, 40, 0, 16, 1, 16, 1, 16, 1, 40, 0, 16, 1, 16, 1};
    byte[] bonusFlags = {1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0};
    /**
     * 20 {column, row} pairs, one per level.
     */
    byte[] startPositions = {
        14, 18, 14, 18, 16, 18, 14, 18, 14, 18, 14, 18, 16, 18, 14, 18, 14, 18, 14, 18,
        16, 18, 14, 18, 14, 18, 14, 18, 16, 18, 14, 18, 14, 18, 14, 18, 16, 18, 14, 18};

    // Bubbles of each level as {x, y, bubbleTypes row}; a row is {direction, 1 = diagonal kind,
    // phase, speed factor of the diagonal kind}.
    short[][] levelBubbles = {
        {44, 40, 0},
        {44, 40, 0, 150, 40, 1},
        {44, 40, 0, 130, 40, 5},
        {44, 40, 0, 120, 30, 4},
        {44, 40, 0, 155, 40, 1},
        {44, 40, 1, 150, 40, 0, 87, 30, 6},
        {44, 40, 0, 150, 40, 1},
        {44, 40, 0, 150, 40, 1, 87, 20, 5},
        {44, 40, 0, 155, 40, 1, 100, 30, 4},
        {44, 40, 0, 150, 40, 1, 87, 30, 4},
        {30, 40, 0, 87, 40, 2, 150, 40, 1},
        {44, 40, 0, 150, 40, 1, 87, 20, 4, 100, 25, 5},
        {44, 40, 0, 155, 40, 1, 100, 30, 2},
        {44, 40, 0, 150, 40, 1, 87, 30, 3},
        {44, 40, 0, 150, 40, 1, 87, 40, 4},
        {44, 40, 0, 150, 40, 1, 87, 20, 4},
        {44, 40, 0, 155, 40, 1, 100, 30, 5},
        {44, 40, 0, 150, 40, 1, 87, 30, 5},
        {44, 40, 0, 150, 40, 1, 87, 40, 2},
        {44, 40, 0, 150, 40, 1, 87, 20, 2, 120, 25, 5}};
    /**
     * Rows 4 and 5 are the diagonal kind, and row 5 alone has speed factor 2. levelBubbles refers
     * to rows up to 6, so removing or reordering rows shifts every level that uses them.
     */
    byte[][] bubbleTypes = {
        {1, 0, 0, 1}, {-1, 0, 0, 1}, {1, 0, 1, 1}, {-1, 0, 1, 1}, {1, 1, 1, 1}, {-1, 1, 2, 2},
        {1, 0, 2, 1}};

    // Level map: screen position of the marker of each group of four levels.
    short[] positions = {20, 30, 60, 60, 100, 40, 140, 80, 80, 110};
    // Life icon drop while the player dies, by animation step.
    byte[] lifeIconOffsets = {0, 1, 2, 3};
    // Extra letter spacing of the time-up and stage-clear texts, used from the last entry down.
    byte[] endSeq = {0, 1, 2, 3, 4, 6, 8, 10, 12, 14, 16};

    /**
     * Highest first. A new score is inserted in order and the last entry drops off.
     */
    int[] defaultScores = {50000, 40000, 30000, 20000, 10000};
    // Key sequences typed on the main menu: invincibility on/off, and every level open.
    int[][] cheatCodes = {{'7', '7', '9', '9', '1', '3'}, {'9', '9', '7', '7', '1', '3'}};

    // Menus: the main menu, then the sound options. Each entry carries its own spacing.
    String[][] menuTexts = {
        {" High scores ", " Help ", " Play ", " Options ", " Exit "},
        {" Sound: ", " Back "}};
    /**
     * The main menu opens on " Play " and the options menu on " Sound: ".
     */
    byte[] menuStartIndex = {2, 0};
    // Labels of the sound option, indexed by the sound flag.
    String[] soundLabels = {"Off", "On"};

    /**
     * Texts are read by position, so the empty entries hold the indexes of the texts after them.
     */
    String[] messages = {
        "Continue", "Quit to menu", "Loading", "Level ", "Back", "Reset", "High scores", "Help",
        "", "OK", "Press any key", "", "", "Total: ", "", "Time up!", "Stage clear!",
        "Game over", "Final level", "Choose a level", "Play", "Locked", "Your score",
        "Time bonus: ", "Get ready!", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "Cheat on: no deaths"};

    // Help pages. Pages 0-1: a title, an unused line, then the text. Pages 2-9 describe the items
    // shown by helpIndexes.
    String[][] helpPages = {
        {"How to play", "", "Pop every bubble", "to clear the level.", "A hit splits a",
            "bubble in two.", "Do not get touched!"},
        {"Controls", "", "4 6  walk", "2 8  climb", "5 3  fire", "Soft key: pause"},
        {"Double wire:", "two shots at once."},
        {"Gun: four pellets,", "half the points."},
        {"Sticky wire: it", "holds at the top."},
        {"Shield: takes one", "hit for you."},
        {"Dynamite: splits", "every bubble."},
        {"Clock: bubbles", "stop for a while."},
        {"Hourglass: slow", "bubbles, +10 s."},
        {"Extra life,", "up to four."}};
    /**
     * helpIndexes[i] is the icon sheet frame drawn on help page i + 2. For example, 6 is the
     * dynamite on page 6 and 10 the extra life on page 9.
     */
    byte[] helpIndexes = {0, 1, 2, 3, 6, 8, 9, 10};
}
