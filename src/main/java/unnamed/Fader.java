package unnamed;

/** A colour that fades from one value to another over 30 ticks. */
public class Fader {
    public int from;
    public int to;
    public int step = 30;

    public void start(int from, int to) {
        this.from = from;
        this.to = to;
        step = 0;
    }

    public int color() {
        if (step < 30) {
            step++;
        }
        return GameBase.mix(from, to, step, 30);
    }
}
