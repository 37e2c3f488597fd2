package com.bradero.analytics.implementation.util.vars;

import org.json.JSONObject;

/**
 * A named config value of a fixed type (String, int, float or boolean), taken from its default.
 * Values set later are converted to that type. The value may be set on one thread and read on
 * another.
 */
public class Var {

    private final String name;
    private final Class<?> type;
    private final Object defValue;
    private volatile Object value;

    public Var(String name, String defValue)
    {
        this(name, String.class, defValue);
    }

    public Var(String name, int defValue)
    {
        this(name, Integer.class, defValue);
    }

    public Var(String name, float defValue)
    {
        this(name, Float.class, defValue);
    }

    public Var(String name, boolean defValue)
    {
        this(name, Boolean.class, defValue);
    }

    private Var(String name, Class<?> type, Object defValue)
    {
        if (name == null)
            throw new NullPointerException("'name' is null");

        this.name = name;
        this.type = type;
        this.defValue = defValue;
        this.value = defValue;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The current value as text, e.g. "5.0" for a float var; null when the value is null.
     */
    public String getValue()
    {
        Object current = value;
        return current != null ? current.toString() : null;
    }

    /**
     * Sets the value from a String, a Number, a Boolean or, for a String var, anything (its
     * text). Null or JSONObject.NULL restores the default. Returns false, keeping the current
     * value, when the value does not convert to the var's type.
     */
    public boolean setValue(Object newValue)
    {
        if (newValue == null || newValue == JSONObject.NULL) {
            value = defValue;
            return true;
        }

        Object converted = convert(newValue);

        if (converted == null)
            return false;

        value = converted;
        return true;
    }

    public int intValue()
    {
        Object current = value;
        return current instanceof Number ? ((Number) current).intValue() : 0;
    }

    public float floatValue()
    {
        Object current = value;
        return current instanceof Number ? ((Number) current).floatValue() : 0.0f;
    }

    public boolean boolValue()
    {
        return Boolean.TRUE.equals(value);
    }

    /**
     * The current value in the var's own type, for VarIO.
     */
    Object value()
    {
        return value;
    }

    private Object convert(Object raw)
    {
        if (type == String.class)
            return raw.toString();

        String text = raw.toString().trim();

        try {
            if (type == Integer.class) {
                // Accepts 10, 10.0 and "10"; a fraction is cut.
                return raw instanceof Number ? ((Number) raw).intValue() : (int) Double.parseDouble(text);
            }

            if (type == Float.class)
                return raw instanceof Number ? ((Number) raw).floatValue() : Float.parseFloat(text);

            if (type == Boolean.class) {
                if (raw instanceof Boolean)
                    return raw;
                if (raw instanceof Number)
                    return ((Number) raw).doubleValue() != 0;
                if (text.equalsIgnoreCase("true") || text.equals("1"))
                    return Boolean.TRUE;
                if (text.equalsIgnoreCase("false") || text.equals("0"))
                    return Boolean.FALSE;
            }
        }
        catch (NumberFormatException e) {
            // falls through to null
        }

        return null;
    }
}
