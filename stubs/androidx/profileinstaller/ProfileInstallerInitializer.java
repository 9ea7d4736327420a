// Stand-in for the androidx profile installer library internals this code touches
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
