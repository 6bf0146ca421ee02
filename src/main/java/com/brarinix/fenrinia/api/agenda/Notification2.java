/*
 * An EventBase subtype that adds no members of its own.
 */
package com.brarinix.fenrinia.api.agenda;

public class Notification2 extends EventBase
{
}
