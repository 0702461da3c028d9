/**
 * Text ids of the seven level names, in level order: the level-select list.
 */
public class ResourceTable {
    public static final short[] baseIds = {1046, 1047, 1048, 1049, 1050, 1051, 1052};
}
