/*
 * Gives every model type one shared cache keyed by Long id. Each static method forwards to the
 * single Hashtable held by HashTempModel, so a stored subclass instance can be looked up, replaced
 * or dropped from anywhere.
 */
package com.syvonix.model;

import java.io.Serializable;

public class AdvanceModel implements Serializable{
	private static final long serialVersionUID = -5886449718834667195L;

	/**
	 * Putting an id that is already present replaces the earlier model, and Hashtable throws
	 * NullPointerException for a null id or model.
	 */
	public static void addTempModel(Long id,AdvanceModel m_AdvModel) {
		HashTempModel.getInstance().getHashTempData().put(id, m_AdvModel);
	}
	
	public static boolean containsTempModel(Long id) {
		return HashTempModel.getInstance().getHashTempData().containsKey(id);
	}
	
	public static AdvanceModel getTempModel(Long id) {
		return HashTempModel.getInstance().getHashTempData().get(id);
	}
	
	public static void clearAllTempModel() {
		HashTempModel.getInstance().getHashTempData().clear();
	}
	
	public static void removeTempModel(Long id) {
		HashTempModel.getInstance().getHashTempData().remove(id);
	}
}
