// Stand-in for the Flutter engine's method result type.
package B2;

public interface p_2 {
}
