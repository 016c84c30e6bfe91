/**
 * Constant tables of the climb minigame (5) that no pack holds.
 */
final class Tables {

    // Climb per frame in 24.8 px, indexed by the frame of the climb step (0..3), plus 4 after a
    // fair hit: a perfect hit climbs faster.
    static final int[] climbSpeeds = {768, 1024, 1024, 768, 512, 640, 640, 512};

    // sideways jitter of the wall, in pixels
    static final byte[] shakeOffsets = {0, 1, 0, -1, 0, 2, 0, -2};
}
