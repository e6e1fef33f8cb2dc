/*
 * Holds one fixed integer constant exposed as a resource identifier.
 */
package app.resources;

public final class ResourceIds {
   public static final int resourceId = 2130903774;
}
