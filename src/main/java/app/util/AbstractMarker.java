/*
 * Empty abstract type with no members, state or behaviour.
 */
package app.util;

public abstract class AbstractMarker {
}
