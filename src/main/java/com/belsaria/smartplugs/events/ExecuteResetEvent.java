/*
 * Empty event: its type alone is the message, and it carries no data.
 */
package com.belsaria.smartplugs.events;

public class ExecuteResetEvent {
}
