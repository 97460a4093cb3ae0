/*
 * Holds the one Hashtable behind AdvanceModel's static cache, created lazily on the first
 * getInstance call. The map is a static field filled by the private constructor, so it exists only
 * after that first call.
 */
package com.syvonix.model;

import java.util.Hashtable;

public class HashTempModel {
	private static Hashtable<Long, AdvanceModel> m_HTmpData;
	private static HashTempModel instance;
	
	private HashTempModel() {
		m_HTmpData = new Hashtable<Long, AdvanceModel>();
	}
	
	protected static HashTempModel getInstance() {
		if(instance == null) instance = new HashTempModel();
   	 	return instance;
    }
	
	public Hashtable<Long, AdvanceModel> getHashTempData(){
		return m_HTmpData;
	}
}
