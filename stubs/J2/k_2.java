// Stand-in for the web view plugin internals this code touches
package J2;

public class k_2 {
    public N a;
}
