package com.valrelor.beat;

public class Events$ActivityReferenceCountEvent
{
    protected final Class claimedClass;

    protected Events$ActivityReferenceCountEvent(Class claimedClazz) 
    {
        claimedClass = claimedClazz;
    }
    
    public Class getClaimed()
    {
    	return claimedClass;
    }

    /**
     * Throws NullPointerException if claimedClass is null, since its name is always read.
     */
    public String toString() 
    {
        String claimedStr = getClass().getName();
        // Keeps only the part after the last dot; with no dot, -1 + 1 keeps the whole name.
        int i = claimedStr.lastIndexOf('.');
        claimedStr = claimedStr.substring(i + 1);
        return claimedStr + ": claimedAt=" + claimedClass.getName();
    }
}
