// Stand-in for the web view plugin internals this code touches
package J2;

public class N {
    public Object k;
    public Object l;

    public B2.m_2 a() {
        return null;
    }
}
