// Stand-in for the Flutter engine's growable byte buffer that a message codec writes into.
package messaging;

import java.io.ByteArrayOutputStream;

public class ByteSink extends ByteArrayOutputStream {
}
