/*
 * Keeps the SDK's named settings as static Var objects, each created with a default value. create
 * registers every Var in a name map, used by find, and in an ordered list, used by read, write and
 * getVarsList. The typed accessors return the static fields directly, so they give null before
 * create and after destroy. Calling create again replaces the map, the list and every Var,
 * discarding values read earlier.
 */
package com.bradero.analytics.implementation;

import com.bradero.analytics.implementation.util.vars.Var;
import com.bradero.analytics.implementation.util.vars.VarIO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Vars {

    private static Var baseURL;
    private static Var trackURL;
    private static Var trackDelay;
    private static Var purchaseDelay;
    private static Var trackQueueAge;
    private static Var trackQueueSize;
    private static Var trackDisabled;
    private static Var purchaseQueueAge;
    private static Var purchaseQueueSize;
    private static Var purchaseDisabled;
    private static Var wrapperName;
    private static Var wrapperVersion;

    /**
     * Both collections hold the same Var objects and are filled together in registerVar.
     */
    private static Map<String, Var> varsLookup;
    private static List<Var> varsList;

    /**
     * The collections must be created before any createVar call, because registerVar adds to them
     * straight away.
     */
    public static void create()
    {
        varsLookup = new HashMap<>();
        varsList   = new ArrayList<>();

        baseURL            = createVar("baseURL",            "https://sdk-config.example/analytics");
        trackURL           = createVar("trackURL",           "https://bidata.example/session");
        trackDelay         = createVar("trackDelay",         5.0f);
        trackQueueAge      = createVar("trackQueueAge",      86400);
        trackQueueSize     = createVar("trackQueueSize",     64);
        trackDisabled      = createVar("trackDisabled",      false);
        purchaseDelay      = createVar("purchaseDelay",      5.0f);
        purchaseQueueAge   = createVar("purchaseQueueAge",   86400);
        purchaseQueueSize  = createVar("purchaseQueueSize",  64);
        purchaseDisabled   = createVar("purchaseDisabled",   false);

        // A null default resolves to the String overload, since null cannot convert to int, float
        // or boolean. These nulls keep ServerAPI from sending wrapper params until both values are
        // given.
        wrapperName       = createVar("wrapperName",        null);
        wrapperVersion    = createVar("wrapperVersion",     null);
    }

    /**
     * Only the accessor fields are cleared. varsLookup and varsList still hold the old Var
     * objects, so find and getVarsList keep returning them.
     */
    public static void destroy()
    {
        baseURL            = null;
        trackURL           = null;
        trackDelay         = null;
        trackQueueAge      = null;
        trackQueueSize     = null;
        trackDisabled      = null;
        purchaseDelay      = null;
        purchaseQueueAge   = null;
        purchaseQueueSize  = null;
        purchaseDisabled   = null;

        wrapperName        = null;
        wrapperVersion     = null;
    }

    /**
     * Uses the list built by create, so only registered vars take part in reading or writing.
     */
    public static void read(File file) throws IOException{
        VarIO.read(file, varsList);
    }

    public static void write(File file) throws IOException
    {
        VarIO.write(file, varsList);
    }

    public static List<Var> getVarsList()
    {
        return varsList;
    }

    /**
     * Returns null before create and for names that were never registered. The lookup matches the
     * exact registered name.
     */
    public static Var find(String name)
    {
        return varsLookup != null ? varsLookup.get(name) : null;
    }

    private static Var createVar(String name, String defValue)
    {
        return registerVar(new Var(name, defValue));
    }

    private static Var createVar(String name, int defValue)
    {
        return registerVar(new Var(name, defValue));
    }

    private static Var createVar(String name, float defValue)
    {
        return registerVar(new Var(name, defValue));
    }

    private static Var createVar(String name, boolean defValue)
    {
        return registerVar(new Var(name, defValue));
    }

    /**
     * If a name is registered twice, the map keeps only the later Var, while the list holds both.
     */
    private static Var registerVar(Var var)
    {
        varsLookup.put(var.getName(), var);
        varsList.add(var);
        return var;
    }

    public static Var baseURL()            { return baseURL;           }
    public static Var trackURL()           { return trackURL;          }
    public static Var trackDelay()         { return trackDelay;        }
    public static Var trackQueueAge()      { return trackQueueAge;     }
    public static Var trackQueueSize()     { return trackQueueSize;    }
    public static Var trackDisabled()      { return trackDisabled;     }
    public static Var purchaseDelay()      { return purchaseDelay;     }
    public static Var purchaseQueueAge()   { return purchaseQueueAge;  }
    public static Var purchaseQueueSize()  { return purchaseQueueSize; }
    public static Var purchaseDisabled()   { return purchaseDisabled;  }
    public static Var wrapperName()        { return wrapperName;       }
    public static Var wrapperVersion()     { return wrapperVersion;    }
}
