/*
 * Two-level holder: the JSON key user wraps id, email and both names.
 */
package app.velrovel.APIResponse;

public class APIResponseUser
{
    public User user;

    public class User
    {
        public int id;
        public String email;
        public String firstname;
        public String lastname;
    }
}
