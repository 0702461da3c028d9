/**
 * Sizes of the HUD bar. Only sizes[3] is read.
 */
public class Layout {
    // sizes[3]: the health bar's full width; drawn from x 43, it ends at x 163, just left of the
    // digits that start at x 167.
    public static final int[] sizes = {0, 0, 0, 120};
}
