package com.bradero.analytics.implementation;

import java.util.HashMap;
import java.util.Map;

/**
 * One queued tracking event. The ext map is copied, so the caller may reuse its own.
 */
public class EventEntry {

    private final String name;
    private final String se1;
    private final String se2;
    private final String se3;
    private final Map<String, Object> ext;
    private final int sessionNumber;
    private final long time;

    public EventEntry(String name, String se1, String se2, String se3, Map<String, Object> ext, int sessionNumber)
    {
        this.name = name;
        this.se1 = se1;
        this.se2 = se2;
        this.se3 = se3;
        this.ext = ext != null ? new HashMap<>(ext) : null;
        this.sessionNumber = sessionNumber;
        this.time = System.currentTimeMillis();
    }

    public String getName()             { return name;          }
    public String getSe1()              { return se1;           }
    public String getSe2()              { return se2;           }
    public String getSe3()              { return se3;           }
    public Map<String, Object> getExt() { return ext;           }
    public int getSessionNumber()       { return sessionNumber; }

    /**
     * When the entry was made, in milliseconds since the epoch.
     */
    public long getTime()               { return time;          }
}
