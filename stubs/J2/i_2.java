// Stand-in for the web view plugin internals this code touches
package J2;

public class i_2 {
    public long j;
}
