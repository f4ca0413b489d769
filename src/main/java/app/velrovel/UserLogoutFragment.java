/*
 * Declares an empty class with no members.
 */
package app.velrovel;

public class UserLogoutFragment {
}
