/*
 * Gson target for ApiCallInfoMessage: message text, an int action code and a user wrapper.
 */
package app.velrovel.APIResponse;

public class ApiResponseInfoMessage
{
    public static final int NONE = 0;
    public static final int FINISH = 1;
    public static final int STORE = 2;

    public String message;
    public int action;
    public APIResponseUser user;
}
