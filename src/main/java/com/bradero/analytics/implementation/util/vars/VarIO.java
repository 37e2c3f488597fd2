package com.bradero.analytics.implementation.util.vars;

import com.bradero.analytics.implementation.util.Log;
import com.bradero.analytics.implementation.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes vars as one JSON object keyed by var name, e.g.
 * {"trackURL":"http://localhost:8765/track","trackDelay":0.5}.
 */
public class VarIO {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Sets the listed vars that the file names; other keys are ignored. A file that is not a JSON
     * object is an IOException.
     */
    public static void read(File file, List<Var> vars) throws IOException
    {
        String text = StringUtils.readUTF8(new FileInputStream(file));

        try {
            apply(new JSONObject(text), vars);
        }
        catch (JSONException e) {
            throw new IOException("Vars file is not a JSON object: " + file, e);
        }
    }

    /**
     * Writes every listed var; a null value is written as JSON null.
     */
    public static void write(File file, List<Var> vars) throws IOException
    {
        JSONObject json = new JSONObject();

        try {
            for (Var var : vars)
            {
                Object value = var.value();
                json.put(var.getName(), value != null ? value : JSONObject.NULL);
            }
        }
        catch (JSONException e) {
            // Only a NaN or infinite float gets here.
            throw new IOException("Can't write vars", e);
        }

        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes(UTF8));
        }
        finally {
            out.close();
        }
    }

    /**
     * Sets the listed vars that the object names, converting each value to the var's type. A value
     * that does not convert is logged and skipped.
     */
    public static void apply(JSONObject json, List<Var> vars)
    {
        for (Var var : vars)
        {
            String name = var.getName();

            if (!json.has(name))
                continue;

            Object value = json.opt(name);

            if (!var.setValue(value))
                Log.logCrit("Var '" + name + "': can't use the value " + value);
        }
    }
}
