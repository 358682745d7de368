/*
 * Declares a member-less interface that BusinessDataListener extends as a common listener type.
 */
package com.cybetia.card.listener;

public interface BusinessListener {

}
