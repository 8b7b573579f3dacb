/*
 * Packs the 128 bits of a random UUID into 16 big-endian bytes and base64-encodes them without
 * padding or line breaks; 16 bytes give 22 characters.
 */
package cn.rongcloud.rtc.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A random UUID written as 22 URL-safe base64 characters.
 */
public final class UUID22 {

    private UUID22() {
    }

    public static String getUUID22() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer bytes = ByteBuffer.allocate(16);
        bytes.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return Base64.encodeToString(bytes.array(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
