/*
 * Stand-in for the haptics class com.immersion.uhl.Launcher (not served by any registry): the app
 * only declares a field of this type and never makes or calls one, so it has no members.
 */
package com.immersion.uhl;

public class Launcher {
}
