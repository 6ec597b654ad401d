/*
 * Presents a job's variables and those of its parent chain as one Map. Lookups start at the job
 * and climb through getParentJob, so the nearest job that has a value wins. put and putAll write
 * only to the job's own map. remove deletes from the first job in the chain that holds the key.
 * clear does nothing, and entrySet, keySet and values throw UnsupportedOperationException.
 */
package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.Job;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JobDocumentHierarchyMap implements Map<String, Object>
{
	/**
	 * Read methods treat a null job as an empty chain. put and putAll call methods on it directly,
	 * so they need it to be non-null.
	 */
	Job job;
	
	public JobDocumentHierarchyMap(Job j)
	{
		job = j;
	}
	
	/**
	 * Unsupported at this time.
	 */
	public void clear() 
	{
		return;
	}
	
	public boolean containsKey(Object key) 
	{
		Job j = job; 
		while(j != null) {
			Map<String, Object> map = j.getVariableMap();
			if(map != null)
				if(map.containsKey(key))
					return true;
			j = j.getParentJob();
		}
		return false;
	}

	public boolean containsValue(Object value) 
	{
		Job j = job; 
		while(j != null) {
			Map<String, Object> map = j.getVariableMap();
			if(map != null)
				if(map.containsValue(value))
					return true;
			j = j.getParentJob();
		}
		return false;
	}

	/**
	 * Not supported.
	 */
	public Set<java.util.Map.Entry<String, Object>> entrySet() 
	{
		throw new UnsupportedOperationException("JobDocumentHierarchyMap does not support the entrySet() method.");
	}

	/**
	 * A null value counts as absent, so the walk goes on upward. For example, with a child
	 * {a=null} and a parent {a=1}, get("a") returns 1, although containsKey("a") is already true
	 * at the child.
	 */
	public Object get(Object key) 
	{
		Job j = job; 
		while(j != null) {
			Map<String, Object> map = j.getVariableMap();
			if(map != null) {
				Object obj = map.get(key);
				if(obj != null)
					return obj;
			}
			j = j.getParentJob();
		}
		return null;
	}

	public static Object get(Job job, String variable) 
	{
		Job j = job; 
		while(j != null) {
			Map<String, Object> map = j.getVariableMap();
			if(map != null) {
				Object obj = map.get(variable);
				if(obj != null)
					return obj;
			}
			j = j.getParentJob();
		}
		return null;
	}
	
	public boolean isEmpty() 
	{
		Job j = job; 
		while(j != null) {
			Map<String, Object> map = j.getVariableMap();
			if(map != null)
				if(!map.isEmpty())
					return false;
			j = j.getParentJob();
		}
		return true;
	}

	/**
	 * Not supported.
	 */
	public Set<String> keySet() 
	{
		throw new UnsupportedOperationException("JobDocumentHierarchyMap does not support the keySet() method.");
	}
	
	/**
	 * A null value removes the key from the job's own map instead of storing null, and returns the
	 * old own value. A parent's value for that key stays visible through get afterwards.
	 */
	public Object put(String key, Object value) 
	{
		Map<String, Object> map = job.getVariableMapForUse();
		if(value == null) {
			Object curValue = map.get(key);
			if(curValue != null)
				map.remove(key);
			return curValue;
		} else
			return map.put(key, value);
	}

	public void putAll(Map<? extends String, ? extends Object> m) 
	{
		job.getVariableMapForUse().putAll(m);
	}

	public Object remove(Object key) 
	{
		// Walk up the parent chain to the first Map that contains the key and remove it there.
		
		Job j = job; 
		while(j != null) {
			Map<String, Object> map = j.getVariableMap();
			if(map != null)
				if(map.containsKey(key))
					return map.remove(key);
			j = j.getParentJob();
		}
		
		return null;
	}

	/**
	 * Keys are collected into a set, so a key that is shadowed counts once. For example, a child
	 * {a,b} and a parent {a,c} give 3.
	 */
	public int size() 
	{
		Set<String> keys = new HashSet<String>();
		Job j = job; 
		while(j != null) {
			Map<String, Object> map = j.getVariableMap();
			if(map != null)
				keys.addAll(map.keySet());
			j = j.getParentJob();
		}
		return keys.size();
	}

	/**
	 * Not supported.
	 */
	public Collection<Object> values() 
	{
		throw new UnsupportedOperationException("JobDocumentHierarchyMap does not support the values() method at this time.");
	}

}
