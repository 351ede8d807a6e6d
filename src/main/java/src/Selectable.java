/*
 * Declares no members; it only marks implementers and inherits GameObject.
 */
package src;

public abstract interface Selectable
  extends GameObject 
{
}
