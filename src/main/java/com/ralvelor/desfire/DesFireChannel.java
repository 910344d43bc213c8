package com.ralvelor.desfire;

/**
 * The Interface DesFireChannel.
 */
public interface DesFireChannel extends DesFireCommand {
}
