// Stand-in for the androidx core library internals this code touches
package I1;

public interface i_2 {
    Object apply(Object value);
}
