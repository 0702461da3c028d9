public class Effect extends Actor {
    public void init(int type, int x, int y, int linkId, short[] params) {}
}
