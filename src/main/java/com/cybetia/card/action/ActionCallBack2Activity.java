package com.cybetia.card.action;

/**
 * BusinessAction calls this through a Handler, on the thread that created the action.
 */
public interface ActionCallBack2Activity {

	// use it for write the view's data back to Activity
	public void onActionDone(int actionType, ActionView action);

}
