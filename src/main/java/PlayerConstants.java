/**
 * The player's settings, per difficulty (GameCanvas.difficulty, 0 to 2).
 */
interface PlayerConstants {
    /** Health points at the start of a level and the most a pickup restores to. The HUD has room for six. */
    byte[] MAX_HEALTH = {6, 5, 4};
}
