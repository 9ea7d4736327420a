// Stand-in for the Flutter engine internals this code touches
package B2;

public class f_2 {
}
