// Stand-in for the androidx core library internals this code touches
package I1;

public interface e_2 {
    void accept(Object value);
}
