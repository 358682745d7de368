package com.cybetia.card.action;

/**
 * Implement this the new msg count in the view will be updated every time showen 
 *
 */
public interface ActionSetMsgCount {
	
	/**
	 * Takes no count; implementers fetch the current count themselves.
	 */
	public void setMsgCount();

}
