/*
 * Declares nothing of its own beyond the inherited security constants, card info and
 * authentication.
 */
package com.ralvelor.b.plusev1;

public interface PlusSettings extends SecurityConstants {

}
