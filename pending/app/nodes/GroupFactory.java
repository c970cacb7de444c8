package app.nodes;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;

import p2.d_2;

import r2.k_2;

public class GroupFactory extends q2.a_2 {

    @Override
    public Collection a(d_2 node) {
        Collection result = new LinkedList<>();
        // One group per id in node.d(); an empty set yields an empty collection.
        for (String groupId : (Set<String>) node.d()) {
            z1.a_2 group = new z1.a_2();
            // Throws ClassCastException unless node is an x1.a_2.
            x1.a_2 parent = (x1.a_2) node;
            k_2.c(group, parent.s());
            k_2.a(node, group, groupId);
            r2.b_2.a(parent.v(), group);
            result.add(group);
            // The tag is copied after the group is already in the result.
            group.o(node.getTag());
        }
        return result;
    }

    @Override
    public x1.a_2 create() {
        return new x1.a_2();
    }
}
