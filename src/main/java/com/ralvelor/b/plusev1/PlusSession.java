/*
 * Joins the settings and communication enums into the type returned for EV1 sessions.
 */
package com.ralvelor.b.plusev1;

public interface PlusSession extends PlusSettings, CommunicationSettings {

}
