package com.obvetro.widget.gou;

/**
 * Node values of a line, each in percent (0..100) of the view; each animator reads them its own
 * way.
 */
public class NodeBuilder {
    private final int[] nodes;

    public NodeBuilder(int[] nodes) {
        this.nodes = nodes;
    }

    public int count() {
        return nodes.length;
    }

    /** Node i as a fraction (percent / 100). */
    public float value(int i) {
        return nodes[i] / 100f;
    }
}
