/**
 * The level data a minigame's world was loaded from (the same bytes Actor.load reads), kept
 * until the minigame clears or releases its world.
 */
final class Resources {
    static byte[] levelData;

    static void load(byte[] data) {
        // Keeps the caller's array itself, not a copy; clear and release both only drop it.
        levelData = data;
    }

    static void clear() {
        levelData = null;
    }

    static void release() {
        levelData = null;
    }
}
