// Stand-in for the androidx window library internals this code touches
package l2;

public class e_2 {
    public boolean j() {
        return false;
    }
}
