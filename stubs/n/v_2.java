// Stand-in for the androidx core library internals this code touches
package n;

public class v_2 {
}
