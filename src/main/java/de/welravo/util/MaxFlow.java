/*
 * Computes a maximum flow by repeated breadth-first search for shortest augmenting paths in the
 * residual graph, pushing each path's bottleneck along it. Nodes must come from newNode so each
 * search can reset them; each Edge is listed at both endpoints so searches can cross it backwards,
 * and flows stay in the edges after maxFlow returns.
 */
package de.welravo.util;

import java.util.ArrayList;
import java.util.List;

public final class MaxFlow
{
  public static class Edge
  {
    public final int capacity;

    public final Node source, target;
    public int flow;

    public Edge (Node source, Node target, int capacity)
    {
      this.source = source;
      this.target = target;
      this.capacity = capacity;

      source.neighbours.add(this);
      target.neighbours.add(this);
    }

    /**
     * Residual capacity leaving from the given endpoint: unused capacity going forwards, or the
     * current flow, which can be cancelled, going backwards.
     */
    public int freeCapacity (Node source)
    {
      if (source == this.source)
        return capacity - flow;
      else
      {
        assert source == target;
        return flow;
      }
    }

    public Node otherNode (Node n)
    {
      assert n == source || n == target;

      return n == source ? target : source;
    }

    @Override
    public String toString ()
    {
      return source.description + " => " + target.description;
    }
  }

  public static class Node
  {
    public final List<Edge> neighbours = new ArrayList<>();

    // for bfs
    Edge parent;
    boolean visited;
    /**
     * Bottleneck residual capacity along the search path to this node; the source keeps
     * Integer.MAX_VALUE.
     */
    int minCap;

    final String description;

    Node (String description)
    {
      this.description = description;
    }

    @Override
    public String toString ()
    {
      return description;
    }
  }

  private final ArrayList<Node> m_nodes = new ArrayList<>();

  public Node newNode (String description)
  {
    Node n = new Node(description);
    m_nodes.add(n);
    return n;
  }

  public int maxFlow (Node source, Node sink)
  {
    // reset flow in edges
    for (Node n : m_nodes)
      for (Edge e : n.neighbours)
        e.flow = 0;

    // repeatedly find augmenting paths
    int maxFlow = 0;
    while (bfs(source, sink))
    {
      maxFlow += sink.minCap;

      // augment flow along augmenting path
      Node n = sink;
      // Walks parent edges back from the sink: an edge reached at its target was crossed forwards
      // and gains flow, otherwise it was crossed backwards and loses flow.
      while (n != source)
      {
        Edge e = n.parent;

        if (e.target == n)
        {
          e.flow += sink.minCap;
          n = e.source;
        }
        else
        {
          e.flow -= sink.minCap;
          n = e.target;
        }
      }
    }

    return maxFlow;
  }

  private boolean bfs (Node source, Node sink)
  {
    // reset bfs data
    for (Node n : m_nodes)
    {
      n.visited = false;
      n.parent = null;
      n.minCap = Integer.MAX_VALUE;
    }

    // simple array queue
    Node[] queue = new Node[m_nodes.size()];
    int first = 0, last = 0;

    source.visited = true;
    queue[last++] = source;
    while (first != last)
    {
      Node s = queue[first++];
      for (Edge e : s.neighbours)
      {
        Node t = e.otherNode(s);
        if (!t.visited && e.freeCapacity(s) > 0)
        {
          // relax
          t.minCap = Math.min(s.minCap, e.freeCapacity(s));
          t.parent = e;
          t.visited = true;

          if (t == sink)
            return true;

          queue[last++] = t;
        }
      }
    }

    return false;
  }
}
