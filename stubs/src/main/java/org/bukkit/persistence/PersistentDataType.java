// Stand-in for Bukkit's PersistentDataType: the type of a value kept on an entity.
package org.bukkit.persistence;

public record PersistentDataType<T>(Class<T> type) {

    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
}
