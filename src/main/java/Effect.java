/**
 * Records 8 and 31 (types 19211, 19212): decorations that animate in place. They sit in the
 * entity list like other level objects and GameCanvas also keeps them in effectList.
 */
public class Effect extends Actor {
    public void init(int type, int x, int y, int linkId, short[] params) {
        place(type, x, y, params);
        this.linkId = linkId;
    }
}
