// Stand-in for the web view plugin internals this code touches
package L2;

public class d_2 {
    public Object j;
}
