/*
 * A pool of RacerBox views kept for reuse, handed out oldest first and tagged with the box size
 * they were built for. Changing the size type empties the pool, because small and large boxes are
 * styled differently at construction. The height is only stored here for callers.
 */
package com.fenraro.webscorerforandroid;

import java.util.ArrayList;

public class RacerBoxCache
{
    public enum CacheType { 
    	Small, 
    	Large 
    }
    
	private final ArrayList<RacerBox> boxCache = new ArrayList<>();
	private CacheType type;
    private int height;
    
	public RacerBoxCache()
	{
	}

	/**
	 * Removes and returns the oldest pooled box, or null when the pool is empty.
	 */
	public RacerBox get()
	{
		RacerBox box = null;
		if (boxCache.isEmpty() == false)
		    box = boxCache.remove(0);
		
		return box;
	}
	
	/**
	 * Returns a copy, so callers can change the pool while they loop over the result.
	 */
	public ArrayList<RacerBox> getAll()
    {
        return new ArrayList<>(boxCache);
    }
	
	public void remove(RacerBox box)
	{
	    boxCache.remove(box);
	}
	
	public void add(RacerBox box)
	{
		boxCache.add(box);
	}
	
	public void add(ArrayList<RacerBox> boxes)
    {
        boxCache.addAll(boxes);
    }
	
	public void reset()
	{
	    boxCache.clear();
	}

    public void trim(ArrayList<RacerBox> boxes)
    {
        boxCache.removeAll(boxes);
    }
    
    public boolean small()
    {
        return (type == CacheType.Small);
    }
    
    public CacheType getType()
    {
        return type;
    }
    
    /**
     * Any change of type, including the first one from null, discards every pooled box.
     */
    public void setType(CacheType type)
    {
        if (this.type != type)
            reset();
        
        this.type = type;
    }
    
    public int getHeight()
    {
        return height;
    }
    
    public void setHeight(int height)
    {
        this.height = height;
    }
}
