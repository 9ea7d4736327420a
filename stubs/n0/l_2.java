// Stand-in for the media player library internals this code touches
package n0;

public class l_2 {
    public K k;

    public static class K {
        public java.util.Map<Object, Object> m;
    }
}
