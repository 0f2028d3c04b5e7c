/**
 * The enemies' settings, per difficulty (GameCanvas.difficulty, 0 to 2).
 */
interface EnemyConstants {
    /**
     * Energy of the boss (kind 9). An archer (kind 3) starts with twice this and a guard (kind 2)
     * with 50 less; every hit takes 50.
     */
    int[] MAX_ENERGY = {150, 200, 250};
}
