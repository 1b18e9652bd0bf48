package com.calnerio.scadaalarm.io;

import android.content.Intent;

/**
 * Puts an enum value into an Intent and reads it back. The extra key is the enum class's name,
 * e.g. "com.calnerio.scadaalarm.model.Content$WhereUpdatedAt", and the value is its ordinal.
 *
 * <code>EnumUtil.serialize(value).to(intent)</code> and
 * <code>EnumUtil.deserialize(Cls.class).from(intent)</code>
 */
public final class EnumUtil {

    private EnumUtil() {
    }

    public static <T extends Enum<T>> Serializer<T> serialize(T value) {
        return new Serializer<T>(value);
    }

    public static <T extends Enum<T>> Deserializer<T> deserialize(Class<T> type) {
        return new Deserializer<T>(type);
    }

    public static class Serializer<T extends Enum<T>> {
        private final T mValue;

        private Serializer(T value) {
            mValue = value;
        }

        public void to(Intent intent) {
            intent.putExtra(mValue.getDeclaringClass().getName(), mValue.ordinal());
        }
    }

    public static class Deserializer<T extends Enum<T>> {
        private final Class<T> mType;

        private Deserializer(Class<T> type) {
            mType = type;
        }

        /**
         * Callers check hasExtra first. A missing extra reads as ordinal 0.
         */
        public T from(Intent intent) {
            return mType.getEnumConstants()[intent.getIntExtra(mType.getName(), 0)];
        }
    }
}
