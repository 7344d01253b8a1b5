/* Stand-in for the form platform: receives a background task's messages (none are sent here). */
package kd.bos.schedule.api;

public interface MessageHandler {
}
