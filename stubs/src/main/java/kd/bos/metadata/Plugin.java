/* Stand-in for the form platform: a plugin registered on a form or service (read from JSON). */
package kd.bos.metadata;

public class Plugin {
}
