/*
 * Extends StandardCodec so that PathType values travel over the message channel as type byte 129
 * followed by their index, and are decoded back by position in PathType.values().
 */
package app.storage;

import messaging.ByteSink;
import messaging.StandardCodec;

import java.nio.ByteBuffer;

public final class EnumCodec extends StandardCodec {
    public static final EnumCodec INSTANCE = new EnumCodec();
    @Override // messaging.StandardCodec
    public final Object readValueOfType(byte type, ByteBuffer byteBuffer) {
        // Java bytes are signed, so -127 is the 129 written by writeValue; all other type bytes go
        // to the standard decoding.
        if (type != -127) {
            return super.readValueOfType(type, byteBuffer);
        }
        Object index = readValue(byteBuffer);
        if (index == null) {
            return null;
        }
        // The decoded number is used as a position in values(), so each PathType's index must
        // equal its declaration position.
        return PathType.values()[((Long) index).intValue()];
    }

    @Override // messaging.StandardCodec
    public final void writeValue(ByteSink byteSink, Object value) {
        if (value instanceof PathType) {
            byteSink.write(129);
            writeValue(byteSink, ((PathType) value).index);
            return;
        }
        super.writeValue(byteSink, value);
    }
}
