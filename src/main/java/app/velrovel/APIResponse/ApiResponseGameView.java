/*
 * Gson target for ApiCallGameView: one game plus the user wrapper.
 */
package app.velrovel.APIResponse;

public class ApiResponseGameView
{
    public APIResponseUser user;
    public ApiResponseGame game;
}
