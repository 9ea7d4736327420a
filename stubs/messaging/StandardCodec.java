// Stand-in for the Flutter engine's standard message codec, for the values these handlers send:
// null, integers (read back as Long), strings and lists. Each value is a type byte and its body.
package messaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandardCodec {
    private static final byte NULL = 0;
    private static final byte LONG = 4;
    private static final byte STRING = 7;
    private static final byte LIST = 12;

    public void writeValue(ByteSink sink, Object value) {
        if (value == null) {
            sink.write(NULL);
        } else if (value instanceof Integer || value instanceof Long) {
            // An Integer is written here as an 8-byte long and read back as Long, while Flutter's
            // codec writes an Integer as a 4-byte int under its own type byte.
            sink.write(LONG);
            sink.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(((Number) value).longValue()).array());
        } else if (value instanceof String) {
            final byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            sink.write(STRING);
            writeSize(sink, bytes.length);
            sink.writeBytes(bytes);
        } else if (value instanceof List) {
            final List<?> list = (List<?>) value;
            sink.write(LIST);
            writeSize(sink, list.size());
            for (final Object item : list) writeValue(sink, item);
        } else {
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
    }

    public final Object readValue(ByteBuffer buffer) {
        return readValueOfType(buffer.get(), buffer);
    }

    public Object readValueOfType(byte type, ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        switch (type) {
            case NULL:
                return null;
            case LONG:
                return buffer.getLong();
            case STRING: {
                final byte[] bytes = new byte[buffer.getInt()];
                buffer.get(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case LIST: {
                final int size = buffer.getInt();
                final List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(readValue(buffer));
                return list;
            }
            default:
                throw new IllegalArgumentException("Message corrupted, type " + type);
        }
    }

    /**
     * Sizes always take four bytes here, while Flutter's codec writes a size below 254 as a single
     * byte.
     */
    private static void writeSize(ByteSink sink, int size) {
        sink.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(size).array());
    }
}
