public class Layout {
    public static final int[] sizes = {0, 0, 0, 100};
}
