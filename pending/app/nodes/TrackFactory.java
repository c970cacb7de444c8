package app.nodes;

public class TrackFactory extends q2.a_2 {

    @Override
    public x1.c_2 create() {
        // Returns a new instance on each call; nothing is cached.
        return new x1.c_2();
    }
}
