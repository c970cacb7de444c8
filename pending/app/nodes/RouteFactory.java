package app.nodes;

import x1.d_2;

public class RouteFactory extends q2.a_2 {

    @Override
    public d_2 create() {
        // Each call builds a new instance that belongs to the caller.
        return new d_2();
    }
}
