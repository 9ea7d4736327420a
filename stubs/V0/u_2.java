// Stand-in for the androidx core library internals this code touches
package V0;

public class u_2 {
}
