package com.zalberio.midev.dbms.jdbc;

import com.zalberio.midev.util.ArgumentValidator;

import java.util.Properties;

/**
 * Reads typed settings from a Properties.
 */
public final class PropertiesEx {

    /** The properties read. */
    private final Properties m_properties;

    /**
     * Creates a PropertiesEx.
     *
     * @param properties the properties to read (may not be <code>null</code>).
     */
    public PropertiesEx(final Properties properties) {
        ArgumentValidator.assertNotNullReference("properties", properties);
        m_properties = properties;
    }

    /**
     * @param key the key of the setting.
     * @return the value as stored, or <code>null</code> when the key is absent.
     */
    public String getString(final String key) {
        return m_properties.getProperty(key);
    }

    /**
     * @param key the key of the setting.
     * @return the value as a Boolean, or <code>null</code> when the key is absent.
     */
    public Boolean getBoolean(final String key) {
        final String value = getString(key);
        return (value == null) ? null : Boolean.valueOf(value.trim());
    }

    /**
     * @param key the key of the setting.
     * @param defaultValue the value when the key is absent.
     * @return the value as a boolean, or the default when the key is absent.
     */
    public boolean getBoolean(final String key, final boolean defaultValue) {
        final Boolean value = getBoolean(key);
        return (value == null) ? defaultValue : value.booleanValue();
    }

    /**
     * @param key the key of the setting.
     * @param defaultValue the value when the key is absent.
     * @return the value as an int, or the default when the key is absent.
     * @throws NumberFormatException if the value is not an integer.
     */
    public int getInt(final String key, final int defaultValue) {
        final String value = getString(key);
        return (value == null) ? defaultValue : Integer.parseInt(value.trim());
    }
}
